/*
 * Shows the favorite playlist of one account on a profile screen. create builds the view through
 * ProfilePlaylistView_, which inflates the layout and binds the child views, and then stores the
 * optional account. Attaching the view, or pressing try-again, starts an asynchronous chain: it
 * fetches the account's playlists, turns them into pagers, falls back to cached playlists on
 * failure, and reduces the set to the favorite playlist's storage. The resulting future feeds both
 * playlistList and loadCallback, fields from the parent class. With no account, nothing is loaded.
 */
package com.ralvera.android.ui.contacts.profile.view;

import android.content.Context;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.CollectionUtils;
import com.google.common.base.Function;
import com.ralvera.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MediaItemPager;
import com.ralvera.PlaylistItemCache;
import com.google.common.base.Predicate;
import com.ralvera.UserPlaylists;
import com.ralvera.CachedPlaylistsFallback;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.core.struct.TAccount;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePlaylistView extends AbstractProfilePlaylistView {

	private static final Logger log = LoggerFactory.getLogger(ProfilePlaylistView.class);
	/**
	 * Neither helper has fields, so one instance of each is shared by every view; favoriteLoader
	 * relies on favoritePredicate.
	 */
	private static final FavoritePlaylistPredicate favoritePredicate = new FavoritePlaylistPredicate();
	private static final FavoritePlaylistLoader favoriteLoader = new FavoritePlaylistLoader();
	
	/**
	 * Starts absent, so a view built through the constructor alone loads nothing until create
	 * assigns an account.
	 */
	private Optional<? extends TAccount> account = Optional.<TAccount> absent();
	/**
	 * Only used to fill the empty-playlist title in setupRecycler.
	 */
	private final String profileName;

	public ProfilePlaylistView(final Context context, final String profileName){
		super(context);
		this.profileName = profileName;
	}
	
	public static ProfilePlaylistView create(final Context context,
											final Optional<? extends TAccount> account,
											final String profileName) {
		// That factory inflates and binds the views before returning, so the account is assigned
		// after setupRecycler has run but before the view can be attached and start loading.
		final ProfilePlaylistView view = ProfilePlaylistView_.create(context, profileName);
		view.account = account;
		return view;
	}

	private void loadPlaylist() {
		// Iterating asSet runs the body once when an account is present and not at all when it is
		// absent.
		for (final TAccount tAccount : account.asSet()) {
			final AccountId accountId = tAccount.getID();
			
			final WiperClient2 client = WiperApplication.getInstance().getCurrentSession();
			log.debug("On core data initialize ralvera client instance was {}", client);
			ListenableFuture playlistResult;
			// Without a current session an empty future is used instead of null, so the list and
			// the callback still get a future to wait on.
			if (client == null){
				playlistResult = Futures.emptyFuture();
			} else {
				final UserPlaylists col = client.playlistService.userPlaylists;
				// load the account's playlists, then pick the storage of its favorite playlist
				final ListenableFuture playlistIds = col.playlistSyncer.fetchPlaylists(accountId);
				// Runs only after the id fetch completes; UserPlaylistLoader is an inner class, so
				// it is bound to this col instance.
				final ListenableFuture pagers = Futures.transform(playlistIds, col.new UserPlaylistLoader(accountId));
				// Catches any Throwable from the fetch or the loader step and substitutes the
				// CachedPlaylistsFallback result, so a failed sync can still show cached
				// playlists; the favorite step below sits outside this catch.
				final ListenableFuture playlists
						= com.google.common.util.concurrent.Futures.catchingAsync(pagers, Throwable.class, new CachedPlaylistsFallback(col, accountId));
				playlistResult = Futures.transform(playlists, favoriteLoader);
			}

			// Both consumers receive the same future and so observe one result.
			playlistList.setSource(playlistResult);
			loadCallback.setFuture(playlistResult);
		}
	}
	
	@Override
	protected final void setupRecycler() {
		super.setupRecycler();
		
		// titleView is bound in onViewChanged before setupRecycler is called, so it is set by the
		// time the name is formatted into the string.
		titleView.setText(getResources().getString(R.string.profile_empty_playlist, profileName));
	}

	/**
	 * Called by the try-again button; each call builds a fresh load chain.
	 */
	protected final void reloadPlaylist() {
		loadPlaylist();
	}

	@Override
	protected void onAttachedToWindow() {
		// Loads before the parent's attach handling, and again on every reattach.
		loadPlaylist();
		super.onAttachedToWindow();
	}
	
	static final class FavoritePlaylistPredicate implements Predicate {
		@Override
		public final boolean apply(final Object input){
			// The cast assumes MediaItemPager input; any other non-null type throws
			// ClassCastException.
			final MediaItemPager pager = (MediaItemPager) input;
			return (pager != null) && (pager.data.type == PlaylistType.favorite);
		}
	}
	
	// Returns the storage of the favorite playlist, or null when there is none
	static final class FavoritePlaylistLoader implements Function {
		@Override
		public final Object apply(final Object input){
			// Input is the Set of pagers from the chain; if several are favorites, the first in
			// the set's iteration order wins.
			final Optional<MediaItemPager> pager = CollectionUtils.findFirst((Set) input, favoritePredicate);
			PlaylistItemCache cache = null;
			if (pager.isPresent()) {
				final MediaItemPager mediaItemPager = pager.get();
				// The storage is restored before it is returned, so the list receives a cache that
				// is already restored.
				mediaItemPager.storage.restore();
				cache = mediaItemPager.storage;
			}
			return cache;

		}
	}
}
