/*
 * Room message query that keeps the room filter of RoomIdStore and sorts its results by id in
 * ascending order.
 */
package com.ralvera;

import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

@SuppressWarnings("unchecked")
public final class RoomMessageStore2 extends RoomIdStore {

    public RoomMessageStore2(Supplier<? extends Dao<PersistentRoomMessage, Long>> daoSupplier, FlakeId roomId) {
        super(daoSupplier, roomId);
    }


    @Override
    public final QueryBuilder applyQuery(final QueryBuilder builder) {
        return super.applyQuery(builder).orderBy("id", true);
    }
}
