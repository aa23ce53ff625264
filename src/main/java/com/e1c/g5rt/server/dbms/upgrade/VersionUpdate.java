package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;

import java.util.Objects;

/**
 * Описание обновления <b>одной версии</b> базы данных.
 */
public abstract class VersionUpdate {

    /** Наименование обновления. */
    private final String name;

    VersionUpdate(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name must not be null or empty");
        }
        // Stored trimmed, so " a" and "a" give equal names.
        this.name = name.trim();
    }

    /**
     * <p>Возвращает наименование обновления.</p>
     * <p>Название обновления в рамках одного {@code VersionUpdateChain} должно быть уникальным.</p>
     * @return наименование обновления базы данных
     */
    @Nonnull
    public final String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact class check keeps a named update and a patch-action update with the same name
        // unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final VersionUpdate that = (VersionUpdate) o;
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
