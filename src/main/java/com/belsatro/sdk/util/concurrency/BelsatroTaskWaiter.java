/*
 * Stores FutureTasks under string ids, and synchronizes every access on the map itself. The class
 * never runs a task; callers start tasks elsewhere and read results with FutureTask.get. It can
 * look tasks up, cancel them, report whether all of them have finished, and clear the map after
 * cancelling everything in it.
 */
package com.belsatro.sdk.util.concurrency;

import com.belsatro.sdk.service.log.QLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Utility class for storing FutureTasks.
 * To get the replies from the tasks it is necessary to use the FutureTask.get() method.
 */
public class BelsatroTaskWaiter<Type> {

    private static final String TAG = "C-TaskWaiter";

    private final Map<String, FutureTask<Type>> futureMap = new HashMap<>();

    /**
     * Null tasks are ignored. Adding under an id that is already used replaces the earlier task
     * without cancelling it.
     */
    public void addTask(FutureTask<Type> task, String taskId) {
        if (task == null) {
            return;
        }

        QLog.d(TAG, "addTask: %s", taskId);
        synchronized (futureMap) {
            futureMap.put(taskId, task);
        }
    }

    public FutureTask<Type> getTask(String taskId) {
        synchronized (futureMap) {
            return futureMap.get(taskId);
        }
    }

    public void cancelTask(FutureTask<Type> task) {
        cancelTask(task, true);
    }

    /**
     * Cancels the task only; it stays in the map, so contains still reports its id.
     */
    public void cancelTask(FutureTask<Type> task, boolean interrupt) {
        task.cancel(interrupt);
    }

    public void clear() {
        clear(true);
    }

    /**
     * Cancels every stored task and then empties the map; the no-argument form interrupts running
     * tasks.
     */
    public void clear(boolean interrupt) {

        synchronized (futureMap) {
            for (String key: futureMap.keySet()) {
                FutureTask<Type> task = futureMap.get(key);
                if (task != null) {
                    task.cancel(interrupt);
                }
            }
            futureMap.clear();
        }
    }

    public boolean contains(String taskId) {
        synchronized (futureMap) {
            return futureMap.containsKey(taskId);
        }
    }

    public boolean isEmpty() {
        synchronized (futureMap) {
            return futureMap.isEmpty();
        }
    }

    /**
     * Cancelled tasks count as done, because FutureTask.isDone is true after cancel. An empty map
     * returns true.
     */
    public boolean isAllTasksCompleted() {
        boolean allDone = true;
        synchronized (futureMap) {
            for (String key: futureMap.keySet()) {
                FutureTask<Type> task = futureMap.get(key);
                if (task == null) {
                    QLog.w(TAG, "task[%s] is null", key);
                }
                else if (!task.isDone()) {
                    QLog.d(TAG, "task[%s] not done", key);
                    allDone = false;
                }
                else if (task.isCancelled()) {
                    QLog.w(TAG, "task[%s] is canceled", key);
                }
                else {
                    QLog.i(TAG, "task[%s] is done", key);
                }
            }
        }
        QLog.d(TAG, "isAllTasksCompleted: %s", allDone);
        return allDone;
    }

    /**
     * Returns a new task, not added to the map, that yields true once it is run.
     */
    public FutureTask<Boolean> obtainSimpleBooleanTask() {
        return new FutureTask<>(()-> true);
    }
}
