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
 * The outgoing chat messages the server never took: rows of chat_messages with no server id and
 * status failed (what AbstractChat's FailedMessageStore writes), of every chat or of one. They are
 * kept apart from the history ({@link ChatMessagesBetween} leaves them out) and matched by their
 * XMPP stanza id among themselves only, so removing one never touches a history row.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PendingChatMessages extends QueryPersister<PersistentChatMessage, Long> {

    /** Absent: every chat. */
    private final Optional<ChatMessagesBetween> chat;

    private PendingChatMessages(Supplier<? extends Dao<PersistentChatMessage, Long>> dao, Optional<ChatMessagesBetween> chat) {
        super(dao);
        this.chat = checkNotNull(chat);
    }

    public static PendingChatMessages all(Supplier<? extends Dao<PersistentChatMessage, Long>> dao) {
        return new PendingChatMessages(dao, Optional.<ChatMessagesBetween>absent());
    }

    public static PendingChatMessages ofChat(Supplier<? extends Dao<PersistentChatMessage, Long>> dao,
            AccountId left, AccountId right, boolean whisper) {
        return new PendingChatMessages(dao, Optional.of(new ChatMessagesBetween(dao, left, right, Optional.of(whisper))));
    }

    private static Where pending(Where where) throws SQLException {
        where.isNull(ChatMessage.FIELD_ID);
        where.eq("status", MessageDeliveryStatus.failed);
        return where.and(2);
    }

    @Override
    public Where prepareFilter(Where where) {
        try {
            pending(where);
            if (chat.isPresent()) {
                chat.get().chatFilter(where);
                where.and(2);
            }
            return where;
        } catch (SQLException e) {
            throw new IllegalStateException("pending message filter failed", e);
        }
    }

    @Override
    public QueryBuilder applyQuery(QueryBuilder builder) {
        return super.applyQuery(builder).orderBy(PersistentChatMessage.FIELD_KEY, true);
    }

    @Override
    public Long findId(Dao<PersistentChatMessage, Long> dao, PersistentChatMessage message) throws SQLException {
        if (message.getXmppID() == null) return null;
        Where where = dao.queryBuilder().where();
        pending(where);
        where.eq(ChatMessage.FIELD_STANZA_ID, message.getXmppID());
        PersistentChatMessage found = (PersistentChatMessage) where.and(2).queryForFirst();
        return found == null ? null : found.getPrimaryKey();
    }

    @Override
    public void updateRow(Dao<PersistentChatMessage, Long> dao, Long key, PersistentChatMessage message) {
        message.setPrimaryKey(key);
        try {
            dao.update(message);
        } catch (SQLException e) {
            throw new IllegalStateException("pending message update failed", e);
        }
    }

    @Override
    public String toString() {
        return "PendingChatMessages(" + (chat.isPresent() ? chat.get() : "all") + ")";
    }
}
