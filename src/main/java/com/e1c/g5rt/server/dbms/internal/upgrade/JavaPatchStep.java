/*
 * Runs a patch action's Java code with the context given at construction; both arguments are
 * checked for null up front, so apply only has to delegate.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.g5rt.server.dbms.upgrade.PatchActionUpdate;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;

final class JavaPatchStep implements PatchStep {

	private final PatchActionUpdate patch;
	private final PatchContext context;

	JavaPatchStep(PatchActionUpdate patch, PatchContext context) {
		if (patch == null)
			throw new IllegalArgumentException("patch must not be null");

		if (context == null)
			throw new IllegalArgumentException("patchContext must not be null");

		this.patch = patch;
		this.context = context;
	}

	@Override
	public void apply() {
		// The action is fetched from the update at apply time, not captured in the constructor.
		patch.getPatchAction().apply(context);
	}
}
