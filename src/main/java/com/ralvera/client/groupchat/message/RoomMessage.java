/*
 * Extends chat messages with group-room data: an optional attachment, location and media item, a
 * typed payload, a local id, a room id and a future for the send. Shared Guava functions and
 * predicates map messages to their attachment or payload type and select messages by attachment
 * presence or by service type.
 */
package com.ralvera.client.groupchat.message;

import com.google.common.base.Optional;
import com.ralvera.Attachment;
import com.ralvera.FlakeId;
import com.google.common.base.Function;
import com.ralvera.GeoLocation2;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Predicate;
import com.ralvera.OptionalUtils;
import com.google.common.base.Predicates;
import com.ralvera.RoomMessageId;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessageData;

import javax.annotation.Nonnull;

public interface RoomMessage extends ChatMessage<RoomMessageId>
{
	Function<RoomMessage, Optional<Attachment>> ATTACHMENT_FUNCTION = new Function<RoomMessage, Optional<Attachment>>()
	{
		@Override
		public final Optional<Attachment> apply(@Nonnull RoomMessage input)
		{
			return input.getAttachment();
		}
	};

	/**
	 * Accepts a message exactly when isPresentPredicate rejects the result of its getAttachment.
	 */
	Predicate<RoomMessage> ATTACHMENT_ABSENT_FILTER = Predicates.not(
			Predicates.compose(OptionalUtils.isPresentPredicate, ATTACHMENT_FUNCTION));

	/**
	 * Maps each message to its payload type, which is separate from the service or user Type that
	 * getType returns.
	 */
	Function<RoomMessage, TRoomMessageData.Type> TYPE_FUNCTION = new Function<RoomMessage, TRoomMessageData.Type>()
	{
		@Override
		public final TRoomMessageData.Type apply(@Nonnull RoomMessage input)
		{
			return input.getPayloadType();
		}
	};

	/**
	 * Compares with == because Type is an enum.
	 */
	Predicate<RoomMessage> SERVICE_FILTER = new Predicate<RoomMessage>()
	{
		@Override
		public final boolean apply(@Nonnull RoomMessage input)
		{
			return input.getType() == Type.service;
		}
	};



	enum Type
	{
		service,
		user
	}



	Optional<Attachment> getAttachment();

	Optional<GeoLocation2> getLocation();

	TRoomMessageData.Type getPayloadType();

	TRoomMessageData getPayload();

	/** The id this client gave the message when sending it (also before the server has it). */
	String getLocalID();

	ListenableFuture<Void> getSendFuture();

	Type getType();

	Optional<MediaItem> getMediaItem();

	/** The id of the message's room. */
	FlakeId getRoomID();
}
