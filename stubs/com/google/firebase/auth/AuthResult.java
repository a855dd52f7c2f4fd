// Stand-in for Firebase Auth's AuthResult: the result of a sign-in or sign-up of the in-memory auth
// stand-in (see FirebaseAuth and README).
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
