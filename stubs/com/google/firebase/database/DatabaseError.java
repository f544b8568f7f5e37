// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseError (a cancelled listen).
package com.google.firebase.database;

/**
 * Firebase gives this class no public constructor and builds errors through fromCode.
 */
public class DatabaseError {
    private final int code;
    private final String message;
    private final String details;

    public DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
