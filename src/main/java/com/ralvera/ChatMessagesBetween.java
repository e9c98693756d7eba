package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.sql.SQLException;

import static com.ralvera.Checks.checkNotNull;

/**
 * The stored history of one chat: the chat messages between two accounts (both directions),
 * oldest first, optionally of one kind of chat (plain or whisper). The outgoing messages the
 * server never took (no server id, status failed) are not history: {@link PendingChatMessages}
 * keeps them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ChatMessagesBetween extends QueryPersister<PersistentChatMessage, Long> {

    protected final AccountId left;
    protected final AccountId right;
    /** Absent: both kinds of chat. */
    protected final Optional<Boolean> whisper;

    public ChatMessagesBetween(Supplier<? extends Dao<PersistentChatMessage, Long>> dao,
            AccountId left, AccountId right, Optional<Boolean> whisper) {
        super(dao);
        this.left = checkNotNull(left);
        this.right = checkNotNull(right);
        this.whisper = checkNotNull(whisper);
    }

    /** Both directions between the two accounts, and the kind of chat when one is given. */
    protected final Where chatFilter(Where where) throws SQLException {
        where.eq(ChatMessage.FIELD_FROM, left).and().eq(ChatMessage.FIELD_TO, right);
        where.eq(ChatMessage.FIELD_FROM, right).and().eq(ChatMessage.FIELD_TO, left);
        where.or(2);
        if (whisper.isPresent()) {
            where.eq(ChatMessage.FIELD_WHISPER, whisper.get());
            where.and(2);
        }
        return where;
    }

    @Override
    public Where prepareFilter(Where where) {
        try {
            chatFilter(where);
            // not (no server id and failed): history rows, and outgoing ones not failed yet
            where.isNotNull(ChatMessage.FIELD_ID);
            where.ne("status", MessageDeliveryStatus.failed);
            where.isNull("status");
            where.or(3);
            where.and(2);
            return where;
        } catch (SQLException e) {
            throw new IllegalStateException("chat message filter failed", e);
        }
    }

    @Override
    public QueryBuilder applyQuery(QueryBuilder builder) {
        return super.applyQuery(builder).orderBy(ChatMessage.FIELD_ID, true);
    }

    /** The stored row of a message: by its server id, else by its XMPP stanza id. */
    @Override
    public Long findId(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage message) throws SQLException {
        if (message.getID() == null && message.getXmppID() == null) return null;
        QueryBuilder<PersistentChatMessage, Long> builder = dao.queryBuilder();
        PersistentChatMessage found = message.getID() == null
                ? builder.where().eq(ChatMessage.FIELD_STANZA_ID, message.getXmppID()).queryForFirst()
                : builder.where().eq(ChatMessage.FIELD_ID, message.getID()).queryForFirst();
        return found == null ? null : found.getPrimaryKey();
    }

    /** The key found is set on the message, so the update writes the existing row. */
    @Override
    public void updateRow(Dao<PersistentChatMessage, Long> dao, Long key, PersistentChatMessage message) {
        message.setPrimaryKey(key);
        try {
            dao.update(message);
        } catch (SQLException e) {
            throw new IllegalStateException("chat message update failed", e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + left + ", " + right + (whisper.isPresent() ? ", whisper=" + whisper.get() : "") + ")";
    }
}
