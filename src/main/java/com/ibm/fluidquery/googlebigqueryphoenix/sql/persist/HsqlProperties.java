package com.ibm.fluidquery.googlebigqueryphoenix.sql.persist;

import java.util.Properties;

/**
 * The properties of an engine connection, and the database properties an adapter sets for the
 * engine's database; HSQLDB's properties, which this class extends, do the work.
 */
public class HsqlProperties extends org.hsqldb.persist.HsqlProperties
{
    public HsqlProperties() {
        super();
    }

    public HsqlProperties(Properties properties) {
        super(properties);
    }

    /** The properties a connect request carries to the engine: all of them. */
    public Properties getCredentials() {
        // Every property goes to the engine, none filtered out.
        return getProperties();
    }
}
