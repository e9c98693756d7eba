package com.ralvera;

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

public abstract class Chat2 extends AbstractItemList implements Chat {

    public static final Logger logger = LoggerFactory.getLogger(Chat2.class);
    public static final long timeoutMillis = TimeUnit.SECONDS.toMillis(3);
    public static final Function<Chat2, ListenableFuture<Void>> messageListFunction = new MessageListFunction();
    public static final Function<Chat2, ListenableFuture<Void>> attachmentListFunction = new AttachmentListFunction();
    private boolean partnerActive;
    private boolean partnerComposing;
    private final Function<MessageEntity, PlaylistType> playlistTypeFunction = new Function<MessageEntity, PlaylistType>() {
        @Override
        @Nonnull
        public PlaylistType apply(MessageEntity input) {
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

    protected final ContactsManager contactsController;
    protected final PlaylistService mediaController;
    protected final MessageConverter messageFactory;
    protected final AttachmentsManager attachmentsStore;
    public final AccountId contact;
    protected final String chatId;
    final AccountId whisperContact;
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
            AccountId whisperContact,
            AccountId contact,
            String chatId,
            Supplier<ChatHistory> streamSupplier,
            WipedChatsManager chatStateStorage) {

        super(context);

        this.contactsController = contacts;
        this.mediaController = media;
        this.messageFactory = new MessageConverter(context.getClock());
        this.attachmentsStore = Preconditions.checkNotNull(attachments);
        this.contact = contact;
        this.chatId = chatId;
        this.whisperContact = whisperContact;
        this.historyLoader = new HistoryLoader(context.getClientStore(), streamSupplier);
        this.chatStateStorage = Preconditions.checkNotNull(chatStateStorage);
        this.messageSource = new ChatMessageSource();
        this.holder = Futures.transform(historyLoader.getLoadedFuture(), new ChatHolderFunction(this));
        this.receiptHandler = receiptHandler;
        this.attachmentRefresher = new AttachmentRefreshFunction(attachments);

        ObservableDelegate<AbstractItemList, Object> observableDelegate = new ObservableDelegate<AbstractItemList, Object>(this);
        historyLoader.addObserver(observableDelegate);
        messageSource.addObserver(observableDelegate);
        attachmentsStore.addObserver(observable);
        observableDelegate.addObserver(Observables.updating(unreadCounter).with(new Function() {
            @Override
            public Object apply(@Nullable Object ignored) {
                ChatMessageEntity counter = new ChatMessageEntity(whisperContact);
                historyLoader.accept(counter);

                return counter.count;
            }
        }));
        unreadCounter.addObserver(observable);
    }

    private StoredChatMessage toChatMessage(MessageEntity entity) {
        return new ChatMessageWrapper(context, entity);
    }

    private void updateReadMark(final FlakeId id, final boolean read) {
        historyLoader.updateReadMark(id, read);
    }

    private void notifyMessageCallbacks(final MessageEntity entity) {
        for (Callback callback : callbacks) {
            toChatMessage(entity);
            callback.call();
        }
    }

    void sendChatState(boolean active) {
        sendChatStateMessage(MessageConverter.chatStateFor(active));
    }

    private MessageEntity prepareMessage(MessageEntity message) {
        boolean unrecognized = false;

        if (hasAttachmentsToFilter(message)) {
            message.setAttachments(Lists.a(message.getAttachments(), attachmentRefresher));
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

    private boolean hasAttachmentsToFilter(MessageEntity message) {
        return CollectionUtils.any(message.getAttachments(), Predicates.a(validAttachmentPredicate));
    }

    private void removeContactIfUnsubscribed() {
        boolean unsubscribed = false;
        TContactEJ contactInfo = (TContactEJ) contactsController.contacts.find(contact);
        if (contactInfo == null || contactInfo.getSubscription() == TContactEJ.Subscription.none) {
            unsubscribed = true;
        }

        if (unsubscribed) {
            contactsController.removeContact(contact);
        }
    }

    private Future<Void> scheduleTimeout() {
        return context.getBackgroundExecutor().scheduleTask(new TimeoutTask(this), timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public final ListenableFuture<StoredChatMessage> sendMessage(NewMessage newMessage) {
        long attachmentsLimit = context.getMaxAttachmentSizeMb().or(100L) * 1024 * 1024;
        if (!CollectionUtils.all(newMessage.attachments, TimestampPredicates.notNewerThan(attachmentsLimit))) {
            throw new IllegalArgumentException("File is too big");
        }

        final ListenableFuture<Pair<StoredChatMessage, ListenableFuture<MessageEntity>>> message = messageSource.enqueue(newMessage);

        sendChatState(false);

        if (pendingTimeout.isPresent()) {
            pendingTimeout.get().cancel(false);
            pendingTimeout = Optional.absent();
        }

        final PairMessageMapper mapper = new PairMessageMapper(this);
        final ListenableFuture<StoredChatMessage> serialized = Futures.transformAsync(message, mapper);

        return serialized;
    }

    @Override
    public final StoredChatMessage getMessage(FlakeId id) {
        MessageEntity entity;
        entity = historyLoader.find(id);
        return entity == null ? null : toChatMessage(entity);
    }

    public final MessageEntity receive(Message rawMessage) {
        MessageEntity message = messageFactory.fromStanza(rawMessage);
        if (message.getExpireAt() != null && message.getExpireAt().millis <= context.getClock().currentTimeMillis()) {
            message = null;
        } else {
            List<MessageEntity> messages = Collections.singletonList(prepareMessage(message));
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
    public final Object getItem(int i) {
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
    public final void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    protected final void updateDeliveryStatus(final MessageEntity message, final MessageDeliveryStatus status) {
        context.getBackgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (message.getXmppID() == null || message.getID() == null) {
                    return;
                }

                Optional<Boolean> changed = historyLoader.updateStatus(message.getID(), status, true);
                if (changed.or(false)) {
                    receiptHandler.sendReceipt(chatId, message);
                }
            }
        });
    }

    public final void setRecentWhisper(RecentWhisper recentWhisper) {
        List<MessageEntity> messages = Lists.a(recentWhisper.unreadMessages);

        MessageEntity m = recentWhisper.lastMessage;
        if (m != null) {
            messages.add(m);

            boolean updated = ObjectUtils.equals(m.getFrom(), contact) && m.getStatus() != MessageDeliveryStatus.read && !historyLoader.contains(m.getID());
            if (updated) {
                ContactStore contacts = contactsController.contacts;
                if (contacts.getUnreadCount(contacts.find(contact)) > 0) {
                    contactsController.markRead(contact);
                }
            }
        }

        addMessages(messages);

        MessageEntity m1 = recentWhisper.firstMessage;
        if (m1 != null) {
            updateReadMark(m1.getID(), false);
        }
    }

    public final void addMessages(List<? extends MessageEntity> messages) {
        historyLoader.add(messages);

        // Process music
        Iterable<MessageEntity> messagesWithTracks = CollectionUtils.filter(messages, MessageEntity.hasMusic);
        Map<PlaylistType, Collection<MessageEntity>> messageMap = MoreCollections.groupBy(messagesWithTracks, playlistTypeFunction);
        for (Map.Entry<PlaylistType, Collection<MessageEntity>> entry : messageMap.entrySet()) {
            Iterable<TrackEntity> tracks = CollectionUtils.concat(FluentIterable.from(entry.getValue()).transform(MessageEntity.getMusic));
            mediaController.addTracks(entry.getKey(), ImmutableSet.copyOf(tracks));
        }

        // Notify callbacks about messages matching pending outgoing ones
        Collection<PublicID> receivedPublicIds = messageSource.completePending(Lists.a(messages, MessageEntity.getXmppID));
        Iterable<MessageEntity> receivedMessages = CollectionUtils.filter(
                messages,
                Predicates.a(Predicates.a(ImmutableSet.copyOf(receivedPublicIds)), MessageEntity.getXmppID)
        );
        for (MessageEntity entity : receivedMessages) {
            notifyMessageCallbacks(entity);
        }

        // Update message status if necessary
        Iterable<MessageEntity> recentMessages = CollectionUtils.filter(
                messages,
                Predicates.a(Predicates.a(Predicates.a(whisperContact), MessageEntity.getTo), MessageEntity.isReceivedMessage)
        );

        for (MessageEntity entity : Optional.fromNullable(MoreCollections.max(recentMessages, MessageEntity.orderByID)).asSet()) {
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
        int size = historyLoader.getItemCount();

        if (i < size) {
            MessageEntity entity = historyLoader.get(i);
            return toChatMessage(entity);
        } else {
            LocalChatMessageData pending = messageSource.outgoing.get(i - size);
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
    public final void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public final void markReadUpTo(FlakeId messageId) {
        updateReadMark(messageId, true);
        messageSource.refresh();
    }

    public final void sendChatStateMessage(ChatState state) {
        Message message = MessageConverter.buildChatStateMessage(chatId, state, isWhisper());
        (new Object[1])[0] = context.getXmppSender().send(new XmppMessageStanza(message));
    }

    @Override
    public final void markLastRead() {
        ListenableFuture<Optional<MessageEntity>> task = context.getBackgroundExecutor().submitTask(new LastMessageLookup(this));
        Futures.addCallback(task, new FutureCallback<Optional<MessageEntity>>() {
            @Override
            public void onSuccess(@Nonnull Optional<MessageEntity> result) {
                if (result.isPresent() && result.get().getStatus() != MessageDeliveryStatus.read) {
                    updateDeliveryStatus(result.get(), MessageDeliveryStatus.read);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error("Unexpected failure on looking for last message: {}", Unit.describeThrowable(throwable));
            }
        });
    }

    @Override
    public final Optional<StoredChatMessage> getLastMessage() {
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
        return historyLoader.getItemCount() + messageSource.outgoing.getItemCount();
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
    public final boolean isEncrypted() {
        return partnerActive && partnerComposing;
    }

    @Override
    public final Optional<ReadyCheck> getDraft() {
        WipedChat wipedChat = (WipedChat) chatStateStorage.getWipedChats().find(contact);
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
        contactsController.markRead(contact);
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
            ImmutableList<ListenableFuture<LocalAttachment>> futures = ImmutableList.copyOf(FluentIterable.from(input.messageSource.outgoing)
                    .transformAndConcat(AbstractChat.OutgoingMessage.toAttachments)
                    .transform(AbstractChat.OutgoingMessage.toUploadFuture));

            ListenableFuture<List<LocalAttachment>> future = Futures.allAsList(futures);

            return Futures.transform(future, Functions.constant(Unit.nullVoid));
        }
    }

    static final class MessageListFunction implements Function<Chat2, ListenableFuture<Void>> {
        @Override
        public ListenableFuture<Void> apply(Chat2 input) {
            Iterable<ListenableFuture<LocalChatMessageData>> futures = CollectionUtils.transform(input.messageSource.outgoing, OutgoingMessageFutures.completion);
            ListenableFuture<List<LocalChatMessageData>> future = Futures.allAsList(futures);
            return Futures.transform(future, Functions.constant(Unit.nullVoid));
        }
    }

    public final class ChatMessageSource extends AbstractChat {

        public ChatMessageSource() {
            super(Chat2.this.context, Chat2.this.contact, Chat2.this.chatId, Chat2.this.attachmentsStore, Chat2.this.isWhisper(), Chat2.this.messageFactory);
        }

        @Override
        protected final AccountId getJid() {
            return whisperContact;
        }

        @Override
        protected final ProgressFuture<FullAttachment> loadFromStore(UploadSource source) {
            Chat2 chat = Chat2.this;
            return source.upload(chat.context, chat.whisperContact, chat.contact);
        }

        @Override
        protected final void onMessageSent(MessageEntity message) {
            message = prepareMessage(message);
            historyLoader.onMessageAdded(message);
            notifyMessageCallbacks(message);
        }

        @Override
        protected final ListenableFuture<MessageEntity> sendMessage(OutgoingMessage message) {
            removeContactIfUnsubscribed();
            return super.sendMessage(message);
        }

        @Override
        protected final ListenableFuture<MessageEntity> loadMessages(OutgoingMessage message) {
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

        public ChatMessageWrapper(WiperClientApi context, MessageEntity message) {
            super(context, message, attachmentsStore);
        }

        @Override
        public final boolean isIncoming() {
            AccountId author = getAuthor();
            return (author == null) || ObjectUtils.equals(author, whisperContact);
        }

        @Override
        public final AccountId getPeer() {
            return isIncoming() ? message.getTo() : getAuthor();
        }

        @Override
        public final ListenableFuture<Void> resend() {
            throw Failures.unsupported("Can't send already sent message");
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
                api.createStore(
                        contact,
                        whisperContact,
                        isWhisper()
                ),
                attachmentsStore.getRepository(),
                endpoints
            );

            api.addListener(this);
        }

        @Override
        protected final void onMessageAdded(MessageEntity message) {
            receiptHandler.sendReceipt(chatId, message);
        }

    }

    final class WipeStatusFunction implements Function<WipedChat, ReadyCheck> {

        @Override
        public ReadyCheck apply(@Nullable WipedChat input) {
            return new OpponentWipeStatus(input, whisperContact);
        }

    }

}
