/*
 * Tests the rules of UpgradePlan and VersionUpdateChain: duplicate and no-op chains, and how a
 * stored version is checked against a two-chain plan. Each rule is shown by its accepted and
 * refused cases.
 */
package com.e1c.g5rt.server.dbms.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class UpgradePlanTest {
    /**
     * Named chains with no patch actions, so names alone distinguish them.
     */
    private final VersionUpdateChain first = VersionUpdateChain.createEmpty().addName("First");
    private final VersionUpdateChain second = VersionUpdateChain.createEmpty().addName("Second");

    @Test
    void duplicateChainOrPatchIsRefused() {
        var builder = UpgradePlan.createBuilder().addUpdate(first);

        // A new chain object with the same name is refused, so duplicates are found by name, not
        // identity.
        assertThrows(IllegalArgumentException.class,
                () -> builder.addUpdate(VersionUpdateChain.createEmpty().addName("First")));
        assertThrows(IllegalArgumentException.class, () -> second.addName("Second"));
    }

    @Test
    void noopChainRefusesAdditionsAndChainWithRealUpdateIsNotNoop() {
        var noop = VersionUpdateChain.createNoop();

        assertTrue(noop.isNoop());
        assertThrows(IllegalStateException.class, () -> noop.addName("More"));
        // Even an action with an empty body makes a chain a real update.
        assertFalse(VersionUpdateChain.createEmpty().addPatchAction(context -> { }).isNoop());
    }

    @Test
    void pendingUpdatesAtAndPastThePlansEnd() {
        var plan = UpgradePlan.createBuilder().addUpdate(first).addUpdate(second).build();

        // Version 1 leaves chain 2 pending, and version 2 is the plan's end. Version 3 lies beyond
        // the plan and is refused.
        assertTrue(plan.hasPendingUpdates(1));
        assertFalse(plan.hasPendingUpdates(2));
        assertThrows(IllegalArgumentException.class, () -> plan.hasPendingUpdates(3));
        assertEquals(List.of(first, second), plan.getUpdatesFrom(0));
        assertEquals(List.of(second), plan.getUpdatesFrom(1));
        // getUpdatesFrom rejects the plan's end, version 2, which hasPendingUpdates accepts,
        // returning false.
        assertThrows(IllegalArgumentException.class, () -> plan.getUpdatesFrom(2));
    }

    @Test
    void forwardCompatibleOnlyPastThePlanWithFrozenVersion() {
        // freezeVersion sits between the two chains, and the plan still has two versions.
        var frozen = UpgradePlan.createBuilder().addUpdate(first).freezeVersion().addUpdate(second).build();
        var unfrozen = UpgradePlan.createBuilder().addUpdate(first).addUpdate(second).build();

        // Only a stored version past the plan, such as 3, is forward compatible, and only for the
        // frozen plan. The unfrozen plan refuses 3 outright.
        assertFalse(frozen.isForwardCompatible(2));
        assertTrue(frozen.isForwardCompatible(3));
        assertFalse(unfrozen.isForwardCompatible(2));
        assertThrows(IllegalArgumentException.class, () -> unfrozen.isForwardCompatible(3));
    }
}
