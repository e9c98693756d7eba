/*
 * Presents one group chat room on top of the shared message-list logic in GroupChatMessages, and
 * keeps the room's record (roomEntity) in step with the messages seen. Each change to roomEntity
 * is followed by putting the whole record back into roomStore. Status changes, delivery-pointer
 * updates, mark-read and history loads are run through serialExecutor, so that work for one room
 * runs one task at a time. At construction the message list is refreshed, and loadFuture completes
 * once the stored last message and the list's last message are reconciled; fetches, room switches
 * and local restores wait on that future. Edits to name, members, roles and avatar go to the
 * server through the RoomEditor returned by getEditor and are merged into roomEntity afterwards.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.ralvera.core.struct.TAccountFull;
import com.ralvera.RoomMessageReceivedAllEvent.RoomReceiptData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.AsyncCallable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoom extends GroupChatMessages implements RoomChat {
    /**
     * Completes with this chat once the initial message-list refresh has run RefreshFunction;
     * fetchNewer, fetchOlder, switchRoom and restoreLocalMessages all wait for it.
     */
    protected final ListenableFuture<RoomChat> loadFuture;
    private static final Logger log = LoggerFactory.getLogger(ChatRoom.class);
    /**
     * Holds no state, so one instance is shared by every room; loadMembers uses it to join cached
     * and freshly loaded member accounts.
     */
    private static final MemberSetMerger merger = new MemberSetMerger();

    private final RoomEditor editor = new RoomEditor();
    // Observer implementation
    private final ObservableDelegate<RoomChat, Object> observers;
    /**
     * Held in sets, so adding the same listener twice registers it once; onHistoryCleared notifies
     * these.
     */
    private final Set<QueueListener> viewListeners;
    /**
     * Each receives every message passed to onMessageReceived, together with this chat.
     */
    private final Set<RoomMessageListener2> messageListeners;
    public final Set<RoomDeletionListener> messageRenderers;
    private final Set<Callback> deliveryListeners;

    private final AvatarRepository avatarRepository;
    /** Runs this room's state changes one after another. */
    private final Executor serialExecutor;
    /**
     * Holds the persisted room records; addMessages treats a missing record as a room that was
     * left.
     */
    private final RoomCache2 roomStore;
    private final WiperApiProvider groupChatsApi;
    private final AccountManager2 accountController;
    /**
     * Synced after a mute change so that the requested status can be applied again over the sync
     * result.
     */
    private final SyncStateSource roomsSync;


    /**
     * The room's live record, source of ID, name, members, status, counters and last message;
     * RestoreObserver is registered on it below.
     */
    final RoomState roomEntity;

    public ChatRoom(RoomState room, final RoomCache2 roomStore, WiperApiProvider groupChatsApi,
                    RoomMessageFilter messageFilter, AccountManager2 accountController,
                    AttachmentsManager attachments, PlaylistService playlistService,
                    RoomReceiptsSyncManager receiptsSyncManager,
                    WiperClientApi clientApi, SyncStateSource roomsSync) {
        super(clientApi, attachments, playlistService, groupChatsApi, receiptsSyncManager,
                messageFilter, room.getID());

        this.observers = new ObservableDelegate<RoomChat, Object>(this);
        this.viewListeners = ArrayUtils.newSet();
        this.messageListeners = ArrayUtils.newSet();
        this.messageRenderers = ArrayUtils.newSet();
        this.deliveryListeners = ArrayUtils.newSet();

        this.avatarRepository = clientApi.getAvatarRepository();
        // Wraps the shared background executor so that tasks submitted here run one at a time in
        // submission order, while the threads stay shared with other work.
        this.serialExecutor = MoreExecutors.newSequentialExecutor(clientApi.getBackgroundExecutor());
        this.roomStore = roomStore;
        this.roomEntity = room;
        this.groupChatsApi = groupChatsApi;
        this.accountController = accountController;
        this.roomsSync = roomsSync;
        // All three sources forward to the same delegate, so a change in any of them notifies this
        // chat's observers.
        this.messageList.addObserver(this.observers);
        this.localStore.addObserver(this.observers);
        this.roomStore.addObserver(this.observers);

        // Registered on roomEntity, so every later update of the record reruns the reconcile in
        // refresh.
        RestoreObserver handler = new RestoreObserver();
        this.roomEntity.addObserver(handler);
        this.loadFuture = Futures.transform(this.messageList.refresh(), new RefreshFunction(this));

        // Must come after loadFuture is assigned, because refresh calls restoreLocalMessages,
        // which attaches a callback to loadFuture; this call reconciles at once, before the
        // asynchronous refresh finishes.
        handler.refresh();
    }

    public static void logReceipt(RoomReceiptData receipt) {
        log.error("Got message receipt: {}", receipt);
    }

    @Override
    public final ListenableFuture<RoomMessage> send(NewMessage message) {
        // The limit is configured in megabytes, 100 when absent, and compared in bytes: 100 * 1024
        // * 1024 = 104857600.
        long maxSize = source.getMaxAttachmentSizeMb().or(100L) * 1024*1024;
        // One oversized attachment rejects the whole message by throwing here, before anything
        // reaches super.send.
        if (!CollectionUtils.all(message.attachments, TimestampPredicates.notLargerThan(maxSize))) {
            throw new IllegalArgumentException("File is too big");
        }

        return super.send(message);
    }

    @Override
    public final ListenableFuture<Void> setConversationStatus(final ConversationStatus status) {
        // The body runs on serialExecutor, so status changes for this room start in the order they
        // were requested.
        AsyncCallable<Void> setter = new AsyncCallable<Void>() {
            @Override
            public final ListenableFuture<Void> call() {
                // The local record is changed and stored before any server call, so isMuted and
                // isBlocked reflect the request at once.
                roomEntity.setConversationStatus(status);
                roomStore.putRooms(Collections.singleton(roomEntity));

                // Blocking stays local: no request is sent and the returned future is already
                // done. For any other status, the server is told muted=true only for muted, and
                // false otherwise.
                if (status == ConversationStatus.blocked) {
                    return Futures.immediateFuture(GeneralUtils.nullVoid);
                }

                // Set again once the server took it and a sync asked for after that has run: a sync
                // that the server answered before it took the request puts the old status back.
                return Futures.transformAsync(groupChatsApi.muteRoom(roomEntity.getID(), status == ConversationStatus.muted), new AsyncFunction<Void, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(final Void input) {
                        // The Boolean from sync is not looked at, so the status is applied and
                        // stored again whatever sync reports; the Void passed on is muteRoom's
                        // result.
                        return Futures.transform(roomsSync.sync(), new Function<Boolean, Void>() {
                            @Override
                            public Void apply(Boolean synced) {
                                roomEntity.setConversationStatus(status);
                                roomStore.putRooms(Collections.singleton(roomEntity));
                                return input;
                            }
                        });
                    }
                });
            }
        };

        // submitAsync returns a future that follows the one built in call, so the caller sees
        // completion only after the post-sync re-set, or the first failure in that chain.
        return com.google.common.util.concurrent.Futures.submitAsync(setter, serialExecutor);
    }

    /**
     * Stores the whole room record after the change; the callers in this class pass 0 once
     * messages are read or the room is switched.
     */
    public final void updateUnreadCounter(long count) {
        log.info("New Unread counter for room {} is {}", roomEntity.getName(), count);
        roomEntity.setUnreadCounter(count);
        this.roomStore.putRooms(Collections.singleton(roomEntity));
    }

    /**
     * An absent ID clears the stored first message ID to null.
     */
    public final void updateFirstMessageID(Optional<RoomMessageId> firstMessageId) {
        roomEntity.setFirstMessageID(firstMessageId.orNull());
        log.info("new first message id is: {}", roomEntity.getFirstMessageID());
        this.roomStore.putRooms(Collections.singleton(roomEntity));
    }

    @Override
    public final void addListener(QueueListener listener) {
        viewListeners.add(listener);
    }

    @Override
    public final void addMessageCallback(Callback callback) {
        deliveryListeners.add(callback);
    }

    @Override
    public final void addMessageListener(RoomMessageListener2 listener) {
        messageListeners.add(listener);
    }

    @Override
    protected final void onMessageSent(RoomMessage message) {
        for (RoomDeletionListener renderer : messageRenderers) {
            renderer.onDeleted(this, message);
        }
    }

    /**
     * Applies a room change returned from the server to the live record, then stores it; how
     * fields combine is decided by mergeUpdate.
     */
    public final void mergeRoom(TRoom room) {
        roomEntity.mergeUpdate(room);
        this.roomStore.putRooms(Collections.singleton(roomEntity));
    }

    @Override
    protected final void onRawMessageReceived(TRoomMessage message) {
        for (Callback listener : deliveryListeners) {
            toRoomMessage(message);
            listener.call();
        }
    }

    @Override
    public final void setDeliveryStatus(RoomMessageId id, MessageDeliveryStatus status) {
        // Only moves a pointer forward: with last read at 10, a read status for 8 leaves 10 and
        // one for 12 sets 12. Other statuses change neither pointer, and the superclass is told in
        // every case.
        switch (status) {
            case received:
                if (GeneralUtils.lessThan(roomEntity.getLastReceivedMessageID(), id)) {
                    roomEntity.setLastReceivedMessageID(id);
                }
                break;
            case read:
                if (GeneralUtils.lessThan(roomEntity.getLastReadMessageID(), id)) {
                    roomEntity.setLastReadMessageID(id);
                }
                break;
        }

        super.setDeliveryStatus(id, status);
    }

    public final void switchRoom(final AccountId previousId, final RoomMessageId previousLastRead) {
        // onRoomSwitched runs once loadFuture finishes, whether the load succeeded or failed, so
        // the first message ID and unread counter are reset either way.
        Futures.addCallback(loadFuture, new FutureCallback() {
            @Override
            public final void onSuccess(@Nullable Object o) {
                onRoomSwitched(previousId, previousLastRead);
            }

            @Override
            public final void onFailure(Throwable throwable) {
                onRoomSwitched(previousId, previousLastRead);
            }
        });
    }

    @Override
    protected final void addMessages(Iterable<TRoomMessage> messages) {
        super.addMessages(messages);
        // a room left while these were being handled is gone from the store; storing it again
        // would bring it back
        if (roomStore.getRoom(roomEntity.getID()) == null) {
            return;
        }
        Optional<TRoomMessage> first = CollectionUtils2.firstOrAbsent(messages);
        // The first message in the batch's iteration order, not the smallest ID, becomes the first
        // message ID, and only when none is stored yet.
        if (!Optional.fromNullable(roomEntity.getFirstMessageID()).isPresent()) {

            updateFirstMessageID(first.transform(TRoomMessage.getID));
        }

        // The highest ID in the batch is offered as last message; updateLastMessage keeps the
        // stored one unless this is newer.
        Optional<TRoomMessage> max = Optional.fromNullable(CollectionUtils2.max(messages, TRoomMessage.orderByID));
        for (TRoomMessage latest : max.asSet()) {
            updateLastMessage(latest);
        }
    }

    @Override
    public final boolean isOwner(AccountId id) {
        return roomEntity.isOwner(id);
    }

    @Override
    public boolean addObserver(Observer<? super RoomChat> observer) {
        return observers.addObserver(observer);
    }

    @Override
    protected final ListenableFuture<Void> updateDeliveryStatus(final RoomMessageId messageId, final MessageDeliveryStatus status) {
        // Runs on serialExecutor after the superclass update completes, and passes its result
        // through unchanged.
        return Futures.transform(super.updateDeliveryStatus(messageId, status), new Function() {
            @Override
            public final Object apply(@Nonnull Object input) {
                Object result = input;
                // A read status moves the read pointer forward only, then resets the unread
                // counter to 0 and stores the room; a received status only moves the received
                // pointer forward.
                if (status == MessageDeliveryStatus.read) {
                    if (GeneralUtils.greaterThan(messageId, roomEntity.getLastReadMessageID())) {
                        roomEntity.setLastReadMessageID(messageId);
                    }
                    updateUnreadCounter(0);
                } else if (status == MessageDeliveryStatus.received) {
                    if (GeneralUtils.greaterThan(messageId, roomEntity.getLastReceivedMessageID())) {
                        roomEntity.setLastReceivedMessageID(messageId);
                    }
                }

                return result;
            }
        }, serialExecutor);
    }

    @Override
    public final void removeListener(QueueListener listener) {
        viewListeners.remove(listener);
    }

    @Override
    public final void removeMessageCallback(Callback listener) {
        deliveryListeners.remove(listener);
    }

    @Override
    public final void removeMessageListener(RoomMessageListener2 listener) {
        messageListeners.remove(listener);
    }

    @Override
    protected final void onMessageReceived(RoomMessage message) {
        for (RoomMessageListener2 listener : messageListeners) {
            listener.onMessage(this, message);
        }
    }

    public final void updateLastMessage(TRoomMessage message) {
        Optional<TRoomMessage> lastMessage = Optional.fromNullable(roomEntity.getLastMessage());
        // Replaces only when nothing is stored or the new ID is strictly larger: with 5 stored, 7
        // replaces it, while 5 or 3 keep it and skip the store write.
        if (!lastMessage.isPresent() || GeneralUtils.lessThan(lastMessage.get().getID(), message.getID())) {
            roomEntity.setLastMessage(message);

            roomStore.putRooms(Collections.singleton(roomEntity));
        }
    }

    @Override
    protected final void onRoomSwitched(AccountId previousRecipient, RoomMessageId previousLastRead) {
        super.onRoomSwitched(previousRecipient, previousLastRead);

        // The first message ID is taken again from the list on every switch, and becomes null when
        // the list has no raw message; the unread count goes to 0.
        Optional<TRoomMessage> firstMessage = getFirstRawMessage();

        updateFirstMessageID(firstMessage.transform(TRoomMessage.getID));
        updateUnreadCounter(0);
    }

    /** True while the room holds no message (OutgoingQueue's name). */
    @Override
    public final boolean isRunning() {
        return getItemCount() == 0;
    }

    /** Rooms send no typing notices. */
    @Override
    public final void resume() {
    }

    @Override
    public final boolean isAdmin(AccountId id) {
        return roomEntity.isAdmin(id);
    }

    @Override
    public final void markLastMessageRead() {
        // Queued on serialExecutor behind any pending status or delivery work for this room.
        serialExecutor.execute(new Runnable() {
            @Override
            public final void run () {
                // size() is the stored unread counter, so nothing happens when it is 0. Otherwise
                // the message from peek, the newer of stored and listed, is marked read and the
                // counter is reset.
                if (size() > 0) {
                    Optional<? extends RoomMessage> message = peek();

                    for (RoomMessage msg : message.asSet()) {
                        ChatRoom.super.markRead(msg.getID());
                        updateUnreadCounter(0);
                    }
                }
            }
        });
    }

    @Override
    public int compareTo(@Nonnull RoomChat another) {
        // The arguments are reversed so rooms sort with the newest last event first;
        // ObjectUtils.compare treats null as smallest, so rooms without a last event sort after
        // all others.
        return ObjectUtils.compare(another.getLastEvent(), roomEntity.getLastEvent());
    }

    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }
        // Equality is by room ID against any RoomChat, which matches hashCode, built from the same
        // ID.
        if (another instanceof RoomChat) {
            RoomChat room = (RoomChat) another;
            return ObjectHelper.equal(room.getID(), roomEntity.getID());
        }

        return false;
    }

    @Override
    public final Optional<RoomMessage> peek() {
        Optional<RoomMessage> mapped;

        // Prefers the list's newest message when its ID is at least the stored last message's.
        // With 20 stored, a list entry of 20 or 22 is returned as is, while 18 or none returns the
        // stored message converted by toProxy. Without a stored last message, the list alone
        // decides.
        Optional<TRoomMessage> raw = Optional.fromNullable(roomEntity.getLastMessage());
        if (raw.isPresent()) {
            Optional<RoomMessage> fromList = super.peek();
            if (fromList.isPresent() && GeneralUtils.greaterOrEqual(fromList.get().getID(), raw.get().getID())) {
                mapped = fromList;
            } else {
                mapped = raw.transform(toProxy);
            }
        } else {
            mapped = super.peek();
        }

        return mapped;
    }

    @Override
    public final int size() {
        // The unread counter, 0 when unset; intValue keeps only the low 32 bits of larger values.
        Long value = roomEntity.getUnreadCounter();
        return value == null ? 0 : value.intValue();
    }

    @Override
    public FlakeId getID() {
        return roomEntity.getID();
    }

    @Override
    public final String getName() {
        return roomEntity.getName();
    }

    @Override
    public int hashCode() {
        return roomEntity.getID().hashCode();
    }

    @Override
    public final Optional<FlakeId> getAvatarId() {
        return Optional.fromNullable(roomEntity.getAvatarID());
    }

    @Override
    public final Timestamp getLastEvent() {
        return roomEntity.getLastEvent();
    }

    @Override
    public final Timestamp getCreated() {
        return roomEntity.getCreated();
    }

    @Override
    public final boolean isBlocked() {
        return roomEntity.getConversationStatus() == ConversationStatus.blocked;
    }

    @Override
    public final boolean isMuted() {
        return roomEntity.getConversationStatus() == ConversationStatus.muted;
    }

    @Override
    public final ListenableFuture<Set<TAccount>> loadMembers() {
        Set<AccountId> members = roomEntity.getAllMembers();

        Set<AccountId> missed = new HashSet<AccountId>();
        Set<TAccount> found = new HashSet<TAccount>();
        // Accounts already known to accountController are used as they are; only the missing IDs
        // are loaded.
        for (AccountId member : members) {
            TAccountFull account = accountController.getAccount(member);
            if (null == account) {
                missed.add(member);
            } else {
                found.add(account);
            }
        }

        // With nothing missing the result is ready at once. Otherwise MemberSetMerger puts the
        // cached accounts first and the loaded ones after, in an immutable set that drops
        // duplicates.
        return missed.isEmpty() ? Futures.<Set<TAccount>>immediateFuture(found) :
                Futures.transform(accountController.loadAccounts(missed),
                        FunctionCombinators.bindFirst(merger, found));
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final AccountId getOwner() {
        return roomEntity.getOwner();
    }

    @Override
    public final Set<AccountId> getAllMembers() {
        return roomEntity.getAllMembers();
    }

    @Override
    public boolean removeObserver(Observer<? super RoomChat> observer) {
        return observers.removeObserver(observer);
    }

    @Override
    public final ListenableFuture<Void> fetchNewer() {
        Function<Object, ListenableFuture<Void>> loader = new Function<Object, ListenableFuture<Void>>() {
            @Override
            public final ListenableFuture<Void> apply(@Nullable Object input) {
                return ChatRoom.super.fetchNewer();
            }
        };
        // Waits for the initial refresh and runs on serialExecutor; dereference flattens the
        // nested future, so callers get the completion of the superclass fetch itself.
        return Futures.dereference(Futures.transform(loadFuture, loader, serialExecutor));
    }

    @Override
    public final RoomChatOperations getEditor() {
        return editor;
    }

    @Override
    public final ListenableFuture<Void> fetchOlder() {
        Function<Object, ListenableFuture<Void>> historyLoader = new Function<Object, ListenableFuture<Void>>() {
            @Override
            public final ListenableFuture<Void> apply(@Nullable Object input) {
                return ChatRoom.super.fetchOlder();
            }
        };
        // Same ordering as fetchNewer: after loadFuture completes, on serialExecutor.
        return Futures.dereference(Futures.transform(loadFuture, historyLoader, serialExecutor));
    }

    @Override
    public String toString() {
        return ObjectHelper.toStringHelper(this)
                .add("id", roomEntity.getID())
                .add("title", roomEntity.getName())
                .add("muted", this.isMuted())
                .toString();
    }

    @Override
    protected final void onHistoryCleared() {
        // Listeners are told only that state changed, not which messages went away.
        for (QueueListener listener : viewListeners) {
            listener.onStateChanged();
        }
    }

    @Override
    protected final RoomMessageId getFallbackId() {
        // The stored last message ID; null when the room has no message yet, so the first page is
        // the newest messages the server has.
        for (TRoomMessage msg : Optional.fromNullable(roomEntity.getLastMessage()).asSet()) {
            return msg.getID();
        }
        return null;
    }

    public final void restoreLocalMessages() {
        // Runs only when a first message ID is stored, and waits for loadFuture; a failure is
        // logged rather than passed on.
        for (final RoomMessageId fromId : Optional.fromNullable(roomEntity.getFirstMessageID()).asSet()) {
            Futures.addCallback(loadFuture, new FutureCallback() {
                @Override
                public final void onSuccess(@Nullable Object input) {
                    messageList.restoreMessages();
                }

                @Override
                public final void onFailure(Throwable error) {
                    log.error("failed to restore local stored messages. {}", GeneralUtils.describeThrowable(error));
                }
            });
        }
    }

    /**
     * Reconciles the record's stored last message with the list's last message, once from the
     * constructor and again on every roomEntity update.
     */
    final class RestoreObserver implements Observer {
        public final void refresh() {
            restoreLocalMessages();
            Optional<TRoomMessage> recvMessage = messageList.getLastMessage();
            Optional<TRoomMessage> dbMessage = Optional.fromNullable(roomEntity.getLastMessage());

            // With both present: a stored message with the higher ID is acknowledged as received
            // (stored 30, list 25); otherwise the list's message is offered as last message
            // (stored 25, list 30), and equal IDs leave the record as it is. With one present, a
            // stored one is acknowledged and a listed one is offered.
            if (OptionalUtils.zipOptionals(dbMessage, recvMessage).isPresent()) {
                if (GeneralUtils.greaterThan(dbMessage.get().getID(), recvMessage.get().getID())) {
                    acknowledgeReceived(Collections.singleton(dbMessage.get()));
                } else {
                    updateLastMessage(recvMessage.get());
                }
            } else {
                for (TRoomMessage msg : dbMessage.asSet()) {
                    acknowledgeReceived(Collections.singleton(msg));
                }
                for (TRoomMessage msg : recvMessage.asSet()) {
                    updateLastMessage(msg);
                }
            }
        }

        @Override
        public final void handleUpdate(Object sender) {
            refresh();
        }
    }

    /**
     * Runs the same reconcile as RestoreObserver.refresh, without restoring local messages, when
     * the initial list refresh completes; returning chat makes loadFuture yield this room.
     */
    final class RefreshFunction implements Function {
        private final RoomChat chat;

        public RefreshFunction(RoomChat chat) {
            this.chat = chat;
        }

        @Override
        public final Object apply(@Nonnull Object input) {
            Optional<TRoomMessage> recvMessage = messageList.getLastMessage();
            Optional<TRoomMessage> dbMessage = Optional.fromNullable(roomEntity.getLastMessage());

            if (OptionalUtils.zipOptionals(dbMessage, recvMessage).isPresent()) {
                if (GeneralUtils.greaterThan(dbMessage.get().getID(), recvMessage.get().getID())) {
                    acknowledgeReceived(Collections.singleton(dbMessage.get()));
                } else {
                    updateLastMessage(recvMessage.get());
                }
            } else {
                for (TRoomMessage msg : dbMessage.asSet()) {
                    acknowledgeReceived(Collections.singleton(msg));
                }
                for (TRoomMessage msg : recvMessage.asSet()) {
                    updateLastMessage(msg);
                }
            }

            return chat;
        }
    }

    /**
     * Each edit sends a TRoom holding only the room ID and the changed fields, and merges that
     * same partial TRoom into the live record afterwards.
     */
    final class RoomEditor implements RoomChatOperations {
        private final Function<FlakeId, ListenableFuture<Void>> avatarUpdater;

        private RoomEditor() {
             this.avatarUpdater = new AvatarFunction();
        }

        /**
         * mergeRoom is chained after updateRoom's future, so roomEntity and roomStore change only
         * once the server update has completed.
         */
        private ListenableFuture<Void> saveRoom(final TRoom room) {
            Function<Void, Void> updateMerger = new Function<Void, Void>() {
                @Override
                public Void apply(Void input) {
                    mergeRoom(room);
                    return input;
                }
            };

            return Futures.transform(groupChatsApi.updateRoom(room), updateMerger);
        }

        @Override
        public final ListenableFuture<Void> setAvatar(UploadSource source) {
            // Uploads first, then sets the returned avatar ID through the FlakeId overload;
            // dereference flattens the future of a future into one.
            return Futures.dereference(Futures.transform(
                    avatarRepository.uploadRoomAvatar(source, roomEntity.getID()),
                    avatarUpdater));
        }

        @Override
        public final ListenableFuture<Void> setAvatar(FlakeId avatarId) {
            TRoom input = new TRoom();

            input.setID(roomEntity.getID());
            input.setAvatarID(avatarId);
            input.setAvatarChanged(true);

            return saveRoom(input);
        }

        @Override
        public final ListenableFuture<Void> setName(String name) {
            TRoom input = new TRoom();

            input.setID(roomEntity.getID());
            input.setName(name);

            return saveRoom(input);
        }

        @Override
        public final ListenableFuture<Void> removeMembers(Set<AccountId> users) {
            TRoom input = new TRoom();

            input.setID(roomEntity.getID());
            input.setDeletedMembers(users);

            return saveRoom(input);
        }

        @Override
        public final ListenableFuture<Void> setRole(Set<AccountId> users, TRoom.Role role) {
            TRoom input = new TRoom();

            input.setID(roomEntity.getID());
            input.setRoleForUsers(users, role);

            return saveRoom(input);
        }

        @Override
        public final ListenableFuture<Void> setMembers(Set<AccountId> members) {
            TRoom input = new TRoom();

            input.setID(roomEntity.getID());
            input.setMembers(members);

            return saveRoom(input);
        }

        /**
         * Casts the uploaded avatar ID and starts the room update for it; the future it returns is
         * nested inside the upload's.
         */
        final class AvatarFunction implements Function {
            private AvatarFunction() {}

            @Override
            public final Object apply(Object input) {
                FlakeId avatarId = (FlakeId) input;

                return setAvatar(avatarId);
            }
        }
    }

    /**
     * Joins two account collections in order into an ImmutableSet, so an account present in both
     * appears once.
     */
    static final class MemberSetMerger implements BinaryFunction {
        @Override
        public final Object apply2(Object input1, Object input2) {
            @SuppressWarnings("unchecked")
            Iterable<TAccount> first = (Iterable<TAccount>) input1;
            @SuppressWarnings("unchecked")
            Iterable<TAccount> second = (Iterable<TAccount>) input2;

            return ImmutableSet.copyOf(CollectionUtils.concat(first, second));
        }
    }
}
