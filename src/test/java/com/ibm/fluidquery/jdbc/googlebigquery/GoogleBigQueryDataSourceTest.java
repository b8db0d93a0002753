package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.PooledConnection;

import org.junit.Test;

import com.ibm.fluidquery.jdbcx.googlebigquery.GoogleBigQueryDataSource;

/**
 * Job 5: GoogleBigQueryDataSource hands out working connections, plain and pooled.
 */
public class GoogleBigQueryDataSourceTest
{
    @Test
    public void handsOutWorkingConnections() throws Exception
    {
        GoogleBigQueryDataSource ds = new GoogleBigQueryDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(StandInServer.get().getPort());
        ds.setExtendedOptions("encryptionMethod=noEncryption");
        ds.setProject(StandInServer.PROJECT);
        ds.setDataset("shop");
        ds.setAuthenticationMethod("ServiceAccount");
        ds.setServiceAccountEmail(StandInServer.EMAIL);
        ds.setServiceAccountPrivateKey(StandInServer.keyFile().toString());
        try (Connection c = ds.getConnection())
        {
            assertEquals(4, count(c));
        }
        PooledConnection pooled = ds.getPooledConnection();
        try (Connection c = pooled.getConnection())
        {
            assertEquals(4, count(c));
        }
        finally
        {
            pooled.close();
        }
    }

    private static long count(Connection c) throws Exception
    {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT COUNT(*) FROM `test-project.shop.customers`"))
        {
            assertTrue(r.next());
            return r.getLong(1);
        }
    }
}
