package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

@SuppressWarnings("unchecked")
public final class RoomMessageStore2 extends RoomIdStore {

    public RoomMessageStore2(Supplier<? extends Dao<PersistentRoomMessage, Long>> daoSupplier, FlakeId roomId) {
        super(daoSupplier, roomId);
    }


    @Override
    protected final <Filter extends Condition<A, B>, A, B> Condition<A, B> applyRoomFilter(Filter filter) {
        // Oldest first, unlike RoomStore, which orders by descending id.
        return super.applyRoomFilter(filter).orderBy().ascending("id");
    }
}
