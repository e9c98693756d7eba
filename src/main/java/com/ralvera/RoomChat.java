package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TRoom;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A group conversation (room), the group counterpart of {@link Chat}: its messages, oldest first
 * (PagedIterable; getItemCount is the number of messages), its outgoing queue (OutgoingQueue:
 * send, drain wipes the conversation, markLastMessageRead marks the newest message read, size is the number of
 * unread messages), its history paging (SyncStatus, fetchOlder/fetchNewer), and the room itself:
 * name, avatar, roles and the user's mute/block status. Natural order: the room with the newest
 * event first.
 */
public interface RoomChat extends PagedIterable<RoomMessage, RoomChat>, OutgoingQueue<RoomMessage>, SyncStatus,
        Identifiable<FlakeId>, Comparable<RoomChat> {

    Function<RoomChat, FlakeId> roomIdFunction = new Function<RoomChat, FlakeId>() {
        @Override
        public final FlakeId apply(@Nonnull final RoomChat input) {
            return input.getID();
        }
    };
    Predicate<RoomChat> isMutedPredicate = new Predicate<RoomChat>() {
        @Override
        public final boolean apply(@Nonnull final RoomChat input) {
            return input.isMuted();
        }
    };
    Predicate<RoomChat> isBlockedPredicate = new Predicate<RoomChat>() {
        @Override
        public final boolean apply(@Nonnull final RoomChat input) {
            return input.isBlocked();
        }
    };
    /** Rooms the user hears from: neither muted nor blocked. */
    Predicate<RoomChat> combinedPredicate = Predicates.not(Predicates.or(isMutedPredicate, isBlockedPredicate));

    @Override
    FlakeId getID();

    String getName();

    Optional<FlakeId> getAvatarId();

    Timestamp getCreated();

    /** Time of the newest message (else of the room's last change). */
    Timestamp getLastEvent();

    AccountId getOwner();

    /** Owner, admins and members. */
    Set<AccountId> getAllMembers();

    boolean isOwner(AccountId accountId);

    boolean isAdmin(AccountId accountId);

    /** The accounts of the members, loading the ones not cached. */
    ListenableFuture<Set<TAccount>> loadMembers();

    boolean isMuted();

    boolean isBlocked();

    ListenableFuture<Void> setConversationStatus(ConversationStatus status);

    RoomMessage getMessage(RoomMessageId messageId);

    /** A message this client sent and the server has not confirmed yet. */
    RoomMessage getMessageByLocalId(String localId);

    void markRead(RoomMessageId messageId);

    void setDeliveryStatus(RoomMessageId messageId, MessageDeliveryStatus status);

    /** Hears of new and changed messages of this room. */
    void addMessageListener(RoomMessageListener2 listener);

    void removeMessageListener(RoomMessageListener2 listener);

    boolean hasOlder();

    boolean hasNewer();

    ListenableFuture<Void> fetchOlder();

    ListenableFuture<Void> fetchNewer();

    /** Changes of the room on the server; each completes when the server took it. */
    RoomChatOperations getEditor();

    interface RoomChatOperations {
        ListenableFuture<Void> setAvatar(UploadSource source);

        ListenableFuture<Void> setAvatar(FlakeId avatarId);

        ListenableFuture<Void> setName(String name);

        /** Adds the accounts as members. */
        ListenableFuture<Void> setMembers(Set<AccountId> accountIds);

        ListenableFuture<Void> setRole(Set<AccountId> accountIds, TRoom.Role role);

        ListenableFuture<Void> removeMembers(Set<AccountId> accountIds);
    }
}
