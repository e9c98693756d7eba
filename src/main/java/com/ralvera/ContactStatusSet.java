/*
 * Holds the contact status operations still waiting for the server, loaded from and saved to the
 * client store's persister. restore replaces the whole in-memory set with what was loaded, persist
 * writes the current set, and iteration walks it.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

public final class ContactStatusSet implements Syncable, Iterable<ContactStatusOperation>
{
	private final AsyncPersister<ContactStatusOperation> store;
	/**
	 * Package-visible so ContactStatusSyncAdapter adds and removes operations directly and
	 * persists afterwards; restore swaps in a new collection.
	 */
	Set<ContactStatusOperation> statuses = new CopyOnWriteArraySet<>();

	public ContactStatusSet(final ClientStore clientStore)
	{
		this.store = clientStore.getContactStatusOperations();
		clientStore.registerListener(this);
	}

	@Override
	public final ListenableFuture<Void> restore()
	{
		return Futures.transform(this.store.load(), new Function<Iterable<ContactStatusOperation>, Void>()
		{
			@Override
			public final Void apply(@Nonnull final Iterable<ContactStatusOperation> input)
			{
				ContactStatusSet.this.statuses = ArrayUtils.copyOf(input);
				return GeneralUtils.nullVoid;
			}
		});
	}

	@Override
	public final ListenableFuture<Void> persist()
	{
		return this.store.save(this.statuses);
	}

	@Override
	public final Iterator<ContactStatusOperation> iterator()
	{
		return this.statuses.iterator();
	}
}
