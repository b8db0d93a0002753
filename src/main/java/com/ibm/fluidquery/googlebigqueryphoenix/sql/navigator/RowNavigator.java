package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionParams;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetadata;

/**
 * The rows of a result as the engine collects them for the session that runs the statement.
 */
public class RowNavigator extends RowCursor
{
    final SessionParams session;
    final ResultMetadata metadata;

    public RowNavigator(SessionParams session, ResultMetadata metadata) {
        // Only kept here; nothing in this class reads these fields.
        this.session = session;
        this.metadata = metadata;
    }

    public void appendRow(Object[] row) {
        // The same as addRow; the position is not moved.
        addRow(row);
    }
}
