/*
 * Example that stands in for the maker's application runtime, which hosts this module and is not
 * rebuilt here. It does the host's part: loads the module's configuration mappers, lets Spring
 * create the module's components, and migrates one component's database.
 */
package com.e1c.g5rt.server.example;

import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.g5rt.server.dbms.instance.InstanceDatabase;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.e1c.g5rt.server.dbms.query.QueryLoader;
import com.e1c.g5rt.server.dbms.upgrade.PatchAction;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;
import com.e1c.g5rt.server.dbms.upgrade.UpgradePlan;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdateChain;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.jdbc.core.JdbcTemplate;

public final class DbmsExample {
    private static final Logger logger = LoggerFactory.getLogger(DbmsExample.class);

    private DbmsExample() {
    }

    /** Arguments: data directory, component, database name. */
    public static void main(String[] args) {
        // The three arguments are read by position, so fewer than three ends in an
        // ArrayIndexOutOfBoundsException that this handler reports like any other failure.
        try {
            run(Path.of(args[0]), args[1], args[2]);
        } catch (Exception e) {
            // Only the exception message is printed, with no stack trace, and the process exits
            // with status 1 on any failure.
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(Path dataDirectory, String component, String databaseName) throws Exception {
        // Closing the context comes last, after the database's data source has been closed in the
        // inner finally block.
        try (var context = new AnnotationConfigApplicationContext()) {
            // Mapped properties are placed in the environment before refresh, so the components
            // that Spring creates during refresh can read them.
            applyConfigurationMappers(context.getEnvironment());
            // Shows the exclude list after merging; the dbms mapper contributes the two Spring
            // Boot data-source auto-configurations to it.
            System.out.println("spring.autoconfigure.exclude = "
                    + context.getEnvironment().getProperty("spring.autoconfigure.exclude"));
            // The supplier returns a lambda whose single method yields dataDirectory; the database
            // files go under it, in the component's db folder.
            context.registerBean(IInstance.class, () -> () -> dataDirectory);
            // Two placeholders and three arguments: SLF4J logs a trailing Throwable as the
            // exception with its stack trace.
            context.registerBean(IRuntime.class, () -> request -> logger.error("Shutdown requested by {}: {}",
                    request.getInitiator(), request.getReason(), request.getCause()));
            // Both beans above must be registered before refresh, because the scanned components
            // are created during refresh and look them up then.
            context.scan("com.e1c.g5rt.server.dbms");
            context.refresh();

            // The builder needs all three dependencies, a component and a non-blank name;
            // otherwise build throws IllegalStateException.
            var database = InstanceDatabase.builder()
                    .withDependencies(context.getBean(IRuntime.class), context.getBean(DatabaseManagement.class),
                            context.getBean(QueryLoader.class))
                    .withComponent(component)
                    .withDatabaseName(databaseName)
                    .build();
            // The schema has to be migrated before the data source is used; the queries below rely
            // on it.
            migrate(database);
            try {
                var jdbc = new JdbcTemplate(database.getDataSource());
                // sys_version holds the stored plan version, which is 2 after this plan's two
                // updates.
                System.out.println("version = " + jdbc.queryForObject("select version from sys_version", Integer.class));
                // Unquoted names are stored in upper case by H2, so the filter asks for schema
                // 'PUBLIC'.
                System.out.println("tables = " + jdbc.queryForList("select table_name from information_schema.tables"
                        + " where table_schema = 'PUBLIC' order by table_name", String.class));
            } finally {
                // The data source is closed even when a query fails; later getConnection calls
                // throw IllegalStateException.
                database.closeDataSource();
            }
        }
    }

    /**
     * Puts each registered mapper's properties ahead of the others; a value the environment already
     * holds is merged with the mapped one by the mapper's additivity strategy.
     */
    private static void applyConfigurationMappers(ConfigurableEnvironment environment) {
        // No methods are overridden, so each method of IConfigurationReader must have a default
        // body.
        var reader = new IConfigurationReader() {
        };
        // A null class loader makes Spring use its default one; mappers are found through
        // META-INF/spring.factories entries.
        for (var mapper : SpringFactoriesLoader.loadFactories(IConfigurationMapper.class, null)) {
            for (var mapped : mapper.map(reader)) {
                Map<String, Object> properties = new HashMap<>();
                mapped.getProperties().forEach((name, value) -> {
                    // The lookup spans every property source, including the ones added by earlier
                    // mappers, so a later mapper merges with their values.
                    var existing = environment.getProperty(name);
                    properties.put(name, existing == null ? value : mapper.additivity().merge(existing, value.toString()));
                });
                // addFirst puts each new source ahead of all the others, so the source added last
                // wins for a name they share.
                environment.getPropertySources().addFirst(new MapPropertySource(mapped.getName(), properties));
            }
        }
    }

    private static void migrate(InstanceDatabase database) throws Exception {
        // Version 1 runs the SQL named AddCustomers and version 2 runs a Java patch, so the target
        // version is 2.
        var plan = UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addName("AddCustomers"))
                .addUpdate(VersionUpdateChain.createEmpty().addPatchAction(new AddOrderNote()))
                .build();
        // An array lets the lambda hand back a failure. Only RuntimeException is caught; an Error
        // goes to the thread's uncaught-exception handler and is not rethrown here.
        var failure = new Exception[1];
        // migrate refuses to run on any thread that is not a DeferredInterruptionThread, throwing
        // IllegalArgumentException.
        var thread = new DeferredInterruptionThread(() -> {
            try {
                database.migrate("ExampleSchema", plan);
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join makes the thread's write to failure[0] visible here.
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Version 2: adds a note to orders. */
    private static final class AddOrderNote implements PatchAction {
        @Override
        public void apply(PatchContext patchContext) {
            // The SQL comes from the script named AddOrderNote and runs with an empty parameter
            // map.
            patchContext.getOperations().update(patchContext.resolveSql("AddOrderNote"), Map.of());
        }
    }
}
