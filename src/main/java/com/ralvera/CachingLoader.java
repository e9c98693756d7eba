/*
 * Serves each key's file from a cache directory, sharing one future per key through cache, an
 * OperationRegistry. If the resolved file already exists, the future completes at once. Otherwise
 * the subclass's load(key, target) must produce the file at that path.
 */
package com.ralvera;

import java.io.File;

import lombok.NonNull;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.Futures;

public abstract class CachingLoader<Key> {

	@NonNull
	final CacheFileResolver<Key> resolver;

	public final ListeningExecutorService executor;

	public CachingLoader(@NonNull CacheFileResolver<Key> resolver, ListeningExecutorService executor) {
		this.resolver = resolver;
		this.executor = executor;
	}
	
	public final class FileLoader extends OperationRegistry<File, ListenableFuture<File>, Key> {
		private FileLoader() {
		}

		@Override
		protected final ListenableFuture<File> createOperation(Key key) {
			File cached = CachingLoader.this.resolver.fileFor(key);
			// an existing file is served from the cache, otherwise it gets loaded into it
			return cached.isFile()
				? Futures.<File> immediateFuture(cached)
				: CachingLoader.this.load(key, cached);
		}
	}

	/**
	 * This runs during field initialisation, before the constructor assigns resolver. That order
	 * works because createOperation reads resolver only when it is called.
	 */
	public final FileLoader cache = new FileLoader();

	public abstract ListenableFuture<File> load(Key key, File target);

}
