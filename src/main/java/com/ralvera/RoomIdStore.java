/*
 * Query persister for the messages of one room: every query is filtered to the room id given at
 * construction, and a message to save is matched against an existing row by its ids. findId yields
 * the primary key of that row or null, and updateRow writes a message over the row with a given
 * key.
 */
package com.ralvera;

import com.j256.ormlite.stmt.Where;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Optional;

import java.sql.SQLException;

public class RoomIdStore extends QueryPersister {
    protected final FlakeId roomId;

    public RoomIdStore(Supplier<? extends Dao<PersistentRoomMessage, Long>> daoSupplier, FlakeId roomId) {
        super(daoSupplier);

        this.roomId = Checks.notNull(roomId);
    }

    @Override
    public Where prepareFilter(Where condition) {
        try {
        condition.eq("room_id", roomId);
        return condition;
        } catch (SQLException e) {
            throw new IllegalStateException("query filter failed", e);
        }
    }

    // Finds the stored copy by server id, or by local id when no server id is set yet.
    @Override
    public final Object findId(final Dao dao, final Object toMatch) throws SQLException {
        final PersistentRoomMessage messageToMatch = (PersistentRoomMessage) toMatch;

        // With neither id set there is nothing to look up and the result is null; when both are
        // set, the server id is the one queried.
        final boolean persistentGiven = messageToMatch.getID() != null || messageToMatch.getLocalID() != null;
        final PersistentRoomMessage match = (!persistentGiven ) ? null
                : (messageToMatch.getID() == null)
                    ? (PersistentRoomMessage) dao.queryBuilder().where().eq("local_id", messageToMatch.getLocalID()).queryForFirst()
                    : (PersistentRoomMessage) dao.queryBuilder().where().eq("id", messageToMatch.getID()).queryForFirst();

        return Optional.fromNullable(match).transform(PersistentRoomMessage.getPrimaryKey).orNull();
    }

    @Override
    public final void updateRow(final Dao dao, final Object key, final Object result) {
        final Long primaryKey = (Long) key;
        final PersistentRoomMessage message = (PersistentRoomMessage) result;

        // Setting the key first makes dao.update target the existing row; a SQL failure is
        // rethrown unchecked.
        message.setPrimaryKey(primaryKey);
        try {
            dao.update(message);
        } catch (SQLException e) {
            throw new IllegalStateException("row update failed", e);
        }
    }
}
