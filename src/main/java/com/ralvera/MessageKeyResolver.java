/*
 * Matches a chat message to its existing database row, by server id or, failing that, by XMPP id.
 * It then writes updates onto that row's primary key, over a query that spans every chat message
 * row.
 */
package com.ralvera;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.QueryBuilder;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageKeyResolver extends QueryPersister {

	private static final Logger log = LoggerFactory.getLogger(MessageKeyResolver.class);

	public MessageKeyResolver(Supplier<? extends Dao<PersistentChatMessage, Long>> dao) {
		super(dao);
	}

	@Override
	public final QueryBuilder applyQuery(QueryBuilder builder) {
		// The base query selects only the id column.
		return builder.selectColumns("id");
	}

	@Override
	public final Where prepareFilter(Where where) {
		// No condition is added, so every row of the table is in scope.
		return where;
	}

	@Override
	public final Object findId(Dao dao, 
			Object objectToStore) throws SQLException {

		PersistentChatMessage message = (PersistentChatMessage) objectToStore;
		QueryBuilder query;
		PersistentChatMessage first = null;
		// With neither id set, no lookup is made and null is returned.
		if(message.getID() != null || message.getXmppID() != null) {
			query = dao.queryBuilder();
			// The server id wins when both are set; the XMPP id is used only when the server id is
			// null.
			if(message.getID() == null) {
				first = (PersistentChatMessage) query.where().eq("xmpp_id", message.getXmppID()).queryForFirst();
			} else {
				first = (PersistentChatMessage) query.where().eq("id", message.getID()).queryForFirst();
			}
		} else {
			log.debug("All ID's of message were null!!!");
		}

		// Null means no matching row was found.
		return first == null ? null : Long.valueOf(first.getPrimaryKey());
	}

	@Override
	public final void updateRow(
			Dao dao, 
			Object key, Object objectToStore) {

		PersistentChatMessage message = (PersistentChatMessage) objectToStore;
		// Copying the found key onto the message makes dao.update overwrite the matched row. The
		// SQLException is rethrown unchecked because the override does not declare it.
		message.setPrimaryKey((Long) key);
		try {
            dao.update(message);
        } catch (SQLException e) {
            throw new IllegalStateException("row update failed", e);
        }
	}

}
