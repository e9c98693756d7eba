package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TContactEJ;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatManager implements Observable<ChatManager> {
    static final Logger logger = LoggerFactory.getLogger(ChatManager.class);
    public static final Function<? super ChatManager, ? extends Integer> messageCounter = new MessageCountFunction();
    private final OptionalValueMap<UserRef, ChatImpl> regularChats = OptionalValueMap.create(Maps.d());
    private final OptionalValueMap<UserRef, ChatImpl> whisperChats = OptionalValueMap.create(Maps.d());
    public final AttachmentForwardFunction forwardFunction = new AttachmentForwardFunction();
    public final ForwardMessageFunction attachmentForwardFunction = new ForwardMessageFunction();
    private final Set<ChatMessageListener> messageListeners = new CopyOnWriteArraySet<ChatMessageListener>();
    public final Set<MessageStatusListener> messageStatusListeners
            = new CopyOnWriteArraySet<MessageStatusListener>();
    public final Set<WipeListener> wipeListeners = new CopyOnWriteArraySet<WipeListener>();
    private final MessageStatusRelay statusRelay = new MessageStatusRelay();
    private final Predicate<ChatImpl> blockedFilter = Predicates.a(new BlockedContactFilter());
    private final WiperClientApi context;
    private final ObservableDelegate<ChatManager, Chat> observable;
    final ContactsManager contactRegistry;
    private final AccountCache accountManager;
    private final UserAccountHolder localIdProvider;
    private final MessageConverter messageParser;
    public final ActiveChatMaintainer activeChatMaintainer;
    private final PlaylistService sessionHandler;
    private final AttachmentsManager attachmentStore;
    private final ChatFactory chatFactory;

    private void processIncomingMessage(ChatImpl chat, MessageEntity messageEntity) {
        contactRegistry.addContactIfNewer(chat.contact, messageEntity.getCreated());
        StoredChatMessage storedEntity = chat.getMessage(messageEntity.getID());

        if (storedEntity != null) {
            boolean needRefresh = false;
            if ((chat.getUnreadCount() == 1) && (storedEntity.getSentFuture() != null)) {
                CallRecord callRecord = storedEntity.getSentFuture();
                if (callRecord.isRejected() || MessageReceiptEntity.Disposition.DECLINE.equals(callRecord.getDisposition())) {
                    needRefresh = true;
                }
            }
            if (needRefresh) {
                chat.refresh();
            }
            for (ChatMessageListener listener : messageListeners) {
                listener.onMessageReceived(chat, storedEntity);
            }
        }
    }

    static final class MessageCountFunction implements Function<ChatManager, Integer> {
        @Override
        public final Integer apply(@Nonnull ChatManager chatManager) {
            return chatManager.countAllMessages();
        }
    }

    public ChatManager(WiperClientApi app,
                       ContactsManager contactsController,
                       AccountCache accountManager,
                       AttachmentsManager attachments,
                       PlaylistService playlistService,
                       UserAccountHolder localIdProvider,
                       Supplier<ChatHistory> chatHistorySupplier) {
        context = Preconditions.checkNotNull(app);
        observable = new NotificationBouncer<ChatManager, Chat>(this, app.getNotificationDelay(), TimeUnit.MILLISECONDS);
        this.contactRegistry = Preconditions.checkNotNull(contactsController);
        this.accountManager = Preconditions.checkNotNull(accountManager);
        this.localIdProvider = Preconditions.checkNotNull(localIdProvider);
        messageParser = new MessageConverter(app.getMessageParserContext());
        activeChatMaintainer = new ActiveChatMaintainer(app);
        sessionHandler = Preconditions.checkNotNull(playlistService);
        attachmentStore = Preconditions.checkNotNull(attachments);
        sessionHandler.chatManager = Preconditions.checkNotNull(this);
        addMessageListener(sessionHandler.chatListener);
        addMessageStatusListener(sessionHandler.chatListener);
        ChatFactory.Builder builder = new ChatFactory.Builder();
        AttachmentsManager checkedAttachments = Preconditions.checkNotNull(attachments);
        builder.attachments = checkedAttachments;
        WiperClientApi context = this.context;
        builder.app = context;
        ContactsManager contacts = this.contactRegistry;
        builder.contactsController = contacts;
        PlaylistService sessionHandler = this.sessionHandler;
        builder.mediaController = sessionHandler;
        ReceiptSyncManager receiptDeliveryHandler = new ReceiptSyncManager(app);
        builder.receiptDeliveryHandler = receiptDeliveryHandler;
        builder.chatTransactionsStorageSupplier = chatHistorySupplier;
        WipedChatsManager wipedChatHandler = new WipedChatsManager(this, app.getStorage());
        builder.wipedChatHandler = wipedChatHandler;
        chatFactory = new ChatFactory(builder.app, builder.attachments, builder.contactsController, builder.mediaController, builder.receiptDeliveryHandler, builder.chatTransactionsStorageSupplier, builder.wipedChatHandler);
        EventListenerRegistry registry = context.getEventRegistry();
        MessageReceivedFilter filter = new MessageReceivedFilter(Message.Type.chat);
        registry.addListener(Predicates.a(com.ralvera.core.connection.Event.Type.Message.eventFilter(), filter), new MessageHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.MessageReceipt.eventFilter(), new ReceiptHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.NotificationMessageReceipt.eventFilter(), new NotificationHandler());
        registry.subscribe(new ChatWipeHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.ChatStateEvent.eventFilter(), new ChatStateHandler());
        registry.subscribe(new ChatsLookup());
        SyncManager syncManager = context.getSyncManager();
        syncManager.startSyncWithCallback(SyncManager.ResourceType.WiperApi, new WhisperHandler(context));
        syncManager.startSyncWithCallback(SyncManager.ResourceType.WiperApiWithXmpp, new WhisperHandler(context));
        syncManager.startSyncWithCallback(SyncManager.ResourceType.Xmpp, new ResendMessagesTask(context));
        context.getStorage().registerSyncable(new UndeliveredMessagesSync());
        context.getConnectivityMonitor().addObserver(new ConnectionStateObserver());
    }

    public final int countAllMessages() {
        return countMessages(false) + countMessages(true);
    }

    private int countMessages(boolean whisper) {
        int result = 0;
        for (ChatImpl chat : CollectionUtils.filter(getChats(whisper), blockedFilter)) {
            result += chat.getUnreadCount();
        }
        return result;
    }

    public final StoredChatMessage findMessage(UserRef userId, RoomRef messageId) {
        ChatImpl chat = getChat(userId, true);
        return (chat == null) ? null : chat.getMessage(messageId);
    }

    public final ChatImpl getOrCreateChat(final TAccount account, final boolean whisper) {
        OptionalValueMap<UserRef, ChatImpl> chats = (whisper) ? whisperChats : regularChats;
        synchronized (chats) {
            return findChat(account.getID(), whisper).or(new ValueSupplier<ChatImpl>() {
                @Override
                public final ChatImpl compute() {
                    ChatImpl chat = createChat(account, whisper);

                    if (chat.isWhisper()) {
                        whisperChats.put(account.getID(), chat);
                    } else {
                        regularChats.put(account.getID(), chat);
                    }
                    chat.addObserver(observable);
                    chat.statusListeners.add(statusRelay);
                    return chat;
                }
            });
        }
    }

    private ChatImpl createChat(TAccount account, boolean whisper) {
        ChatFactory factory = chatFactory;
        UserRef localUserId = localIdProvider.getCurrentUserId();
        UserRef id = account.getID();
        String jid = account.getJID();
        return whisper
                ? new WhisperChat(factory.app, factory.attachments, factory.contactsController, factory.mediaController,
                        factory.receiptDeliveryHandler, id, jid, localUserId, factory.chatTransactionsStorageSupplier,
                        factory.wipedChatHandler)
                : new DirectChat(factory.app, factory.attachments, factory.contactsController, factory.mediaController,
                        factory.receiptDeliveryHandler, id, jid, localUserId, factory.chatTransactionsStorageSupplier,
                        factory.wipedChatHandler);
    }

    private Optional<ChatImpl> findChat(UserRef fromUserID, boolean whisper) {
        return whisper ? whisperChats.a(fromUserID) : regularChats.a(fromUserID);
    }

    public final ChatImpl removeChat(UserRef userID, boolean isWhisper) {
        return isWhisper ? whisperChats.remove(userID) : regularChats.remove(userID);
    }
    
    final ChatImpl getChat(UserRef userID, boolean isWhisper) {
        TAccount account = accountManager.getAccount(userID);
        return (account == null) ? null : getOrCreateChat(account, isWhisper);
    }

    private Iterable<ChatImpl> getChats(boolean isWhisper) {
        return isWhisper ? whisperChats.values() : regularChats.values();
    }

    // Waits for the contact to be added first when no chat exists yet, then retries.
    private void addWhisperChat(final RecentWhisper recentWhisper) {
        ChatImpl chat = getChat(recentWhisper.contactId, true);
        if (chat == null) {
            Futures.addCallback(contactRegistry.addContact(recentWhisper.contactId), new FutureCallback<Object>() {
                @Override
                public final void onSuccess(Object result) {
                    addWhisperChat(recentWhisper);
                }

                @Override
                public final void onFailure(Throwable throwable) {
                    logger.error("failed to add contact ", throwable);
                }
            });
        } else {
            chat.addRecentWhisper(recentWhisper);
        }
    }

    public final void addWipeListener(WipeListener wipeListener) {
        wipeListeners.add(wipeListener);
    }

    public final void addMessageListener(ChatMessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public final void addMessageStatusListener(MessageStatusListener messageListener) {
        messageStatusListeners.add(messageListener);
    }

    @Override
    public boolean addObserver(Observer<? super ChatManager> observer) {
        return observable.addObserver(observer);
    }

    public final void removeMessageListener(ChatMessageListener messageListener) {
        messageListeners.remove(messageListener);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super ChatManager> observer) {
        return observable.removeObserver(observer);
    }

    // Matches chats whose contact is unknown or blocked.
    final class BlockedContactFilter implements Predicate<ChatImpl> {
        @Override
        public final boolean apply(@Nonnull ChatImpl chat) {
            TContactEJ contact = contactRegistry.contactCache.get(chat.contact);
            return contact == null || contact.getStatus() == ConversationStatus.blocked;
        }
    }

    public interface WipeListener {
        void onMessageWiped(Chat chat, RoomRef messageId, boolean killed);
    }

    final class WhisperHandler extends RecentWhisperChatsSyncAdapter {
        public WhisperHandler(WiperClientApi app) {
            super(app);
        }

        @Override
        protected final boolean onResult(CommandResult result) {
            SelectRecentWhispers.SelectRecentWhispersResult whispers = (SelectRecentWhispers.SelectRecentWhispersResult) result;
            for (RecentWhisper recentWhisper : ImmutableList.copyOf(whispers.getWhispers()).reverse()) {
                addWhisperChat(recentWhisper);
            }
            sessionHandler.playlistStoreFactory.connection.playlistManager.get(StorageType.INBOX).notifyObservers();
            sessionHandler.playlistStoreFactory.connection.playlistManager.get(StorageType.OUTBOX).notifyObservers();
            return false;
        }
    }

    final class ResendMessagesTask extends AbstractSyncAdapter {
        public ResendMessagesTask(WiperClientApi context) {
            super(context.getExecutor());
        }

        @Override
        protected final ListenableFuture<Boolean> doSync() {
            Iterable<ListenableFuture<?>> iterable = CollectionUtils.transform(CollectionUtils.concat(getChats(true), getChats(false)), ChatImpl.RESEND_MESSAGES);
            return Futures.transform(Futures.allAsList(iterable), Functions.constant(Boolean.valueOf(true)), executor);
        }

        @Override
        public final String toString() {
            return "Chats.ResendMessages";
        }
    }

    final class ConnectionStateObserver implements Observer<ConnectivityState> {
        @Override
        public final void update(ConnectivityState connectivityState) {
            if (connectivityState.isConnected()) {
                Iterable<ChatImpl> chats = CollectionUtils.concat(getChats(true), getChats(false));
                Futures.allAsList(CollectionUtils.transform(chats, ChatImpl.ON_CONNECTED));
            }
        }
    }

    final class ChatsLookup extends UserChatsResolver {
        @Override
        protected final Set<ChatImpl> findChats(UserRef userId) {
            return ImmutableSet.copyOf(CollectionUtils.filter(
                    CollectionUtils.concat(findChat(userId, false).asSet(), findChat(userId, true).asSet()),
                    Predicates.d()));
        }
    }

    final class ForwardMessageFunction implements FunctionContract {
        @Override
        public final Object apply(Object first, Object second) {
            UserRef userRef = (UserRef) first;
            StoredChatMessage storedMessage = (StoredChatMessage) second;
            ChatImpl chat = getChat(userRef, true);
            ListenableFuture<StoredChatMessage> future;
            if ((chat == null) || (storedMessage == null)) {
                future = Futures.immediateFailedFuture(new IllegalArgumentException("Chat or message doesn't exists"));
            } else {
                if (storedMessage.getLocation().isPresent()) {
                    NewMessage.Builder builder = new NewMessage.Builder();
                    builder.location = storedMessage.getLocation().get();
                    NewMessage newMessage = builder.build();
                    future = chat.sendMessage(newMessage);
                } else {
                    future = Futures.immediateFailedFuture(new IllegalArgumentException("Trying to forward message without geolocation"));
                }
            }
            return future;
        }
    }

    final class AttachmentForwardFunction implements FunctionContract {
        @Override
        public final Object apply(Object first, Object second) {
            UserRef userRef = (UserRef) first;
            RoomRef attachmentId = (RoomRef) second;
            ChatImpl chat = getChat(userRef, true);
            Attachment attachment = attachmentStore.getAttachment(attachmentId);
            ListenableFuture<StoredChatMessage> future;
            if ((chat != null) && (attachment != null)) {
                NewMessage.Builder builder = new NewMessage.Builder();
                builder.attachments = Collections.singletonList(AttachmentLink.of(attachment, attachmentId));
                future = chat.sendMessage(builder.build());
            } else {
                future = Futures.immediateFailedFuture(new IllegalArgumentException("Chat or attachment doesn't exists, deleted?"));
            }
            return future;
        }
    }

    final class NotificationHandler implements Observer<Event> {
        @Override
        public final void update(Event event) {
            NotificationMessageReceiptEvent receiptEvent = (NotificationMessageReceiptEvent) event;
            final MessageEntity message = Preconditions.checkNotNull(receiptEvent.receipt);
            ChatImpl chat = getChat(message.getFrom(), message.isWhisper());
            if (chat == null) {
                Futures.addCallback(contactRegistry.addContact(message.getFrom()), new FutureCallback<Object>() {
                    @Override
                    public final void onSuccess(Object o) {
                        ChatImpl chat = getChat(message.getFrom(), message.isWhisper());
                        handleMessage(chat, message);
                    }

                    @Override
                    public final void onFailure(Throwable throwable) {
                        logger.error("failed to add contact ", throwable);
                    }
                });
            } else {
                handleMessage(chat, message);
            }
        }

        final void handleMessage(final ChatImpl chat, final MessageEntity messageEntity) {
            Futures.addCallback(chat.getHolder(), new FutureCallback<ChatImpl>() {
                @Override
                public final void onSuccess(ChatImpl loadedChat) {
                    ChatImpl.logger.info("got message with id={} from notification text={}", messageEntity.getID(), messageEntity.getText());
                    boolean isNewMessage;
                    if (loadedChat.historyLoader.contains(messageEntity.getID())) {
                        isNewMessage = false;
                    } else {
                        loadedChat.historyLoader.addAll(Collections.singleton(messageEntity));
                        isNewMessage = true;
                    }
                    if (isNewMessage) {
                        logger.debug("message from={} with id={} with text={} is new message", messageEntity.getFrom(), messageEntity.getID(), messageEntity.getText());
                        processIncomingMessage(loadedChat, messageEntity);
                    }
                }

                @Override
                public final void onFailure(Throwable throwable) {
                    logger.error("failed to restore chat with {}, due to ", chat.contact, throwable);
                }
            });
        }
    }

    final class ChatWipeHandler extends WhisperRemovedHandler {
        @Override
        protected final void onWhisperRemoved(UserRef oldWhisperReceiver, UserRef chatHolder, final RoomRef chatEvent) {
            Iterable<ChatImpl> chats = Optional.fromNullable(getChat(chatHolder, true)).asSet();
            for (final ChatImpl chat : chats) {
                final boolean killed = !oldWhisperReceiver.equals(chatHolder);

                Futures.addCallback(chat.getHolder(), new FutureCallback<ChatImpl>() {
                    @Override
                    public final void onSuccess(ChatImpl loadedChat) {
                        logger.warn("Chat with {}, has {} messages", loadedChat.contact, Integer.valueOf(loadedChat.getMessageCount()));
                        for (WipeListener wipeListener : wipeListeners) {
                            wipeListener.onMessageWiped(loadedChat, chatEvent, killed);
                        }
                        if (!killed && loadedChat.getMessage(chatEvent) != null) {
                            loadedChat.setActive(false);
                            loadedChat.removeMessage(chatEvent);
                            logger.warn("Chat with {}, has {} messages", loadedChat.contact, Integer.valueOf(loadedChat.getMessageCount()));
                        }
                    }

                    @Override
                    public final void onFailure(Throwable throwable) {
                        logger.error("failed to wipe chat with {} due to ", chat.contact, throwable);
                    }
                });
            }
        }
    }

    final class MessageStatusRelay implements MessageStatusListener {
        @Override
        public final void onMessageAdded(Chat chat, StoredChatMessage message) {
            for (MessageStatusListener statusListener : messageStatusListeners) {
                statusListener.onMessageAdded(chat, message);
            }
        }
    }

    final class UndeliveredRestoreCallback implements FutureCallback<List<MessageEntity>> {
        @Override
        public final void onSuccess(List<MessageEntity> pendingMessages) {
            Map<UserRef, List<MessageEntity>> groupedByReceiver = GroupingUtils.groupBy(pendingMessages, MessageEntity.getTo);
            logger.debug("Restored undelivered chat messages: {}", groupedByReceiver);
            for (Map.Entry<UserRef, List<MessageEntity>> entry : groupedByReceiver.entrySet()) {
                ChatImpl chat = getChat(entry.getKey(), true);
                if (chat != null) {
                    List<MessageEntity> value = entry.getValue();
                    AbstractChat messageSource = chat.messageSource;
                    messageSource.outgoing.addAll(CollectionUtils.transform(value, messageSource.keyFunction));
                }
            }
        }

        @Override
        public final void onFailure(Throwable t) {
            logger.error("Failed to restore undelivered chat messages:", t);
        }
    }

    final class UndeliveredMessagesSync implements Syncable {
        private final UndeliveredRestoreCallback restoreCallback = new UndeliveredRestoreCallback();

        @Override
        public final ListenableFuture<Void> restore() {
            ListenableFuture<List<MessageEntity>> future
                    = context.getStorage().getPendingMessages().loadAll();
            Futures.addCallback(future, restoreCallback);
            return Futures.transform(future, Functions.constant(Unit.nullVoid));
        }

        @Override
        public final ListenableFuture<Void> persist() {
            return Futures.immediateFuture(Unit.nullVoid);
        }
    }

    final class ChatStateHandler implements Observer<Event> {
        @Override
        public final void update(Event event) {
            ChatStateEvent chatStateEvent = (ChatStateEvent) event;
            UserRef userID = JidParser.parse(chatStateEvent.getFrom());
            ChatImpl chat = getChat(userID, chatStateEvent.isWhisper());
            if (chat != null) {
                chat.updateChatState(chatStateEvent.getChatState());
            }
        }
    }

    final class MessageHandler implements Observer<Event> {
        @Override
        public final void update(Event event) {
            final Message message = ((MessageEvent) event).getMessage();
            final UserRef userId = JidParser.parse(message.getFrom());
            final MessageEntity entity = messageParser.convert(message);

            ChatImpl chat = getChat(userId, entity.isWhisper());
            if (chat == null) {
                Futures.addCallback(contactRegistry.addContact(userId), new FutureCallback<Object>() {
                    @Override
                    public final void onSuccess(Object o) {
                        ChatImpl chat = getChat(userId, entity.isWhisper());
                        MessageEntity messageEntity = chat.toChatMessage(message);
                        if (messageEntity != null) {
                            processIncomingMessage(chat, messageEntity);
                        }
                    }

                    @Override
                    public final void onFailure(Throwable throwable) {
                        logger.error("failed to add contact ", throwable);
                    }
                });
            } else {
                MessageEntity messageEntity = chat.toChatMessage(message);
                if (messageEntity != null) {
                    processIncomingMessage(chat, messageEntity);
                }
            }
        }
    }

    final class ReceiptHandler implements Observer<Event> {
        @Override
        public final void update(Event event) {
            MessageReceiptEvent receiptEvent = (MessageReceiptEvent) event;
            ChatImpl chat = getChat(JidParser.parse(receiptEvent.getFromJID()), receiptEvent.isWhisper());
            if (chat != null) {
                RoomRef messageId = receiptEvent.getID();

                boolean receiptForStoredMessage = chat.historyLoader.updateStatus(messageId, receiptEvent.getStatus(), true).isPresent();
                AbstractChat messageSource = chat.messageSource;
                String xmppID = receiptEvent.getXmppID();
                // Either waiting for a retry or currently in flight.
                boolean messageInRetryQueue = messageSource.outgoing.contains(xmppID)
                        || CollectionUtils.any(((ImmutableMap) messageSource.deliveryQueue.state.inFlight).keySet(),
                                Predicates.a(Predicates.a(xmppID), DeliveryKey.TO_XMPP_ID));

                ChatImpl.logger.debug("Got receipt for message {}, isMessageStored = {}, isMessageBeingDelivered = {}",
                        messageId, Boolean.valueOf(receiptForStoredMessage), Boolean.valueOf(messageInRetryQueue));
                if (!receiptForStoredMessage && !messageInRetryQueue) {
                    ChatImpl.logger.debug("Got receipt for unknown message: {}", receiptEvent);
                    chat.applyReceipt(Anchor.fromFlakeId(messageId), 1, 1);
                } else if (messageInRetryQueue) {
                    ChatImpl.logger.debug("Message is being delivered but might timeout - handle response manually");
                    AbstractChat source = chat.messageSource;
                    String receiptXmppID = receiptEvent.getXmppID();
                    AbstractChat.Transaction transaction = source.outgoing.get(receiptXmppID);
                    if (transaction == null) {
                        AbstractChat.logger.debug("Don't know how to handle receipt {}", receiptEvent);
                    } else {
                        Message message = transaction.getMessage();
                        source.outgoing.setDelivering(receiptXmppID, false);
                        source.send(source.messageFactory.create(ReceiptMessages.pimpMessageWithReceipt(message, receiptEvent.getOrigin())));
                    }
                }
            }
        }
    }
}
