/*
 * Flat-maps an iterable with a function returning iterables, via CollectionUtils2.flatMap, as a
 * BinaryFunction.
 */
package com.ralvera;

import com.google.common.base.Function;

final class IterableTransformer implements BinaryFunction<Function<?,?>,Iterable<?>,Iterable<?>> {
	@SuppressWarnings("unchecked")
	@Override public Iterable<?> apply2(Function<?, ?> mapper, Iterable<?> input) {
		return CollectionUtils2.flatMap(input, (Function<Object, Iterable<Object>>) mapper);
	}
}
