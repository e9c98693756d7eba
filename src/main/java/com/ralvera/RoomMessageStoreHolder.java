package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.core.struct.TRoomMessage;

/**
 * Exposes the room message store asynchronously and keeps it reachable for per-room wrapping.
 */
public final class RoomMessageStoreHolder extends AsyncPersister<TRoomMessage> {

	public final RoomMessageStore store;

	public RoomMessageStoreHolder(
			Supplier<? extends Dao<PersistentRoomMessage, Long>> roomMessageDao,
			Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao,
			Supplier<Dao<UnsentAttachmentEntity, String>> unsentAttachmentDao,
			AttachmentStore attachmentStore, BackgroundExecutor executor) {

		this(new RoomMessageStore(
				roomMessageDao,
				messageMediaDao, 
				unsentAttachmentDao, 
				attachmentStore.store
				), executor);
	}

	private RoomMessageStoreHolder(RoomMessageStore messageStore, BackgroundExecutor executor) {
		super(messageStore, executor);
		this.store = messageStore;
	}
}
