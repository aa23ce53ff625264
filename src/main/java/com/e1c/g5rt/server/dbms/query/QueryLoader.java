package com.e1c.g5rt.server.dbms.query;

import com.e1c.annotations.Nonnull;

import net.jcip.annotations.ThreadSafe;

/**
 * Загрузчик статических SQL запросов из файлов ресурсов.
 */
@ThreadSafe
public interface QueryLoader {

    /**
     * Загружает статический SQL запрос из файла ресурсов.
     * @param clazz файл, относительно которого ведется поиск ресурса
     * @param fileName имя файла SQL запроса
     * @return SQL запрос
     */
    @Nonnull
    String loadQuery(Class<?> clazz, String fileName);
}
