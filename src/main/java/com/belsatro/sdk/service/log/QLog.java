package com.belsatro.sdk.service.log;

import android.text.TextUtils;

import com.belsatro.sdk.service.settings.BelsatroSettings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility for logging messages
 */
public class QLog {

    private static final int TAG_SIZE = 21;
    /**
     * While false, the static helpers drop everything except errors.
     */
    private static boolean debug = false;
    private static boolean isLogFileEnabled = false;

    private static final Set<QLogListener> listenerSet = new HashSet<>();

    // Logging levels
    public static final int d = 0;
    /**
     * Values are identifiers, not a severity order. Filtering only tests equality with e.
     */
    public static final int e = 1;
    public static final int w = 2;
    public static final int i = 3;
    public static final int v = 4;

    /**
     * Source-retained marker for level parameters. It lists no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {
    }

    /**
     * HashSet, so duplicate registrations are ignored and notification order is unspecified.
     */
    public static void addListener(QLogListener listener) {
        synchronized (listenerSet) {
            listenerSet.add(listener);
        }
    }

    public static void removeListener(QLogListener listener) {
        synchronized (listenerSet) {
            listenerSet.remove(listener);
        }
    }

    /**
     * Logs debug message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void d(String TAG, String message, Object... args) {
        log(null, TAG, message, QLog.d, debug, args);
    }

    /**
     * Logs info message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void i(String TAG, String message, Object... args) {
        log(null, TAG, message, QLog.i, debug, args);
    }

    /**
     * Logs warn message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void w(String TAG, String message, Object... args) {
        log(null, TAG, message, QLog.w, debug, args);
    }

    /**
     * Logs error message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void e(String TAG, String message, Object... args) {
        log(null, TAG, message, QLog.e, debug, args);
    }

    /**
     * Logs debug message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void d(Throwable t, String TAG, String message, Object... args) {
        log(t, TAG, message, QLog.d, debug, args);
    }

    /**
     * Logs info message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void i(Throwable t, String TAG, String message, Object... args) {
        log(t, TAG, message, QLog.i, debug, args);
    }

    /**
     * Logs warn message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void w(Throwable t, String TAG, String message, Object... args) {
        log(t, TAG, message, QLog.w, debug, args);
    }

    /**
     * Logs error message.
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     */
    public static void e(Throwable t, String TAG, String message, Object... args) {
        log(t, TAG, message, QLog.e, debug, args);
    }

    /**
     * Logs stack trace with given tag.
     *
     * @param TAG Tag for message.
     */
    public static void logStackTrace(String TAG) {
        // Throwing captures the current call stack, which is then logged as a warning.
        try {
            throw new RuntimeException("GetStackTraceException");
        } catch (Exception e) {
            w(e, TAG, "QLog.logStackTrace()");
        }
    }

    public static boolean getDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        QLog.debug = debug;
    }

    /**
     * Enabling creates the file service with BelsatroSettings' context. Disabling only stops new
     * writes.
     */
    public static void setDebugFileEnabled(boolean debug) {
        if(debug) {
            BelsatroDebugFileService.init(BelsatroSettings.getContext());
        }
        QLog.isLogFileEnabled = debug;
    }

    /**
     * Logs message as required log level
     *
     * @param TAG     Tag for message.
     * @param message Message to be logged.
     * @param level   Log level.
     * @param debug   Flag defining if execution is on debug mode.
     */
    public static void log(Throwable e, String TAG, String message, int level, boolean debug, Object... args) {
        // Errors are always logged; other levels only when debug is true.
        if (!debug && level != QLog.e) {
            return;
        }

        if(isLogFileEnabled) {
            // Written before formatting, so the file gets the message without args substituted.
            BelsatroDebugFileService.writeLog(level, TAG, message);
        }

        String formattedTAG = formatTag(TAG);

        if (args != null
                && args.length > 0) {
            // Formats only when args are given, so a message containing a literal % and no args
            // passes unchanged.
            message = String.format(message, args);
        }

        // Listeners run on the logging thread while the set's lock is held.
        notifyListeners(e, formattedTAG, message, level, debug);
    }

    /***
     * Ensures that the size of the tag is exactly TAG_SIZE long. Ellipsis is used if the provided tag is too long.
     *
     * @param tag - Tag to use.
     * @return - Returns the same string padded to the correct length. (empty strings are replaced with spaces)
     */
    public static String formatTag(String tag) {
        // Output is always the bracketed tag. Example: empty gives "[" + 21 spaces + "]". A
        // 25-character tag becomes its first 20 characters plus an ellipsis. A 21-character tag is
        // unchanged.
        if (TextUtils.isEmpty(tag)) {
            return String.format("[%1$-" + TAG_SIZE + "s]", "");
        } else {
            final int pad = TAG_SIZE - tag.length();
            if (pad < 0) {
                tag = tag.substring(0, Math.min(tag.length(), TAG_SIZE - 1)) + "\u2026";
                return String.format("[%1$s]", tag);
            } else {
                return String.format("[%1$-" + TAG_SIZE + "s]", tag);
            }
        }
    }


    /**
     * Notifies all registered listeners by calling their onLog()
     */
    public static void notifyListeners(Throwable e, String connectTag, String message, int level, boolean debug) {
        synchronized (listenerSet) {
            for (QLogListener listener : listenerSet) {
                listener.onLog(e, connectTag, message, level, debug);
            }
        }
    }
}
