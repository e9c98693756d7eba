/*
 * Exposes the room message table as TRoomMessage values by proxying a cache persister through the
 * PersistentRoomMessage isomorphism. It also holds the room message DAO and the attachment and
 * media dependencies that per-room persisters share.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;

/**
 * Proxies persistent room messages as room messages. {@link #wrapRoomMessageStore(Persister)} decorates a
 * room message store with the attachment and media stores held here.
 */
public final class RoomMessageStore extends ProxyPersister<TRoomMessage, PersistentRoomMessage> {
	
	/**
	 * Public so the per-room getters can build RoomStore and RoomMessageStore2 over the same
	 * table.
	 */
	public final Supplier<? extends Dao<PersistentRoomMessage, Long>> roomMessageDao;
	private final Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao;
	private final Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao;
	private final Persister<StoredAttachment> attachmentStore;
	private final Supplier<? extends Dao<MediaItem, String>> mediaItemDao;

	public RoomMessageStore(
			Supplier<? extends Dao<PersistentRoomMessage, Long>> roomMessageDao, 
			Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao, 
			Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao, 
			Persister<StoredAttachment> attachmentStore,
			Supplier<? extends Dao<MediaItem, String>> mediaItemDao) {

		super(CachePersister.create(roomMessageDao), PersistentRoomMessage.isomorphism);

		this.roomMessageDao = checkNotNull(roomMessageDao);
		this.messageMediaDao = checkNotNull(messageMediaDao);
		this.unsentAttachmentDao = checkNotNull(unsentAttachmentDao);
		this.attachmentStore = checkNotNull(attachmentStore);
		this.mediaItemDao = checkNotNull(mediaItemDao);
	}

	/**
	 * Decorates the given persister through MessageAttachmentStore. Unlike the chat side, no call
	 * record or transaction DAO is passed, so only attachments, media links and pending uploads
	 * are handled.
	 */
	public final Persister<PersistentRoomMessage> wrapRoomMessageStore(Persister<PersistentRoomMessage> messageStore) {
		return MessageAttachmentStore.create(
				messageStore,
				this.attachmentStore,
				this.messageMediaDao,
				this.unsentAttachmentDao,
				this.mediaItemDao
				);
	}

}
