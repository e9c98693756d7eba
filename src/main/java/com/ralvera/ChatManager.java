/*
 * Keeps one regular and one whisper chat per account in two concurrent maps and creates chats on
 * first lookup. The constructor builds the chat factory and joins the playlist service to the
 * message listeners. It then registers handlers for incoming messages, delivery and notification
 * receipts, chat states, wipes and presence, and starts syncs for whispers, resends and
 * undelivered messages. Most handlers resolve the chat through getChat, which returns null while
 * the sender's account is not cached. Those handlers then fetch the contact and look the chat up
 * again. New chats report to the manager's observers and to its status relay. Listener sets are
 * copy-on-write, so listeners can be added or removed during dispatch.
 */
package com.ralvera;

import org.apache.commons.lang3.tuple.Pair;
import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.utils.observers.Observer;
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

import java.util.ArrayList;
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

/**
 * Chats are keyed by account id in two separate maps, so the same contact can have a regular chat
 * and a whisper chat at the same time.
 */
public class ChatManager implements Observable<ChatManager> {
    static final Logger logger = LoggerFactory.getLogger(ChatManager.class);
    /**
     * Counts every message in chats whose contact is known and not blocked, in a form that code
     * expecting a Function over the manager can use.
     */
    public static final Function<? super ChatManager, ? extends Integer> messageCounter = new MessageCountFunction();
    /**
     * Entries are added only inside getOrCreateChat while that map's lock is held, and they leave
     * only through removeChat.
     */
    private final OptionalValueMap<AccountId, Chat2> regularChats = OptionalValueMap.of(Maps.<AccountId, Chat2>newConcurrentMap());
    private final OptionalValueMap<AccountId, Chat2> whisperChats = OptionalValueMap.of(Maps.<AccountId, Chat2>newConcurrentMap());
    /**
     * Sends an existing attachment, by id, as a new message in the whisper chat with a given
     * account.
     */
    public final AttachmentForwardFunction forwardFunction = new AttachmentForwardFunction();
    /**
     * Sends only the location of a stored message as a new message in the whisper chat with a
     * given account.
     */
    public final ForwardMessageFunction attachmentForwardFunction = new ForwardMessageFunction();
    /**
     * Copy-on-write, so processIncomingMessage can loop over it while other threads add or remove
     * listeners, without locking.
     */
    private final Set<ChatMessageListener> messageListeners = new CopyOnWriteArraySet<ChatMessageListener>();
    public final Set<ChatMessageListener2> messageStatusListeners
            = new CopyOnWriteArraySet<ChatMessageListener2>();
    public final Set<WipeListener> wipeListeners = new CopyOnWriteArraySet<WipeListener>();
    /**
     * Attached to every chat this manager creates, so one listener set hears about messages added
     * in any chat.
     */
    private final MessageStatusRelay statusRelay = new MessageStatusRelay();
    /**
     * Keeps chats whose contact is in the contact list and not blocked, so countMessages skips
     * chats for unknown or blocked contacts.
     */
    private final Predicate<Chat2> blockedFilter = Predicates.not(new BlockedContactFilter());
    private final WiperClientApi context;
    /**
     * Notifies the manager's own observers, and is also added as an observer of each created chat,
     * so changes in a chat reach them.
     */
    private final ObservableDelegate<ChatManager, Chat> observable;
    final ContactsManager contactRegistry;
    private final AccountCache accountManager;
    private final UserAccountHolder localIdProvider;
    private final MessageConverter messageParser;
    public final ActiveChatMaintainer activeChatMaintainer;
    private final PlaylistService sessionHandler;
    private final AttachmentsManager attachmentStore;
    private final ChatFactory chatFactory;

    /**
     * Registers the contact with the message's creation time, then notifies listeners only when
     * the chat already holds a stored copy of the message. If the chat has no such copy, the
     * contact is still updated but no listener hears about it.
     */
    private void processIncomingMessage(Chat2 chat, PersistentChatMessage messageEntity) {
        contactRegistry.addContactIfNewer(chat.contact, messageEntity.getCreated());
        StoredChatMessage storedEntity = chat.getMessage(messageEntity.getID());

        if (storedEntity != null) {
            boolean needRefresh = false;
            // Example: a chat whose only message is a call record that was not connected but has
            // disposition DECLINE is flushed before listeners run. With two messages, or with a
            // plain text message, nothing is flushed.
            if ((chat.size() == 1) && (storedEntity.getCallRecord() != null)) {
                CallRecord callRecord = storedEntity.getCallRecord();
                if (callRecord.isConnected() || CallRecord2.Disposition.DECLINE.equals(callRecord.getDisposition())) {
                    needRefresh = true;
                }
            }
            if (needRefresh) {
                chat.flush();
            }
            for (ChatMessageListener listener : messageListeners) {
                listener.onMessageReceived(chat, storedEntity);
            }
        }
    }

    /**
     * Serves as the messageCounter function. The manager passed in must not be null.
     */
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
        // Observer notifications for the manager go through a bouncer built on the app's
        // background executor.
        observable = new NotificationBouncer<ChatManager, Chat>(this, app.getBackgroundExecutor(), TimeUnit.MILLISECONDS);
        this.contactRegistry = Preconditions.checkNotNull(contactsController);
        this.accountManager = Preconditions.checkNotNull(accountManager);
        this.localIdProvider = Preconditions.checkNotNull(localIdProvider);
        messageParser = new MessageConverter(app.getServerClock());
        activeChatMaintainer = new ActiveChatMaintainer(app);
        sessionHandler = Preconditions.checkNotNull(playlistService);
        attachmentStore = Preconditions.checkNotNull(attachments);
        // Gives the playlist service a back-reference to this manager. Its listener is then
        // subscribed both to received messages and to messages added in any chat.
        sessionHandler.connection = Preconditions.checkNotNull(this);
        addMessageListener(sessionHandler.listener);
        addMessageStatusListener(sessionHandler.listener);
        // The builder only gathers the parts; they are then passed positionally to the ChatFactory
        // constructor, so the argument order there must match its parameters.
        ChatFactory.Builder builder = new ChatFactory.Builder();
        AttachmentsManager checkedAttachments = Preconditions.checkNotNull(attachments);
        builder.attachments = checkedAttachments;
        WiperClientApi context = this.context;
        builder.clientContext = context;
        ContactsManager contacts = this.contactRegistry;
        builder.contactsController = contacts;
        PlaylistService sessionHandler = this.sessionHandler;
        builder.mediaController = sessionHandler;
        ReceiptSyncManager receiptDeliveryHandler = new ReceiptSyncManager(app);
        builder.receiptDeliveryHandler = receiptDeliveryHandler;
        builder.chatTransactionsStorageSupplier = chatHistorySupplier;
        WipedChatsManager wipedChatHandler = new WipedChatsManager(this, app.getClientStore());
        builder.wipedChatHandler = wipedChatHandler;
        // The factory is assigned before any event handler is registered below, so any chat those
        // handlers create through createChat has a factory to read from.
        chatFactory = new ChatFactory(builder.clientContext, builder.attachments, builder.contactsController, builder.mediaController, builder.receiptDeliveryHandler, builder.chatTransactionsStorageSupplier, builder.wipedChatHandler);
        EventListenerRegistry registry = context.getEventListenerRegistry();
        MessageReceivedFilter filter = new MessageReceivedFilter(Message.Type.chat);
        // Only message events that also pass the filter for the plain chat message type reach
        // MessageHandler.
        registry.addListener(Predicates.and(com.ralvera.core.connection.Event.Type.Message.eventFilter(), filter), new MessageHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.MessageReceipt.eventFilter(), new ReceiptHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.NotificationMessageReceipt.eventFilter(), new NotificationHandler());
        registry.subscribe(new ChatWipeHandler());
        registry.addListener(com.ralvera.core.connection.Event.Type.ChatStateEvent.eventFilter(), new ChatStateHandler());
        registry.subscribe(new ChatsLookup());
        registry.subscribe(new ContactOfflineHandler());
        SyncManager syncManager = context.getSyncManager();
        // The WiperApi sync and the WiperApiWithXmpp sync each get their own WhisperHandler, so
        // recent whispers are applied after either one.
        syncManager.startSyncWithCallback(SyncManager.ResourceType.WiperApi, new WhisperHandler(context));
        syncManager.startSyncWithCallback(SyncManager.ResourceType.WiperApiWithXmpp, new WhisperHandler(context));
        // Each XMPP sync runs ResendMessagesTask over every chat held at that moment.
        syncManager.startSyncWithCallback(SyncManager.ResourceType.Xmpp, new ResendMessagesTask(context));
        // Restores undelivered messages into their chats when the client store restores its data.
        context.getClientStore().addListener(new UndeliveredMessagesSync());
        // On every connectivity change this observer is told. Only a connected state starts the
        // attachment work.
        context.getConnectivityState().addObserver(new ConnectionStateObserver());
    }

    /**
     * Example: regular chats with 3 and 2 messages, a whisper chat with 4, and a blocked chat with
     * 5 give 3 + 2 + 4 = 9.
     */
    public final int countAllMessages() {
        return countMessages(false) + countMessages(true);
    }

    private int countMessages(boolean whisper) {
        int result = 0;
        // Iterates live views of the map values, so chats added or removed during the loop may or
        // may not be counted.
        for (Chat2 chat : CollectionUtils.filter(getChats(whisper), blockedFilter)) {
            result += chat.size();
        }
        return result;
    }

    /**
     * Looks only in the whisper chat with the account. If that chat does not exist yet but the
     * account is cached, it is created first. Returns null when the account is unknown or the
     * message is not in the chat.
     */
    public final StoredChatMessage findMessage(AccountId userId, FlakeId messageId) {
        Chat2 chat = getChat(userId, true);
        return (chat == null) ? null : chat.getMessage(messageId);
    }

    /**
     * Holding the lock of the map for the requested kind makes look-up-then-create one step. Two
     * threads asking for the same account and kind therefore get the same chat instead of each
     * creating one.
     */
    public final Chat2 getOrCreateChat(final TAccount account, final boolean whisper) {
        OptionalValueMap<AccountId, Chat2> chats = (whisper) ? whisperChats : regularChats;
        synchronized (chats) {
            return findChat(account.getID(), whisper).or(new ValueSupplier<Chat2>() {
                @Override
                public final Chat2 compute() {
                    Chat2 chat = createChat(account, whisper);

                    // The chat is stored in the map that matches its own kind, as reported by
                    // isWhisper().
                    if (chat.isWhisper()) {
                        whisperChats.put(account.getID(), chat);
                    } else {
                        regularChats.put(account.getID(), chat);
                    }
                    // Both hooks are attached before the chat is returned, so the caller never
                    // gets a chat that is silent to the manager's observers or status listeners.
                    chat.addObserver(observable);
                    chat.observers.add(statusRelay);
                    return chat;
                }
            });
        }
    }

    /**
     * Both chat kinds take the same factory parts plus the local id from
     * localIdProvider.getOrganization() and the account's id and JID. Only the class chosen by the
     * whisper flag differs.
     */
    private Chat2 createChat(TAccount account, boolean whisper) {
        ChatFactory factory = chatFactory;
        AccountId localUserId = localIdProvider.getOrganization();
        AccountId id = account.getID();
        String jid = account.getJID();
        return whisper
                ? new WhisperChat(factory.clientContext, factory.attachments, factory.contactsController, factory.mediaController,
                        factory.receiptDeliveryHandler, localUserId, id, jid, factory.chatTransactionsStorageSupplier,
                        factory.wipedChatHandler)
                : new DirectChat(factory.clientContext, factory.attachments, factory.contactsController, factory.mediaController,
                        factory.receiptDeliveryHandler, localUserId, id, jid, factory.chatTransactionsStorageSupplier,
                        factory.wipedChatHandler);
    }

    private Optional<Chat2> findChat(AccountId fromUserID, boolean whisper) {
        return whisper ? whisperChats.getOptional(fromUserID) : regularChats.getOptional(fromUserID);
    }

    /**
     * Returns the removed chat, or null if there was none. The chat's observers are not detached
     * here.
     */
    public final Chat2 removeChat(AccountId userID, boolean isWhisper) {
        return isWhisper ? whisperChats.remove(userID) : regularChats.remove(userID);
    }
    
    /**
     * Returns null only when the account is not in the cache. Otherwise it always returns a chat,
     * creating it if needed. Handlers treat null as "contact not known yet".
     */
    final Chat2 getChat(AccountId userID, boolean isWhisper) {
        TAccount account = accountManager.getAccountByKey(userID);
        return (account == null) ? null : getOrCreateChat(account, isWhisper);
    }

    /**
     * Returns the map's value view, not a copy.
     */
    private Iterable<Chat2> getChats(boolean isWhisper) {
        return isWhisper ? whisperChats.values() : regularChats.values();
    }

    // Waits for the contact to be added first when no chat exists yet, then retries.
    private void addWhisperChat(final RecentWhisper recentWhisper) {
        Chat2 chat = getChat(recentWhisper.partnerID, true);
        if (chat == null) {
            // The fetched result itself is ignored. Only its successful completion triggers the
            // next lookup, which fetches again if the account is still not cached.
            Futures.addCallback(contactRegistry.fetchContact(recentWhisper.partnerID), new FutureCallback<Object>() {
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
            // Reached only once the chat exists, so the whisper is applied to the whisper chat of
            // its partner.
            chat.setRecentWhisper(recentWhisper);
        }
    }

    public final void addWipeListener(WipeListener wipeListener) {
        wipeListeners.add(wipeListener);
    }

    public final void addMessageListener(ChatMessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public final void addMessageStatusListener(ChatMessageListener2 messageListener) {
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
    final class BlockedContactFilter implements Predicate<Chat2> {
        @Override
        public final boolean apply(@Nonnull Chat2 chat) {
            // Looks the chat's contact up in the registry's contact list. A contact that is
            // missing counts the same as a blocked one.
            TContactEJ contact = contactRegistry.contactList.get(chat.contact);
            return contact == null || contact.getStatus() == ConversationStatus.blocked;
        }
    }

    /**
     * killed is true when the whisper was removed by someone other than the chat's holder. In that
     * case the local history is not trimmed.
     */
    public interface WipeListener {
        void onMessagesWiped(Chat chat, FlakeId messageId, boolean killed);
    }

    final class WhisperHandler extends RecentWhisperChatsSyncAdapter {
        public WhisperHandler(WiperClientApi app) {
            super(app);
        }

        @Override
        public final boolean handleItem(SelectRecentWhispers.SelectRecentWhispersResult whispers) {
            // Whispers are applied in the reverse of the order the sync returned them. A whisper
            // whose contact is not cached yet is applied later, once the contact fetch completes.
            for (RecentWhisper recentWhisper : ImmutableList.copyOf(whispers.getWhispers()).reverse()) {
                addWhisperChat(recentWhisper);
            }
            // Inbox and outbox storages are notified once, after every whisper has been handed to
            // addWhisperChat.
            sessionHandler.playlistStoreFactory.getStorage(StorageType.INBOX).notifyObservers();
            sessionHandler.playlistStoreFactory.getStorage(StorageType.OUTBOX).notifyObservers();
            return false;
        }
    }

    final class ResendMessagesTask extends AbstractSyncAdapter {
        public ResendMessagesTask(WiperClientApi context) {
            super(context.getCallbackExecutor());
        }

        @Override
        protected final ListenableFuture<Boolean> doSync() {
            // Applies the chat's message-list function to every whisper chat and then every
            // regular chat.
            Iterable<ListenableFuture<?>> iterable = CollectionUtils.transform(CollectionUtils.concat(getChats(true), getChats(false)), Chat2.messageListFunction);
            // The returned future is the combined future mapped to true.
            return Futures.transform(Futures.allAsList(iterable), Functions.constant(Boolean.valueOf(true)), getCallbackExecutor());
        }

        @Override
        public final String toString() {
            return "Chats.ResendMessages";
        }
    }

    final class ConnectionStateObserver implements Observer<ConnectivityState> {
        @Override
        public final void handleUpdate(ConnectivityState connectivityState) {
            if (connectivityState.isConnected()) {
                Iterable<Chat2> chats = CollectionUtils.concat(getChats(true), getChats(false));
                // The combined future is not kept or waited on. Each chat's attachment work runs
                // on its own.
                Futures.allAsList(CollectionUtils.transform(chats, Chat2.attachmentListFunction));
            }
        }
    }

    final class ChatsLookup extends UserChatsResolver {
        @Override
        protected final Set<Chat2> findChats(AccountId userId) {
            return ImmutableSet.copyOf(CollectionUtils.filter(
                    CollectionUtils.concat(findChat(userId, false).asSet(), findChat(userId, true).asSet()),
                    Predicates.notNull()));
        }
    }

    /** A contact gone offline is no longer active (nor typing) in the chats with them. */
    final class ContactOfflineHandler extends PresenceUnavailableHandler {
        @Override
        protected final Set<Chat2> getChatsOf(AccountId contactId) {
            // A fresh lookup is built each time. It holds no state, so this only reuses its
            // non-creating search.
            return new ChatsLookup().findChats(contactId);
        }
    }

    final class ForwardMessageFunction implements BinaryFunction {
        @Override
        public final Object apply2(Object first, Object second) {
            AccountId userRef = (AccountId) first;
            StoredChatMessage storedMessage = (StoredChatMessage) second;
            Chat2 chat = getChat(userRef, true);
            ListenableFuture<StoredChatMessage> future;
            if ((chat == null) || (storedMessage == null)) {
                future = Futures.immediateFailedFuture(new IllegalArgumentException("Chat or message doesn't exists"));
            } else {
                // Only a stored message that has a location can be forwarded. The new message
                // carries only that location, not the original text or attachments.
                if (storedMessage.getLocation().isPresent()) {
                    NewMessage.Builder builder = new NewMessage.Builder();
                    builder.location = storedMessage.getLocation().get();
                    NewMessage newMessage = builder.build();
                    future = chat.send(newMessage);
                } else {
                    future = Futures.immediateFailedFuture(new IllegalArgumentException("Trying to forward message without geolocation"));
                }
            }
            return future;
        }
    }

    final class AttachmentForwardFunction implements BinaryFunction {
        @Override
        public final Object apply2(Object first, Object second) {
            AccountId userRef = (AccountId) first;
            FlakeId attachmentId = (FlakeId) second;
            Chat2 chat = getChat(userRef, true);
            Attachment attachment = attachmentStore.getAttachment(attachmentId);
            ListenableFuture<StoredChatMessage> future;
            // A missing chat or a missing attachment both give the same failed future. Nothing is
            // sent in either case.
            if ((chat != null) && (attachment != null)) {
                NewMessage.Builder builder = new NewMessage.Builder();
                builder.attachments = Collections.singletonList(AttachmentLink.of(attachment, attachmentId));
                future = chat.send(builder.build());
            } else {
                future = Futures.immediateFailedFuture(new IllegalArgumentException("Chat or attachment doesn't exists, deleted?"));
            }
            return future;
        }
    }

    final class NotificationHandler implements Observer<Event> {
        @Override
        public final void handleUpdate(Event event) {
            // The receipt carried by a notification is a full message. It is routed to the
            // sender's chat of the matching kind.
            NotificationMessageReceiptEvent receiptEvent = (NotificationMessageReceiptEvent) event;
            final PersistentChatMessage message = (PersistentChatMessage) Preconditions.checkNotNull(receiptEvent.receipt);
            Chat2 chat = getChat(message.getFrom(), message.isWhisper());
            if (chat == null) {
                Futures.addCallback(contactRegistry.fetchContact(message.getFrom()), new FutureCallback<Object>() {
                    @Override
                    public final void onSuccess(Object o) {
                        // Looked up again after the contact fetch succeeds, because the first
                        // lookup found no cached account.
                        Chat2 chat = getChat(message.getFrom(), message.isWhisper());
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

        /**
         * Waits until the chat's holder future delivers the loaded chat. The message is then added
         * to history only when its id is not already there. A message that also arrives by other
         * means is therefore added and announced once.
         */
        final void handleMessage(final Chat2 chat, final PersistentChatMessage messageEntity) {
            Futures.addCallback(chat.getHolder(), new FutureCallback<Chat2>() {
                @Override
                public final void onSuccess(Chat2 loadedChat) {
                    Chat2.logger.info("got message with id={} from notification text={}", messageEntity.getID(), messageEntity.getText());
                    boolean isNewMessage;
                    if (loadedChat.historyLoader.contains(messageEntity.getID())) {
                        isNewMessage = false;
                    } else {
                        loadedChat.historyLoader.addAll(Collections.singleton(messageEntity));
                        isNewMessage = true;
                    }
                    if (isNewMessage) {
                        logger.debug("message from={} with id={} with text={} is new message", messageEntity.getFrom(), messageEntity.getID(), messageEntity.getText());
                        // Runs only for a message that was just added, so processIncomingMessage
                        // finds the stored copy and listeners are notified.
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
        protected final void onWhisperRemoved(AccountId oldWhisperReceiver, AccountId chatHolder, final FlakeId chatEvent) {
            // Only the whisper chat of the chat holder is affected. If the holder's account is
            // unknown, the set is empty and nothing happens.
            Iterable<Chat2> chats = Optional.fromNullable(getChat(chatHolder, true)).asSet();
            for (final Chat2 chat : chats) {
                // Example: an old receiver A with chat holder B gives killed = true. When both are
                // B, killed is false and the history is trimmed below.
                final boolean killed = !oldWhisperReceiver.equals(chatHolder);

                Futures.addCallback(chat.getHolder(), new FutureCallback<Chat2>() {
                    @Override
                    public final void onSuccess(Chat2 loadedChat) {
                        logger.warn("Chat with {}, has {} messages", loadedChat.contact, Integer.valueOf(loadedChat.getItemCount()));
                        // wipedUpTo is set before the listeners run, so they already see the new
                        // wipe point.
                        loadedChat.wipedUpTo = chatEvent;
                        for (WipeListener wipeListener : wipeListeners) {
                            wipeListener.onMessagesWiped(loadedChat, chatEvent, killed);
                        }
                        // Trimming happens only for a wipe by the holder, and only when the wiped
                        // message is in the loaded history. Otherwise the local messages stay and
                        // only the listeners are told.
                        if (!killed && loadedChat.getMessage(chatEvent) != null) {
                            loadedChat.markRead();
                            // the wipe takes the conversation up to and including that message
                            // (as the server and the older client's dropHead do)
                            final List<FlakeId> wiped = new ArrayList<>();
                            loadedChat.historyLoader.forEachPreviousMessage(new Predicate<PersistentChatMessage>() {
                                @Override
                                public boolean apply(PersistentChatMessage message) {
                                    if (message.getID().compareWith(chatEvent) <= 0) {
                                        wiped.add(message.getID());
                                    }
                                    // Returning true for every message walks all previous
                                    // messages, not just those up to the wipe point.
                                    return true;
                                }
                            });
                            // The ids are collected during the walk and removed after it, so the
                            // history is not changed while forEachPreviousMessage iterates it.
                            loadedChat.historyLoader.removeKeys(wiped);
                            logger.warn("Chat with {}, has {} messages", loadedChat.contact, Integer.valueOf(loadedChat.getItemCount()));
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

    final class MessageStatusRelay implements ChatMessageListener2 {
        @Override
        public final void onMessageAdded(Chat chat, StoredChatMessage message) {
            // Forwards each added message to every status listener, in the iteration order of the
            // copy-on-write set.
            for (ChatMessageListener2 statusListener : messageStatusListeners) {
                statusListener.onMessageAdded(chat, message);
            }
        }
    }

    final class UndeliveredRestoreCallback implements FutureCallback<Iterable<PersistentChatMessage>> {
        @Override
        public final void onSuccess(Iterable<PersistentChatMessage> pendingMessages) {
            // Each chat keeps its own unsent messages: grouped by receiver and by kind (plain or whisper).
            Map<Pair<AccountId, Boolean>, List<PersistentChatMessage>> groupedByReceiver = CollectionUtils2.groupBy(pendingMessages,
                    new Function<PersistentChatMessage, Pair<AccountId, Boolean>>() {
                        @Override
                        public Pair<AccountId, Boolean> apply(PersistentChatMessage message) {
                            return Pair.of(message.getTo(), message.isWhisper());
                        }
                    });
            logger.debug("Restored undelivered chat messages: {}", groupedByReceiver);
            for (Map.Entry<Pair<AccountId, Boolean>, List<PersistentChatMessage>> entry : groupedByReceiver.entrySet()) {
                // Restored messages whose receiver account is not cached are dropped for this
                // restore. No contact fetch is attempted.
                Chat2 chat = getChat(entry.getKey().getLeft(), entry.getKey().getRight());
                if (chat != null) {
                    List<PersistentChatMessage> value = entry.getValue();
                    AbstractChat messageSource = chat.messageSource;
                    // Each pending message is converted by the chat's message factory and added to
                    // the chat's store of failed outgoing messages.
                    messageSource.failedMessageStore.addAll(CollectionUtils.transform(value, messageSource.messageFactory));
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
            // Loads the messages the client store recorded as pending.
            ListenableFuture<Iterable<PersistentChatMessage>> future
                    = context.getClientStore().getPendingMessages().load();
            Futures.addCallback(future, restoreCallback);
            // The returned future follows the load, not the callback. It can complete before the
            // messages have been put into their chats.
            return Futures.transform(future, Functions.constant(GeneralUtils.nullVoid));
        }

        @Override
        public final ListenableFuture<Void> persist() {
            // Nothing is written back: pending messages are only read here.
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
    }

    final class ChatStateHandler implements Observer<Event> {
        @Override
        public final void handleUpdate(Event event) {
            ChatStateEvent chatStateEvent = (ChatStateEvent) event;
            // The sender's JID is parsed into an account id. Chat states from accounts that are
            // not cached are ignored, with no contact fetch.
            AccountId userID = JidParser.parse(chatStateEvent.getFrom());
            Chat2 chat = getChat(userID, chatStateEvent.isWhisper());
            if (chat != null) {
                chat.setChatState(chatStateEvent.getChatState());
            }
        }
    }

    final class MessageHandler implements Observer<Event> {
        @Override
        public final void handleUpdate(Event event) {
            final Message message = ((MessageEvent) event).getMessage();
            final AccountId userId = JidParser.parse(message.getFrom());
            // The message is converted once, up front, only to learn whether it is a whisper. The
            // chat itself then receives the raw stanza.
            final PersistentChatMessage entity = messageParser.convert(message);

            Chat2 chat = getChat(userId, entity.isWhisper());
            if (chat == null) {
                Futures.addCallback(contactRegistry.fetchContact(userId), new FutureCallback<Object>() {
                    @Override
                    public final void onSuccess(Object o) {
                        // Looked up again after the contact fetch, and the same raw message is
                        // passed to the chat.
                        Chat2 chat = getChat(userId, entity.isWhisper());
                        PersistentChatMessage messageEntity = chat.receive(message);
                        // A null result from receive means the chat produced no entity, so no
                        // listener is notified.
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
                PersistentChatMessage messageEntity = chat.receive(message);
                if (messageEntity != null) {
                    processIncomingMessage(chat, messageEntity);
                }
            }
        }
    }

    final class ReceiptHandler implements Observer<Event> {
        @Override
        public final void handleUpdate(Event event) {
            MessageReceiptEvent receiptEvent = (MessageReceiptEvent) event;
            Chat2 chat = getChat(JidParser.parse(receiptEvent.getFromJID()), receiptEvent.isWhisper());
            if (chat != null) {
                FlakeId messageId = receiptEvent.getID();

                // Updates the read status of stored messages up to the receipt's id. The result is
                // present only when the receipt matched a stored message.
                boolean receiptForStoredMessage = chat.historyLoader.updateReadStatusUpTo(messageId, receiptEvent.getStatus(), true).isPresent();
                AbstractChat messageSource = chat.messageSource;
                String xmppID = receiptEvent.getXmppID();
                // Either waiting for a retry or currently in flight.
                boolean messageInRetryQueue = messageSource.failedMessageStore.contains(xmppID);

                Chat2.logger.debug("Got receipt for message {}, isMessageStored = {}, isMessageBeingDelivered = {}",
                        messageId, Boolean.valueOf(receiptForStoredMessage), Boolean.valueOf(messageInRetryQueue));
                // Three cases: unknown everywhere means the message is fetched from history. In
                // the retry queue means the send is completed by hand. Stored only means the
                // status update above is all that is needed.
                if (!receiptForStoredMessage && !messageInRetryQueue) {
                    Chat2.logger.debug("Got receipt for unknown message: {}", receiptEvent);
                    // Fetches history anchored at the receipt's message id, so the unknown message
                    // becomes stored.
                    chat.fetchHistory(Anchor.fromFlakeId(messageId), 1, 1);
                } else if (messageInRetryQueue) {
                    Chat2.logger.debug("Message is being delivered but might timeout - handle response manually");
                    AbstractChat source = chat.messageSource;
                    String receiptXmppID = receiptEvent.getXmppID();
                    // Looked up again by XMPP id. It can be null if the entry left the store since
                    // the contains check.
                    AbstractChat.OutgoingMessage transaction = source.failedMessageStore.get(receiptXmppID);
                    if (transaction == null) {
                        AbstractChat.LOG.debug("Don't know how to handle receipt {}", receiptEvent);
                    } else {
                        // its own copy: the send still in flight reads the reply into the stanza it holds
                        Message message = new Message(transaction.createXmppMessage());
                        // The entry is removed from the retry store before onMessageSent runs.
                        source.failedMessageStore.removeValue(receiptXmppID, false);
                        // Treats the receipt as the reply to the pending send. The copied stanza
                        // is enriched with the receipt's origin, converted, and reported as sent.
                        source.onMessageSent(source.messageConverter.convert(SendMessageRequest.pimpMessageWithReceipt(message, receiptEvent.getOrigin())));
                    }
                }
            }
        }
    }
}
