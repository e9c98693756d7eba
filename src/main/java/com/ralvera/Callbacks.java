package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Turns a function into a future callback that applies it to the result and ignores failures.
 */
public final class Callbacks {
    private Callbacks() {
    }

    public static <T> FutureCallback<T> toCallback(final Function<? super T, ?> onSuccess) {
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(final T result) {
                onSuccess.apply(result);
            }

            @Override
            public void onFailure(final Throwable t) {
            }
        };
    }
}
