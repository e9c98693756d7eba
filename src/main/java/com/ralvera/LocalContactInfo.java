/*
 * Stores one row per contact account holding the local archived and seen flags, keyed by AccountId
 * through a custom ORMLite persister. Lombok generates the accessors, equals, hashCode and
 * toString, and because setters are chained, each setter returns this info.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@DatabaseTable(tableName = "local_contact_info")
public class LocalContactInfo implements Mergeable<AccountId, LocalContactInfo> {

    /**
     * ORMLite builds rows through this constructor by reflection; it leaves ID null until the
     * database fills it.
     */
    private LocalContactInfo() {}

    public LocalContactInfo(AccountId ID) {
        this.ID = Checks.notNull(ID);
    }

    /**
     * Primary key column; UAccountIDPersister converts between AccountId and the stored column
     * value.
     */
    @DatabaseField(id = true, columnName = "id", persisterClass = UAccountIDPersister.class)
    private AccountId ID;

    @DatabaseField(columnName = "archived")
    private boolean archived;

    @DatabaseField(columnName = "seen")
    private boolean seen;

    @Override
    public LocalContactInfo mergeUpdate(LocalContactInfo other) {
        // Copies both flags from other into this object and returns it; ID stays as it was. For
        // example, this {archived=false, seen=true} merged with other {archived=true, seen=false}
        // becomes {archived=true, seen=false}.
        return setArchived(other.archived).setSeen(other.seen);
    }

    /**
     * Guava predicates over the flags, used with Optional and filter helpers; a null input would
     * throw NullPointerException.
     */
    public static final Predicate<LocalContactInfo> isArchived = new Predicate<LocalContactInfo>() {
        @Override public final boolean apply(LocalContactInfo input) { return input.isArchived(); }
    };

    public static final Predicate<LocalContactInfo> isSeen = new Predicate<LocalContactInfo>() {
        @Override public final boolean apply(LocalContactInfo input) { return input.isSeen(); }
    };
}
