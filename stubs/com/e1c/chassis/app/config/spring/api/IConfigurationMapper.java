/* Stand-in for the maker's framework (configuration API), which no registry serves. */
package com.e1c.chassis.app.config.spring.api;

import java.util.List;

/** Maps the host's configuration to Spring properties. */
public interface IConfigurationMapper {

    List<MappedConfiguration> map(IConfigurationReader configurationReader);

    IPropertyAdditivityStrategy additivity();
}
