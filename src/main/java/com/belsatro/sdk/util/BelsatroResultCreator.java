/*
 * Supplier-style callback: onResult takes nothing and returns a produced value.
 */
package com.belsatro.sdk.util;

public interface BelsatroResultCreator<T> {
    T onResult();
}
