package com.belsatro.sdk.service.log;

import android.text.TextUtils;

public class BelsatroLogService {
    /**
     * Defaults to true, so instance messages of every level pass QLog.log's filter, regardless of
     * QLog's global debug flag.
     */
    private boolean debug = true;

    protected String TAG;
    /**
     * Longer tags become 21 characters plus an ellipsis. formatTag then cuts them again to 20 plus
     * an ellipsis.
     */
    private final int MAX_TAG_LENGTH = 21;

    public BelsatroLogService() {
        // getSimpleName is empty for anonymous classes, hence the superclass fallback.
        this.TAG = getClass().getSimpleName();

        if(TextUtils.isEmpty(TAG)) {
            Class<?> superClass = getClass().getSuperclass();
            if(superClass != null) {
                TAG = superClass.getSimpleName();
            }
        }

        if (TAG != null
            && TAG.length() > MAX_TAG_LENGTH) {
            this.TAG = TAG.substring(0, MAX_TAG_LENGTH) + "\u2026";
        }
    }

    /**
     * A null tag is kept. formatTag renders it as a blank padded tag.
     */
    public BelsatroLogService(String TAG) {
        this.TAG = TAG;

        if (TAG != null
            && TAG.length() > MAX_TAG_LENGTH){
            this.TAG = TAG.substring(0, MAX_TAG_LENGTH) + "\u2026";
        }
    }

    /**
     * Logs info message.
     *
     * @param message Message to be logged.
     */
    public void i(String message, Object... args) {
        QLog.log(null, TAG, message, QLog.i, debug, args);
    }

    /**
     * Logs warn message.
     *
     * @param message Message to be logged.
     */
    public void w(String message, Object... args) {
        QLog.log(null, TAG, message, QLog.w, debug, args);
    }

    /**
     * Logs error message.
     *
     * @param message Message to be logged.
     */
    public void e(String message, Object... args) {
        QLog.log(null, TAG, message, QLog.e, debug, args);
    }

    /**
     * Logs debug message.
     *
     * @param message Message to be logged.
     */
    public void d(String message, Object... args) {
        QLog.log(null, TAG, message, QLog.d, debug, args);
    }

    /**
     * Logs verbose message.
     *
     * @param message Message to be logged.
     */
    public void v(String message, Object... args) {
        QLog.log(null, TAG, message, QLog.v, debug, args);
    }

    /**
     * Logs info message.
     *
     * @param message Message to be logged.
     */
    public void i(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, TAG, message, QLog.i, debug, args);
    }

    /**
     * Logs warn message.
     *
     * @param message Message to be logged.
     */
    public void w(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, TAG, message, QLog.w, debug, args);
    }

    /**
     * Logs error message.
     *
     * @param message Message to be logged.
     */
    public void e(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, TAG, message, QLog.e, debug, args);
    }

    /**
     * Logs debug message.
     *
     * @param message Message to be logged.
     */
    public void d(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, TAG, message, QLog.d, debug, args);
    }

    /**
     * Logs verbose message.
     *
     * @param message Message to be logged.
     */
    public void v(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, TAG, message, QLog.v, debug, args);
    }

    /**
     * Tags set here are not truncated.
     */
    public void setTag(String tag) {
        TAG = tag;
    }

    public boolean getDebug() {
        return this.debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
