package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Function helpers over pairs and optionals for the message pipelines; most hand on to FunctionCombinators.
 */
public final class Functional {
    private Functional() {
    }

    public static <I, O> ValueSupplier<O> deferredApply(final Function<? super I, ? extends O> function, final I arg) {
        return FunctionCombinators.deferredApply(function, arg);
    }

    public static <A, B, C> Function<A, C> chain(final Function<A, ? extends B> first, final Function<? super B, C> second) {
        return FunctionCombinators.compose(first, second);
    }

    public static <L, R, O> BinaryFunction<L, Iterable<R>, Iterable<O>> expand(final BinaryFunction<? super L, ? super R, ? extends O> function) {
        return FunctionCombinators.mapEach(function);
    }

    public static <L, R, O> Function<Pair<L, R>, O> pairwise(final BinaryFunction<? super L, ? super R, ? extends O> function) {
        return new Function<Pair<L, R>, O>() {
            @Override
            public O apply(final Pair<L, R> pair) {
                return function.apply2(pair.getLeft(), pair.getRight());
            }
        };
    }

    public static <L, R> Function<Pair<L, R>, L> left() {
        return new Function<Pair<L, R>, L>() {
            @Override
            public L apply(final Pair<L, R> pair) {
                return pair.getLeft();
            }
        };
    }

    public static <L, R> Function<Pair<L, R>, R> right() {
        return new Function<Pair<L, R>, R>() {
            @Override
            public R apply(final Pair<L, R> pair) {
                return pair.getRight();
            }
        };
    }

    public static <L, LO, R, RO> Function<Pair<? extends L, ? extends R>, Pair<LO, RO>> mapBoth(
            final Function<? super L, ? extends LO> left, final Function<? super R, ? extends RO> right) {
        return FunctionCombinators.mapPair(left, right);
    }

    public static <T> Function<Optional<T>, T> unwrap() {
        return FunctionCombinators.optionalGet();
    }
}
