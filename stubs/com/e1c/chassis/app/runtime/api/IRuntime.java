/* Stand-in for the maker's framework (application runtime API), which no registry serves. */
package com.e1c.chassis.app.runtime.api;

public interface IRuntime {

    void requestShutdown(ShutdownRequest request);
}
