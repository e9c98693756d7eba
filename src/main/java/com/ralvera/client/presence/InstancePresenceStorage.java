/*
 * Keeps the latest known presence of every contact instance, keyed by bare JID and notifying
 * observers after each change. Each JID maps to a set ordered by InstancePresence's natural
 * ordering, holding at most one entry per instanceId. get reports the greatest element as the
 * JID's presence, or an Unknown placeholder. The map is guarded by its own lock and each set by
 * its own lock, so different JIDs can be updated at once. Observers receive this storage object
 * itself.
 */
package com.ralvera.client.presence;

import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;

public class InstancePresenceStorage implements Observable<InstancePresenceStorage> {

	/**
	 * Shared result for JIDs with no stored presences; callers cannot tell it apart from a real
	 * Unknown presence by identity alone.
	 */
	private static final InstancePresence UNKNOWN_PRESENCE = InstancePresence.builder().type(InstancePresence.Type.Unknown).build();
	
	private final ObservableSupport<InstancePresenceStorage> observableSupport = new ObservableSupport<>(this);
	private final HashMap<String, SortedSet<InstancePresence>> presenceMap = new HashMap<>();
	
	public InstancePresence get(String bareJID) {
		Validate.notNull(bareJID, "bareJID can't be null");
		
		SortedSet<InstancePresence> presences;
		
		synchronized (presenceMap) {
			presences = presenceMap.get(bareJID);
		}
		
		InstancePresence presence = null;
		
		if (presences == null) {
			presence = UNKNOWN_PRESENCE;
		} else {
			// The set is read without its lock. It can be empty for a moment while
			// insertPresenceInSet has removed an instance's old entry and not yet added the new
			// one, so an empty set is reported as Unknown.
			try {
				presence = presences.last();
			} catch (NoSuchElementException e) {
				presence = UNKNOWN_PRESENCE;
			}			
		}
		
		return presence;
	}
	
	public void put(String bareJID, InstancePresence presence) {
		Validate.notNull(bareJID, "bareJID can't be null");
		Validate.notNull(presence);
		
		SortedSet<InstancePresence> presences;
		
		// Creating the set and publishing it happen under the map lock, so two first puts for the
		// same JID share one set.
		synchronized (presenceMap) {			
			presences = presenceMap.get(bareJID);
			
			if (presences == null) {				
				presences = newSortedPresencesSet();				
				presenceMap.put(bareJID, presences);
			} 
		}
				
		// Locking the set makes the remove-then-add for one instanceId atomic with respect to
		// other puts on the same JID.
		synchronized (presences) {				
			insertPresenceInSet(presences, presence);				
		}
		
		// Called outside both locks, after every put, even when the new presence equals the stored
		// one.
		notifyObservers();
	}

	/**
	 * Drops every JID at once; later get calls return the Unknown placeholder until new presences
	 * arrive.
	 */
	public void clear() {
		synchronized (presenceMap) {
			presenceMap.clear();
		}
		
		notifyObservers();
	}
	
	private SortedSet<InstancePresence> newSortedPresencesSet() {
		// A concurrent skip list lets get read last() while another thread modifies the set.
		return new ConcurrentSkipListSet<>();
	}
	
	/**
	 * The set removes duplicates by ordering, not by instance, so an older entry from the same
	 * instance is found and removed first. For example, with entries from instances "a" and "b", a
	 * new presence from "a" replaces the old "a" and leaves "b" in place. A null instanceId
	 * matches another null instanceId.
	 */
	private static void insertPresenceInSet(SortedSet<InstancePresence> presences, InstancePresence presence) {
		Iterator<InstancePresence> iterator = presences.iterator();
		
		while (iterator.hasNext()) {
			InstancePresence element = iterator.next();
			if (ObjectUtils.equals(element.instanceId, presence.instanceId)) {
				iterator.remove();
				break;
			}			
		}
		
		presences.add(presence);
	}
	
	@Override
	public void addObserver(Observer<? super InstancePresenceStorage> observer) {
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
	public void removeObserver(Observer<? super InstancePresenceStorage> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();		
	}
	

}
