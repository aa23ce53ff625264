/*
 * Version update that wraps a PatchAction and is named by the action's class name;
 * VersionUpdateChain builds it in addPatchAction and createNoop, and equality needs both the same
 * name and equal actions.
 */
package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

public final class PatchActionUpdate extends VersionUpdate {

    private final PatchAction patchAction;

    PatchActionUpdate(PatchAction patchAction) {
        // The null check runs inside the super call because getClass() would otherwise throw
        // NullPointerException first, so a null action gives IllegalArgumentException instead.
        super(checkPatchAction(patchAction).getClass().getName());
        this.patchAction = patchAction;
    }

    /**
     * @return инстанс обновления БД
     */
    @Nonnull
    public PatchAction getPatchAction() {
        return patchAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final PatchActionUpdate that = (PatchActionUpdate) o;
        return patchAction.equals(that.patchAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), patchAction);
    }

    @Nonnull
    private static PatchAction checkPatchAction(PatchAction patchAction) {
        if (patchAction == null) {
            throw new IllegalArgumentException("patchAction must not be null");
        }
        return patchAction;
    }
}
