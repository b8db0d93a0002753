package com.ibm.fluidquery.jdbc.googlebigquerybase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.fluidquery.jdbc.googlebigquery.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;

import org.junit.Test;

/**
 * A Clob and a Blob of the connection are written in parts, read and searched; a Blob of a
 * column value keeps its row's bytes when the next row is read.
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
            try (Writer w = clob.setCharacterStream(10))
            {
                w.write(" world");
            }
            assertEquals(15, clob.length());
            assertEquals(7, clob.position("big", 1));
            assertEquals("big world", clob.getSubString(7, 9));
            clob.truncate(5);
            assertEquals("hello", clob.getSubString(1, 10));

            Blob blob = c.createBlob();
            blob.setBytes(1, new byte[] { 1, 2, 3 });
            try (OutputStream out = blob.setBinaryStream(4))
            {
                out.write(new byte[] { 4, 5 });
            }
            assertEquals(5, blob.length());
            assertEquals(3, blob.position(new byte[] { 3, 4 }, 1));
            assertArrayEquals(new byte[] { 2, 3, 4 }, blob.getBytes(2, 3));
        }
    }

    @Test
    public void limitStopsCharReadsOfUnknownLength() throws Exception
    {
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
            value.read(row(new byte[] { 1, 2, 3 }));
            Blob blob = value.getBlob(connection, connection.getExceptions());
            value.read(row(new byte[] { 7, 8, 9 }));
            assertArrayEquals(new byte[] { 1, 2, 3 }, blob.getBytes(1, 3));
        }
    }

    /** A row of one binary value that is not null. */
    private static ValueReader row(byte[] bytes)
    {
        return (ValueReader) Proxy.newProxyInstance(ValueReader.class.getClassLoader(), new Class<?>[] { ValueReader.class },
                (proxy, method, args) -> method.getName().equals("readBoolean") ? Boolean.FALSE : new ByteArrayInputStream(bytes));
    }
}
