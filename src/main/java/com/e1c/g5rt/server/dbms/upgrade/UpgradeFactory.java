package com.e1c.g5rt.server.dbms.upgrade;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.dbms.internal.upgrade.DatabaseUpgrader;
import com.e1c.g5rt.server.dbms.internal.upgrade.PatchContextFactory;
import com.e1c.g5rt.server.dbms.internal.upgrade.VersionTable;
import com.e1c.g5rt.server.dbms.jdbc.DbmsJdbcOperations;
import com.e1c.g5rt.server.dbms.query.QueryLoader;

import net.jcip.annotations.ThreadSafe;

import org.springframework.transaction.support.TransactionOperations;

/**
 * Фабрика исполнителей обновления.
 * Класс потокобезопасен.
 */
@ThreadSafe
public final class UpgradeFactory {

    /**
     * Создает новый исполнитель обновления БД.
     *
     * @param database БД, к которой будет производиться подключение
     * @param queryLoader загрузчик SQL запросов
     * @param operations операции (jdbc, transactions)
     * @param txTemplate шаблон транзакций
     * @return исполнитель обновления БД
     */
    @Nonnull
    public static UpgradeExecutor create(String database, QueryLoader queryLoader,
        DbmsJdbcOperations operations, TransactionOperations txTemplate
    ) {
        // A whitespace-only database name passes this check.
        if (database == null || database.isEmpty()) {
            throw new IllegalArgumentException("database must not be null or empty");
        }
        if (queryLoader == null) {
            throw new IllegalArgumentException("queryLoader must not be null");
        }
        if (operations == null) {
            throw new IllegalArgumentException("operations must not be null");
        }
        if (txTemplate == null) {
            throw new IllegalArgumentException("txTemplate must not be null");
        }

        // The version table and patch context factory share the loader and operations, and only
        // the upgrader gets the transaction template. Each call builds new instances, so executors
        // from separate calls share only the passed-in dependencies.
        final VersionTable versionTable = new VersionTable(queryLoader, operations);
        final PatchContextFactory contextFactory = new PatchContextFactory(queryLoader, operations);
        return new DatabaseUpgrader(database, txTemplate, contextFactory, versionTable);
    }


    /**
     * Static factory only.
     */
    private UpgradeFactory() {}
}
