/*
 * Base for loaders that make sure a media item has a usable URI before handing it on. load either
 * reports an already-usable item at once through alreadyLoaded, or asks the shared
 * MediaItemResolver to resolve it and later passes the resolved item to onReceiveURI. The item
 * being loaded is held only weakly, so subclasses have to check that it is still alive before
 * using it.
 */
package com.ralvera.android.app.wipermedia.playertools.legacy;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.MediaItemResolver;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.CodeStyle;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMediaPlayerLoader {

	private static final Logger log = LoggerFactory.getLogger(AbstractMediaPlayerLoader.class);

	private final MediaItemResolver			uriFetcher;
	
	/**
	 * Starts as an empty reference rather than null; get() can return null at any time once the
	 * item has been collected.
	 */
	protected WeakReference<MediaItem>	mediaItem;
	
	/**
	 * One callback instance is reused for every resolve request.
	 */
	private final FutureCallback<MediaItem>	uriFetchCallback;
	

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	public AbstractMediaPlayerLoader() {
		
		uriFetcher = WiperMedia.getUriFetcher();
		mediaItem = new WeakReference<MediaItem>(null);
		uriFetchCallback = new ItemUriLoadCallback();
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////
	public void load(MediaItem mediaItem) {
		
		// mediaItem must be non-null, because isValid is called on it first. A valid item triggers
		// alreadyLoaded synchronously on the caller's thread.
		if (mediaItem.isValid()) {
			this.mediaItem = new WeakReference<MediaItem>(mediaItem);
			alreadyLoaded();
		} else if (ObjectUtils.notEqual(this.mediaItem.get(), mediaItem) || !mediaItem.isValid()) {
			this.mediaItem = new WeakReference<MediaItem>(mediaItem);
			// The callback fires when the future completes and receives the resolved item, which
			// subclasses compare with the item held here.
			Futures.addCallback(uriFetcher.resolve(mediaItem) , uriFetchCallback);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	//	Private utility methods
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * called, when uri for item is already loaded
	 */
	protected abstract void alreadyLoaded();
	
	/**
	 * Called, when uri was successfully loaded
	 * @param item
	 */
	protected abstract void onReceiveURI(MediaItem item);
	

	////////////////////////////////////////////////////////////////////////////
	// Nested (inner and another) classes
	////////////////////////////////////////////////////////////////////////////
	private class ItemUriLoadCallback implements FutureCallback<MediaItem> {

		@Override
		public void onSuccess(MediaItem result) {			
			onReceiveURI(result);
		}
		
		@Override
		public void onFailure(Throwable t) {
			// Failures are logged, but a failed fetch still leaves the item unplayed with no callback.
			CodeStyle.noop(t);
			log.warn("Fetching URI for media item failed", t);
			// TODO handle failure
		}
	}
}
