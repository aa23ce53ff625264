/*
 * Brings a database schema up to an upgrade plan's version by ensuring the version table exists,
 * reading the stored version, then applying each pending version's chain of updates in order. Each
 * patch runs inside its own TransactionOperations callback. Creating the table, reading the
 * version and writing it each use a separate callback too. The new version is written only after
 * every patch of its chain succeeds. Patches become SqlPatchStep or JavaPatchStep by their runtime
 * type, each given a PatchContext from the factory. Transaction, data-access and query exceptions
 * leaving validate or upgrade are rethrown as UpgradeException.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.server.dbms.query.QueryException;
import com.e1c.g5rt.server.dbms.upgrade.NamedVersionUpdate;
import com.e1c.g5rt.server.dbms.upgrade.PatchActionUpdate;
import com.e1c.g5rt.server.dbms.upgrade.PatchContext;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeException;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeExecutor;
import com.e1c.g5rt.server.dbms.upgrade.UpgradeListener;
import com.e1c.g5rt.server.dbms.upgrade.UpgradePlan;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdate;
import com.e1c.g5rt.server.dbms.upgrade.VersionUpdateChain;

import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionOperations;

public class DatabaseUpgrader implements UpgradeExecutor {

	private final Logger log = LoggerFactory.getLogger(DatabaseUpgrader.class);
	private final TransactionOperations transactions;
	private final PatchContextFactory contextFactory;
	private final VersionTable versionTable;
	private final String database;

	public DatabaseUpgrader(
			String database, TransactionOperations transactions,
			PatchContextFactory contextFactory, VersionTable versionTable) {
		this.database = database;
		this.transactions = transactions;
		this.contextFactory = contextFactory;
		this.versionTable = versionTable;
	}

	@Override
	public void validate(UpgradePlan plan) {
		try {
			// Marks the database as already at the plan's final version without running any patch;
			// the table must exist first so the write has a target.
			createVersionTable();
			storeVersion(plan.getVersionCount());
		} catch (RuntimeException ex) {
			throw translateException(ex);
		}
	}

	@Override
	public void upgrade(UpgradePlan plan) {
		upgrade(plan, UpgradeListener.NO_OP);
	}

	@Override
	public void upgrade(UpgradePlan plan, UpgradeListener listener) {
		try {
			// The null checks sit inside the try, but IllegalArgumentException is not a translated
			// type, so it leaves unchanged.
			if (plan == null)
				throw new IllegalArgumentException("plan must not be null");

			if (listener == null)
				throw new IllegalArgumentException("callback must not be null");

			// Must precede runPlan, which reads the version from this table.
			createVersionTable();
			runPlan(plan, listener);
		} catch (RuntimeException ex) {
			throw translateException(ex);
		}
	}

	private void runPlan(UpgradePlan plan, UpgradeListener listener) {
		StopWatch watch = StopWatch.newStartedInstance(ChronoUnit.MILLIS);

		try {
			// A database with no version row reads as 0, so every chain in the plan is pending.
			int currentVersion = readVersion().getVersion();
			if (plan.isForwardCompatible(currentVersion)) {
				log.info("Database \"{}\" has version = {} which is ahead of the servers plan, but the server can work with it without upgrade.",
						database,
						currentVersion);
				return;
			}

			if (!plan.hasPendingUpdates(currentVersion)) {
				log.info("Database \"{}\" does not need upgrade. Current version = {}",
						database,
						currentVersion);
				return;
			}

			log.info("Starting database \"{}\" upgrade {} -> {}",
					database,
					currentVersion,
					plan.getVersionCount());

			// Chains are numbered by position after the current version: from version 3 with two
			// chains, the first is stored as 4, the second as 5, and 5 is logged.
			int nextVersion = currentVersion;
			for (VersionUpdateChain chain : plan.getUpdatesFrom(currentVersion)) {
				++nextVersion;

				applyVersion(plan, listener, nextVersion, chain);
			}

			log.info("Database \"{}\" upgraded to version {}",
					database,
					nextVersion);
		} catch (Throwable ex) {
			log.error("Database \"{}\" upgrade failed: {}",
					database,
					ex.getMessage());

			throw ex;
		} finally {
			log.debug("applyPlan time = {} ms",
					watch.stop());
		}
	}

	private void applyVersion(UpgradePlan plan,
			UpgradeListener listener, int nextVersion,
			VersionUpdateChain chain) {
		log.debug("processing update to version {}", nextVersion);

		// afterUpdate is reached only when every patch and the version write succeed, so a failed
		// chain gets beforeUpdate without afterUpdate.
		listener.beforeUpdate(nextVersion, chain);

		for (VersionUpdate patch : chain.getUpdates())
			applyPatch(plan, nextVersion, patch);

		storeVersion(nextVersion);

		listener.afterUpdate(nextVersion, chain);
	}

	private void applyPatch(UpgradePlan plan, int version, VersionUpdate patch) {
		log.debug("applying patch {}", patch.getName());

		// Step creation is inside the callback, so an unsupported patch type also marks the
		// transaction rollback-only and is logged before propagating.
		transactions.executeWithoutResult(status -> {
			try {
				PatchStep step = createStep(plan, patch);
				step.apply();
			} catch (Throwable ex) {
				status.setRollbackOnly();

				log.error("Cannot apply patch {} for version {}: {}",
						patch.getName(),
						version,
						ex.getMessage());

				throw ex;
			}
		});
	}

	@Nonnull
	private PatchStep createStep(UpgradePlan plan, VersionUpdate patch) {
		// SQL patches resolve scripts relative to the plan's target class, Java actions relative
		// to their own class. Any other VersionUpdate type throws UnsupportedOperationException.
		if (patch instanceof NamedVersionUpdate) {
			Class<?> patchClass = plan.getTargetClass();
			return new SqlPatchStep((NamedVersionUpdate) patch, createContext(patchClass));
		} else if (patch instanceof PatchActionUpdate) {
			PatchActionUpdate patchAction = (PatchActionUpdate) patch;
			Class<?> patchClass = patchAction.getPatchAction().getClass();
			return new JavaPatchStep(patchAction, createContext(patchClass));
		}

		throw new UnsupportedOperationException(
				"Patch type " + patch.getClass().getName() + " is not supported");
	}

	private void createVersionTable() {
		transactions.executeWithoutResult(status -> {
			versionTable.createVersionTable();
		});
	}

	@Nonnull
	private DatabaseVersion readVersion() {
		return transactions.execute(status -> {
			return versionTable.readVersion(database);
		});
	}

	private void storeVersion(int version) {
		transactions.executeWithoutResult(status -> {
			versionTable.writeVersion(database, version);
		});
	}

	@Nonnull
	private PatchContext createContext(Class<?> ownerClass) {
		return contextFactory.createContext(ownerClass);
	}

	/**
	 * Throws the wrapped UpgradeException itself for recognised types and returns any other
	 * exception, so callers writing "throw translateException(ex)" rethrow it unchanged.
	 */
	private RuntimeException translateException(RuntimeException ex) {
		if (ex instanceof TransactionException
				|| ex instanceof DataAccessException
				|| ex instanceof QueryException) {
			throw new UpgradeException(ex.getMessage(), ex);
		}

		return ex;
	}
}
