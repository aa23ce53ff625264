/*
 * Named-parameter JDBC template adding helpers. Table select and delete statements are built by
 * appending a trimmed, lower-cased table name to a fixed prefix. Optional and existence queries go
 * through DataAccessUtils single-result checks.
 */
package com.e1c.g5rt.server.dbms.jdbc;

import com.e1c.annotations.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public final class DbmsJdbcTemplate
		extends NamedParameterJdbcTemplate
		implements DbmsJdbcOperations {

	public DbmsJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}

	public DbmsJdbcTemplate(JdbcOperations classicJdbcTemplate) {
		super(classicJdbcTemplate);
	}

	@Nonnull
	@Override
	public <T> List<T> queryList(String tableName, RowMapper<T> rowMapper) {
		return query(buildSelectSql(tableName), rowMapper);
	}

	@Nonnull
	@Override
	public <T> Optional<T> queryOptional(String sql, Map<String, ?> paramMap,
			RowMapper<T> rowMapper) {
		// singleResult gives null for no rows and throws IncorrectResultSizeDataAccessException
		// for several, so the Optional is empty both for no rows and for a row mapped to null.
		return Optional.ofNullable(DataAccessUtils.singleResult(query(sql, paramMap, rowMapper)));
	}

	@Override
	public boolean exists(String templateExistsSql, Map<String, ?> paramMap) {
		// requiredSingleResult throws unless exactly one row comes back. Only a value of 1 counts
		// as present, so 0, 2 or null all give false.
		Integer exists = DataAccessUtils.requiredSingleResult(queryForList(templateExistsSql, paramMap, Integer.class));

		return exists != null && exists == 1;
	}

	@Override
	public void deleteFrom(String tableName) {
		update(buildDeleteSql(tableName), Map.of());
	}

	@Nonnull
	private static String buildDeleteSql(String tableName) {
		// A name of " Users " yields "delete from users".
		return "delete from " + tableName.trim().toLowerCase();
	}

	@Nonnull
	private static String buildSelectSql(String tableName) {
		return "select * from " + tableName.trim().toLowerCase();
	}
}
