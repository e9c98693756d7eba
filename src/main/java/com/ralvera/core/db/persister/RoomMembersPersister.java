/*
 * Stores a map from AccountId to TRoom.Role as a JSON object, using the JavaType form of
 * JSONPersister through one shared instance.
 */
package com.ralvera.core.db.persister;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ralvera.core.struct.TRoom;
import com.ralvera.AccountId;

import java.util.Map;

/**
 * Persister that stores Map<AccountId,Role> as JSON
 */
public final class RoomMembersPersister extends JSONPersister {

    private static final RoomMembersPersister INSTANCE = new RoomMembersPersister();

    private RoomMembersPersister() {
        // The parametric type lets Jackson rebuild AccountId keys and Role values instead of
        // producing plain strings.
        super(TypeFactory.defaultInstance().constructParametricType(Map.class, AccountId.class, TRoom.Role.class));
    }

    public static RoomMembersPersister getSingleton() {
        return INSTANCE;
    }
}
