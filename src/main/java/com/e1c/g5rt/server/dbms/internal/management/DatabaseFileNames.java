/*
 * Builds and parses the file names used for H2 database files and their versioned zip backups. A
 * database "name" maps to "name.mv.db", and version N of its backup maps to "name-v.N.e1c.zip".
 * isBackupOf and parseVersion recognise and decode those backup names so that callers can pick the
 * newest one.
 */
package com.e1c.g5rt.server.dbms.internal.management;

import com.e1c.annotations.Nonnull;

final class DatabaseFileNames {

    private static final String zipSuffix = ".e1c.zip";
    private static final String dbSuffix = ".mv.db";
    private static final String versionMarker = "-v.";

    private DatabaseFileNames() {
        // Prevent instantiation of utility class
    }

    @Nonnull
    static String databaseFileName(String databaseName) {
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        return databaseName + dbSuffix;
    }

    @Nonnull
    static String versionedFileName(String databaseName, int version) {
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        if (version < 0) {
            throw new IllegalArgumentException("version must not be negative");
        }
        // For example, "orders" with version 3 gives "orders-v.3.e1c.zip".
        return databaseName + versionMarker + version + zipSuffix;
    }

    static boolean isBackupOf(String filename, String databaseName) {
        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be null or empty");
        }
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        // Only the prefix and suffix are checked, so "orders-v.x.e1c.zip" also matches;
        // parseVersion then gives it Integer.MIN_VALUE.
        return filename.startsWith(databaseName + versionMarker) && filename.endsWith(zipSuffix);
    }

    static int parseVersion(String filename) {
        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be null or empty");
        }
        // A name no longer than the eight-character zip suffix leaves no room for a base, so the
        // sentinel is returned.
        final int suffixStart = filename.length() - zipSuffix.length();
        if (suffixStart < 1 || suffixStart >= filename.length()) {
            return Integer.MIN_VALUE;
        }
        final String base = filename.substring(0, suffixStart);
        // Version is after the last "-v." marker (e.g., "my-db-v.3" -> "3")
        final int markerIndex = base.lastIndexOf(versionMarker);
        // For "my-db-v.3.e1c.zip", base is "my-db-v.3", the last marker is at index 5 and
        // versionStart is 8, giving "3".
        final int versionStart = markerIndex + versionMarker.length();
        if (versionStart >= base.length()) {
            return Integer.MIN_VALUE;
        }
        final String versionText = base.substring(versionStart);
        try {
            final int parsed = Integer.parseInt(versionText);
            // Negative or unparsable versions yield Integer.MIN_VALUE, which ranks below every
            // valid version when callers take the maximum.
            return parsed >= 0 ? parsed : Integer.MIN_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }
}
