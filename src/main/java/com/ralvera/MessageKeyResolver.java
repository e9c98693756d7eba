package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageKeyResolver extends QueryPersister {

	private static final Logger log = LoggerFactory.getLogger(MessageKeyResolver.class);

	public MessageKeyResolver(Supplier<? extends Dao<ChatMessageEntity, Long>> dao) {
		super(dao);
	}

	@Override
	protected final Builder selectIdColumn(Builder builder) {
		return builder.selectColumns("id");
	}

	@Override
	protected final Object resolveKey(Dao dao, 
			Object objectToStore) throws SQLException {

		ChatMessageEntity message = (ChatMessageEntity) objectToStore;
		QueryBuilder query;
		ChatMessageEntity first = null;
		// With neither ID present no lookup is made and the key resolves to null.
		if(message.getID() != null || message.getXmppID() != null) {
			query = dao.queryBuilder();
			// The primary ID takes precedence; the XMPP ID is used only when the ID is null.
			if(message.getID() == null) {
				first = (ChatMessageEntity) query.where().eq("xmpp_id", message.getXmppID()).queryForFirst();
			} else {
				first = (ChatMessageEntity) query.where().eq("id", message.getID()).queryForFirst();
			}
		} else {
			log.debug("All ID's of message were null!!!");
		}

		// Null when nothing matched, and never the message's own key.
		return first == null ? null : Long.valueOf(first.getPrimaryKey());
	}

	@Override
	protected final void storeKey(
			Dao dao, 
			Object key, Object objectToStore) {

		ChatMessageEntity message = (ChatMessageEntity) objectToStore;
		message.setPrimaryKey((Long) key);
		// The resolved key is written onto the message before the update, so the update addresses
		// the existing row.
		dao.update(message);
	}

}
