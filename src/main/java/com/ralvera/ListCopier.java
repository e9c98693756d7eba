/*
 * Snapshot copier for observable lists: ImmutableList.copyOf copies the elements and throws if any
 * is null.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

final class ListCopier<T> implements Function<List<T>, ImmutableList<T>> {
	@Override
	public ImmutableList<T> apply(@Nonnull List<T> input) {
		return ImmutableList.copyOf(input);
	}
}
