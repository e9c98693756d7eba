/*
 * Stores a TRoomMessage as JSON text in a long-string column, through the plain-class form of
 * JSONPersister and one shared instance.
 */
package com.ralvera.core.db.persister;

import com.ralvera.core.struct.TRoomMessage;

public final class RoomLastEventPersister extends JSONPersister {

    private static final RoomLastEventPersister INSTANCE = new RoomLastEventPersister();

    private RoomLastEventPersister() {
        super(TRoomMessage.class);
    }

    public static RoomLastEventPersister getSingleton() {
        return INSTANCE;
    }
}
