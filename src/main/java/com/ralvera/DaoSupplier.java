/*
 * Wraps one entity class and a connection supplier so that an ORMLite DAO can be built on demand.
 * Instances are made only through create, and compute, which overrides ValueSupplier's hook,
 * delegates to createDao.
 */
package com.ralvera;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.google.common.base.Supplier;

import java.sql.SQLException;

public final class DaoSupplier<ItemType, KeyType>
        extends ValueSupplier<Dao<ItemType, KeyType>>
{
    private final Supplier<ConnectionSource> supplier;

    private final Class<ItemType> itemClass;

    private DaoSupplier(final Supplier<ConnectionSource> supplier, final Class<ItemType> itemClass)
    {
        super();

        // Null arguments are rejected here rather than at first use, so createDao always has a
        // supplier and a class to work with.
        this.supplier = Checks.checkNotNull(supplier);
        this.itemClass = Checks.checkNotNull(itemClass);
    }

    public static <ItemType, KeyType> DaoSupplier<ItemType, KeyType> create(
            final Supplier<ConnectionSource> supplier, final Class<ItemType> itemClass)
    {
        return new DaoSupplier<>(supplier, itemClass);
    }

    /**
     * Both the connection lookup and DAO creation happen per call (DaoManager keeps one DAO per
     * connection source and class); a failure comes back unchecked.
     */
    public final Dao<ItemType, KeyType> createDao()
    {
        final ConnectionSource connection = supplier.get();
        try {
            return DaoManager.createDao(connection, itemClass);
        } catch (SQLException exc) {
            throw new IllegalStateException("Failed to create the DAO of " + itemClass.getSimpleName(), exc);
        }
    }

    /**
     * Each compute call builds through createDao, so any failure appears as the
     * IllegalStateException thrown there.
     */
    @Override
    public final Dao<ItemType, KeyType> compute()
    {
        return createDao();
    }
}
