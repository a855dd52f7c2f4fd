// Stand-in for Firebase Realtime Database's DatabaseError: an error code and message. The in-memory
// database stand-in never cancels a listener, so nothing makes one; see README.
package com.google.firebase.database;

public class DatabaseError {

    final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
