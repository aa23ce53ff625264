/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

/** Tells how a mapped property value is combined with a value already present. */
public interface IPropertyAdditivityStrategy {

    String merge(String existingValue, String mappedValue);
}
