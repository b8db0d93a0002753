/*
 * Checks the driver's value holders, which the connection's implementation builds from a type code
 * and a value and which are then read back as other JDBC types, with failures matched by the end
 * of their message. Other tests cover character streams that deliver one byte per read, and
 * populated copies that must keep their bytes after the source reads a new value from a scripted
 * ValueReader. They also cover BaseArray built over anonymous AbstractArrayData, cursor moves past
 * the first row, and an exception raised while the statement text is written. Most tests open a
 * connection and cast it to BaseConnection to reach implConnection and the exception object that
 * every getter takes.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;

import org.junit.Test;

/**
 * Values convert between the JDBC types through the holders the connection makes
 * for parameters and columns; bad input fails with the driver's conversion errors.
 */
public class ValueConversionTest
{
    @Test
    public void convertsValuesAndRefusesBadOnes() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            // The cast exposes the implConnection field and getExceptions; each getter below is
            // handed that exceptions object so that conversion failures come out as the driver's
            // SQLExceptions.
            BaseConnection connection = (BaseConnection) c;
            AbstractConnectionImpl impl = connection.implConnection;
            BaseExceptions ex = connection.getExceptions();

            // One holder with the text "42" answers both getInt and getBigDecimal, so reading it
            // does not reset or consume the value.
            BaseData text = impl.createDataWithValue(10, NullColumnType.INSTANCE, "42");
            assertEquals(42, text.getInt(ex));
            assertEquals(new BigDecimal("42"), text.getBigDecimal(ex));
            BaseData decimal = impl.createData(new BigDecimal("12.345"), NullColumnType.INSTANCE);
            // The fraction is dropped when narrowing to int (12.345 gives 12), while getString on
            // the next line keeps all three decimals as written.
            assertEquals(12, decimal.getInt(ex));
            assertEquals("12.345", decimal.getString(-1, ex));
            assertEquals("2024-05-06", impl.createData(Date.valueOf("2024-05-06"), NullColumnType.INSTANCE).getString(-1, ex));
            // Bytes 1, 2 and -1 come back as upper-case hex, two digits per byte, with the signed
            // -1 shown as FF.
            assertEquals("0102FF", impl.createDataWithValue(2, NullColumnType.INSTANCE, new byte[] { 1, 2, -1 }).getString(-1, ex));
            // A ParameterValue filled through setData is read with the same getters as a column
            // holder.
            ParameterValue parameter = new ParameterValue(connection);
            parameter.setData(Long.valueOf(5));
            assertEquals("5", parameter.getString(-1, ex));

            // Text that is not a number fails as an int, and only the end of the message is
            // checked.
            SQLException e = assertThrows(SQLException.class,
                    () -> impl.createDataWithValue(10, NullColumnType.INSTANCE, "abc").getInt(ex));
            assertTrue(e.getMessage(), e.getMessage().endsWith("Unsupported data conversion."));
            // 1L << 40 is 1099511627776, far above Integer.MAX_VALUE (2147483647), so getInt
            // refuses it with a range error instead of returning a truncated int.
            e = assertThrows(SQLException.class,
                    () -> impl.createDataWithValue(5, NullColumnType.INSTANCE, Long.valueOf(1L << 40)).getInt(ex));
            assertTrue(e.getMessage(), e.getMessage().endsWith("The value is out of range."));

            // Type codes 103 and 113-115 get the holders of the binary date and time
            // formats, which decode their bytes (least significant byte first).
            BaseData dateTime = impl.createDataInstance(114, NullColumnType.INSTANCE);
            dateTime.setBytes(new byte[] { (byte) 0xC9, (byte) 0xDC, 0x37, (byte) 0xC3, 0x46, 0x0B }, 6, 3, false, 114);
            assertEquals("2024-05-06 01:01:01.001", dateTime.getString(-1, ex));
            BaseData time = impl.createDataInstance(113, NullColumnType.INSTANCE);
            time.setBinaryTime(new byte[] { (byte) 0xC9, (byte) 0xDC, 0x37 }, 3, 3, false, 113);
            assertEquals("01:01:01", time.getString(-1, ex));
            BaseData legacy = impl.createDataWithValue(103, NullColumnType.INSTANCE,
                    new byte[] { 0x68, (byte) 0xB1, 0, 0, 0x3F, (byte) 0xC2, 0x10, 0 });
            // The same eight bytes read as a full timestamp string here and, through getDate, as
            // the date alone on the next line.
            assertEquals("2024-05-06 01:01:01.01", legacy.getString(-1, ex));
            assertEquals(Date.valueOf("2024-05-06"), legacy.getDate(-1, ex));
            // For type 115 only the class the factory picks is checked; no value is set or
            // decoded.
            assertTrue(impl.createDataInstance(115, NullColumnType.INSTANCE) instanceof TimestampData2);
        }
    }

    @Test
    public void decodesTextStreamsWholeAcrossShortReads() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            BaseExceptions ex = connection.getExceptions();
            String text = "h\u00e9llo \u20ac";
            // Each type gets its own new stream, because reading a holder's value drains the
            // stream it was given.
            for (int type : new int[] { 15, 17 })
            {
                // One byte a read, so each multi-byte character is split across reads.
                InputStream oneByteAtATime = new FilterInputStream(new ByteArrayInputStream(text.getBytes()))
                {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        // Math.min caps each request at one byte; end of stream (-1) and
                        // zero-length requests pass through unchanged.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
                BaseData stream = connection.implConnection.createDataWithValue(type, NullColumnType.INSTANCE, oneByteAtATime);
                // The expected string is encoded and decoded with the platform default charset,
                // the same one that produced the stream's bytes.
                assertEquals("type " + type, new String(text.getBytes()), stream.getString(-1, ex));
            }
        }
    }

    @Test
    public void relativeMovePastTheFirstRowGoesBeforeFirst() throws Exception
    {
        // From row 2 of 5, relative(-5) leaves the cursor before the first row; it
        // must not count back from the last row (which would land on row 3).
        ObjectRowResultSet rows = new ObjectRowResultSet(new Object[5], 5, null);
        // absolute(2) puts the cursor on row 2 of the five rows, so a move of -5 aims at position
        // -3, which lies before row 1.
        assertTrue(rows.absolute(2));
        assertFalse(rows.relative(-5));
        assertTrue(rows.isBeforeFirst());
    }

    @Test
    public void readingTheNextValueLeavesAPopulatedCopyAlone() throws Exception
    {
        // populate shares the source's array; the source's next value, of the same length,
        // must not show through the copy.
        BytesData2 bytes = new BytesData2();
        // Four bytes are stored under type 103; populate then gives the copy the source's array,
        // as the comment above says.
        bytes.setData(103, new byte[] { 1, 2, 3, 4 });
        BytesData2 bytesCopy = new BytesData2();
        bytesCopy.populate(bytes);
        // The next value also has four bytes, so the check shows that the source does not write
        // the new bytes into the array the copy now holds.
        bytes.read(row(5, 6, 7, 8));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bytesCopy.getRawBytes());

        // getDateTime is overridden to return null, since these checks only compare bytes.
        BinaryData5 binary = new BinaryData5(0) { @Override protected TimestampValue getDateTime(Calendar c) { return null; } };
        binary.setData(114, new byte[] { 1, 2, 3 });
        BinaryData5 binaryCopy = new BinaryData5(0) { @Override protected TimestampValue getDateTime(Calendar c) { return null; } };
        binaryCopy.populate(binary);
        binary.read(row(7, 8, 9));
        assertArrayEquals(new byte[] { 1, 2, 3 }, binaryCopy.getBytes(-1, null, null));

        TimestampData timestamp = new TimestampData();
        timestamp.setData(116, new byte[] { 1, 2 });
        TimestampData timestampCopy = new TimestampData();
        timestampCopy.populate(timestamp);
        timestamp.read(row(3, 4));
        assertArrayEquals(new byte[] { 1, 2 }, timestampCopy.getBytesCopy());
    }

    @Test
    public void readingTheNextValueLeavesAPopulatedCopyAloneForTheOtherByteHolders() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            AbstractConnectionImpl impl = ((BaseConnection) c).implConnection;
            // Six more type codes go through the same sequence, each with eight bytes, so every
            // holder the factory picks for them is checked the same way.
            for (int type : new int[] { 2, 101, 107, 113, 114, 115 })
            {
                BaseData value = impl.createDataInstance(type, NullColumnType.INSTANCE);
                value.setData(type, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
                BaseData copy = impl.createDataInstance(type, NullColumnType.INSTANCE);
                copy.populate(value);
                // The row gives eight bytes of 9, the same length as the stored value.
                value.read(row(9, 9, 9, 9, 9, 9, 9, 9));
                assertArrayEquals("type " + type, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, copy.getRawBytes());
            }
        }
    }

    @Test
    public void anArrayOfSourceDataHasTheElementType() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            BaseData seven = connection.implConnection.createDataWithValue(4, NullColumnType.INSTANCE, Integer.valueOf(7));
            // getArray hands back holders, not plain Integers, so BaseArray has to turn each
            // holder into a value of the element type.
            AbstractArrayData data = new AbstractArrayData()
            {
                @Override public int getElementType() { return Types.INTEGER; }
                @Override public int getElementCount() { return 2; }
                @Override public Object[] getArray() { return new Object[] { seven, seven }; }
                @Override public void free() { }
                @Override public Object getObject() { return null; }
            };
            BaseArray array = new BaseArray(connection, data);
            assertEquals(Types.INTEGER, array.getBaseType());
            // The cast to Integer[] would throw unless BaseArray builds an array typed by the
            // INTEGER element type.
            assertArrayEquals(new Integer[] { 7, 7 }, (Integer[]) array.getArray());
        }
    }

    @Test
    public void aSliceOfAnArrayHasTheValuesOfItsElements() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            AbstractConnectionImpl impl = connection.implConnection;
            Object[] elements = { impl.createDataWithValue(4, NullColumnType.INSTANCE, Integer.valueOf(7)),
                    impl.createDataWithValue(4, NullColumnType.INSTANCE, Integer.valueOf(8)),
                    impl.createDataWithValue(4, NullColumnType.INSTANCE, Integer.valueOf(9)) };
            AbstractArrayData data = new AbstractArrayData()
            {
                @Override public int getElementType() { return Types.INTEGER; }
                @Override public int getElementCount() { return elements.length; }
                @Override public Object[] getArray() { return elements; }
                @Override public void free() { }
                @Override public Object getObject() { return null; }
            };
            BaseArray array = new BaseArray(connection, data);
            // Indexes start at 1: getArray(1, 3) starts at the first element and takes all three
            // values.
            assertArrayEquals(new Integer[] { 7, 8, 9 }, (Integer[]) array.getArray(1, 3));
            // getArray(2, 5) asks for five values starting at the second element but gets only the
            // two that remain, so the count is cut at the end of the array instead of failing.
            assertArrayEquals(new Integer[] { 8, 9 }, (Integer[]) array.getArray(2, 5));
        }
    }

    @Test
    public void aFailedWriteOfTheStatementTextIsReported() throws Exception
    {
        SQLException full = new SQLException("stream full");
        // The writer throws on its first call; assertSame below shows that writeTo passes that
        // same exception out without wrapping it.
        SQLException e = assertThrows(SQLException.class, () -> new SqlGenerator().writeTo(
                new ParseNode(ParseNode.NODE_ROOT, "select 1"), (text, converter) -> { throw full; }, null, null));
        assertSame(full, e);
    }

    /** A row of one non-null value of the given bytes (then 0 or false where a field follows). */
    private static ValueReader row(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        // readInt answers are scripted: the first call gets the byte count and every later call
        // gets 0, while next counts the calls.
        int[] ints = { bytes.length, 0 };
        int[] next = { 0 };
        return (ValueReader) Proxy.newProxyInstance(ValueReader.class.getClassLoader(), new Class<?>[] { ValueReader.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("readInt"))
                        return ints[Math.min(next[0]++, 1)];
                    if (method.getName().equals("readBoolean"))
                        return Boolean.FALSE;
                    // Any other method is treated as a byte read taking (buffer, offset, length),
                    // and the value bytes are copied into the caller's buffer at that offset.
                    System.arraycopy(bytes, 0, args[0], (Integer) args[1], (Integer) args[2]);
                    return null;
                });
    }
}
