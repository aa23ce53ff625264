package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger that records the server instance's lifecycle events.
 */
public final class LifecycleLogger {

    public static final Logger LOGGER = LoggerFactory.getLogger(LifecycleLogger.class);

    private LifecycleLogger() {
        // Prevent instantiation of utility class
    }
}
