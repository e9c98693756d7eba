package com.ralvera;

import com.ralvera.core.struct.TAccountFull;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.protocol.event.room.RoomUpdatedEvent;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.utils.observers.Observer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The group chats (rooms) of the session: the persistent room states (RoomCache2), one ChatRoom
 * per room (RoomCache), their sync with the server (GroupChatsSyncAdapter, on every sync of the
 * API connection), the room receipts, and the server's room events (created, joined, updated,
 * messages added, wiped, receipts), which it applies to the rooms.
 */
public final class AccountStore2 implements Iterable<RoomChat>, Observable<AccountStore2> {
    private static final Logger logger = LoggerFactory.getLogger(AccountStore2.class);

    /** Told when the messages of a room were wiped (up to and including the given message). */
    public interface RoomListener {
        void onRoomWiped(RoomChat room, RoomMessageId messageId);
    }

    public final WiperApiProvider apiProvider;
    /** Sync state of the room list. */
    public final SyncStateHolder state = new SyncStateHolder();
    /** Wipe listeners. */
    public final Set<RoomListener> listeners = new CopyOnWriteArraySet<RoomListener>();

    final WiperClientApi api;
    final AccountManager2 accountManager;
    final RoomCache2 roomSource;
    final RoomCache rooms;
    final RoomReceiptsSyncManager receipts;
    final GroupChatsSyncAdapter syncAdapter;
    private final ObservableValue<AccountStore2> observers = ObservableValue.<AccountStore2>of(this);

    public AccountStore2(final WiperClientApi api, final AccountManager2 accountManager,
                         final AttachmentsManager attachments, final PlaylistService playlistService,
                         final UserAccountHolder accountHolder) {
        this.api = Preconditions.checkNotNull(api);
        this.accountManager = Preconditions.checkNotNull(accountManager);
        this.apiProvider = WiperApiProvider.create(api);
        this.roomSource = new RoomCache2(api.getClientStore());
        this.receipts = new RoomReceiptsSyncManager(api);
        final RoomMessageFilter messageFilter = new RoomMessageFilter(api.getServerClock(), accountHolder);
        this.syncAdapter = new GroupChatsSyncAdapter(api, roomSource, state);
        final RoomChatFactory factory = new RoomChatFactory(roomSource, apiProvider, messageFilter,
                accountManager, attachments, playlistService, receipts, api, syncAdapter);
        this.rooms = new RoomCache(factory, roomSource);
        this.rooms.addObserver(new Observer<RoomCache>() {
            @Override
            public void handleUpdate(final RoomCache value) {
                notifyObservers();
            }
        });

        api.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, syncAdapter);

        final EventListenerRegistry registry = api.getEventListenerRegistry();
        registry.addListener(Event.Type.RoomCreated.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                mapRoom(AccountStore2.this, ((RoomCreatedEvent) event).getNewRoom());
            }
        });
        registry.addListener(Event.Type.RoomJoined.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                onJoined(((RoomJoinedEvent) event).getRoomJoinedData());
            }
        });
        registry.addListener(Event.Type.RoomUpdated.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                onUpdated(((RoomUpdatedEvent) event).getRoomUpdates());
            }
        });
        final Observer<Event> messagesAdded = new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                final RoomMessageAddedEvent added = (RoomMessageAddedEvent) event;
                onMessages(added.getKey(), added.getNewMessages());
            }
        };
        registry.addListener(Event.Type.RoomMessageAdded.eventFilter(), messagesAdded);
        registry.addListener(Event.Type.RoomEventAdded.eventFilter(), messagesAdded);
        registry.addListener(Event.Type.RoomMessagesWiped.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                final RoomMessagesWipedEvent wiped = (RoomMessagesWipedEvent) event;
                onWiped(wiped.getKey(), wiped.getWipeEvent());
            }
        });
        registry.addListener(Event.Type.RoomMessageReceivedAll.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                final RoomMessageReceivedAllEvent all = (RoomMessageReceivedAllEvent) event;
                onDeliveryStatus(all.getKey(), all.getReceiptData().getMessageID(),
                        MessageDeliveryStatus.received);
            }
        });
        registry.addListener(Event.Type.RoomMessageReadAll.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                final RoomMessageReadAllEvent all = (RoomMessageReadAllEvent) event;
                onDeliveryStatus(all.getKey(), all.getReceiptData().getMessageID(),
                        MessageDeliveryStatus.read);
            }
        });
        registry.addListener(Event.Type.RoomMessageReceipts.eventFilter(), new Observer<Event>() {
            @Override
            public void handleUpdate(final Event event) {
                // per-member receipts: the message's own status follows the received_all /
                // read_all events below
                for (RoomMessageReceiptsEvent.RoomReceiptData data : ((RoomMessageReceiptsEvent) event).getRoomReceiptData()) {
                    logger.debug("room message receipts: {}", data);
                }
            }
        });
    }

    // --- lookups

    /** The room with that id, created from its stored state on first lookup. */
    public final Optional<RoomChat> findRoom(final FlakeId roomId) {
        return rooms.findRoom(roomId).transform(AS_ROOM_CHAT);
    }

    /** Finds a room of the session's store. */
    public static Function<AccountStore2, Optional<RoomChat>> roomFunction(final FlakeId roomId) {
        return new Function<AccountStore2, Optional<RoomChat>>() {
            @Override
            public Optional<RoomChat> apply(@Nonnull final AccountStore2 store) {
                return store.findRoom(roomId);
            }
        };
    }

    /**
     * Stores a room the server reported (created, joined, returned by create) and returns its
     * chat.
     */
    public static RoomChat mapRoom(final AccountStore2 store, final TRoom room) {
        final RoomState state = RoomState.promote.apply(room);
        final RoomState stored = store.roomSource.getRoom(state.getID());
        store.roomSource.putRooms(Collections.singleton(stored == null ? state : RoomState.merge.apply2(stored, state)));
        return store.findRoom(state.getID()).get();
    }

    /** All rooms of the store, in no particular order. */
    @Override
    public final Iterator<RoomChat> iterator() {
        final ImmutableList.Builder<RoomChat> result = ImmutableList.builder();
        for (final FlakeId id : roomSource.getRoomIds()) {
            result.addAll(findRoom(id).asSet());
        }
        return result.build().iterator();
    }

    /** Accounts of room members, from the account cache (null when not cached). */
    public final TAccountFull findAccount(final AccountId id) {
        return accountManager.getAccount(id);
    }

    /** Number of unread messages of the rooms that are neither muted nor blocked. */
    public final int getUnreadCount() {
        int count = 0;
        for (final RoomChat room : this) {
            if (!room.isMuted() && !room.isBlocked()) {
                count += room.size();
            }
        }
        return count;
    }

    // --- changes

    /** Creates a room on the server and stores it. */
    public final ListenableFuture<RoomChat> createRoom(final String name, final FlakeId avatarId,
                                                      final Set<AccountId> admins, final Set<AccountId> members) {
        return Futures.transform(apiProvider.createRoom(name, avatarId, admins, members), new Function<TRoom, RoomChat>() {
            @Override
            public RoomChat apply(@Nonnull final TRoom room) {
                return mapRoom(AccountStore2.this, room);
            }
        });
    }

    /** Leaves the room on the server, then forgets it here. */
    public final ListenableFuture<Void> leaveRoom(final RoomChat room) {
        return Futures.transform(apiProvider.leaveRoom(room.getID()), new Function<Void, Void>() {
            @Override
            public Void apply(final Void input) {
                remove(room);
                return input;
            }
        });
    }

    /** Forgets the room locally (state, chat and listeners). */
    public final void remove(final RoomChat room) {
        rooms.removeRoom(room);
    }

    /** Starts a sync of the room list with the server. */
    public final ListenableFuture<Boolean> sync() {
        return syncAdapter.sync();
    }

    // --- listeners

    /** Listens to new and updated messages of every room. */
    public final void addRoomListener(final RoomMessageListener2 listener) {
        rooms.messageObservers.add(listener);
    }

    public final void removeRoomListener(final RoomMessageListener2 listener) {
        rooms.messageObservers.remove(listener);
    }

    /** Listens to messages received (and so shown) in every room. */
    public final void addDeletionListener(final RoomDeletionListener listener) {
        rooms.deletionObservers.add(listener);
    }

    public final void removeDeletionListener(final RoomDeletionListener listener) {
        rooms.deletionObservers.remove(listener);
    }

    public final void addStateListener(final SyncState.StateListener listener) {
        state.addListener(listener);
    }

    public final void removeStateListener(final SyncState.StateListener listener) {
        state.removeListener(listener);
    }

    @Override
    public final boolean addObserver(final Observer<? super AccountStore2> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super AccountStore2> observer) {
        return observers.removeObserver(observer);
    }

    // --- server events

    final void onJoined(final RoomJoinedEvent.RoomJoinedData joined) {
        final RoomChat room = mapRoom(this, joined.getRoom());
        for (final RoomRecent recent : Optional.fromNullable(joined.getRecent()).asSet()) {
            roomSource.putRooms(Collections.singleton(RoomState.merge.apply2(
                    roomSource.getRoom(room.getID()), RoomState.recentMessageUpdate.apply(recent))));
        }
        if (joined.isMuted()) {
            room.setConversationStatus(ConversationStatus.muted);
        }
    }

    final void onUpdated(final TRoom update) {
        final Optional<ChatRoom> room = rooms.findRoom(update.getID());
        if (!room.isPresent()) {
            // a room this client does not know yet: the sync brings it in full
            sync();
            return;
        }
        final AccountId self = room.get().getSelfId();
        final Set<AccountId> removed = Optional.fromNullable(update.getDeletedMembers()).or(Collections.<AccountId>emptySet());
        if (self != null && removed.contains(self)) {
            remove(room.get());
        } else {
            room.get().mergeRoom(update);
        }
    }

    final void onMessages(final FlakeId roomId, final List<TRoomMessage> messages) {
        final Optional<ChatRoom> room = rooms.findRoom(roomId);
        if (room.isPresent()) {
            room.get().addMessagesAndNotify(Optional.fromNullable(messages).or(ImmutableList.<TRoomMessage>of()), true);
        } else {
            sync();
        }
    }

    final void onWiped(final FlakeId roomId, final TRoomMessage wipeEvent) {
        for (final ChatRoom room : rooms.findRoom(roomId).asSet()) {
            room.onWiped(wipeEvent);
            for (final RoomListener listener : listeners) {
                listener.onRoomWiped(room, wipeEvent.getID());
            }
        }
    }

    final void onDeliveryStatus(final FlakeId roomId, final RoomMessageId messageId,
                                final MessageDeliveryStatus status) {
        for (final ChatRoom room : rooms.findRoom(roomId).asSet()) {
            room.setDeliveryStatus(messageId, status);
        }
    }

    @Override
    public final String toString() {
        return "AccountStore2" + roomSource.getRoomIds();
    }

    private static final Function<ChatRoom, RoomChat> AS_ROOM_CHAT = new Function<ChatRoom, RoomChat>() {
        @Override
        public RoomChat apply(@Nonnull final ChatRoom input) {
            return input;
        }
    };
}
