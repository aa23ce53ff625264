/*
 * Tests the named-parameter helpers of DbmsJdbcTemplate against a fresh in-memory H2 database
 * holding two rows, (1, 'one') and (2, 'two'). Each test checks one helper's results and the
 * exception it throws when a query returns too many rows or none.
 */
package com.e1c.g5rt.server.dbms.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class DbmsJdbcTemplateTest {

	/**
	 * The true argument keeps the single connection open between calls. The unnamed in-memory
	 * database lives only as long as that connection, so the table survives from setup into the
	 * test. JUnit builds a new instance for each test, so each test gets its own database.
	 */
	private final DbmsJdbcTemplate jdbc = new DbmsJdbcTemplate(new SingleConnectionDataSource("jdbc:h2:mem:", true));
	/**
	 * Reads only the name column and ignores the row number.
	 */
	private final RowMapper<String> names = (row, number) -> row.getString("name");

	@BeforeEach
	void createItems() {
		// DDL runs through the plain JdbcOperations, while update takes named parameters, here
		// none.
		jdbc.getJdbcOperations().execute("create table items (id int primary key, name varchar(20))");
		jdbc.update("insert into items values (1, 'one'), (2, 'two')", Map.of());
	}

	@Test
	void queryListAndDeleteFromTakeTableNameWithSpacesAndCapitals() {
		// These helpers take a table name, not SQL, and accept it padded and in mixed case. The
		// list is compared exactly, so the rows must come back in insertion order.
		assertEquals(List.of("one", "two"), jdbc.queryList(" Items ", names));
		jdbc.deleteFrom(" Items ");
		assertEquals(List.of(), jdbc.queryList("items", names));
	}

	@Test
	void queryOptionalIsEmptyOrHoldsOneRowAndRefusesMore() {
		var sql = "select name from items where id >= :id order by id";
		// The same query matches no row for id 3 and only 'two' for id 2. For id 1 it matches two
		// rows, which is an error rather than a first pick.
		assertEquals(Optional.empty(), jdbc.queryOptional(sql, Map.of("id", 3), names));
		assertEquals(Optional.of("two"), jdbc.queryOptional(sql, Map.of("id", 2), names));
		assertThrows(IncorrectResultSizeDataAccessException.class, () -> jdbc.queryOptional(sql, Map.of("id", 1), names));
	}

	@Test
	void existsIsTrueForOneFalseForZeroAndRefusesNoRow() {
		assertTrue(jdbc.exists("select count(*) from items where id = :id", Map.of("id", 1)));
		assertFalse(jdbc.exists("select count(*) from items where id = :id", Map.of("id", 3)));
		// exists needs a query that always yields one row, such as count(*). A query with no row
		// throws rather than giving false.
		assertThrows(EmptyResultDataAccessException.class,
				() -> jdbc.exists("select 1 from items where id = :id", Map.of("id", 3)));
	}
}
