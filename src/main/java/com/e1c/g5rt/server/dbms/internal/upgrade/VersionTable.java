/*
 * Keeps the stored schema version per database name, using the CreateVersionTable,
 * GetCurrentVersion and SetCurrentVersion queries loaded relative to this class. DatabaseUpgrader
 * wraps each call in its own transaction callback and calls createVersionTable on every validate
 * and upgrade.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.query.QueryLoader;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.SingleColumnRowMapper;

public class VersionTable {

	private final QueryLoader queries;
	private final DbmsJdbcOperations jdbc;

	public VersionTable(QueryLoader queries, DbmsJdbcOperations jdbc) {
		this.queries = queries;
		this.jdbc = jdbc;
	}

	void createVersionTable() {
		String sql = queries.loadQuery(getClass(), "CreateVersionTable");

		// Runs with an empty parameter map.
		jdbc.update(sql, Map.of());
	}

	@Nonnull
	DatabaseVersion readVersion(String database) {
		String sql = queries.loadQuery(getClass(), "GetCurrentVersion");

		List<Integer> versions = jdbc.query(sql, Map.of("database", database),
				new SingleColumnRowMapper<>(Integer.class));

		// No row reads as version 0. More than one row or a null value throws
		// DataIntegrityViolationException, and a negative value fails in DatabaseVersion.
		if (versions.isEmpty()) {
			return DatabaseVersion.zero();
		} else if (versions.size() > 1) {
			throw new DataIntegrityViolationException(
					"getCurrentVersion for database " + database +
							" returned multiple rows. Database corrupted or unexcpected error occurred.");
		}

		Integer version = versions.get(0);
		if (version == null)
			throw new DataIntegrityViolationException("sys_version.version must not be null");

		return DatabaseVersion.of(version);
	}

	void writeVersion(String database, int version) {
		String sql = queries.loadQuery(getClass(), "SetCurrentVersion");

		int rows = jdbc.update(sql, Map.of(
				"database", database,
				"version", version));

		// Only more than one updated row is rejected; an update that touches zero rows returns
		// without error.
		if (rows > 1) {
			throw new DataIntegrityViolationException(
					"Multiple rows (" + rows + ") updated by SetCurrentVersion. Database = "
							+ database + ", version = " + version);
		}
	}
}
