/*
 * Selects the rows of one conversation between two fixed accounts with a fixed whisper flag, for
 * the ORMLite subset base class. The participants and flag are used only in setupFilter. Finding
 * the stored row for an item searches the whole table by the message's id, or by its XMPP id when
 * the id is null, and updateItem copies the found primary key onto the item before updating.
 */
package com.ralvera.client.cache.store;

import com.ralvera.AccountId;
import com.google.common.base.Supplier;
import com.ralvera.core.storage.persister.ORMLiteSubsetPersister;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Messages exchanged in either direction between opponent and me,
 * restricted to the given whisper flag.
 *
 */
public class ChatStoreBase extends ORMLiteSubsetPersister<PersistentChatMessage, Long> {

    public ChatStoreBase(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
                         final Pair<AccountId, AccountId> key, boolean isWhisper) {
        // The pair's left becomes opponent and its right becomes me.
        this(daoSupplier, key.getLeft(), key.getRight(), isWhisper);
    }

    public ChatStoreBase(Supplier<? extends Dao<PersistentChatMessage, Long>> daoSupplier,
                         final AccountId opponent, final AccountId me, boolean whisper) {
        super(daoSupplier);
        // Both accounts must be non-null; Validate.notNull throws NullPointerException otherwise.
        this.opponent = Validate.notNull(opponent);
        this.me       = Validate.notNull(me);
        this.whisper  = whisper;
    }

    @Override protected Long getDatabaseItemID(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage item) throws SQLException {
        PersistentChatMessage persistedItem = queryItemByHistoryID(dao, item);
        return persistedItem == null ? null : persistedItem.getPrimaryKey();
    }

    @Override protected void updateItem(Dao<PersistentChatMessage, Long> dao, Long ID, PersistentChatMessage item)
            throws SQLException {
        item.setPrimaryKey(ID);
        dao.update(item);
    }

    /**
     * ORMLite's Where keeps a stack of clauses. Each eq-and-eq pushes one direction clause, or(2)
     * pops both into one OR, and and(2) joins that with the whisper test. Result: ((from =
     * opponent AND to = me) OR (from = me AND to = opponent)) AND is_whisper = whisper. For
     * opponent B, me A and whisper false, a row from A to B with is_whisper false matches, while
     * one from B to A with is_whisper true does not.
     */
    @Override protected <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter(Filter where)
            throws SQLException {
        where.eq("from", opponent).and().eq("to", me);
        where.eq("from", me).and().eq("to", opponent);
        where.or(2);
        where.eq("is_whisper", whisper);
        where.and(2);
        // Returned with one combined clause on the stack, so subclasses can append with and().
        return where;
    }

    private PersistentChatMessage queryItemByHistoryID(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage item)
            throws SQLException {
        PersistentChatMessage result = null;
        // Without either id no query runs and null is returned.
        if ((item.getID() == null) && (item.getXmppID() == null)) {
            // no ID to look the message up by
        }
        else {
            // The id takes precedence over the XMPP id, and the query is not limited to this
            // conversation.
            QueryBuilder<PersistentChatMessage, Long> qb = dao.queryBuilder();
            result = item.getID() == null
                    ? qb.where().eq("xmpp_id", item.getXmppID()).queryForFirst()
                    : qb.where().eq("id"     , item.getID()).queryForFirst();
        }
        return result;
    }

    private static final Logger log = LoggerFactory.getLogger(ChatStoreBase.class);

    /**
     * Protected so that subclasses such as ChatStore can read them.
     */
    protected final AccountId opponent;
    protected final AccountId me;
    protected final boolean whisper;
}
