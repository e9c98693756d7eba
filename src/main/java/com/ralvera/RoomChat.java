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
public interface RoomChat extends PagedIterable<RoomMessage, RoomChat>, OutgoingQueue<RoomMessage>, Conversation, Identifiable<FlakeId>, Comparable<RoomChat>
{
	Function<RoomChat, FlakeId> roomIdFunction = new Function<RoomChat, FlakeId>() {
		@Override
		public final FlakeId apply(@Nonnull RoomChat input) {
			// Casts the id; use optionalIdFunction when a room may have no id yet.
			return (FlakeId) input.getID();
		}
	};
	Function<RoomChat, Optional<FlakeId>> optionalIdFunction = new Function<RoomChat, Optional<FlakeId>>() {
		@Override
		public final Optional<FlakeId> apply(@Nonnull RoomChat input) {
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
	void updateLastRead(AccountId accountId, MessageRef messageId);
	boolean hasMember(AccountId accountId);
	void removeListener(RoomMessageListener2 listener);
	boolean removeMember(AccountId accountId);
	String getName();
	Optional<FlakeId> findId();
	Timestamp getCreated();
	Timestamp getLastActivity();
	boolean isArchived();
	boolean isMuted();
	ListenableFuture<Set<TAccount>> getAccounts();
	AccountId getOwner();
	Set<AccountId> getMembers();
	ListenableFuture<Void> update();
	RoomChatOperations getOperations();

	interface RoomChatOperations
	{
		ListenableFuture<Void> setPicture(UploadSource source);
		ListenableFuture<Void> setRoomId(FlakeId id);
		ListenableFuture<Void> setTitle(String title);
		ListenableFuture<Void> addMembers(Set<AccountId> accountRefs);
		ListenableFuture<Void> addMembersWithRole(Set<AccountId> accountRefs, TRoom.Role role);
		ListenableFuture<Void> removeMembers(Set<AccountId> accountIDs);
	}
}
