/*
 * Encodes date, time, timestamp and decimal values into the compact byte layouts that
 * RequestReader decodes, writing them through the RowWriter base. Dates and timestamps are turned
 * back into calendar fields using the calendar field, which undoes the default-zone shift applied
 * when they were read. Years go out as two bytes and months as 1-based bytes. Times go out as
 * hour, minute and second bytes plus an int of nanoseconds. Decimals go out as a flag, then an
 * unscaled value, then an int scale.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Assertions;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.IntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.LongIntPair;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Maps data objects to byte sequences and writes them to the output stream.
 * <P>
 * Date and time values are converted with the given calendar.
 * 
 * @version $Revision$
 */
public class ResponseWriter extends com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter
{
    static String footprint = "$Revision$";

    /**
     * Cleared and reset on every date or timestamp write, so its fields only ever hold the value
     * from the last such write.
     */
    public Calendar      calendar;

    public ResponseWriter(byte[] buffer, Calendar calendar) {
        super(buffer);
        this.calendar = calendar;
    }

    public ResponseWriter(int length, Calendar calendar) {
        super(length, 8);
        this.calendar = calendar;
    }

    @Override
    protected void writeDate(LongIntPair v, SqlDataType meta) {

        long epochSeconds = v.getSeconds();
        long epochMillis;
        int zoneOffset;

        // Seconds are turned back into milliseconds, and the default zone's offset at that instant
        // is then subtracted, reversing the shift that RequestReader.readDate adds.
        epochMillis = epochSeconds * 1000;
        zoneOffset = TimeZone.getDefault().getOffset(epochMillis);

        this.calendar.clear();
        this.calendar.setTimeInMillis(epochMillis - zoneOffset);

        // These fields are read in the calendar's own zone.
        int year = this.calendar.get(Calendar.YEAR);
        int month = this.calendar.get(Calendar.MONTH);
        int date = this.calendar.get(Calendar.DAY_OF_MONTH);

        // year (two bytes), month, day
        writeByte(year / 100);
        writeByte(year % 100);
        // Calendar.MONTH is 0-based, so it is sent plus one; for example 2024-03-05 goes out as
        // the bytes 20, 24, 3, 5.
        writeByte(month + 1);
        writeByte(date);
    }

    @Override
    protected void writeTime(IntPair v, SqlDataType meta) {

        // Only SQL TIME, type code 92 in java.sql.Types, is expected here.
        Assertions.check(meta.typeCode == 92, "unexpected type");

        int seconds = v.getSeconds();

        // hours, minutes, seconds, nanos
        int secs = seconds % 60;
        // For 3723 seconds this gives hours 1, minutes (3723 % 3600) / 60 = 2 and seconds 3, the
        // reverse of RequestReader.readTime.
        int mins = (seconds % 3600) / 60;
        int hrs = seconds / 3600;

        writeByte(hrs);
        writeByte(mins);
        writeByte(secs);
        writeInt(v.getNanos());
    }

    @Override
    protected void writeTimestamp(LongIntPair v, SqlDataType meta) {

        Assertions.check(meta.typeCode == 93, "unexpected type");

        long epochSeconds = v.getSeconds();
        // The pair's zone part is in seconds. When it equals the default zone's offset at that
        // instant, as RequestReader.readTimestamp sets it, adding it and subtracting zoneOffset
        // cancel out, and the calendar returns the same fields that were read.
        long zoneMillis = v.getZone() * 1000;

        // From here on epochSeconds holds milliseconds.
        epochSeconds *= 1000;

        int zoneOffset = TimeZone.getDefault().getOffset(epochSeconds);

        this.calendar.clear();
        this.calendar.setTimeInMillis(epochSeconds + zoneMillis - zoneOffset);

        int year = this.calendar.get(Calendar.YEAR);
        int month = this.calendar.get(Calendar.MONTH);
        int date = this.calendar.get(Calendar.DAY_OF_MONTH);
        int hour = this.calendar.get(Calendar.HOUR_OF_DAY);
        int minute = this.calendar.get(Calendar.MINUTE);
        int second = this.calendar.get(Calendar.SECOND);
        // Nanoseconds pass through unchanged, since the calendar only supplies whole seconds.
        int nanos = v.getNanos();

        // year (two bytes), month, day, hour, minute, second, nanos
        writeByte(year / 100);
        writeByte(year % 100);
        writeByte(month + 1);
        writeByte(date);
        writeByte(hour);
        writeByte(minute);
        writeByte(second);
        writeInt(nanos);
    }

    @Override
    protected void writeDecimal(BigDecimal v, SqlDataType meta) {

        BigInteger bi = v.unscaledValue();

        // An unscaled value of at most 127 bits plus its sign bit fits in the 16 bytes that
        // toByteArray returns; larger values are sent as a decimal string. Flag 0 or 1 tells
        // RequestReader.readDecimal which form follows.
        if (bi.bitLength() <= 127) {
            writeByte(0);

            byte[] bytes = bi.toByteArray();
            writeByteArray(bytes);
        } else {
            writeByte(1);

            String s = bi.toString();
            writeString(s);
        }

        // The scale is written last, after either form.
        writeInt(v.scale());
    }

}
