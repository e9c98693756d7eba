/*
 * Persistent key-value store of FacebookInvite rows from the cache's invite store. Each put and
 * get is logged and then passed to the base class, and observer calls go to an ObservableSupport
 * bound to this instance.
 */
package com.ralvera.client.facebook;

import com.google.common.collect.Iterables;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.SimplePersistentStorage;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookInviteStorage extends SimplePersistentStorage<FacebookInviteStorage, String, FacebookInvite> {

	private static final Logger						log					= LoggerFactory.getLogger(FacebookInviteStorage.class);

	private final ObservableSupport<FacebookInviteStorage>	observableSupport	= new ObservableSupport<FacebookInviteStorage>(this);

	public FacebookInviteStorage(Cache cache) {
		super(cache.getFacebookInviteStore());
		cache.addListener(this);
	}

	@Override
	public void put(Iterable<? extends FacebookInvite> values) {
		// Iterables.size walks the values once just to log the count, and super.put walks them
		// again, so the iterable must allow more than one pass.
		log.info("try to put {} facebook invite values", Iterables.size(values));
		super.put(values);
	}

	@Override
	public FacebookInvite get(String key) {
		log.info("try to get facebook invite value by key {}", key);
		return super.get(key);
	}

	@Override
	public void addObserver(Observer<? super FacebookInviteStorage> observer) {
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
	public void removeObserver(Observer<? super FacebookInviteStorage> l) {
		observableSupport.removeObserver(l);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}

}
