package com.ralvera;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;

/**
 * Caches rows of T through a DAO fetched from the provider on every call. When the provider yields
 * null, each operation does nothing, and readAll returns an empty set.
 */
public class CachePersister<T, ID> implements Persister<T> {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    public final Supplier<? extends Dao<T, ID>> daoProvider;

    public CachePersister(Supplier<? extends Dao<T, ID>> daoProvider) {
        this.daoProvider = daoProvider;
    }

    public static <T, ID> CachePersister<T, ID> create(Supplier<? extends Dao<T, ID>> daoProvider) {
        return new CachePersister<>(daoProvider);
    }

    public static void createRow(Dao object, Object t) throws SQLException {
        object.create(t);
    }

    @Override
    public final Iterable<T> readAll() {
        Dao<T, ID> dao = getDao();
        // No DAO means no cache, so callers get an empty result instead of an exception.
        if (dao == null) return Collections.emptySet();
        try {
            return queryAll(dao);
        } catch (SQLException e) {
            log.error("Failed to read from cache: {}", GeneralUtils.describeThrowable(e));
            return Collections.emptySet();
        }
    }

    protected Iterable<T> queryAll(Dao<T, ID> dao) throws SQLException {
        return dao.queryForAll();
    }

    public final class DeleteCallable implements Callable<Object> {
        private final Dao<T, ID> dao;
        private final Iterable<? extends T> values;

        public DeleteCallable(Dao<T, ID> dao, Iterable<? extends T> values) {
            this.dao = dao;
            this.values = values;
        }

        @Override
        public final Object call() throws SQLException {
            // Values whose id is not found are skipped, so deleting a row that is already gone
            // does nothing.
            for (T value : values) {
                ID id = CachePersister.this.findId(dao, value);
                if (id != null) dao.deleteById(id);
            }
            return GeneralUtils.nullVoid;
        }
    }

    public class WriteCallable implements Callable<Object> {
        private final Dao<T, ID> dao;
        private final Iterable<? extends T> values;
        private final boolean update;

        public WriteCallable(Dao<T, ID> dao, Iterable<? extends T> values, boolean update) {
            this.dao = dao;
            this.values = values;
            this.update = update;
        }

        @Override
        public Object call() throws SQLException {
            for (T value : values) {
                // In update mode each value is looked up first, and an existing row is updated
                // rather than inserted a second time. Otherwise every value is inserted.
                if (update) writeOne(dao, value);
                else CachePersister.createRow(dao, value);
            }
            return GeneralUtils.nullVoid;
        }

        public void writeOne(Dao<T, ID> dao, T value) throws SQLException {
            ID id = CachePersister.this.findId(dao, value);
            if (id == null) {
                CachePersister.createRow(dao, value);
            } else {
                CachePersister.this.updateRow(dao, id, value);
            }
        }
    }

    /**
     * Returns the value's id only when a row with that id already exists, so a null result tells
     * the caller to insert.
     */
    public ID findId(Dao<T, ID> tidDao, T value) throws SQLException {
        ID id = tidDao.extractId(value);
        T test = tidDao.queryForId(id);
        return test == null ? null : id;
    }

    @SneakyThrows
    public void deleteAll(Dao<T, ID> tidDao, Iterable<? extends T> values) {
        try {
            // The values are filtered and copied into an immutable list before the callable runs,
            // so later changes to the caller's iterable do not affect the delete.
            tidDao.callBatchTasks(new DeleteCallable(tidDao, ImmutableList.copyOf(FluentIterable.from(values)
                    .filter(Predicates.<T>notNull()))));
        } catch (Throwable e) {
            throw e;
        }
    }

    @SneakyThrows
    public void writeAll(Dao<T, ID> tidDao, Iterable<? extends T> values, boolean update) {
        try {
            tidDao.callBatchTasks(new WriteCallable(tidDao, values, update));
        } catch (Throwable e) {
            throw e;
        }
    }

    @SneakyThrows
    protected static void createTable(Dao dao) {
        TableUtils.clearTable(dao.getConnectionSource(), dao.getDataClass());
    }

    @SneakyThrows
    public void updateRow(Dao<T, ID> dao, ID id, T value) {
        dao.update(value);
    }

    @Override
    public void replaceAll(Iterable<? extends T> items) {
        Dao<T, ID> dao = getDao();
        if (dao == null) return;
        try {
            // The input is filtered before replaceRows. Any failure is logged and swallowed, so
            // replaceAll never throws.
            replaceRows(dao, CollectionUtils.filter(items, Predicates.<T>notNull()));
        } catch (Exception e) {
            log.error("Failed to write to cache: {}", GeneralUtils.describeThrowable(e));
        }
    }

    @Override
    public void clear() {
        // Calls the provider directly but applies the same null check as getDao.
        Dao<T, ID> dao = this.daoProvider.get();
        if (dao == null) return;
        try {
            resetTable(dao);
        } catch (SQLException e) {
            log.error("Failed to clear cache due to: {}", GeneralUtils.describeThrowable(e));
        }
    }

    /**
     * Clearing is done by calling createTable. Subclasses override this to delete only their own
     * rows.
     */
    protected void resetTable(Dao<T, ID> dao) throws SQLException {
        createTable(dao);
    }

    @SneakyThrows
    protected void replaceRows(final Dao<T, ID> dao, final Iterable<? extends T> iterable) {
        try {
            // Recreates the table and writes all items inside one callable run against the DAO's
            // connection source, so the reset and the refill happen together.
            TransactionManager.callInTransaction(dao.getConnectionSource(), new Callable<Void>() {
                @Override public final Void call() {
                    createTable(dao);
                    // Update mode is used here, so each item is looked up before being written.
                    writeAll(dao, iterable, true);
                    return null;
                }
            });
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void createOrUpdate(Iterable<? extends T> values) {
        Dao<T, ID> dao = getDao();
        if (dao == null) return;
        try {
            // Update mode looks up each value first, so repeating a value updates its row instead
            // of inserting a duplicate.
            writeAll(dao, CollectionUtils.filter(values, Predicates.<T>notNull()), true);
        } catch (Exception e) {
            log.error("Failed to write to cache: {}", GeneralUtils.describeThrowable(e));
        }
    }

    public final Dao<T, ID> getDao() {
        return this.daoProvider.get();
    }

    @Override
    public void delete(Iterable<? extends T> values) {
        Dao<T, ID> dao = getDao();
        if (dao == null) return;
        try {
            deleteAll(dao, CollectionUtils.filter(values, Predicates.<T>notNull()));
        } catch (Exception e) {
            log.error("Failed to write to cache: {}", GeneralUtils.describeThrowable(e));
        }
    }
}
