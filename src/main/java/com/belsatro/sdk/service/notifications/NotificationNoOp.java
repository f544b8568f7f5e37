package com.belsatro.sdk.service.notifications;

/**
 * Holds a method that does nothing.
 */
public abstract class NotificationNoOp {
    /**
     * Has no effect; it can be passed as a method reference wherever a Runnable is expected.
     */
    public static void noOp() {}
}
