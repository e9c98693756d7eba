/*
 * Defines the filter categories as an enum, each holding a string resource id for its label. The
 * static helpers map a category to and from its position in declaration order, and map a
 * predicate's field to the category it belongs to. A Guava Function wraps that mapping so it can
 * be applied across collections of predicates.
 */
package com.ralvera.android.ui.movie.filter;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.google.common.base.Function;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.Arrays;
import java.util.List;

public enum FilterGroup {

    LANGUAGE(R.string.movie_filter_language),
    LENGTH(R.string.movie_filter_length),
    COUNTRY(R.string.movie_filter_country);

    private final int label;

    FilterGroup(final int label) {
        this.label = label;
    }

    /**
     * Fixed list over values(), used only for index lookup; indexOf returns -1 for null or for
     * anything not in the enum.
     */
    private static final List<FilterGroup> items = Arrays.asList(values());

    public static int getIndex(final FilterGroup group) {
        return items.indexOf(group);
    }

    /**
     * Returns null rather than throwing when the index is out of range; for example, 3 or -1 both
     * give null, since there are three constants.
     */
    public static FilterGroup getByIndex(final int index) {
        if (index >= 0 && index < values().length) {
            return values()[index];
        } else {
            return null;
        }
    }

    /**
     * Maps the predicate's field to a group, and returns absent for any field without one. A null
     * predicate, or a null field, throws when the switch reads it.
     */
    public static Optional<FilterGroup> getByPredicate(final TMoviePredicate predicate) {
        switch (predicate.field) {
            case locale:
                return Optional.of(LANGUAGE);
            case duration:
                return Optional.of(LENGTH);
            case country_code:
                return Optional.of(COUNTRY);
            default:
                return Optional.absent();
        }
    }

    /**
     * Same lookup as the static method, wrapped as a Function for use where Guava expects one.
     */
    public static final Function<TMoviePredicate, Optional<FilterGroup>> getByPredicate = new Function<TMoviePredicate, Optional<FilterGroup>>() {

        @Override
        public Optional<FilterGroup> apply(TMoviePredicate input) {
            return getByPredicate(input);
        }
    };

    /**
     * Only LENGTH is single-choice; every other group, and null, gives false.
     */
    public static boolean isSingleChoose(final FilterGroup group) {
        return group == LENGTH;
    }

    public final int getLabel() {
        return label;
    }
}
