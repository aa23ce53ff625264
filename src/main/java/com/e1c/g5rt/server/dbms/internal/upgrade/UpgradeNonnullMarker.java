/*
 * Empty interface carrying only the ParametersAreNonnullByDefault annotation.
 */
package com.e1c.g5rt.server.dbms.internal.upgrade;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface UpgradeNonnullMarker {

}
