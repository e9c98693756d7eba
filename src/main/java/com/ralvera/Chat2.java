package com.ralvera;

import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.PlaylistType;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.core.AbstractFetchable;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Chat2 extends AbstractItemList<StoredChatMessage, Chat> implements Chat {

    public static final Logger logger = LoggerFactory.getLogger(Chat2.class);
    public static final long timeoutMillis = TimeUnit.SECONDS.toMillis(3);
    public static final Function<Chat2, ListenableFuture<Void>> messageListFunction = new MessageListFunction();
    public static final Function<Chat2, ListenableFuture<Void>> attachmentListFunction = new AttachmentListFunction();
    private boolean partnerActive;
    private boolean partnerComposing;
    private final Function<PersistentChatMessage, PlaylistType> playlistTypeFunction = new Function<PersistentChatMessage, PlaylistType>() {
        @Override
        @Nonnull
        public PlaylistType apply(PersistentChatMessage input) {
            return input.getFrom().equals(contact) ? PlaylistType.inbox : PlaylistType.outbox;
        }
    };
    private final Predicate<FullAttachment> validAttachmentPredicate = new ValidAttachmentPredicate();
    private final Function<WipedChat, ReadyCheck> wipeStatusFunction = new WipeStatusFunction();
    private final ObservableDelegate<Chat, Object> observable = new ObservableDelegate<>(this);
    private final Set<QueueListener> queueListeners = new CopyOnWriteArraySet<>();
    private final Set<ChatMessageListener> chatMessageListeners = new CopyOnWriteArraySet<>();
    public final Set<ChatMessageListener2> observers = new CopyOnWriteArraySet<>();
    private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
    private final ObservableValue2<Integer> unreadCounter = new ObservableValue2<>(0);
    Optional<Future<Void>> pendingTimeout = Optional.absent();
    /** The newest message of the last wipe: a recent-whispers reply fetched before it can't bring those back. */
    volatile FlakeId wipedUpTo;

    protected final ContactsManager contactsController;
    protected final PlaylistService mediaController;
    protected final MessageConverter messageFactory;
    protected final AttachmentsManager attachmentsStore;
    public final AccountId contact;
    protected final String chatId;
    final AccountId localUser;
    public final AbstractMessageList historyLoader;
    private final WipedChatsManager chatStateStorage;

    public final ChatMessageSource messageSource;

    protected final ListenableFuture<Chat2> holder;
    private final ReceiptSyncManager receiptHandler;
    private final Function<FullAttachment, FullAttachment> attachmentRefresher;


    public Chat2(WiperClientApi context,
            AttachmentsManager attachments,
            ContactsManager contacts,
            PlaylistService media,
            ReceiptSyncManager receiptHandler,
            AccountId localUser,
            AccountId contact,
            String chatId,
            Supplier<ChatHistory> streamSupplier,
            WipedChatsManager chatStateStorage) {

        super(context);

        this.contactsController = contacts;
        this.mediaController = media;
        this.messageFactory = new MessageConverter(context.getServerClock());
        this.attachmentsStore = Preconditions.checkNotNull(attachments);
        this.contact = contact;
        this.chatId = chatId;
        this.localUser = localUser;
        this.historyLoader = new HistoryLoader(context.getClientStore(), streamSupplier);
        this.chatStateStorage = Preconditions.checkNotNull(chatStateStorage);
        this.messageSource = new ChatMessageSource();
        this.holder = Futures.transform(historyLoader.getLoadedFuture(), new ChatHolderFunction(this));
        this.receiptHandler = receiptHandler;
        this.attachmentRefresher = new AttachmentRefreshFunction(attachments);

        ObservableDelegate<Chat, Object> observableDelegate = new ObservableDelegate<Chat, Object>(this);
        historyLoader.addObserver(observableDelegate);
        messageSource.addObserver(observableDelegate);
        // each change of the history or of the outgoing messages is told to the chat's observers
        // (the chat screen's list); the unread count below tells only when the count changes
        observableDelegate.addObserver(observable);
        attachmentsStore.addObserver(observable);
        observableDelegate.addObserver(Observables.updating(unreadCounter).with(new Function() {
            @Override
            public Object apply(@Nullable Object ignored) {
                ReadStatusCounter counter = new ReadStatusCounter(localUser);
                historyLoader.forEachPreviousMessage(counter);

                return counter.count;
            }
        }));
        unreadCounter.addObserver(observable);
    }

    private StoredChatMessage toChatMessage(PersistentChatMessage entity) {
        return new ChatMessageWrapper(context, entity);
    }

    private void updateReadMark(final FlakeId id, final boolean read) {
        historyLoader.updateReadStatusUpTo(id, MessageDeliveryStatus.read, read);
    }

    private void notifyMessageCallbacks(final PersistentChatMessage entity) {
        for (Callback callback : callbacks) {
            toChatMessage(entity);
            callback.call();
        }
    }

    void sendChatState(boolean active) {
        sendChatStateMessage(MessageConverter.chatStateFor(active));
    }

    private PersistentChatMessage prepareMessage(PersistentChatMessage message) {
        boolean unrecognized = false;

        if (hasAttachmentsToFilter(message)) {
            message.setAttachments(Lists.transform(message.getAttachments(), attachmentRefresher));
            unrecognized = hasAttachmentsToFilter(message);
        }

        if (unrecognized || message.getID() == null) {
            FlakeId flakeId = message.getID();
            logger.debug("Found message which requires us to fetch chat history: {}", message);
            fetchHistory(flakeId == null ? Anchor.OLDEST : Anchor.fromFlakeId(flakeId), flakeId == null ? 20 : 0, 0);
        } else {
            logger.debug("Got Ideal message: {}", message);
        }

        return message;
    }

    private boolean hasAttachmentsToFilter(PersistentChatMessage message) {
        return CollectionUtils.any(message.getAttachments(), Predicates.not(validAttachmentPredicate));
    }

    private void removeContactIfUnsubscribed() {
        boolean unsubscribed = false;
        TContactEJ contactInfo = contactsController.contactList.get(contact);
        if (contactInfo == null || contactInfo.getSubscription() == TContactEJ.Subscription.none) {
            unsubscribed = true;
        }

        if (unsubscribed) {
            contactsController.contactList.removeKey(contact);
        }
    }

    private Future<Void> scheduleTimeout() {
        return context.getBackgroundExecutor().schedule(new TimeoutTask(this), timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public final ListenableFuture<StoredChatMessage> send(NewMessage newMessage) {
        long attachmentsLimit = context.getMaxAttachmentSizeMb().or(100L) * 1024 * 1024;
        if (!CollectionUtils.all(newMessage.attachments, TimestampPredicates.notLargerThan(attachmentsLimit))) {
            throw new IllegalArgumentException("File is too big");
        }

        final ListenableFuture<Pair<StoredChatMessage, ListenableFuture<PersistentChatMessage>>> message = messageSource.enqueue(newMessage);

        sendChatState(false);

        if (pendingTimeout.isPresent()) {
            pendingTimeout.get().cancel(false);
            pendingTimeout = Optional.absent();
        }

        final PairMessageMapper mapper = new PairMessageMapper(this);
        final ListenableFuture<StoredChatMessage> serialized = Futures.transformAsync(message, mapper);

        return serialized;
    }

    /** One page of this chat's history around the anchor (the whisper controller for a whisper chat); its messages join the chat. */
    @Override
    protected final ListenableFuture<? extends AbstractFetchable.Borders<?>> fetchPage(Anchor anchor, int newerLimit, int olderLimit) {
        final ChatHistories.SelectChatHistoryRequest query = isWhisper()
                ? new WhisperConversation.WhisperConversationBuilder() : new ChatHistories.SelectChatHistoryRequest();
        final ChatHistories.SelectChatHistoryCommand request = query.getCommand();
        request.setAnchor(anchor);
        request.setPartnerID(contact);
        request.setOlderCount(olderLimit);
        request.setNewerCount(newerLimit);
        return Futures.transform(context.getWiperApiConnection().executeRequest(query), historyHandler, context.getCallbackExecutor());
    }

    private final MessageListHandler historyHandler = new MessageListHandler() {
        @Override
        public final void handleMessages(List<PersistentChatMessage> messages) {
            addMessages(messages);
        }
    };

    @Override
    public final StoredChatMessage getMessage(FlakeId id) {
        PersistentChatMessage entity;
        entity = (PersistentChatMessage) historyLoader.get(id);
        return entity == null ? null : toChatMessage(entity);
    }

    public final PersistentChatMessage receive(Message rawMessage) {
        PersistentChatMessage message = messageFactory.convert(rawMessage);
        if (message.getExpireAt() != null && message.getExpireAt().millis <= context.getServerClock().getServerTime()) {
            message = null;
        } else {
            List<PersistentChatMessage> messages = Collections.singletonList(prepareMessage(message));
            addMessages(messages);
            if (ObjectUtils.equals(message.getFrom(), contact)) {
                removeContactIfUnsubscribed();

                StoredChatMessage messageView = getMessage(message.getID());
                for (ChatMessageListener listener : chatMessageListeners) {
                    listener.onMessageReceived(this, messageView);
                }
            }
        }

        return message;
    }

    @Override
    public final StoredChatMessage getItem(int i) {
        return messageAt(i);
    }

    @Override
    public final void addListener(QueueListener listener) {
        queueListeners.add(listener);
    }

    @Override
    public final void addListener(ChatMessageListener listener) {
        chatMessageListeners.add(listener);
    }

    @Override
    public final void addMessageCallback(Callback callback) {
        callbacks.add(callback);
    }

    protected final void updateDeliveryStatus(final PersistentChatMessage message, final MessageDeliveryStatus status) {
        context.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (message.getXmppID() == null || message.getID() == null) {
                    return;
                }

                Optional<Boolean> changed = historyLoader.updateReadStatusUpTo(message.getID(), status, true);
                if (changed.or(false)) {
                    receiptHandler.sendReceipt(chatId, message);
                }
            }
        });
    }

    public final void setRecentWhisper(RecentWhisper recentWhisper) {
        List<PersistentChatMessage> messages = Lists.newArrayList(recentWhisper.unreadMessages);

        PersistentChatMessage m = recentWhisper.lastMessage;
        if (m != null) {
            messages.add(m);

            boolean updated = ObjectUtils.equals(m.getFrom(), contact) && m.getStatus() != MessageDeliveryStatus.read && !historyLoader.contains(m.getID());
            if (updated) {
                if (size() > 0) {
                    markLastMessageRead();
                }
            }
        }

        for (Iterator<PersistentChatMessage> it = messages.iterator(); wipedUpTo != null && it.hasNext(); ) {
            if (it.next().getID().compareWith(wipedUpTo) <= 0) {
                it.remove();
            }
        }
        addMessages(messages);

        PersistentChatMessage m1 = recentWhisper.firstMessage;
        if (m1 != null) {
            // the status the server holds for it: not read unless its receiver has read it
            historyLoader.updateReadStatusUpTo(m1.getID(), m1.getStatus(), false);
        }
    }

    public final void addMessages(List<? extends PersistentChatMessage> added) {
        final ImmutableList<PersistentChatMessage> messages = ImmutableList.copyOf(added);
        // The server's copies carry no tunes (ChatMessage reads none from JSON): a message the chat
        // holds keeps its own when its copy replaces it.
        for (PersistentChatMessage message : messages) {
            PersistentChatMessage kept = historyLoader.getMessageByID(message.getID());
            if (kept != null && message.getTunes().isEmpty()) {
                message.setTunes(kept.getTunes());
            }
        }
        historyLoader.addAll(messages);

        // Process music
        Iterable<PersistentChatMessage> messagesWithTracks = CollectionUtils.filter(messages, PersistentChatMessage.hasMusic);
        Map<PlaylistType, List<PersistentChatMessage>> messageMap = CollectionUtils2.groupBy(messagesWithTracks, playlistTypeFunction);
        for (Map.Entry<PlaylistType, List<PersistentChatMessage>> entry : messageMap.entrySet()) {
            Iterable<MediaItem> tracks = CollectionUtils.concat(FluentIterable.from(entry.getValue()).transform(PersistentChatMessage.getMusic));
            mediaController.playlistManager.addTracks(entry.getKey(), ImmutableSet.copyOf(tracks));
        }

        // Notify callbacks about messages matching pending outgoing ones
        Collection<String> receivedPublicIds = messageSource.deleteAttachments(Lists.transform(messages, PersistentChatMessage.getXmppID));
        Iterable<PersistentChatMessage> receivedMessages = CollectionUtils.filter(
                messages,
                Predicates.compose(Predicates.in(ImmutableSet.copyOf(receivedPublicIds)), PersistentChatMessage.getXmppID)
        );
        for (PersistentChatMessage entity : receivedMessages) {
            notifyMessageCallbacks(entity);
        }

        // Update message status if necessary
        Iterable<PersistentChatMessage> recentMessages = CollectionUtils.filter(
                messages,
                Predicates.and(Predicates.compose(Predicates.equalTo(localUser), PersistentChatMessage.getTo), PersistentChatMessage.isReceivedMessage)
        );

        for (PersistentChatMessage entity : Optional.fromNullable((PersistentChatMessage) CollectionUtils2.max(recentMessages, PersistentChatMessage.orderByID)).asSet()) {
            updateDeliveryStatus(entity, MessageDeliveryStatus.received);
        }
    }

    public final void setChatState(ChatState state) {
        if (state == ChatState.active || state == ChatState.inactive)
            partnerActive = state != ChatState.inactive;

        if (state == ChatState.composing || state == ChatState.paused)
            partnerComposing = state == ChatState.composing;

        observable.notifyObservers();
    }

    public final void setWiped(boolean cleanup) {
        chatStateStorage.setWiped(contact, cleanup);
        markRead();

        for (QueueListener listener : queueListeners) {
            listener.onStateChanged();
        }
    }

    @Override
    public boolean addObserver(Observer observer) {
        return observable.addObserver(observer);
    }

    public final StoredChatMessage messageAt(final int i) {
        int size = historyLoader.size();

        if (i < size) {
            PersistentChatMessage entity = (PersistentChatMessage) historyLoader.getAt(i);
            return toChatMessage(entity);
        } else {
            AbstractChat.OutgoingMessage pending = messageSource.failedMessageStore.getAt(i - size);
            return AbstractChat.MessageView.of(pending);
        }
    }

    @Override
    public final void removeListener(QueueListener listener) {
        queueListeners.remove(listener);
    }

    @Override
    public final void removeListener(ChatMessageListener listener) {
        chatMessageListeners.remove(listener);
    }

    @Override
    public final void removeMessageCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public final void markReadUpTo(FlakeId messageId) {
        updateReadMark(messageId, true);
        messageSource.notifyObservers();
    }

    public final void sendChatStateMessage(ChatState state) {
        Message message = MessageConverter.buildChatStateMessage(chatId, state, isWhisper());
        (new Object[1])[0] = context.getXmppConnectionHandler().executeTask(new XmppMessageStanza(message));
    }

    @Override
    public final void markLastMessageRead() {
        ListenableFuture<Optional<PersistentChatMessage>> task = context.getBackgroundExecutor().submit(new LastMessageLookup(this));
        Futures.addCallback(task, new FutureCallback<Optional<PersistentChatMessage>>() {
            @Override
            public void onSuccess(@Nonnull Optional<PersistentChatMessage> result) {
                if (result.isPresent() && result.get().getStatus() != MessageDeliveryStatus.read) {
                    updateDeliveryStatus(result.get(), MessageDeliveryStatus.read);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error("Unexpected failure on looking for last message: {}", GeneralUtils.describeThrowable(throwable));
            }
        });
    }

    @Override
    public final Optional<StoredChatMessage> peek() {
        int itemCount = getItemCount();
        Optional<StoredChatMessage> result = itemCount > 0 ? Optional.fromNullable(messageAt(itemCount - 1)) : Optional.<StoredChatMessage>absent();

        return result;
    }


    @Override
    public final int size() {
        return unreadCounter.value;
    }

    @Override
    public final int getItemCount() {
        return historyLoader.size() + messageSource.failedMessageStore.size();
    }

    @Override
    public final AccountId getOpponentID() {
        return contact;
    }

    @Override
    public final boolean isActive() {
        return size() > 0;
    }

    @Override
    public Iterator<StoredChatMessage> iterator() {
        return new AbstractIterator<StoredChatMessage>() {
            private int position = 0;

            @Override
            protected StoredChatMessage computeNext() {
                if (position < getItemCount()) {
                    StoredChatMessage message = messageAt(position);
                    position++;
                    return message;
                } else {
                    return endOfData();
                }
            }
        };
    }

    @Override
    public final boolean isMuted() {
        TContactEJ contactInfo = contactsController.contactList.get(contact);
        return contactInfo != null && contactInfo.getStatus() == ConversationStatus.muted;
    }

    /**
     * The chat screen's wipe (as the older ChatSyncAdapter copy did it): a whisper chat asks the
     * server to wipe it up to its newest message, then drops its loaded history; a usual chat
     * can't be wiped.
     */
    @Override
    public final ListenableFuture<Void> drain() {
        if (!isWhisper()) {
            return Futures.immediateFailedFuture(Exceptions.unsupported("Can't wipe usual chat"));
        }
        if (historyLoader.size() == 0) {
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
        final FlakeId newest = ((PersistentChatMessage) historyLoader.getAt(historyLoader.size() - 1)).getID();
        return Futures.transform(context.getWiperApiConnection().executeRequest(new WipeWhisperConversation.WipeWhisperRequest(newest, contact)),
                new Function<Object, Void>() {
                    @Override
                    public Void apply(@Nullable Object wiped) {
                        wipedUpTo = newest;
                        reset();
                        historyLoader.clear();
                        return GeneralUtils.nullVoid;
                    }
                }, context.getCallbackExecutor());
    }

    public abstract boolean isWhisper();

    @Override
    public final boolean isOpponentTyping() {
        return partnerActive && partnerComposing;
    }

    @Override
    public final Optional<ReadyCheck> getDraft() {
        WipedChat wipedChat = chatStateStorage.getWipedChats().removeWipedChat(contact);
        return Optional.fromNullable(wipedChat).transform(wipeStatusFunction);
    }

    public final void updateChatState() {
        if (pendingTimeout.isPresent()) {
            sendChatState(true);
        } else {
            sendChatStateMessage(ChatState.active);
        }
    }

    public final void markWiped() {
        setWiped(true);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    protected final void markRead() {
        markLastMessageRead();
    }

    public final ListenableFuture<Chat2> getHolder() {
        return holder;
    }

    @Override
    public final void resume() {
        if (pendingTimeout.isPresent()) {
            pendingTimeout.get().cancel(false);
            pendingTimeout = Optional.of(scheduleTimeout());
        } else {
            sendChatState(true);
            pendingTimeout = Optional.of(scheduleTimeout());
        }
    }

    @Override
    public boolean removeObserver(Observer observer) {
        return observable.removeObserver(observer);
    }

    @Override
    public String toString() {
        return (isWhisper() ? "Whisper " : "") + "Chat with " + contact;
    }

    static final class AttachmentListFunction implements Function<Chat2, ListenableFuture<Void>> {
        @Override
        public ListenableFuture<Void> apply(Chat2 input) {
            ImmutableList<ProgressFuture<FullAttachment>> futures = ImmutableList.copyOf(FluentIterable.from(input.messageSource.failedMessageStore)
                    .transformAndConcat(AbstractChat.OutgoingMessage.toAttachments));

            ListenableFuture<List<FullAttachment>> future = Futures.allAsList(futures);

            return Futures.transform(future, Functions.constant(GeneralUtils.nullVoid));
        }
    }

    static final class MessageListFunction implements Function<Chat2, ListenableFuture<Void>> {
        @Override
        public ListenableFuture<Void> apply(Chat2 input) {
            Iterable<ListenableFuture<Void>> futures = CollectionUtils.transform(input.messageSource.failedMessageStore, MessageSource.loader);
            ListenableFuture<List<Void>> future = Futures.allAsList(futures);
            return Futures.transform(future, Functions.constant(GeneralUtils.nullVoid));
        }
    }

    public final class ChatMessageSource extends AbstractChat {

        public ChatMessageSource() {
            super(Chat2.this.context, Chat2.this.contact, Chat2.this.chatId, Chat2.this.attachmentsStore, Chat2.this.isWhisper(), Chat2.this.messageFactory);
        }

        @Override
        public final AccountId getJid() {
            return localUser;
        }

        @Override
        public final ProgressFuture<FullAttachment> loadFromStore(UploadSource source) {
            Chat2 chat = Chat2.this;
            return source.attachToChat(chat.context, chat.localUser, chat.contact);
        }

        @Override
        public final void onMessageSent(PersistentChatMessage message) {
            message = prepareMessage(message);
            historyLoader.addAll(Collections.singleton(message));
            notifyMessageCallbacks(message);
        }

        @Override
        public final ListenableFuture<PersistentChatMessage> sendMessage(OutgoingMessage message) {
            removeContactIfUnsubscribed();
            return super.sendMessage(message);
        }

        @Override
        public final ListenableFuture<PersistentChatMessage> loadMessages(OutgoingMessage message) {
            Chat2.this.markRead();
            return super.loadMessages(message);
        }
    }

    static final class ChatHolderFunction implements Function<Object, Chat2> {

        private final Chat2 chat;

        public ChatHolderFunction(Chat2 chat) {
            this.chat = chat;
        }

        @Override
        public Chat2 apply(@Nullable Object result) {
            return chat;
        }

    }

    final class ChatMessageWrapper extends AbstractChatMessage {

        public ChatMessageWrapper(WiperClientApi context, PersistentChatMessage message) {
            super(context, message, attachmentsStore);
        }

        @Override
        public final boolean isIncoming() {
            AccountId author = getAuthor();
            return (author == null) || ObjectUtils.equals(author, localUser);
        }

        @Override
        public final AccountId getSenderID() {
            return isIncoming() ? message.getTo() : getAuthor();
        }

        @Override
        public final ListenableFuture<Void> resend() {
            throw Exceptions.unsupported("Can't send already sent message");
        }

        @Override
        public final CallRecord getCallRecord() {
            CallRecord2 extCallRecord = message.getCallRecord();
            CallRecord callRecord = extCallRecord == null ? null : new CallRecordAdapter(extCallRecord);
            return callRecord;
        }

    }

    final class HistoryLoader extends AbstractMessageList {

        public HistoryLoader(ClientStore api, Supplier<ChatHistory> endpoints) {
            super(
                api.getChatMessages(
                        contact,
                        localUser,
                        isWhisper()
                ),
                attachmentsStore.getRepository(),
                endpoints
            );

            // Chats are made on demand, mostly after the store was initialized: restored at once then.
            api.registerListener(this);
        }

        @Override
        protected final void onMessageAdded(PersistentChatMessage message) {
            receiptHandler.sendReceipt(chatId, message);
        }

    }

    final class WipeStatusFunction implements Function<WipedChat, ReadyCheck> {

        @Override
        public ReadyCheck apply(@Nullable WipedChat input) {
            return new OpponentWipeStatus(input, localUser);
        }

    }

}
