/*
 * A back-press hook that never handles the press: handleBackPress always returns false.
 */
package com.belsatro.sdk.util;

public abstract class BackPressHandler {

    public static boolean handleBackPress(OnBackListener fragment) {
        return false;
    }

}
