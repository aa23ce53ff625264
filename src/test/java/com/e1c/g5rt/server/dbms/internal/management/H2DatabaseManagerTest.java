/*
 * Checks that H2DatabaseManager.delete, with zip backups present, restores the database file from
 * the backup with the highest version and leaves no zip behind. The context holds only the manager
 * and its two host beans, and any shutdown request fails the test.
 */
package com.e1c.g5rt.server.dbms.internal.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class H2DatabaseManagerTest {

    @TempDir
    Path dataDirectory;

    @Test
    void restoresNewestBackupAndRanksUnparsableNamesBelowValidOnes() throws IOException {
        var directory = Files.createDirectories(dataDirectory.resolve("orders-service").resolve("db"));
        try (var context = new AnnotationConfigApplicationContext()) {
            context.registerBean(IInstance.class, () -> () -> dataDirectory);
            // Any shutdown request fails the test with its reason.
            context.registerBean(IRuntime.class, () -> request -> fail(request.getReason()));
            context.register(H2DatabaseManager.class);
            context.refresh();
            var manager = context.getBean(H2DatabaseManager.class);

            // 10 wins over 2, so versions are compared as numbers and not as text, and the
            // unparsable x ranks below both.
            writeBackups(directory, "2", "10", "x");
            manager.delete("orders-service", "orders");
            assertEquals("10", Files.readString(directory.resolve("orders.mv.db")));

            // 0 wins over x, so an unparsable name ranks even below zero. The earlier zips must
            // already be gone, or 10 would win again.
            writeBackups(directory, "x", "0");
            manager.delete("orders-service", "orders");
            assertEquals("0", Files.readString(directory.resolve("orders.mv.db")));
        }
        try (Stream<Path> files = Files.list(directory)) {
            // Only the restored file remains, so every backup, chosen or not, was removed.
            assertEquals(List.of(directory.resolve("orders.mv.db")), files.toList());
        }
    }

    /** Writes a backup per version, each holding a database file whose text is the version. */
    private static void writeBackups(Path directory, String... versions) throws IOException {
        for (var version : versions) {
            // Backups are named orders-v.<version>.e1c.zip and each holds one entry, orders.mv.db.
            try (var zip = new ZipOutputStream(Files.newOutputStream(
                    directory.resolve("orders-v." + version + ".e1c.zip")))) {
                zip.putNextEntry(new ZipEntry("orders.mv.db"));
                zip.write(version.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
