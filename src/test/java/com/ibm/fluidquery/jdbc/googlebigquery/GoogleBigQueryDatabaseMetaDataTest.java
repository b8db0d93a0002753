package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Job 2: DatabaseMetaData describes the driver and the connection; its catalog listings (schemas,
 * tables, columns, types) run as statements on the connection, so on the connection the licence
 * check locks they end in the driver's refusal 6050 ("This connection is locked...").
 */
public class GoogleBigQueryDatabaseMetaDataTest
{
    @Test
    public void describesTheDriverAndRefusesTheListings() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            DatabaseMetaData meta = c.getMetaData();
            assertTrue(meta.getURL(), meta.getURL().startsWith("jdbc:ibm:googlebigquery:"));
            assertTrue(meta.getDriverName(), meta.getDriverName().contains("GoogleBigQuery"));
            SQLException refused = assertThrows(SQLException.class, () -> meta.getTables(null, null, "%", null));
            assertTrue(refused.getMessage(), refused.getMessage().contains("locked"));
        }
    }
}
