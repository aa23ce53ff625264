package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Описывает план обновления БД сервиса.
 * Состоит из коллекции описаний обновления отдельных версий и целевого класса плана обновления.
 */
public final class UpgradePlan {

    /** Начальная версия плана. */
    public static final int INITIAL_VERSION = 0;
    /** Обновления БД. */
    private final List<VersionUpdateChain> updates;
    /** Класс обновления БД. */
    private final Class<?> targetClass;
    /** Замораживаемая версия. */
    @Nullable
    private final Integer forwardCompatibleVersion;

    /**
     * @return создает инстанс построителя плана обновления БД
     */
    @Nonnull
    public static Builder createBuilder() {
        // RETAIN_CLASS_REFERENCE is required for getCallerClass. The class that calls
        // createBuilder becomes the target class, so calling it through a helper makes the helper
        // the target.
        final StackWalker stackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
        return new Builder(stackWalker.getCallerClass());
    }

    private UpgradePlan(Builder builder) {
        this.targetClass = builder.targetClass;
        // Copied into an immutable list in insertion order, so later builder changes do not reach
        // the plan.
        this.updates = List.copyOf(builder.updates);
        this.forwardCompatibleVersion = builder.forwardCompatibleVersion;
    }

    /**
     * Возвращает описание обновления целевой БД.
     * @return описание обновления целевой БД
     */
    @Nonnull
    public List<VersionUpdateChain> getUpdates() {
        return updates;
    }

    /**
     * Проверяет валидность текущей версии БД.
     * @param currentVersion текущая версия схемы БД
     * @throws IllegalArgumentException в случае, если в плане меньше версий, чем текущая версия схемы БД
     * @return true, если до целевой версии есть обновления, иначе false
     */
    public boolean hasPendingUpdates(int currentVersion) {
        // Version N means the first N chains are applied. With 3 chains, version 1 gives true, 3
        // gives false and 4 throws.
        if (currentVersion < 0) {
            throw new IllegalArgumentException("currentVersion must be >= 0");
        }

        final int updatesSize = updates.size();
        if (currentVersion > updatesSize) {
            throw new IllegalArgumentException("Upgrade plan contains less versions than current schema version");
        }

        return updatesSize > currentVersion;
    }

    /**
     * Проверяет является ли текущая версия БД форвардо-совместимой.
     * Форвардо-совместимая БД не имеет версий больших, чем предельная версия совместимости.
     * @param currentVersion текущая версия БД
     * @return true, если версия совместима
     * @throws IllegalArgumentException в случае, если в плане меньше версий, чем текущая версия схемы БД и
     * текущая версия не является форвардо-совместимой
     */
    public boolean isForwardCompatible(int currentVersion) {
        if (currentVersion < 0) {
            throw new IllegalArgumentException("currentVersion must be >= 0");
        }

        // Returns true only when the database is ahead of the plan and the frozen version fits
        // within the plan. A version within the plan gives false. For example, freezing after 2
        // chains in a 3-chain plan makes version 5 return true; without a freeze it throws.
        final int updatesSize = updates.size();
        if (currentVersion > updatesSize) {
            if (forwardCompatibleVersion != null) {
                if (forwardCompatibleVersion <= updatesSize) {
                    return true;
                }
                throw new IllegalArgumentException("Upgrade plan contains less versions than current schema version " +
                    "and current schema version is not forward compatible.");
            }
            throw new IllegalArgumentException("Upgrade plan contains less versions than current schema version " +
                "and current schema version is not forward compatible.");
        }
        return false;
    }

    /**
     * Возвращает список {@link VersionUpdateChain}, начиная с текущей версии.
     *
     * @param currentVersion текущая версия
     * @return список
     */
    @Nonnull
    public List<VersionUpdateChain> getUpdatesFrom(int currentVersion) {
        if (currentVersion < 0) {
            throw new IllegalArgumentException("currentVersion must be >= 0");
        }

        int updatesSize = updates.size();
        // Unlike hasPendingUpdates, a fully applied version throws here, so check pending updates
        // first. With 3 chains, version 1 returns chains 1 and 2.
        if (currentVersion >= updatesSize) {
            throw new IllegalArgumentException("currentVersion (" + currentVersion +
                " must be < expectedVersion (" + updatesSize + ")");
        }

        return List.copyOf(updates.subList(currentVersion, updates.size()));
    }

    /**
     * @return возвращает количество версий в плане
     */
    public int getVersionCount() {
        return updates.size();
    }

    /**
     * @return класс плана обновления БД
     */
    @Nonnull
    public Class<?> getTargetClass() {
        return targetClass;
    }

    public static final class Builder {

        /** Обновления. */
        private final Set<VersionUpdateChain> updates = new LinkedHashSet<>();
        /** Целевой класс обновления. */
        private final Class<?> targetClass;
        /** Промежуточная версия плана, с которой делается обратная совместимость. */
        @Nullable
        private Integer forwardCompatibleVersion;

        Builder(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        /**
         * Добавляет в план описание обновление БД.
         * @param update описание обновления БД
         * @return текущий билдер плана
         */
        @Nonnull
        public Builder addUpdate(VersionUpdateChain update) {
            if (update == null) {
                throw new IllegalArgumentException("update must not be null");
            }
            // Chains compare by their updates, so two empty chains count as duplicates. A chain
            // modified after being added gets a new hash code and can slip past this check.
            if (updates.contains(update)) {
                throw new IllegalArgumentException("update already exists in the plan");
            }

            updates.add(update);
            return this;
        }

        /**
         * Замораживает версию проекта в плане. Версии младше установленной могут быть обновлены.
         * @return текущий билдер плана
         */
        @Nonnull
        public Builder freezeVersion() {
            if (forwardCompatibleVersion != null) {
                throw new IllegalStateException("Method can't be called twice.");
            }

            // Freezes at the number of chains added so far, e.g. 2 after two addUpdate calls.
            this.forwardCompatibleVersion = updates.size();
            return this;
        }

        /**
         * Создаёт план обновления БД.
         * @return план обновления БД
         */
        @Nonnull
        public UpgradePlan build() {
            return new UpgradePlan(this);
        }
    }
}
