package com.ibm.fluidquery.googlebigqueryphoenix.sql.map;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;

import java.math.BigDecimal;

import org.hsqldb.SessionInterface;
import org.hsqldb.types.BlobData;
import org.hsqldb.types.ClobData;
import org.hsqldb.types.TimeData;
import org.hsqldb.types.TimestampData;
import org.hsqldb.types.Type;
import org.hsqldb.types.Types;

/**
 * Maps values between the forms the driver sends, the engine holds and HSQLDB computes with.
 * Character values are strings, exact numbers Integer, Long or BigDecimal, approximate ones
 * Double, booleans Boolean; dates and timestamps are {@link LongIntPair}, times {@link IntPair} and
 * binary values {@link BinaryData}, which extend HSQLDB's own values.
 */
public final class SqlValueMapper
{
    private SqlValueMapper() {
    }

    public static Object toStringValue(String s) {
        return s;
    }

    public static Object fromString(String s) {
        return s;
    }

    /** A double from its bits, as the driver sends it so that the sign of zero survives. */
    public static Object fromDoubleBits(long bits) {
        // Going through the bits keeps -0.0 apart from 0.0.
        return Double.valueOf(Double.longBitsToDouble(bits));
    }

    public static Object fromBoolean(boolean b) {
        return Boolean.valueOf(b);
    }

    public static Object fromBigDecimal(BigDecimal d) {
        return d;
    }

    public static Object fromDecimal(BigDecimal d) {
        return d;
    }

    /**
     * The engine's form of a value HSQLDB computed: its date, time and binary values become the
     * engine's, and large objects are read into strings and byte arrays.
     */
    public static Object fromEngine(Object value, SessionInterface session) {
        // The engine's own values come first: they extend HSQLDB's, so the checks below would
        // otherwise build them again.
        if (value == null || value instanceof LongIntPair || value instanceof IntPair || value instanceof BinaryData) {
            return value;
        }
        if (value instanceof TimestampData) {
            TimestampData t = (TimestampData) value;
            return new LongIntPair(t.getSeconds(), t.getNanos(), t.getZone());
        }
        if (value instanceof TimeData) {
            TimeData t = (TimeData) value;
            return new IntPair(t.getSeconds(), t.getNanos(), t.getZone());
        }
        if (value instanceof org.hsqldb.types.BinaryData) {
            org.hsqldb.types.BinaryData b = (org.hsqldb.types.BinaryData) value;
            // A bit string keeps its length in bits, which need not be a whole number of bytes;
            // other binary values are whole bytes.
            return b.isBits() ? new BinaryData(b.getBytes(), b.bitLength(session))
                    : new BinaryData(b.getBytes(), false);
        }
        if (value instanceof ClobData) {
            ClobData c = (ClobData) value;
            // The whole large object is read into memory at once; its length is cast to int.
            return c.getSubString(session, 0, (int) c.length(session));
        }
        if (value instanceof BlobData) {
            BlobData b = (BlobData) value;
            return new BinaryData(b.getBytes(session, 0, (int) b.length(session)), false);
        }
        return value;
    }

    /** The engine's form of a value HSQLDB computed outside a session. */
    public static Object fromEngine(Object value) {
        // Passes a null session to the conversions above.
        return fromEngine(value, null);
    }

    /**
     * HSQLDB's form of a value: the engine's values are HSQLDB's already; a binary value of the
     * adapter becomes the engine's.
     */
    public static Object toEngine(Object value) {
        // Binary values already of the engine's class pass through unchanged, as do all other
        // values.
        if (value instanceof com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData
                && !(value instanceof BinaryData)) {
            return new BinaryData(((com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData) value).getBytes(),
                    false);
        }
        return value;
    }

    /** A value converted to an HSQLDB type: the engine's values directly, other Java values as JDBC would. */
    public static Object toEngine(Object value, Type type, SessionInterface session) {
        Object v = toEngine(value);
        if (v == null) {
            return null;
        }
        // Values whose HSQLDB type is known are converted from that type; others go through
        // HSQLDB's Java conversion.
        Type from = engineTypeOf(v);
        return from == null ? type.convertJavaToSQL(session, v) : type.convertToType(session, v, from);
    }

    /** The HSQLDB type of an engine value, or null for other Java values. */
    public static Type engineTypeOf(Object v) {
        if (v instanceof String) {
            return Type.SQL_VARCHAR_DEFAULT;
        }
        if (v instanceof Integer) {
            return Type.SQL_INTEGER;
        }
        if (v instanceof Long) {
            return Type.SQL_BIGINT;
        }
        if (v instanceof Short) {
            return Type.SQL_SMALLINT;
        }
        if (v instanceof Byte) {
            return Type.TINYINT;
        }
        // A Float is typed as DOUBLE, the only approximate type here.
        if (v instanceof Double || v instanceof Float) {
            return Type.SQL_DOUBLE;
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            // Precision covers the scale, so a value smaller than 1 still fits. Example: 0.05 has
            // precision 1 and scale 2 and gives DECIMAL(2,2); 12.5 gives DECIMAL(3,1).
            return Type.getType(Types.SQL_DECIMAL, null, null, Math.max(d.precision(), d.scale()), Math.max(d.scale(), 0));
        }
        if (v instanceof Boolean) {
            return Type.SQL_BOOLEAN;
        }
        if (v instanceof TimestampData) {
            // Zone 0 is taken as no zone, so a value with a zero offset is typed without time
            // zone.
            return ((TimestampData) v).getZone() == 0 ? Type.SQL_TIMESTAMP : Type.SQL_TIMESTAMP_WITH_TIME_ZONE;
        }
        if (v instanceof TimeData) {
            return ((TimeData) v).getZone() == 0 ? Type.SQL_TIME : Type.SQL_TIME_WITH_TIME_ZONE;
        }
        if (v instanceof org.hsqldb.types.BinaryData) {
            return ((org.hsqldb.types.BinaryData) v).isBits() ? Type.SQL_BIT_VARYING_MAX_LENGTH
                    : Type.SQL_VARBINARY_DEFAULT;
        }
        // Null sends toEngine to convertJavaToSQL.
        return null;
    }
}
