// Stand-in for Firebase Auth's GoogleAuthProvider: makes the credential of a Google id token for the
// in-memory auth stand-in (see FirebaseAuth and README).
package com.google.firebase.auth;

/**
 * The access token is dropped, so the credential carries only the id token, unlike Firebase, which
 * keeps either token.
 */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(idToken);
    }
}
