/*
 * Unchecked, final exception holding a message and, through the second constructor, an underlying
 * cause.
 */
package com.e1c.g5rt.server.dbms.query;

public final class QueryException extends RuntimeException {

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
