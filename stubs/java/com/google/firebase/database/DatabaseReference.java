/*
 * Stand-in for a Firebase Realtime Database location. addValueEventListener reads the value at this
 * path once, on a background thread, and calls the listener on the main thread: onDataChange with
 * the value, onCancelled when it cannot be read.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {
    private final String databaseUrl;
    private final String path;

    DatabaseReference(String databaseUrl, String path) {
        this.databaseUrl = databaseUrl;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(databaseUrl, path + "/" + pathString);
    }

    /**
     * The value is read only once here. The Firebase client instead keeps the listener attached
     * and calls onDataChange again on every later change until the listener is removed.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                final DataSnapshot snapshot = new DataSnapshot(new JSONTokener(read()).nextValue());
                main.post(() -> listener.onDataChange(snapshot));
            } catch (Exception e) {
                final DatabaseError error = new DatabaseError();
                main.post(() -> listener.onCancelled(error));
            }
        }, "DatabaseReference");
        thread.setDaemon(true);
        thread.start();
        return listener;
    }

    private String read() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(databaseUrl + path + ".json").openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
