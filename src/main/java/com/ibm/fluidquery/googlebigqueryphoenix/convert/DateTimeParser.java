package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Parses date and time text into epoch seconds and nanoseconds. It is stateless, and its patterns
 * are compiled once and shared.
 */
public class DateTimeParser {

  /**
   * decimalPattern needs a fraction part, so a plain integer never takes the epoch path.
   * datePattern checks only digit ranges, so 20230231 still matches.
   */
  final static private Pattern decimalPattern = Pattern.compile("[+-]?(0|[1-9][0-9]*)(\\.[0-9]+)([Ee][+-]?[1-9][0-9]*)?"),
          datePattern = Pattern.compile("[0-9][0-9][0-9][0-9]" + "(0[1-9]|1[0-2])" + "(0[1-9]|[12][0-9]|3[01])");

  final public static int
          DATE_FLAG = 1,
          TIME_FLAG = 2,
          TIMESTAMP_FLAG = 3;

  /**
   * Returns epoch milliseconds. For example, 10 seconds and 250000000 nanos give 10*1000 + 250 =
   * 10250.
   */
  public static long parseMillis(String stringTimeStr) throws ParseException
  {
    long[] parseDateTime = parseDateTime(stringTimeStr, TIMESTAMP_FLAG, 0);
    return parseDateTime[0] * 1000 + parseDateTime[1] / 1000000;
  }

  /**
  * Parses a string that represents a DATE, TIME, or TIMESTAMP, as selected by the flags.
  * The string is processed digit by digit, looking for the separators between the units.
  * A decimal number is treated as an epoch value.
  * If the string carries no offset or time zone, the given offset in seconds is used;
  * when that is null, times and timestamps take the offset from the connection's time zone.
  *
  * Returns the epoch seconds, the nanoseconds and the applied offset in seconds.
  */
 public static long[] parseDateTime(String timeStr, int flags, Integer unquoteOffset) throws ParseException {
  int
      year = 0,
      month = 0,
      day = 0,
      hour = 0,
      minute = 0,
      second = 0,
      nano = 0,
      c,
      d = 0,
      i = 0;
  Integer unquoteSeconds = null;
  boolean hasDate = false, hasTime = false;
  TimeZone z = null;
  Object arg = null;
  
   // TIMESTAMP_FLAG is DATE_FLAG and TIME_FLAG together, so a timestamp sets both hasDate and
   // hasTime.
   hasDate = flags == DATE_FLAG || flags == TIMESTAMP_FLAG;
   hasTime = flags == TIME_FLAG || flags == TIMESTAMP_FLAG;
   if (flags == TIMESTAMP_FLAG) { // A Timestamp should be aware of client dst.
     Connection2 connection = Connection2.getCurrent();
     if (connection != null && unquoteOffset == null) {
       // This zone is used unless the string carries its own offset or zone.
       z = connection.clientCalendar.getTimeZone();
     }
   }
  int startIdx = 0;
  int endIdx = timeStr.length();
  
  // For decimal input, behave like an epoch.
  if (decimalPattern.matcher(timeStr).matches()) {
    // The value is in seconds; parseEpoch scales it to milliseconds, so "12345.678" gives
    // 12345678.
    long parseEpoch = parseEpoch(timeStr, 1000);
    // Split into whole seconds and the remaining milliseconds, which become the nano part:
    // 12345 and 678 * 1000000.
    Long millis = Math.floorDiv(parseEpoch, 1000L);
    nano = (int)(parseEpoch - 1000*millis) * 1000000;
    // The epoch path returns at once, ignoring flags and unquoteOffset and reporting an offset of
    // 0.
    return new long[] {millis, nano, 0};
  }

  // Special-case YYYYMMDD.
  if (hasDate && timeStr.length() == 8
      && datePattern.matcher(timeStr).matches())
  {
   // The pattern has already proven 8 digits, so these fixed reads stay inside the string.
   year = (timeStr.charAt(i++)-'0')*1000;
   year += (timeStr.charAt(i++)-'0')*100;
   year += (timeStr.charAt(i++)-'0')*10;
   year += timeStr.charAt(i++)-'0';
   month = (timeStr.charAt(i++)-'0')*10;
   month += timeStr.charAt(i++)-'0';
   day = (timeStr.charAt(i++)-'0')*10;
   day += timeStr.charAt(i++)-'0';
  }

  // Process DATE component.
  else
  {
   if (hasDate)
   {
    while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
    {
     year = year*10 + timeStr.charAt(i++) - '0';
    }
    // Look for separator ONLY if a date component exists, otherwise simply consider as an invalid string.
    if (i < endIdx && timeStr.charAt(i) != '-'  && timeStr.charAt(i) != '/')
     throw new ParseException("Expected '-' or '/' between year and month in \"" + timeStr + '"', i);
    // The index always advances here, even past the end, so every later check must test i <
    // endIdx.
    i++;
    while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
    {
     month = month * 10 + timeStr.charAt(i++) - '0';
    }
    // Look for separator ONLY if a date component exists, otherwise simply consider as an invalid string.
    if (i < endIdx && timeStr.charAt(i) != '-' && timeStr.charAt(i) != '/')
     throw new ParseException("Expected '-' or '/' between month and day in \"" + timeStr + '"', i);
    i++;
    while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
    {
     day = day * 10 + timeStr.charAt(i++) - '0';
    }
    if (i < endIdx)
    {
    // A space may come before the zone, so the next character is also examined.
    c = timeStr.charAt(i);
    if (c == ' ' && i+1 < endIdx)
     c = timeStr.charAt(i+1);
    // A date followed by a letter, sign or space-plus-letter has a zone instead of a time, so time
    // parsing is skipped. An example is "2023-01-01+05:00".
    if (timeStr.charAt(i) != 'T' || i+1 >= endIdx || timeStr.charAt(i+1) < '0' || timeStr.charAt(i+1) > '9')
    {
     if (c >= 'A' && c <= 'Z' || c == '-' || c == '+')
      hasTime = false;
    }
   }
  }else
  {
   // Time-only values are placed on the epoch day 1970-01-01.
   year = 1970;
   month = 1;
   day = 1;
  }
  }

  // Process TIME component.
  if (hasTime)
  {
   if (hasDate)
   {
    // A date is followed by 'T' or ' ', and the index skips it even when the string ends there.
    if (i < endIdx && timeStr.charAt(i) != 'T' && timeStr.charAt(i) != ' ')
     throw new ParseException("Expected ' ' or 'T' between day and hour in \"" + timeStr + '"', i);
    i++;
   }
   while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
   {
    hour = hour * 10 + timeStr.charAt(i++) - '0';
   }
   if (i < endIdx && timeStr.charAt(i) != ':')
    throw new ParseException("Expected ':' between hour and minute in \"" + timeStr + '"', i);
   i++;
   while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
   {
    minute = minute * 10 + timeStr.charAt(i++) - '0';
   }
   if (i < endIdx && timeStr.charAt(i) == ':')
   {
    i++;
    while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9')
    {
     second = second * 10 + timeStr.charAt(i++) - '0';
    }
    if (i < endIdx && timeStr.charAt(i) == '.')
    {
     i++;
     d = 0;
     // At most 9 fraction digits are read. Any extra digits stop the scan and are then taken as a
     // zone name.
     while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9' && d < 9)
     {
      nano = nano * 10 + timeStr.charAt(i++) - '0';
      d++;
     }
     // Pads to nanoseconds. For example, ".5" has d=1, so 5 is scaled to 500000000.
     if (nano != 0)
     {
      while (d++ < 9)
       nano *= 10;
     }
    }
   }
  }

  // Time zone:
  if (i < endIdx && (timeStr.charAt(i) == '-' || timeStr.charAt(i) == '+'))
  {
   boolean offsetSign = timeStr.charAt(i++) == '-';
   int offsetHours = 0;
   int offsetMinutes = 0;
   d = 0;
   // Each offset part takes at most 2 digits. "+0530" and "+05:30" both give 5 hours and 30
   // minutes.
   while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9' && d++ < 2)
   {
    offsetHours = offsetHours * 10 + timeStr.charAt(i++) - '0';
   }
   if (i < endIdx && timeStr.charAt(i) == ':')
    i++;
   d = 0;
   while (i < endIdx && timeStr.charAt(i) >= '0' && timeStr.charAt(i) <= '9' && d++ < 2)
   {
    offsetMinutes = offsetMinutes * 10 + timeStr.charAt(i++) - '0';
   }
   // Despite its name, this value holds minutes. It is multiplied by 60 below to give seconds.
   Integer offsetMillis = offsetHours*60 + offsetMinutes;
   if (offsetSign)
    offsetMillis = -offsetMillis;
   Integer offsetSecs = offsetMillis*60;
   unquoteSeconds = offsetSecs;
  } else if (i < endIdx) {
   // PM processing:
   String string = timeStr.substring(i, endIdx).trim();
   // "am" maps 12 to 0, so "12:00 am" is midnight. "pm" adds 12 except to 12, so "12:00 pm"
   // stays noon.
   if (string.equalsIgnoreCase("am")) {
    hour = hour % 12;
   } else if (string.equalsIgnoreCase("pm")) {
    hour = hour % 12 + 12;
   } else if (string.equalsIgnoreCase("Z")) {
    unquoteSeconds = 0;
   } else if (!string.isEmpty()) {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so a mistyped zone becomes an offset
        // of 0.
        z = TimeZone.getTimeZone(string);
    }
  }

  // Computes the wall-clock fields as if they were UTC. The offset is subtracted afterwards.
  Calendar instance = Calendar.getInstance(TextUtils.GMT);
  instance.setTimeInMillis(0L);
  // Calendar is lenient by default, so month 0 or day 0 from partial input roll back instead of
  // failing.
  instance.set( year, month-1, day, hour, minute, second );
  long sec_since_1970 = instance.getTimeInMillis()/1000;

  if (z != null && unquoteSeconds == null) {
    // The offset comes from the zone at this instant, so it is aware of daylight saving time.
    unquoteSeconds = z.getOffset(1000L*(sec_since_1970))/1000;
  }
  if (unquoteSeconds == null) {
    if (unquoteOffset != null) {
      unquoteSeconds = unquoteOffset;
    } else if (hasDate && hasTime) {
      // This branch needs a current connection.
      unquoteSeconds = Connection2.getCurrent().getTimestampCalendar().getTimeZone().getOffset(1000L*(sec_since_1970))/1000;
      sec_since_1970 -= unquoteSeconds;
    } else if (hasTime) {
      // A time-only value takes its offset from today's daylight-saving state, not from 1970.
      long currentDay = System.currentTimeMillis()/(24*3600*1000)*(24*3600*1000L);
      unquoteSeconds = Connection2.getCurrent().getTimeCalendar().getTimeZone().getOffset(currentDay + 1000L*sec_since_1970)/1000;
      sec_since_1970 -= unquoteSeconds;
    } else {
      // A pure date with no offset is kept as UTC midnight.
      unquoteSeconds = 0;
    }
  } else {
    sec_since_1970 -= unquoteSeconds;
  }
  return new long[] {sec_since_1970, nano, unquoteSeconds};
 }

  /**
   * Scales a numeric string by ground. The decimal branch goes through double, so very large or
   * long-fraction values can lose precision.
   */
  public static long parseEpoch(String timeStr, int ground) throws ParseException {
    // Whole numbers are parsed exactly; numbers with a decimal point go through double.
    try {
      if (timeStr.indexOf('.') == -1) {
        return Long.parseLong(timeStr) * ground;
      } else {
        return (long)( Double.parseDouble(timeStr) * ground );
      }
    } catch (NumberFormatException e) {
      throw new ParseException("Expected Unix EPOCH date",0);
    }
  }

  /**
   * Parses timestamp text into a timestamp value (epoch seconds, nanos and the applied offset).
   */
  public static TimestampValue parseTimestampValue(String value) throws PhoenixException {
    try {
      long[] parts = parseDateTime(value, TIMESTAMP_FLAG, 0);
      return ValueFactory.create(parts[0], (int) parts[1], (int) parts[2]);
    } catch (ParseException e) {
      throw PhoenixError.wrap(e, PhoenixError.ERROR_CODE_9901, value);
    }
  }

  /**
   * Returns the second of the day of time text "HH:mm:ss", read in the zone of the calendar.
   */
  public static int parseDays(String timeStr, Calendar calendar) {
    calendar.clear();
    calendar.set(1970, Calendar.JANUARY, 1, Integer.parseInt(timeStr.substring(0, 2)),
        Integer.parseInt(timeStr.substring(3, 5)), Integer.parseInt(timeStr.substring(6, 8)));
    return (int) Math.floorDiv(calendar.getTimeInMillis(), 1000L);
  }

  /**
   * Writes epoch milliseconds as "HH:mm:ss[.SSS]" in the zone of the calendar, using the buffer.
   */
  public static String formatTimeMillis(long millis, Calendar calendar, char[] buffer) {
    calendar.setTimeInMillis(millis);
    int length = appendTime(calendar, buffer, 0);
    return new String(buffer, 0, length);
  }

  /**
   * Writes epoch milliseconds as "yyyy-MM-dd HH:mm:ss[.SSS]" in the zone of the calendar, using
   * the buffer.
   */
  public static String formatTimestampMillis(long millis, Calendar calendar, char[] buffer) {
    calendar.setTimeInMillis(millis);
    int i = appendDigits(buffer, 0, calendar.get(Calendar.YEAR), 4);
    buffer[i++] = '-';
    i = appendDigits(buffer, i, calendar.get(Calendar.MONTH) + 1, 2);
    buffer[i++] = '-';
    i = appendDigits(buffer, i, calendar.get(Calendar.DAY_OF_MONTH), 2);
    buffer[i++] = ' ';
    i = appendTime(calendar, buffer, i);
    return new String(buffer, 0, i);
  }

  private static int appendTime(Calendar calendar, char[] buffer, int i) {
    i = appendDigits(buffer, i, calendar.get(Calendar.HOUR_OF_DAY), 2);
    buffer[i++] = ':';
    i = appendDigits(buffer, i, calendar.get(Calendar.MINUTE), 2);
    buffer[i++] = ':';
    i = appendDigits(buffer, i, calendar.get(Calendar.SECOND), 2);
    int ms = calendar.get(Calendar.MILLISECOND);
    if (ms != 0) {
      buffer[i++] = '.';
      i = appendDigits(buffer, i, ms, 3);
    }
    return i;
  }

  private static int appendDigits(char[] buffer, int i, int value, int width) {
    for (int j = i + width - 1; j >= i; j--) {
      buffer[j] = (char) ('0' + value % 10);
      value /= 10;
    }
    return i + width;
  }
}
