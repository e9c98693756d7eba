/*
 * wraps an ORMLite connection source and brings its schema to the version the subclass declares
 * before handing it out. The first getConnection call checks for the __meta_info__ key/value
 * table: if it is absent, SchemeCreatorTask builds the subclass tables and the metadata table in
 * one transaction; otherwise the stored db_version is compared with dbVersion and an UpgradeTask
 * or DowngradeTask runs in a transaction. The initializing flag keeps that setup to one run, and a
 * failure clears it so the next call retries
 */
package com.ralvera;

import com.google.common.base.Suppliers;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Supplier;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.misc.TransactionManager;

public abstract class OrmLiteSchemeManager implements Supplier<ConnectionSource> {

    private static final Logger LOG = LoggerFactory.getLogger(OrmLiteSchemeManager.class);

    private final Callable<Timestamp> createSchemaTask = new SchemeCreatorTask();
    /**
     * set by the caller that starts setup and cleared again only when that setup throws
     */
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    private final Supplier<Dao<MetaData, String>> metaDaoSupplier;
    private final Supplier<ConnectionSource> connectionSupplier;
    /**
     * schema version the code expects; written to db_version after each create, upgrade or
     * downgrade
     */
    final int dbVersion;
    Timestamp createdAt;

    protected OrmLiteSchemeManager(Supplier<ConnectionSource> connectionSupplier, int dbVersion) {
        // memoized so the wrapped supplier runs at most once and every call shares one connection
        // source
        this.connectionSupplier = Suppliers.memoize(connectionSupplier);
        this.dbVersion = dbVersion;
        this.metaDaoSupplier = new MetaDaoProvider();
    }

    /**
     * the key column is the table id, so createOrUpdate replaces any earlier db_version row
     * instead of adding another
     */
    final void storeVersion(int version) throws SQLException {
        getMetaDao().createOrUpdate(MetaData.of("db_version", String.valueOf(version)));
    }

    private Dao<MetaData, String> getMetaDao() {
        return metaDaoSupplier.get();
    }

    /**
     * returns the stored created_at time, or on first use stores the current time and returns it,
     * so later runs read the same value
     */
    private Timestamp loadCreatedAt() throws SQLException {
        Dao<MetaData, String> tmpDao = getMetaDao();
        MetaData tmpMeta = tmpDao.queryForId("created_at");
        Timestamp tmpCreatedAt;
        if (tmpMeta == null) {
            tmpCreatedAt = Timestamp.now();
            tmpDao.createOrUpdate(MetaData.of("created_at", tmpCreatedAt.toString()));
            return tmpCreatedAt;
        } else {
            return Timestamp.fromString(tmpMeta.getValue());
        }
    }

    /**
     * createTables runs from SchemeCreatorTask before the metadata table exists; upgrade and
     * downgrade run from UpgradeTask and DowngradeTask inside a transaction
     */
    public abstract void createTables() throws SQLException;

    public abstract void upgrade(int from, int to) throws SQLException;

    public abstract void dropTables() throws SQLException;

    protected abstract void downgrade(int from, int to) throws SQLException;

    public final ConnectionSource getConnection() {
        // only a caller that flips the flag from false to true runs setup; while it stays true
        // every call returns the connection at once
        if (initializing.compareAndSet(false, true)) {
            try {
              try {
                LOG.debug("Initializing database scheme manager");
                Dao<MetaData, String> metaDao = getMetaDao();
                boolean metaExists = metaDao.isTableExists();
                LOG.debug("Found metadata table: {}", metaExists);
                if (metaExists) {
                    MetaData metaInfo = metaDao.queryForId("db_version");
                    LOG.debug("Got schema version meta: {}", metaInfo);
                    Preconditions.checkTrue(metaInfo != null);

                    // a non-numeric stored version throws NumberFormatException, which reaches the
                    // RuntimeException catch below, clears the flag and is rethrown
                    int schemaVersion = Integer.parseInt(metaInfo.getValue());
                    // loaded before any migration, so createdAt is set even when the schema is
                    // already current
                    createdAt = loadCreatedAt();

                    try {
                        LOG.debug("About to prepare schema loaded for version {}", schemaVersion);
                        // the nested getConnection() calls return the connection directly, since the flag is already set
                        if (schemaVersion > dbVersion) {
                            LOG.info("Downgrading database from version {} to {}...", schemaVersion, dbVersion);
                            // e.g. stored 5 with dbVersion 3 takes this branch, and the task
                            // records 3 in the same transaction
                            TransactionManager.callInTransaction(getConnection(), new DowngradeTask(this, schemaVersion));
                            LOG.debug("Downgrade done!");
                        } else if (schemaVersion < dbVersion) {
                            LOG.info("Upgrading database from version {} to {}...", schemaVersion, dbVersion);
                            // e.g. stored 2 with dbVersion 3 takes this branch, and 3 is recorded
                            // once the upgrade hook returns
                            TransactionManager.callInTransaction(getConnection(), new UpgradeTask(this, schemaVersion));
                            LOG.debug("Upgrade done!");
                        } else {
                            LOG.info("Database schema is up to date!");
                        }
                    } catch (SQLException ex) {
                        LOG.error("Failed to initialize schema due to {}", GeneralUtils.describeThrowable(ex));
                        throw new IllegalStateException("Failed to initialize schema", ex);
                    }
                } else {
                    LOG.info("Creating database schema...");
                    // the creator task returns the created_at it stored, so this path needs no
                    // separate load
                    createdAt = TransactionManager.callInTransaction(getConnection(), createSchemaTask);
                    LOG.debug("Schema created!");
                }
              } catch (SQLException ex) {
                LOG.error("Failed to open the database schema due to {}", GeneralUtils.describeThrowable(ex));
                throw new IllegalStateException("Failed to initialize schema", ex);
              }
            } catch (RuntimeException ex) {
                // without this reset, later calls would get a connection whose schema was never
                // prepared
                initializing.set(false);
                throw ex;
            }
        }
        return connectionSupplier.get();
    }

    /**
     * Guava Supplier view, so the manager can be passed wherever a connection supplier is
     * expected; it triggers the same setup
     */
    @Override
    public ConnectionSource get() {
        return getConnection();
    }

    /**
     * creates a metadata DAO on every get, taking its connection source through getConnection() so
     * it shares the memoized connection
     */
    final class MetaDaoProvider implements Supplier<Dao<MetaData, String>> {

        private Dao<MetaData, String> getMetaDao() {
            try {
                return DaoManager.createDao(OrmLiteSchemeManager.this.getConnection(), MetaData.class);
            } catch (SQLException e) {
                // rethrown unchecked because Supplier.get cannot throw SQLException
                throw new IllegalStateException("Failed to create the metadata DAO", e);
            }
        }

        @Override
        public final Dao<MetaData, String> get() {
            return getMetaDao();
        }

    }

    /**
     * creates the subclass tables, then the metadata table, then writes db_version and created_at,
     * all in the caller's transaction
     */
    final class SchemeCreatorTask implements Callable<Timestamp> {

        @Override
        public final Timestamp call() throws SQLException {
            Dao<MetaData, String> tmpMetaDao = getMetaDao();

            createTables();
            TableUtils.createTable(
                OrmLiteSchemeManager.this.getConnection(),
                tmpMetaDao.getDataClass()
            );

            storeVersion(dbVersion);
            // no created_at row exists yet, so this stores the current time and returns it
            return loadCreatedAt();
        }

    }

    /**
     * key/value rows in the __meta_info__ table, keyed by the id column "key"
     */
    @DatabaseTable(tableName = "__meta_info__")
    public static class MetaData {

        @DatabaseField(id = true, canBeNull = false, columnName = "key")
        private String key;

        @DatabaseField(canBeNull = true, columnName = "value")
        private String value;

        public static MetaData of(String key, String value) {
            MetaData tmpMeta = new MetaData();
            tmpMeta.setKey(key);
            tmpMeta.setValue(value);
            return tmpMeta;
        }

        /**
         * equals checks this on the other object, so a subclass that narrows canEqual is never
         * equal to a plain MetaData
         */
        protected boolean canEqual(Object other) {
            return other instanceof MetaData;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof MetaData)) {
                return false;
            } else {
                final MetaData other = (MetaData) o;
                if (!other.canEqual(this)) return false;
                final Object this$key = this.getKey();
                final Object other$key = other.getKey();
                if (this$key == null ? other$key != null : !this$key.equals(other$key)) return false;
                final Object this$value = this.getValue();
                final Object other$value = other.getValue();
                return this$value == null ? other$value == null : this$value.equals(other$value);
            }
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * e.g. key and value both null give (1*59+0)*59+0 = 3481; equal objects hash alike because
         * the same two fields are used
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $key = this.getKey();
            result = result * PRIME + ($key == null ? 0 : $key.hashCode());
            final Object $value = this.getValue();
            result = result * PRIME + ($value == null ? 0 : $value.hashCode());
            return result;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String toString() {
            return "OrmLiteSchemeManager.MetaData(key=" + this.getKey() + ", value=" + this.getValue() + ")";
        }

    }

}
