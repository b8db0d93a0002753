package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * Job 6: with SpyAttributes set, the spy logger records the session's calls in its log file.
 */
public class GoogleBigQuerySpyTest
{
    @Test
    public void logsTheCalls() throws Exception
    {
        Path log = StandInServer.file("spy.log");
        try (Connection c = StandInServer.connect("SpyAttributes=(log=(file)" + log + ")"); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("SELECT name FROM `test-project.shop.customers` WHERE id = 1"))
        {
            assertTrue(r.next());
            assertEquals("Ada", r.getString(1));
        }
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("spy>>"));
        assertTrue(text, text.contains("executeQuery"));
        assertTrue(text, text.contains("Ada"));
    }
}
