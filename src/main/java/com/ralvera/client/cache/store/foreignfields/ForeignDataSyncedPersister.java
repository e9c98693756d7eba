/*
 * Wraps a persister so that saving or updating values also puts them into two groups of foreign
 * persisters, one called before the main write and one after, all from a single task handed to
 * runTaskInTransaction. Reads, removals and cleanup go only to the main persister. Subclasses
 * override runTaskInTransaction to supply a real transaction; here the task simply runs.
 */
package com.ralvera.client.cache.store.foreignfields;

import com.ralvera.GeneralUtils;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.storage.persister.Persister;
import com.j256.ormlite.misc.SqlExceptionUtil;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForeignDataSyncedPersister<Value> implements Persister<Value> {
	private static final Logger log = LoggerFactory.getLogger(ForeignDataSyncedPersister.class);
	
	private final Persister<Value> delegate;
	private final Iterable<Persister<Value>> beforeForeignPersisters;
	private final Iterable<Persister<Value>> afterForeignPersisters;
	
	public ForeignDataSyncedPersister(Persister<Value> delegate,
			Iterable<Persister<Value>> beforeForeignPersisters, Iterable<Persister<Value>> afterForeignPersisters) {
		this.delegate = Validate.notNull(delegate);
		this.beforeForeignPersisters = beforeForeignPersisters;
		this.afterForeignPersisters = afterForeignPersisters;
	}
	
	@Override
	public Iterable<Value> restore() {
		return this.delegate.restore();
	}
	
	@Override
	@SneakyThrows
	public void overwrite(final Iterable<? extends Value> data) {
		// The input is copied once because every persister iterates it in turn; a lazy or
		// single-use iterable would otherwise be recomputed or consumed.
		final Iterable<? extends Value> dataCopy = ImmutableList.copyOf(data);
		Callable<Void> task = new Callable<Void>() {
			@Override
			public Void call() throws SQLException {
				saveToForeignPersisters(dataCopy, beforeForeignPersisters);
				
				// Even during overwrite the foreign persisters receive putUpdate, so only the main
				// store is replaced while related rows are updated, not replaced.
				delegate.overwrite(dataCopy);
				
				saveToForeignPersisters(dataCopy, afterForeignPersisters);
				return GeneralUtils.nullVoid;
			}
		};
		this.runTaskInTransaction(task);
	}
	
	@Override
	@SneakyThrows
	public void putUpdate(final Iterable<? extends Value> data) {
		final Iterable<? extends Value> dataCopy = ImmutableList.copyOf(data);
		Callable<Void> task = new Callable<Void>() {
			@Override
			public Void call() throws SQLException {
				saveToForeignPersisters(dataCopy, beforeForeignPersisters);
				
				delegate.putUpdate(dataCopy);
				
				saveToForeignPersisters(dataCopy, afterForeignPersisters);
				return GeneralUtils.nullVoid;
			}
		};
		this.runTaskInTransaction(task);
	}
	
	
	protected void runTaskInTransaction(Callable<Void> task) throws SQLException {
		try {
			task.call();
		} catch (SQLException sqlE) {
			throw sqlE;
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Transaction throwed non-Sql exception", e);
		}
	}
	
	@Override
	public void remove(Iterable<? extends Value> data) {
		// Removal bypasses the foreign persisters and the transaction.
		this.delegate.remove(data);
	}

	@Override
	public void cleanup() {
		this.delegate.cleanup();
	}
	
	private static <Value> void saveToForeignPersisters(Iterable<? extends Value> data, Iterable<Persister<Value>> foreignPersisters) {
		for (Persister<Value> foreignPersister : foreignPersisters) {
			foreignPersister.putUpdate(data);
		}
	}
}
