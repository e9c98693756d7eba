/*
 * Stores one row per group room holding the local archived and seen flags, keyed by FlakeId
 * through a custom ORMLite persister. Lombok generates the accessors, equals, hashCode and
 * toString. Chained setters return this info, so RoomArchive can set a flag and hand the same
 * object to addValue in one expression.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain=true)
@DatabaseTable(tableName="local_room_info")
public class LocalRoomInfo implements Mergeable<FlakeId, LocalRoomInfo> {

    //no-args constructor needed for ORM lite
    private LocalRoomInfo() {
    }

    /**
     * The public constructor for new entries; the id passes through Checks.notNull before it is
     * stored.
     */
    public LocalRoomInfo(FlakeId ID) {
        this.ID = Checks.notNull(ID);
    }

    /**
     * Primary key column; UFlakeIDPersister converts between FlakeId and the stored column value.
     */
    @DatabaseField(id = true, columnName = "id", persisterClass = UFlakeIDPersister.class)
    private FlakeId ID;
    @DatabaseField(columnName = "archived")
    private boolean archived;
    @DatabaseField(columnName = "seen")
    private boolean seen;

    @Override
    public LocalRoomInfo mergeUpdate(LocalRoomInfo other) {
        return setArchived(other.archived)
            .setSeen(other.seen);
    }

    /**
     * Guava predicates over the flags; a null input would throw NullPointerException.
     */
    public static final Predicate<LocalRoomInfo> isArchived = new Predicate<LocalRoomInfo>() {
        @Override public final boolean apply(LocalRoomInfo input) {
            return input.isArchived();
        }
    };

    public static final Predicate<LocalRoomInfo> isSeen = new Predicate<LocalRoomInfo>() {
        @Override public final boolean apply(LocalRoomInfo input) {
            return input.isSeen();
        }
    };
}
