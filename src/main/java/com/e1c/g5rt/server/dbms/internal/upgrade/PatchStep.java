/*
 * One unit of patch work that DatabaseUpgrader runs inside a transaction callback.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

interface PatchStep {

	void apply();
}
