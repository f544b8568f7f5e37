/*
 * Returns value when it is not null, otherwise defaultObj, and throws NullPointerException when
 * both are null.
 */
package com.belsatro.sdk.activity.content.popup;

import java.util.Objects;

public abstract class DefaultValues {
    public static <T> T orDefault(T value, T defaultObj) {
        if (value != null) {
            return value;
        } else {
            return Objects.requireNonNull(defaultObj, "defaultObj");
        }
    }
}
