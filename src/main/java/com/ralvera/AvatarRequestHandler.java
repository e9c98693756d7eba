/*
 * Picasso request handler for avatar URIs. It reads the entity type, id and size from the URI,
 * asks the current session for the fetcher matching that type and size, and passes the fetch
 * future to the shared file decoding in toResult.
 */
package com.ralvera;

import com.ralvera.android.app.WiperApplication;
import com.squareup.picasso.Request;

public final class AvatarRequestHandler extends FileRequestHandler {
	private final WiperApplication app;
	
	public AvatarRequestHandler(WiperApplication app) {
		// Decoded bitmaps are sampled toward the screen size.
		super(app.getScreenSize());
		
		this.app = app;
	}
	
	@Override
	public final boolean canHandleRequest(Request data) {
		return WiperAvatar.isAvatarUri(data.uri);
	}
	
	@Override
	public final Result load(Request data, int networkPolicy) {
		WiperAvatar avatar = WiperAvatar.fromUri(data.uri);
		WiperClient2 currentSession = app.getCurrentSession();
		CachingLoader sessionLoader = currentSession == null
		                              ? null
		                              : currentSession.avatarFetchers.getFetcher(avatar.entityType,
		                                                                         avatar.size);
		
		// Returns null when there is no session or no fetcher; otherwise it runs the cache key
		// function on the avatar id on the loader's executor, and toResult blocks until the file
		// is there.
		return sessionLoader == null
		       ? null
		       : toResult(Futures.dereference(sessionLoader.executor.submit(
				       FunctionCombinators.deferredApply(sessionLoader.cache.keyFunction, avatar.id))));
	}
	
}
