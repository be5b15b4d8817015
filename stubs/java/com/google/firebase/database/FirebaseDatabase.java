/*
 * Stand-in for the Firebase Realtime Database client (not served by a reachable registry). It reads
 * values through the database's REST form, GET <database url>/<path>.json, where the database url is
 * the system property firebase.database.url.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty("firebase.database.url", ""), "");
    }
}
