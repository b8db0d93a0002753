/*
 * Checks that a URL built by StandInServer.url, with one extra option appended, is split into
 * named entries of the connection's BaseConnectionProperties, and that the driver refuses a URL
 * whose port is not a number and an option value it does not accept. Both tests rely on
 * StandInServer.get having started the server and loaded the driver.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * DriverManager URLs are parsed into the connection's properties; a malformed URL
 * and an option value the driver does not know are refused with the driver's errors.
 */
public class UrlParsingTest
{
    @Test
    public void parsesTheUrlIntoTheConnectionProperties() throws Exception
    {
        try (Connection c = StandInServer.connect("failoverMode=select"))
        {
            BaseConnectionProperties p = ((BaseConnection) c).getConnectionProperties();
            assertEquals("127.0.0.1", p.get("serverName"));
            // The port is compared as text, the form the properties hold it in.
            assertEquals(String.valueOf(StandInServer.get().getPort()), p.get("portNumber"));
            // The URL that StandInServer.url builds has no encryptionMethod option, so the driver
            // supplies this value itself.
            assertEquals("noEncryption", p.get("encryptionMethod"));
            assertEquals(StandInServer.PROJECT, p.get("Project"));
            assertEquals("select", p.get("failoverMode"));
        }
    }

    @Test
    public void refusesAMalformedUrlAndAnUnknownValue() throws Exception
    {
        // Loads and registers the driver first; without it DriverManager would fail with its own
        // "No suitable driver" error instead of the driver's message.
        StandInServer.get();
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:ibm:googlebigquery://127.0.0.1:port1"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("The connection URL is not valid."));
        // The same option name was accepted with the value select above, so only the value is
        // refused here.
        e = assertThrows(SQLException.class, () -> StandInServer.connect("failoverMode=sometimes"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("Invalid connection option: failoverMode=sometimes"));
    }
}
