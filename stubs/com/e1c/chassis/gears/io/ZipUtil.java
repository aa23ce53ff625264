/* Stand-in for the maker's framework (gears utilities), which no registry serves. */
package com.e1c.chassis.gears.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    /** Extracts every entry of {@code zip} under {@code targetDirectory}. */
    public static void unzip(File zip, File targetDirectory) throws IOException {
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
                Path target = targetDirectory.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
