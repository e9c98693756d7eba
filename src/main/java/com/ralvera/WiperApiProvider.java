package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TRoom;

import java.util.Set;

/**
 * The server's group-chat commands (room and room_message controllers) over the client's API
 * connection.
 */
final public class WiperApiProvider
{
	final public WiperClientApi session;
	/**
	 * Discards the command result, always yielding the null Void.
	 */
	public static final Function<Object, Void> toVoid = new Function<Object, Void>()
	{
		@Override
		public final Void apply(final Object arg)
		{
			return GeneralUtils.nullVoid;
		}
	};

	private WiperApiProvider(final WiperClientApi session)
	{
		this.session = session;
	}

	public static WiperApiProvider create(final WiperClientApi session)
	{
		return new WiperApiProvider(session);
	}

	public final WiperApiConnection getConnection()
	{
		return this.session.getWiperApiConnection();
	}

	/** Creates a room; the current user becomes its owner. The result is the room the server made. */
	public final ListenableFuture<TRoom> createRoom(final String name, final FlakeId avatarId,
			final Set<AccountId> admins, final Set<AccountId> members)
	{
		return Futures.transform(getConnection().executeRequest(new CreateRoom.Request(name, avatarId, admins, members)),
				CreateRoom.Result.getRoom);
	}

	/** Changes the room's name, avatar or roles: the fields the partial room carries. */
	public final ListenableFuture<Void> updateRoom(final TRoom update)
	{
		return Futures.transform(getConnection().executeRequest(new UpdateRoomMessages.UpdateRoomRequest(update)),
				toVoid);
	}

	/** Mutes or unmutes the room for the current user. */
	public final ListenableFuture<Void> muteRoom(final FlakeId roomId, final boolean muted)
	{
		return Futures.transform(getConnection().executeRequest(new MuteRoomMessages.MuteRoomRequest(roomId, muted)),
				toVoid);
	}

	/** The current user leaves the room. */
	public final ListenableFuture<Void> leaveRoom(final FlakeId roomId)
	{
		return Futures.transform(getConnection().executeRequest(new LeaveRoomMessages.LeaveRoomRequest(roomId)),
				toVoid);
	}
}
