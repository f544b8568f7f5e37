/*
 * Process-wide static facade over three executors: a fixed-size background pool, a single-thread
 * scheduler for delayed background work, and a main-looper Handler for UI work. init must be
 * called once before any helper that touches the instance. getInstance throws
 * IllegalStateException before init, while the other static helpers read the instance field
 * directly and fail with a NullPointerException. isCurrentThreadMainThread and await need no
 * instance.
 */
package com.belsatro.sdk.service;

import android.os.Handler;
import android.os.Looper;

import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.BelsatroResultCreator;
import com.belsatro.sdk.util.concurrency.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A basic BelsatroWorkService for Belsatro SDK
 */
public class BelsatroWorkService {

    private static final String TAG = "BelsatroWorkService";
    private static BelsatroWorkService instance;
    private final Handler uiHandler;
    private final ExecutorService threadPool;
    private final ScheduledExecutorService delayedThread;

    private BelsatroWorkService(int threadCount) {
        threadPool = Executors.newFixedThreadPool(threadCount, new NamedThreadFactory("Belsatro-WS"));
        uiHandler = new Handler(Looper.getMainLooper());
        delayedThread = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Belsatro-D-WS"));
    }

    /**
     * Blocks until the task completes; any exception, interruption included, is logged and turned
     * into null, so null means either failure or a null result.
     */
    public static <T> T await(FutureTask<T> future) {
        try {
            return future.get();
        } catch (Exception ex) {
            QLog.w(ex, TAG, "Error while waiting for future");
            return null;
        }
    }

    public static void cancelDelayedUiTask(Runnable runnable) {
        instance.uiHandler.removeCallbacks(runnable);
    }

    public static void execute(Runnable runnable) {
        instance.threadPool.execute(runnable);
    }

    public static BelsatroWorkService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BelsatroWorkService not initialized!");
        }
        return instance;
    }

    /**
     * A second call throws, so the pool size is fixed by the first caller.
     */
    public static void init(int threadCount) {
        if (instance != null) {
            throw new IllegalStateException("BelsatroWorkService has already been initialized!");
        }

        instance = new BelsatroWorkService(threadCount);
    }

    /**
     * A thread without a looper returns false, as does any thread whose looper is not the main
     * one.
     */
    public static boolean isCurrentThreadMainThread() {
        Looper looper = Looper.myLooper();
        return looper != null && looper.equals(Looper.getMainLooper());
    }

    public static ScheduledFuture<?> runDelayedAsync(Runnable runnable, long delay) {
        return instance.delayedThread.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * On the main thread the runnable runs synchronously before this returns; elsewhere it is
     * queued and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Do not proxy if already in ui thread
        if (isCurrentThreadMainThread()) {
            runnable.run();
            return;
        }

        instance.uiHandler.post(runnable);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delay) {
        instance.uiHandler.postDelayed(runnable, delay);
    }

    /**
     * Runs a task on the ui thread with back off logic
     * In other words if the task fails it will keep trying after a delay that increases by
     * factor of 2 every time, until the delay reaches one second
     */
    public static void runOnUiThreadWithBackOff(BelsatroResultCreator<Boolean> creator, long delay) {
        // The first attempt runs on the calling thread, later ones on the main thread. A null
        // result counts as failure. Example with delay 100: attempts run at 0, then after 100,
        // 200, 400 and 800 ms more; the fifth attempt has delay 1600, which is not below 1000, so
        // a failure there stops. A delay of zero or less never grows past the limit, so retries
        // continue until success.
        Boolean result = creator.onResult();
        if (Boolean.TRUE.equals(result)) {
            QLog.d(TAG, "BackOff success");
            return;
        }

        long max = TimeUnit.SECONDS.toMillis(1);
        if (delay < max) {
            QLog.d(TAG, "BackOff fail, try again in %dms", delay);
            runOnUiThreadDelayed(() -> runOnUiThreadWithBackOff(creator, delay * 2), delay);
        } else {
            QLog.w(TAG, "BackOff stopped, wait time exceeded 1 second");
        }
    }

    public static <T> Future<T> submit(Callable<T> callable) {
        return instance.threadPool.submit(callable);
    }

    /**
     * Instance form of execute, using this object's pool instead of the static one.
     */
    public void postWork(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
