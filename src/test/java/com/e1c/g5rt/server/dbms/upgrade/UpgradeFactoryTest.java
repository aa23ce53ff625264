/*
 * Tests the executor made by UpgradeFactory over one in-memory H2 connection. Each plan version is
 * a chain of patch actions, numbered from 1. Versions are stored per database name in a
 * sys_version table, which the test never creates itself. Patch actions and listeners append to
 * the shared events list, so one list records both what ran and in what order.
 */
package com.e1c.g5rt.server.dbms.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.server.dbms.internal.query.CachingQueryLoader;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/** The upgrade executor as UpgradeFactory makes it, over a private in-memory H2 database. */
class UpgradeFactoryTest {
    /**
     * The connection is kept open across calls, so the executor's tables persist between helper
     * calls. The transaction manager and jdbc also share this one connection.
     */
    private final SingleConnectionDataSource dataSource = new SingleConnectionDataSource("jdbc:h2:mem:", true);
    private final DbmsJdbcTemplate jdbc = new DbmsJdbcTemplate(dataSource);
    private final List<Object> events = new ArrayList<>();

    @Test
    void validateRecordsPlanVersionWithoutRunningPatches() {
        // validate stores the plan's version without running patch 2 and without failing on the
        // chain named NoSuchScript.
        executor("orders").validate(UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addName("NoSuchScript"))
                .addUpdate(VersionUpdateChain.createEmpty().addPatchAction(record("patch 2")))
                .build());

        assertEquals(Optional.of(2), storedVersion("orders"));
        assertEquals(List.of(), events);
    }

    @Test
    void upgradeFromNoVersionRowRunsEachVersionInOrderBetweenListenerCalls() {
        var first = VersionUpdateChain.createEmpty().addPatchAction(record("patch 1"));
        var second = VersionUpdateChain.createEmpty().addPatchAction(record("patch 2"));
        var plan = UpgradePlan.createBuilder().addUpdate(first).addUpdate(second).build();
        // Validating "other" first shows versions are kept per database name: "orders" still has
        // no row when its upgrade starts.
        executor("other").validate(plan);
        // The listener reads the version through the same single connection. Its values therefore
        // show when the row is written relative to each call, not when it is committed.
        var listener = new UpgradeListener() {
            @Override
            public void beforeUpdate(int version, VersionUpdateChain chain) {
                events.add(List.of("before", version, chain, storedVersion("orders")));
            }

            @Override
            public void afterUpdate(int version, VersionUpdateChain chain) {
                events.add(List.of("after", version, chain, storedVersion("orders")));
            }
        };

        executor("orders").upgrade(plan, listener);
        // Each version's row is absent or old in beforeUpdate and already written in afterUpdate.
        // For example, version 1 reads empty, then 1.
        assertEquals(List.of(
                List.of("before", 1, first, Optional.empty()), "patch 1", List.of("after", 1, first, Optional.of(1)),
                List.of("before", 2, second, Optional.of(1)), "patch 2", List.of("after", 2, second, Optional.of(2))),
                events);

        events.clear();
        // Stored version 2 equals the plan's last version, so nothing runs.
        executor("orders").upgrade(plan);
        assertEquals(List.of(), events);
        assertEquals(Optional.of(2), storedVersion("orders"));
    }

    @Test
    void failingPatchRollsBackItsStatementsAndKeepsEarlierVersions() {
        // NOT NULL makes the second chain's null insert fail after its first insert has run.
        jdbc.getJdbcOperations().execute("create table items (name varchar(20) not null)");
        var plan = UpgradePlan.createBuilder()
                .addUpdate(VersionUpdateChain.createEmpty().addPatchAction(context -> insert(context, "first")))
                .addUpdate(VersionUpdateChain.createEmpty().addPatchAction(context -> {
                    insert(context, "second");
                    insert(context, null);
                }))
                .build();

        // Version 2 fails as a whole: its "second" row is rolled back. Version 1's row and stored
        // version stay.
        assertThrows(UpgradeException.class, () -> executor("orders").upgrade(plan));
        assertEquals(Optional.of(1), storedVersion("orders"));
        assertEquals(List.of("first"), jdbc.getJdbcOperations().queryForList("select name from items", String.class));
    }

    private UpgradeExecutor executor(String database) {
        // Each call builds a new executor with a fresh query loader, sharing only the database.
        return UpgradeFactory.create(database, new CachingQueryLoader(), jdbc,
                new TransactionTemplate(new DataSourceTransactionManager(dataSource)));
    }

    private Optional<Integer> storedVersion(String database) {
        return jdbc.queryOptional("select version from sys_version where database = :database",
                Map.of("database", database), new SingleColumnRowMapper<>(Integer.class));
    }

    /**
     * The action ignores its context and only records the event.
     */
    private PatchAction record(String event) {
        return context -> events.add(event);
    }

    private static void insert(PatchContext context, String name) {
        // singletonMap is used because Map.of rejects the null value the failing patch needs.
        context.getOperations().update("insert into items values (:name)", Collections.singletonMap("name", name));
    }
}
