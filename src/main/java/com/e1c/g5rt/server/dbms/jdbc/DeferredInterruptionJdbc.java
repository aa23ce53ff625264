/*
 * Decorates a DbmsJdbcOperations so that each of its methods forwards to the delegate through
 * defer, which hands the call to DeferredInterruptionThread.deferInterruption. getJdbcOperations
 * returns a dynamic proxy over the delegate's plain JdbcOperations that is built once in the
 * constructor. The proxy sends every interface call through the same defer step, so both paths get
 * the same treatment. In the proxy, exceptions thrown by the target are unwrapped from
 * InvocationTargetException before they reach the caller. Both fields are final and set only in
 * the constructor.
 */
package com.e1c.g5rt.server.dbms.jdbc;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Wraps DbmsJdbcOperations so that every call, and every call on its plain JdbcOperations, runs with
 * the interruption of the calling DeferredInterruptionThread deferred: an interrupt cannot close
 * H2's file channel in the middle of a call and is delivered after it.
 */
public final class DeferredInterruptionJdbc implements DbmsJdbcOperations {

	/**
	 * Receives every DbmsJdbcOperations call after it has been wrapped in defer.
	 */
	private final DbmsJdbcOperations delegate;
	/**
	 * The same proxy instance is returned on every getJdbcOperations call.
	 */
	private final JdbcOperations jdbcOperations;

	public DeferredInterruptionJdbc(DbmsJdbcOperations delegate) {
		this.delegate = delegate;
		// Read once here; if the delegate later returns a different object, the proxy does not see
		// it.
		JdbcOperations plainOperations = delegate.getJdbcOperations();
		// The proxy implements only JdbcOperations, so casting it to JdbcTemplate fails. toString,
		// equals and hashCode also reach the handler and are forwarded to plainOperations.
		this.jdbcOperations = (JdbcOperations) Proxy.newProxyInstance(JdbcOperations.class.getClassLoader(),
				new Class<?>[] {JdbcOperations.class},
				(proxy, method, args) -> defer(() -> invoke(method, plainOperations, args)));
	}

	@Override
	public JdbcOperations getJdbcOperations() {
		return jdbcOperations;
	}

	@Override
	public <T> T execute(String sql, SqlParameterSource paramSource, PreparedStatementCallback<T> action) {
		return defer(() -> delegate.execute(sql, paramSource, action));
	}

	@Override
	public <T> T execute(String sql, Map<String, ?> paramMap, PreparedStatementCallback<T> action) {
		return defer(() -> delegate.execute(sql, paramMap, action));
	}

	@Override
	public <T> T execute(String sql, PreparedStatementCallback<T> action) {
		return defer(() -> delegate.execute(sql, action));
	}

	@Override
	public <T> T query(String sql, SqlParameterSource paramSource, ResultSetExtractor<T> rse) {
		return defer(() -> delegate.query(sql, paramSource, rse));
	}

	@Override
	public <T> T query(String sql, Map<String, ?> paramMap, ResultSetExtractor<T> rse) {
		return defer(() -> delegate.query(sql, paramMap, rse));
	}

	@Override
	public <T> T query(String sql, ResultSetExtractor<T> rse) {
		return defer(() -> delegate.query(sql, rse));
	}

	@Override
	public void query(String sql, SqlParameterSource paramSource, RowCallbackHandler rch) {
		// Void methods are wrapped in a Supplier that returns null, because defer needs a value to
		// return.
		defer(() -> {
			delegate.query(sql, paramSource, rch);
			return null;
		});
	}

	@Override
	public void query(String sql, Map<String, ?> paramMap, RowCallbackHandler rch) {
		defer(() -> {
			delegate.query(sql, paramMap, rch);
			return null;
		});
	}

	@Override
	public void query(String sql, RowCallbackHandler rch) {
		defer(() -> {
			delegate.query(sql, rch);
			return null;
		});
	}

	@Override
	public <T> List<T> query(String sql, SqlParameterSource paramSource, RowMapper<T> rowMapper) {
		return defer(() -> delegate.query(sql, paramSource, rowMapper));
	}

	@Override
	public <T> List<T> query(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper) {
		return defer(() -> delegate.query(sql, paramMap, rowMapper));
	}

	@Override
	public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
		return defer(() -> delegate.query(sql, rowMapper));
	}

	@Override
	public <T> Stream<T> queryForStream(String sql, SqlParameterSource paramSource, RowMapper<T> rowMapper) {
		// Only the call that opens the stream is inside defer; reading the returned Stream later
		// happens outside it.
		return defer(() -> delegate.queryForStream(sql, paramSource, rowMapper));
	}

	@Override
	public <T> Stream<T> queryForStream(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper) {
		return defer(() -> delegate.queryForStream(sql, paramMap, rowMapper));
	}

	@Override
	public <T> T queryForObject(String sql, SqlParameterSource paramSource, RowMapper<T> rowMapper) {
		return defer(() -> delegate.queryForObject(sql, paramSource, rowMapper));
	}

	@Override
	public <T> T queryForObject(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper) {
		return defer(() -> delegate.queryForObject(sql, paramMap, rowMapper));
	}

	@Override
	public <T> T queryForObject(String sql, SqlParameterSource paramSource, Class<T> requiredType) {
		return defer(() -> delegate.queryForObject(sql, paramSource, requiredType));
	}

	@Override
	public <T> T queryForObject(String sql, Map<String, ?> paramMap, Class<T> requiredType) {
		return defer(() -> delegate.queryForObject(sql, paramMap, requiredType));
	}

	@Override
	public Map<String, Object> queryForMap(String sql, SqlParameterSource paramSource) {
		return defer(() -> delegate.queryForMap(sql, paramSource));
	}

	@Override
	public Map<String, Object> queryForMap(String sql, Map<String, ?> paramMap) {
		return defer(() -> delegate.queryForMap(sql, paramMap));
	}

	@Override
	public <T> List<T> queryForList(String sql, SqlParameterSource paramSource, Class<T> elementType) {
		return defer(() -> delegate.queryForList(sql, paramSource, elementType));
	}

	@Override
	public <T> List<T> queryForList(String sql, Map<String, ?> paramMap, Class<T> elementType) {
		return defer(() -> delegate.queryForList(sql, paramMap, elementType));
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql, SqlParameterSource paramSource) {
		return defer(() -> delegate.queryForList(sql, paramSource));
	}

	@Override
	public List<Map<String, Object>> queryForList(String sql, Map<String, ?> paramMap) {
		return defer(() -> delegate.queryForList(sql, paramMap));
	}

	@Override
	public SqlRowSet queryForRowSet(String sql, SqlParameterSource paramSource) {
		return defer(() -> delegate.queryForRowSet(sql, paramSource));
	}

	@Override
	public SqlRowSet queryForRowSet(String sql, Map<String, ?> paramMap) {
		return defer(() -> delegate.queryForRowSet(sql, paramMap));
	}

	@Override
	public int update(String sql, SqlParameterSource paramSource) {
		return defer(() -> delegate.update(sql, paramSource));
	}

	@Override
	public int update(String sql, Map<String, ?> paramMap) {
		return defer(() -> delegate.update(sql, paramMap));
	}

	@Override
	public int update(String sql, SqlParameterSource paramSource, KeyHolder generatedKeyHolder) {
		return defer(() -> delegate.update(sql, paramSource, generatedKeyHolder));
	}

	@Override
	public int update(String sql, SqlParameterSource paramSource, KeyHolder generatedKeyHolder, String[] keyColumnNames) {
		return defer(() -> delegate.update(sql, paramSource, generatedKeyHolder, keyColumnNames));
	}

	@Override
	public int[] batchUpdate(String sql, SqlParameterSource[] batchArgs) {
		return defer(() -> delegate.batchUpdate(sql, batchArgs));
	}

	@Override
	public int[] batchUpdate(String sql, Map<String, ?>[] batchValues) {
		return defer(() -> delegate.batchUpdate(sql, batchValues));
	}

	@Override
	public int[] batchUpdate(String sql, SqlParameterSource[] batchArgs, KeyHolder generatedKeyHolder) {
		return defer(() -> delegate.batchUpdate(sql, batchArgs, generatedKeyHolder));
	}

	@Override
	public int[] batchUpdate(String sql, SqlParameterSource[] batchArgs, KeyHolder generatedKeyHolder, String[] keyColumnNames) {
		return defer(() -> delegate.batchUpdate(sql, batchArgs, generatedKeyHolder, keyColumnNames));
	}

	@Nonnull
	@Override
	public <T> List<T> queryList(String tableName, RowMapper<T> mapper) {
		// The first argument is a table name, not an SQL statement, as it is for deleteFrom below.
		return defer(() -> delegate.queryList(tableName, mapper));
	}

	@Nonnull
	@Override
	public <T> Optional<T> queryOptional(String sql, Map<String, ?> paramMap, RowMapper<T> mapper) {
		return defer(() -> delegate.queryOptional(sql, paramMap, mapper));
	}

	@Override
	public boolean exists(String templateExistsSql, Map<String, ?> paramMap) {
		return defer(() -> delegate.exists(templateExistsSql, paramMap));
	}

	@Override
	public void deleteFrom(String tableName) {
		defer(() -> {
			delegate.deleteFrom(tableName);
			return null;
		});
	}

	/**
	 * Every wrapper in this class, and the proxy's handler, passes through this single method.
	 */
	private static <T> T defer(Supplier<T> call) {
		return DeferredInterruptionThread.deferInterruption(call);
	}

	private static Object invoke(Method method, Object target, Object[] args) {
		try {
			// For a method that takes no arguments, the proxy passes null args, which
			// Method.invoke accepts as an empty argument list.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// JdbcOperations declares unchecked exceptions only.
			if (e.getCause() instanceof Error error) {
				// An Error is rethrown as it is, so it is not cast to RuntimeException below.
				throw error;
			}
			// Callers see the same exception type that a direct call on the plain operations would
			// throw.
			throw (RuntimeException) e.getCause();
		} catch (IllegalAccessException e) {
			// The target is a public interface method, so this exception is unexpected; it is
			// wrapped in an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
