/*
 * Callback with no arguments, for cases where only the event matters.
 */
package com.belsatro.sdk.util;

public interface BelsatroSimpleResultListener {
    void onResult();
}
