package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.logging.Logger;

/**
 * The logger of the driver layer that is not tied to a connection.
 */
public final class DriverLogging {

    /**
     * The logger name is what logging configuration uses to set this layer's level and handlers.
     */
    public static final Logger LOGGER = Logger.getLogger("datadirect.cloud.driver");

    private DriverLogging() {
    }
}
