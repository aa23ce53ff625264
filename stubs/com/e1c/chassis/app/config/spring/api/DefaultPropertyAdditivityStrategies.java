/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

public enum DefaultPropertyAdditivityStrategies implements IPropertyAdditivityStrategy {
    COMMA_SEPARATED_UNIQUE_STRINGS
}
