/*
 * Turns a room's service messages into display text, returning a ListenableFuture<String> because
 * account names may have to be looked up first. formatMessage checks the message is a service
 * message, picks a handler by payload type from the handlers map, and fails the future for any
 * unmapped type. Most handlers pick a "you" string when isIncoming is true and a "user" string
 * otherwise. Names are resolved through findAccount and accountDisplayName, gathered with
 * allAsList and passed in order as format arguments, with missing accounts shown as the
 * unknown-user text.
 */
package com.ralvera;

import org.apache.commons.lang3.StringUtils;
import com.google.common.util.concurrent.ListenableFuture;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.core.struct.TAccount;
import com.ralvera.core.struct.TRoom;
import com.ralvera.core.struct.TRoomMessageData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;

/** Formatting service messages of a room */
public final class RoomMessageFormatter {
	/**
	 * An incoming created message needs no lookup and resolves at once; otherwise the sender name
	 * and the room name become the two format arguments, in that order.
	 */
	private static final RoomMessageHandler createdHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			// trimToEmpty turns a null room name into an empty string, so the format argument is
			// never null.
			String roomName = StringUtils.trimToEmpty(roomMessage.getPayload().roomName);

			if (roomMessage.isIncoming()) {
				return Futures.immediateFuture(WiperApplication.getInstance().getResources().getString(R.string.group_service_message_you_created_group, roomName));
			}
			else {
				return Futures.transform(
						Futures.allAsList(getSenderName(client, roomMessage), Futures.immediateFuture(roomName)),
						FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_created_group));
			}
		}
	};

	private static final RoomMessageHandler avatarHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			if (roomMessage.isIncoming()) {
				return Futures.immediateFuture(WiperApplication.getInstance().getResources().getString(R.string.group_service_message_you_changed_group_avatar));
			}
			else {
				// Only the sender name is needed, so allAsList gets a one-element array.
				return Futures.transform(
						Futures.allAsList(new ListenableFuture[]{getSenderName(client, roomMessage)}),
						FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_changed_group_avatar));
			}
		}
	};

	private static final RoomMessageHandler nameHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			String roomName = StringUtils.trimToEmpty(roomMessage.getPayload().roomName);

			if (roomMessage.isIncoming()) {
				return Futures.immediateFuture(WiperApplication.getInstance().getResources().getString(R.string.group_service_message_you_changed_group_name, roomName));
			}
			else {
				return Futures.transform(
						Futures.allAsList(getSenderName(client, roomMessage), Futures.immediateFuture(roomName)),
						FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_changed_group_name));
			}
		}
	};

	/**
	 * Incoming: the single argument is the added member's name. Otherwise, if the added member is
	 * the current user, the argument is the sender's name; else both names are passed, sender
	 * first.
	 */
	private static final RoomMessageHandler addedHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			if (roomMessage.isIncoming()) {
				return Futures.transform(
						Futures.allAsList(Collections.singletonList(
								Futures.transform(client.accountManager.findAccount(roomMessage.getPayload().memberID), accountDisplayName))),
						FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_you_added_user));
			}
			else {
				// Added by some user

				if (ObjectUtils.equals(client.accountManager.accountHolder.getOrganization(), roomMessage.getPayload().memberID)) {
					return Futures.transform(
							Futures.allAsList(Collections.singletonList(getSenderName(client, roomMessage))),
							FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_added_you));
				}
				else {
					return Futures.transform(
							Futures.allAsList(ImmutableList.<ListenableFuture<String>>of(
									getSenderName(client, roomMessage),
									Futures.transform(client.accountManager.findAccount(roomMessage.getPayload().memberID), accountDisplayName))),
							FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_added_user));
				}
			}
		}
	};

	/**
	 * Incoming: a member who is the current user gets the fixed "left" text, any other member's
	 * name fills the "removed user" text. Not incoming: the author and member names are resolved
	 * and then compared as strings.
	 */
	private static final RoomMessageHandler leftHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			return roomMessage.isIncoming()
					? ObjectHelper.equal(roomMessage.getPayload().memberID, client.accountManager.accountHolder.getOrganization()) // Left by self
							? Futures.immediateFuture(WiperApplication.getInstance().getResources().getString(R.string.group_service_message_you_left_group))
							: Futures.transform(Futures.allAsList(new ListenableFuture[]{Futures.transform(client.accountManager.findAccount(roomMessage.getPayload().memberID), accountDisplayName)}),
									FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_you_removed_user))
					: Futures.transform(
							Futures.allAsList(getSenderName(client, roomMessage), Futures.transform(client.accountManager.findAccount(roomMessage.getPayload().memberID), accountDisplayName)),
							new Function<List<String>, String>() {
								@Override public String apply(@Nonnull List<String> input) {
									// The two futures above give sender then member, and the lines
									// below rely on that order.
									Checks.checkArgument(input.size() == 2);

									String userName = input.get(0);
									String removedName = input.get(1);

									// Names are compared, not IDs: author and member with the same
									// display name count as leaving, while two unknown accounts
									// both shown as the unknown-user text count as a removal.
									boolean left = isSameUser(userName, removedName);

									Resources res = WiperApplication.getInstance().getResources();

									return left
											? res.getString(R.string.group_service_message_user_left_group, userName)
											: res.getString(R.string.group_service_message_user_removed_user, userName, removedName);
								}
							});
		}
	};

	/**
	 * Role text comes from two maps keyed by the new role; a role missing from a map fails the
	 * future instead of producing text.
	 */
	private static final RoomMessageHandler roleHandler = new RoomMessageHandler() {
		private final ImmutableMap<TRoom.Role, Integer> youRoleNames = new ImmutableMap.Builder<TRoom.Role, Integer>()
				.put(TRoom.Role.admin, R.string.group_service_message_you_admin)
				.put(TRoom.Role.member, R.string.group_service_message_you_member)
				.put(TRoom.Role.owner, R.string.group_service_message_you_owner)
				.put(TRoom.Role.outcast, R.string.group_service_message_you_outcast).build();

		private final ImmutableMap<TRoom.Role, Integer> userRoleNames = new ImmutableMap.Builder<TRoom.Role, Integer>()
				.put(TRoom.Role.admin, R.string.group_service_message_user_admin)
				.put(TRoom.Role.member, R.string.group_service_message_user_member)
				.put(TRoom.Role.owner, R.string.group_service_message_user_owner)
				.put(TRoom.Role.outcast, R.string.group_service_message_user_outcast).build();

		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage message) {
			AccountId userAccount = message.getPayload().memberID;
			TRoom.Role memberRole = message.getPayload().memberRole;

			// The choice here rests on the member ID, not on isIncoming: a change to the current
			// user's own role uses the "you" text with no name lookup.
			if (ObjectHelper.equal(client.accountManager.accountHolder.getOrganization(), userAccount)) {
				Resources res = WiperApplication.getInstance().getResources();

				return youRoleNames.containsKey(memberRole)
						? Futures.immediateFuture(res.getString(youRoleNames.get(memberRole)))
						: Futures.<String>immediateFailedFuture(new IllegalArgumentException("Unsupported promoted message for role: " + memberRole));
			}
			else {
				ListenableFuture<List<String>> nameFuture = Futures.allAsList(new ListenableFuture[]{Futures.transform(client.accountManager.findAccount(userAccount), accountDisplayName)});

				// The looked-up member name is the only format argument of the role string.
				return userRoleNames.containsKey(memberRole)
						? Futures.transform(
								nameFuture,
								FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, userRoleNames.get(memberRole)))
						: Futures.<String>immediateFailedFuture(new IllegalArgumentException("Unsupported promoted message for role: " + memberRole));
			}
		}
	};

	private static final RoomMessageHandler wipedHandler = new RoomMessageHandler() {
		@Override public ListenableFuture<String> handle(WiperClient2 client, RoomMessage roomMessage) {
			if (roomMessage.isIncoming()) {
				return Futures.immediateFuture(WiperApplication.getInstance().getResources().getString(R.string.group_service_message_you_wiped_chat));
			}
			else {
				return Futures.transform(
						Futures.allAsList(new ListenableFuture[]{getSenderName(client, roomMessage)}),
						FunctionCombinators.deferredApply(AndroidHelpers.resourceFormatFunction, R.string.group_service_message_user_wiped_chat));
			}
		}
	};

	/**
	 * Maps an optional account to its name, or to the unknown-user text when absent; every name
	 * lookup in this class ends here.
	 */
	static final Function<Optional<TAccount>, String> accountDisplayName = new Function<Optional<TAccount>, String>() {
		@Override public String apply(@Nonnull Optional<TAccount> input) {
			return input.transform(AccountNames.accountNameFunction).or(getUnknownUserName());
		}
	};

	/**
	 * Seven payload types are handled; room_user_removed goes to leftHandler, which covers both
	 * leaving and removal.
	 */
	private static final ImmutableMap<TRoomMessageData.Type, RoomMessageHandler> handlers = new ImmutableMap.Builder<TRoomMessageData.Type, RoomMessageHandler>()
			.put(TRoomMessageData.Type.room_created, createdHandler)
			.put(TRoomMessageData.Type.room_avatar_changed, avatarHandler)
			.put(TRoomMessageData.Type.room_name_changed, nameHandler)
			.put(TRoomMessageData.Type.room_user_added, addedHandler)
			.put(TRoomMessageData.Type.room_user_removed, leftHandler)
			.put(TRoomMessageData.Type.room_user_updated, roleHandler)
			.put(TRoomMessageData.Type.conversation_wiped, wipedHandler)
			.build();

	interface RoomMessageHandler {
		/** Format the given service message of the room */
		ListenableFuture<String> handle(WiperClient2 client, RoomMessage message);
	}

	/**
	 * Resolves the message author, not the payload member, to a display name.
	 */
	public static ListenableFuture<String> getSenderName(WiperClient2 client, RoomMessage roomMessage) {
		return Futures.transform(
            client.accountManager.findAccount(roomMessage.getAuthor()),
            accountDisplayName);
	}

	/**
	 * True only when both names are equal, non-empty and not the unknown-user text, so two
	 * unresolved accounts never count as the same user.
	 */
	public static boolean isSameUser(String userName, String removedName) {
		return !TextUtils.isEmpty(userName) && TextUtils.equals(userName, removedName) && !TextUtils.equals(getUnknownUserName(), userName);
	}

	/** Format the given service message of the room */
	public static ListenableFuture<String> formatMessage(WiperClient2 client, RoomMessage message) {
		// Callers must pass only service messages; any other type is rejected by this check.
		Checks.checkArgument(message.getType() == RoomMessage.Type.service);

		TRoomMessageData.Type type = message.getPayload().type;

		// An unmapped payload type gives an already failed future rather than throwing, so callers
		// see the error through the future.
		return handlers.containsKey(type)
				? handlers.get(type).handle(client, message)
				: Futures.<String>immediateFailedFuture(new IllegalArgumentException("Don't know how to handle service item, type: " + type));
	}

	/**
	 * Read from the application resources each time it is needed.
	 */
	private static String getUnknownUserName() {
		return WiperApplication.getInstance().getResources().getString(R.string.unknown_user);
	}
}
