/*
 * Turns a JDBC URL into ORMLite connection sources on demand, and offers static helpers that load
 * a driver class by name.
 */
package com.ralvera.core.db;

import com.google.common.base.Supplier;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.Driver;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCConnectionSupplier implements Supplier<ConnectionSource> {
	private static final Logger log = LoggerFactory.getLogger(JDBCConnectionSupplier.class);

	private final String connectionUrl;

	public JDBCConnectionSupplier(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public static JDBCConnectionSupplier of(String connectionUrl) {
		return new JDBCConnectionSupplier(connectionUrl);
	}

	@Override
	public ConnectionSource get() {
		try {
			// A new JdbcConnectionSource is built on every call; callers that need one shared
			// instance wrap this supplier, as OrmLiteSchemeManager does with memoize.
			return new JdbcConnectionSource(this.connectionUrl);
		} catch (SQLException ex) {
			log.error("Failed to create JDBC connection to: " + this.connectionUrl + " due to error: ", ex);
			// On SQLException the error and the URL are logged, and null is returned instead of an
			// exception.
			return null;
		}
	}

	@SneakyThrows(ClassNotFoundException.class)
	protected static void loadDatabaseDriver(Class<? extends Driver> driverClass) {
		loadDatabaseDriver(driverClass.getCanonicalName());
	}

	/**
	 * Class.forName loads and initializes the class, which runs a JDBC driver's static
	 * registration with DriverManager.
	 */
	protected static void loadDatabaseDriver(String driverClassName) throws ClassNotFoundException {
		Class.forName(driverClassName);
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}
}
