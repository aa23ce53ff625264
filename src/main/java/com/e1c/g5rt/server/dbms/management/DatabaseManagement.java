package com.e1c.g5rt.server.dbms.management;

import com.e1c.annotations.Nonnull;

import java.nio.file.Path;

/**
 * Every operation addresses a database by maintenance schema and name together. The connection
 * string and backup path are declared non-null, and backup takes its timeout in seconds.
 */
public interface DatabaseManagement {

    /**
     * Создает базу данных.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     */
    void create(String maintenanceSchema, String name);

    /**
     * Возвращает строку подключения к указанной базы.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     * @return строка подключения
     */
    @Nonnull
    String getConnectionString(String maintenanceSchema, String name);

    /**
     * Выполняет создание бекапа указанной базы данных.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     * @param timeoutSec таймаут в секундах
     * @return путь до созданного бекапа
     */
    @Nonnull
    Path backup(String maintenanceSchema, String name, int timeoutSec);

    /**
     * Проверяет наличие базы данных в системе.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     * @return true если существует база данных, иначе false
     */
    boolean exists(String maintenanceSchema, String name);

    /**
     * Выполняет удаление указанной базы данных.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     */
    void delete(String maintenanceSchema, String name);
}
