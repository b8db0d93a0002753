package com.ibm.fluidquery.jdbcspygooglebigquery;

import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.Test;

/**
 * With SpyAttributes the connection is the spy wrapper, which passes the driver's check and logs
 * each JDBC call with its result.
 */
public class SpyLoggingTest
{
    @Test
    public void logsEachCall() throws Exception
    {
        Path log = StandInServer.file("spy-calls.log");
        try (Connection c = StandInServer.connect("SpyAttributes=(log=(file)" + log + ")"))
        {
            assertTrue(c instanceof SpyConnection);
            c.getAutoCommit();
            c.createClob();
        }
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(">> Connection[") && text.contains("].getAutoCommit()"));
        assertTrue(text, text.contains("].createClob()"));
        assertTrue(text, text.contains("].close()"));
    }
}
