/*
 * Wraps callbacks and runnables so they hold their target only through a WeakReference and receive
 * it as an Optional when they run. A pending future or task therefore does not keep the target
 * alive. Each wrapper clears the reference after delivering, so any later call finds the reference
 * already cleared.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

public final class WeakCallbacks {

    public interface OptionalCallback<R> {
        void onResult(Optional<R> ref);
    }

    public interface OptionalAction<R> {
        void run(Optional<R> ref);
    }
    public interface OptionalResultCallback<R, T> {
        void onSuccess(Optional<R> ref, T result);
        void onFailure(Optional<R> ref, Throwable t);
    }
    public static <R, T> FutureCallback<T> weakCallback(R ref, final OptionalResultCallback<R, T> callback) {
        final WeakReference<R> reference = new WeakReference<>(ref);
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(OptionalUtils.fromReference(reference), result);
                // After clearing, a second onSuccess or onFailure can no longer reach the target
                // through the reference.
                reference.clear();
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(OptionalUtils.fromReference(reference), t);
                reference.clear();
            }
        };
    }
    public static <R> java.lang.Runnable weakRunnable(R ref, final OptionalAction<R> action) {
        final WeakReference<R> reference = new WeakReference<>(ref);
        return new Runnable() {
            @Override
            public void run() {
                // The target is read before clearing, so only the first run can receive it.
                action.run(OptionalUtils.fromReference(reference));
                reference.clear();
            }
        };
    }

}
