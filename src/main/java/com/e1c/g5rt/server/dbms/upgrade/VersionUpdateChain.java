package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * Описание обновлений БД.
 * Нейминг мутабельных методов следует стандарту {@code addName}.
 */
public final class VersionUpdateChain {

    /** Цепочка обновлений. */
    private final LinkedHashSet<VersionUpdate> updates;
    /** Изменяемость цепочки обновлений. */
    private final boolean modifiable;

    /**
     * Создает плагин VersionUpdateChain, который ничего не делает.
     *
     * @return vuc
     */
    @Nonnull
    public static VersionUpdateChain createNoop() {
        // The noop chain holds one no-op action and rejects further additions.
        final var updates = new LinkedHashSet<VersionUpdate>();
        updates.add(new PatchActionUpdate(new NoopPatchAction()));
        return new VersionUpdateChain(false, updates);
    }

    /**
     * Создает плагин VersionUpdateChain, в который можно добавлять обновления.
     *
     * @return vuc
     */
    @Nonnull
    public static VersionUpdateChain createEmpty() {
        return new VersionUpdateChain(true, new LinkedHashSet<>());
    }

    /**
     * Keeps the given set without copying; the factories pass fresh sets.
     */
    VersionUpdateChain(boolean modifiable, LinkedHashSet<VersionUpdate> updates) {
        this.modifiable = modifiable;
        this.updates = updates;
    }

    /**
     * <p>Добавляет в список обновлений новое обновление БД только по имени.</p>
     *
     * @param name наименование версии БД
     * @return текущий инстанс
     */
    @Nonnull
    public VersionUpdateChain addName(String name) {
        addUpdate(new NamedVersionUpdate(name));
        return this;
    }

    /**
     * Добавляет в список обновлений новое обновление БД с реализацией.
     *
     * @param patchAction реализация обновления БД
     * @return текущий инстанс
     */
    @Nonnull
    public VersionUpdateChain addPatchAction(PatchAction patchAction) {
        addUpdate(new PatchActionUpdate(patchAction));
        return this;
    }

    /**
     * Возвращает цепочку обновлений.
     *
     * @return цепочка обновлений
     */
    @Nonnull
    public List<VersionUpdate> getUpdates() {
        // Copied in insertion order, so callers cannot change the chain through the result.
        return List.copyOf(updates);
    }

    /**
     * Проверяет на то, что {@link VersionUpdateChain} {@code noop}.
     *
     * @return true, если noop, иначе false
     */
    public boolean isNoop() {
        if (updates.size() > 1) {
            return false;
        }

        // An empty chain counts as noop as well.
        if (updates.size() == 0) {
            return true;
        }

        final VersionUpdate versionUpdate = updates.iterator().next();
        // Only createNoop can produce this action, since its class is private.
        return versionUpdate instanceof PatchActionUpdate
            && ((PatchActionUpdate) versionUpdate).getPatchAction() instanceof NoopPatchAction;
    }

    private void addUpdate(@Nonnull VersionUpdate update) {
        if (!modifiable) {
            throw new IllegalStateException("current DatabaseVersionUpdate is not modifiable");
        }

        // The same script name twice is rejected. Two distinct instances of an action class
        // without its own equals are both accepted.
        if (updates.contains(update)) {
            throw new IllegalArgumentException("patch already exists");
        }
        updates.add(update);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final VersionUpdateChain that = (VersionUpdateChain) o;
        // Set equality ignores order, so chains with the same updates in another order are equal.
        return updates.equals(that.updates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(updates);
    }

    private static final class NoopPatchAction implements PatchAction {
        @Override
        public void apply(PatchContext patchContext) {
            // NOP
        }
    }
}
