/*
 * Raw Guava function: casts each input to TRoom and maps it through AccountStore2.mapRoom with
 * this store; any other input type throws ClassCastException.
 */
package com.ralvera;

import com.ralvera.core.struct.TRoom;
import com.google.common.base.Function;

public final class RoomMappingFunction implements Function
{
	final AccountStore2 accountStore;

	public RoomMappingFunction(final AccountStore2 accountStore)
	{
		this.accountStore = accountStore;
	}

	@Override
	public final Object apply(final Object input)
	{
		final TRoom room = (TRoom) input;
		return AccountStore2.mapRoom(this.accountStore, room);
	}
}
