/*
 * Snapshot copier for observable maps: ImmutableMap.copyOf copies the entries and throws on a null
 * key or value.
 */
package com.ralvera;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import com.google.common.base.Function;

final class MapCopier<Key, Value> implements Function<Map<Key, Value>, ImmutableMap<Key,Value>> {
	@Override
	public ImmutableMap<Key, Value> apply(@Nonnull Map<Key, Value> input) {
		return ImmutableMap.copyOf(input);
	}
}
