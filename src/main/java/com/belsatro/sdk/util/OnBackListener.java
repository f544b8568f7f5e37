/*
 * Two hooks, one for the back key and one for the up button.
 */
package com.belsatro.sdk.util;

/**
 * Registered with BelsatroBaseActivity; the first listener returning true consumes the press.
 */
public interface OnBackListener {
    boolean onBackPressed();

    boolean onUpClick();
}
