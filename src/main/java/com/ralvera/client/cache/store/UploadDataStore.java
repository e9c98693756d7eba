/*
 * Exposes a store of persistent upload rows as a Persister of UploadData, passing every call
 * through to the delegate after mapping elements with the two functions held by a Converter.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.storage.persister.Persister;

public class UploadDataStore implements Persister<UploadData> {
	
	private final Persister<PersistentUploadData> delegate;
	private final Converter<?> converter;
	
	@Override
	public Iterable<UploadData> restore() {
		// Both directions use lazy views: elements are converted each time the result or the
		// argument is iterated, not up front as in a copying adapter.
		return Iterables.transform(delegate.restore(), converter.convertFromPersistentType);
	}

	@Override
	public void overwrite(Iterable<? extends UploadData> data) {
		delegate.overwrite(Iterables.transform(data, converter.convertToPersistentType));
	}
	
	@Override
	public void putUpdate(Iterable<? extends UploadData> data) {
		delegate.putUpdate(Iterables.transform(data, converter.convertToPersistentType));
	}

	@Override
	public void remove(Iterable<? extends UploadData> data) {
		delegate.remove(Iterables.transform(data, converter.convertToPersistentType));
	}

	@Override
	public void cleanup() {
		delegate.cleanup();
	}

	public UploadDataStore(Persister<PersistentUploadData> delegate, Converter<?> converter) {
		this.delegate = delegate;
		this.converter = converter;
	}
	
	/**
	 * Pairs the function that turns any upload into a persistent row with the one that rebuilds a
	 * T from a row; the store depends only on these two fields.
	 */
	public static class Converter<T extends UploadData> {
		public final Function<UploadData, PersistentUploadData> convertToPersistentType;
		public final Function<PersistentUploadData, T> convertFromPersistentType;
		
		public Converter(Function<UploadData, PersistentUploadData> toPersistent, Function<PersistentUploadData, T> fromPersistent) {
			this.convertToPersistentType = toPersistent;
			this.convertFromPersistentType = fromPersistent;
		}
	}
}
