/*
 * Versions a database schema kept through ORMLite: the first connection request creates or
 * migrates the schema once, tracked by a version string in the __meta_info__ table.
 * getConnectionSource guards initDatabase with a flag. initDatabase either creates everything
 * through the subclass's createSchema in one transaction, or compares the stored version with the
 * code's, runs upgradeSchema or downgradeSchema, and then stores the new version. Subclasses
 * supply the table logic, while this class owns the version bookkeeping and the shared, memoized
 * ConnectionSource.
 */
package com.ralvera.core.db;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OrmLiteSchemeManager implements Supplier<ConnectionSource> {
	/**
	 * Primary key of the metadata row that holds the schema version as a decimal string.
	 */
	private static final String DATABASE_VERSION = "db_version";

	private static final Logger log = LoggerFactory.getLogger(OrmLiteSchemeManager.class);

	private final Supplier<ConnectionSource> connectionSupplier;
	private final Supplier<Dao<MetaData, String>> metaDataDaoSupplier;
	private final Callable<Void> createSchemaTask = new CreateSchema();
	/**
	 * Serves as both the lock and the done flag for initDatabase; it is set before initialization
	 * runs, so nested getConnectionSource calls from schema code return at once instead of
	 * recursing.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	private final long databaseVersion;


	protected OrmLiteSchemeManager(Supplier<ConnectionSource> connectionSupplier, long databaseVersion) {
		this.connectionSupplier = Suppliers.memoize(connectionSupplier);
		this.databaseVersion = databaseVersion;
		this.metaDataDaoSupplier = new MetaDataDaoSupplier();
	}

	@SneakyThrows
	private void initDatabase() {
		log.debug("Initializing database scheme manager");

		Dao<MetaData, String> metaDataDao = getMetaDataDao();

		boolean metaDataExists = metaDataDao.isTableExists();
		log.debug("Found metadata table: {}", metaDataExists);

		// An existing metadata table must hold a version row, or validState throws
		// IllegalStateException; a non-numeric value makes parseLong throw NumberFormatException.
		if (metaDataExists) {
			MetaData versionMeta = metaDataDao.queryForId(DATABASE_VERSION);
			log.debug("Got schema version meta: {}", versionMeta);
			Validate.validState(versionMeta != null);
			long oldVersionNumber = Long.parseLong(versionMeta.getValue());

			// SQL errors from a migration go to the overridable hook rather than upward, so
			// getConnectionSource still treats initialization as done.
			try {
				prepareSchema(oldVersionNumber);
			} catch (SQLException ex) {
				databaseSchemaInitializationFailed(ex);
			}
		} else {
			log.debug("Creating database schema...");
			TransactionManager.callInTransaction(getConnectionSource(), this.createSchemaTask);
			log.debug("Schema created!");
		}
	}

	protected void databaseSchemaInitializationFailed(Throwable reason) {
		log.error("Failed to initialize schema due to ", reason);
	}

	private class MetaDataDaoSupplier implements Supplier<Dao<MetaData, String>> {

		@Override
		@SneakyThrows
		public Dao<MetaData, String> get() {
			return DaoManager.createDao(getConnectionSource(), MetaData.class);
		}
	}

	private Dao<MetaData, String> getMetaDataDao() {
		return metaDataDaoSupplier.get();
	}

	/**
	 * Example: stored 3 with code version 5 upgrades, stored 6 downgrades, and equal versions
	 * change nothing; each migration shares one transaction with its version write.
	 */
	private void prepareSchema(final long storedVersionNumber) throws SQLException {
		log.debug("About to prepare schema loaded for version {}", storedVersionNumber);

		if (storedVersionNumber > this.databaseVersion) {
			log.debug("Downgrading database from version {} to {}...", storedVersionNumber, this.databaseVersion);

			TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					// Arguments are passed as (code version, stored version), matching the
					// subclass's (currentVersion, previousVersion) parameters.
					downgradeSchema(databaseVersion, storedVersionNumber);
					setDatabaseVersion(databaseVersion);
					return null;
				}
			});

			log.debug("Downgrade done!");
		} else if (storedVersionNumber < this.databaseVersion) {
			log.debug("Upgrading database from version {} to {}...", storedVersionNumber, this.databaseVersion);


			TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					upgradeSchema(databaseVersion, storedVersionNumber);
					setDatabaseVersion(databaseVersion);
					return null;
				}
			});
			log.debug("Upgrade done!");
		} else {
			log.debug("Database schema is up to date!");
		}
	}

	@Override
	final public ConnectionSource get() {
		return getConnectionSource();
	}

	/**
	 * DAOs built from this manager's suppliers reach the database through here, so the first DAO
	 * use triggers schema setup.
	 */
	final public ConnectionSource getConnectionSource() {
		// compareAndSet lets exactly one caller run initialization; concurrent callers wait on the
		// lock until it has finished.
		synchronized (this.initialized) {
			if (this.initialized.compareAndSet(false, true)) {
				try {
					initDatabase();
				} catch (Throwable ex) {
					// Any failure resets the flag; SneakyThrows makes checked SQL errors
					// from initDatabase reach here as well.
					this.initialized.set(false);
					throw ex;
				}
			}
		}
		// The connection supplier is memoized, so every caller after a successful first call gets
		// the same ConnectionSource.
		return this.connectionSupplier.get();
	}

	protected abstract void createSchema() throws SQLException;

	protected abstract void upgradeSchema(long currentVersion, long oldVersion) throws SQLException;

	protected abstract void downgradeSchema(long currentVersion, long previousVersion) throws SQLException;

	protected abstract void dropSchema() throws SQLException;

	/**
	 * Creates the metadata table only after the subclass tables, so a createSchema failure leaves
	 * no metadata table and the next initialization attempts a full create again.
	 */
	private class CreateSchema implements Callable<Void> {
		@Override
		public Void call() throws SQLException {
			Dao<MetaData, String> metaDataDao = getMetaDataDao();

			createSchema();
			TableUtils.createTable(getConnectionSource(), metaDataDao.getDataClass());
			setDatabaseVersion(databaseVersion);
			return null;
		}
	}

	/**
	 * createOrUpdate inserts the row on first use and overwrites its value afterwards, which keeps
	 * a single version row.
	 */
	private void setDatabaseVersion(long version) throws SQLException {
		Dao<MetaData, String> metaDataDao = getMetaDataDao();
		metaDataDao.createOrUpdate(MetaData.of(DATABASE_VERSION, String.valueOf(version)));
	}

	public long getDatabaseVersion() {
		return databaseVersion;
	}

	/**
	 * Key-value rows in __meta_info__, with key as the primary key; only the version entry is
	 * written here.
	 */
	@DatabaseTable(tableName = "__meta_info__")
	@Data
	public static class MetaData {
		@DatabaseField(columnName = "key", id = true, canBeNull = false)
		private String key;

		@DatabaseField(columnName = "value", canBeNull = true)
		private String value;

		public static MetaData of(String key, String value) {
			MetaData metaData = new MetaData();
			metaData.setKey(key);
			metaData.setValue(value);
			return metaData;
		}
	}
}
