/*
 * Stores full attachments by turning each into a StoredAttachment through
 * StoredAttachment.isomorphism. It then hands them to a TransactionalStore over the attachment
 * DAO, which also runs a second persister that saves each attachment's preview entities.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import java.util.Collections;

public final class AttachmentStore extends ProxyPersister<FullAttachment, StoredAttachment> {
	final Persister<StoredAttachment> store;
	public AttachmentStore(Supplier<? extends Dao<StoredAttachment, FlakeId>> attachmentDao,
			Supplier<? extends Dao<PreviewAttachmentEntity, FlakeId>> previewDao) {
		this(new TransactionalStore(CachePersister.create(attachmentDao),
				Collections.emptySet(),
				Collections.singleton(TransformingPersister.of(CachePersister.create(previewDao), StoredAttachment.getPreviews)),
				attachmentDao));
	}
	
	/**
	 * Delegating constructor that keeps the built store so getPersister can return the same
	 * instance the proxy writes to.
	 */
	private AttachmentStore(Persister<StoredAttachment> store) {
		super(store, StoredAttachment.isomorphism);
		this.store = store;
	}
	
	@Override
	public final Persister<StoredAttachment> getPersister() {
		return store;
	}
}
