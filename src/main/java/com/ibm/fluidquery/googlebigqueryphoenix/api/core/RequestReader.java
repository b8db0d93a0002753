/*
 * Decodes the binary date, time, timestamp and decimal layouts that ResponseWriter produces,
 * turning them into second-and-nanosecond pairs or BigDecimal values. Each read consumes bytes in
 * a fixed order from the buffer or stream set up by the RowReader base, so the field order here
 * must match the writer byte for byte. Dates and timestamps are rebuilt through the calendar
 * field, which is cleared and overwritten on every call, and are then adjusted by the JVM default
 * zone's offset.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Interprets byte sequences to build data objects.
 * <P>
 * Date and time values are converted with the given calendar.
 * 
 * @version $Revision$
 */
public class RequestReader extends com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowReader
{
    static String              footprint = "$Revision$";

    /**
     * Used for every date and timestamp decode; its zone decides which instant the year, month and
     * day fields map to. In the socket session the same calendar is also handed to the
     * ResponseWriter.
     */
    public Calendar            calendar;

    public RequestReader(byte buf[], int offset, int size, Calendar calendar) {
        super(buf, offset, size);
        this.calendar = calendar;
    }

    public RequestReader(com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter rowOut, Calendar calendar) {
        super(rowOut);
        this.calendar = calendar;
    }

    @Override
    protected IntPair readTime(SqlDataType meta) throws IOException {

        // hours, minutes, seconds, nanos
        int secsWS = readUnsignedByte();
        int secsW = readUnsignedByte();
        // The three bytes are hours, minutes and seconds; for example 1, 2, 3 gives 3 + (2 + 1 *
        // 60) * 60 = 3723 seconds since midnight, and the zone part of the pair is always 0.
        int secs = readUnsignedByte() + (secsW + secsWS * 60) * 60;
        int nanos = readInt();

        return new IntPair(secs, nanos, 0);
    }

    @Override
    protected LongIntPair readDate(SqlDataType meta) throws IOException {

        // year (two bytes), month, day
        int yearHigh = readUnsignedByte();
        // The year comes as a century byte and a remainder byte, so 20 and 24 give 2024.
        int year = readUnsignedByte() + yearHigh * 100;
        // The wire month is 1-based while Calendar months are 0-based, so March (3) becomes 2.
        int month = readUnsignedByte() - 1;
        int date = readUnsignedByte();

        // clear() drops hour, minute and millisecond values left by an earlier call, so the result
        // is midnight of that day in the calendar's zone.
        this.calendar.clear();
        this.calendar.set(year, month, date);

        long millisGMT = this.calendar.getTimeInMillis();
        // The instant is shifted by the default zone's offset at that moment and then cut to whole
        // seconds; ResponseWriter.writeDate subtracts the same offset to get the day back.
        long millisLocal = millisGMT + TimeZone.getDefault().getOffset(millisGMT);

        if (millisLocal != 0L) {
            millisLocal /= 1000;
        }
        return new LongIntPair(millisLocal, 0, 0);
    }

    @Override
    protected LongIntPair readTimestamp(SqlDataType meta) throws IOException {

        // year (two bytes), month, day, hour, minute, second, nanos
        int yearHigh = readUnsignedByte();
        int year = readUnsignedByte() + yearHigh * 100;
        int month = readUnsignedByte() - 1;
        int date = readUnsignedByte();
        int hour = readUnsignedByte();
        int minute = readUnsignedByte();
        int second = readUnsignedByte();
        int nanos = readInt();

        this.calendar.clear();
        this.calendar.set(year, month, date, hour, minute, second);

        long millisGMT = this.calendar.getTimeInMillis();
        // Unlike readDate, the seconds are not shifted here; the default zone's offset at that
        // instant, in seconds, travels separately as the third value of the pair.
        int zoneSeconds = TimeZone.getDefault().getOffset(millisGMT) / 1000;

        if (millisGMT != 0L) {
            millisGMT /= 1000;
        }
        return new LongIntPair(millisGMT, nanos, zoneSeconds);
    }

    @Override
    protected BigDecimal readDecimal(SqlDataType meta) throws IOException {

        BigInteger bi;

        // A flag byte selects the form of the unscaled value: 0 means two's-complement bytes and
        // any other value means a decimal string, matching ResponseWriter.writeDecimal.
        if (readByte() == 0) {
            byte[] bytes = readByteArray();

            bi = new BigInteger(bytes);
        } else {
            String s = readString();

            bi = new BigInteger(s);
        }

        // The scale follows the unscaled value; for example 12345 with scale 2 gives 123.45.
        int scale = readInt();
        BigDecimal d = new BigDecimal(bi, scale);

        d = ValueFactory.normalizeDecimal(d);

        return d;
    }

}
