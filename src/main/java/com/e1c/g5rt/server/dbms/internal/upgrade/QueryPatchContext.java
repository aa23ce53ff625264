/*
 * PatchContext that resolves SQL resource paths through a QueryLoader relative to a fixed owner
 * class and hands out shared JDBC operations. The same path can name different resources for
 * different owner classes.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.query.QueryLoader;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;

final class QueryPatchContext implements PatchContext {

	private final QueryLoader queries;
	private final DbmsJdbcOperations jdbc;
	private final Class<?> ownerClass;

	QueryPatchContext(QueryLoader queries,
			DbmsJdbcOperations jdbc, Class<?> ownerClass) {
		this.queries = queries;
		this.jdbc = jdbc;
		this.ownerClass = ownerClass;
	}

	@Nonnull
	@Override
	public String resolveSql(String resourcePath) {
		// The owner class fixed at construction is the lookup anchor for every path.
		return queries.loadQuery(ownerClass, resourcePath);
	}

	@Nonnull
	@Override
	public DbmsJdbcOperations getOperations() {
		return jdbc;
	}
}
