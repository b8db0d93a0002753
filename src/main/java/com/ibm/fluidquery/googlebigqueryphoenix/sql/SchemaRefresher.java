package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;

/**
 * Carries a change of the adapter's schema into the engine: after a DDL statement refreshed the
 * metadata, the engine's tables that stand for the service's tables follow it once the change is
 * committed.
 */
public class SchemaRefresher
{
    private final MetaDatabase database;
    private Connection2 pending;

    public SchemaRefresher(MetaDatabase database) {
        this.database = database;
    }

    /**
     * Records a change of the schema for the session that made it.
     *
     * @param session the session that ran the DDL
     * @param newSchema the schema after the change, which the database holds now
     * @param oldSchema the schema before the change
     * @param keepDropped true to keep the engine's tables of tables the change dropped
     */
    public void applyChange(Connection2 session, DatabaseMetadata newSchema, DatabaseMetadata oldSchema,
            boolean keepDropped) {
        // An identity check: only the schema object the database holds now is accepted, and an
        // equal copy is rejected.
        if (newSchema != database.getSchema()) {
            throw com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory.create(
                    com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory.GENERAL_ERROR,
                    "schema change of another database");
        }
        // Only one pending session is kept, so a second change before commit replaces the first.
        this.pending = session;
        // Set on the session at once, so it is in force when commit refreshes its tables.
        session.keepDroppedTables = keepDropped;
    }

    /** Brings the engine's tables in line with the changed schema. */
    public void commit() {
        if (pending != null) {
            pending.refreshTables();
            // Cleared so that a second commit without a new change does nothing.
            pending = null;
        }
    }
}
