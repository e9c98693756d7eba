/*
 * Defers one Function application so it can run as a Callable; call applies the stored function to
 * the stored input each time it runs.
 */
package com.ralvera;

import com.google.common.base.Function;
import java.util.concurrent.Callable;

public final class ApplyCallable<V, R> implements Callable<R> {
    private final Function<V, R> function;
    private final V input;

    private ApplyCallable(final Function<V, R> function, final V input) {
        this.function = function;
        this.input = input;
    }

    public static <V, R> Callable<R> of(final Function<V, R> function, final V input) {
        return new ApplyCallable<>(function, input);
    }

    @Override
    public R call() {
        return function.apply(input);
    }
}
