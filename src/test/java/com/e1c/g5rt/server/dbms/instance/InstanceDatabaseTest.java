/*
 * Each test starts a fresh Spring context that scans the dbms package, with an IInstance pointing
 * at a per-test temporary directory and an IRuntime that records shutdown requests, and closes it
 * afterwards. Tests build InstanceDatabase through database and run migrate on a
 * DeferredInterruptionThread. They then inspect the H2 file, sys_version, the zip backups and what
 * Probe patches observed. Script names in the plans, such as Version1 or AddCustomers, are
 * resolved by the real query loader.
 */
package com.e1c.g5rt.server.dbms.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.e1c.g5rt.server.dbms.query.QueryLoader;
import com.e1c.g5rt.server.dbms.upgrade.PatchAction;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeException;
import com.e1c.g5rt.server.dbms.upgrade.UpgradePlan;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdateChain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Runs InstanceDatabase as the host joins it: the real H2DatabaseManager and CachingQueryLoader
 * made by Spring, migrate called in a DeferredInterruptionThread, scripts next to this class.
 */
class InstanceDatabaseTest {
    /**
     * Also the first folder under the data directory, as databaseDirectory shows.
     */
    private static final String component = "orders-service";

    @TempDir
    Path dataDirectory;
    /**
     * Filled by the IRuntime bean; an empty list means no shutdown was requested.
     */
    private final List<ShutdownRequest> shutdownRequests = new ArrayList<>();
    /**
     * Probe appends here in the order the patches run, which is the upgrade order.
     */
    private final List<String> seenByPatches = new ArrayList<>();
    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void startHost() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(IInstance.class, () -> () -> dataDirectory);
        context.registerBean(IRuntime.class, () -> shutdownRequests::add);
        context.scan("com.e1c.g5rt.server.dbms");
        context.refresh();
    }

    @AfterEach
    void stopHost() {
        context.close();
    }

    @Test
    void createsDatabaseRunsSchemaAndStoresPlanVersion() throws Throwable {
        var database = database("orders");
        // plan(2, false) runs the scripts Version1 and Version2, so the stored version becomes 2.
        migrate(database, plan(2, false));

        // The database file is named in lower case even though H2 adds the .mv.db suffix itself.
        assertTrue(Files.isRegularFile(databaseDirectory().resolve("orders.mv.db")));
        var jdbc = new JdbcTemplate(database.getDataSource());
        assertEquals(2, jdbc.queryForObject("select version from sys_version", Integer.class));
        assertEquals(0, jdbc.queryForObject("select count(*) from orders", Integer.class));
        database.closeDataSource();
        // Once closed, the data source refuses connections with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> database.getDataSource().getConnection());
    }

    @Test
    void upgradesMixedCaseNameInOrderWithBackupBeforeEachVersion() throws Throwable {
        createAt("Orders", plan(1, false));

        // The stored database is at version 1, so version 1 of this plan is skipped and versions 2
        // and 3 run.
        var database = database("Orders");
        migrate(database, UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addName("Version1"))
                .addUpdate(VersionUpdateChain.createEmpty().addName("AddCustomers").addPatchAction(new Probe("AddNotes")))
                .addUpdate(VersionUpdateChain.createEmpty().addPatchAction(new Probe("AddOrderQuantity")))
                .build());

        // Each Probe sees the version before its own, 1 and then 2, and exactly one backup named
        // after it. The backup is taken before each version, and the earlier one is gone once the
        // next version starts.
        assertEquals(List.of("version 1, backups [orders-v.1.e1c.zip]", "version 2, backups [orders-v.2.e1c.zip]"),
                seenByPatches);
        // No backup is left after a successful migration.
        assertEquals(List.of(), backups());
        var jdbc = new JdbcTemplate(database.getDataSource());
        assertEquals(3, jdbc.queryForObject("select version from sys_version", Integer.class));
        // The cross join succeeds only if customers, notes and orders.quantity all exist; it
        // counts 0 because the tables are empty.
        assertEquals(0, jdbc.queryForObject("select count(quantity) from orders join customers on true join notes on true", Integer.class));
        database.closeDataSource();
    }

    @Test
    void failedUpgradeKeepsBackupAndNextMigrateRestoresIt() throws Throwable {
        createAt("Orders", plan(1, false));
        // The first insert succeeds and the second fails on a table that does not exist; the count
        // below shows that the first insert leaves no row.
        PatchAction failing = patch -> {
            patch.getOperations().update("insert into customers values (1, 'first')", Map.of());
            patch.getOperations().update("insert into nowhere values (1)", Map.of());
        };

        assertThrows(UpgradeException.class, () -> migrate(database("Orders"), UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addName("Version1"))
                .addUpdate(VersionUpdateChain.createEmpty().addName("AddCustomers").addPatchAction(failing))
                .build()));
        // The backup taken before the failed version 2 is kept.
        assertEquals(List.of("orders-v.1.e1c.zip"), backups());
        // The file is opened directly through the manager's connection string, bypassing
        // InstanceDatabase. suppressClose true leaves closing to the try block.
        try (Connection connection = DriverManager.getConnection(
                context.getBean(DatabaseManagement.class).getConnectionString(component, "Orders"))) {
            var jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
            // customers exists but is empty and the version is still 1, so the failed version left
            // its script's table but none of its rows.
            assertEquals(0, jdbc.queryForObject("select count(*) from customers", Integer.class));
            assertEquals(1, jdbc.queryForObject("select version from sys_version", Integer.class));
        }

        var database = database("Orders");
        // A different version 2 this time: the backup is restored first, so customers disappears,
        // as the table list below shows.
        migrate(database, UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addName("Version1"))
                .addUpdate(VersionUpdateChain.createEmpty().addName("AddNotes"))
                .build());
        // The backup was consumed by the restore.
        assertEquals(List.of(), backups());
        var jdbc = new JdbcTemplate(database.getDataSource());
        assertEquals(2, jdbc.queryForObject("select version from sys_version", Integer.class));
        // H2 stores unquoted names in upper case.
        assertEquals(List.of("NOTES", "ORDERS", "SYS_VERSION"), jdbc.queryForList(
                "select table_name from information_schema.tables where table_schema = 'PUBLIC' order by 1",
                String.class));
        database.closeDataSource();
        // Neither the failure nor the restore requested a shutdown.
        assertEquals(List.of(), shutdownRequests);
    }

    @Test
    void databaseAheadOfPlanIsAcceptedOnlyWhenPlanFrozeVersion() throws Throwable {
        // The database is at version 3, while the plans below have 2 versions.
        createAt("orders", plan(3, false));

        var database = database("orders");
        // A frozen plan accepts the newer database and leaves its version at 3.
        migrate(database, plan(2, true));
        assertEquals(3, new JdbcTemplate(database.getDataSource())
                .queryForObject("select version from sys_version", Integer.class));
        database.closeDataSource();

        // The same plan without the freeze refuses the database with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> migrate(database("orders"), plan(2, false)));
    }

    @Test
    void migrateOutsideDeferredInterruptionThreadIsRefused() {
        // Called on the test's own thread rather than on a DeferredInterruptionThread.
        assertThrows(IllegalArgumentException.class, () -> database("orders").migrate("Schema", plan(1, false)));
    }

    @Test
    void builderRefusesMissingDependencyComponentOrName() {
        var loader = context.getBean(QueryLoader.class);
        // A null dependency is refused at once by withDependencies; a build with no dependencies
        // fails with IllegalStateException.
        assertThrows(IllegalArgumentException.class,
                () -> InstanceDatabase.builder().withDependencies(null, context.getBean(DatabaseManagement.class), loader));
        assertThrows(IllegalStateException.class,
                () -> InstanceDatabase.builder().withComponent(component).withDatabaseName("orders").build());
        // An empty component is refused by the setter itself, while the blank name below is only
        // refused by build.
        assertThrows(IllegalArgumentException.class, () -> InstanceDatabase.builder().withComponent(""));
        assertThrows(IllegalStateException.class, () -> InstanceDatabase.builder()
                .withDependencies(context.getBean(IRuntime.class), context.getBean(DatabaseManagement.class), loader)
                .withComponent(component).withDatabaseName(" ").build());
    }

    private InstanceDatabase database(String name) {
        return InstanceDatabase.builder()
                .withDependencies(context.getBean(IRuntime.class), context.getBean(DatabaseManagement.class),
                        context.getBean(QueryLoader.class))
                .withComponent(component)
                .withDatabaseName(name)
                .build();
    }

    /** A plan of SQL versions; frozen after its first version when asked. */
    private static UpgradePlan plan(int versions, boolean freezeAfterFirst) {
        // Version n runs the script named Version+n; for plan(2, true) the steps are Version1,
        // freeze, Version2.
        var builder = UpgradePlan.createBuilder();
        for (int version = 1; version <= versions; version++) {
            builder.addUpdate(VersionUpdateChain.createEmpty().addName("Version" + version));
            if (freezeAfterFirst && version == 1) {
                builder.freezeVersion();
            }
        }
        return builder.build();
    }

    /** Migrates a database to the plan and closes it, as a server that stopped would. */
    private void createAt(String name, UpgradePlan plan) throws Throwable {
        var database = database(name);
        migrate(database, plan);
        database.closeDataSource();
    }

    private static void migrate(InstanceDatabase database, UpgradePlan plan) throws Throwable {
        // Catches Throwable, including Errors, so that any failure in the migration thread is
        // rethrown on the test thread.
        var failure = new Throwable[1];
        var thread = new DeferredInterruptionThread(() -> {
            try {
                database.migrate("Schema", plan);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join makes failure[0] visible to the test thread.
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private Path databaseDirectory() {
        // Layout asserted by the tests: data directory, then component, then db.
        return dataDirectory.resolve(component).resolve("db");
    }

    private List<String> backups() {
        try (Stream<Path> files = Files.list(databaseDirectory())) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".zip"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs its script and records the stored version and the backups it sees. */
    private final class Probe implements PatchAction {
        private final String script;

        Probe(String script) {
            this.script = script;
        }

        @Override
        public void apply(PatchContext patchContext) {
            patchContext.getOperations().update(patchContext.resolveSql(script), Map.of());
            // Reads sys_version through the patch's own operations, which still hold the version
            // from before this chain is recorded.
            seenByPatches.add("version " + patchContext.getOperations().queryForObject(
                    "select version from sys_version", Map.of(), Integer.class) + ", backups " + backups());
        }
    }
}
