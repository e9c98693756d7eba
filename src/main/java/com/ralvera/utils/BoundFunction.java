package com.ralvera.utils;

import com.google.common.base.Function;

import java.util.concurrent.Callable;

/**
 * A function bound to its argument, as a task: call() applies the function to the argument.
 */
public final class BoundFunction<A, R> implements Callable<R> {
    private final Function<? super A, ? extends R> function;
    private final A argument;

    private BoundFunction(Function<? super A, ? extends R> function, A argument) {
        this.function = function;
        this.argument = argument;
    }

    public static <A, R> BoundFunction<A, R> bind(Function<? super A, ? extends R> function, A argument) {
        return new BoundFunction<A, R>(function, argument);
    }

    @Override
    public R call() {
        return function.apply(argument);
    }
}
