package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceLocator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.ResourceSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.HsqlProperties;

/**
 * What the metadata of a database sees of the engine session that opens it: the connection's
 * properties, the files of the database, the session's current schema and how it folds the case
 * of identifiers.
 */
public class SqlSession implements SqlConnectionInfo
{
    public final HsqlProperties connectionProperties;
    public final SessionData sessionData = new SessionData();
    /**
     * Looked up once, when the session is made.
     */
    private final ResourceSource resources = ResourceLocator.getInstance();
    /**
     * 1 folds unquoted identifiers to upper case, and is in force until setIdentifierCase is
     * called.
     */
    private int identifierCase = 1;

    public SqlSession(HsqlProperties connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public ResourceSource getResources() {
        return resources;
    }

    @Override
    public ResourceSource getResourceSource() {
        return resources;
    }

    /** The files are in a JDBC database when the connection names one in its persistence information. */
    @Override
    public DatabaseURLType getUrlType() {
        String persistence = connectionProperties.getProperty("cloudpersistenceinfo");
        // An empty property counts as absent. With no cloudpersistenceinfo the type is S_FILE.
        return persistence == null || persistence.isEmpty() ? DatabaseURLType.S_FILE : DatabaseURLType.S_JDBC;
    }

    /**
     * How unquoted identifiers are folded: 0 keeps their case, 1 makes them upper case, as the
     * adapter's metadata stores them.
     */
    public void setIdentifierCase(Integer identifierCase) {
        // Null restores the default of 1; any other value is stored as given.
        this.identifierCase = identifierCase == null ? 1 : identifierCase.intValue();
    }

    /** The session's current schema, set by the connection's default schema. */
    public final class SessionData
    {
        public NameManager.QualifiedName getCurrentSchema() {
            String schema = connectionProperties.getProperty("clouddefaultschema");
            // Read on every call, so a change of the property shows at once. An empty name means
            // no current schema.
            return schema == null || schema.isEmpty() ? null : new NameManager.QualifiedName(schema, null);
        }
    }
}
