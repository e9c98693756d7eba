/*
 * Holds this client's current presence in an atomic reference and keeps the server and observers
 * in step with it. set and forceSet swap the value atomically and compare the old and new values
 * with equals. set syncs only on a real change; forceSet syncs every time. Each sync starts the
 * presence sync adapter and then notifies observers.
 */
package com.ralvera.client.presence;

import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;

class MySynchronizedPresence implements MyPresence  {
	private final AtomicReference<InstancePresence> presence = new AtomicReference<>();
	/**
	 * Observers are handed the current presence at notification time, not a snapshot taken when
	 * the change happened.
	 */
	private final ObservableSupport<InstancePresence> observableSupport = new ObservableSupport<InstancePresence>() {
		@Override
		protected InstancePresence getObserved() {
			return MySynchronizedPresence.this.get();
		}
	};
	private final PresenceSyncAdapter myPresenceSyncAdapter;
	
	public MySynchronizedPresence(InstancePresence initialPresence, PresenceSyncAdapter myPresenceSyncAdapter) {
		this.presence.set(Validate.notNull(initialPresence));
		this.myPresenceSyncAdapter = Validate.notNull(myPresenceSyncAdapter);
	}

	@Override
	public InstancePresence get() {
		return presence.get();
	}

	@Override
	public boolean set(InstancePresence presence) {
		// The old value comes from the same atomic swap, so two concurrent set calls each compare
		// against a distinct predecessor.
		InstancePresence oldPresence = this.presence.getAndSet(Validate.notNull(presence));
		
		boolean changed;
		
		if (ObjectUtils.notEqual(oldPresence, presence)) {
			syncWithServer();
			changed = true;
		} else {
			changed = false;
		}
		
		return changed;
	}
	
	public boolean forceSet(InstancePresence presence) {
		InstancePresence oldPresence = this.presence.getAndSet(Validate.notNull(presence));
		
		boolean changed;
		
		if (ObjectUtils.notEqual(oldPresence, presence)) {
			changed = true;
		} else {
			changed = false;
		}
		// Runs even when the value is unchanged; the return value still says whether the presence
		// changed.
		syncWithServer();
		
		return changed;
	}	

	public void syncWithServer() {
		// The returned future is not awaited, so observers run right after the send starts and may
		// run before it finishes or fails.
		myPresenceSyncAdapter.sync();
		observableSupport.notifyObservers();
	}

	@Override
	public void addObserver(Observer<? super InstancePresence> observer) {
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
	public void removeObserver(Observer<? super InstancePresence> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}
}
