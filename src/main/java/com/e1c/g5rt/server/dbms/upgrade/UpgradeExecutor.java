package com.e1c.g5rt.server.dbms.upgrade;

import net.jcip.annotations.NotThreadSafe;

/**
 * Интерфейс для обновления БД сервиса.
 * Класс <b>не</b> потокобезопасен.
 */
@NotThreadSafe
public interface UpgradeExecutor {

    /**
     * Проверяет корректность плана обновления.
     * @param plan план обновления
     */
    void validate(UpgradePlan plan);

    /**
     * Обновляет БД сервиса до целевой версии.
     * @param plan план обновления
     */
    void upgrade(UpgradePlan plan);

    /**
     * Модифицированный {@link #upgrade(UpgradePlan)}.
     * @param plan план обновления
     * @param upgradeListener обработчик события
     */
    void upgrade(UpgradePlan plan, UpgradeListener upgradeListener);
}
