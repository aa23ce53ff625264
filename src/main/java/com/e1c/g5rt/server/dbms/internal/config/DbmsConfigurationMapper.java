/*
 * Contributes one configuration block, named "dbms", that tells Spring Boot to skip its JDBC
 * DataSource and DataSource transaction-manager auto-configuration. map ignores the reader it
 * receives and returns the same single entry on every call. additivity declares that values of
 * this property merge as comma-separated unique strings, so this exclude list can combine with
 * other contributions to the same key.
 */
package com.e1c.g5rt.server.dbms.internal.config;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.spring.api.DefaultPropertyAdditivityStrategies;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.IPropertyAdditivityStrategy;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.util.Collections;
import java.util.List;
import java.util.Map;

final class DbmsConfigurationMapper implements IConfigurationMapper {

    @Override
    @Nonnull
    public List<MappedConfiguration> map(IConfigurationReader configurationReader) {
        // Both class names sit in one comma-joined string value, which is the form the
        // comma-separated additivity strategy below works on.
        return Collections.singletonList(MappedConfiguration.create(
                "dbms",
                Map.of(
                        "spring.autoconfigure.exclude",
                        "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                                + "org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration")));
    }

    @Override
    @Nonnull
    public IPropertyAdditivityStrategy additivity() {
        return DefaultPropertyAdditivityStrategies.COMMA_SEPARATED_UNIQUE_STRINGS;
    }
}
