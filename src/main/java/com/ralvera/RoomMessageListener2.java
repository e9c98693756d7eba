/*
 * Callback taking the room chat and message; RoomCache relays each call to every registered
 * listener.
 */
package com.ralvera;

import com.ralvera.client.groupchat.message.RoomMessage;

public interface RoomMessageListener2
{
    void onMessage(final RoomChat chat, final RoomMessage message);
}
