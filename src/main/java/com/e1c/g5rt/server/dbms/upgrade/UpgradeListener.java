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
     * @param nextVersion версия схемы после обновления
     * @param nextUpdates обновление БД
     */
    default void beforeUpdate(int nextVersion, VersionUpdateChain nextUpdates) {}

    /**
     * Вызывается после установки обновления БД.
     * @param nextVersion версия схемы после обновления
     * @param nextUpdates обновление БД
     */
    default void afterUpdate(int nextVersion, VersionUpdateChain nextUpdates) {}
}
