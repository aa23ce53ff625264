package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;

import net.jcip.annotations.NotThreadSafe;

/**
 * Контекст, содержащий в себе методы, необходимые для обновления БД.
 * Класс <b>не</b> потокобезопасен.
 */
@NotThreadSafe
public interface PatchContext {

    /**
     * @param path путь до sql-файла
     * @return считанный файл в виде строки sql-запроса
     */
    @Nonnull
    String resolveSql(String path);

    /**
     * Позволяет получить инстанс
     * {@link com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations}
     *
     * @return jdbc оператор
     */
    @Nonnull
    DbmsJdbcOperations getOperations();
}
