/*
 * Room message query with the same room filter and id matching as RoomIdStore, sorting by id in
 * descending order so the highest ids come first.
 */
package com.ralvera;

import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

@SuppressWarnings("unchecked")
public final class RoomStore extends RoomIdStore {

    public RoomStore(Supplier<? extends Dao<PersistentRoomMessage, Long>> daoSupplier, FlakeId roomId) {
        super(daoSupplier, roomId);
    }

    @Override
    public final QueryBuilder applyQuery(final QueryBuilder builder) {
        return super.applyQuery(builder).orderBy("id", false);
    }

    @Override
    public final String toString() {
        return "RoomStore.of(" + roomId + ")";
    }
}
