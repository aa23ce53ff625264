/* Stand-in for the maker's framework (application instance API), which no registry serves. */
package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

public interface IInstance {

    Path getDataDirectory();
}
