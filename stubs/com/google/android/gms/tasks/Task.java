/*
 * Stand-in for Google Play services' Task: the outcome of an API call. The stand-in APIs complete
 * their work at once, so every Task here is created complete, with a result or an exception.
 */
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The result, or the failure if it is an exceptionType; any other failure is wrapped. */
    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** The task is complete, so the listener runs now, on the calling thread. */
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
