/*
 * Returns the fallback supplier's value whenever fallback is set, and the primary's only while it
 * stays absent; fallback is re-read on every get.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

public final class FallbackSupplier<T> implements Supplier<T> {
	
	private final Supplier<T> primary;
	public Optional<Supplier<T>> fallback = Optional.absent();
	
	public FallbackSupplier(Supplier<T> primary) { this.primary = primary; }
	
	@Override public T get() {
		return fallback.or(primary).get();
	}

}
