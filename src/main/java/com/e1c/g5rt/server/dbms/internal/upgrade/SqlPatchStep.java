/*
 * Executes an SQL patch by resolving the update's script name through its context into SQL text,
 * then running that text through the plain JdbcOperations. Both constructor arguments are
 * required.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.g5rt.server.dbms.upgrade.NamedVersionUpdate;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;

final class SqlPatchStep implements PatchStep {

	private final NamedVersionUpdate patch;
	private final PatchContext context;

	SqlPatchStep(NamedVersionUpdate patch, PatchContext context) {
		if (patch == null)
			throw new IllegalArgumentException("patch must not be null");

		if (context == null)
			throw new IllegalArgumentException("patchContext must not be null");

		this.patch = patch;
		this.context = context;
	}

	@Override
	public void apply() {
		String sql = context.resolveSql(patch.getScript());

		// Runs through the classic JdbcOperations with no parameter map, so named placeholders in
		// the script are not bound.
		context.getOperations().getJdbcOperations().execute(sql);
	}
}
