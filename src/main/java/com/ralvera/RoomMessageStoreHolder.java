/*
 * Runs a RoomMessageStore on the given executor and keeps it public for the per-room getters.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;

public final class RoomMessageStoreHolder extends AsyncPersister<TRoomMessage> {

	public final RoomMessageStore store;

	public RoomMessageStoreHolder(
			Supplier<? extends Dao<PersistentRoomMessage, Long>> roomMessageDao,
			Supplier<Dao<MessageToMediaItem, Long>> messageMediaDao,
			Supplier<Dao<PersistentUploadData, String>> unsentAttachmentDao,
			AttachmentStore attachmentStore, Supplier<? extends Dao<MediaItem, String>> mediaItemDao,
			ListeningExecutorService executor) {

		// Passes the AttachmentStore's inner persister, the same one the chat message holder uses.
		this(new RoomMessageStore(
				roomMessageDao,
				messageMediaDao, 
				unsentAttachmentDao, 
				attachmentStore.store,
				mediaItemDao
				), executor);
	}

	private RoomMessageStoreHolder(RoomMessageStore messageStore, ListeningExecutorService executor) {
		super(messageStore, executor);
		this.store = messageStore;
	}
}
