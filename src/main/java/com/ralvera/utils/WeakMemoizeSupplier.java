package com.ralvera.utils;

import com.google.common.base.Supplier;

import java.lang.ref.WeakReference;

/**
 * Keeps the delegate's value through a weak reference and asks the delegate again once that value
 * has been collected.
 */
public final class WeakMemoizeSupplier<T> implements Supplier<T> {
    private final Supplier<T> delegate;
    private WeakReference<T> value = new WeakReference<>(null);

    private WeakMemoizeSupplier(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> Supplier<T> create(Supplier<T> delegate) {
        return new WeakMemoizeSupplier<>(delegate);
    }

    @Override
    public synchronized T get() {
        T result = value.get();
        if (result == null) {
            result = delegate.get();
            value = new WeakReference<>(result);
        }
        return result;
    }
}
