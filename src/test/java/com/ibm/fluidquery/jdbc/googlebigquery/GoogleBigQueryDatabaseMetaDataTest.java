package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.junit.Test;

/**
 * DatabaseMetaData describes the connection's database with the version the SQL engine
 * reports when the session connects (that of the adapter it runs).
 */
public class GoogleBigQueryDatabaseMetaDataTest
{
    @Test
    public void showsTheEnginesVersion() throws Exception
    {
        // An empty options string gives the plain service account URL, so the version checked is
        // the one the engine reports when the session connects.
        try (Connection c = StandInServer.connect(""))
        {
            DatabaseMetaData meta = c.getMetaData();
            assertEquals("6.0.0.000001", meta.getDatabaseProductVersion());
            // The major version is the first dotted field of "6.0.0.000001".
            assertEquals(6, meta.getDatabaseMajorVersion());
        }
    }
}
