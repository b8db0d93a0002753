package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimestampType;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * The parser of date and time text and the converters of the engine's values, the latter with
 * the session of a connection to the stand-in (default options).
 */
@SuppressWarnings("unchecked")
public class ConvertersTest
{
    @Test
    public void decimalEpochKeepsItsFraction() throws Exception
    {
        // The result holds seconds, nanoseconds and a third value, 0 here: 12345.25 gives 12345 s
        // and 0.25 s, that is 250000000 ns.
        assertArrayEquals(new long[] { 12345, 250000000, 0 },
                DateTimeParser.parseDateTime("12345.25", DateTimeParser.TIMESTAMP_FLAG, 0));
        // A negative value is floored: -1.5 becomes -2 s plus 0.5 s (500000000 ns), so the
        // nanosecond part stays non-negative.
        assertArrayEquals(new long[] { -2, 500000000, 0 },
                DateTimeParser.parseDateTime("-1.5", DateTimeParser.TIMESTAMP_FLAG, 0));
    }

    /** A timestamp text is read as its instant whatever the JVM's zone. */
    @Test
    public void timestampTextKeepsItsInstantInAnyZone() throws Exception
    {
        TimeZone zone = TimeZone.getDefault();
        // Any zone other than UTC would do. TimeZone.setDefault changes the whole JVM, hence the
        // restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try
        {
            // A bare number is seconds: 12345 gives 12345000 ms.
            assertEquals(12345000L, TimestampType.INSTANCE.toLong(TimestampType.INSTANCE.parse("12345", null, null), null, null));
            // Read as UTC: 2024-02-29 00:00 is 1709164800 s, plus 13:14:15 (47655 s) gives
            // 1709212455 s; a Paris reading would be an hour earlier.
            assertEquals(1709212455000L, TimestampType.INSTANCE.toLong(TimestampType.INSTANCE.parse("2024-02-29 13:14:15", null, null), null, null));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void decimalThatOverflowsThePrecisionIsRefused() throws Exception
    {
        // An empty option string connects with the defaults.
        try (Connection c = StandInServer.connect(""))
        {
            RequestContext session = session(c);
            ValueFactory values = ValueFactory.INSTANCE;
            // 12345 needs five digits but precision 3 allows three, so the converter returns null.
            assertNull(DecimalConverter.getInstance().toDecimal(session, null,
                    values.decimalValue("", new BigDecimal("12345")), 3, 0));
            // 12.5 fits precision 4 with scale 2 and comes back with scale 2; BigDecimal.equals
            // compares scale, so 12.50 and not 12.5 is expected.
            assertEquals(new BigDecimal("12.50"), DecimalConverter.getInstance().toDecimal(session, null,
                    values.decimalValue("", new BigDecimal("12.5")), 4, 2));
        }
    }

    @Test
    public void timeConvertsToTimeAsItIs() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            // This is the api.type ValueFactory, written in full because the data ValueFactory is
            // imported.
            TimeValue time = com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory.createTime(3600, 0, 0);
            // assertSame requires the very object passed in, not an equal copy.
            assertSame(time, ZephyrTimeConverter.getInstance().toTime(session(c), null,
                    ValueFactory.INSTANCE.forceValue("", SqlType.Time, time), 0, -1));
        }
    }

    /**
     * The engine's session (request context) of the connection, made the current session of the
     * thread as while the engine runs a statement, since the converters log through it.
     */
    private static RequestContext session(Connection c) throws Exception
    {
        // The cast chain walks from the JDBC connection down to the engine's Connection2, so it
        // depends on these implementation types.
        Connection2 engine = ((ConnectionStringWriter) ((BaseConnection) c).implConnection).getSession().getDatabase();
        current().set(engine);
        // The engine's first handle serves as the request context.
        return engine.handles.get(0);
    }

    @After
    public void leaveTheSession() throws Exception
    {
        // Runs after every test, including those that never called session; remove on an unset
        // ThreadLocal does nothing.
        current().remove();
    }

    private static ThreadLocal<Connection2> current() throws Exception
    {
        // CURRENT is a private static field, read with a null receiver; the unchecked cast to
        // ThreadLocal<Connection2> is what the class-level suppression covers.
        Field current = Connection2.class.getDeclaredField("CURRENT");
        current.setAccessible(true);
        return (ThreadLocal<Connection2>) current.get(null);
    }
}
