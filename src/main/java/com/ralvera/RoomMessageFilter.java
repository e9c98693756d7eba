/*
 * Helpers for room messages. isOwnMessage, also offered as ownMessagePredicate, picks out the
 * user's messages by comparing the sender with accountInfo.getOrganization(), and mediaItemType
 * maps a media item's source to a message data type. The class also keeps the server clock and a
 * generator for local ids.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import com.google.common.base.Predicate;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.core.struct.TRoomMessageData;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

final public class RoomMessageFilter
{
	public final UserAccountHolder accountInfo;
	final ServerClock serverClock;
	final Supplier<String> localIdGenerator = new IdGenerator("muc", 16);
	public final Predicate<TRoomMessage> ownMessagePredicate = new Predicate<TRoomMessage>()
	{
		@Override
		public final boolean apply(@Nullable TRoomMessage message)
		{
			return isOwnMessage(message);
		}
	};

	public RoomMessageFilter(final ServerClock serverClock, final UserAccountHolder accountInfo)
	{
		this.accountInfo = Preconditions.checkNotNull(accountInfo);
		this.serverClock = Preconditions.checkNotNull(serverClock);
	}

	/**
	 * YOUTUBE maps to youtube and MOVIE to wiper_film; any other source throws the unsupported
	 * exception.
	 */
	static TRoomMessageData.Type mediaItemType(MediaItem item) {
		final TRoomMessageData.Type type;
		switch (item.getSource()) {
			case YOUTUBE:
				type = TRoomMessageData.Type.youtube;
				break;
			case MOVIE:
				type = TRoomMessageData.Type.wiper_film;
				break;
			default:
				throw Exceptions.unsupported("unknown media format");
		}
		return type;
	}

	public final boolean isOwnMessage(final TRoomMessage message)
	{
		// ObjectUtils.equals is null-safe: a sender and organization that are both null count as a
		// match.
		return ObjectUtils.equals(message.getFrom(), this.accountInfo.getOrganization());
	}
}
