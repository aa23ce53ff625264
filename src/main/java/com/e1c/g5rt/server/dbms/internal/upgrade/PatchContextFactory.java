/*
 * Builds a new QueryPatchContext on each call, all sharing one query loader and one JDBC
 * operations object. The owner class passed in decides where that context resolves query
 * resources.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.query.QueryLoader;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;

public class PatchContextFactory {

	private final QueryLoader queries;
	private final DbmsJdbcOperations jdbc;

	public PatchContextFactory(QueryLoader queries, DbmsJdbcOperations jdbc) {
		this.queries = queries;
		this.jdbc = jdbc;
	}

	@Nonnull
	PatchContext createContext(Class<?> ownerClass) {
		return new QueryPatchContext(queries, jdbc, ownerClass);
	}
}
