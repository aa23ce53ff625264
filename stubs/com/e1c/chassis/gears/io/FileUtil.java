/* Stand-in for the maker's framework (gears utilities), which no registry serves. */
package com.e1c.chassis.gears.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes a file, or a directory with all it holds, trying up to {@code attempts} times with
     * {@code pause} between tries. A path that does not exist is nothing to delete.
     */
    public static void delete(Path path, int attempts, Duration pause)
            throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
                    return;
                }
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(path)) {
                    paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                }
                for (Path each : paths) {
                    Files.deleteIfExists(each);
                }
                return;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                try {
                    Thread.sleep(pause.toMillis());
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
}
