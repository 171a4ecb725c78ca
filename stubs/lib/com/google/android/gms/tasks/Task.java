/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry here
 * serves: a result that completes once, with a value or a failure.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;

public class Task<T> {
    final CompletableFuture<T> result = new CompletableFuture<>();

    public boolean isComplete() {
        return result.isDone();
    }
}
