/*
 * Manages file-based H2 databases kept under each component's "db" folder inside the instance data
 * directory. Every public method normalises the database name, so one logical name always resolves
 * to the same file, JDBC URL and backup names from DatabaseFileNames. create opens and closes one
 * connection to make H2 create the file, getConnectionString returns a URL that will not create a
 * missing database, and backup only computes where a versioned zip belongs. delete restores the
 * newest backup over the database file and then removes every backup, requesting server shutdown
 * if one cannot be removed.
 */
package com.e1c.g5rt.server.dbms.internal.management;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.io.FileUtil;
import com.e1c.chassis.gears.io.ZipUtil;
import com.e1c.g5rt.server.dbms.management.DatabaseManagement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Dbms.H2DatabaseManager")
class H2DatabaseManager implements DatabaseManagement {
    private static final String dataSubdir = "db";
    private final Logger logger = LoggerFactory.getLogger(H2DatabaseManager.class);

    /**
     * instance supplies the data directory root; runtime is used only to request shutdown when a
     * backup cannot be deleted.
     */
    @Autowired private IInstance instance;
    @Autowired private IRuntime runtime;

    @Override
    public void create(String component, String databaseName) {
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }

        final String normalizedDatabaseName = normalizeName(databaseName);
        // An existing .mv.db file makes create return without touching it, so repeated calls do
        // nothing.
        if (databaseFileExists(component, normalizedDatabaseName)) {
            return;
        }

        try {
            // Connecting with the plain URL, without IFEXISTS, makes H2 create the database file;
            // the connection is closed at once because only the file is needed.
            DriverManager.getConnection(buildJdbcUrl(component, normalizedDatabaseName)).close();
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Cannot create H2 database " + component + "/" + normalizedDatabaseName, e);
        }
    }

    @Nonnull
    @Override
    public String getConnectionString(String component, String databaseName) {
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }

        final String normalizedDatabaseName = normalizeName(databaseName);
        // IFEXISTS=TRUE makes H2 refuse to connect instead of creating an empty database, so
        // create must have run first.
        return buildJdbcUrl(component, normalizedDatabaseName) + ";IFEXISTS=TRUE";
    }

    @Nonnull
    @Override
    public Path backup(String component, String databaseName, int version) {
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        final String normalizedDatabaseName = normalizeName(databaseName);
        // Name normalisation runs before this check, so a too-short name is reported even when the
        // version is also negative.
        if (version < 0) {
            throw new IllegalArgumentException("database version must not be negative");
        }
        final Path databaseDirectory = databaseDirectory(component);
        // Nothing is written here; for component "crm", name "Orders" and version 2 the result is
        // the absolute <data>/crm/db/orders-v.2.e1c.zip, and a zip placed there is what findBackup
        // later picks up.
        return databaseDirectory
                .resolve(DatabaseFileNames.versionedFileName(normalizedDatabaseName, version))
                .toAbsolutePath();
    }

    /**
     * Returns true only when the file store's usable space is strictly more than three times the
     * database file size, e.g. a 100 MB file needs over 300 MB free; a missing file makes
     * Files.size throw, which surfaces as UncheckedIOException rather than false.
     */
    @Override
    public boolean exists(String component, String databaseName) {
        try {
            final Path databaseFile = databaseFile(component, normalizeName(databaseName));
            final ByteSize fileSize = ByteSize.fromBytes(BigInteger.valueOf(Files.size(databaseFile)));
            final ByteSize tripleSize = fileSize.multiply(3);
            final ByteSize availableSpace = ByteSize.fromBytes(BigInteger.valueOf(Files.getFileStore(databaseFile).getUsableSpace()));

            return availableSpace.compareTo(tripleSize) > 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Restores rather than removes: with a backup present, the current database file is deleted
     * through FileUtil.delete and the newest backup zip is unpacked into the db folder; without
     * one, nothing changes.
     */
    @Override
    public void delete(String component, String databaseName) {
        databaseName = normalizeName(databaseName);
        try {
            final Path backup = findBackup(component, databaseName);
            if (backup != null) {
                logger.info("Found backup for database {}/{}, restoring from {}", component, databaseName, backup.getFileName());
                FileUtil.delete(
                        databaseFile(component, databaseName),
                        5,
                        Duration.ofMillis(300));
                // The database file is deleted before unpacking so the archive contents take its
                // place in the db folder.
                ZipUtil.unzip(backup.toFile(), databaseDirectory(component).toFile());
                logger.info("Database {}/{} restored from backup {}", component, databaseName, backup);
                // Delete all backups to prevent a rollback attempt at the next startup
                deleteBackups(component, databaseName);
            } else {
                logger.debug("No backup found for database {}/{}. Nothing to restore.", component, databaseName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the regular, non-symlink backup with the highest parsed version, e.g. v.4 over v.1;
     * files whose version cannot be parsed rank as Integer.MIN_VALUE and are chosen only when no
     * valid one exists.
     */
    @Nullable
    private Path findBackup(String component, String databaseName) throws IOException {
        try (final Stream<Path> paths = Files.list(databaseDirectory(component))) {
            return paths
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(file -> DatabaseFileNames.isBackupOf(file.getFileName().toString(), databaseName))
                    .max(Comparator.comparing(backup -> DatabaseFileNames.parseVersion(backup.getFileName().toString())))
                    .orElse(null);
        } catch (NoSuchFileException ignore) {
            // The database folder may not exist if it was never created
            return null;
        }
    }

    /**
     * Deletes every file matching the backup pattern, whatever its version, and unlike findBackup
     * does not skip directories or links; the first failure requests shutdown and rethrows, so
     * later backups are not attempted.
     */
    private void deleteBackups(String component, String databaseName) throws IOException {
        try (final Stream<Path> paths = Files.list(databaseDirectory(component))) {
            final Path[] backups = paths
                    .filter(backup -> DatabaseFileNames.isBackupOf(backup.getFileName().toString(), databaseName))
                    .toArray(Path[]::new);
            for (final Path backup : backups) {
                try {
                    logger.trace("Deleting backup {}", backup);
                    FileUtil.delete(
                            backup,
                            5,
                            Duration.ofMillis(300));
                } catch (IOException e) {
                    // A surviving backup would be restored again at the next startup and may cause data loss,
                    // so request a server shutdown.
                    final String message = "Cannot delete the backup file "
                            + "\"" + backup + "\": "
                            + e.getMessage()
                            + ". It may be used to restore database at next server startup and cause data loss.";
                    runtime.requestShutdown(ShutdownRequest.ofReason(message, null, H2DatabaseManager.class.getSimpleName()));
                    // Rethrowing after the shutdown request lets delete surface the failure as
                    // UncheckedIOException.
                    throw e;
                }
            }
        } catch (NoSuchFileException ignore) {
            // The database folder may not exist if it was never created.
        }
    }

    /**
     * Trims and lower-cases, so " Orders " and "orders" share one database; names shorter than
     * three characters after trimming are rejected, so "ab" throws while "abc" passes.
     */
    @Nonnull
    private String normalizeName(@Nonnull String name) {
        final String trimmedName = name.trim();
        if (trimmedName.length() < 3) {
            throw new IllegalArgumentException("Database name length must be greater than 3");
        }
        return trimmedName.toLowerCase();
    }

    /**
     * Resolves <instance data directory>/<component>/db; the component is not normalised, so its
     * case and spacing pass through unchanged.
     */
    @Nonnull
    private Path databaseDirectory(String component) {
        return instance.getDataDirectory()
                .resolve(component)
                .resolve(dataSubdir);
    }

    @Nonnull
    private Path databaseFile(String component, String databaseName) {
        return databaseDirectory(component)
                .resolve(DatabaseFileNames.databaseFileName(databaseName));
    }

    private boolean databaseFileExists(String component, String databaseName) {
        return Files.isRegularFile(databaseFile(component, databaseName));
    }

    /**
     * The URL path omits the .mv.db extension because H2 adds it, so this URL and databaseFile
     * name the same file; DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database in its own
     * shutdown hook and WRITE_DELAY=0 writes changes without delay.
     */
    @Nonnull
    private String buildJdbcUrl(String component, String databaseName) {
        return "jdbc:h2:file:"
                + databaseDirectory(component).resolve(databaseName).toString()
                + ";JMX=FALSE"
                + ";DB_CLOSE_ON_EXIT=FALSE"
                + ";TRACE_LEVEL_FILE=4"
                + ";WRITE_DELAY=0";
    }
}
