// Stand-in for Google Sign-In's GoogleSignIn: makes clients and reads the account from the sign-in
// result intent. No account picker exists here: a test or the start class supplies the result with
// resultIntentForTests(email); a result without an account fails with ApiException (status 12501,
// sign-in cancelled). See README.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ACCOUNT_EMAIL = "googleSignInAccountEmail";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * The context and options are ignored, so every client behaves alike.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    /** The result intent of a sign-in in which the user picked the Google account with this e-mail. */
    public static Intent resultIntentForTests(String email) {
        return new Intent().putExtra(EXTRA_ACCOUNT_EMAIL, email);
    }
}
