package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The first item of a list, absent for an empty one.
 */
public final class FirstItemFunction<T> implements Function<List<T>, Optional<T>> {
    @Override
    public Optional<T> apply(List<T> input) {
        return input.isEmpty() ? Optional.<T>absent() : Optional.of(input.get(0));
    }
}
