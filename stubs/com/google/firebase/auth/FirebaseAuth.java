// Stand-in for Firebase Auth's FirebaseAuth: accounts kept in memory for the process (e-mail/password and
// Google credential sign-in, sign-up, current user, sign-out, delete); its tasks are play-services-tasks
// Tasks, already complete. See README.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    // Accounts by e-mail (lower case), and the one signed in.
    private static final Map<String, FirebaseUser> users = new HashMap<>();
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets every account and signs out (for tests). */
    public static synchronized void resetForTests() {
        users.clear();
        currentUser = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(key(email));
        if (user == null) {
            // Every failure here is a plain FirebaseException. Real Firebase Auth raises
            // subclasses such as FirebaseAuthInvalidUserException, so code that catches those
            // never sees these.
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
        }
        return signIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Tasks.forException(new FirebaseException("The email address is badly formatted."));
        }
        if (users.containsKey(key(email))) {
            return Tasks.forException(new FirebaseException("The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new FirebaseException("The given password is invalid. Password should be at least 6 characters."));
        }
        FirebaseUser user = new FirebaseUser(uidFor(email), key(email), password);
        users.put(user.email, user);
        return signIn(user);
    }

    /**
     * Signs in the Google account that the credential's id token names, making the account on its first
     * sign-in. The Google Sign-In stand-in's id tokens read "idtoken:" + e-mail (see GoogleSignInAccount).
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        // Only the token's form is checked; real Firebase Auth verifies the token with Google.
        if (token == null || !token.startsWith("idtoken:") || !token.contains("@")) {
            return Tasks.forException(new FirebaseException("The supplied auth credential is malformed or has expired."));
        }
        String email = token.substring("idtoken:".length());
        FirebaseUser user = users.get(key(email));
        if (user == null) {
            user = new FirebaseUser(uidFor(email), key(email), null);
            users.put(user.email, user);
        }
        return signIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    static synchronized Task<Void> delete(FirebaseUser user) {
        if (users.get(user.email) != user) {
            return Tasks.forException(new FirebaseException("There is no user record corresponding to this identifier."));
        }
        users.remove(user.email);
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    private static Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    // A 28-character id, the same for the same e-mail every time.
    private static String uidFor(String email) {
        // Real Firebase uids are random. Here, an account deleted and created again with the same
        // e-mail gets its old uid back.
        return UUID.nameUUIDFromBytes(key(email).getBytes(StandardCharsets.UTF_8)).toString()
                .replace("-", "").substring(0, 28);
    }
}
