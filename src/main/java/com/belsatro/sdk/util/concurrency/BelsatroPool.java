/*
 * acquire hands out an object and release hands one back, reporting a boolean result.
 */
package com.belsatro.sdk.util.concurrency;

/**
 * A pool of reusable objects.
 */
public interface BelsatroPool<T> {
    T acquire();

    boolean release(T obj);
}
