/*
 * Immutable non-negative schema version compared by its number; VersionTable builds it from the
 * stored row, or as zero when no row exists.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

final class DatabaseVersion {
	private final int version;

	DatabaseVersion(int version) {
		// A negative value read from the table fails here with IllegalArgumentException, which
		// DatabaseUpgrader does not translate.
		if (version < 0)
			throw new IllegalArgumentException("Version must be >= 0");

		this.version = version;
	}

	@Nonnull
	static DatabaseVersion zero() {
		return new DatabaseVersion(0);
	}

	@Nonnull
	static DatabaseVersion of(int version) {
		return new DatabaseVersion(version);
	}

	int getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		DatabaseVersion that = (DatabaseVersion) o;
		return version == that.version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(version);
	}
}
