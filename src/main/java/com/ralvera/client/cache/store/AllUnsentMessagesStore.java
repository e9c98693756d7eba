/*
 * Selects the chat messages whose id column is null and leaves their persistence to the ORMLite
 * subset base class. An incoming message is matched to a stored row by its own id when present and
 * by its XMPP id otherwise. The row found supplies the primary key that updateItem writes back
 * before calling dao.update.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Supplier;
import com.ralvera.core.storage.persister.ORMLiteSubsetPersister;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * All unsent messages
 *
 */
public class AllUnsentMessagesStore
        extends ORMLiteSubsetPersister<PersistentChatMessage, Long> {

    public AllUnsentMessagesStore(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier) {
        super(daoSupplier);
    }

    @Override protected <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter(Filter where)
            throws SQLException {
        // Only rows with a null id column belong to this store; ChatStore applies the opposite
        // test.
        return where.isNull("id");
    }
    

    /**
     * Returns the primary key of the row found by queryItemByHistoryID, or null when nothing
     * matched or the message has neither id.
     */
    @Override protected Long getDatabaseItemID(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage item) throws SQLException {
        PersistentChatMessage persistedItem = queryItemByHistoryID(dao, item);
        return persistedItem == null ? null : persistedItem.getPrimaryKey();
    }

    @Override protected void updateItem(Dao<PersistentChatMessage, Long> dao, Long ID, PersistentChatMessage item)
            throws SQLException {
        // ORMLite's update locates the row by the item's primary key, so the key found for the
        // stored row is copied onto the item first.
        item.setPrimaryKey(ID);
        dao.update(item);
    }

    private PersistentChatMessage queryItemByHistoryID(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage item)
            throws SQLException {
        PersistentChatMessage result = null;
        // With both ids null there is nothing to match on, so no query runs and null is returned.
        if ((item.getID() == null) && (item.getXmppID() == null)) {
            log.debug("All ID's of message were null!!!");
        }
        else {
            // A fresh query builder ignores setupFilter, so the lookup can match any row in the
            // table. The id takes precedence: a message with id 5 and XMPP id x is looked up by id
            // = 5 only, and queryForFirst yields null when nothing matches.
            QueryBuilder<PersistentChatMessage, Long> qb = dao.queryBuilder();
            result = item.getID() == null
                    ? qb.where().eq("xmpp_id", item.getXmppID()).queryForFirst()
                    : qb.where().eq("id"     , item.getID()).queryForFirst();
        }
        return result;
    }

    private static final Logger log = LoggerFactory.getLogger(AllUnsentMessagesStore.class);
}
