package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.db.persister.RoomLastEventPersister;
import com.ralvera.core.db.persister.RoomMessageIDPersister;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.utils.observers.Observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * What this client keeps of one group chat: the room as the server describes it (TRoom: name,
 * avatar, roles, revision) plus the local state of the conversation: mute/block status, unread
 * counter, first and last message, and the last message ids this user received and read.
 *
 * <p>The sync builds partial states (only the room id and the fields one part of the server's
 * answer carries) and merges them into the stored one with {@link #merge}; merging changes the
 * stored instance in place and tells its observers (the room's chat), so a chat always sees the
 * state the store holds.
 */
@DatabaseTable(tableName = "room_state")
public class RoomState extends TRoom implements Identifiable<FlakeId> {

    public static final Function<RoomState, FlakeId> getID = new Function<RoomState, FlakeId>() {
        @Override
        public FlakeId apply(@Nonnull final RoomState input) {
            return input.getID();
        }
    };

    /** Room-list revision of the state; null while unknown. */
    public static final Function<RoomState, Long> getRevision = new Function<RoomState, Long>() {
        @Override
        public Long apply(@Nonnull final RoomState input) {
            return input.getMetaInfoRevision();
        }
    };

    public static final Function<RoomState, Optional<TRoomMessage>> getLastMessage = new Function<RoomState, Optional<TRoomMessage>>() {
        @Override
        public Optional<TRoomMessage> apply(@Nonnull final RoomState input) {
            return Optional.fromNullable(input.getLastMessage());
        }
    };

    /** Full state of a room the server sent (created, joined, sync's updated rooms). */
    public static final Function<TRoom, RoomState> promote = new Function<TRoom, RoomState>() {
        @Override
        public RoomState apply(@Nonnull final TRoom room) {
            final RoomState state = new RoomState(room.getID());
            state.setName(room.getName());
            state.setAvatarID(room.getAvatarID());
            // a full room carries its avatar, also when it has none
            state.setAvatarChanged(true);
            state.setCreated(room.getCreated());
            state.setUpdated(room.getUpdated());
            state.setMetaInfoRevision(room.getMetaInfoRevision());
            state.setUsers(room.getUsers());
            return state;
        }
    };

    /** Partial state: the room is muted for this user. */
    public static final Function<FlakeId, RoomState> updateMuteState = new Function<FlakeId, RoomState>() {
        @Override
        public RoomState apply(@Nonnull final FlakeId roomId) {
            final RoomState state = new RoomState(roomId);
            state.conversationStatus = ConversationStatus.muted;
            return state;
        }
    };

    /** Partial state: the room's newest message and its first message. */
    public static final Function<RoomRecent, RoomState> recentMessageUpdate = new Function<RoomRecent, RoomState>() {
        @Override
        public RoomState apply(@Nonnull final RoomRecent recent) {
            final RoomState state = new RoomState(recent.roomId);
            state.lastMessage = recent.message;
            state.firstMessageID = recent.firstMessageId;
            return state;
        }
    };

    /** Partial state: the number of messages this user has not read. */
    public static final Function<RoomUnread, RoomState> unreadMessageUpdate = new Function<RoomUnread, RoomState>() {
        @Override
        public RoomState apply(@Nonnull final RoomUnread unread) {
            final RoomState state = new RoomState(unread.roomId);
            state.unreadCounter = Long.valueOf(unread.count);
            return state;
        }
    };

    /** Partial state: the last messages this user received and read. */
    public static final Function<RoomLastReadInfo, RoomState> lastReadInfoUpdate = new Function<RoomLastReadInfo, RoomState>() {
        @Override
        public RoomState apply(@Nonnull final RoomLastReadInfo info) {
            final RoomState state = new RoomState(info.roomId);
            state.lastReadMessageID = info.lastReadMessageId;
            state.lastReceivedMessageID = info.lastReceivedMessageId;
            return state;
        }
    };

    /** Merges the second state (newer, maybe partial) into the first and returns the first. */
    public static final BinaryFunction<RoomState, RoomState, RoomState> merge = new BinaryFunction<RoomState, RoomState, RoomState>() {
        @Override
        public RoomState apply2(final RoomState current, final RoomState update) {
            return current.mergeState(update);
        }
    };

    @DatabaseField(columnName = "conversation_status", dataType = DataType.ENUM_STRING)
    private ConversationStatus conversationStatus;

    @DatabaseField(columnName = "unread_counter")
    private Long unreadCounter;

    @DatabaseField(columnName = "first_message_id", persisterClass = RoomMessageIDPersister.class)
    private RoomMessageId firstMessageID;

    @DatabaseField(columnName = "last_message", persisterClass = RoomLastEventPersister.class)
    private TRoomMessage lastMessage;

    @DatabaseField(columnName = "last_received_message_id", persisterClass = RoomMessageIDPersister.class)
    private RoomMessageId lastReceivedMessageID;

    @DatabaseField(columnName = "last_read_message_id", persisterClass = RoomMessageIDPersister.class)
    private RoomMessageId lastReadMessageID;

    private final transient Set<Observer<? super RoomState>> observers = new CopyOnWriteArraySet<Observer<? super RoomState>>();

    /** For ORMLite. */
    RoomState() {
    }

    public RoomState(final FlakeId roomId) {
        setID(Preconditions.checkNotNull(roomId));
    }

    /**
     * Takes the known fields of the update: the room's own fields as TRoom merges them, the
     * status, counter and first message when the update has them, the last message when it is
     * newer, the last received/read ids when they are further on. Tells the observers.
     */
    public final RoomState mergeState(final RoomState update) {
        if (update != this) {
            mergeUpdate(update);
            // blocking is this client's own: the server's mute state does not replace it
            if (conversationStatus != ConversationStatus.blocked) {
                conversationStatus = MergeUtils.mergeValue(conversationStatus, update.conversationStatus);
            }
            unreadCounter = MergeUtils.mergeValue(unreadCounter, update.unreadCounter);
            firstMessageID = MergeUtils.mergeValue(firstMessageID, update.firstMessageID);
            if (update.lastMessage != null && (lastMessage == null
                    || GeneralUtils.lessThan(lastMessage.getID(), update.lastMessage.getID()))) {
                lastMessage = update.lastMessage;
            }
            if (GeneralUtils.lessThan(lastReceivedMessageID, update.lastReceivedMessageID)) {
                lastReceivedMessageID = update.lastReceivedMessageID;
            }
            if (GeneralUtils.lessThan(lastReadMessageID, update.lastReadMessageID)) {
                lastReadMessageID = update.lastReadMessageID;
            }
        }
        notifyObservers();
        return this;
    }

    /** Owner, admins and members. */
    public final Set<AccountId> getAllMembers() {
        return ImmutableSet.copyOf(getUsers().keySet());
    }

    public final boolean isOwner(final AccountId id) {
        return getRoleForUser(id) == Role.owner;
    }

    public final boolean isAdmin(final AccountId id) {
        return getRoleForUser(id) == Role.admin;
    }

    public final boolean isMember(final AccountId id) {
        return getUsers().containsKey(id);
    }

    /** Time of the last message, else of the last change of the room, else of its creation. */
    public final Timestamp getLastEvent() {
        if (lastMessage != null && lastMessage.getCreated() != null) {
            return lastMessage.getCreated();
        }
        return getUpdated() != null ? getUpdated() : getCreated();
    }

    public final ConversationStatus getConversationStatus() {
        return conversationStatus == null ? ConversationStatus.normal : conversationStatus;
    }

    public final void setConversationStatus(final ConversationStatus status) {
        this.conversationStatus = status;
        notifyObservers();
    }

    public final Long getUnreadCounter() {
        return unreadCounter;
    }

    public final void setUnreadCounter(final long count) {
        this.unreadCounter = Long.valueOf(count);
    }

    public final RoomMessageId getFirstMessageID() {
        return firstMessageID;
    }

    public final void setFirstMessageID(final RoomMessageId id) {
        this.firstMessageID = id;
    }

    public final TRoomMessage getLastMessage() {
        return lastMessage;
    }

    public final void setLastMessage(final TRoomMessage message) {
        this.lastMessage = message;
    }

    public final RoomMessageId getLastReceivedMessageID() {
        return lastReceivedMessageID;
    }

    public final void setLastReceivedMessageID(final RoomMessageId id) {
        this.lastReceivedMessageID = id;
    }

    public final RoomMessageId getLastReadMessageID() {
        return lastReadMessageID;
    }

    public final void setLastReadMessageID(final RoomMessageId id) {
        this.lastReadMessageID = id;
    }

    public final boolean addObserver(final Observer<? super RoomState> observer) {
        return observers.add(observer);
    }

    public final boolean removeObserver(final Observer<? super RoomState> observer) {
        return observers.remove(observer);
    }

    public final void notifyObservers() {
        for (final Observer<? super RoomState> observer : observers) {
            observer.handleUpdate(this);
        }
    }

    @Override
    public String toString() {
        return "RoomState(id=" + getID() + ", name=" + getName() + ", status=" + conversationStatus
                + ", unread=" + unreadCounter + ", first=" + firstMessageID + ", last="
                + (lastMessage == null ? null : lastMessage.getID()) + ", received=" + lastReceivedMessageID
                + ", read=" + lastReadMessageID + ")";
    }
}
