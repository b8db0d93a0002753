package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ValueBinder;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.index.TempIndex;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.IndexCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.jdbc.broker6_00_3712.client.BrokerClientPlugin;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;
import com.ibm.fluidquery.jdbc.googlebigquery.entry.Server;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.NullColumnType;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.junit.Test;

/**
 * A connection opens a session on the embedded SQL engine, in process (sqlenginemode
 * direct), on the engine's own server (sqlenginemode server, or broker, where the broker names the
 * server) or through the native host's commands (directserial). On a connection of a JDBC
 * application the engine's statements end in the driver's licence refusal, 6050; the console's
 * connection runs them: a query on a table of the service reads its rows from the stand-in into
 * the engine.
 */
public class SqlEngineTest
{
    @Test
    public void directSessionOpensAndItsStatementsAreRefused() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            assertFalse(c.isClosed());
            String refusal = ResourceBundle.getBundle("com.ibm.fluidquery.jdbc.googlebigquerybase.BaseLocal").getString("6050");
            String message = assertThrows(SQLException.class, c::createStatement).getMessage();
            assertTrue(message, message.endsWith(refusal));
        }
    }

    /**
     * Data changes and DDL passed on to the service reach it (read back from the service
     * and through the engine's mirror of the table); statements the service refuses (a dropped
     * and an unknown table) come back as the driver's errors with the service's message, and so
     * does a job that runs past the connection's query timeout. A
     * statement with '=' goes on a second line: the console takes a first line with '=' for a
     * setting.
     */
    @Test
    public void dataChangesAndDdlReachTheService() throws Exception
    {
        String printed = StandInServer.console("queryTimeout=2", "connect",
                "SELECT COUNT(*) FROM `test-project.shop.numbers` a, `test-project.shop.numbers` b, `test-project.shop.numbers` c;",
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
        assertTrue(printed, printed.contains("/jobs: Job execution was cancelled: Job timed out"));
    }

    /**
     * The engine's server sends a result of more rows than a fetch (500 numbers) in blocks; the
     * broker mode gets the same server's address from the broker, whose refusal the user reads.
     */
    @Test
    public void serverAndBrokerModesRunTheSessionOnTheEnginesServer() throws Exception
    {
        int unused;
        try (ServerSocket probe = new ServerSocket(0))
        {
            unused = probe.getLocalPort();
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection(StandInServer.url("sqlenginemode=server;serverHostName=localhost;serverportnumber=" + unused)).close());

        Server server = new Server();
        server.setAddress("localhost");
        server.setPort(0);
        server.start();
        try
        {
            String printed = StandInServer.console("sqlenginemode=server", "serverHostName=localhost",
                    "serverportnumber=" + server.getPort(), "maxrows 1000", "connect",
                    "SELECT N FROM TESTPROJECTSHOP.NUMBERS ORDER BY N;");
            assertEquals(printed, 125250, printed.lines().filter(line -> line.matches("\\d+")).mapToLong(Long::parseLong).sum());

            System.setProperty(BrokerClientPlugin.ENGINE_SERVER_PROPERTY, "localhost:" + server.getPort());
            assertReadsCustomers(StandInServer.console("sqlenginemode=broker", "connect", "SELECT * FROM TESTPROJECTSHOP.CUSTOMERS ORDER BY ID;"));
        }
        finally
        {
            System.clearProperty(BrokerClientPlugin.ENGINE_SERVER_PROPERTY);
            server.stop();
        }
        String printed = StandInServer.console("sqlenginemode=broker", "connectionRetryCount=0", "connect");
        assertTrue(printed, printed.contains("unable to connect to the SQL engine: No broker service is available for GoogleBigQuery"));
    }

    @Test
    public void directSerialModeRunsTheSessionThroughTheHostsCommands() throws Exception
    {
        assertReadsCustomers(StandInServer.console("sqlenginemode=directserial", "connect", "SELECT * FROM TESTPROJECTSHOP.CUSTOMERS ORDER BY ID;"));
    }

    /** A temporary index whose key column asks for nulls last lists the null keys last. */
    @Test
    public void tempIndexWithNullsLastListsNullKeysLast()
    {
        TempIndex index = new TempIndex(new Storage.IndexSpec("IDX"), 1, null, new int[] {0}, new boolean[] {false},
                new boolean[] {true}, null, false, false, false, false);
        Object[] keys = {2, null, 1};
        for (int i = 0; i < keys.length; i++)
        {
            index.add(null, null, new KeyedTuple(null, new Object[] {keys[i]}, i, null));
        }
        IndexCursor cursor = index.lookup(null, null, null);
        StringBuilder order = new StringBuilder();
        while (cursor.hasNext())
        {
            order.append(cursor.nextTuple().values[0]).append(' ');
        }
        assertEquals("1 2 null ", order.toString());
    }

    /** A TIMESTAMP value read with a calendar leaves that calendar as it was. */
    @Test
    public void timestampValueLeavesTheCalendarGiven() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            BaseData timestamp = connection.implConnection.createDataInstance(60, NullColumnType.INSTANCE);
            ((ValueBinder) timestamp).setValue(new LongIntPair(1709212455, 123456000, 0));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
            calendar.setTimeInMillis(0);
            // 13:14:15.123456 in New York
            assertEquals(1709230455123L, timestamp.getSqlTimestamp(calendar, connection.getExceptions()).getTime());
            assertEquals(0, calendar.getTimeInMillis());
        }
    }

    /** A DATE value read as a timestamp with a calendar is the day's midnight in the calendar's zone. */
    @Test
    public void dateValueAsTimestampIsMidnightInTheCalendarsZone() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            BaseData date = connection.implConnection.createDataInstance(56, NullColumnType.INSTANCE);
            ((ValueBinder) date).setValue(new LongIntPair(1709164800));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
            // 2024-02-29 00:00 in New York
            assertEquals(1709182800000L, date.getSqlTimestamp(calendar, connection.getExceptions()).getTime());
        }
    }

    private static void assertReadsCustomers(String printed)
    {
        assertTrue(printed, printed.contains("ID|NAME|CITY") && printed.contains("1|\"Ada\"|\"London\"")
                && printed.contains("4|\"Edsger\"|NULL"));
    }
}
