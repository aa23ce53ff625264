/*
 * Checks BackupListener against a database manager whose exists method returns false. A no-op
 * chain passes without touching the runtime. A chain with work throws UpgradeException and records
 * exactly one shutdown reason. The IRuntime lambda stores each request's reason in a list so that
 * the test can check it.
 */
package com.e1c.g5rt.server.dbms.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeException;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdateChain;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupListenerTest {

    @Test
    void withoutDiskSpaceRefusesBackupAndRequestsShutdownButNotForNoopChain() {
        var reasons = new ArrayList<String>();
        // The runtime lambda records the reasons. The component and database name reappear in the
        // message as "orders-service/orders".
        var listener = new BackupListener(request -> reasons.add(request.getReason()), new NoDiskSpace(), null,
                "orders-service", "orders");

        // A no-op chain makes no backup attempt and requests nothing.
        listener.beforeUpdate(2, VersionUpdateChain.createNoop());
        assertEquals(List.of(), reasons);
        assertThrows(UpgradeException.class,
                () -> listener.beforeUpdate(2, VersionUpdateChain.createEmpty().addName("AddCustomers")));
        // This is an exact match, so any change to BackupListener's message text fails here.
        assertEquals(List.of("Cannot backup database \"orders-service/orders: not enough disk space."), reasons);
    }

    /** A database manager that finds no room for a backup and is asked for nothing else. */
    private static final class NoDiskSpace implements DatabaseManagement {
        @Override
        public void create(String maintenanceSchema, String name) {
            // Throwing makes any call the listener is not expected to make fail the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getConnectionString(String maintenanceSchema, String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Path backup(String maintenanceSchema, String name, int timeoutSec) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean exists(String maintenanceSchema, String name) {
            // Returns false; every other method of this manager throws
            // UnsupportedOperationException.
            return false;
        }

        @Override
        public void delete(String maintenanceSchema, String name) {
            throw new UnsupportedOperationException();
        }
    }
}
