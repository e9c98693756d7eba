/*
 * Persistent sorted list of FacebookFriend rows from the cache's friend store, kept in the
 * friends' natural order of name then ID. A normal put keeps an already stored friend's creation
 * time. setInvited and markAsWiperUser set a flag on the given objects and store them directly.
 * restoreAll loads the store and then yields the loaded list, and observer calls go to an
 * ObservableSupport bound to this storage.
 */
package com.ralvera.client.facebook;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.PersistentListStorage;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookStorage extends PersistentListStorage<FacebookStorage, String, FacebookFriend> {

	private static final Logger								log					= LoggerFactory.getLogger(FacebookStorage.class);

	private final ObservableSupport<FacebookStorage>		observableSupport	= new ObservableSupport<>(this);
	/**
	 * The function objects are reused for every call; only CreationTimeSaver reads this storage.
	 */
	private final RestoreCallback							restoreCallback		= new RestoreCallback();
	private final InvitedMarker								invitedMarker		= new InvitedMarker();
	private final WiperMarker								wiperMarker			= new WiperMarker();
	private final CreationTimeSaver							creationTimeSaver	= new CreationTimeSaver();

	public FacebookStorage(Cache cache) {
		super(cache.getFacebookFriendStore());
		cache.addListener(this);
	}

	public ListenableFuture<List<FacebookFriend>> restoreAll() {
		log.info("reading facebook persister table");
		// Once the restore future completes, the result list comes from getAll.
		return Futures.transform(restore(), restoreCallback);
	}

	public List<FacebookFriend> getAll() {
		log.info("restored {} facebook friends", contentsAsList.size());
		// Returns the storage's own list field, not a copy.
		return contentsAsList;
	}

	@Override
	public void put(Iterable<? extends FacebookFriend> values) {
		log.info("trying to put {} new facebook friends", Iterables.size(values));
		// Iterables.transform is lazy, so each friend's stored creation time is looked up while
		// super.put iterates, just before that friend is written.
		super.put(Iterables.transform(values, creationTimeSaver));
	}

	@Override
	public List<FacebookFriend> remove(Iterable<String> keys) {
		log.info("going to remove {} facebook friends", Iterables.size(keys));
		return super.remove(keys);
	}

	public void setInvited(Iterable<? extends FacebookFriend> values) {
		final Iterable<FacebookFriend> invitedFriends = Iterables.transform(values, invitedMarker);

		// Goes straight to super.put and skips CreationTimeSaver, so each object's own created
		// value is stored as it is. InvitedMarker changes the passed objects themselves.
		super.put(invitedFriends);
	}

	public void markAsWiperUser(Iterable<? extends FacebookFriend> values) {
		final Iterable<FacebookFriend> friendsInWiper = Iterables.transform(values, wiperMarker);
		super.put(friendsInWiper);
	}

	@Override
	protected Ordering<FacebookFriend> getOrdering() {
		// Natural order is FacebookFriend.compareTo: name, then Facebook ID.
		return Ordering.natural();
	}

	@Override
	public void addObserver(Observer<? super FacebookStorage> observer) {
		observableSupport.addObserver(observer);
	}

	@Override
	public void notifyObservers() {
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super FacebookStorage> l) {
		observableSupport.removeObserver(l);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}

	private class CreationTimeSaver implements Function<FacebookFriend, FacebookFriend> {

		@Override
		public FacebookFriend apply(FacebookFriend input) {
			final String fbID = input.getID();
			// An existing row's created value wins, so putting a friend again keeps the time the
			// row was first stored. A new friend keeps its own value.
			final FacebookFriend existingItem = get(fbID);

			if (existingItem != null) {
				input.setCreated(existingItem.getCreated());
			}

			return input;
		}

	};

	private static class WiperMarker implements Function<FacebookFriend, FacebookFriend> {

		@Override
		public FacebookFriend apply(FacebookFriend input) {
			input.setWiperUser(true);
			return input;
		}

	};

	private static class InvitedMarker implements Function<FacebookFriend, FacebookFriend> {

		@Override
		public FacebookFriend apply(FacebookFriend input) {
			input.setInvited(true);
			return input;
		}

	};

	private class RestoreCallback implements Function<Void, List<FacebookFriend>> {

		@Override
		public List<FacebookFriend> apply(Void input) {
			return getAll();
		}

	}

}
