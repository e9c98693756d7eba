/*
 * Wraps a Guava Predicate so that negation, composition and boolean combinations can be chained.
 * Each combinator returns a new FluentPredicate around the matching Predicates helper and leaves
 * this one unchanged; apply delegates to the wrapped predicate.
 */
package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public final class FluentPredicate<T> implements Predicate<T> {
    private final Predicate<? super T> predicate;

    private FluentPredicate(final Predicate<? super T> predicate) {
        this.predicate = predicate;
    }

    public static <T> FluentPredicate<T> of(final Predicate<? super T> predicate) {
        return new FluentPredicate<>(predicate);
    }

    public FluentPredicate<T> not() {
        return of(Predicates.not(this.predicate));
    }

    /**
     * The result tests a U by mapping it through other first and then applying this predicate.
     */
    public <U> FluentPredicate<U> compose(final Function<U, ? extends T> other) {
        return of(Predicates.compose(this.predicate, other));
    }

    @Override
    public boolean apply(final T input) {
        return this.predicate.apply(input);
    }

    public FluentPredicate<T> and(final Predicate<? super T> other) {
        return of(Predicates.and(this.predicate, other));
    }

    public FluentPredicate<T> or(final Predicate<? super T> other) {
        return of(Predicates.or(this.predicate, other));
    }
}
