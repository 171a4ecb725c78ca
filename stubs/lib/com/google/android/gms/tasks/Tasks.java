/*
 * Stand-in for Google Play services' Tasks helper: blocks for a Task's result with a time limit.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.result.get(timeout, unit);
    }

    public static <T> Task<T> call(java.util.concurrent.Callable<T> work) {
        Task<T> task = new Task<>();
        try {
            task.result.complete(work.call());
        } catch (Exception error) {
            task.result.completeExceptionally(error);
        }
        return task;
    }
}
