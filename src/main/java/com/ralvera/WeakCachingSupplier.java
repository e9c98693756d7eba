package com.ralvera;

import java.lang.ref.WeakReference;
import com.google.common.base.Supplier;
import com.google.common.base.Preconditions;

/** This supplier keeps <b>WEAK</b> reference (instead of strong one in
  <code>{@link com.google.common.base.Suppliers#memoize(com.ralvera.Supplier)}</code>)
  to supplied object, so it can be GC-ed and replaced with
  freshly created one on another call to {@link #get()}. */
public final class WeakCachingSupplier<T> implements Supplier<T> {
	private final Supplier<T> delegate;
	/**
	 * Starts cleared so the first get() always calls the delegate.
	 */
	private WeakReference<T> cached = new WeakReference<T>(null);

	public WeakCachingSupplier(Supplier<T> delegate) {
		this.delegate = Preconditions.checkNotNull(delegate);
	}

	/**
	 * Not synchronized: concurrent callers may each create a value, and the last one written is
	 * kept.
	 */
	@Override public T get() {
		T value = cached.get();
		
		// A null from the delegate is not cached, so the delegate runs again next time.
		if (null == value) {
			value = delegate.get();
			cached = new WeakReference<T>(value);
		}
		return value;
	}
	
}
