/*
 * Adapts ORMLite's DaoManager to a Guava Supplier, so a DAO for one entity class can be built on
 * demand from whatever ConnectionSource the given supplier yields at call time.
 */
package com.ralvera.core.db;

import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;

public class DAOSupplier<ItemType, KeyType> implements Supplier<Dao<ItemType, KeyType>> {
	private final Supplier<ConnectionSource> connectionSupplier;
	private final Class<ItemType> itemClass;

	public DAOSupplier(Supplier<ConnectionSource> connectionSupplier, Class<ItemType> itemClass) {
		this.connectionSupplier = Validate.notNull(connectionSupplier);
		this.itemClass = Validate.notNull(itemClass);
	}

	public static <ItemType, KeyType> DAOSupplier<ItemType, KeyType> of(Supplier<ConnectionSource> connectionSupplier, Class<ItemType> itemClass) {
		return new DAOSupplier<ItemType, KeyType>(connectionSupplier, itemClass);
	}

	@Override
	@SneakyThrows
	public Dao<ItemType, KeyType> get() {
		// The connection supplier is asked on every call, so no connection or DAO is held here; an
		// SQLException from DaoManager is rethrown unchecked through SneakyThrows.
		return DaoManager.createDao(this.connectionSupplier.get(), itemClass);
	}

}
