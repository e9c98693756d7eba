/*
 * Static combinators over Guava Function, the package's BinaryFunction and ValueSupplier:
 * composition, partial application, currying, pairing of values and futures, plus raw-typed shared
 * singletons in StandardFunctions. bindFirst and bindSecond turn a binary function into a unary
 * one, while composeResult and mapEach curry a binary function, compose it with Guava's
 * Functions.compose, then uncurry it. Several public names simply delegate to another, so andThen
 * equals compose, withArgument and applyLookup equal bindSecond, and pairFutures equals ifFirst.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.Ordering;

import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.FutureCallback;

public final class FunctionCombinators {
	
	/**
	 * Returns one shared untyped instance that casts its input to Identifiable and calls getID, so
	 * a wrong input type fails with ClassCastException only when applied.
	 */
	public static <K, T extends Identifiable<K>> Function<T, K> idFunction() { return StandardFunctions.idFunction(); }
	
	
	/**
	 * The index is captured but not checked here; a negative or too-large index throws
	 * ArrayIndexOutOfBoundsException on each apply, and a null array throws NullPointerException.
	 */
	public static <T> Function<T[],T> arrayElement(final int index) {
		return new Function<T[], T>() {
			@Override public T apply(@Nonnull T[] input) { return input[index]; }
		};
	}
	
	/**
	 * Arguments are in execution order, the reverse of Guava's Functions.compose: first runs, then
	 * second gets its result, e.g. compose(stringToInt, f) applied to "7" yields f(7).
	 */
	public static <T1, T2, T3> Function<T1,T3> compose(Function<T1, ? extends T2> first, Function<? super T2, T3> second) {
		return Functions.compose(second, first);
	}
	
	public static <T1, T2, T3> Function<T1,T3> andThen(Function<T1, ? extends T2> first, Function<? super T2, T3> second) {
		return compose(first, second);
	}
	
	public static <T> Function<T, T> identity() {
		return Functions.identity();
	}
	
	public static <T1, T2, T3, T4> Function<T1, T4> composeAll(
		final Function<T1, T2> first, final Function<T2, T3> second , final Function<T3, T4> third)
	{
		return new Function<T1, T4>() {
			@Override public T4 apply(T1 arg) {
				// Applies first, second and third in that order; the captured functions are only
				// dereferenced here, at apply time.
				return third.apply(second.apply(first.apply(arg)));
			}
		};
	}
	
	/** Apply unary function to input then combine the input with the result to produce final value. */
	public static <I, O1, O2> Function<I, O2> applyThenCombine(
		final Function<? super I, ? extends O1> function, final BinaryFunction<? super I, ? super O1, ? extends O2> combiner)
	{
		return new Function<I, O2>() {
			@Override public O2 apply(@Nonnull I input) {
				// The input goes to function and then, alongside function's result, to combiner;
				// e.g. with a length function and pairBuilder, "abc" becomes the pair ("abc", 3).
				O1 x = function.apply(input);
				return combiner.apply2(input, x);
			}};
	}
	
	/** Binds the first argument of a binary function: produce partially applied function. */
	public static <I1, I2, O> Function<I2, O> bindFirst(final BinaryFunction<? super I1, ? super I2, ? extends O> function, final I1 firstArg) {
		return new Function<I2, O>() {
			@Override public O apply(@Nonnull I2 arg) {
				// firstArg is held by reference from creation and passed unchanged on every call;
				// curry, mapIterables, deferredApply and zipOptionals build on this.
				return function.apply2(firstArg, arg);
			}};
	}
	
	public static <I1, I2, O> Function<I1, O> withArgument(final BinaryFunction<? super I1, ? super I2, ? extends O> function, final I2 secondArg) {
		return bindSecond(function, secondArg);
	}
	
	public static <I1, I2, O> Function<I1, O> applyLookup(final BinaryFunction<? super I1, ? super I2, ? extends O> function, final I2 secondArg) {
		return bindSecond(function, secondArg);
	}
	
	/** Swaps the arguments of a binary function. */
	public static <I1, I2, O> BinaryFunction<I2, I1, O> flip(final BinaryFunction<I1, I2, O> function) {
		return new BinaryFunction<I2, I1, O>() {
			@Override public O apply2(I2 arg2, I1 arg1) {
				// Only the argument order changes; e.g. flip(concat).apply2("a", "b") calls
				// concat.apply2("b", "a") and returns "ba".
				return function.apply2(arg1, arg2);
			}};
	}
	
	/** Define binary function, which applies composition to the result of function. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <I1, I2, O> BinaryFunction<I1, I2, O> composeResult(
		BinaryFunction<I1, I2, O> function , Function<O, O> composition)
	{
		// curry turns function into x -> (y -> function(x, y)); wrapping each inner function with
		// ComposeWithArgument makes it y -> composition(function(x, y)).
		Function<I1, Function<I2, O>> curried = curry(function);
		// Raw casts are needed because ComposeWithArgument is typed with wildcards; e.g. with
		// concat and a function g, the final result maps ("a", "b") to g("ab").
		Function<I1, Function<I2, O>> composed = Functions.compose((Function) new ComposeWithArgument(composition), curried);
		return uncurry(composed);
	}
	
	public static <T extends Comparable<T>> Function<T,Boolean> greaterThan(final T value) {
		return new Function<T, Boolean>() {
			@Override public Boolean apply(T input) {
				// ObjectUtils.compare ranks null below any non-null value, so a null input yields
				// false against a non-null bound, and two nulls compare equal and also yield
				// false.
				return ObjectUtils.compare(input, value) > 0;
			}};
	}
	
	/**
	 * Exceptions are only logged under the root logger, never rethrown, so callers cannot observe
	 * them through the callback.
	 */
	public static <T> FutureCallback<T> asCallback(final Function<T, Void> callback) {
		return new FutureCallback<T>() {
			// Any exception thrown by callback.apply escapes onSuccess to the code that runs this
			// callback; only onFailure is routed to logging.
			@Override public void onSuccess(T result) { callback.apply(result); }
			// The logged text is built by describeThrowable, which joins the messages of t and its
			// causes.
			@Override public void onFailure(Throwable t) { LoggerFactory.getLogger("ROOT").error("Task failed: {}", GeneralUtils.describeThrowable(t)); }
		};
	}
	
	/** Waits for the first future, then for the second one, and pairs their results. */
	public static <A, B> ListenableFuture<Pair<A, B>> ifFirst(
		final ListenableFuture<A> first, final ListenableFuture<B> second)
	{
		// second is only read after first completes; if first fails, that failure passes to the
		// returned future and second's result is never paired.
		return Futures.transformAsync(first, new AsyncFunction<A, Pair<A, B>>() {
			@Override public ListenableFuture<Pair<A, B>> apply(final A firstResult) {
				// Futures.transform completes the pair future when second does, and fails it if
				// second fails.
				return Futures.transform(second, new Function<B, Pair<A, B>>() {
					@Override public Pair<A, B> apply(B secondResult) {
						return ImmutablePair.of(firstResult, secondResult);
					}});
			}});
	}
	
	public static <A, B> ListenableFuture<Pair<A, B>> pairFutures(final ListenableFuture<A> first, final ListenableFuture<B> second) {
		return ifFirst(first, second);
	}
	
	public static <Input,Result> ValueSupplier<Result> deferredApply(final Function<? super Input,? extends Result> function, final Input arg) {
		return new ValueSupplier<Result>() {
			// function.apply runs inside compute, so building the supplier evaluates nothing; arg
			// is captured as given.
			@Override public Result compute() {
				return function.apply(arg);
			}};
	}
	
	public static <Input,Result> ValueSupplier<Result> bind(final Function<? super Input,? extends Result> function, final Input arg) {
		return deferredApply(function, arg);
	}
	
	/**
	 * Overload chosen when a BinaryFunction is passed: unlike the Function overload it returns a
	 * Function of the remaining argument, exactly as bindFirst does.
	 */
	public static <I1, I2, O> Function<I2, O> deferredApply(final BinaryFunction<? super I1, ? super I2, ? extends O> function, final I1 firstArg) {
		return bindFirst(function, firstArg);
	}
	
	public static <Arg1,Arg2,Result> ValueSupplier<Result> called(
		final BinaryFunction<? super Arg1, ? super Arg2, ? extends Result> function, final Arg1 arg1, final Arg2 arg2)
	{
		return deferredCall(function, arg1, arg2);
	}
	
	public static <Arg1,Arg2,Result> ValueSupplier<Result> deferredCall(
		final BinaryFunction<? super Arg1, ? super Arg2, ? extends Result> function, final Arg1 arg1, final Arg2 arg2)
	{
		return new ValueSupplier<Result>() {
			@Override public Result compute() {
				// Both captured arguments go to apply2 in their given order on each compute call.
				return function.apply2(arg1, arg2);
			}};
	}
	
	public static <T> BinaryFunction<T, T, T> orderingMax(final Ordering<T> ordering) {
		return new BinaryFunction<T, T, T>() {
			@Override public T apply2(T arg1, T arg2) {
				// Guava's Ordering.max returns the first argument when the two compare as equal.
				return ordering.max(arg1, arg2);
			}};
	}
	
	/** Create placeholder function, which throws when applied. */
	public static <I, O> Function<? super I, ? extends O> unsupportedFunction() { return StandardFunctions.unsupportedFunction(); }
	
	/** Create function which flat-maps input <code>Iterable</code>s with <code>transformer</code>. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <I,O> Function<Iterable<I>,Iterable<O>> mapIterables(final Function<? super I, ? extends Iterable<? extends O>> transformer) {
		// IterableTransformer takes (function, iterable); bindFirst fixes transformer as the
		// function so the result needs only the iterable, which CollectionUtils2.flatMap flattens.
		// The raw cast bridges IterableTransformer's wildcard types.
		return bindFirst((BinaryFunction) new IterableTransformer(), transformer);
	}

	/** Creates function which applies both functions to input and pairs the results. */
	public static <I,O1,O2> Function<I,ImmutablePair<O1,O2>> zipFunctions(final Function<? super I,O1> first, final Function<? super I,O2> second) {
		return new Function<I, ImmutablePair<O1, O2>>() {
			@Override public ImmutablePair<O1, O2> apply(I input) {
				// first is applied before second, each once per input, and both see the same input
				// object.
				return ImmutablePair.of(first.apply(input), second.apply(input));
			}};
	}

	public static <K, V, O> Function<Map.Entry<? extends K,? extends V>,O> entryFunction(final BinaryFunction<? super K,? super V,? extends O> function) {
		return new Function<Map.Entry<? extends K,? extends V>, O>() {
			@Override public O apply(@Nonnull Map.Entry<? extends K, ? extends V> entry) {
				return function.apply2(entry.getKey(), entry.getValue());
			}};
	}
	
	/** Binds the second argument of a binary function. */
	public static <I1, I2, O> Function<I1, O> bindSecond(final BinaryFunction<? super I1, ? super I2, ? extends O> function, final I2 secondArg) {
		return new Function<I1, O>() {
			@Override public O apply(@Nonnull I1 arg) {
				// secondArg is held from creation and passed as the second argument on every call.
				return function.apply2(arg, secondArg);
			}};
	}
	
	public static <T> BinaryFunction<T, T, T> orderingMin(final Ordering<T> ordering) {
		// Reversing the ordering turns max into min; with equal arguments the first is still
		// returned, since the reversed ordering keeps ties equal.
		return orderingMax(ordering.reverse());
	}
	
	public static <K> Function<Map.Entry<? extends K, ?>, K> entryKey() { return StandardFunctions.entryKeyFunction(); }
	
	public static <L, LO, R, RO> Function<Pair<? extends L, ? extends R>, Pair<LO, RO>> mapPair(
		final Function<? super L, ? extends LO> left, final Function<? super R, ? extends RO> right)
	{
		return new Function<Pair<? extends L,? extends R>, Pair<LO,RO>>() {
			@Override public Pair<LO, RO> apply(@Nonnull Pair<? extends L, ? extends R> pair) {
				// left and right transform their own sides independently, left first, and the
				// results form a new ImmutablePair.
				return ImmutablePair.of(left.apply(pair.getLeft()), right.apply(pair.getRight()));
			}};
	}
	
	private static <I1, I2, O> BinaryFunction<I1,I2,O> uncurry(final Function<I1, Function<I2, O>> function) {
		return new BinaryFunction<I1,I2,O>() {
			@Override public O apply2(I1 arg1, I2 arg2) {
				// The intermediate function returned for arg1 goes through Checks.checkNotNull
				// before arg2 is applied to it.
				return Checks.checkNotNull(function.apply(arg1)).apply(arg2);
			}};
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <L, R, O> BinaryFunction<L, Iterable<R>, Iterable<O>> mapEach(BinaryFunction<? super L,? super R,? extends O> function) {
		Function<L, Function<R, O>> curried = curry(function);
		// mapper is IterableMapper curried: it maps a function to iterable ->
		// CollectionUtils.transform(iterable, that function).
		Function mapper = curry((BinaryFunction) new IterableMapper());
		// Composing gives l -> (iterable -> each r transformed by function(l, r)); e.g.
		// mapEach(concat).apply2("x", items) transforms each item s to "x".concat(s).
		Function<L,Function<Iterable<R>,Iterable<O>>> composed = Functions.compose(mapper, curried);
		return uncurry(composed);
	}
	
	public static <V> Function<Map.Entry<?, ? extends V>, V> entryValue() { return StandardFunctions.entryValueFunction(); }
	
	/** Wrap binary function in unary one, which takes first argument as it's own one.  */
	private static <I1, I2, O> Function<I1, Function<I2, O>> curry(final BinaryFunction<? super I1,? super I2,? extends O> function) {
		return new Function<I1, Function<I2,O>>() {
			@Override public Function<I2, O> apply(I1 firstInput) {
				return bindFirst(function, firstInput);
			}};
	}
	
	/**
	 * Wraps the input as the left side of an Either.
	 */
	public static <L, R> Function<L, Either<L, R>> toLeft() { return StandardFunctions.leftFunction(); }
	
	/**
	 * Guava's Optional.get throws IllegalStateException when this is applied to an absent
	 * Optional.
	 */
	public static <T> Function<Optional<T>, T> optionalGet() { return StandardFunctions.optionalGetFunction(); }

	public static <T1, T2> BinaryFunction<T1, T2, ImmutablePair<T1, T2>> pairBuilder() {	return StandardFunctions.pairFunction(); }
	
	
	public static final Function<String, Integer> stringToInt = new Function<String, Integer>() {
		// Integer.parseInt accepts no surrounding spaces and nothing beyond int range, so " 1" or
		// "2147483648" throws NumberFormatException.
		@Override public Integer apply(@Nonnull String input) { return Integer.parseInt(input); }
	};
	
	public static final Function<Throwable, String> throwableMessage = new Function<Throwable, String>() {
		@Override public String apply(Throwable input) { return ThrowableUtils.getMessage(input); }
	};
	
	public static final BinaryFunction<String, String, String> concat = new BinaryFunction<String, String, String>() {
		// String.concat throws NullPointerException when either argument is null.
		@Override public String apply2(String first, String second) { return first.concat(second); }
	};
	
	/**
	 * stringConcat and STRING_CONCAT refer to the very same instance as concat.
	 */
	public static final BinaryFunction<String, String, String> stringConcat = concat;
	public static final BinaryFunction<String, String, String> STRING_CONCAT = concat;
	
	/**
	 * Raw-typed singletons: each accessor hands out one shared instance under whatever type
	 * parameters the caller asks for, and the casts inside apply are where a wrong input type
	 * fails with ClassCastException.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static final class StandardFunctions {
		private static final Function unsupported = new Function<Object, Object>() {
			// Applying it always throws the exception built by Exceptions.unsupported; it never
			// returns a value.
			@Override public Object apply(@Nonnull Object input) { throw Exceptions.unsupported("STUB!"); }
		};
		private static final Function entryKey = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Map.Entry) input).getKey(); }
		};
		private static final Function entryValue = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Map.Entry) input).getValue(); }
		};
		private static final BinaryFunction pair = new BinaryFunction() {
			@Override public Object apply2(@Nonnull Object first, @Nonnull Object second) { return ImmutablePair.of(first, second); }
		};
		private static final Function toLeft = new Function() {
			@Override public Object apply(@Nonnull Object input) { return Either.ofLeft(input); }
		};
		private static final Function toRight = new Function() {
			@Override public Object apply(@Nonnull Object input) { return Either.ofRight(input); }
		};
		private static final Function leftValue = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Either) input).left; }
		};
		private static final Function rightValue = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Either) input).right; }
		};
		private static final Function optionalValue = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Optional) input).get(); }
		};
		private static final Function id = new Function() {
			@Override public Object apply(@Nonnull Object input) { return ((Identifiable) input).getID(); }
		};
		
		public static <I, O> Function<? super I, ? extends O> unsupportedFunction() { return unsupported; }
		
		public static <I> Function<Map.Entry<? extends I, ?>, I> entryKeyFunction() { return entryKey; }
		
		public static <I> Function<Map.Entry<?, ? extends I>, I> entryValueFunction() { return entryValue; }
		
		public static <T1, T2> BinaryFunction<T1, T2, ImmutablePair<T1, T2>> pairFunction() { return pair; }
		
		public static <L, R> Function<L, Either<L, R>> leftFunction() { return toLeft; }
		
		public static <T> Function<Optional<T>, T> optionalGetFunction() { return optionalValue; }
		
		public static <K, T extends Identifiable<K>> Function<T, K> idFunction() { return id; }
	}
}
