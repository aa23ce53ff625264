/*
 * Checks that DeferredInterruptionJdbc lets an update on an already interrupted thread complete
 * and hands the interrupt back afterwards. It uses a file-based H2 database in a temporary
 * directory.
 */
package com.e1c.g5rt.server.dbms.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DeferredInterruptionJdbcTest {

	@TempDir
	Path directory;

	/** Plain H2 fails this insert: the interrupt closes its file channel and the database with it. */
	@Test
	void insertOnInterruptedThreadSucceedsAndInterruptComesAfter() throws InterruptedException {
		// DB_CLOSE_DELAY=-1 keeps the database open when the per-call connections of
		// DriverManagerDataSource close, until the explicit shutdown. WRITE_DELAY=0 writes changes
		// at once.
		var jdbc = new DeferredInterruptionJdbc(new DbmsJdbcTemplate(new DriverManagerDataSource(
				"jdbc:h2:file:" + directory.resolve("interrupted") + ";DB_CLOSE_DELAY=-1;WRITE_DELAY=0")));
		var seen = new ArrayList<Object>();
		var thread = new DeferredInterruptionThread(() -> {
			jdbc.getJdbcOperations().execute("create table items (id int)");
			// The flag is set before the insert begins, not during it.
			Thread.currentThread().interrupt();
			seen.add(jdbc.update("insert into items values (1)", Map.of()));
			// True here shows the interrupt survived the insert. Reading it also clears it, so the
			// count query runs uninterrupted and sees the committed row.
			seen.add(Thread.interrupted());
			seen.add(jdbc.queryForObject("select count(*) from items", Map.of(), Integer.class));
			jdbc.getJdbcOperations().execute("shutdown");
		});
		thread.start();
		thread.join();

		// An exception inside the thread is not rethrown by join. It would leave seen short, so
		// this comparison catches it.
		assertEquals(List.of(1, true, 1), seen);
	}
}
