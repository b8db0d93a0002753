package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryDriver;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;
import com.ibm.fluidquery.jdbc.googlebigquery.entry.Server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * Issue 13: a connection opens a session on the embedded SQL engine, in process (sqlenginemode
 * direct) or on the engine's own server (sqlenginemode server). On a connection of a JDBC
 * application the engine's statements end in the driver's licence refusal, 6050; the console's
 * connection runs them: a query on a table of the service reads its rows from the stand-in into
 * the engine, and the default query on INFORMATION_SCHEMA.SYSTEM_TABLES lists the tables.
 */
public class SqlEngineTest
{
    @Test
    public void directSessionOpensAndItsStatementsAreRefused() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            assertFalse(c.isClosed());
            assertRefused(c);
        }
        assertReadsCustomers(console(""));
    }

    @Test
    public void serverModeRunsTheSessionOnTheEnginesServer() throws Exception
    {
        int unused;
        try (ServerSocket probe = new ServerSocket(0))
        {
            unused = probe.getLocalPort();
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection(StandInServer.url(serverOptions(unused))).close());

        Server server = new Server();
        server.setAddress("localhost");
        server.setPort(0);
        server.start();
        try
        {
            try (Connection c = DriverManager.getConnection(StandInServer.url(serverOptions(server.getPort()))))
            {
                assertRefused(c);
            }
            String printed = console(serverOptions(server.getPort()));
            assertTrue(printed, printed.contains("\"TESTPROJECTSHOP\"|\"CUSTOMERS\"") && printed.contains("\"TESTPROJECTSHOP\"|\"ORDERS\""));
            assertReadsCustomers(printed);
        }
        finally
        {
            server.stop();
        }
    }

    private static String serverOptions(int port)
    {
        return "sqlenginemode=server;serverHostName=localhost;serverportnumber=" + port;
    }

    /** The driver's message 6050 (its vendor codes are off: returnVendorCode=false). */
    private static void assertRefused(Connection c)
    {
        String refusal = ResourceBundle.getBundle("com.ibm.fluidquery.jdbc.googlebigquerybase.BaseLocal").getString("6050");
        String message = assertThrows(SQLException.class, c::createStatement).getMessage();
        assertTrue(message, message.endsWith(refusal));
        message = assertThrows(SQLException.class, () -> c.prepareStatement("SELECT * FROM customers WHERE id = ?")).getMessage();
        assertTrue(message, message.endsWith(refusal));
    }

    private static void assertReadsCustomers(String printed)
    {
        assertTrue(printed, printed.contains("ID|NAME|CITY") && printed.contains("1|\"Ada\"|\"London\"")
                && printed.contains("4|\"Edsger\"|NULL"));
    }

    /**
     * What the driver's console prints when it connects with the options, runs its default query
     * and then a query on the customers table.
     */
    private static String console(String options) throws Exception
    {
        Path script = StandInServer.file("engine-console.sql");
        List<String> lines = new ArrayList<>(List.of("servername=127.0.0.1", "portnumber=" + StandInServer.get().getPort(),
                "encryptionMethod=noEncryption", "authenticationMethod=ServiceAccount",
                "ServiceAccountEmail=" + StandInServer.EMAIL, "ServiceAccountPrivateKey=" + StandInServer.keyFile()));
        lines.addAll(List.of(StandInServer.options().split(";")));
        if (!options.isEmpty())
            lines.addAll(List.of(options.split(";")));
        lines.add("connect");
        lines.add("SELECT * FROM TESTPROJECTSHOP.CUSTOMERS ORDER BY ID;");
        Files.write(script, lines);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            GoogleBigQueryDriver.main(new String[] { script.toString() });
        }
        finally
        {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
