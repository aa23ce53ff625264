/*
 * Wraps a HikariCP pool for one H2 database behind the DataSource interface, so other objects can
 * keep one DataSource reference while the pool underneath is opened and closed repeatedly.
 * initialize builds the pool from the connection string that DatabaseManagement gives for the
 * component and database name, and lets the caller adjust the config. close shuts the pool and
 * clears the field, so initialize may run again. Every DataSource method forwards to the current
 * pool through getDelegate, which throws while no pool is open.
 */
package com.e1c.g5rt.server.dbms.instance;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.Driver;

class DatabaseDataSource implements DataSource {
    public static final int MAX_POOL_SIZE = 24;
    public static final int MIN_IDLE = 4;
    private final DatabaseManagement databaseManager;
    private final String component;
    private final String databaseName;
    private @Nullable HikariDataSource delegate;

    DatabaseDataSource(DatabaseManagement databaseManager, String component, String databaseName) {
        this.databaseManager = databaseManager;
        this.component = component;
        this.databaseName = databaseName;
    }

    /**
     * Pool sizes for normal use: at least 4 idle connections and at most 24 in total.
     */
    synchronized void configureForUse() {
        initialize(config -> {
            config.setMinimumIdle(MIN_IDLE);
            config.setMaximumPoolSize(MAX_POOL_SIZE);
        });
    }

    synchronized void initialize(Consumer<HikariConfig> configConsumer) {
        // A second initialize without a close in between fails here instead of replacing the open
        // pool.
        if (this.delegate != null) {
            throw new IllegalStateException("DataSource initialized already");
        }
        // Registers the H2 JDBC driver so the pool can open the H2 connection string.
        Driver.load();
        var connectionString = databaseManager.getConnectionString(component, databaseName);
        var config = new HikariConfig();
        config.setJdbcUrl(connectionString);
        // A negative timeout makes Hikari skip the initial connection attempt, so building the
        // pool does not fail when the database cannot be reached yet.
        config.setInitializationFailTimeout(-1);
        config.setPoolName(databaseName);
        // The consumer runs after the defaults above, so any setting it makes overrides them.
        configConsumer.accept(config);
        this.delegate = new HikariDataSource(config);
    }

    synchronized void close() {
        var delegate = this.delegate;
        // The field is cleared before the pool is closed, so an exception from
        // HikariDataSource.close still leaves this object ready for a new initialize.
        this.delegate = null;
        if (delegate == null) {
            throw new IllegalStateException("DataSource was not created");
        }
        delegate.close();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getDelegate().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getDelegate().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return getDelegate().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        getDelegate().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        getDelegate().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return getDelegate().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return getDelegate().getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for a type that this wrapper itself is returns the wrapper; any other type is
        // looked up on the Hikari pool.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return getDelegate().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || getDelegate().isWrapperFor(iface);
    }

    private DataSource getDelegate() {
        var delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException("DataSource is not initialized");
        }
        return delegate;
    }

}
