package com.e1c.g5rt.server.dbms.jdbc;

import com.e1c.annotations.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Содержит helper-методы, упрощающие некоторые запросы.
 */
public interface DbmsJdbcOperations extends NamedParameterJdbcOperations {

	/**
	 * Выполняет запрос select * from {@code tableName} и возвращает список
	 * результатов.
	 * <p>
	 * Никаких гарантий обрезки запроса по длине или sql-инекций не дается.
	 *
	 * @param tableName таблица запроса.
	 * @param mapper    преобразователь строк запроса.
	 * @return список отображенных результатов или пустой список, если таблица пуста.
	 */
	@Nonnull
	<T> List<T> queryList(String tableName, RowMapper<T> mapper);

	/**
	 * Выполняет указанный {@code sql} с параметрами {@code paramMap}, преобразует
	 * результаты через {@code mapper} и возвращает результат в контейнере {@code optional}.
	 * <p>
	 * Если {@code sql} запрос возвращает более одной строки результатов, выбрасывается
	 * исключение {@link org.springframework.dao.IncorrectResultSizeDataAccessException}.
	 * <p>
	 * Никаких гарантий обрезки запроса по длине или sql-инекций не дается.
	 *
	 * @param sql    запрос.
	 * @param mapper преобразователь строк запроса
	 * @return результат, завернутый в optional. Если запрос вернул пустое значение, optional будет пустым.
	 * @see org.springframework.dao.support.DataAccessUtils#singleResult(java.util.Collection)
	 */
	@Nonnull
	<T> Optional<T> queryOptional(String sql, Map<String, ?> paramMap, RowMapper<T> mapper);

	/**
	 * Проверяет наличие данных с помощью указанного запроса.
	 * <p>
	 * Никаких гарантий обрезки запроса по длине или sql-инекций не дается.
	 * <p>
	 * <i>Реализация:</i> выполняет запрос и проверяет, что он вернул 1.
	 * Если запрос вернул ноль строк или больше одной строки, бросает исключение.
	 *
	 * <p>
	 * Скрипт запроса должен вернуть ровно 1 или 0.
	 * @return {@code true}, если запрос вернул 1, {@code false}, если 0.
	 */
	boolean exists(String templateExistsSql, Map<String, ?> paramMap);

	/**
	 * Удаляет все данные из указанной таблицы, с помощью запроса delete from {@code tableName}.
	 * <p>
	 * Никаких гарантий обрезки запроса по длине или sql-инекций не дается.
	 */
	void deleteFrom(String tableName);
}
