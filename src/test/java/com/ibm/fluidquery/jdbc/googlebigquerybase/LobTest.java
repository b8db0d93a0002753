package com.ibm.fluidquery.jdbc.googlebigquerybase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fluidquery.googlebigqueryutil.ScaledDecimal;
import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A Clob and a Blob of the connection are written in parts, read and searched; a Blob of a
 * column value keeps its row's bytes when the next row is read. Rows of a cursor kept in a
 * buffer, and the insert row of an updatable cursor, give the values of their own row; an
 * updatable cursor binds its new values and its keys whole and at their parameters.
 */
public class LobTest
{
    @Test
    public void writesReadsAndSearchesLobs() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            Clob clob = c.createClob();
            clob.setString(1, "hello big");
            // The text "hello big" has 9 characters, so a stream started at position 10 continues
            // right after it, and " world" brings the length to 15.
            try (Writer w = clob.setCharacterStream(10))
            {
                w.write(" world");
            }
            assertEquals(15, clob.length());
            // In "hello big world", b is the 7th character, and the 9 characters from there are
            // "big world".
            assertEquals(7, clob.position("big", 1));
            assertEquals("big world", clob.getSubString(7, 9));
            // After truncation to 5 characters, asking for 10 characters from position 1 gives
            // only the 5 that remain.
            clob.truncate(5);
            assertEquals("hello", clob.getSubString(1, 10));

            Blob blob = c.createBlob();
            blob.setBytes(1, new byte[] { 1, 2, 3 });
            // As with the Clob, a stream at position 4 follows the 3 bytes already set, giving the
            // bytes 1 to 5.
            try (OutputStream out = blob.setBinaryStream(4))
            {
                out.write(new byte[] { 4, 5 });
            }
            assertEquals(5, blob.length());
            // The pair 3, 4 starts at byte 3, and the 3 bytes from byte 2 are 2, 3, 4.
            assertEquals(3, blob.position(new byte[] { 3, 4 }, 1));
            assertArrayEquals(new byte[] { 2, 3, 4 }, blob.getBytes(2, 3));
        }
    }

    @Test
    public void limitStopsCharReadsOfUnknownLength() throws Exception
    {
        // A length of -1 gives the reader no known length, so only the limit field, set next, can
        // end the reads before the text does.
        LengthLimitedReader r = new LengthLimitedReader(new StringReader("abcdef"), -1, null, null);
        r.limit = 3;
        StringBuilder sb = new StringBuilder();
        for (int ch = r.read(); ch != -1; ch = r.read())
            sb.append((char) ch);
        assertEquals("abc", sb.toString());
    }

    @Test
    public void readsABlobWrittenAfterASearch() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            Blob blob = c.createBlob();
            blob.setBytes(1, new byte[] { 1, 2, 3 });
            assertEquals(2, blob.position(new byte[] { 2 }, 1));
            // The search comes before this write, and the read after it must still see the new
            // first byte 9 with 2 and 3 kept.
            blob.setBytes(1, new byte[] { 9 });
            assertArrayEquals(new byte[] { 9, 2, 3 }, blob.getBytes(1, 3));
        }
    }

    @Test
    public void aBlobKeepsItsRowWhenTheNextRowIsRead() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            BinaryBaseValue value = new BinaryBaseValue(connection, 19) {};
            // The value reads its first row, and the Blob is taken from it before the second row
            // replaces the value's bytes.
            value.read(row(new byte[] { 1, 2, 3 }));
            Blob blob = value.getBlob(connection, connection.getExceptions());
            value.read(row(new byte[] { 7, 8, 9 }));
            // The Blob still gives the first row's bytes 1, 2, 3, not 7, 8, 9.
            assertArrayEquals(new byte[] { 1, 2, 3 }, blob.getBytes(1, 3));
        }
    }

    @Test
    public void closingABlobValueAlreadyReadClosesItsStorage() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseExceptions ex = ((BaseConnection) c).getExceptions();
            boolean[] closed = { false };
            BlobData value = new BlobData();
            // This ChainedBlob over a two-byte stream overrides close only to record that it was
            // called.
            value.setLob(new ChainedBlob(new StreamBlobSource(ex, new ByteArrayInputStream(new byte[] { 1, 2 })), ex) {
                @Override public void close() { closed[0] = true; }
            });
            // The bytes are read in full before closeLob, which must still close the Blob's
            // storage afterwards.
            assertArrayEquals(new byte[] { 1, 2 }, value.getBytes(-1, null, ex));
            value.closeLob(ex);
            assertTrue(closed[0]);
        }
    }

    @Test
    public void aBufferKeepsTheColumnsOfARowPartlyRead() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            // The cursor is moved onto its first row before the buffer takes it as its delegate.
            ArrayResultSet cursor = intRows(connection, new int[][] { { 1, 2, 3 }, { 4, 5, 6 } });
            cursor.next();
            TempFileRowStore buffer = new TempFileRowStore(connection);
            buffer.setDelegate(cursor);
            buffer.setMetadata(intColumns(3));
            // Column 1 of the current row has been read, so the buffer starts that row after it.
            buffer.supportsFetchDirection(1);
            // Columns 2 and 3 of the first row come from the buffer as 2 and 3.
            assertEquals(2, buffer.getData(2, 4).getInt(connection.getExceptions()));
            assertEquals(3, buffer.getData(3, 4).getInt(connection.getExceptions()));
            // Position 2 is the second row, 4, 5, 6, so columns 1 and 3 read 4 and 6.
            buffer.fetchAtPosition(2);
            assertEquals(4, buffer.getData(1, 4).getInt(connection.getExceptions()));
            assertEquals(6, buffer.getData(3, 4).getInt(connection.getExceptions()));
        }
    }

    @Test
    public void onlyTheInsertRowLacksUnsetValues() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            UpdatableResultSet updatable = updatableRow(connection, intColumns(2), 1);
            // Each move of the result set cancels the updates of the row it leaves.
            updatable.cancelRowUpdates();
            assertEquals(7, updatable.getData(1, 4).getInt(connection.getExceptions()));
            updatable.moveToInsertRow();
            try
            {
                // On the insert row, column 2 was never set, so reading it throws SQLException and
                // the fail line is not reached.
                updatable.getData(2, 4);
                fail("a column not set on the insert row has no value");
            }
            catch (SQLException expected)
            {
            }
            updatable.moveToCurrentRow();
            assertEquals(8, updatable.getData(2, 4).getInt(connection.getExceptions()));
        }
    }

    @Test
    public void deletingAfterAnUpdateBindsTheKeyFirst() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            ColumnDescriptors columns = intColumns(2);
            columns.getColumn(1).setKey(true);
            UpdatableResultSet updatable = updatableRow(connection, columns, -1);
            // Column 2 gets the new value 9 before the delete statement runs.
            updatable.updateColumn(2, connection.implConnection.createDataWithValue(4, NullColumnType.INSTANCE, Integer.valueOf(9)));
            List<String> calls = new ArrayList<>();
            // The statement of an earlier delete of the same shape (one update value, one key),
            // called as deleteRow calls it.
            updatable.executeKeyedStatement(recording(calls), new int[] { 2, 1, 10000, 0, 0 },
                    "DELETE FROM T", null, false, " ", " WHERE ", 6057, 6059);
            // Only the key is bound, 7 at parameter 1, while the updated 9 is not; then the
            // statement runs once.
            assertEquals(Arrays.asList("setObject 1 7", "executeUpdate"), calls);
        }
    }

    @Test
    public void anUpdatedDecimalKeepsAllItsDigits() throws Exception
    {
        try (Connection c = StandInServer.connect(""))
        {
            BaseConnection connection = (BaseConnection) c;
            ColumnDescriptors columns = intColumns(1);
            columns.getColumn(1).setKey(true);
            columns.add(new ColumnInfo(Types.DECIMAL));
            UpdatableResultSet updatable = updatableRow(connection, columns, -1);
            BigNumericData amount = new BigNumericData();
            // The unscaled 1234567890123456789 with scale 2 is 12345678901234567.89, 19
            // significant digits, more than a double holds exactly.
            amount.setScaledDecimal(new ScaledDecimal(1234567890123456789L, 2));
            updatable.updateColumn(2, amount);
            List<String> calls = new ArrayList<>();
            // The statement of an earlier update of the same shape, called as updateRow calls it.
            updatable.executeKeyedStatement(recording(calls), new int[] { 2, 1, 10000, 0, 0 },
                    "UPDATE T set ", " = ? ", true, "", "WHERE ", 6057, 6056);
            // The key 7 goes to parameter 2, after the new value, and the decimal is bound with
            // setBigDecimal with every digit intact.
            assertEquals(Arrays.asList("setObject 2 7", "setBigDecimal 1 12345678901234567.89", "executeUpdate"), calls);
        }
    }

    /** A cursor over rows of int values. */
    private static ArrayResultSet intRows(BaseConnection connection, int[][] values) throws SQLException
    {
        BaseData[][] rows = new BaseData[values.length][];
        for (int r = 0; r < values.length; r++)
        {
            rows[r] = new BaseData[values[r].length];
            for (int col = 0; col < values[r].length; col++)
            {
                // Each cell gets its own data instance from the connection before its int is set.
                rows[r][col] = connection.implConnection.createDataInstance(4, NullColumnType.INSTANCE);
                rows[r][col].setInt(values[r][col]);
            }
        }
        return new ArrayResultSet(rows);
    }

    private static ColumnDescriptors intColumns(int count)
    {
        ColumnDescriptors columns = new ColumnDescriptors();
        for (int i = 0; i < count; i++)
            columns.add(new ColumnInfo(Types.INTEGER));
        return columns;
    }

    /** An updatable result set of table T on the row 7, 8. */
    private static UpdatableResultSet updatableRow(BaseConnection connection, ColumnDescriptors columns, int keyColumn) throws SQLException
    {
        ArrayResultSet cursor = intRows(connection, new int[][] { { 7, 8 } });
        // The cursor is put on the row 7, 8 before the updatable result set wraps it, so getData
        // reads that row.
        cursor.next();
        UpdatableResultSet updatable = new UpdatableResultSet(connection, "T", columns, "\"", keyColumn);
        updatable.exceptions = connection.getExceptions();
        updatable.setDelegate(cursor);
        return updatable;
    }

    /** A prepared statement that notes the values bound to it and updates one row. */
    private static PreparedStatement recording(List<String> calls)
    {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[] { PreparedStatement.class },
                (proxy, method, args) -> {
                    // Calls with no arguments, such as executeUpdate, are noted by name alone, and
                    // others by name and first two arguments, so setObject(1, 7) becomes
                    // "setObject 1 7".
                    calls.add(args == null ? method.getName() : method.getName() + " " + args[0] + " " + args[1]);
                    return method.getName().equals("executeUpdate") ? 1 : null;
                });
    }

    /** A row of one binary value that is not null. */
    private static ValueReader row(byte[] bytes)
    {
        // readBoolean answers false, and any other call returns a new stream over the same bytes,
        // so each read starts at the first byte.
        return (ValueReader) Proxy.newProxyInstance(ValueReader.class.getClassLoader(), new Class<?>[] { ValueReader.class },
                (proxy, method, args) -> method.getName().equals("readBoolean") ? Boolean.FALSE : new ByteArrayInputStream(bytes));
    }
}
