/*
 * Runs the synced persister's writes inside an ORMLite transaction taken from a supplied DAO's
 * connection source, so that a failure in any step rolls back the whole write.
 */
package com.ralvera.client.cache.store.foreignfields;

import com.google.common.base.Supplier;
import com.ralvera.core.storage.persister.Persister;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.Validate;

public class ForeignDataORMLitePersister<T> extends ForeignDataSyncedPersister<T> {
	private final Supplier<? extends Dao<?, ?>> transactionDaoSupplier;
	
	public ForeignDataORMLitePersister(Persister<T> delegate, Iterable<Persister<T>> beforeForeignPersisters, Iterable<Persister<T>> afterForeignPersisters,
			Supplier<? extends Dao<?, ?>> daoSupplier) {
		super(delegate, beforeForeignPersisters, afterForeignPersisters);
		// A null supplier is rejected at construction by Validate instead of failing on the first
		// write.
		this.transactionDaoSupplier = Validate.notNull(daoSupplier);
	}

	@Override
	protected void runTaskInTransaction(Callable<Void> task) throws SQLException {
		// The supplier is asked for a DAO on each write.
		Dao<?, ?> dao = this.transactionDaoSupplier.get();
		TransactionManager.callInTransaction(dao.getConnectionSource(), task);
	}
}
