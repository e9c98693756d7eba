/*
 * Exposes attachments as TFullAttachment while storing them as PersistentAttachment rows together
 * with their previews. Each Persister method converts through PersistentAttachment.create on the
 * way in and PersistentAttachment.toFullAttachment on the way out, then forwards to one inner
 * persister built in the constructor. getDataPersister hands out that same inner persister, so
 * chat stores can write attachments through it.
 */
package com.ralvera.client.cache.store;

import com.ralvera.FlakeId;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.ralvera.client.cache.store.foreignfields.ForeignDataORMLitePersister;
import com.ralvera.core.storage.persister.CollectionProxyPersister;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.struct.TFullAttachment;
import com.j256.ormlite.dao.Dao;

import java.util.Collections;

public class AttachmentStore implements Persister<TFullAttachment> {
	
	public AttachmentStore(Supplier<? extends Dao<PersistentAttachment, FlakeId>> attachmentDao,
                           Supplier<? extends Dao<PersistentPreview, FlakeId>>    previewDao) {
		this.dataPersister = foreignChainedAttachmentsPersister(attachmentDao, previewDao);
	}

	/* -------------------------------------------------------------------------------------- */
	//**                Persister implementation                 **//
	/* -------------------------------------------------------------------------------------- */

	@Override public Iterable<TFullAttachment> restore() {
		// Iterables.transform is lazy: each full attachment is built as the result is iterated,
		// and built again on every later iteration.
		return Iterables.transform(dataPersister.restore(),
                                   PersistentAttachment.toFullAttachment);
	}

	@Override public void overwrite(Iterable<? extends TFullAttachment> data) {
		// This conversion is also lazy, so data is converted only as the inner persister iterates
		// it.
		dataPersister.overwrite(Iterables.transform(data,
				                                    PersistentAttachment.create));
	}

	@Override public void putUpdate(Iterable<? extends TFullAttachment> data) {
		dataPersister.putUpdate(Iterables.transform(data,
				                                    PersistentAttachment.create));
	}

	@Override public void remove(Iterable<? extends TFullAttachment> data) {
		dataPersister.remove(Iterables.transform(data,
				                                 PersistentAttachment.create));
	}

	@Override public void cleanup() {
		dataPersister.cleanup();
	}

	private static Persister<PersistentAttachment> foreignChainedAttachmentsPersister(
			Supplier<? extends Dao<PersistentAttachment, FlakeId>> attachmentDao,
			Supplier<? extends Dao<PersistentPreview, FlakeId>>    previewDao) {
		// Attachment rows go through an ORMLite persister on the attachment DAO. Previews go
		// through a CollectionProxyPersister on the preview DAO, which reaches each attachment's
		// previews via PersistentAttachment.getPreviews.
		return new ForeignDataORMLitePersister<>(
				ORMLitePersister.create(attachmentDao),
				Collections.emptySet(),
				Collections.singleton(CollectionProxyPersister.<PersistentAttachment, PersistentPreview>of(
						ORMLitePersister.create(previewDao),
						PersistentAttachment.getPreviews)),
				attachmentDao);
	}

	/**
	 * Returns the shared instance, so writes through it skip the TFullAttachment conversion.
	 */
	public Persister<PersistentAttachment> getDataPersister() {
		return dataPersister;
	}

	/* -------------------------------------------------------------------------------------- */


	private final Persister<PersistentAttachment> dataPersister;

}
