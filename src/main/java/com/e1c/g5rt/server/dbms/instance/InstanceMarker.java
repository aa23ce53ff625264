/*
 * Declares an empty package-private marker interface whose parameters default to non-null.
 */
package com.e1c.g5rt.server.dbms.instance;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface InstanceMarker {
}
