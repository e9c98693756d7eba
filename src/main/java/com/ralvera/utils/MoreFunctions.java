package com.ralvera.utils;

import com.google.common.base.Function;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Function helpers that Guava's Functions lacks.
 */
public final class MoreFunctions {
    public static final Function<String, Integer> parseInt = new Function<String, Integer>() {
        @Override
        public Integer apply(String input) {
            return Integer.parseInt(input);
        }
    };

    private MoreFunctions() {
    }

    /**
     * The two-argument function with its first argument fixed.
     */
    public static <A, B, R> Function<B, R> bind(final Function2<? super A, ? super B, ? extends R> function, final A first) {
        return new Function<B, R>() {
            @Override
            public R apply(B second) {
                return function.apply(first, second);
            }
        };
    }

    public static <A, B, C, D> Function<A, D> chain(final Function<A, ? extends B> first, final Function<? super B, ? extends C> second,
            final Function<? super C, ? extends D> third) {
        return new Function<A, D>() {
            @Override
            public D apply(A input) {
                return third.apply(second.apply(first.apply(input)));
            }
        };
    }

    public static <T, V> Function<T, V> getArrayItemAt(final int index) {
        return new Function<T, V>() {
            @SuppressWarnings("unchecked")
            @Override
            public V apply(T input) {
                return (V) ((Object[]) input)[index];
            }
        };
    }

    public static Function<Integer, Boolean> isGreaterThan(final int bound) {
        return new Function<Integer, Boolean>() {
            @Override
            public Boolean apply(Integer input) {
                return input > bound;
            }
        };
    }

    /**
     * Maps an array to the pair of what the two functions give for it.
     */
    public static <T, L, R> Function<T[], Pair<L, R>> toPair(final Function<? super T[], ? extends L> left,
            final Function<? super T[], ? extends R> right) {
        return new Function<T[], Pair<L, R>>() {
            @Override
            public Pair<L, R> apply(T[] input) {
                return ImmutablePair.<L, R>of(left.apply(input), right.apply(input));
            }
        };
    }

    /**
     * A function that gives null for every input.
     */
    public static <F, T> Function<F, T> stub() {
        return new Function<F, T>() {
            @Override
            public T apply(F input) {
                return null;
            }
        };
    }
}
