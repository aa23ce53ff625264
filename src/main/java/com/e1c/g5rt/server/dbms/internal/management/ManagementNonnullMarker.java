/*
 * Empty package-private interface carrying only the nonnull-by-default parameters annotation.
 */
package com.e1c.g5rt.server.dbms.internal.management;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface ManagementNonnullMarker {}
