/*
 * Chat message store that keeps WhisperStore's conversation filter and only adds ascending
 * ordering by id, so results come lowest id first.
 */
package com.ralvera;

import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

public final class ChatStore extends WhisperStore {
	public ChatStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier, AccountId from, AccountId to, boolean isWhisper) {
		super(daoSupplier, from, to, isWhisper);
	}
	
	@Override
	public final QueryBuilder applyQuery(QueryBuilder builder) {
		return super.applyQuery(builder).orderBy("id", true);
	}

	@Override
	public final String toString() {
		// The text lists the recipient before the sender.
		return  "ChatStore.of(" + to + ", " + from + ", " + isWhisper + ")";
	}
}
