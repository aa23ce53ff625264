package com.e1c.g5rt.server.dbms.management;

import com.e1c.annotations.Nonnull;

import java.nio.file.Path;

/**
 * Every operation addresses a database by maintenance schema and name together. The connection
 * string and backup path are declared non-null, and backup takes the version the backup holds.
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
     * Возвращает путь до бекапа указанной базы данных с указанной версией.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     * @param version версия базы данных в бекапе
     * @return путь до бекапа
     */
    @Nonnull
    Path backup(String maintenanceSchema, String name, int version);

    /**
     * Проверяет, хватает ли места на диске для бекапа существующей базы данных.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     * @return true если места хватает, иначе false
     */
    boolean exists(String maintenanceSchema, String name);

    /**
     * Восстанавливает указанную базу данных из самого нового бекапа и удаляет все её бекапы;
     * без бекапа ничего не делает.
     * @param maintenanceSchema схема обслуживания базы данных
     * @param name имя базы данных
     */
    void delete(String maintenanceSchema, String name);
}
