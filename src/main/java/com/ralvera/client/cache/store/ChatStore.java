/*
 * Narrows ChatStoreBase's conversation filter to rows whose id column is not null, the complement
 * of AllUnsentMessagesStore's test, and adds a factory that takes an account pair.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;

public class ChatStore extends ChatStoreBase {

    /**
     * The pair's left is the opponent and its right is me.
     */
    public static ChatStore of(Pair<AccountId, AccountId> chatKey, boolean isWhisper,
                               Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier) {
        return new ChatStore(daoSupplier, chatKey.getLeft(), chatKey.getRight(), isWhisper);                                                                
    }

    public ChatStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
                     final AccountId opponent, final AccountId me, boolean whisper) {
        super(daoSupplier, opponent, me, whisper);
    }

    @Override protected <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter(Filter where)
            throws SQLException {
        // The base returns a where holding one combined clause, so and() here gives
        // ((conversation) AND whisper) AND id IS NOT NULL.
        return super.setupFilter(where).and().isNotNull("id");
    }

    @Override public String toString() {
        // Prints me before opponent, the reverse of the constructor's argument order.
        return "ChatStore.of(" + me + ", " + opponent + ", " + whisper + ")";
    }

}
