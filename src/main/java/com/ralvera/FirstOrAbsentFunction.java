/*
 * Adapts CollectionUtils2.firstOrAbsent into a Function that returns an iterable's first element
 * or absent.
 */
package com.ralvera;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

public final class FirstOrAbsentFunction implements Function<Iterable<?>, Optional<?>> {
	@Override
	public Optional<?> apply(@Nonnull Iterable<?> input) {
		return CollectionUtils2.firstOrAbsent(input);
	}
}
