package com.ralvera;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Optional;

import java.sql.SQLException;

public class RoomIdStore extends QueryPersister {
    protected final FlakeId roomId;

    public RoomIdStore(Supplier<? extends Dao<PersistentRoomMessage, Long>> daoSupplier, FlakeId roomId) {
        super(daoSupplier);

        // The room ID is required, since every query filters on it.
        this.roomId = Checks.notNull(roomId);
    }

    @Override
    protected Condition applyRoomFilter(Condition condition) {
        // Limits every query to this room.
        condition.eq("room_id", roomId);
        return condition;
    }

    // Finds the stored copy by server id, or by local id when no server id is set yet.
    @Override
    protected final Object toRoomPrimaryKey(final Dao dao, final Object toMatch) throws SQLException {
        final PersistentRoomMessage messageToMatch = (PersistentRoomMessage) toMatch;

        // The server ID wins over the local ID. When neither is set, there is no stored copy and
        // null is returned.
        final boolean persistentGiven = messageToMatch.getID() != null || messageToMatch.getLocalID() != null;
        final PersistentRoomMessage match = (!persistentGiven ) ? null
                : (messageToMatch.getID() == null)
                    ? (PersistentRoomMessage) dao.queryBuilder().where().eq("local_id", messageToMatch.getLocalID()).first()
                    : (PersistentRoomMessage) dao.queryBuilder().where().eq("id", messageToMatch.getID()).first();

        return Optional.fromNullable(match).transform(PersistentRoomMessage.getPrimaryKey).orNull();
    }

    /**
     * Writes the key back onto the result, then updates that row so it keeps its existing primary
     * key.
     */
    @Override
    protected final void assignRoomPrimaryKey(final Dao dao, final Object key, final Object result) {
        final Long primaryKey = (Long) key;
        final PersistentRoomMessage message = (PersistentRoomMessage) result;

        message.setPrimaryKey(primaryKey);
        dao.update(message);
    }
}
