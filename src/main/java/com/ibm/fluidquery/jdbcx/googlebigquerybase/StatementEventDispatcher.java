/*
 * Keeps the statement event listeners of one pooled connection and sends them javax.sql
 * StatementEvent objects when prepared statements close or fail. Each listener is stored once in a
 * Vector and called in the order it was added. handleConnectionError reports the error to the
 * pooled connection and then sends an error event for each prepared statement in its list. After
 * any error event, the errorOccurred flag stays set and notifyStatementClosed sends nothing more.
 * closeAll marks the connection as not in use, closes the statements before the result sets, and
 * sends a close event for each prepared statement.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

public class StatementEventDispatcher {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    BasePooledConnection pooledConnection;
    private Vector listeners;
    private boolean errorOccurred;

    public StatementEventDispatcher(BasePooledConnection conn) {
        this.pooledConnection = conn;
        this.listeners = new Vector();
    }

    /**
     * Null and already-registered listeners are ignored, so each listener receives one call per
     * event.
     */
    public void addStatementEventListener(StatementEventListener listener) {
        if (listener == null) {
            return;
        } else if (this.listeners.contains(listener)) {
            return;
        } else {
            this.listeners.addElement(listener);
        }
    }

    /**
     * Removing a listener that was never added, or null, does nothing.
     */
    public void removeStatementEventListener(StatementEventListener listener) {
        if (listener == null) {
            return;
        } else {
            this.listeners.removeElement(listener);
        }
    }

    void notifyStatementClosed(PreparedStatement obj) throws SQLException {
        if (!this.errorOccurred) {
            StatementEvent event = new StatementEvent(this.pooledConnection, obj);
            int j = 0;

            for (int size = this.listeners.size();j < size;j++ ) {
                ((StatementEventListener)this.listeners.elementAt(j)).statementClosed(event);
            }

        }
    }

    void notifyStatementErrorOccurred(PreparedStatement obj, SQLException e) {
        this.errorOccurred = true;
        StatementEvent event = new StatementEvent(this.pooledConnection, obj, e);
        int j = 0;

        for (int size = this.listeners.size();j < size;j++ ) {
            ((StatementEventListener)this.listeners.elementAt(j)).statementErrorOccurred(event);
        }

    }

    void closeAll(List<Statement> statements, List<ResultSet> resultSets) throws SQLException {
        this.pooledConnection.inUse = false;
        Iterator it = statements.iterator();

        while (it.hasNext()) {
            Statement statement = (Statement)it.next();
            // Each statement is closed before its close event is sent. An exception from close
            // ends the method, leaving the later statements and all result sets open.
            statement.close();
            if (statement instanceof PreparedStatement) {
                this.notifyStatementClosed((PreparedStatement)statement);
            }
        }

        it = resultSets.iterator();

        while (it.hasNext()) {
            ((ResultSet)it.next()).close();
        }

    }

    void handleConnectionError(SQLException e, List<Statement> statements) {
        // The connection-level error is reported before any statement events; a null list skips
        // the events but still reports the error.
        this.pooledConnection.connectionErrorOccurred(e);
        if (statements != null) {
            Iterator it = statements.iterator();

            while (it.hasNext()) {
                Statement statement = (Statement)it.next();
                if (statement instanceof PreparedStatement) {
                    this.notifyStatementErrorOccurred((PreparedStatement)statement, e);
                }
            }

        }
    }
}
