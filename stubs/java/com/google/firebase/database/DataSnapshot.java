/*
 * Stand-in for the Firebase Realtime Database snapshot: the value read at a location.
 */
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        // Objects and arrays come back as org.json types, not the Map and List Firebase gives.
        return value == JSONObject.NULL ? null : value;
    }
}
