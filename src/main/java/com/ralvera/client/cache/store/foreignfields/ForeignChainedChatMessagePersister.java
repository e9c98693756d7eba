/*
 * Assembles the chat message persister whose writes also save the data attached to each message,
 * all within one transaction. Call records are written first through a proxy that picks each
 * message's call record, then the message rows through the delegate, then the media links,
 * attachments and undelivered uploads through proxies that each take a collection from every
 * message.
 */
package com.ralvera.client.cache.store.foreignfields;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.ralvera.client.cache.store.MessageToMediaItem;
import com.ralvera.client.cache.store.PersistentAttachment;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.cache.store.PersistentUploadData;
import com.ralvera.core.storage.persister.CollectionProxyPersister;
import com.ralvera.core.storage.persister.ORMLitePersister;
import com.ralvera.core.storage.persister.Persister;
import com.ralvera.core.storage.persister.ProxyPersister;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.utils.MoreFunctions;
import com.j256.ormlite.dao.Dao;

import java.util.Collection;

public final class ForeignChainedChatMessagePersister  extends ForeignDataORMLitePersister<PersistentChatMessage> {
	private ForeignChainedChatMessagePersister(Persister<PersistentChatMessage> delegate,
			Iterable<Persister<PersistentChatMessage>> beforeForeignPersisters, Iterable<Persister<PersistentChatMessage>> afterForeignPersisters, Supplier<? extends Dao<?, ?>> transactionDaoSupplier) {
		super(delegate, beforeForeignPersisters, afterForeignPersisters, transactionDaoSupplier);
	}
	
	public static ForeignChainedChatMessagePersister create(Persister<PersistentChatMessage> delegate, Persister<PersistentAttachment> attachmentPersister,
			Supplier<Dao<MessageToMediaItem, Long>> messageToMediaDaoSupplier,
			Supplier<Dao<TCallRecord, Long>> callRecordsDaoSupplier,
			Supplier<Dao<PersistentUploadData, String>> uploadDataDaoPersister) {
			// Call records go in the before group so that their rows are written before the
			// message rows are saved.
			Collection<Persister<PersistentChatMessage>> beforeForeignPersisters = ImmutableSet.of(
					ProxyPersister.of(ORMLitePersister.create(callRecordsDaoSupplier), PersistentChatMessage.getCallRecord, MoreFunctions.stub()));
			// The after group runs once the message rows are stored; ImmutableSet keeps these
			// three in the listed order.
			Collection<Persister<PersistentChatMessage>> afterForeignPersisters = ImmutableSet.of(
					CollectionProxyPersister.of(ORMLitePersister.create(messageToMediaDaoSupplier), PersistentChatMessage.getMessageToMediaItems),
					CollectionProxyPersister.of(attachmentPersister, PersistentChatMessage.getPersistentAttachments),
					CollectionProxyPersister.of(ORMLitePersister.create(uploadDataDaoPersister), PersistentChatMessage.getUndeliveredAttachments)
			);
			// The transaction is opened on the connection source of the message-to-media DAO, so
			// the other stores share that transaction only if they use the same connection source.
			return new ForeignChainedChatMessagePersister(delegate, beforeForeignPersisters, afterForeignPersisters, messageToMediaDaoSupplier);
	}
}
