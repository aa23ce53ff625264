/*
 * Loads SQL text from classpath resources beside the owner class and keeps each result in a
 * concurrent map keyed by resource path. loadQuery validates its arguments, builds the key, and
 * calls readQuery only on the first request for that key; later calls return the cached string.
 */
package com.e1c.g5rt.server.dbms.internal.query;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.query.QueryException;
import com.e1c.g5rt.server.dbms.query.QueryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Component;

/**
 * Implementation of {@link com.e1c.g5rt.server.dbms.query.QueryLoader} which loads queries from resources and caches them after the first load.
 */

@Component("Dbms.CachingQueryLoader")
public class CachingQueryLoader implements QueryLoader {

    /**
     * Keys are the owner's package path plus the file name, e.g. package com.x.y and query "find"
     * give "com/x/y/find.sql", so equal query names from different packages stay separate.
     */
    private final ConcurrentMap<String, String> cache = new ConcurrentHashMap<>();

    @Nonnull
    @Override
    public String loadQuery(Class<?> owner, String queryName) {
        if (owner == null) {
            throw new IllegalArgumentException("caller must not be null");
        }
        if (queryName == null || queryName.isEmpty()) {
            throw new IllegalArgumentException("queryName must not be null or empty");
        }
        final String resourcePath = resourcePath(owner, queryName);
        // computeIfAbsent records nothing when readQuery throws, so a missing resource is looked
        // up again on the next call rather than cached as a failure.
        return cache.computeIfAbsent(resourcePath, k -> readQuery(owner, sqlFileName(queryName)));
    }

    @Nonnull
    private String resourcePath(Class<?> owner, String queryName) {
        return owner.getPackageName().replace('.', '/') + "/" + sqlFileName(queryName);
    }

    @Nonnull
    private String sqlFileName(String queryName) {
        return queryName + ".sql";
    }

    @Nonnull
    private String readQuery(Class<?> owner, String fileName) {
        // A relative name resolves against the owner's package, the same location the cache key
        // describes.
        try (final InputStream inputStream = owner.getResourceAsStream(fileName)) {
            if (inputStream == null) {
                throw new QueryException("Cannot find query " + fileName);
            }
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new QueryException("Cannot load query " + fileName, e);
        }
    }

    /**
     * Package-private count of cached entries.
     */
    int cacheSize() {
        return cache.size();
    }
}
