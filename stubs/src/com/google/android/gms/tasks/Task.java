// Stand-in for Play services tasks' Task: completes once with a value or an exception and calls its listeners (at once if already done).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean done;
    private T result;
    private Exception exception;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Listeners run on the caller's thread here; the library posts them to the main thread.
        if (!done) successListeners.add(listener);
        else if (exception == null) listener.onSuccess(result);
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!done) failureListeners.add(listener);
        else if (exception != null) listener.onFailure(exception);
        return this;
    }

    /**
     * The library completes tasks through TaskCompletionSource, not Task setters.
     */
    public synchronized void setResult(T value) {
        if (done) throw new IllegalStateException("Task already complete");
        done = true;
        result = value;
        for (OnSuccessListener<? super T> l : successListeners) l.onSuccess(value);
        successListeners.clear();
        failureListeners.clear();
    }

    public synchronized void setException(Exception e) {
        if (done) throw new IllegalStateException("Task already complete");
        done = true;
        exception = e;
        for (OnFailureListener l : failureListeners) l.onFailure(e);
        successListeners.clear();
        failureListeners.clear();
    }
}
