// Stand-in for Firebase Realtime Database's DatabaseError, the type of a listener's onCancelled. The
// in-memory database stand-in never cancels a listener, so nothing makes one; see README.
package com.google.firebase.database;

/**
 * An empty class, unlike Firebase's DatabaseError, which has getCode, getMessage and toException.
 */
public class DatabaseError {
}
