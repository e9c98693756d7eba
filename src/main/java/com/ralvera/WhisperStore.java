/*
 * Chat message store for the conversation between two accounts, filtered by a whisper flag.
 * Queries match messages sent in either direction. Lookups find a row's primary key by id or by
 * XMPP id, and updates write the entity under that key.
 */
package com.ralvera;

import static com.ralvera.Checks.checkNotNull;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import java.sql.SQLException;


@SuppressWarnings("rawtypes")
public class WhisperStore extends QueryPersister {

	
	protected final AccountId from;
	protected final AccountId to;
	protected final boolean isWhisper;
	
	public WhisperStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier, AccountId from, AccountId to, boolean isWhisper) {
		super(daoSupplier);
		this.from = checkNotNull(from); this.to = checkNotNull(to);
		this.isWhisper = isWhisper;
	}

	// messages between the two accounts in either direction, combined with the whisper flag
	@Override
	public Where prepareFilter(Where where) {
        // ORMLite's Where keeps a clause stack: or(2) joins the two direction clauses, and and(2)
        // joins that result with the whisper test, giving (A to B or B to A) and is_whisper.
        try {
		where.eq("from", from).and().eq("to", to);
		where.eq("from", to).and().eq("to", from);
		where.or(2);
		where.eq("is_whisper", isWhisper);
		where.and(2);
		return where;
        } catch (SQLException e) {
            throw new IllegalStateException("query filter failed", e);
        }
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public final Object findId(Dao dao, Object entity) throws SQLException {
		// Prefers the id over the XMPP id; with neither set, or with no matching row, it returns
		// null.
		PersistentChatMessage message = (PersistentChatMessage) entity;
		PersistentChatMessage found;
		if (message.getID() == null && message.getXmppID() == null) {
			found = null;
		} else {
			QueryBuilder builder = dao.queryBuilder();
			if (message.getID() == null) {
				found = (PersistentChatMessage) builder.where().eq("xmpp_id", message.getXmppID()).queryForFirst();
			} else {
				found = (PersistentChatMessage) builder.where().eq("id", message.getID()).queryForFirst();
			}
		}
		
		return found == null ? null : found.getPrimaryKey();	}

	@SuppressWarnings({"unchecked"})
	@Override
	public final void updateRow(Dao dao, Object primaryKey, Object entity) {
		Long id = (Long) primaryKey; 
		PersistentChatMessage message = (PersistentChatMessage) entity;
		// The primary key is set on the passed message itself, so the caller's object is changed.
		message.setPrimaryKey(id);
		try {
            dao.update(message);
        } catch (SQLException e) {
            throw new IllegalStateException("row update failed", e);
        }
	}
}
