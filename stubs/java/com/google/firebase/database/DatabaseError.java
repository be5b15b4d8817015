/*
 * Stand-in for the Firebase Realtime Database error: a location could not be read.
 */
package com.google.firebase.database;

public class DatabaseError {
    /**
     * Holds no code or message, unlike Firebase's DatabaseError.
     */
    DatabaseError() {
    }
}
