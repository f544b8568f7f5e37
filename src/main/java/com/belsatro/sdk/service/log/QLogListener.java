/*
 * Receives each log entry with its throwable, tag, message, level and debug flag.
 */
package com.belsatro.sdk.service.log;

public interface QLogListener {
    void onLog(Throwable e, String tag, String message, int level, boolean debug);
}
