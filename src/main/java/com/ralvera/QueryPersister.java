package com.ralvera;

import com.j256.ormlite.stmt.StatementBuilder;
import com.google.common.base.Predicate;

/**
 * A persister that only owns the rows matched by prepareFilter. Reads, clears and replaces are
 * limited to that subset.
 */
public abstract class QueryPersister<T, ID> extends CachePersister<T, ID> {

    public QueryPersister(awz<? extends cxk<T, ID>> daoProvider) {
        super(daoProvider);
    }

    /**
     * Returns the same builder after adding the filter to its where clause.
     */
    public <Builder extends cyi<A, B>, A, B> cyi<A, B> applyQuery(Builder builder) {
        prepareFilter(builder.f());
        return builder;
    }

    public abstract <Predicate extends cyn<A, B>, A, B> cyn<A, B> prepareFilter(Predicate filter);

    @Override
    protected final Iterable<T> queryAll(cxk<T, ID> dao) {
        return applyQuery(dao.b()).b();
    }

    @Override
    protected final void resetTable(cxk<T, ID> dao) {
        // Deletes only the filtered rows and leaves other rows in the shared table alone.
        StatementBuilder builder = dao.c();
        prepareFilter(builder.f());
        ((cyc) builder).a();
    }

    @Override
    protected final void replaceRows(cxk<T, ID> dao, Iterable<? extends T> iterable) {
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
