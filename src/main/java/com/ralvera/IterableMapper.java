/*
 * Applies a function to each element of an iterable through CollectionUtils.transform, behind a
 * raw BinaryFunction.
 */
package com.ralvera;

import com.google.common.base.Function;

final class IterableMapper implements BinaryFunction<Function<?,?>,Iterable<?>,Iterable<?>> {
	@SuppressWarnings("unchecked")
	@Override public Iterable<?> apply2(Function<?, ?> mapper, Iterable<?> input) {
		return CollectionUtils.transform(input, (Function<Object, Object>) mapper);
	}
}
