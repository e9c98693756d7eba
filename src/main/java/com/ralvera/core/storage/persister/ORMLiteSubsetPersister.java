/*
 * Restricts an ORMLite-backed persister to one subset of a table, which subclasses define in
 * setupFilter by adding conditions to a where clause. Reads run a query with that filter. A write
 * deletes only the filtered rows and then batch-inserts the new data, so rows outside the subset
 * are left alone.
 */
package com.ralvera.core.storage.persister;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public abstract class ORMLiteSubsetPersister<T, ID> extends ORMLitePersister<T, ID> {

    protected <Builder extends StatementBuilder<A, B>, A, B> Builder setupStatement(Builder builder) throws SQLException {
        // The Where returned by setupFilter is ignored here, so the filter must add its conditions
        // to the builder's own where clause.
        setupFilter(builder.where());
        return builder;
    }
    private <Builder extends StatementBuilder<A, B>, A, B> Builder buildStatement(Builder builder) throws SQLException {
        return setupStatement(builder);
    }

    protected <Builder extends QueryBuilder<A, B>, A, B> QueryBuilder<A, B> buildQuery(Builder builder) throws SQLException {
        setupFilter(builder.where());
        return builder;
    }
    protected abstract <Filter extends Where<A, B>, A, B> Where<A, B> setupFilter(Filter builder) throws SQLException;

    public ORMLiteSubsetPersister(Supplier<? extends Dao<T, ID>> ref) {
        super(ref);
    }

    @Override
    protected final Iterable<T> selectData(Dao<T, ID> d) throws SQLException {
        return buildQuery(d.queryBuilder()).query();
    }

    @Override
    protected final void persistData(Dao<T, ID> d, Iterable<? extends T> data) throws SQLException {
        // Clearing first makes persistData a replacement of the subset rather than an append.
        clearData(d);

        insertInABatch(d, data, false);
    }

    @Override
    protected final void clearData(Dao<T, ID> d) throws SQLException {
        buildStatement(d.deleteBuilder()).delete();
    }

}
