/*
 * Contract for an object that is bound to an activity, or unbound by passing null, and is then
 * handed that activity's results by request and result code.
 */
package com.belsatro.sdk.activity;

import android.content.Intent;

import androidx.annotation.Nullable;

/**
 * Receives BelsatroBaseActivity results for the request code it was registered with.
 */
public interface OnBelsatroActivityResultHandler {
    void attachActivity(@Nullable BelsatroBaseActivity activity);

    void onHandleActivityResult(int requestCode, int resultCode, Intent data);
}
