/*
 * Persists elements to a database table through an ORMLite Dao fetched from a supplier on each
 * call. Each operation skips its work when the Dao is null and logs SQL errors instead of throwing
 * them. overwrite clears the table and reinserts inside one transaction, putUpdate updates items
 * whose id exists and creates the rest, remove deletes items whose id exists, and restore reads
 * every row. The per-item loops run as Callables inside Dao.callBatchTasks, and protected hooks
 * let subclasses replace single steps.
 */
package com.ralvera.core.storage.persister;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.FluentIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.GeneralUtils;

/**
 * DAO storage which uses ORMLite capability to store elements
 * @param <T> stored objects type
 */
public class ORMLitePersister<T, ID> implements Persister<T> {
    /**
     * Uses getClass() so subclasses log under their own name.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Queried on every operation, not once; a null Dao turns that operation into a no-op.
     */
    private final Supplier<? extends Dao<T, ID>> daoSupplier;

    public ORMLitePersister(Supplier<? extends Dao<T, ID>> daoSupplier) {
        this.daoSupplier = daoSupplier;
    }

    public static <T, ID> ORMLitePersister<T, ID> create(Supplier<? extends Dao<T, ID>> daoSupplier) {
        return new ORMLitePersister<T, ID>(daoSupplier);
    }

    @Override
    public Iterable<T> restore() {
        Dao<T, ID> dao = getDao();
        Iterable<T> data;
        if (dao == null) {
            data = Collections.emptySet();
        } else {
            try {
                data = selectData(dao);
            } catch (SQLException ex) {
                log.error("Failed to read from cache: ", ex);
                data = Collections.emptySet();
            }
        }
        return data;
    }

    @Override
    public void overwrite(Iterable<? extends T> data) {
        Dao<T, ID> dao = getDao();
        if (dao != null) {
            try {
                persistData(dao, data);
            } catch (Exception e) {
                log.error("Failed to write to cache: ", e);
            }
        }
    }

    @Override
    public void putUpdate(Iterable<? extends T> data) {
        Dao<T, ID> dao = getDao();
        if (dao != null) {
            try {
                // With tryToUpdate true each item is looked up by id, costing one query per item
                // before its write.
                insertInABatch(dao, data, true);
            } catch (Exception e) {
                log.error("Failed to write to cache: ", e);
            }
        }
    }

    @Override
    public void remove(Iterable<? extends T> data) {
        Dao<T, ID> dao = getDao();
        if (dao != null) {
            try {
                deleteInABatch(dao, data);
            } catch (Exception e) {
                log.error("Failed to write to cache: ", e);
            }
        }
    }

    @Override
    public void cleanup() {
        // Calls the supplier directly, so an override of getDao does not affect cleanup.
        Dao<T, ID> dao = daoSupplier.get();
        try {
            if (dao != null)
                clearData(dao);
        } catch (SQLException ex) {
            log.error("Failed to clear cache due to: ", ex);
        }
    }

    protected Iterable<T> selectData(Dao<T, ID> dao) throws SQLException {
        return dao.queryForAll();
    }

    protected void persistData(final Dao<T, ID> dao, final Iterable<? extends T> data) throws SQLException {
        persistData(dao, data, true);
    }

    protected void persistData(final Dao<T, ID> dao, final Iterable<? extends T> data, final boolean update) throws SQLException {
        // Clear and insert share one transaction, so a failed insert rolls back the clear and the
        // old rows stay.
        TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Object>() {
            @Override
            public Object call() throws SQLException {
                clearTable(dao);
                // Right after clearing, every id lookup finds nothing, so each item ends up
                // created.
                insertInABatch(dao, data, update);
                return null;
            }
        });
    }

    protected void clearData(Dao<T, ID> dao) throws SQLException {
        clearTable(dao);
    }

    protected Dao<T, ID> getDao() {
        return daoSupplier.get();
    }

    protected void clearTable(Dao<T, ID> dao) throws SQLException {
        ConnectionSource connection = dao.getConnectionSource();
        // Deletes all rows of the table for the Dao's data class while keeping the table itself.
        TableUtils.clearTable(connection, dao.getDataClass());
    }

    protected void insertInABatch(Dao<T, ID> dao, Iterable<T> data) {
        insertInABatch(dao, data, true);
    }

    /**
     * SneakyThrows lets checked exceptions from callBatchTasks pass through unwrapped.
     */
    @SneakyThrows
    protected void deleteInABatch(Dao<T, ID> dao, Iterable<? extends T> data) throws SQLException {
        // Null items are dropped and the rest copied into a list before the batch runs.
        dao.callBatchTasks(new DeleteCollection(dao, FluentIterable.from(data).filter(Predicates.notNull()).toList()));
    }

    @SneakyThrows
    protected void insertInABatch(Dao<T, ID> dao, Iterable<? extends T> data, boolean tryToUpdate) {
        dao.callBatchTasks(new InsertCollection(dao, data, tryToUpdate));
    }

    /**
     * Returns the id only when a row with it exists; for an item with id 7 and no row 7 it returns
     * null, so callers create instead of update.
     */
    protected ID getDatabaseItemID(Dao<T, ID> dao, T item) throws SQLException {
        ID key = dao.extractId(item);
        T stored = dao.queryForId(key);
        if (stored == null)
            return null;
        
        return key;
    }

    protected void createItem(Dao<T, ID> dao, T item) throws SQLException {
        dao.create(item);
    }

    protected void updateItem(Dao<T, ID> dao, ID id, T item) throws SQLException {
        // The id is unused here; dao.update locates the row by the item's own id.
        dao.update(item);
    }

    protected class DeleteCollection implements Callable<Void> {
        private final Dao<T, ID> dao;
        private final Iterable<? extends T> data;

        public DeleteCollection(Dao<T, ID> dao, Iterable<? extends T> data) {
            this.dao = dao;
            this.data = data;
        }

        @Override public Void call() throws SQLException {
            // Items with no matching row are skipped silently.
            for (T item : data) {
                ID key = getDatabaseItemID(dao, item);
                if (key != null)
                    dao.deleteById(key);
            }
            return GeneralUtils.nullVoid;
        }
    }

    protected class InsertCollection implements Callable<Void> {
        private final Dao<T, ID> dao;
        private final Iterable<? extends T> data;
        private final boolean tryToUpdate;

        public InsertCollection(Dao<T, ID> dao, Iterable<? extends T> data, boolean tryToUpdate) {
            this.dao = dao;
            this.data = data;
            this.tryToUpdate = tryToUpdate;
        }

        @Override public Void call() throws SQLException {
            for (T item : data) {
                if (tryToUpdate)
                    maybeUpdateItem(dao, item);
                else
                    createItem(dao, item);
            }
            return GeneralUtils.nullVoid;
        }

        private void maybeUpdateItem(Dao<T, ID> dao, T item) throws SQLException {
            ID id = getDatabaseItemID(dao, item);
            if (id == null) {
                createItem(dao, item);
            } else {
                updateItem(dao, id, item);
            }
        }
    }

    protected Supplier<? extends Dao<T, ID>> getDaoSupplier() {
        return daoSupplier;
    }
}
