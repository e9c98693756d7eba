package com.ralvera.android.utils;

import com.google.common.base.Supplier;

import org.apache.commons.lang3.Validate;

/**
 * Memoizes the delegate's value while isSatisfied() holds; once it no longer holds, the next get()
 * takes a new value from the delegate and calls onRefresh().
 */
public abstract class MemoizeWithConditionSupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    private volatile boolean initialized;
    private T value;

    protected MemoizeWithConditionSupplier(Supplier<T> delegate) {
        this.delegate = Validate.notNull(delegate);
    }

    /** Whether the memoized value may still be given out. */
    protected abstract boolean isSatisfied();

    /** Called after each new value was taken from the delegate. */
    protected void onRefresh() {
    }

    @Override
    public T get() {
        synchronized (this) {
            if (!initialized || !isSatisfied()) {
                value = delegate.get();
                initialized = true;
                onRefresh();
            }
            return value;
        }
    }
}
