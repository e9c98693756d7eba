/*
 * Describes a movie query as a list of predicates and a list of orders, bound to the JSON fields
 * predicates and orderBy. It also supplies shared function objects that extract or merge those
 * lists for use with Guava collection utilities. The getter drops every user_rating predicate, and
 * equals and hashCode compare that filtered list plus orderBy. As a result, queries that differ
 * only in user_rating predicates are equal. EMPTY_QUERY_FILTER applies the same filtered view when
 * it decides whether a query is empty.
 */
package com.ralvera;

import com.google.common.collect.Iterables;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.protocol.request.movie.MovieOrder;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Collections;
import java.util.List;

public final class MovieQuery {

    public static final Function<MovieQuery,Iterable<TMoviePredicate>>
        PREDICATES_EXTRACTOR = new PredicatesExtractor();

    public static final Function<MovieQuery,Iterable<MovieOrder>>
        ORDER_BY_EXTRACTOR = new OrderByExtractor();

    /**
     * Matches predicates on the user_rating field; getPredicates uses it negated to drop them.
     */
    public static final Predicate<TMoviePredicate> USER_RATING_FILTER = new UserRatingFilter();

    public static final PredicateMerger PREDICATE_MERGER = new PredicateMerger();

    public static final Function<MovieQuery,Boolean> EMPTY_QUERY_FILTER = new EmptyQueryFilter();

    public static final OrderMerger ORDER_MERGER = new OrderMerger();

    public MovieQuery(@JsonProperty("predicates") List<TMoviePredicate> predicates,
        @JsonProperty("orderBy") List<MovieOrder> orderBy) {
        // The lists are kept as given, without copying, so changes made by the caller show
        // through. A null predicates list makes getPredicates throw, because FluentIterable.from
        // rejects null.
        this.predicates = predicates;
        this.orderBy = orderBy;
    }

    public static MovieQuery withPredicates(List<TMoviePredicate> predicates) {
        return new MovieQuery(predicates, Collections.<MovieOrder>emptyList());
    }

    /**
     * @return Predicates without user_rating predicates.
     */
    public final List<TMoviePredicate> getPredicates() {
        // A new immutable copy is built on every call, including from equals, hashCode and the
        // merge functions; ImmutableList.copyOf also rejects null elements.
        return ImmutableList.copyOf(FluentIterable.from(predicates).filter(Predicates.not(USER_RATING_FILTER)));
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof MovieQuery)) {
                result = false;
            } else {
                MovieQuery other = (MovieQuery) obj;
                // Filtered lists are compared, so [genre, user_rating] equals [genre];
                // getPredicates never returns null, so the null branch only matters for orderBy.
                final Object this$predicates = getPredicates();
                final Object other$predicates = other.getPredicates();
                if (this$predicates == null ? other$predicates != null : !this$predicates.equals(other$predicates)) {
                    result = false;
                } else {
                    final Object this$orderBy = this.orderBy;
                    final Object other$orderBy = other.orderBy;
                    if (this$orderBy == null ? other$orderBy != null : !this$orderBy.equals(other$orderBy)) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Hashes the same filtered predicates and orderBy that equals compares, so equal queries
        // get equal hashes.
        final int prime = 59;
        int result = 1;
        final Object predicates = getPredicates();
        result = (result * prime) + (predicates == null ? 0 : predicates.hashCode());
        final Object orderBy = this.orderBy;
        result = (result * prime) + (orderBy == null ? 0 : orderBy.hashCode());
        return result;
    }

    @JsonProperty("predicates")
    private final List<TMoviePredicate> predicates;

    @JsonProperty("orderBy")
    final List<MovieOrder> orderBy;

    static final class UserRatingFilter implements Predicate<TMoviePredicate> {

        @Override
        public final boolean apply(TMoviePredicate p) {
            // A null predicate here throws a NullPointerException when its field is read.
            return p.field == TMoviePredicate.Field.user_rating;
        }

    }

    static final class EmptyQueryFilter implements Function<MovieQuery, Boolean> {

        @Override
        public final Boolean apply(MovieQuery input) {
            // A query holding only user_rating predicates and no orders counts as empty; a null
            // orderBy counts as no orders.
            return input.getPredicates().isEmpty() && (input.orderBy == null || input.orderBy.isEmpty());
        }

    }

    /**
     * Returns a lazy view with the query's own orders first, then the given ones.
     */
    static final class OrderMerger implements BinaryFunction<MovieQuery, Iterable<MovieOrder>, Iterable<MovieOrder>> {

        @Override
        public final Iterable<MovieOrder> apply2(MovieQuery input, Iterable<MovieOrder> orderBy) {
            return Iterables.concat(input.orderBy, orderBy);
        }

    }

    /**
     * Only the query's side is filtered, so user_rating predicates passed in as the argument stay
     * in the merged result.
     */
    static final class PredicateMerger implements BinaryFunction<MovieQuery, Iterable<TMoviePredicate>, Iterable<TMoviePredicate>> {

        @Override
        public final Iterable<TMoviePredicate> apply2(MovieQuery input, Iterable<TMoviePredicate> predicates) {
            return Iterables.concat(input.getPredicates(), predicates);
        }

    }

    /**
     * Returns the raw orderBy list, which may be null if the query was built with null.
     */
    final static class OrderByExtractor implements Function<MovieQuery, Iterable<MovieOrder>> {

        @Override
        public final Iterable<MovieOrder> apply(MovieQuery input) {
            return input.orderBy;
        }

    }

    /**
     * Returns the filtered predicates, without user_rating entries.
     */
    final static class PredicatesExtractor implements Function<MovieQuery, Iterable<TMoviePredicate>> {

        @Override
        public final Iterable<TMoviePredicate> apply(MovieQuery input) {
            return input.getPredicates();
        }

    }

}
