// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.IdpResponse: what the sign-in screen returned in its
// result intent (the error, if any).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static final String EXTRA_ERROR = "extra_idp_error";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        // Only a string error extra is read in this stub, whereas FirebaseUI unparcels a whole
        // IdpResponse from the intent.
        String error = resultIntent.getStringExtra(EXTRA_ERROR);
        return new IdpResponse(error == null ? null : new FirebaseUiException(0, error));
    }

    public FirebaseUiException getError() {
        return error;
    }
}
