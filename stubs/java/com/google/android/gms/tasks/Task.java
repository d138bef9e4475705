/*
 * Plain stand-in for the Firebase Messaging library, which no package registry serves: only the
 * members this project calls, so that its code builds and runs without Google services.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A completed task: it holds a result on success or the exception it failed with, and hands
 * itself to each listener as soon as the listener is added.
 */
public class Task<TResult> {
    @Nullable private final TResult result;
    @Nullable private final Exception exception;

    public Task(@Nullable TResult result, @Nullable Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    @NonNull
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        // Called at once here; the real Task calls back on the main thread.
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    @Nullable
    public TResult getResult() {
        return result;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }
}
