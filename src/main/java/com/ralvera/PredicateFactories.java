/*
 * Builds Guava Predicates over strings, iterables, Optionals and comparable values, delegating the
 * actual tests to StringUtils2, CollectionUtils and GeneralUtils.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import java.util.Set;

import javax.annotation.Nonnull;
import com.google.common.base.Predicate;

public final class PredicateFactories {
	public static final Predicate<String> nonEmptyString = new Predicate<String>() {
		@Override public boolean apply(String s) { return StringUtils2.hasText(s); }
	};
	
	public static <T> Predicate<Iterable<T>> isEmpty() {
		return new Predicate<Iterable<T>>() {
			@Override public boolean apply(@Nonnull Iterable<T> input) {
				return CollectionUtils.isEmpty(input);
			}};
	}

	public static <T extends Comparable<T>> Predicate<T> lessThan(final T value) {
		return new Predicate<T>() {
			// Compares input to value through GeneralUtils, so a null input counts as less than a
			// non-null bound.
			@Override public boolean apply(@Nonnull T input) { return GeneralUtils.lessThan(input, value); }
		};
	}

	public static <T> Predicate<T> contains(final Iterable<T> elements) {
		return new Predicate<T>() {
			// elements is held by reference and searched on every call.
			@Override public boolean apply(T input) { return CollectionUtils.contains(elements, input); }};
	}
	
	public static <T> Predicate<Iterable<T>> containsAny(final Set<T> elements) {
		return new Predicate<Iterable<T>>() {
			@Override public boolean apply(@Nonnull Iterable<T> input) {
				// Predicates.in tests membership with elements.contains, so the set's own equality
				// rules apply.
				return CollectionUtils.anyMatch(input, Predicates.in(elements));
			}};
	}

	public static <T> Predicate<Optional<T>> isPresent() {
		return new Predicate<Optional<T>>() {
			@Override public boolean apply(@Nonnull Optional<T> optional) { return optional.isPresent(); }
		};
	}

	public static <T extends Comparable<T>> Predicate<T> lessOrEqual(final T value) {
		return new Predicate<T>() {
			// Same null rule as lessThan: a null input passes against a non-null bound, and equal
			// values also pass.
			@Override public boolean apply(@Nonnull T input) { return GeneralUtils.lessOrEqual(input, value); }
		};
	}
	
}
