// Stand-in for Google Sign-In's GoogleSignInAccount: the account a sign-in result names. Its id token
// reads "idtoken:" + e-mail, which the Firebase Auth stand-in's credential sign-in reads back; see
// GoogleSignIn and README.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Never null here, unlike the real account, which gives null when no id token was requested.
     */
    public String getIdToken() {
        return "idtoken:" + email;
    }
}
