/*
 * Process-wide loader that takes one media item, waits for its URI if needed, and then plays it on
 * the player given through setPlayer. The already-usable path and the resolved-URI path both end
 * in alreadyLoaded, which runs PlayVideoTask on the background executor; the task loads a one-item
 * playlist and then forgets the item. A resolved result is used only if it is the item still held
 * or equal to it.
 */
package com.ralvera.android.app.wipermedia.playertools.legacy;

import android.view.View;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ControllableMediaPlayer;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.client.media.MediaItem;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperMediaPlayerLoader extends AbstractMediaPlayerLoader	{

	private static final Logger log = LoggerFactory.getLogger(WiperMediaPlayerLoader.class);

	/**
	 * Holds the single loader; it is set once, by compare-and-set in getInstance.
	 */
	private static final AtomicReference<WiperMediaPlayerLoader> instance = new AtomicReference<>();

	private final PlayVideoTask playVideoTask;
	private WeakReference<View> placeHolder;
	/**
	 * Read by PlayVideoTask on a background thread; if it is still null when the task runs,
	 * nothing is played.
	 */
	private ControllableMediaPlayer player;

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////
	public WiperMediaPlayerLoader() {
		playVideoTask = new PlayVideoTask();
	}


	////////////////////////////////////////////////////////////////////////////
	// Public methods
	////////////////////////////////////////////////////////////////////////////
	public static WiperMediaPlayerLoader getInstance() {

		WiperMediaPlayerLoader loader = instance.get();
		if (loader == null) {
			loader = new WiperMediaPlayerLoader();
			// If another thread stored its loader first, this one is dropped and the winner is
			// returned, so all callers share one instance.
			if (!instance.compareAndSet(null, loader)) {
				loader = instance.get();
			}
		}
		return loader;
	}

	public void setPlaceHolder(View view) {

		if (placeHolder != null) {
			// Clearing the old reference lets go of the previous view before the new one is
			// stored.
			placeHolder.clear();
		}
		placeHolder = new WeakReference<View>(view);
	}

	@Override
	protected void alreadyLoaded() {

		// Playback setup is moved off the calling thread, and the same task object is reused each
		// time.
		WiperApplication.getInstance().getBackgroundTaskExecutor().execute(playVideoTask);
	}
	@Override
	public void onReceiveURI(MediaItem item) {

		//TODO: supposed, that provided item is ready for playing - so, let's
		//try to grab URI from received item, if it is config for this item
		if (mediaItem != null && StringUtils.isNotBlank(item.getUri())) {
			MediaItem thisItem = mediaItem.get();
			if (thisItem != null) {
				tryToGrabLoadedUri(thisItem, item);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Private utility methods
	////////////////////////////////////////////////////////////////////////////
	private void tryToGrabLoadedUri(MediaItem thisItem, MediaItem otherItem) {

		// If it is the same instance, the URI was set on the held item itself. If it is an equal
		// but different instance, the URI is copied onto the held item first. Anything else is a
		// stale result and is dropped.
		if (thisItem == otherItem) {
			//just continue playing
			alreadyLoaded();
		} else if (ObjectUtils.equals(thisItem, otherItem)) {
			//grab and use item
			thisItem.setUri(otherItem.getUri());
			alreadyLoaded();
		}
	}

	public void setPlayer(ControllableMediaPlayer player) {

		this.player = player;
	}


	////////////////////////////////////////////////////////////////////////////
	// Nested (inner and another) classes
	////////////////////////////////////////////////////////////////////////////
	private class PlayVideoTask implements Runnable {

		@Override
		public void run() {

			// The fields are copied to locals once, so the null checks and the load see the same
			// values.
			ControllableMediaPlayer currentPlayer = player;
			MediaItem item = mediaItem != null ? mediaItem.get() : null;
			if (currentPlayer != null && item != null) {
				// Position 0 is the only entry of the singleton list, and IOMode.CHAT is fixed
				// here.
				currentPlayer.loadPlaylist(Collections.singletonList(item), 0, IOMode.CHAT);
				//TODO: may be we need to set current position here?
				if (mediaItem != null && mediaItem.get() == item) {
					mediaItem.clear();
				}
			}
		}
	}
}
