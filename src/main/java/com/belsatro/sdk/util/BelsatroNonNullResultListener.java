/*
 * Callback that receives one result, declared non-null for implementers.
 */
package com.belsatro.sdk.util;

import androidx.annotation.NonNull;

public interface BelsatroNonNullResultListener<T> {
    void onResult(@NonNull T result);
}
