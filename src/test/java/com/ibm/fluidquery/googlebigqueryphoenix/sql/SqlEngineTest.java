package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;
import com.ibm.fluidquery.jdbc.googlebigquery.entry.Server;

import java.net.ServerSocket;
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

    /**
     * Job 3: data changes and DDL passed on to the service reach it (read back from the service
     * and through the engine's mirror of the table); statements the service refuses (a dropped
     * and an unknown table) come back as the driver's errors with the service's message. A
     * statement with '=' goes on a second line: the console takes a first line with '=' for a
     * setting.
     */
    @Test
    public void dataChangesAndDdlReachTheService() throws Exception
    {
        String printed = StandInServer.console("connect",
                "INSERT INTO `test-project.shop.notes` (id, text) VALUES (1, 'first'), (2, 'second'), (3, 'third');",
                "UPDATE `test-project.shop.notes` SET text", "= 'changed' WHERE id = 2;",
                "DELETE FROM `test-project.shop.notes` WHERE id", "= 1;",
                "CREATE TABLE `test-project.shop.extra` (k INT64, v STRING);",
                "INSERT INTO `test-project.shop.extra` (k, v) VALUES (7, 'seven');",
                "SELECT k, v FROM `test-project.shop.extra`;",
                "DROP TABLE `test-project.shop.extra`;",
                "SELECT k FROM `test-project.shop.extra`;",
                "INSERT INTO `test-project.shop.missing` (id) VALUES (1);",
                "SELECT * FROM TESTPROJECTSHOP.NOTES ORDER BY ID;");
        assertTrue(printed, printed.contains("Update count = 3") && printed.contains("k|v\n7|\"seven\"\n"));
        assertTrue(printed, printed.contains("ID|TEXT\n2|\"changed\"\n3|\"third\"\n"));
        String refused = "ISQL: [IBM Fluid Query][GoogleBigQuery JDBC Driver][GoogleBigQuery]The service answered 404 Not Found to POST http://127.0.0.1:"
                + StandInServer.get().getPort() + "/bigquery/v2/projects/test-project/jobs: Not found: Table test-project:";
        assertTrue(printed, printed.contains(refused + "extra was not found") && printed.contains(refused + "missing was not found"));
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
            // FetchSize=1: the server sends the rows in blocks of one, which the result set
            // fetches through the session (issue 20).
            String printed = console(serverOptions(server.getPort()) + ";FetchSize=1");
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
        List<String> lines = new ArrayList<>(options.isEmpty() ? List.of() : List.of(options.split(";")));
        lines.add("connect");
        lines.add("SELECT * FROM TESTPROJECTSHOP.CUSTOMERS ORDER BY ID;");
        return StandInServer.console(lines.toArray(new String[0]));
    }
}
