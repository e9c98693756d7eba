package com.ralvera;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.dao.Dao;

/**
 * Builds a new DAO for one entity class on every get(), from the connection the supplier gives at
 * that time.
 */
public final class DaoSupplier<ItemType, KeyType>
        implements ValueSupplier<Dao<ItemType, KeyType>>
{
    private final ValueSupplier<ConnectionSource> supplier;

    private final Class<ItemType> itemClass;

    private DaoSupplier(final ValueSupplier<ConnectionSource> supplier, final Class<ItemType> itemClass)
    {
        super();

        this.supplier = Checks.checkNotNull(supplier);
        this.itemClass = Checks.checkNotNull(itemClass);
    }

    public static <ItemType, KeyType> DaoSupplier<ItemType, KeyType> create(
            final ValueSupplier<ConnectionSource> supplier, final Class<ItemType> itemClass)
    {
        return new DaoSupplier<>(supplier, itemClass);
    }

    /**
     * Both the connection lookup and DAO creation happen per call; the catch rethrows unchanged.
     */
    public final Dao<ItemType, KeyType> createDao()
    {
        try {
            final ConnectionSource connection = supplier.get();
            return DaoFactory.createDao(connection, itemClass);
        } catch (Throwable exc) {
            throw exc;
        }
    }

    @Override
    public final Dao<ItemType, KeyType> get()
    {
        return createDao();
    }
}
