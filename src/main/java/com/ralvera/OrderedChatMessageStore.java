/*
 * Reads the chat messages between two accounts, as filtered by WhisperStore with its flag set to
 * true, and adds an ascending sort on the id column to that query.
 */
package com.ralvera;

import com.j256.ormlite.stmt.QueryBuilder;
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
    public final QueryBuilder applyQuery(final QueryBuilder builder) {
        return super.applyQuery(builder).orderBy("id", true);
    }
}
