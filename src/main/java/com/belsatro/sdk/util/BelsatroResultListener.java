/*
 * Generic callback that receives one result of type T.
 */
package com.belsatro.sdk.util;

public interface BelsatroResultListener<T> {
    void onResult(T result);
}
