/*
 * Function-style callback that maps a value of type T to one of type R.
 */
package com.belsatro.sdk.util;

public interface BelsatroResultModifier<T, R> {
    R onModify(T value);
}
