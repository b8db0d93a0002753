package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowNavigator;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowReader;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

/**
 * The packets the driver and the engine's server exchange in server mode.
 */
public class ResultPacketTest
{
    private static Result roundTrip(Result r) throws IOException {
        RowWriter out = new RowWriter(16, 16);
        r.write(out, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        RowReader reader = new RowReader(new byte[0], 0, 0);
        reader.setInput(in);
        return Result.readResult(null, in, reader);
    }

    @Test
    public void rowsOfEveryKindCrossWithTheirColumnsAndWarnings() throws IOException {
        int[] codes = {12, 25, 3, 93, 92, 61, 16, 91};
        SqlDataType[] types = new SqlDataType[codes.length];
        for (int i = 0; i < codes.length; i++) {
            types[i] = SqlDataType.getDataType(codes[i], codes[i] == 3 ? 10 : 0, codes[i] == 3 ? 2 : 0, -1);
        }
        ResultMetadata md = ResultMetadata.create(types, null, types.length, types.length);
        md.columnNames[0] = "NAME";
        RowNavigator rows = new RowNavigator(null, md);
        Object[] row = {"abc", Long.valueOf(5), new BigDecimal("12.34"), new LongIntPair(1000, 5000, 0),
                new IntPair(3600, 7, 0), new BinaryData(new byte[] {1, 2}, false), Boolean.TRUE, new LongIntPair(86400)};
        rows.addRow(row);
        rows.addRow(new Object[codes.length]);
        Result data = Result.newDataResult(md, rows);
        data.append(Result.newWarning(new ProtocolException("careful", "01000", 7)));

        Result back = roundTrip(data);

        assertTrue(back.isResultSet());
        assertEquals("NAME", back.metadata.columnLabels[0]);
        assertEquals(-5, back.metadata.columnTypes[1].getSqlType());
        RowCursor got = back.getNavigator();
        assertEquals(2, got.getRowCount());
        got.next();
        Object[] first = got.getRow();
        assertEquals("abc", first[0]);
        assertEquals(Long.valueOf(5), first[1]);
        assertEquals(new BigDecimal("12.34"), first[2]);
        assertEquals(5000, ((LongIntPair) first[3]).getNanos());
        assertEquals("01:00:00.000000007", ((IntPair) first[4]).toText());
        assertArrayEquals(new byte[] {1, 2}, ((BinaryData) first[5]).getBytes());
        assertEquals(Boolean.TRUE, first[6]);
        assertEquals(86400, ((LongIntPair) first[7]).getSeconds());
        got.next();
        assertNull(got.getRow()[0]);
        Result warning = back.peekNext();
        assertEquals(Result.WARNING, warning.getResultType());
        assertEquals("01000", warning.getSqlState());
        assertEquals(7, warning.getErrorCode());
    }

    @Test
    public void aResultHeldInBlocksAsksTheSessionForTheRest() throws IOException {
        SqlDataType[] types = {SqlDataType.getDataType(4, 0, 0, -1)};
        ResultMetadata md = ResultMetadata.create(types, null, 1, 1);
        RowBuffer block = new RowBuffer();
        block.addRow(new Object[] {Integer.valueOf(1)});
        block.setPending(9, 1, md, false);
        Result data = Result.newDataResult(md, block);
        data.statementId = 9;

        Result back = roundTrip(data);
        back.setSession((resultId, fetchSize, metadata) -> {
            assertEquals(9, resultId);
            RowBuffer last = new RowBuffer();
            last.addRow(new Object[] {Integer.valueOf(2)});
            return Result.newDataResult(metadata, last);
        });

        RowCursor rows = back.getNavigator();
        assertEquals(2, rows.getRowCount());
        rows.next();
        rows.next();
        assertEquals(Integer.valueOf(2), rows.getRow()[0]);
    }

    @Test
    public void anErrorCarriesItsMessageStateAndCode() throws IOException {
        Result back = roundTrip(Result.fromError(new ProtocolException("refused", "42000", 10605)));

        assertTrue(back.isError());
        ProtocolException e = new ProtocolException(back);
        assertEquals("refused", e.getMessage());
        assertEquals("42000", e.getSqlState());
        assertEquals(10605, e.getErrorCode());
    }
}
