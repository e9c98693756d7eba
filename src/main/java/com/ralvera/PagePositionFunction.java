/*
 * Gets the element at a position in an iterable, giving absent when elementAt returns null.
 */
package com.ralvera;

import com.google.common.base.Optional;

public final class PagePositionFunction implements BinaryFunction<Iterable<?>, Integer, Optional<?>> {
	@Override
	public Optional<?> apply2(Iterable<?> input, Integer position) {
		return Optional.fromNullable(CollectionUtils.elementAt(input, position.intValue()));
	}
}
