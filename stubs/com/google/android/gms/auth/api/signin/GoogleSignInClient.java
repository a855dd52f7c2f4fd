// Stand-in for Google Sign-In's GoogleSignInClient: gives the sign-in intent (whose result a test or the
// start class supplies, see GoogleSignIn.resultIntentForTests) and signs out; see README.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** The intent of the account picker; its result intent carries the picked account. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Completes at once and clears nothing, whereas the real client signs the cached account out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
