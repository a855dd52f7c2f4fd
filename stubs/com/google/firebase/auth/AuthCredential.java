// Stand-in for Firebase Auth's AuthCredential: holds the Google id token that FirebaseAuth's credential
// sign-in reads (see GoogleAuthProvider, FirebaseAuth and README).
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
