/*
 * Lets one compute implementation serve as a Guava Function, a Supplier and a Callable; each entry
 * point calls compute afresh, and apply ignores its input.
 */
package com.ralvera;

import java.util.concurrent.Callable;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

public abstract class ValueSupplier<T> implements Function<Object, T>, Supplier<T>, Callable<T> {
    public abstract T compute();

    @Override
    public T apply(final Object input) {
        return this.compute();
    }

    @Override
    public T call() {
        return compute();
    }

    @Override
    public T get() {
        return compute();
    }
}
