/*
 * Version update identified only by a script name, created by VersionUpdateChain.addName and
 * compared by both the trimmed base name and the raw script.
 */
package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

public final class NamedVersionUpdate extends VersionUpdate {

    /** Имя скрипта обновления базы данных. */
    private final String script;

    NamedVersionUpdate(String script) {
        super(script);
        // Stored untrimmed while the base name is trimmed, so " a.sql" and "a.sql" share a name
        // yet are unequal.
        this.script = script;
    }

    /**
     * @return имя скрипта обновления
     */
    @Nonnull
    public String getScript() {
        return script;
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
        final NamedVersionUpdate that = (NamedVersionUpdate) o;
        return script.equals(that.script);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), script);
    }
}
