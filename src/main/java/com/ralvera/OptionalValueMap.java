/*
 * Forwards every Map call to the map given to of(), which is held by reference. It adds
 * getOptional, which is absent both for a missing key and for a key mapped to null.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ForwardingMap;

import java.util.Map;

public final class OptionalValueMap<K, V> extends ForwardingMap<K, V> {

	public static <K, V> OptionalValueMap<K, V> of(Map<K, V> backing) {
		return new OptionalValueMap<>(backing);
	}

	public Optional<V> getOptional(K key) {
		return Optional.fromNullable(get(key));
	}
	
	@Override
	protected Map<K, V> delegate() {
		return backing;
	}

	private OptionalValueMap(Map<K, V> map) {
		backing = map;
	}

	private final Map<K, V> backing;
}
