package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * An object of an adapter's metadata that carries an integration name of its own, which the
 * mapping lists it under when integration names are asked for (UseIntegrationNames).
 */
public interface IntegrationNamed {

    /** The integration name, or null when the object has none. */
    String getIntegrationName();
}
