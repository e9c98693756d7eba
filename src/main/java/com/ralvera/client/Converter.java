/*
 * Wraps a single function that turns PersistentUploadData back into UploadData and offers it
 * either as the function itself or as a direct call on one value. Instances come only from of,
 * because the constructor is private.
 */
package com.ralvera.client;

import com.google.common.base.Function;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.core.connection.UploadData;

/** Restores upload data from its persisted form. */
public class Converter {
	/**
	 * Stored as given with no null check; toUploadData(data) simply calls apply on it.
	 */
	private final Function<PersistentUploadData, UploadData> uploadDataRestorer;
	
	public final Function<PersistentUploadData, UploadData> toUploadData() {
		return uploadDataRestorer;
	}
	
	public final UploadData toUploadData(PersistentUploadData data) {
		return uploadDataRestorer.apply(data);
	}

	private Converter(Function<PersistentUploadData, UploadData> uploadDataRestorer) {
		this.uploadDataRestorer = uploadDataRestorer;
	}
	
	public static Converter of(Function<PersistentUploadData, UploadData> uploadDataRestorer) {
		return new Converter(uploadDataRestorer);
	}
}
