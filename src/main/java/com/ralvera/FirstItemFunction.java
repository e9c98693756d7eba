package com.ralvera;

import com.google.common.base.Function;

import java.util.List;

/**
 * The first item of a list, or null for an empty one.
 */
public final class FirstItemFunction<T> implements Function<List<T>, T> {
    @Override
    public T apply(List<T> input) {
        return input.isEmpty() ? null : input.get(0);
    }
}
