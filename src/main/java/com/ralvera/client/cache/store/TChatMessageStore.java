/*
 * Adapts a store of persistent chat messages into a Persister of TChatMessage, converting each
 * element with the two functions on PersistentChatMessage, one for each direction, and forwarding
 * every call to the wrapped store.
 */
package com.ralvera.client.cache.store;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.struct.TChatMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TChatMessageStore implements Persister<TChatMessage> {
	private static final Logger log = LoggerFactory.getLogger(TChatMessageStore.class);
	
	private final Persister<PersistentChatMessage> underlyingStore;
	
	public TChatMessageStore(Persister<PersistentChatMessage> persistentChatMessageStore) {
		this.underlyingStore = persistentChatMessageStore;
	}

	@Override
	public Iterable<TChatMessage> restore() {
		log.debug("Restoring chat messages using store {}", underlyingStore);
		// The returned view is lazy, so each message is converted again on every iteration rather
		// than once here.
		return Iterables.transform(underlyingStore.restore(), PersistentChatMessage.toTChatMessage);
	}

	@Override
	public void overwrite(Iterable<? extends TChatMessage> data) {
		// Converted eagerly into an immutable list so the wrapped store gets a fixed collection;
		// Guava rejects null elements here with an exception.
		underlyingStore.overwrite(ImmutableList.copyOf(Iterables.transform(data, PersistentChatMessage.create)));
	}

	@Override
	public void putUpdate(Iterable<? extends TChatMessage> data) {
		underlyingStore.putUpdate(ImmutableList.copyOf(Iterables.transform(data, PersistentChatMessage.create)));
	}

	@Override
	public void remove(Iterable<? extends TChatMessage> data) {
		underlyingStore.remove(ImmutableList.copyOf(Iterables.transform(data, PersistentChatMessage.create)));
	}

	@Override
	public void cleanup() {
		underlyingStore.cleanup();
	}
	
	@Override
	public String toString() {
		return "TChatMessageStore.of(" + underlyingStore + ")";
	}
}
