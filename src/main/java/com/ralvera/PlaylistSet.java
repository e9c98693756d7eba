/*
 * Persistent store of playlists keyed by ID and ordered by ID. Its observers are kept in its own
 * ObservableValue. The constructor subscribes an ObserverNotifier, so every notification rebuilds
 * playlistsByAccount, which groups the current playlists by owner into immutable sets.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlaylistSet extends PersistentStore<PlaylistSet, Long, Playlist2> {

	private static final Function<List<Playlist2>, Set<Playlist2>> groupToSet = new AccountSetCollector();
	/**
	 * Natural ordering on each playlist's ID, which the parent store uses through ordering().
	 */
	private final Ordering<Playlist2> ordering = Ordering.natural().onResultOf(Playlist2.idGetter);
	/**
	 * Stays an empty map until the first notification triggers a rebuild.
	 */
	public Map<AccountId, Set<Playlist2>> playlistsByAccount = ImmutableMap.of();
	private final ObservableValue<PlaylistSet> observable = ObservableValue.of(this);

	public PlaylistSet(final ClientStore clientStore) {
		super(clientStore.getPlaylists());
		// Registers with the client store, and then makes sure each notification rebuilds the
		// per-account map.
		clientStore.registerListener(this);
		this.addObserver(new ObserverNotifier());
	}

	@Override
	public boolean addObserver(final Observer<? super PlaylistSet> observer) {
		return observable.addObserver(observer);
	}

	@Override
	public Ordering<Playlist2> ordering() {
		return ordering;
	}

	@Override
	public void notifyObservers() {
		observable.notifyObservers();
	}

	@Override
	public boolean removeObserver(final Observer<? super PlaylistSet> observer) {
		return observable.removeObserver(observer);
	}

	final class ObserverNotifier implements Observer<PlaylistSet> {
		@Override
		public void handleUpdate(final PlaylistSet $) {
			// Each rebuild replaces the whole map with a fresh immutable copy, so readers holding
			// the old map never see it change.
			playlistsByAccount = ImmutableMap.copyOf(Maps.transformValues(CollectionUtils2.groupBy(PlaylistSet.this, Playlist2.ownerGetter), groupToSet));
		}
	}


	/**
	 * Converts one owner's group from a list into a set. Duplicate playlists collapse into one
	 * entry, and the first-seen order is kept.
	 */
	static final class AccountSetCollector implements Function<List<Playlist2>, Set<Playlist2>> {
		@Override
		public Set<Playlist2> apply(final List<Playlist2> input) {
			return ImmutableSet.copyOf(input);
		}
	}
}
