/*
 * Limits a conversation's message store to messages whose id column is still null, reusing the
 * base filter for the two accounts and the whisper flag.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;

public class UnsentMessagesStore extends ChatStoreBase {
	public static UnsentMessagesStore of(Pair<AccountId, AccountId> key, boolean whisper,
			Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier) {
		// Left is taken as the opponent and right as the local account, so a pair (a, b) gives
		// opponent a and me b.
		return new UnsentMessagesStore(daoSupplier, key.getLeft(), key.getRight(), whisper);					
	}
	
	public UnsentMessagesStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier, AccountId opponent, AccountId me,
			boolean whisper) {
		super(daoSupplier, opponent, me, whisper);
	}
	
	@Override
	protected <Filter extends Where<A, B>, A, B > Where<A, B> setupFilter(Filter where) throws SQLException {
		// ANDs an id IS NULL test onto whatever conditions the base filter set.
		return super.setupFilter(where).and().isNull("id");
	}
}
