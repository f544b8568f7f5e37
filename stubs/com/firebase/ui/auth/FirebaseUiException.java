// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.FirebaseUiException: a sign-in flow failure.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private final int errorCode;

    public FirebaseUiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
