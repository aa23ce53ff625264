/*
 * Takes a database backup before each schema version step and deletes it after the step succeeds,
 * as the listener that the upgrade executor calls around each update. beforeUpdate skips no-op
 * chains and checks the database through DatabaseManagement. It then asks for the archive path of
 * the version being left, creates that path's parent directory and runs a backup statement through
 * the shared JDBC operations. afterUpdate computes the same path and deletes the file, so both
 * calls for one planned version target one archive.
 */
package com.e1c.g5rt.server.dbms.instance;

import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.io.FileUtil;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeException;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeListener;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdateChain;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupListener implements UpgradeListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final IRuntime runtime;
    private final DatabaseManagement databaseManager;
    private final DbmsJdbcOperations operations;
    private final String component;
    private final String databaseName;

    BackupListener(IRuntime runtime, DatabaseManagement databaseManager, DbmsJdbcOperations operations,
                   String component, String databaseName) {
        this.runtime = runtime;
        this.databaseManager = databaseManager;
        this.operations = operations;
        this.component = component;
        this.databaseName = databaseName;
    }

    @Override
    public void beforeUpdate(int plannedVersion, VersionUpdateChain chain) {
        doBackup(plannedVersion, chain);
    }
    @Override
    public void afterUpdate(int plannedVersion, VersionUpdateChain chain) {
        deleteBackupFile(plannedVersion);
    }

    private void doBackup(int plannedVersion, VersionUpdateChain chain) {
        // A no-op chain changes nothing, so no backup is taken for it.
        if (chain.isNoop()) {
            return;
        }
        try {
            // When the database manager reports the database as absent, the runtime is asked to
            // shut down before the UpgradeException aborts the upgrade; the catch below turns an
            // UncheckedIOException from this check into an UpgradeException as well.
            if (!databaseManager.exists(component, databaseName)) {
                String message = "Cannot backup database \"" + component + "/" + databaseName
                        + ": not enough disk space.";

                runtime.requestShutdown(ShutdownRequest.ofReason(message,
                        null, "BackupCallback"));
                throw new UpgradeException(message);
            }
        } catch (UncheckedIOException e) {
            throw new UpgradeException("Cannot calculate free disk size", e);
        }
        // The archive is keyed by the version before the planned one: planned version 5 gives the
        // archive path for version 4, and deleteBackupFile uses the same formula so it finds this
        // file.
        var archive = databaseManager.backup(component, databaseName, plannedVersion - 1);

        try {
            // The backup statement writes to this path, so its directory has to exist before the
            // statement runs.
            Files.createDirectories(archive.getParent());
        } catch (IOException e) {
            throw new UpgradeException("Cannot create directory for backup: " + archive.getParent(), e);
        }
        // The path goes in as the named parameter archive, not as text concatenated into the SQL.
        operations.update("backup to :archive", Map.of(
                "archive", archive.toString()
        ));
    }

    private void deleteBackupFile(int upgradedVersion) {
        var archive = databaseManager.backup(component, databaseName, upgradedVersion - 1);
        try {
            // FileUtil.delete is passed 3 and 500 ms; any exception is only logged, so a leftover
            // archive never fails an update that has already been applied.
            FileUtil.delete(
                    archive,
                    3,
                    Duration.ofMillis(500)
            );
        } catch (Exception e) {
            logger.warn("Cannot delete database \"{}/{}\" backup file \"{}\": {}",
                    component, databaseName, archive, e.getMessage(), e);
        }
    }
}
