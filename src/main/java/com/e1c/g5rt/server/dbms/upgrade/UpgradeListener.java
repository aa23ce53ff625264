package com.e1c.g5rt.server.dbms.upgrade;

/**
 * Интерфейс, описывающий обратный вызов для слушателей процедуры обновления БД при добавлении версии.
 */
public interface UpgradeListener {

    /** Заглушка. */
    UpgradeListener NO_OP = new UpgradeListener() {
    };

    /**
     * Вызывается до установки обновления БД.
     * @param currentVersion текущая версия схемы
     * @param nextUpdates обновление БД
     */
    default void beforeUpdate(int currentVersion, VersionUpdateChain nextUpdates) {}

    /**
     * Вызывается после установки обновления БД.
     * @param currentVersion текущая версия схемы
     * @param nextUpdates обновление БД
     */
    default void afterUpdate(int currentVersion, VersionUpdateChain nextUpdates) {}
}
