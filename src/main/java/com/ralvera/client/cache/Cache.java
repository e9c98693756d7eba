/*
 * Declares the client's persisted stores, one asynchronous persister for each kind of record, plus
 * the lifecycle calls that restore, flush and clean them. Most stores are single instances. The
 * chat, undelivered-message and media stores are selected by arguments.
 */
package com.ralvera.client.cache;

import com.ralvera.AccountId;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.chat.UnsentReadReceipt;
import com.ralvera.client.chat.WipedChat;
import com.ralvera.client.cookie.PersistentCookie;
import com.ralvera.client.facebook.FacebookFriend;
import com.ralvera.client.facebook.FacebookInvite;
import com.ralvera.client.media.MediaItem;
import com.ralvera.SignatureFunction;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.core.storage.PersistentStorage;
import com.ralvera.core.storage.persister.AsyncPersister;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.struct.TServerConfig;

public interface Cache {
	public CacheLayout getLayout();
	
	public AsyncPersister<TServerConfig>  getServerConfigStore();
	public AsyncPersister<PersistentCookie> getCookieStore();
	public AsyncPersister<TAccountFull> getAccountStore(); 
	public AsyncPersister<TContactEJ> getContactStore();
	public AsyncPersister<TFullAttachment> getAttachmentStore();
	public AsyncPersister<MediaItem> getMediaStore(StorageType type);
	public AsyncPersister<SignatureFunction> getYoutubeSignatureStore();
	public AsyncPersister<FacebookFriend> getFacebookFriendStore();
	public AsyncPersister<FacebookInvite> getFacebookInviteStore();
	public AsyncPersister<UnsentReadReceipt> getUnsentReadReceiptsStore();
	public AsyncPersister<WipedChat> getWipedChatStore();
	
	/**
	 * Picks the store for one conversation from the two accounts and the whisper flag. The flag is
	 * part of the selection, so whisper and normal messages between the same pair are kept apart.
	 */
	public AsyncPersister<TChatMessage> getChatStore(AccountId opponent, AccountId me, boolean whisper);
	public AsyncPersister<PersistentChatMessage> getUndeliveredMessagesStore(AccountId opponent, AccountId me, boolean whisper);
	
	/**
	 * Covers undelivered messages across every conversation, unlike the per-conversation variant
	 * above.
	 */
	public AsyncPersister<PersistentChatMessage> getAllUndeliveredMessagesStore();
	
	/**
	 * Listeners are the targets of restore and flush. In AbstractCache, clean acts on the stores
	 * instead.
	 */
	public void addListener(PersistentStorage listener);
	public void removeListener(PersistentStorage listener);

	/**
	 * Each call returns a future that completes once the work for every target has run.
	 */
	public ListenableFuture<Void> restore();
	public ListenableFuture<Void> flush();
	public ListenableFuture<Void> clean();
}
