/*
 * Unchecked, non-final exception holding a message and, through the second constructor, an
 * underlying cause.
 */
package com.e1c.g5rt.server.dbms.upgrade;

/**
 * Ошибка, связанная с обновлением БД сервиса.
 */
public class UpgradeException extends RuntimeException {

    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
