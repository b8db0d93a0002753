package com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.OutputChannel;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.hsqldb.types.Types;

/**
 * Writes the values of a packet into a byte buffer that grows as needed: numbers big-endian,
 * strings and byte arrays as a length (-1 for null) followed by the bytes (strings in UTF-8), and
 * the values of rows by their data types. Dates, times and decimals are written by methods that
 * subclasses override with other encodings.
 */
public class RowWriter implements Closeable
{
    protected byte[] buffer;
    protected int count;
    private final int growth;
    private OutputChannel output;
    private boolean streaming;

    public RowWriter(byte[] buffer) {
        this.buffer = buffer;
        this.growth = 256;
    }

    /**
     * @param length the initial size of the buffer
     * @param growth the least number of bytes by which the buffer grows
     */
    public RowWriter(int length, int growth) {
        this.buffer = new byte[length];
        // A growth of 0 or less is raised to 1.
        this.growth = Math.max(growth, 1);
    }

    private void ensure(int extra) {
        if (count + extra > buffer.length) {
            // Grows to at least the bytes needed, and otherwise by the larger of growth and the
            // current size, so a large buffer doubles. Example: length 100, growth 256, count 90,
            // extra 20 gives 356; length 1000 gives 2000.
            buffer = Arrays.copyOf(buffer, Math.max(count + extra, buffer.length + Math.max(growth, buffer.length)));
        }
    }

    public void writeByte(int v) {
        ensure(1);
        buffer[count++] = (byte) v;
    }

    public void writeShort(int v) {
        ensure(2);
        buffer[count++] = (byte) (v >>> 8);
        buffer[count++] = (byte) v;
    }

    public void writeInt(int v) {
        ensure(4);
        buffer[count++] = (byte) (v >>> 24);
        buffer[count++] = (byte) (v >>> 16);
        buffer[count++] = (byte) (v >>> 8);
        buffer[count++] = (byte) v;
    }

    public void writeLong(long v) {
        // High int first, big-endian, as RowReader.readLong reads it.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeBytes(byte[] b, int offset, int length) {
        ensure(length);
        System.arraycopy(b, offset, buffer, count, length);
        count += length;
    }

    public void writeByteArray(byte[] b) {
        if (b == null) {
            // -1 marks null, so an empty array or string, length 0, stays distinct from null.
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        writeBytes(b, 0, b.length);
    }

    public void writeString(String s) {
        // The length counts UTF-8 bytes, not chars: "é" is written with length 2.
        writeByteArray(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    /** Overwrites the int at the given position, e.g. the length of a packet once it is known. */
    public void setInt(int position, int v) {
        // Nothing grows the buffer and count is unchanged, so position + 4 must lie within bytes
        // already written.
        buffer[position] = (byte) (v >>> 24);
        buffer[position + 1] = (byte) (v >>> 16);
        buffer[position + 2] = (byte) (v >>> 8);
        buffer[position + 3] = (byte) v;
    }

    /** DATE: seconds since 1970-01-01. */
    protected void writeDate(LongIntPair v, SqlDataType meta) {
        writeLong(v.getSeconds());
    }

    /** TIME: seconds since midnight and nanoseconds. */
    protected void writeTime(IntPair v, SqlDataType meta) {
        writeInt(v.getSeconds());
        writeInt(v.getNanos());
    }

    /** TIMESTAMP: seconds since 1970-01-01, nanoseconds and zone offset in seconds. */
    protected void writeTimestamp(LongIntPair v, SqlDataType meta) {
        writeLong(v.getSeconds());
        writeInt(v.getNanos());
        // The zone is written even for TIMESTAMP, and readTimestamp reads it back.
        writeInt(v.getZone());
    }

    /** DECIMAL and NUMERIC: the unscaled value as two's-complement bytes, then the scale. */
    protected void writeDecimal(BigDecimal v, SqlDataType meta) {
        writeByteArray(v.unscaledValue().toByteArray());
        writeInt(v.scale());
    }

    /**
     * Writes the values of a row, each preceded by a byte that is 0 for null and 1 otherwise.
     */
    public void writeData(Object[] row, SqlDataType[] types, int columnCount) {
        // row and types must each hold at least columnCount entries.
        for (int i = 0; i < columnCount; i++) {
            Object v = row[i];
            if (v == null) {
                writeByte(0);
                continue;
            }
            writeByte(1);
            writeValue(v, types[i]);
        }
    }

    private void writeValue(Object v, SqlDataType type) {
        // Each value is cast to the class its type needs, and a value of another class throws
        // ClassCastException. TINYINT to INTEGER take intValue, four bytes each; FLOAT and REAL
        // travel as the bits of a double.
        switch (type.typeCode) {
            case Types.TINYINT:
            case Types.SQL_SMALLINT:
            case Types.SQL_INTEGER:
                writeInt(((Number) v).intValue());
                break;
            case Types.SQL_BIGINT:
                writeLong(((Number) v).longValue());
                break;
            case Types.SQL_FLOAT:
            case Types.SQL_REAL:
            case Types.SQL_DOUBLE:
                writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
                break;
            case Types.SQL_NUMERIC:
            case Types.SQL_DECIMAL:
                writeDecimal((BigDecimal) v, type);
                break;
            case Types.SQL_BOOLEAN:
                writeByte(((Boolean) v).booleanValue() ? 1 : 0);
                break;
            case Types.SQL_DATE:
                writeDate((LongIntPair) v, type);
                break;
            case Types.SQL_TIME:
                writeTime((IntPair) v, type);
                break;
            case Types.SQL_TIME_WITH_TIME_ZONE: {
                IntPair t = (IntPair) v;
                writeInt(t.getSeconds());
                writeInt(t.getNanos());
                writeInt(t.getZone());
                break;
            }
            case Types.SQL_TIMESTAMP:
                writeTimestamp((LongIntPair) v, type);
                break;
            case Types.SQL_TIMESTAMP_WITH_TIME_ZONE: {
                LongIntPair t = (LongIntPair) v;
                writeLong(t.getSeconds());
                writeInt(t.getNanos());
                writeInt(t.getZone());
                break;
            }
            case Types.SQL_BIT:
            case Types.SQL_BIT_VARYING: {
                BinaryData b = (BinaryData) v;
                // The bit length goes before the bytes, the order in which readValue reads them.
                writeLong(b.bitLength(null));
                writeByteArray(b.getBytes());
                break;
            }
            case Types.SQL_BINARY:
            case Types.SQL_VARBINARY:
            case Types.SQL_BLOB:
            case Types.LONGVARBINARY:
                writeByteArray(((BinaryData) v).getBytes());
                break;
            default:
                // Other types go as toString text and come back from RowReader as String.
                writeString(v.toString());
                break;
        }
    }

    /** Writes a value with a tag naming its class, for values sent without a data type. */
    public void writeObject(Object v) {
        if (v == null) {
            writeByte(0);
        } else if (v instanceof Integer) {
            writeByte(1);
            writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            writeByte(2);
            writeLong(((Long) v).longValue());
        } else if (v instanceof Boolean) {
            writeByte(3);
            writeByte(((Boolean) v).booleanValue() ? 1 : 0);
        } else {
            // Any other class is sent as text and read back as String, not as its own class.
            writeByte(4);
            writeString(v.toString());
        }
    }

    public int size() {
        return count;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /** A copy of the bytes written. */
    public byte[] toByteArray() {
        // Unlike getBuffer, which returns the live array, this copy is unchanged by later writes.
        return Arrays.copyOf(buffer, count);
    }

    public void reset() {
        count = 0;
    }

    /** Starts again in the given buffer. */
    public void reset(byte[] buffer) {
        this.buffer = buffer;
        this.count = 0;
    }

    /** The channel to which {@link #flush()} sends the bytes written. */
    public void setOutput(OutputChannel output) {
        this.output = output;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Sends the bytes written to the output channel and starts again. */
    public void flush() throws IOException {
        // The output must be set first. count resets, but the buffer, grown or not, is kept.
        output.write(buffer, 0, count);
        output.flush();
        count = 0;
    }

    @Override
    public void close() throws IOException {
        // Only drops the bytes written; the output channel is not touched.
        count = 0;
    }
}
