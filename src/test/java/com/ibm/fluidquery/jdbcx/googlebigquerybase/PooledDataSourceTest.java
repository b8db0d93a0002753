/*
 * Builds a GoogleBigQueryDataSource through setters with the settings StandInServer otherwise puts
 * into its URL, then uses it three ways: a direct connection, a PooledConnection whose listener
 * counts close events, and a copy rebuilt by GoogleBigQueryDataSourceFactory from getReference.
 * All setters run before the first connection is requested.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;
import com.ibm.fluidquery.jdbcx.googlebigquery.GoogleBigQueryDataSource;
import com.ibm.fluidquery.jdbcx.googlebigquery.GoogleBigQueryDataSourceFactory;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Test;

/**
 * The DataSource hands out a connection to the stand-in; a pooled connection hands out a connection
 * and takes it back on close; the JNDI factory rebuilds the DataSource from its Reference. (No XA:
 * GoogleBigQueryDataSource is no XADataSource and no class implements the driver's BaseXAResource.)
 */
public class PooledDataSourceTest
{
    @Test
    public void handsOutAndPoolsConnectionsAndRebuildsFromReference() throws Exception
    {
        GoogleBigQueryDataSource ds = new GoogleBigQueryDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(StandInServer.get().getPort());
        ds.setDescription("shop");
        // No setter for the encryption method is used here, so it is passed as name=value text in
        // the extended options.
        ds.setExtendedOptions("encryptionMethod=noEncryption");
        ds.setProject(StandInServer.PROJECT);
        // A schema map folder of its own, written with the trailing slash that
        // StandInServer.options also uses.
        ds.setSchemaMap(StandInServer.file("schemamap-datasource") + "/");
        ds.setAuthenticationMethod("ServiceAccount");
        ds.setServiceAccountEmail(StandInServer.EMAIL);
        ds.setServiceAccountPrivateKey(StandInServer.keyFile().toString());

        try (Connection plain = ds.getConnection())
        {
            // A timeout of 0 means isValid waits without a time limit.
            assertTrue(plain.isValid(0));
        }
        PooledConnection pooled = ds.getPooledConnection();
        AtomicInteger returned = new AtomicInteger();
        // Counts close events only; error events are ignored.
        pooled.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent event)
            {
                returned.incrementAndGet();
            }

            public void connectionErrorOccurred(ConnectionEvent event)
            {
            }
        });
        Connection first = pooled.getConnection();
        // Closing a handle from a PooledConnection fires connectionClosed, so the count becomes 1,
        // and the pooled connection can still hand out the second handle below.
        first.close();
        assertTrue(first.isClosed());
        assertEquals(1, returned.get());
        try (Connection second = pooled.getConnection())
        {
            assertFalse(second.isClosed());
        }
        // Closes the pooled connection itself, after its handles are closed.
        pooled.close();

        Reference reference = ds.getReference();
        // Name, context and environment are null; the rebuilt object is checked against three of
        // the values set above.
        GoogleBigQueryDataSource rebuilt = (GoogleBigQueryDataSource) new GoogleBigQueryDataSourceFactory()
                .getObjectInstance(reference, null, null, null);
        assertEquals("127.0.0.1", rebuilt.getServerName());
        assertEquals(StandInServer.get().getPort(), rebuilt.getPortNumber());
        assertEquals("shop", rebuilt.getDescription());
    }
}
