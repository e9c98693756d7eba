/*
 * Runs each HookedStore write inside one ORMLite transaction on the connection source of the
 * supplied DAO, so the hooks and the main store commit or roll back together.
 */
package com.ralvera;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import java.sql.SQLException;
import com.google.common.base.Supplier;
import java.util.concurrent.Callable;

public class TransactionalStore<T> extends HookedStore<T> {

    private final Supplier<? extends Dao<?, ?>> dbProvider;

    public TransactionalStore(Persister<T> mainDelegate,
                              Iterable<Persister<T>> beforeHooks,
                              Iterable<Persister<T>> afterHooks,
                              Supplier<? extends Dao<?, ?>> dbProviderSupplier) {
        super(mainDelegate, beforeHooks, afterHooks);
        dbProvider = Preconditions.checkNotNull(dbProviderSupplier);
    }

    @Override
    protected final void runInTransaction(final Callable<Void> callable) {
        try {
            // The DAO is fetched on every call. ORMLite's callInTransaction commits when the
            // callable returns and rolls back if it throws.
            TransactionManager.callInTransaction(dbProvider.get().getConnectionSource(), callable);
        } catch (SQLException e) {
            // SQL failures leave as an unchecked RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
    }

}
