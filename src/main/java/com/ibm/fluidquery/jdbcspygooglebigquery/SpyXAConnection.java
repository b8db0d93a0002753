package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Logging wrapper for an XAConnection.
 */
public class SpyXAConnection extends SpyPooledConnection implements XAConnection {
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$"; //NOI18N

    /**
     * Underlying XAConnection.
     */
    private XAConnection connection;

    /**
     * XA Connection id.
     */
    private int id;

    /**
     * Class instance count shared across all SpyXAConnection instances, primarily used for the 'id' field.
     */
    private static int instanceCount = 0;

    /**
     * Public constructor.
     */
    public SpyXAConnection() {
    }

    /**
     * Creates a logging wrapper around the given XAConnection.
     *
     * @param connection - the XAConnection to wrap
     * @param spyLogger - the logger to use
     */
    public SpyXAConnection(XAConnection connection, SpyLoggerForDataSource spyLogger) {
        init(connection, spyLogger);
    }


    /**
     * Initialize the SpyXAConnection instance.
     *
     * @param connection - the XAConnection to wrap
     * @param spyLogger - the logger to use
     */
    public void init(XAConnection connection, SpyLoggerForDataSource spyLogger) {
        this.connection = connection;
        // The same object is also stored as the pooled connection, so inherited pooled-connection
        // calls reach the same underlying XA connection.
        realPooledConnection = connection;
        this.spyLogger = spyLogger;
        // Each init starts with a new, empty table, so anything held from an earlier init is
        // dropped.
        hash = new Hashtable<>();
        // Ids start at 1 and are shared by all instances. Calling init again gives the object a
        // new id.
        id = ++instanceCount;
    }

    /**
     * Implements XAConnection.getXAResource()
     */
    @Override
    public XAResource getXAResource() throws SQLException {
        spyLogger.println("\n" + this + ".getXAResource()");
        XAResource resource;
        try {
            resource = connection.getXAResource();
        } catch (Throwable t) {
            throw spyLogger.sqlException(t);
        }
        // Each call returns a new logging wrapper around the resource, so XA operations made
        // through it are logged with the same logger.
        SpyXAResource spyXAResource = new SpyXAResource(resource, spyLogger);
        spyLogger.println("OK (" + spyXAResource + ")");
        return spyXAResource;
    }

    /**
     * Utility method to get the id of this SpyXAConnection instance
     */
    @Override
    public final String toString() { // Class = XAConnection
        return "XAConnection[" + id + "]";
    }
}
