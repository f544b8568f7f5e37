// Stand-in for FirebaseUI Auth's com.firebase.ui.auth.IdpResponse: what the sign-in screen returned in its
// result intent (the provider used, or the error).
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static final String EXTRA_PROVIDER = "extra_idp_provider";
    public static final String EXTRA_ERROR = "extra_idp_error";

    private final String providerType;
    private final FirebaseUiException error;

    private IdpResponse(String providerType, FirebaseUiException error) {
        this.providerType = providerType;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) return null;
        String error = resultIntent.getStringExtra(EXTRA_ERROR);
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER),
                error == null ? null : new FirebaseUiException(0, error));
    }

    public String getProviderType() {
        return providerType;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
