/*
 * Creates threads named after a base name, either all with that one name or with an increasing
 * suffix. Each thread prepares a Looper before running its task, so the task can create Handlers.
 * The factory does not call Looper.loop.
 */
package com.belsatro.sdk.util.concurrency;

import android.os.Looper;

import com.belsatro.sdk.service.log.QLog;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for creating named and prepared Threads
 */
public class NamedThreadFactory implements ThreadFactory {

    private static final String TAG = "NamedThreadFactory";

    private final AtomicInteger threadNum = new AtomicInteger(0);
    private final String name;
    private final boolean single;

    public NamedThreadFactory(String name, boolean uniqueName) {
        this.name = name;
        this.single = uniqueName;
    }

    public NamedThreadFactory(String name) {
        this(name, false);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Without a unique name, threads are named name-0, name-1 and so on; the atomic counter
        // gives each concurrent call its own number.
        String threadName = single ? name : String.format(Locale.ENGLISH, "%s-%s", name, threadNum.getAndIncrement());
        QLog.d(TAG, "created new Thread: %s", threadName);
        return new Thread(()-> {
            // Looper.prepare throws if the thread already has a Looper, so it is called only when
            // none exists.
            if (Looper.myLooper() == null) {
                QLog.d(TAG, "[%s] Looper.prepare()", threadName);
                Looper.prepare();
            }
            runnable.run();
        }, threadName);
    }
}
