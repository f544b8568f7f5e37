package com.belsatro.sdk.activity.content.popup;

import java.util.Objects;

public abstract class DefaultValues {
    /**
     * Returns value when it is non-null, otherwise defaultObj. Throws NullPointerException when
     * both are null.
     */
    public static Object orDefault(Object value, Object defaultObj) {
        if (value != null) {
            return value;
        } else {
            return Objects.requireNonNull(defaultObj, "defaultObj");
        }
    }
}
