/*
 * Builds a Converter from a pair of Guava Functions, and turns a Converter back into a one-way
 * Function in either direction. Each result is an anonymous wrapper that delegates on every call,
 * so null handling and exceptions are those of the wrapped function or converter.
 */
package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

@SuppressWarnings("UtilityClass")
public final class Converters {
    public static <T, U> Converter<T, U> ofFunctions(final Function<? super T, ? extends U> forwards,
                                                     final Function<? super U, ? extends T> backwards) {
        return new Converter<T, U>() {
            @Override
            public U forward(final T source) {
                return forwards.apply(source);
            }

            @Override
            public T backward(final U target) {
                return backwards.apply(target);
            }
        };
    }

    public static <T, U> Function<T, U> forwardFunction(final Converter<T, U> converter) {
        return new Function<T, U>() {
            @Override
            public U apply(@Nonnull final T input) {
                return converter.forward(input);
            }
        };
    }

    /**
     * The returned function maps U back to T by calling backward, the reverse of forwardFunction.
     */
    public static <T, U> Function<U, T> backwardFunction(final Converter<T, U> converter) {
        return new Function<U, T>() {
            @Override
            public T apply(@Nonnull final U input) {
                return converter.backward(input);
            }
        };
    }
}
