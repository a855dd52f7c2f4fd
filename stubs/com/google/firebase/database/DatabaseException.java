// Stand-in for Firebase Realtime Database's DatabaseException: thrown when a value of a type the
// in-memory database stand-in cannot store is written; see README.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
