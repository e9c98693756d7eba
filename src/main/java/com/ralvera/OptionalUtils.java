/*
 * Static helpers that combine, filter, flatten and type-narrow Guava Optionals. filterOptional and
 * keepType both go through matches, which applies a predicate only to a present value, and
 * flatMapOptional relies on flatten.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;

import java.lang.ref.Reference;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Predicate;

/** Helpers for working with OptionalUtils. */
public final class OptionalUtils {
	public static final Predicate<Optional<?>> isPresentPredicate = new Predicate<Optional<?>>() {
		@Override public boolean apply(@Nonnull Optional<?> o) { return o.isPresent(); }};

	@SuppressWarnings("unchecked")
	public static <T, U extends T> Optional<T> castOptional(Optional<U> optional) {
		// Optional only yields values, so viewing Optional<U> as Optional<T> for a supertype T is
		// an unchecked but type-correct cast.
		return (Optional<T>) optional;
	}
	
	public static <T, U> Optional<ImmutablePair<T, U>> zipOptionals(Optional<? extends T> first, Optional<? extends U> second) {
		// An absent first returns at once without reading second.
		if (!first.isPresent()) { return Optional.absent(); }
		// first's value is bound as the left side of pairBuilder and applied to second if present,
		// e.g. of(1) and of("a") give of((1, "a")).
		return second.transform(FunctionCombinators.<T, U, ImmutablePair<T, U>>bindFirst(FunctionCombinators.<T, U>pairBuilder(), first.get()));
	}
	
	/** Applies mapper to the present value and flattens the result. */
	public static <T, U>Optional<U> flatMapOptional(
		Optional<T> optional , Function<? super T,Optional<U>> mapper)
	{
		return flatten(optional.transform(mapper));
	}
	
	/** Keeps only values matching predicate. */ 
	public static <T> Optional<T> filterOptional(Optional<T> optional, Predicate<? super T> predicate) {
		return matches(optional, predicate) ? optional : Optional.<T>absent();
	}
	
	/** If value is present - keep it, or use alternative source.  */
	public static <T> Optional<T> orElseSupplier(Optional<T> optional, Supplier<Optional<T>> alternative) {
		// alternative.get runs only when optional is absent.
		return optional.isPresent() ? optional : alternative.get();
	}
	
	/** Keeps only values matching specified type. */
	public static <T, U extends T> Optional<U> filterByType(Optional<T> optional, Class<U> type) {
		return keepType(optional, type);
	}
	
	public static <T, U extends T> Optional<U> ofType(T x, Class<U> type) {
		// A null x becomes absent before the type test.
		return keepType(Optional.fromNullable(x), type);
	}
	
	public static Optional<String> emptyToAbsent(String s) {
		return  StringUtils2.isEmpty(s) ? Optional.<String>absent() : Optional.of(s);
	}
	
	public static <T> Optional<T> fromReference(Reference<T> reference) {
		// A cleared reference yields absent; the referent is read once, so the result does not
		// change if it is cleared later.
		return Optional.fromNullable(reference.get());
	}
	
	public static <T> Function<Optional<T>, T> optionalValueFunction() { return FunctionCombinators.optionalGet(); }
	
	public static <T> Predicate<Optional<T>> predicateOnOptional(final Predicate<? super T> predicate) {
		return new Predicate<Optional<T>>() {
			@Override public boolean apply(Optional<T> optional) {
				return OptionalUtils.matches(optional, predicate);
			}};
	}
	
	public static <T> Optional<T> flatten(Optional<Optional<T>> o) {
		// An outer absent and a present-but-inner-absent both yield absent.
		return o.isPresent() ? o.get() : Optional.<T>absent();
	}
	
	@SuppressWarnings("unchecked")
	public static <U> Optional<U> keepType(Optional<?> optional, Class<U> type) {
		// Predicates.instanceOf tests the value's runtime class, so the unchecked cast matches
		// what was kept; a subclass instance passes.
		return (Optional<U>) filterOptional(optional, Predicates.instanceOf(type));
	} 
	
	public static <T, U> Optional<U> keepNullableType(T nullable, Class<U> type) {
		return keepType(Optional.fromNullable(nullable), type);
	} 
	
	public static <T> boolean matches(Optional<T> optional, Predicate<? super T> predicate) {
		// The predicate is never called for an absent Optional, so it need not handle that case.
		return optional.isPresent() && predicate.apply(optional.get());
	}
	
}
