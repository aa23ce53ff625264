/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum DefaultPropertyAdditivityStrategies implements IPropertyAdditivityStrategy {
    /** Joins both comma-separated lists, entries trimmed, each kept once in the order first seen. */
    COMMA_SEPARATED_UNIQUE_STRINGS {
        @Override
        public String merge(String existingValue, String mappedValue) {
            return Stream.of(existingValue, mappedValue)
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim)
                    .filter(entry -> !entry.isEmpty())
                    .distinct()
                    .collect(Collectors.joining(","));
        }
    }
}
