/*
 * Completes a locally built room message with the server's answer. apply writes the result's ID
 * and creation time into the same message instance and returns it, so every holder of that message
 * sees the new values.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.core.struct.TRoomMessage;

final class FillSentMessageFunction implements Function<SendMessage.SendMessageResult, TRoomMessage>
{
	final WiperApiProvider provider;
	final TRoomMessage message;

	FillSentMessageFunction(final WiperApiProvider provider, final TRoomMessage message)
	{
		this.provider = provider;
		this.message = message;
	}

	@Override
	public final TRoomMessage apply(SendMessage.SendMessageResult input)
	{
		this.message.setID(input.getResult().getID());
		this.message.setCreated(input.getResult().getCreatedAt());
		return this.message;
	}
}
