/*
 * Checks that CachingQueryLoader reads the script named Sample from next to the owner class, with
 * content "select 1\n", and returns the same cached instance on a second call. A failed load adds
 * no cache entry. A null owner and an empty name are refused with IllegalArgumentException.
 */
package com.e1c.g5rt.server.dbms.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.server.dbms.query.QueryException;

import org.junit.jupiter.api.Test;

class CachingQueryLoaderTest {
    private final CachingQueryLoader loader = new CachingQueryLoader();

    @Test
    void loadsQueryNextToOwnerAndServesItAgainFromCache() {
        var query = loader.loadQuery(CachingQueryLoaderTest.class, "Sample");

        assertEquals("select 1\n", query);
        // assertSame proves that the second call returns the cached object rather than a new read.
        assertSame(query, loader.loadQuery(CachingQueryLoaderTest.class, "Sample"));
        assertEquals(1, loader.cacheSize());
    }

    @Test
    void refusesMissingQueryNullOwnerAndEmptyName() {
        assertThrows(QueryException.class, () -> loader.loadQuery(CachingQueryLoaderTest.class, "Missing"));
        // The failed load left nothing in the cache.
        assertEquals(0, loader.cacheSize());
        assertThrows(IllegalArgumentException.class, () -> loader.loadQuery(null, "Sample"));
        assertThrows(IllegalArgumentException.class, () -> loader.loadQuery(CachingQueryLoaderTest.class, ""));
    }
}
