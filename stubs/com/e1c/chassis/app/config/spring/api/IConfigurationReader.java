/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

/** Reads the host's configuration; no member of it is called here. */
public interface IConfigurationReader {
}
