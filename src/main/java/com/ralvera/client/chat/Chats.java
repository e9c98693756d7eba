/*
 * Keeps one chat object per opponent account in two registries, one for usual chats and one for
 * whisper chats. Chats are created on first lookup through a chat factory, and their updates and
 * outgoing messages are forwarded to this object's observers and listeners. Incoming messages,
 * receipts, push notifications, whisper wipes and typing states arrive as event-bus events and are
 * routed to the matching chat. When the sender's account is not stored yet, a contact add is
 * requested first and the event is handled when it succeeds. Sync adapters feed recent whispers
 * into chats and resend undelivered messages, and a cache listener restores undelivered messages
 * into whisper chats.
 */
package com.ralvera.client.chat;

import com.ralvera.GeneralUtils;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.account.MyAccount;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.chat.converters.ChatMessageConverter;
import com.ralvera.client.chat.impl.AbstractChat;
import com.ralvera.client.chat.impl.ChatFactory;
import com.ralvera.client.chat.impl.delivery.ReadReceiptDeliveryHandler;
import com.ralvera.client.chat.impl.usual.RecentUsualChatsSyncAdapter;
import com.ralvera.client.chat.impl.whisper.RecentWhisperChatsSyncAdapter;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.media.storage.MediaStorage;
import com.ralvera.client.push.NotificationMessageEvent;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventBus;
import com.ralvera.core.connection.FilteredEventListener;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.protocol.event.xmpp.ChatStateEvent;
import com.ralvera.core.protocol.event.xmpp.MessageEvent;
import com.ralvera.core.protocol.event.xmpp.MessageReceiptEvent;
import com.ralvera.core.protocol.request.chathistory.SelectRecentChats;
import com.ralvera.core.protocol.request.whisper.SelectRecentWhispers;
import com.ralvera.core.storage.PersistentStorage;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TRecentChat;
import com.ralvera.core.struct.TRecentWhisper;
import com.ralvera.ChatHistoryExtension;
import com.ralvera.JidParser;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Iterables2;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Chats implements Observable<Chats> {
	private static final Logger log = LoggerFactory.getLogger(Chats.class);

	/**
	 * Shared function form of getUnreadMessagesCount(), summing unread messages over both usual
	 * and whisper chats.
	 */
	public static final Function<? super Chats, ? extends Integer> getUnreadMessagesCount = new GetUnreadMessagesCount();

	/**
	 * Relays updates from every chat this class creates to the observers registered on this
	 * object.
	 */
	private final ObservableDelegate<Chats, Chat> observableSupport = new ObservableDelegate<Chats, Chat>(this);
	/**
	 * Usual chats keyed by opponent account id. The concurrent map lets event and sync threads
	 * read it while getChatImpl inserts under the map's own lock.
	 */
	private final Map<AccountId, AbstractChat> chatMap = Maps.newConcurrentMap();
	/**
	 * Whisper chats keyed by opponent account id, kept apart from chatMap so the same opponent can
	 * have one chat of each kind.
	 */
	private final Map<AccountId, AbstractChat> whisperMap = Maps.newConcurrentMap();

	/**
	 * Absent until setActiveChat receives an AbstractChat; at most one chat is held here at a
	 * time.
	 */
	private Optional<AbstractChat> activeChat = Optional.absent();

	/**
	 * Copy-on-write sets let a listener add or remove itself while a notification loop iterates
	 * over a snapshot.
	 */
	private final Set<IncomingMessageListener> incomingMessageListeners = Sets.newCopyOnWriteArraySet();
	private final Set<OutgoingMessageListener> outgoingMessageListeners = Sets.newCopyOnWriteArraySet();
	private final Set<WipeListener> wipeListeners = Sets.newCopyOnWriteArraySet();
	/**
	 * A single delegate attached to every created chat, so one registration fans a chat's outgoing
	 * messages out to all outgoingMessageListeners.
	 */
	private final OutgoingMessageNotificationDelegate outgoingMessageListener = new OutgoingMessageNotificationDelegate();

	private final WiperClientContext context;
	private final ContactsController contactsController;
	private final AccountStorage accountStorage;
	private final MyAccount myAccount;
	private final MediaStorage mediaStorage;

	private final ChatMessageConverter messageConverter;
	private final WipedChatsStorage wipedChatsStorage;

	private final ChatFactory chatFactory;

	public Chats(
			WiperClientContext context,
			ContactsController contactsController,
			AccountStorage accountStorage,
			Attachments attachments,
			MediaStorage mediaStorage,
			MyAccount myAccount) {
		// Validate.notNull throws NullPointerException at construction, so a missing dependency
		// fails here rather than on the first event.
		this.context = Validate.notNull(context);
		this.contactsController = Validate.notNull(contactsController);
		this.accountStorage = Validate.notNull(accountStorage);
		this.myAccount = Validate.notNull(myAccount);
		this.mediaStorage = Validate.notNull(mediaStorage);

		this.messageConverter = new ChatMessageConverter(context.getServerTimeSupplier());
		this.wipedChatsStorage = new WipedChatsStorage(context.getCache());
		this.chatFactory = ChatFactory.builder()
				.setAttachments(Validate.notNull(attachments))
				.setClientContext(this.context)
				.setContactsController(this.contactsController)
				.setMediaStorage(this.mediaStorage)
				.setReadReceiptDeliveryHandler(new ReadReceiptDeliveryHandler(context))
				.build();

		// Each instance registers its own listeners and adapters on the shared context, so events
		// start reaching this object as soon as the constructor returns.
		EventBus eventBus = this.context.getEventBus();
		eventBus.addListener(new IncomingMessageEventListener());
		eventBus.addListener(new IncomingReceiptEventListener());
		eventBus.addListener(new NotificationMessageEventListener());
		eventBus.addListener(new WhisperWipedCallback());
		eventBus.addListener(new TypingStateListener());

		AdapterSyncManager syncManager = this.context.getSyncManager();
		// The same whisper sync logic is registered for both the API-only and the API-with-XMPP
		// resource types, as separate adapter instances.
		syncManager.addSyncAdapter(SyncManager.ResourceType.WiperApi, new RecentWhisperChatsSyncAdapterImpl(this.context));
		syncManager.addSyncAdapter(SyncManager.ResourceType.WiperApiWithXmpp, new RecentWhisperChatsSyncAdapterImpl(this.context));
		// Resending undelivered messages is tied to the XMPP resource, since those messages go out
		// over that connection.
		syncManager.addSyncAdapter(SyncManager.ResourceType.Xmpp, new ResendMessages(this.context));

		// Lets the cache drive restore() and flush() of undelivered messages through ChatsStorage.
		this.context.getCache().addListener(new ChatsStorage());
	}

	public Chat getChatWith(TAccount account) {
		return (Chat) CodeStyle.stub("Illegal operation in Wiper context");
	}

	@SuppressWarnings("unchecked")
	public Optional<Chat> setActiveChat(Chat chat) {
		if (activeChat.isPresent()) {
			// The old chat is deactivated even when the same chat is passed again; it is then
			// reactivated below.
			activeChat.get().setAsInactive();
		}

		Optional<Chat> previousActiveChat = (Optional) activeChat;
		try {
			AbstractChat abstractChat = (AbstractChat) chat;
			activeChat = Optional.fromNullable(abstractChat);
			if (activeChat.isPresent()) {
				activeChat.get().setAsActive();
			}
		} catch (ClassCastException e) {
			// A chat of another implementation cannot be marked active, so the active slot is
			// cleared instead.
			activeChat = Optional.absent();
		}

		return previousActiveChat;
	}

	public Chat getWhisperWith(TAccount account) {
		return getChatImpl(account, true);
	}

	public void addIncomingMessageListener(IncomingMessageListener listener) {
		this.incomingMessageListeners.add(listener);
	}

	public void removeIncomingMessageListener(IncomingMessageListener listener) {
		this.incomingMessageListeners.remove(listener);
	}

	public void addOutgoingMessageListener(OutgoingMessageListener listener) {
		this.outgoingMessageListeners.add(listener);
	}

	public void removeOutgoingMessageListener(OutgoingMessageListener listener) {
		this.outgoingMessageListeners.remove(listener);
	}

	public void addWipeChatsEventListener(WipeListener listener) {
		this.wipeListeners.add(listener);
	}

	public void removeWipeChatsEventListener(WipeListener listener) {
		this.wipeListeners.remove(listener);
	}

	/**
	 * Returns the cached chat for the account, or creates, caches and wires up a new one. Holding
	 * the selected map's lock makes the check and insert one step, so two threads asking for the
	 * same opponent get the same chat.
	 */
	private AbstractChat getChatImpl(TAccount account, boolean whisper) {
		Map<AccountId, AbstractChat> selectedMap = whisper ? this.whisperMap : this.chatMap;

		synchronized (selectedMap) {
			AbstractChat chat = getCachedChat(account.getID(), whisper);

			if (chat == null) {
				chat = createChatImpl(account, whisper);

				// cacheChat picks the map from the created chat's own isWhisper flag, not from the
				// whisper argument.
				cacheChat(account.getID(), chat);

				// Observer and delegate are attached once, only on creation, so a chat never
				// reports its updates or outgoing messages twice.
				chat.addObserver(this.observableSupport);
				chat.addOutgoingMessageListener(outgoingMessageListener);
			}

			return chat;
		}
	}

	public int getUnreadMessagesCount() {
		return getUnreadMessagesCount(false) + getUnreadMessagesCount(true);
	}

	/**
	 * Sums per-chat unread counts over one registry; with usual chats at 3 and 0 unread and a
	 * whisper chat at 2, this gives 3 for false and 2 for true, and getUnreadMessagesCount() gives
	 * 5.
	 */
	public int getUnreadMessagesCount(boolean whisperChats) {
		int result = 0;
		for (Chat chat : getAllChats(whisperChats)) {
			result += chat.getUnreadCount();
		}

		return result;
	}

	public int getUnreadChatsCount() {
		return getUnreadChatsCount(false) + getUnreadChatsCount(true);
	}

	public int getUnreadChatsCount(boolean whisperChats) {
		// Counts the chats that match Chat.isUnread, not their messages; an empty registry gives
		// 0.
		return Iterables.size(Iterables.filter(getAllChats(whisperChats), Chat.isUnread));
	}

	private Iterable<AbstractChat> getAllChats(boolean whisper) {
		return (whisper ? this.whisperMap : this.chatMap).values();
	}

	private AbstractChat getCachedChat(AccountId ID, boolean whisper) {
		return (whisper ? this.whisperMap : this.chatMap).get(ID);
	}

	private void cacheChat(AccountId ID, AbstractChat chat) {
		if (chat.isWhisper()) {
			this.whisperMap.put(ID, chat);
		} else {
			this.chatMap.put(ID, chat);
		}
	}

	private AbstractChat createChatImpl(TAccount opponent, boolean whisper) {
		return this.chatFactory.createChat(opponent, myAccount.getID(), whisper);
	}

	/**
	 * Bumps the opponent as a contact when the chat's opponent id has a left value, then lets the
	 * chat process the packet. Listeners hear of the message only if the chat accepted it.
	 */
	private void handleIncomingMessage(AbstractChat chat, Message message) {
		if (chat.getOpponentID().left.isPresent()) {
			contactsController.bumpContact(chat.getOpponentID().left.get());
		}

		// The history id is read before handing the packet to the chat, and is used afterwards to
		// fetch the stored message for listeners.
		FlakeId messageID = FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(message));
		boolean messageAccepted = chat.handleXMPPMessage(message);
		if (messageAccepted) {
			notifyIncomingMessageListeners(chat, messageID);
		}
	}

	private void notifyIncomingMessageListeners(AbstractChat chat, FlakeId messageID) {
		ChatMessage chatMessage = chat.get(messageID);
		// A message the chat accepted but cannot return by this id is not reported to listeners.
		if (chatMessage != null) {
			for (IncomingMessageListener listener : this.incomingMessageListeners) {
				listener.onIncomingMessage(chat, chatMessage);
			}
		}
	}

	protected void bumpContactIfNeeded(AccountId opponentID) {
		if (this.contactsController.getContactStorage().indexOf(opponentID) >= 1) {
			this.contactsController.updateLastEvent(opponentID);
		}
	}

	/**
	 * Parses the JID into an account id; the result is null when that account is not in account
	 * storage.
	 */
	private AbstractChat getChatForJID(String jid, boolean isWhisper) {
		AccountId accountID = JidParser.parse(jid);
		return getChatForID(accountID, isWhisper);
	}

	private AbstractChat getChatForID(AccountId accountID, boolean isWhisper) {
		TAccount account = accountStorage.get(accountID);
		// Null for an unknown account, so callers must check before using the chat; no chat is
		// created for accounts that are not stored.
		return account == null ? null : getChatImpl(account, isWhisper);
	}

	private void notifyOutgoingMessageListeners(Chat chat, ChatMessage chatMessage) {
		for (OutgoingMessageListener listener : this.outgoingMessageListeners) {
			listener.onOutgoingMessage(chat, chatMessage);
		}
	}

	/**
	 * Applies a recent whisper to the partner's whisper chat. If the partner is not stored yet, a
	 * contact add is requested and the whole method runs again after it succeeds; a failed add is
	 * only logged.
	 */
	private void handleRecentWhisper(final TRecentWhisper recentWhisper) {
		AbstractChat chat = getChatForID(recentWhisper.getPartnerID(), true);
		if (chat != null) {
			chat.handleRecentWhisper(recentWhisper);
		} else {
			ListenableFuture<AccountId> request = this.contactsController.addContact(recentWhisper.getPartnerID());
			Futures.addCallback(request, new FutureCallback<AccountId>() {
				@Override
				public void onSuccess(AccountId result) {
					handleRecentWhisper(recentWhisper);
				}

				@Override
				public void onFailure(Throwable t) {
					log.error("failed to add contact ", t);
				}
			});
		}
	}

	private void notifyChatWipeListeners(Chat chat, FlakeId wipedFromID, boolean byMe) {
		for (WipeListener listener : this.wipeListeners) {
			listener.onChatWiped(chat, wipedFromID, byMe);
		}
	}

	@Override
	public void addObserver(Observer<? super Chats> observer) {
		this.observableSupport.addObserver(observer);
	}

	public Optional<AbstractChat> getActiveChat() {
		return activeChat;
	}

	public WipedChatsStorage getWipedChatsStorage() {
		return wipedChatsStorage;
	}

	public void handleUpdate(Chat updatedObject) {
		this.observableSupport.handleUpdate(updatedObject);
	}

	@Override
	public void notifyObservers() {
		this.observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return this.observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super Chats> observer) {
		this.observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		this.observableSupport.removeObservers();
	}

	private static class GetUnreadMessagesCount implements Function<Chats, Integer> {
		@Override
		public Integer apply(Chats input) {
			return input.getUnreadMessagesCount();
		}
	}

	public interface WipeListener {
		void onChatWiped(Chat chat, FlakeId wipedFromID, boolean byMe);
	}

	private class WhisperWipedCallback extends WhisperWipedListener {
		@Override
		protected void onWhisperWiped(AccountId initiatorID, AccountId opponentID, FlakeId wipedFromID) {
			// Validate.notNull throws when the opponent's account is not stored, so the wipe is
			// not handled for unknown accounts.
			AbstractChat chat = Validate.notNull(getChatForID(opponentID, true));
			// byMe is false when the initiator is the opponent and true otherwise; for example, a
			// wipe started by opponent X in the chat with X gives false.
			handleWipeEvent(chat, wipedFromID, !initiatorID.equals(opponentID));
		}

		private void handleWipeEvent(final AbstractChat chat, final FlakeId wipedFromID, final boolean byMe) {
			// Waits for the chat's restore future so the wipe acts on a chat whose history has
			// been restored rather than one still being loaded.
			Futures.addCallback(chat.getRestoreFuture(), new FutureCallback<AbstractChat>() {
				@Override
				public void onSuccess(AbstractChat result) {
					wipeChat(result, wipedFromID, byMe);
				}

				@Override
				public void onFailure(Throwable t) {
					log.error("failed to wipe chat with {} due to ", chat.getOpponentID(), t);
				}
			});
		}

		/**
		 * Listeners are always told of the wipe. Local messages are removed only when the opponent
		 * wiped and the message at wipedFromID is present in this chat.
		 */
		private void wipeChat(final AbstractChat chat, final FlakeId wipedFromID, final boolean byMe) {
			log.warn("Chat with {}, has {} messages", chat.getOpponentID(), chat.size());
			notifyChatWipeListeners(chat, wipedFromID, byMe);
			if (!byMe && chat.get(wipedFromID) != null) {
				// The chat is notified before its messages are wiped from wipedFromID.
				chat.notifyChatWiped(false, wipedFromID);
				chat.wipeMessages(wipedFromID);
				log.warn("Chat with {}, has {} messages", chat.getOpponentID(), chat.size());
			}
		}
	}

	private class IncomingMessageEventListener implements FilteredEventListener {
		@Override
		public boolean accepted(Event event) {
			return event.getType() == Event.Type.Message;
		}

		@Override
		public void onEvent(Event event) {
			final Message message = ((MessageEvent) event).getMessage();

			// The sender account comes from the packet's from address, and the converted message
			// decides whether the whisper or usual chat is used.
			final AccountId accountID = JidParser.parse(message.getFrom());
			final TChatMessage chatMessage = messageConverter.fromPacket(message);
			final AbstractChat chat = getChatForID(accountID, chatMessage.isWhisper());
			if (chat == null) {
				// An unknown sender triggers a contact add, and the message waits until it
				// succeeds; on failure the message is dropped after logging.
				ListenableFuture<AccountId> request = contactsController.addContact(accountID);
				Futures.addCallback(request, new FutureCallback<AccountId>() {
					@Override
					public void onSuccess(AccountId result) {
						// The chat is looked up again after the contact add, which completes once
						// the sender's account is stored.
						AbstractChat chat = getChatForID(accountID, chatMessage.isWhisper());
						handleIncomingMessage(chat, message);
					}

					@Override
					public void onFailure(Throwable t) {
						log.error("failed to add contact ", t);
					}
				});
			} else {
				handleIncomingMessage(chat, message);
			}
		}
	}

	private class IncomingReceiptEventListener implements FilteredEventListener {
		@Override
		public boolean accepted(Event event) {
			return event.getType() == Event.Type.MessageReceipt;
		}

		@Override
		public void onEvent(Event event) {
			MessageReceiptEvent receiptEvent = (MessageReceiptEvent) event;
			// Receipts from accounts without a stored record are ignored.
			AbstractChat chat = getChatForJID(receiptEvent.getFromJID(), receiptEvent.isWhisper());
			if (chat != null) {
				chat.handleReceipt(receiptEvent);
			}
		}
	}

	private class RecentWhisperChatsSyncAdapterImpl extends RecentWhisperChatsSyncAdapter {
		public RecentWhisperChatsSyncAdapterImpl(WiperClientContext context) {
			super(context);
		}

		@Override
		protected boolean handleRecentChatsResult(SelectRecentWhispers.Result input) {
			// Copies the page and handles it in reverse order; for whispers [w1, w2, w3] the calls
			// go w3, w2, w1.
			List<TRecentWhisper> recentWhispers = ImmutableList.copyOf(input.getWhispers()).reverse();

			for (TRecentWhisper recentWhisper : recentWhispers) {
				handleRecentWhisper(recentWhisper);
			}

			// Inbox and outbox are refreshed once per page, after every whisper in it has been
			// handled.
			updateMediaStorage();

			// Returns false whatever the page holds.
			return false;
		}

		private void updateMediaStorage() {
			mediaStorage.getInbox().notifyDataSetChanged();
			mediaStorage.getOutbox().notifyDataSetChanged();
		}
	}

	private class NotificationMessageEventListener implements FilteredEventListener {
		@Override
		public void onEvent(Event event) {
			// Validate.notNull throws if the notification event carries no chat message.
			final TChatMessage message = Validate.notNull(((NotificationMessageEvent) event).getChatMessage());
			AbstractChat chat = getChatForID(message.getFrom(), message.isWhisper());
			if (chat == null) {
				// An unknown sender triggers a contact add; the chat is looked up again once it
				// succeeds, and a failure is only logged.
				ListenableFuture<AccountId> request = contactsController.addContact(message.getFrom());
				Futures.addCallback(request, new FutureCallback<AccountId>() {
					@Override
					public void onSuccess(AccountId result) {
						AbstractChat chat = getChatForID(message.getFrom(), message.isWhisper());
						handleNotificationMessage(chat, message);
					}

					@Override
					public void onFailure(Throwable t) {
						log.error("failed to add contact ", t);
					}
				});
			} else {
				handleNotificationMessage(chat, message);
			}
		}

		/**
		 * Waits for the chat's restore future before applying the push message, so duplicate
		 * detection in handleNotificationMessage works against restored history. Listeners are
		 * notified only when the chat reports the message as new.
		 */
		private void handleNotificationMessage(final AbstractChat chat, final TChatMessage message) {
			Futures.addCallback(chat.getRestoreFuture(), new FutureCallback<AbstractChat>() {
				@Override
				public void onSuccess(AbstractChat result) {
					boolean isNewMessage = result.handleNotificationMessage(message);
					if (isNewMessage) {
						log.debug("message from={} with id={} with text={} is new message", message.getFrom(), message.getID(), message.getText());
						notifyIncomingMessageListeners(result, message.getID());
					}
				}

				@Override
				public void onFailure(Throwable t) {
					log.error("failed to restore chat with {}, due to ", chat.getOpponentID(), t);
				}
			});
		}

		@Override
		public boolean accepted(Event event) {
			return Event.Type.NotificationMessageReceipt == event.getType();
		}
	}

	private class ChatsStorage implements PersistentStorage {
		private final RestoredMessagesConsumer restoredMessagesCallback = new RestoredMessagesConsumer();

		@Override
		public ListenableFuture<Void> restore() {
			// Loads the store of undelivered messages; the restored messages go to
			// restoredMessagesCallback, and the returned future carries no value.
			ListenableFuture<Iterable<PersistentChatMessage>> restoredMessages = context.getCache().getAllUndeliveredMessagesStore().restore();
			Futures.addCallback(restoredMessages, this.restoredMessagesCallback);
			return Futures.transform(restoredMessages, Functions.constant(GeneralUtils.nullVoid));
		}

		@Override
		public ListenableFuture<Void> flush() {
			// Nothing is written back here, so flushing completes immediately.
			return Futures.immediateFuture(GeneralUtils.nullVoid);
		}
	}

	private class RestoredMessagesConsumer implements FutureCallback<Iterable<PersistentChatMessage>> {
		@Override
		public void onSuccess(Iterable<PersistentChatMessage> input) {
			// Groups the restored messages by recipient so each opponent's whisper chat receives
			// its batch in one call.
			Map<AccountId, List<PersistentChatMessage>> userMessages = Iterables2.groupBy(input, TChatMessage.getTo);
			log.debug("Restored undelivered chat messages: {}", userMessages);
			for (Map.Entry<AccountId, List<PersistentChatMessage>> entry : userMessages.entrySet()) {
				// Only whisper chats receive restored messages, and recipients without a stored
				// account are skipped.
				AbstractChat chat = getChatForID(entry.getKey(), true);
				if (chat != null) {
					chat.restoreUndeliveredMessages(entry.getValue());
				}
			}
		}

		@Override
		public void onFailure(Throwable t) {
			log.error("Failed to restore undelivered chat messages:", t);
		}
	}

	private class OutgoingMessageNotificationDelegate implements OutgoingMessageListener {
		@Override
		public void onOutgoingMessage(Chat chat, ChatMessage chatMessage) {
			notifyOutgoingMessageListeners(chat, chatMessage);
		}
	}

	private class TypingStateListener implements FilteredEventListener {
		@Override
		public boolean accepted(Event event) {
			// Matches on the event's class rather than on an Event.Type value, unlike the other
			// listeners here.
			return event instanceof ChatStateEvent;
		}

		@Override
		public void onEvent(Event event) {
			ChatStateEvent chatStateEvent = (ChatStateEvent) event;
			AbstractChat chat = getChatForJID(chatStateEvent.getFrom(), chatStateEvent.isWhisper());
			if (chat != null) {
				chat.setChatState(chatStateEvent.getChatState());
			}
		}
	}

	private class ResendMessages extends AbstractSyncAdapter {
		public ResendMessages(WiperClientContext context) {
			super(context.getCallbackExecutor());
		}

		@Override
		protected ListenableFuture<Boolean> doSync() {
			// Covers whisper chats first, then usual chats, as they are cached at the time the
			// sync runs.
			Iterable<AbstractChat> allChats = Iterables.concat(getAllChats(true), getAllChats(false));
			Iterable<ListenableFuture<Void>> resendOperations = Iterables.transform(allChats, AbstractChat.resendUndeliveredMessages);
			// allAsList fails if any single resend fails; otherwise the sync reports true once
			// every resend has finished, on the callback executor. With no chats the list is empty
			// and the sync completes with true.
			return Futures.transform(Futures.allAsList(resendOperations), Functions.constant(true), getCallbackExecutor());
		}
	}

	private class RecentUsualChatsSyncAdapterImpl extends RecentUsualChatsSyncAdapter {
		public RecentUsualChatsSyncAdapterImpl(WiperClientContext context) {
			super(context);
		}

		@Override
		protected boolean handleRecentChatsResult(SelectRecentChats.Result input) {
			boolean continueSync = true;
			List<TRecentChat> recentChats = input.getChats();
			for (TRecentChat recentChat : recentChats) {
				AbstractChat chat = getChatForID(recentChat.getPartnerID(), false);
				if (chat != null) {
					chat.handleRecentChat(recentChat);
				}
			}

			boolean lastRecentChatHasUnreadMessages = false;
			if (!recentChats.isEmpty()) {
				TRecentChat lastRecentChat = recentChats.get(recentChats.size() - 1);
				if (lastRecentChat != null && !lastRecentChat.getUnreadMessages().isEmpty()) {
					lastRecentChatHasUnreadMessages = true;
				} else {
					lastRecentChatHasUnreadMessages = false;
				}
			}

			if (input.isEndOfList() || !lastRecentChatHasUnreadMessages) {
				continueSync = false;
			}

			return continueSync;
		}
	}
}
