/*
 * Presents one conversation with a single opponent as an indexed message list. The list holds
 * server-confirmed messages from chatMessageStorage first, then pending outgoing ones from
 * deliveryHandler. Outgoing text and attachments go through the delivery handler, which calls back
 * here to upload files and send the XMPP stanza, then stores the server's copy. Incoming packets,
 * receipts and recent-chat summaries all pass through handleMessages, which stores them, files any
 * tunes into inbox or outbox media storage, and drops the matching pending entries. Storage,
 * delivery handler and attachments all report changes through one observable delegate, and typing
 * indicators are sent with a timed reset.
 */
package com.ralvera.client.chat.impl;

import com.ralvera.Anchor;
import com.ralvera.GeneralUtils;
import com.ralvera.Either;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.AccountId;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.AbstractFetchableDataView;
import com.ralvera.client.WiperClientContext;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.attachment.IsAttachmentValid;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.cache.store.PersistentChatMessage;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.callrecord.CallRecordImpl;
import com.ralvera.client.chat.Chat;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.IncomingMessageListener;
import com.ralvera.client.chat.NewMessage;
import com.ralvera.client.chat.OutgoingMessageListener;
import com.ralvera.client.chat.converters.ChatMessageConverter;
import com.ralvera.client.chat.impl.delivery.ChatMessageDeliveryHandler;
import com.ralvera.client.chat.impl.delivery.ReadReceiptDeliveryHandler;
import com.ralvera.client.contact.ContactsController;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.MediaItemsStorage;
import com.ralvera.client.media.storage.MediaStorage;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.protocol.event.xmpp.MessageReceiptEvent;
import com.ralvera.core.protocol.request.xmpp.SendMessageRequest;
import com.ralvera.core.protocol.request.xmpp.SendTypingStateRequest;
import com.ralvera.core.struct.TCallRecord;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.core.struct.TRecentChat;
import com.ralvera.core.struct.TRecentWhisper;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.Iterables2;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChat extends AbstractFetchableDataView<ChatMessage, Chat> implements Chat {
	/*--------------------------------------------------------------------------------------------------------------*
	 * Constants                                                                                                    *
	 *--------------------------------------------------------------------------------------------------------------*/
	public static final int FETCH_SIZE = 20;

	private static final Logger log = LoggerFactory.getLogger(AbstractChat.class);

	/**
	 * Three seconds: if onTyping is not called again within this span, a "stopped typing" state is
	 * sent.
	 */
	public static final long TYPING_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Shared stateless function, so a caller can apply resendUndeliveredMessages to many chats
	 * through Guava transforms.
	 */
	public static final Function<AbstractChat, ListenableFuture<Void>> resendUndeliveredMessages = new ResendUndeliveredMessages();

	private static class ResendUndeliveredMessages implements Function<AbstractChat, ListenableFuture<Void>> {
		@Override
		public ListenableFuture<Void> apply(final AbstractChat chat) {
			return chat.resendUndeliveredMessages();
		}
	}

	/*--------------------------------------------------------------------------------------------------------------*
	 * Variables                                                                                                    *
	 *--------------------------------------------------------------------------------------------------------------*/
	protected final ContactsController contactsController;

	protected final MediaStorage mediaStorage;

	protected final ChatMessageConverter messageConverter;

	protected final Attachments attachments;

	/**
	 * The constructor always wraps an AccountId as the left side, yet several methods still check
	 * left.isPresent() before using it.
	 */
	protected final Either<AccountId, String> opponentID;

	/**
	 * Address used for message stanzas, chat-state packets and read receipts sent to the opponent.
	 */
	protected final String opponentJID;

	private final AccountId myID;

	/**
	 * Holds messages the server has confirmed; these occupy the front of the combined list in get,
	 * size and indexOf.
	 */
	protected final TChatMessageStorage chatMessageStorage;

	/**
	 * Holds outgoing messages not yet confirmed; these follow the stored ones in the combined
	 * list.
	 */
	protected final MessageDeliveryHandler deliveryHandler;

	/**
	 * Completes with this chat once chatMessageStorage.restore() finishes, so callers can wait for
	 * cached history before reading.
	 */
	protected final ListenableFuture<AbstractChat> restoreFuture;

	/**
	 * Set by setChatState; isOpponentTyping reports typing only while this is also true.
	 */
	private boolean opponentActive;

	private boolean opponentTyping;



	/**
	 * The sender decides the bucket: a message from the opponent goes to the inbox, and any other
	 * sender, including myID, goes to the outbox.
	 */
	private final Function<TChatMessage, MediaItemsStorage> mapMessageToMediaStorage = new Function<TChatMessage, MediaItemsStorage>() {
		@Override
		public MediaItemsStorage apply(final TChatMessage input) {
			return input.getFrom().equals(opponentID.left.get()) ? mediaStorage.getInbox() : mediaStorage.getOutbox();
		}
	};



	/**
	 * Swaps an attachment for the copy held in attachment storage under the same ID, if one
	 * exists; otherwise the input is kept.
	 */
	private final ReplaceIncompleteAttachmentsByKnown replaceIncompleteAttachmentsByKnown = new ReplaceIncompleteAttachmentsByKnown();
	/**
	 * Predicate used on delivered messages to decide whether a history fetch around that message
	 * is needed.
	 */
	private final IsAttachmentValid isAttachmentInvalid = new IsAttachmentValid();


	/*--------------------------------------------------------------------------------------------------------------*
	 * API Objects                                                                                                  *
	 *--------------------------------------------------------------------------------------------------------------*/
	private class TChatMessageStorageImpl extends TChatMessageStorage {
		public TChatMessageStorageImpl(final Cache cache) {
			// Runs inside the chat constructor, so opponentID, myID and attachments must already
			// be assigned before this storage is created; the store is keyed by opponent, me and
			// the whisper flag.
			super(cache.getChatStore(opponentID.left.get(), myID, isWhisper()), attachments.getStorage());
			
			// Registers with the cache so cache-level updates reach this storage.
			cache.addListener(this);
		}

		@Override
		protected void onControversialMessageUpdate(final TChatMessage newMessage) {
			// A disputed update is settled by marking the message read, which also sends a read
			// receipt to the opponent.
			markAsRead(newMessage);
		}
	}

	private class ReplaceIncompleteAttachmentsByKnown implements Function<TFullAttachment, TFullAttachment> {
		@Override
		public TFullAttachment apply(TFullAttachment input) {
			final TFullAttachment knownUploadedAttachment = attachments.getStorage().get(input.getID());
			return knownUploadedAttachment != null ? knownUploadedAttachment : input;
		}
	}

	protected final class MessageDeliveryHandler extends ChatMessageDeliveryHandler {

		public MessageDeliveryHandler(final WiperClientContext context, final AccountId opponentID, final Attachments attachments) {
			// Passes the chat's whisper flag so the handler treats whisper and normal chats apart.
			super(context, opponentID, attachments, isWhisper());
		}

		@Override
		protected ListenableFuture<TChatMessage> sendMessage(final UndeliveredChatMessage chatMessage) {
			// Bumps the opponent in contacts before each send, including resends.
			onChatEvent();
			return super.sendMessage(chatMessage);
		}

		@Override
		protected ProgressListenableFuture<TFullAttachment> uploadAttachment(final UploadData data) {
			// Delegates to the chat so subclasses can override how attachments are uploaded.
			return AbstractChat.this.uploadAttachment(data);
		}

		@Override
		protected ListenableFuture<TChatMessage> sendMessageStanza(final MessageData messageData) {
			// Stanza building and sending stay in the chat, which knows the opponent JID and the
			// converter.
			return sendMessageWithAttachments(messageData);
		}

		@Override
		protected void chatMessageDelivered(final TChatMessage serverMessage) {
			// replace attachments with already known uploaded ones
			serverMessage.setAttachments(Lists.transform(serverMessage.getAttachments(), replaceIncompleteAttachmentsByKnown));
			// If isAttachmentInvalid matches any attachment after replacement, the history around
			// this message is fetched again, anchored at its server ID.
			boolean hasInvalidAttachments = Iterables.any(serverMessage.getAttachments(), isAttachmentInvalid);

			if (hasInvalidAttachments) {
				fetchOlder(Anchor.fromFlakeId(serverMessage.getID()));
			}

			// Stored after the attachment pass, so observers see the message with the replaced
			// attachments.
			chatMessageStorage.put(serverMessage);
		}

		@Override
		protected AccountId getMyID() {
			return myID;
		}
	}


	/**
	 * Field initializers run before the constructor body, so this delegate exists when the
	 * constructor registers it as an observer of storage, delivery handler and attachments.
	 */
	private final ObservableDelegate<Chat, Object> observableSupport = new ObservableDelegate<Chat, Object>(this);

	/*--------------------------------------------------------------------------------------------------------------*
	 * Business logic                                                                                               *
	 *--------------------------------------------------------------------------------------------------------------*/
	protected AbstractChat(final WiperClientContext clientContext,
	                       final Attachments attachments,
	                       final ContactsController contactsController,
	                       final MediaStorage mediaStorage,
	                       final ReadReceiptDeliveryHandler readReceiptDeliveryHandler,
						   final AccountId myID, final AccountId opponentID, final String opponentJID) {
		// Starts the fetchable view with FETCH_SIZE as its page size.
		super(clientContext, FETCH_SIZE);
		this.contactsController = contactsController;
		this.mediaStorage = mediaStorage;
		this.messageConverter = new ChatMessageConverter(clientContext.getServerTimeSupplier());
		this.attachments = Validate.notNull(attachments);
		this.opponentID = Either.ofLeft(opponentID);
		this.opponentJID = opponentJID;
		this.myID = myID;
		// Created before the delivery handler; both depend on fields assigned above.
		this.chatMessageStorage = new TChatMessageStorageImpl(clientContext.getCache());
		this.deliveryHandler = new MessageDeliveryHandler(clientContext, opponentID, attachments);

		// Observers are attached before restore() starts, so changes reported while restoring are
		// forwarded to this chat's observers.
		this.chatMessageStorage.addObserver(observableSupport);
		this.deliveryHandler.addObserver(observableSupport);
		this.attachments.addObserver(observableSupport);
		// Maps the Void restore result to this chat, so getRestoreFuture yields the chat itself.
		this.restoreFuture = Futures.transform(chatMessageStorage.restore(), new RestoringListenerCallback(this));
		
		this.readReceiptDeliveryHandler = readReceiptDeliveryHandler;
	}

	private static class RestoringListenerCallback implements Function<Void, AbstractChat> {
		private final AbstractChat chat;

		@Override
		public AbstractChat apply(@Nullable Void input) {
			return chat;
		}

		public RestoringListenerCallback(AbstractChat chat) {
			this.chat = chat;
		}
	}


	@Override
	public Iterator<ChatMessage> iterator() {
		// Re-reads size() and get(position) on every step, so the iterator is not a snapshot:
		// messages stored or delivered mid-iteration can appear or shift.
		return new AbstractIterator<ChatMessage>() {
			private int position;

			@Override
			protected ChatMessage computeNext() {
				final ChatMessage message;

				if (position < AbstractChat.this.size()) {
					message = AbstractChat.this.get(position);
					position++;
				}
				else {
					message = endOfData();
				}

				return message;
			}
		};
	}

	@Override
	public int size() {
		// Stored count plus pending count; for example 15 stored and 2 pending give 17.
		return chatMessageStorage.size() + deliveryHandler.size();
	}

	@Override
	public void onTyping() {
		// While a reset is scheduled, each keystroke only pushes the reset back, so "typing" is
		// sent once per burst. Calls at 0 s, 1 s and 2 s send one start, then a stop at about 5 s.
		if (typingStateReset.isPresent()) {
			// cancel(false) lets a reset that is already running finish; it does not interrupt it.
			typingStateReset.get().cancel(false);
			typingStateReset = Optional.of(scheduleTypingStateReset());
		}
		else {
			sendTypingState(true);
			typingStateReset = Optional.of(scheduleTypingStateReset());
		}
	}

	@Override
	public ChatMessage get(final int index) {
		final int chatMessagesSize = chatMessageStorage.size();
		// Indices below the stored count map to storage and the rest to pending messages; with 15
		// stored, index 16 is pending entry 1. Only stored messages are wrapped in a proxy.
		return index < chatMessagesSize ? new ChatMessageProxy(chatMessageStorage.get(index)) : deliveryHandler.get(index - chatMessagesSize);
	}

	@Override
	public int indexOf(final FlakeId messageID) {
		// Searches stored messages only; a pending message has no server ID yet.
		return chatMessageStorage.indexOf(messageID);
	}

	@Override
	public int indexOf(final ChatMessage message) {
		// A null ID marks a message that is still pending, so it is looked up in the delivery
		// handler instead.
		return message.getID() == null ? pendingIndexOf(message) : chatMessageStorage.indexOf((FlakeId) message.getID());
	}

	private int pendingIndexOf(final ChatMessage message) {
		final int index = deliveryHandler.indexOf(message);
		// A negative "not found" result is returned as is; otherwise the pending index is shifted
		// past the stored block, so pending 0 with 15 stored becomes 15.
		return index < 0 ? index : chatMessageStorage.size() + index;
	}

	@Override
	public ChatMessage get(final FlakeId messageID) {
		final TChatMessage message = chatMessageStorage.get(messageID);
		// Returns null when the ID is not in storage.
		return message == null ? null : new ChatMessageProxy(message);
	}

	@Override
	public boolean isUnread() {
		final boolean unread;

		if (opponentID.left.isPresent()) {
			final TChatMessage lastIncomingMessage = chatMessageStorage.getLastMessageFrom(opponentID.left.get());
			// Unread means the newest message from the opponent exists and its status is not read;
			// my own messages are not considered.
			unread = lastIncomingMessage != null && lastIncomingMessage.getStatus() != TChatMessage.Status.read;
		}
		else {
			unread = false;
		}

		return unread;
	}

	@Override
	public boolean isOpponentTyping() {
		return opponentActive && opponentTyping;
	}

	@Override
	public void markAsRead() {
		// Only the newest incoming message is marked, which updates its stored status and sends
		// one receipt.
		if (opponentID.left.isPresent()) {
			final TChatMessage lastMessageFrom = chatMessageStorage.getLastMessageFrom(opponentID.left.get());
			if (lastMessageFrom != null) {
				markAsRead(lastMessageFrom);
			}
		}
	}

	@Override
	public int getUnreadCount() {
		// Walks stored messages from newest to oldest; the counting rule lives in
		// UnreadCounterPredicate, which knows myID.
		final UnreadCounterPredicate predicate = new UnreadCounterPredicate(myID);
		chatMessageStorage.reverseForeach(predicate);
		return predicate.getUnreadCount();
	}

	@Override
	public ListenableFuture<ChatMessage> sendMessage(final String text, final List<UploadData> attachments, final Collection<MediaItem> media) {
		// A null or empty list counts as absent for both attachments and media.
		final boolean hasAttachments = attachments != null && !attachments.isEmpty(),
		              hasMedia = media != null && !media.isEmpty();

		// Validation errors are thrown right away rather than through the returned future.
		if (StringUtils.isBlank(text) && !hasAttachments && !hasMedia) {
			throw new IllegalArgumentException("Message should have text, attachments or media");
		}

		if (hasAttachments) {
			for (final UploadData uploadData : attachments) {
				// Each attachment is checked before anything is queued, so one oversized file
				// rejects the whole message.
				if (!fitsServerSizeLimit(uploadData)) {
					throw new IllegalArgumentException("File is too big");
				}
			}
		}

		// The pair holds the future for the server's copy (left) and the local pending message
		// (right).
		final Pair<ListenableFuture<TChatMessage>, ChatMessage> deliveryHandle = deliveryHandler.sendMessage(
				NewMessage.create(text, attachments, media)
		);

		// Listeners get the pending message at once, before the server confirms it.
		notifyOutgoingMessageListeners(deliveryHandle.getRight());

		// The returned future completes with a proxy of the server's copy and fails if delivery
		// fails.
		return Futures.transform(deliveryHandle.getLeft(), new Function<TChatMessage, ChatMessage>() {
			@Override
			public ChatMessage apply(@Nullable final TChatMessage input) {
				return new ChatMessageProxy(input);
			}
		});
	}

	public ListenableFuture<Void> resendUndeliveredMessages() {
		return deliveryHandler.resendAll();
	}

	@Override
	public void addWipeListener(final WipeListener listener) {
		wipeListeners.add(listener);
	}

	@Override
	public void removeWipeListener(final WipeListener listener) {
		wipeListeners.remove(listener);
	}

	@Override
	public void addIncomingMessageListener(final IncomingMessageListener listener) {
		messageListeners.add(listener);
	}

	@Override
	public void removeIncomingMessageListener(final IncomingMessageListener listener) {
		messageListeners.remove(listener);
	}

	@Override
	public void addOutgoingMessageListener(final OutgoingMessageListener listener) {
		outgoingMessageListeners.add(listener);
	}

	@Override
	public void removeOutgoingMessageListener(OutgoingMessageListener listener) {
		outgoingMessageListeners.remove(listener);
	}

	@Override
	public String toString() {
		// Prints the Either itself after the whisper prefix.
		return (isWhisper() ? "Whisper " : "") + "Chat with " + this.opponentID;
	}

	public void setChatState(final ChatState chatState) {
		// Only active and inactive change activity, and only composing and paused change typing;
		// any other state changes neither flag but still notifies observers.
		if (chatState == ChatState.active || chatState == ChatState.inactive) {
			this.opponentActive = chatState != ChatState.inactive;
		}

		if (chatState == ChatState.composing || chatState == ChatState.paused) {
			this.opponentTyping = chatState == ChatState.composing;
		}

		observableSupport.notifyObservers();
	}

	public void handleReceipt(final MessageReceiptEvent receiptEvent) {
		final FlakeId receiptID = receiptEvent.getID();
		// The update fails when the receipt's message is not in storage, for example when it is
		// older than the loaded history.
		boolean statusUpdated = chatMessageStorage.updateStatus(receiptID, receiptEvent.getStatus());

		if (!statusUpdated) {
			// After the next older page loads, if the message is still missing, a fetch anchored
			// at the receipt ID is made; a status update for it is not retried in this method.
			fetchOlder().addListener(new Runnable() {
				@Override
				public void run() {
					TChatMessage message = chatMessageStorage.get(receiptID);
					if (message == null) {
						AbstractChat.this.fetchOlder(Anchor.fromFlakeId(receiptID));
					}
				}
			}, getContext().getCallbackExecutor());
		}
	}

	protected final void notifyChatWiped(final boolean locally) {
		notifyChatWiped(locally, null);
	}

	public void notifyChatWiped(final boolean locally, FlakeId messageID) {
		// Bumps the contact, then tells each wipe listener whether the wipe was local.
		onChatEvent();
		for (final WipeListener listener : wipeListeners) {
			listener.onContentWiped(locally);
		}
	}

	public void wipeMessages(final FlakeId startID) {
		// Drops stored messages up to and including startID, then clears every pending outgoing
		// message too.
		wipeMessages(startID, true);
		deliveryHandler.removeAll();
	}

	private void wipeMessages(final FlakeId startID, final boolean including) {
		// The including flag decides whether startID itself is dropped or kept as the new head.
		chatMessageStorage.dropHead(startID, including);
	}

	protected boolean fitsServerSizeLimit(final UploadData uploadData) {
		// Falls back to 100 MB when the context has no limit; the limit in bytes is 100 * 1024 *
		// 1024 = 104,857,600, computed in long.
		final long maxAttachmentSizeMB = getContext().getMaxAttachmentSizeMB().or(100L);
		return uploadData.length() <= maxAttachmentSizeMB * 1024 * 1024;
	}

	public boolean handleXMPPMessage(final Message message) {
		final TChatMessage converted = messageConverter.fromPacket(message);

		final long currentServerTime = getContext().getServerTimeSupplier().get();
		final Timestamp expiredAt = converted.getExpireAt();

		boolean handled;
		// A message whose expiry is at or before current server time is not stored, and false is
		// returned.
		if (expiredAt != null && expiredAt.toMillis() <= currentServerTime) {
			handled = false;
		}
		else {
			// Fetches the history around the new message before storing it.
			fetchOlder(Anchor.fromFlakeId(converted.getID()));
			handleMessages(Collections.singletonList(converted));
			// Incoming listeners fire only for messages from the opponent, not for copies of my
			// own messages.
			if (opponentID.left.isPresent() && ObjectUtils.equals(converted.getFrom(), opponentID.left.get())) {
				notifyIncomingMessageListeners(converted);
			}
			handled = true;
		}
		return handled;
	}

	private void notifyOutgoingMessageListeners(final ChatMessage message) {
		for (final OutgoingMessageListener listener : outgoingMessageListeners) {
			listener.onOutgoingMessage(this, message);
		}
	}

	private void notifyIncomingMessageListeners(final TChatMessage incomingMessage) {
		// Re-reads through get(FlakeId) so listeners receive a proxy of the stored copy; this is
		// null if storage did not keep the message.
		ChatMessage newMessage = this.get(incomingMessage.getID());

		for (final IncomingMessageListener listener : messageListeners) {
			listener.onIncomingMessage(this, newMessage);
		}
	}

	public void handleRecentChat(final TRecentChat recentChat) {
		// Unread messages and the last message are stored in two separate passes.
		handleMessages(recentChat.getUnreadMessages());

		final TChatMessage lastMessage = recentChat.getLastMessage();
		if (lastMessage != null) {
			handleMessages(Collections.singletonList(recentChat.getLastMessage()));
		}
	}

	public void handleRecentWhisper(final TRecentWhisper recentWhisper) {
		// Copied into a mutable list so the last message can be added and stored in one pass.
		final List<TChatMessage> messages = Lists.newArrayList(recentWhisper.getUnreadMessages());
		final TChatMessage lastMessage = recentWhisper.getLastMessage();
		if (lastMessage != null) {
			messages.add(lastMessage);
		}

		handleMessages(messages);

		final TChatMessage firstMessage = recentWhisper.getFirstMessage();
		if (firstMessage != null) {
			// Drops everything older than the whisper's first message but keeps that message
			// (including is false).
			wipeMessages(firstMessage.getID(), false);
		}
	}

	public void handleMessages(final List<? extends TChatMessage> messages) {
		// Storing comes first; tune dispatch and pending cleanup both follow it.
		this.chatMessageStorage.put(messages);
		// Only messages with tunes are grouped, by the inbox or outbox chosen in
		// mapMessageToMediaStorage.
		dispatchTunes(Iterables2.groupBy(Iterables.filter(messages, TChatMessage.hasTunes), mapMessageToMediaStorage));

		for (final TChatMessage message: messages) {
			// A pending outgoing message with the same XMPP ID is removed, since the stored copy
			// now stands for it.
			deliveryHandler.remove(message.getXmppID());
		}
	}

	private static <T extends TChatMessage> void dispatchTunes(final Map<MediaItemsStorage, List<T>> groupedTunes) {
		for (final Map.Entry<MediaItemsStorage, List<T>> entry: groupedTunes.entrySet()) {
			// Tunes of all messages in a group are merged into one deduplicated set and stored
			// through putSilent.
			entry.getKey().putSilent(ImmutableSet.copyOf(FluentIterable.from(entry.getValue()).transformAndConcat(TChatMessage.getTunes)));
		}
	}

	public boolean handleNotificationMessage(final TChatMessage message) {
		log.info("got message with id={} from notification test={}", message.getID(), message.getText());
		boolean added = false;

		// Stores the message only when its ID is new and returns whether it was added; unlike
		// handleMessages it dispatches no tunes and leaves pending messages alone.
		if(!chatMessageStorage.contains(message.getID())) {
			chatMessageStorage.put(Collections.singleton(message));
			added = true;
		}

		return added;
	}

	protected ProgressListenableFuture<TFullAttachment> uploadAttachment(final UploadData data) {
		// Uploads through the file storage connection, keyed by both participants.
		return getContext().getFileStorageConnection().uploadAttachment(myID, opponentID, data);
	}
  
	protected ListenableFuture<TChatMessage> sendMessageWithAttachments(final MessageData messageData) {
		final Message messagePacket = messageConverter.toPacket(isWhisper(), opponentJID, messageData);
		// Packet ID is set to the message's XMPP ID, which handleMessages uses to remove the
		// matching pending entry.
		messagePacket.setPacketID(messageData.getXmppID());

		// The server's reply packet is converted back to a TChatMessage on the callback executor.
		return Futures.transform(getContext().getXmppConnection().executeRequest(new SendMessageRequest(messagePacket)), new Function<Message, TChatMessage>() {
			@Override
			public TChatMessage apply(final Message input) {
				return messageConverter.fromPacket(input);
			}
		}, getContext().getCallbackExecutor());
	}

	protected void markAsRead(final TChatMessage message) {
		// Needs both the XMPP ID and the server ID; without either, nothing is updated or sent.
		if (message.getXmppID() != null && message.getID() != null) {
			chatMessageStorage.updateStatus(message.getID() , TChatMessage.Status.read);

			readReceiptDeliveryHandler.send(opponentJID, message);
		}
	}

	protected void onChatEvent() {
		// Moves the opponent up in contacts; it runs on sending and on wipe notices.
		if (opponentID.left.isPresent()) {
			contactsController.bumpContact(opponentID.left.get());
		}
	}

	public void restoreUndeliveredMessages(List<PersistentChatMessage> messages) {
		// Hands persisted undelivered messages to the delivery handler so they rejoin the pending
		// list.
		deliveryHandler.restore(messages);
	}

	private Future<Void> scheduleTypingStateReset() {
		// Waits on the background executor, then hops to the callback executor so the stop state
		// is sent and typingStateReset is cleared there.
		return getContext().getBackgroundExecutor().schedule(new Callable<Void>() {
			                               @Override
			                               public Void call() {
				                               getContext().getCallbackExecutor().execute(new Runnable() {
					                               @Override
					                               public void run() {
						                               sendTypingState(false);
						                               // Clearing the handle makes the next onTyping send a
						                               // fresh "typing" state.
						                               typingStateReset = Optional.absent();
					                               }
				                               });

				                               return GeneralUtils.nullVoid;
			                               }
		                               },
				TYPING_TIMEOUT_MS,
				TimeUnit.MILLISECONDS
		);
	}

	private void sendTypingState(final boolean showTyping) {
		sendState(ChatMessageConverter.typingChatState(showTyping));
	}

	private void sendState(final ChatState chatState) {
		getContext().getXmppConnection().executeRequest(new SendTypingStateRequest(
				messageConverter.chatStatePacket(opponentJID, chatState, isWhisper())
		));
	}

	public void setAsActive() {
		// Sends my own active state to the opponent; it does not change opponentActive.
		sendState(ChatState.active);
	}

	public void setAsInactive() {
		sendState(ChatState.inactive);
	}

/*--------------------------------------------------------------------------------------------------------------*
 * Gateway implementation                                                                                       *
 *--------------------------------------------------------------------------------------------------------------*/
	@Override
	public void addObserver(Observer<? super Chat> observer) {
		this.observableSupport.addObserver(observer);
	}

	@Override
	public Either<AccountId, String> getOpponentID() {
		return opponentID;
	}

	public ListenableFuture<AbstractChat> getRestoreFuture() {
		return restoreFuture;
	}

	public void handleUpdate(Object updatedObject) {
		// Hands an external update to the delegate, which forwards it to this chat's observers.
		observableSupport.handleUpdate(updatedObject);
	}

	@Override
	public boolean isOpponentActive() {
		return opponentActive;
	}

	@Override
	public void notifyObservers() {
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount() {
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super Chat> observer) {
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers() {
		observableSupport.removeObservers();
	}


	/*--------------------------------------------------------------------------------------------------------------*
 * Data Objects                                                                                                 *
 *--------------------------------------------------------------------------------------------------------------*/
	private class ChatMessageProxy extends ChatMessageProxyBase {

		public ChatMessageProxy(final TChatMessage tChatMessage) {
			// Wraps a stored message with this chat's attachments.
			super(tChatMessage, AbstractChat.this.attachments);
		}

		@Override
		public boolean isMy() {
			final AccountId authorID = getAuthor();
			// A message with no author counts as mine.
			return authorID == null || ObjectUtils.equals(authorID, myID);
		}

		@Override
		public AccountId getOpponentID() {
			// For my messages the opponent is the recipient; otherwise it is the author.
			return isMy() ? tChatMessage.getTo() : getAuthor();
		}

		@Override
		public ListenableFuture<Void> resend() {
			// Stored messages are already server-confirmed, so resend is routed to CodeStyle.stub
			// with that reason.
			return (ListenableFuture) CodeStyle.stub("Can't send already sent message");
		}

		@Override
		public CallRecord getCallRecord() {
			final TCallRecord tCallRecord = tChatMessage.getCallRecord();
			// Returns null when the message has no call record.
			return tCallRecord == null ? null : new CallRecordImpl(tCallRecord);
		}
	}

	/**
	 * Copy-on-write sets let listeners add or remove themselves during a notification loop without
	 * breaking iteration.
	 */
	private final Set<WipeListener> wipeListeners = Sets.newCopyOnWriteArraySet();

	private final Set<IncomingMessageListener> messageListeners = Sets.newCopyOnWriteArraySet();

	private final Set<OutgoingMessageListener> outgoingMessageListeners = Sets.newCopyOnWriteArraySet();

	/**
	 * Present while a typing-stop reset is scheduled; onTyping and the reset task read and replace
	 * it.
	 */
	private Optional<Future<Void>> typingStateReset = Optional.absent();

	/**
	 * Sends read receipts to the opponent's JID when markAsRead succeeds.
	 */
	private final ReadReceiptDeliveryHandler readReceiptDeliveryHandler;
	
}
