/*
 * Persists media storage entries through ORMLite for a single storage type. The setupFilter and
 * buildQuery overrides narrow queries to rows whose type column equals that type and order them by
 * timestamp, oldest first. hasStorageEntry runs one grouped count query over the given items' IDs
 * and sorts the items into those with entries and those without. deleteInABatch builds one DELETE
 * whose WHERE clause ORs together a media_id-and-type condition for each entry.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ralvera.client.media.MediaItem;
import com.ralvera.client.media.storage.StorageType;
import com.ralvera.client.media.storage.backend.MediaStorageEntry;
import com.ralvera.core.storage.persister.ORMLiteSubsetPersister;
import com.ralvera.utils.Iterables2;
import com.ralvera.utils.MoreFunctions;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;

public class MediaStorageEntryStore extends ORMLiteSubsetPersister<MediaStorageEntry, Long> {

    /**
     * Fixed for the life of the store; setupFilter adds it to every filter it builds.
     */
    private final StorageType storageType;

    public MediaStorageEntryStore( StorageType type, Supplier<? extends Dao<MediaStorageEntry, Long>> storageEntryDaoSupplier ) {
        super(storageEntryDaoSupplier);
        // Validate.notNull throws NullPointerException on a null type, so a store is never built
        // without one.
        this.storageType = Validate.notNull(type);
    }

    // Use this method to make bulk query to database
    // provided List of MediaItems will be mapped to Map<Boolean, List<T>>
    // where Boolean key indicates that StorageEntry exists for such MediaItem
    public <T extends MediaItem> Map<Boolean, List<T>> hasStorageEntry( Iterable<T> items ) throws SQLException {
        // Iterables.transform gives a lazy view, so the IDs are read once by the projection and
        // again by the IN clause; items must allow being iterated more than once.
        final Iterable<String> itemIDs = Iterables.transform(items, MediaItem.getID);
        // Used to map each media_id that comes back in a row to the caller's item object.
        final Map<String, T> itemsByID = Iterables2.projection(itemIDs, items);

        QueryBuilder<MediaStorageEntry, Long> queryBuilder = getDao().queryBuilder();
        // Only items that have at least one entry come back as rows. Items with no entry produce
        // no row, so they are added to the false list after the rows are read.
        queryBuilder.where().in("media_id", itemIDs);
        // Each result row is [media_id, count] as strings; for example, item "a" with three
        // entries gives the row ["a", "3"].
        queryBuilder.selectRaw("media_id", sqlCountOf("media_id"));
        queryBuilder.groupBy("media_id");

        // The raw cursor holds database resources, which is why it is closed in the finally block
        // even when reading the rows fails.
        GenericRawResults<String[]> queryCursor = queryBuilder.queryRaw();

        try {
            //column names not used in iteration
            final Iterable<Pair<String, Boolean>> hasEntriesIndicators = Iterables.transform(queryCursor, MoreFunctions.<String, String, Boolean>toPair(
                    MoreFunctions.<String[], String>getArrayItemAt(0),
                    MoreFunctions.chain(
                            MoreFunctions.<String[], String>getArrayItemAt(1), MoreFunctions.parseInt
                            , MoreFunctions.isGreaterThan(0)
                    )));

            // Both keys are present from the start, so result.get(true) and result.get(false)
            // never return null.
            Map<Boolean, List<T>> result =  groupMap();
            // A separate copy, so itemsByID stays whole for lookups while IDs that returned a row
            // are removed from this one.
            final Map<String, T> itemsWithoutRows = Maps.newLinkedHashMap(itemsByID);

            for( Pair<String, Boolean> hasEntries : hasEntriesIndicators ) {
                result.get(hasEntries.getValue()).add( itemsByID.get(hasEntries.getKey()) );
                itemsWithoutRows.remove(hasEntries.getKey());
            }

            // Whatever remains had no row, which means no entry, so it joins the false list in the
            // order of the linked copy.
            result.get(false).addAll(itemsWithoutRows.values());

            return result;

        } finally {
            queryCursor.close();
        }
    }

    @Override
    protected void deleteInABatch( Dao<MediaStorageEntry, Long> dao, Iterable<? extends MediaStorageEntry> data  ) throws SQLException {
        DeleteBuilder<MediaStorageEntry, Long> delete = dao.deleteBuilder();
        Where<MediaStorageEntry, Long> where = delete.where();
        int conditionsCount = 0;

        // Each entry adds a "media_id = ? AND type = ?" clause to the builder's pending clauses
        // and counts it.
        for( MediaStorageEntry itemToDelete : data ) {
            where.eq("media_id", itemToDelete.getMediaItem().getID())
               .and()
               .eq("type", itemToDelete.getType());
            conditionsCount++;
        }

        where.or(conditionsCount);

        // The earlier or(conditionsCount) call joins all counted clauses with OR. Two entries give
        // (media_id=a AND type=X) OR (media_id=b AND type=Y), deleted in one statement.
        delete.delete();
    }

    @Override
    protected <Builder extends QueryBuilder<A, B>, A, B> QueryBuilder<A, B> buildQuery( Builder queryBuilder )
                                                                                        throws SQLException {
        // Applies the inherited query setup first, then orders by timestamp ascending.
        return super.buildQuery(queryBuilder).orderBy("timestamp", true);
    }

    @Override
    protected <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter( Filter where ) throws SQLException {
        // Restricts the filter to this store's storage type.
        return where.eq("type", storageType);
    }

    private static String sqlCountOf( String fieldSpecifier ) {
        // sqlCountOf("media_id") gives "count(media_id)", used as a raw select column.
        return "count(" + fieldSpecifier + ")";
    }

    private static <T> Map<Boolean, List<T>> groupMap() {
        // The map cannot change, but its two ArrayLists can, which lets hasStorageEntry add to
        // them.
        return ImmutableMap.<Boolean, List<T>>builder()
                .put(true, Lists.<T>newArrayList())
                .put(false, Lists.<T>newArrayList())
                .build();
    }

    public StorageType getStorageType() {
        return storageType;
    }
}
