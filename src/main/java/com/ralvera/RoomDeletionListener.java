/*
 * Callback taking the room chat and message; RoomCache relays each call to its deletion observers.
 */
package com.ralvera;

import com.ralvera.client.groupchat.message.RoomMessage;

public interface RoomDeletionListener
{
    void onDeleted(final RoomChat chat, final RoomMessage message);
}
