package com.ralvera;

/**
 * Builds a new DAO for one entity class on every get(), from the connection the supplier gives at
 * that time.
 */
public final class DaoSupplier<ItemType, KeyType>
        implements ValueSupplier<EntityDao<ItemType, KeyType>>
{
    private final ValueSupplier<Connection> supplier;

    private final Class<ItemType> itemClass;

    private DaoSupplier(final ValueSupplier<Connection> supplier, final Class<ItemType> itemClass)
    {
        super();

        this.supplier = Checks.checkNotNull(supplier);
        this.itemClass = Checks.checkNotNull(itemClass);
    }

    public static <ItemType, KeyType> DaoSupplier<ItemType, KeyType> create(
            final ValueSupplier<Connection> supplier, final Class<ItemType> itemClass)
    {
        return new DaoSupplier<>(supplier, itemClass);
    }

    /**
     * Both the connection lookup and DAO creation happen per call; the catch rethrows unchanged.
     */
    public final EntityDao<ItemType, KeyType> createDao()
    {
        try {
            final Connection connection = supplier.get();
            return DaoFactory.createDao(connection, itemClass);
        } catch (Throwable exc) {
            throw exc;
        }
    }

    @Override
    public final EntityDao<ItemType, KeyType> get()
    {
        return createDao();
    }
}
