// Stand-in for Google Sign-In's GoogleSignInClient: gives the sign-in intent (whose result a test or the
// start class supplies, see GoogleSignIn.resultIntentForTests) and signs out; see README.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The intent of the account picker; its result intent carries the picked account. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra("callingPackage", context.getPackageName());
        if (options.serverClientId != null) {
            intent.putExtra("serverClientId", options.serverClientId);
        }
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
