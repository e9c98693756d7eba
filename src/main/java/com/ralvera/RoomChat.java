package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TRoom;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A group conversation with paged messages, an outgoing queue and a room id.
 */
public interface RoomChat extends PagedIterable<RoomMessage, RoomChat>, OutgoingQueue<RoomMessage>, Conversation, Identifiable<RoomRef>, Comparable<RoomChat>
{
	Function<RoomChat, RoomRef> roomIdFunction = new Function<RoomChat, RoomRef>() {
		@Override
		public final RoomRef apply(@Nonnull RoomChat input) {
			// Casts the id; use optionalIdFunction when a room may have no id yet.
			return (RoomRef) input.getID();
		}
	};
	Function<RoomChat, Optional<RoomRef>> optionalIdFunction = new Function<RoomChat, Optional<RoomRef>>() {
		@Override
		public final Optional<RoomRef> apply(@Nonnull RoomChat input) {
			return input.findId();
		}
	};
	Function<? super RoomChat, ? extends ListenableFuture<Void>> updateFunction = new Function<RoomChat, ListenableFuture<Void>>() {
		@Override
		public final ListenableFuture<Void> apply(@Nonnull RoomChat input) {
			return input.update();
		}
	};
	Predicate<RoomChat> isMutedPredicate = new Predicate<RoomChat>() {
		@Override
		public final boolean apply(@Nonnull RoomChat input) {
			return input.isMuted();
		}
	};
	Predicate<RoomChat> isArchivedPredicate = new Predicate<RoomChat>() {
		@Override
		public final boolean apply(@Nonnull RoomChat input) {
			return input.isArchived();
		}
	};
	/**
	 * Matches rooms passing neither combined predicate, per the Predicates.b combination.
	 */
	Predicate<RoomChat> combinedPredicate = Predicates.not(Predicates.b(isMutedPredicate, isArchivedPredicate));

	ListenableFuture<Void> setConversationStatus(ConversationStatus status);
	RoomMessage getMessage(MessageRef messageId);
	RoomMessage getMessageByLocalId(String localId);
	void addListener(RoomMessageListener2 listener);
	void updateLastRead(UserRef accountId, MessageRef messageId);
	boolean hasMember(UserRef accountId);
	void removeListener(RoomMessageListener2 listener);
	boolean removeMember(UserRef accountId);
	String getName();
	Optional<RoomRef> findId();
	Timestamp getCreated();
	Timestamp getLastActivity();
	boolean isArchived();
	boolean isMuted();
	ListenableFuture<Set<TAccount>> getAccounts();
	UserRef getOwner();
	Set<UserRef> getMembers();
	ListenableFuture<Void> update();
	RoomChatOperations getOperations();

	interface RoomChatOperations
	{
		ListenableFuture<Void> setPicture(UploadSource source);
		ListenableFuture<Void> setRoomId(RoomRef id);
		ListenableFuture<Void> setTitle(String title);
		ListenableFuture<Void> addMembers(Set<UserRef> accountRefs);
		ListenableFuture<Void> addMembersWithRole(Set<UserRef> accountRefs, TRoom.Role role);
		ListenableFuture<Void> removeMembers(Set<UserRef> accountIDs);
	}
}
