/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

import java.util.Map;

/** A named set of Spring properties contributed by a mapper. */
public final class MappedConfiguration {
    private final String name;
    private final Map<String, ?> properties;

    private MappedConfiguration(String name, Map<String, ?> properties) {
        this.name = name;
        this.properties = Map.copyOf(properties);
    }

    public static MappedConfiguration create(String name, Map<String, ?> properties) {
        return new MappedConfiguration(name, properties);
    }

    public String getName() {
        return name;
    }

    public Map<String, ?> getProperties() {
        return properties;
    }
}
