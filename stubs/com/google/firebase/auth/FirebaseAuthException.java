// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuthException: an auth failure with its
// Firebase error code (e.g. ERROR_EMAIL_ALREADY_IN_USE).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
