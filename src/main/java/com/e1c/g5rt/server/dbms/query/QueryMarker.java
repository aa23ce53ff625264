/*
 * Empty package-private interface whose only content is the nonnull-by-default parameter
 * annotation.
 */
package com.e1c.g5rt.server.dbms.query;

import com.e1c.annotations.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
interface QueryMarker {}
