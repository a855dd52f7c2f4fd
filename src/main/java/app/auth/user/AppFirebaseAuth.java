/*
 * Subclass of FirebaseAuth that only passes its FirebaseApp to the parent constructor.
 */
package app.auth.user;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

public final class AppFirebaseAuth extends FirebaseAuth {
    public AppFirebaseAuth(FirebaseApp app) { super(app); }
}
