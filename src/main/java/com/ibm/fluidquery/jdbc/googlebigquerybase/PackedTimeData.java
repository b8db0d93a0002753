/*
 * Decodes a 4-byte big-endian tick count into a TimestampValue on 1 January 1970, with rawTime set
 * only for type 121.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.util.GregorianCalendar;

public class PackedTimeData
  extends TemporalData
{
  PackedTimeData(int type)
  {
    this.type = type;
    this.rawTime = (type == 121);
  }
  
  @Override
  TimestampValue computeTimestamp()
  {
    // The stored value counts 1/300 second ticks since midnight
    int ticks = readBigEndianInt();
    int seconds = 0;
    int nanos = 0;
    if (ticks != 0)
    {
      seconds = ticks / 300;
      // For example 301 ticks give 1 second and remainder 1, which becomes 1*10/3 = 3 ms, i.e.
      // 3,000,000 nanoseconds.
      nanos = (ticks - seconds * 300) * 10 / 3 * 1000 * 1000;
    }
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.clear();
    calendar.set(1, 1970);
    calendar.set(5, 1);
    calendar.set(13, seconds);
    return new TimestampValue(calendar, nanos);
  }
  
  int readBigEndianInt()
  {
    // data[0] is the most significant byte; the array needs at least four bytes.
    return (data[3] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[1] & 0xFF) << 16) | (data[0] << 24);
  }
}
