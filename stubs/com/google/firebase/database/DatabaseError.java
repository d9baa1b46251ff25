/*
 * Stand-in for the Firebase Realtime Database client and its server, which are not served here.
 * The in-memory database raises no errors, so nothing makes one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
