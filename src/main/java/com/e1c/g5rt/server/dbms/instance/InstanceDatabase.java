/*
 * Prepares and exposes the embedded H2 database of one component. migrate recreates the database,
 * runs a schema script when no tables exist yet, applies versioned upgrades with a backup around
 * each step, and leaves a pooled DataSource open for use. One DatabaseDataSource is shared by the
 * JDBC template, the transaction manager and the upgrade executor, so all of them follow its open
 * and close cycle. migrate must run on a DeferredInterruptionThread and opens that pool three
 * times in a fixed order, each phase needing the pool closed by the phase before. The Builder
 * checks dependencies and names before construction.
 */
package com.e1c.g5rt.server.dbms.instance;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcTemplate;
import com.e1c.g5rt.server.dbms.jdbc.DeferredInterruptionJdbc;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.e1c.g5rt.server.dbms.query.QueryLoader;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeExecutor;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeFactory;
import com.e1c.g5rt.server.dbms.upgrade.UpgradePlan;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogger;

import java.io.UncheckedIOException;
import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public final class InstanceDatabase {
    /**
     * Pool limit during schema creation only; the upgrade phase and normal use take their sizes
     * from DatabaseDataSource.configureForUse.
     */
    private static final int maxPoolSize = 4;

    public static @Nonnull Builder builder() {
        return new Builder();
    }

    private final Logger logger;
    private final IRuntime runtime;
    private final DatabaseManagement databaseManager;
    private final QueryLoader queryLoader;
    private final UpgradeExecutor schemaUpgrader;
    private final DbmsJdbcOperations jdbcOperations;
    private final TransactionOperations transactionOperations;
    private final DatabaseDataSource dataSource;
    private final String component;
    private final String databaseName;

    private InstanceDatabase(Builder builder) {
        // A null logger name falls back to this class's name; the builder has already trimmed any
        // given name.
        this.logger = LoggerFactory.getLogger(
                builder.loggerName == null ? InstanceDatabase.class.getName() : builder.loggerName);
        this.databaseManager = builder.databaseManager;
        this.queryLoader = builder.queryLoader;
        this.component = builder.component;
        this.databaseName = builder.databaseName;
        this.runtime = builder.runtime;
        this.dataSource = new DatabaseDataSource(builder.databaseManager, builder.component, builder.databaseName);
        // The JDBC and transaction wrappers are built once over the same DatabaseDataSource
        // object, so they keep working across each close and reopen of the pool and throw
        // IllegalStateException while it is closed.
        this.jdbcOperations = new DeferredInterruptionJdbc(new DbmsJdbcTemplate(dataSource));
        this.transactionOperations = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        this.schemaUpgrader = UpgradeFactory.create(
                builder.databaseName, builder.queryLoader, jdbcOperations, transactionOperations);
    }

    public void migrate(String resourcePath, UpgradePlan upgradePlan) {
        var currentThread = Thread.currentThread();
        // Any thread that is not a DeferredInterruptionThread gets an IllegalArgumentException
        // before the database is touched.
        if (!(currentThread instanceof DeferredInterruptionThread)) {
            throw new IllegalArgumentException("Dbms operations must be called in uninterruptible threads.");
        }

        // The class that called migrate is captured so that createSchema loads resourcePath
        // relative to that class rather than to InstanceDatabase.
        var caller = StackWalker
                .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass();
        // Order matters: the database is deleted and created again, the schema phase opens and
        // closes its own pool, the upgrade phase opens and closes another, and only then is the
        // pool opened for use; an initialize while a pool is still open would throw.
        restoreDatabase();
        createDatabase();
        createSchema(caller, resourcePath, upgradePlan);
        applyUpgrade(upgradePlan);
        dataSource.configureForUse();
    }

    private void restoreDatabase() {
        StopWatch stopWatch = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        try {
            // An UncheckedIOException from the delete is logged with the component and database
            // name and rethrown, and the elapsed time is logged whether or not the delete failed.
            databaseManager.delete(component, databaseName);
        } catch (UncheckedIOException e) {
            logger.error("Cannot restore database {}/{} from backup: {}", component, databaseName, e.getMessage());
            throw e;
        } finally {
            logger.debug("time(restoreDatabase) = {} ms", stopWatch.stop());
        }
    }
    private void createDatabase() {
        StopWatch stopWatch = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        databaseManager.create(component, databaseName);
        logger.debug("time(createDatabase) = {} ms", stopWatch.stop());
    }

    private void createSchema(Class<?> resourceClass, String resourcePath, UpgradePlan upgradePlan) {
        StopWatch stopWatch = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        // A short-lived pool with no idle connections and at most 4 connections serves only this
        // phase; the finally block closes it even when the script or validation fails.
        dataSource.initialize(config -> {
            config.setMinimumIdle(0);
            config.setMaximumPoolSize(maxPoolSize);
        });
        try {
            // PublicTablesCount is loaded relative to InstanceDatabase itself, while the schema
            // script below comes from the caller's class.
            String schemaQuery = queryLoader.loadQuery(getClass(), "PublicTablesCount");
            // The table count, the script and the plan validation all run inside one transaction
            // template call on the shared data source.
            transactionOperations.executeWithoutResult(transaction -> {
                Integer count = jdbcOperations
                        .getJdbcOperations()
                        .queryForObject(schemaQuery, Integer.class);
                // A null or zero count means no tables exist yet, so the script runs; a count of
                // 3, for example, returns early and skips both the script and validate.
                if (count != null && count > 0) {
                    return; /* schema already exists */
                }
                var query = queryLoader.loadQuery(resourceClass, resourcePath);
                jdbcOperations
                        .getJdbcOperations()
                        .execute(query);
                schemaUpgrader.validate(upgradePlan);
            });
        } finally {
            dataSource.close();
            logger.debug("time(createSchema) = {} ms", stopWatch.stop());
        }
    }

    private void applyUpgrade(UpgradePlan upgradePlan) {
        // Upgrades run with the normal-use pool sizes, and the BackupListener issues its backup
        // statements through the same jdbcOperations while this pool is open.
        dataSource.configureForUse();
        try {
            var backupListener = new BackupListener(runtime, databaseManager, jdbcOperations, component, databaseName);
            schemaUpgrader.upgrade(upgradePlan, backupListener);
        } finally {
            dataSource.close();
        }
    }

    public void closeDataSource() {
        // Any Throwable, including the IllegalStateException thrown when no pool is open, is
        // caught and logged at debug level, so this method never throws.
        try {
            dataSource.close();
            LifecycleLogger.LOGGER.debug("H2 data source has been closed.");
        } catch (Throwable throwable) {
            LifecycleLogger.LOGGER.debug("Cannot close H2 data source {}", dataSource, throwable);
        }
    }

    /**
     * The returned wrapper throws on use until migrate has opened its final pool, and again after
     * closeDataSource.
     */
    public @Nonnull DataSource getDataSource() {
        return dataSource;
    }

    public static final class Builder {
        private IRuntime runtime;
        private DatabaseManagement databaseManager;
        private QueryLoader queryLoader;
        private String component;
        private String databaseName;
        private @Nullable String loggerName;

        private Builder() {
            // Prevent direct instantiation
        }

        public @Nonnull Builder withLoggerName(@Nullable String loggerName) {
            // Surrounding whitespace is trimmed; null keeps the default logger name.
            this.loggerName = loggerName == null ? null : loggerName.trim();
            return this;
        }

        public @Nonnull Builder withDependencies(IRuntime runtime, DatabaseManagement databaseManager,
                                                 QueryLoader queryLoader) {
            if (runtime == null) {
                throw new IllegalArgumentException("runtime must not be null");
            }
            if (databaseManager == null) {
                throw new IllegalArgumentException("h2DatabaseManager must not be null");
            }
            if (queryLoader == null) {
                throw new IllegalArgumentException("queryLoader must not be null");
            }
            this.runtime = runtime;
            this.databaseManager = databaseManager;
            this.queryLoader = queryLoader;
            return this;
        }

        public @Nonnull Builder withComponent(String component) {
            // Only null and empty strings are rejected here; a blank value such as a single space
            // passes, and build then rejects it through isBlank.
            if (component == null || component.isEmpty()) {
                throw new IllegalArgumentException("component must not be null or empty");
            }
            this.component = component;
            return this;
        }

        public @Nonnull Builder withDatabaseName(String databaseName) {
            if (databaseName == null || databaseName.isEmpty()) {
                throw new IllegalArgumentException("databaseName must not be null or empty");
            }
            this.databaseName = databaseName;
            return this;
        }

        /**
         * Each required value is checked again, since a builder on which withDependencies,
         * withComponent or withDatabaseName was never called still holds nulls.
         */
        public @Nonnull InstanceDatabase build() {
            if (runtime == null) {
                throw new IllegalStateException("runtime must be set");
            }
            if (databaseManager == null) {
                throw new IllegalStateException("h2DatabaseManager must be set");
            }
            if (queryLoader == null) {
                throw new IllegalStateException("queryLoader must be set");
            }
            if (component == null || component.isBlank()) {
                throw new IllegalStateException("component must be set");
            }
            if (databaseName == null || databaseName.isBlank()) {
                throw new IllegalStateException("databaseName must be set");
            }
            return new InstanceDatabase(this);
        }
    }

}
