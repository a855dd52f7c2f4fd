// Stand-in for Firebase Auth's FirebaseUser: an account of the in-memory auth stand-in (see FirebaseAuth
// and README).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Keeps only uid, email and password, unlike Firebase's abstract FirebaseUser, which also offers
 * display name, photo, providers and tokens.
 */
public class FirebaseUser {

    final String uid;
    final String email;
    final String password; // null for an account made by Google sign-in

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Removes the account and signs it out. */
    public Task<Void> delete() {
        return FirebaseAuth.delete(this);
    }
}
