package com.ralvera;

import com.j256.ormlite.stmt.StatementBuilder;
import com.google.common.base.Predicate;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.google.common.base.Supplier;

import java.sql.SQLException;

import lombok.SneakyThrows;

/**
 * A persister that only owns the rows matched by prepareFilter. Reads, clears and replaces are
 * limited to that subset.
 */
public abstract class QueryPersister<T, ID> extends CachePersister<T, ID> {

    public QueryPersister(Supplier<? extends Dao<T, ID>> daoProvider) {
        super(daoProvider);
    }

    /**
     * Returns the same builder after adding the filter to its where clause.
     */
    public <Builder extends QueryBuilder<A, B>, A, B> QueryBuilder<A, B> applyQuery(Builder builder) {
        prepareFilter(builder.where());
        return builder;
    }

    public abstract <Predicate extends Where<A, B>, A, B> Where<A, B> prepareFilter(Predicate filter);

    @Override
    protected final Iterable<T> queryAll(Dao<T, ID> dao) throws SQLException {
        return applyQuery(dao.queryBuilder()).query();
    }

    @Override
    protected final void resetTable(Dao<T, ID> dao) throws SQLException {
        // Deletes only the filtered rows and leaves other rows in the shared table alone.
        StatementBuilder builder = dao.deleteBuilder();
        prepareFilter(builder.where());
        ((DeleteBuilder) builder).delete();
    }

    @Override
    @SneakyThrows
    protected final void replaceRows(Dao<T, ID> dao, Iterable<? extends T> iterable) {
        try {
            resetTable(dao);
            // Insert mode is safe here because the filtered rows were just deleted. Rows outside
            // the filter are never touched.
            writeAll(dao, iterable, false);
        } catch (Throwable e) {
            throw e;
        }
    }
}
