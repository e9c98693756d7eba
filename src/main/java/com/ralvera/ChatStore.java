package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;

/**
 * Chat messages between two accounts, filtered like whisper messages but returned in ascending id
 * order.
 */
public final class ChatStore extends WhisperStore {
	public ChatStore(Supplier<? extends Dao<ChatMessageEntity, Long>> daoSupplier, AccountId from, AccountId to, boolean isWhisper) {
		super(daoSupplier, from, to, isWhisper);
	}
	
	@Override
	protected final <Filter extends WhereClause<A, B>, A, B> WhereClause<A, B> prepareFilter(Filter where) {
		// Ordering is appended after the inherited filter so the whisper and direction conditions
		// stay intact.
		return super.prepareFilter(where).and().orderBy("id");
	}

	@Override
	public final String toString() {
		return  "ChatStore.of(" + to + ", " + from + ", " + isWhisper + ")";
	}
}
