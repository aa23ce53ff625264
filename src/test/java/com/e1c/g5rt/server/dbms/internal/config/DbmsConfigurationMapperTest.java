/*
 * Loads the IConfigurationMapper entries from spring.factories and checks that exactly one is
 * registered, DbmsConfigurationMapper. It must map to a single configuration named dbms that
 * excludes Spring Boot's two data-source auto-configurations, and it must use comma-separated
 * unique merging.
 */
package com.e1c.g5rt.server.dbms.internal.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.app.config.spring.api.DefaultPropertyAdditivityStrategies;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.support.SpringFactoriesLoader;

class DbmsConfigurationMapperTest {

    @Test
    void registeredMapperTurnsOffDataSourceAutoConfiguration() {
        var mappers = SpringFactoriesLoader.loadFactories(IConfigurationMapper.class, null);
        assertEquals(List.of(DbmsConfigurationMapper.class), mappers.stream().map(Object::getClass).toList());

        // Uses the same empty anonymous reader that the example host passes.
        var mapped = mappers.get(0).map(new IConfigurationReader() {
        });
        assertEquals(List.of("dbms"), mapped.stream().map(MappedConfiguration::getName).toList());
        assertEquals(Map.of("spring.autoconfigure.exclude",
                        "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                                + "org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration"),
                mapped.get(0).getProperties());
        // This strategy decides how the example host merges an exclude value that the environment
        // already holds.
        assertEquals(DefaultPropertyAdditivityStrategies.COMMA_SEPARATED_UNIQUE_STRINGS, mappers.get(0).additivity());
    }
}
