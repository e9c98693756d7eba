package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

@SuppressWarnings("unchecked")
public final class OrderedChatMessageStore extends WhisperStore {

    public OrderedChatMessageStore(
                final Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
                final AccountId with,
                final AccountId to) {
        super(daoSupplier, with, to, true);
    }

    @Override
    protected final <Filter extends Condition<A, B>, A, B> Condition<A, B> applyRoomFilter(Filter filter) {
        // Oldest first: ascending id, added after the base filter.
        return super.applyRoomFilter(filter).orderBy().ascending("id");
    }
}
