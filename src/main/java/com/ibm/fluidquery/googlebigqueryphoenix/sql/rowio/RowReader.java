/*
 * Decodes, from a byte array between position and limit, what RowWriter encodes: big-endian
 * numbers, length-prefixed byte arrays and UTF-8 strings, typed row values and tagged objects.
 * Each read checks the bounds first and then advances position. The array comes from the
 * constructor, from a RowWriter, or from readPacket, which fills it from the stream given to
 * setInput, so setInput must come before readPacket. Date, time, timestamp and decimal reads are
 * protected methods so that a subclass can match a RowWriter subclass's encodings.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.hsqldb.types.Types;

/**
 * Reads what a {@link RowWriter} wrote, from a byte buffer. A packet can be loaded into the
 * buffer from the input stream set with {@link #setInput(InputStream)}.
 */
public class RowReader
{
    /**
     * The bytes being read; readPacket may replace this array with a larger one.
     */
    protected byte[] buffer;
    /**
     * position is the next byte to read and limit is one past the last readable byte; need keeps
     * every read from moving position past limit.
     */
    protected int position;
    protected int limit;
    private DataInputStream input;
    private boolean streaming;

    /**
     * Reads size bytes starting at offset; for offset 4 and size 10, bytes 4 to 13 are readable
     * and limit is 14.
     */
    public RowReader(byte[] buf, int offset, int size) {
        this.buffer = buf;
        this.position = offset;
        this.limit = offset + size;
    }

    /** A reader that uses the buffer of the writer, so that one buffer serves both ways. */
    public RowReader(RowWriter rowOut) {
        // Shares the array the writer holds now, with nothing readable until readPacket sets the
        // limit; if the writer later grows, it moves to a new array and the two no longer share
        // one.
        this(rowOut.getBuffer(), 0, 0);
    }

    private void need(int n) throws IOException {
        // Every read calls this before touching the array, so a buffer that is too short gives
        // EOFException instead of stale bytes past limit.
        if (position + n > limit) {
            throw new EOFException();
        }
    }

    public int readByte() throws IOException {
        need(1);
        // The byte is sign-extended, so 0xFF comes back as -1; readUnsignedByte gives 255 for it.
        return buffer[position++];
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    public int readShort() throws IOException {
        need(2);
        int v = ((buffer[position] & 0xff) << 8) | (buffer[position + 1] & 0xff);
        position += 2;
        // The cast sign-extends the 16 bits, so the bytes 0xFF 0xFE give -2.
        return (short) v;
    }

    public int readInt() throws IOException {
        need(4);
        int v = ((buffer[position] & 0xff) << 24) | ((buffer[position + 1] & 0xff) << 16)
                | ((buffer[position + 2] & 0xff) << 8) | (buffer[position + 3] & 0xff);
        position += 4;
        return v;
    }

    public long readLong() throws IOException {
        // Java evaluates the left operand first, so the high word is read first, matching
        // writeLong; the mask stops the low word's sign bit from filling the high 32 bits.
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        // A length of -1 is how writeByteArray marks null; a length of 0 gives an empty array.
        if (length < 0) {
            return null;
        }
        need(length);
        byte[] b = new byte[length];
        System.arraycopy(buffer, position, b, 0, length);
        position += length;
        return b;
    }

    public String readString() throws IOException {
        byte[] b = readByteArray();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** DATE as {@link RowWriter#writeDate} wrote it. */
    protected LongIntPair readDate(SqlDataType meta) throws IOException {
        return new LongIntPair(readLong());
    }

    /** TIME as {@link RowWriter#writeTime} wrote it. */
    protected IntPair readTime(SqlDataType meta) throws IOException {
        int seconds = readInt();
        // TIME carries no zone on the wire, so the zone part is 0.
        return new IntPair(seconds, readInt(), 0);
    }

    /** TIMESTAMP as {@link RowWriter#writeTimestamp} wrote it. */
    protected LongIntPair readTimestamp(SqlDataType meta) throws IOException {
        long seconds = readLong();
        int nanos = readInt();
        return new LongIntPair(seconds, nanos, readInt());
    }

    /** DECIMAL and NUMERIC as {@link RowWriter#writeDecimal} wrote them. */
    protected BigDecimal readDecimal(SqlDataType meta) throws IOException {
        BigInteger unscaled = new BigInteger(readByteArray());
        // The scale follows the unscaled bytes: the bytes 0x04 0xD2 (1234) with scale 2 give
        // 12.34.
        return new BigDecimal(unscaled, readInt());
    }

    /** Reads the values of a row written by {@link RowWriter#writeData}. */
    public Object[] readData(SqlDataType[] types, int columnCount) throws IOException {
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // A flag byte precedes each value; 0 means null with no value bytes, so the next
            // column's flag follows at once.
            row[i] = readByte() == 0 ? null : readValue(types[i]);
        }
        return row;
    }

    private Object readValue(SqlDataType type) throws IOException {
        switch (type.typeCode) {
            case Types.TINYINT:
            case Types.SQL_SMALLINT:
            case Types.SQL_INTEGER:
                return Integer.valueOf(readInt());
            case Types.SQL_BIGINT:
                return Long.valueOf(readLong());
            case Types.SQL_FLOAT:
            case Types.SQL_REAL:
            case Types.SQL_DOUBLE:
                // All three floating types travel as the bit pattern of a double.
                return Double.valueOf(Double.longBitsToDouble(readLong()));
            case Types.SQL_NUMERIC:
            case Types.SQL_DECIMAL:
                return readDecimal(type);
            case Types.SQL_BOOLEAN:
                return Boolean.valueOf(readByte() != 0);
            case Types.SQL_DATE:
                return readDate(type);
            case Types.SQL_TIME:
                return readTime(type);
            case Types.SQL_TIME_WITH_TIME_ZONE: {
                int seconds = readInt();
                int nanos = readInt();
                return new IntPair(seconds, nanos, readInt());
            }
            case Types.SQL_TIMESTAMP:
                return readTimestamp(type);
            case Types.SQL_TIMESTAMP_WITH_TIME_ZONE: {
                long seconds = readLong();
                int nanos = readInt();
                return new LongIntPair(seconds, nanos, readInt());
            }
            case Types.SQL_BIT:
            case Types.SQL_BIT_VARYING: {
                long bits = readLong();
                return new BinaryData(readByteArray(), bits);
            }
            case Types.SQL_BINARY:
            case Types.SQL_VARBINARY:
            case Types.SQL_BLOB:
            case Types.LONGVARBINARY:
                return new BinaryData(readByteArray(), false);
            default:
                // Types not listed, such as character types, travel as strings, as writeValue
                // sends them through toString.
                return readString();
        }
    }

    /** Reads a value written by {@link RowWriter#writeObject}. */
    public Object readObject() throws IOException {
        // The tag chooses the type: 0 null, 1 Integer, 2 Long, 3 Boolean, and any other tag a
        // string.
        switch (readByte()) {
            case 0:
                return null;
            case 1:
                return Integer.valueOf(readInt());
            case 2:
                return Long.valueOf(readLong());
            case 3:
                return Boolean.valueOf(readByte() != 0);
            default:
                return readString();
        }
    }

    /** The stream from which {@link #readPacket} loads packets. */
    public void setInput(InputStream in) {
        // An existing DataInputStream is used as it is, so no second wrapper is added.
        this.input = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Loads the rest of a packet from the input: the packet's length has been read, and its
     * remaining bytes become the buffer.
     */
    public void readPacket(int length) throws IOException {
        if (buffer.length < length) {
            // The buffer only grows here; a packet smaller than the buffer reuses it.
            buffer = new byte[length];
        }
        // readFully blocks until all length bytes arrive, and throws EOFException if the stream
        // ends first.
        input.readFully(buffer, 0, length);
        position = 0;
        limit = length;
    }

    /** Replaces the buffer by one of the given size, dropping one that a large packet grew. */
    public void resetBuffer(int size) {
        // Afterwards nothing is readable until readPacket runs.
        if (buffer.length != size) {
            buffer = new byte[size];
        }
        position = 0;
        limit = 0;
    }
}
