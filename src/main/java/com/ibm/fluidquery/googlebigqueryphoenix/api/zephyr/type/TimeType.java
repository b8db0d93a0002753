/*
 * Converts time column values between text and TimeValue. parse goes through parseTime, which uses
 * DateTimeParser for a missing formatting and for the ISO, epoch and OData formattings, and
 * otherwise a SimpleDateFormat from TimestampHandler under the lock on its FORMAT_CACHE. On
 * output, formatValue and toDatabase build protocol literals through toSqlLiteral. The typed
 * toText and toObject follow the column formatting through formatTime, and the untyped toText
 * gives the ValueFormatter display form. Several paths read and set the calendar obtained from
 * ConnectionState.current().
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimeValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueAccess;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ConnectionState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeType  extends BaseType {

  public static final TimeType INSTANCE =
      new TimeType();
  
  /**
   * The fraction group is required, so only hh:mm:ss followed by a dot and digits matches. Group 5
   * collects any trailing text, which is used as a zone ID.
   */
  private static final Pattern TIME_PATTERN = 
      Pattern.compile("^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})((?:\\.)[0-9]+)(.*)");

  /**
   * Parses a value representing a time, in a suitable Java representation.
   */
  public TimeValue parse(Object value, TypedColumn column, RequestContext cursor)
      throws PhoenixException {
    final String text = (String) value;
    try {
      // isIgnoreErrors doubles as returnNullOnError, so on the SimpleDateFormat path a bad text
      // yields null before reaching the catch below.
      return parseTime(text, column.getFormatting(),
          column.isIgnoreErrors());
    } catch (ParseException e) {
      // Parse failures become null for columns flagged isIgnoreErrors or unsigned; otherwise a field
      // syntax error is raised.
      if (column.isIgnoreErrors()
          || column.getTypeInfo().isUnsigned()) {
        return null;
      }
      throw PhoenixError.fieldSyntaxError(cursor, column, e, null);
    }
  }

  /**
   * Parses a time in a given format.
   */
  public static TimeValue parseTime(String text, String formatting,
      boolean returnNullOnError) throws ParseException {
    // Mode constants are matched by identity. These modes, like a missing formatting, use
    // DateTimeParser, and the first three elements of its result become the time fields.
    if (formatting == null || formatting.isEmpty()
        || formatting == ColumnMetadata.ISO_MODE
        || formatting == ColumnMetadata.EPOCH_MODE
        || formatting == ColumnMetadata.ODATA2_MODE
        || formatting == ColumnMetadata.ODATA4_MODE) {
      final long[] b = DateTimeParser.parseDateTime(text, 2, 0);
      return ValueFactory.createTime((int) b[0], (int) b[1], (int) b[2]);
    }
    final long time;
    // SimpleDateFormat is not thread-safe, so the format is fetched and used while holding the
    // same lock that formatTime takes.
    synchronized (TimestampHandler.FORMAT_CACHE) {
      final SimpleDateFormat format = TimestampHandler.getFormat(formatting);
      try {
        // 86400000 is 24 × 60 × 60 × 1000 ms, so only the offset within the day is kept. A parsed
        // instant of 97200000 ms (one day plus three hours) becomes 10800000, which is 03:00:00.
        time = format.parse(text).getTime() % 86400000;  // mmsecs since midnight
      } catch (ParseException e) {
        if (returnNullOnError) {
          return null;
        }
        throw e;
      }
    }
    return ValueFactory.millisToTimeValue(time);
  }

  
  /**
   * Formats a time using a given format.
   */
  public Object formatTime(TimeValue value, TypedColumn column,
                                  RequestContext cursor) throws PhoenixException {
    final long millis = ValueAccess.toMillis(value);
    final String formatting = column.getFormatting();
    // Epoch mode is checked before the null test and writes the milliseconds as a decimal string.
    if (formatting == ColumnMetadata.EPOCH_MODE) {
      return Long.toString(millis);
    }
    if (formatting == null || formatting.isEmpty()
        || formatting == ColumnMetadata.ISO_MODE
        || formatting == ColumnMetadata.ODATA2_MODE 
        || formatting == ColumnMetadata.ODATA4_MODE) {
      // A 30-character scratch buffer is handed to formatTimeMillis together with the connection's
      // calendar.
      char buffer[] = new char[30];
      
      return DateTimeParser.formatTimeMillis(millis, ConnectionState.current().calendar(), buffer);
    }
    synchronized (TimestampHandler.FORMAT_CACHE) {
      final SimpleDateFormat sdf =
          TimestampHandler.getFormat(formatting);
      return sdf.format(value);
    }
  }

  private static String padTwoDigits(int n) {
    // Left-pads to two digits: 7 becomes "07", and 12 stays "12".
    if (n <= 9) {
      return "0" + n;
    } else {
      return Integer.toString(n);
    }
  }
  
  private static String padThreeDigits(int n) {
    // Left-pads milliseconds to three digits: 5 becomes "005", and 45 becomes "045".
    if (n <= 9) {
      return "00" + n;
    } else if (n <= 99) {
      return "0" + n;
    }
    return Integer.toString(n);
  }
  
  /**
   * Returns a time as a literal; in OData 2 mode in the format
   * "time'12:00:00'", in OData 4 mode without the tag.
   */
  public Object toSqlLiteral(TimeValue value,
                            TypedColumn column, RequestContext cursor)
      throws PhoenixException {
    // Null is written as the bare word null in every protocol mode.
    if (value == null) {
      return "null";
    }
    
    final Calendar gc = ConnectionState.current().calendar();
  
    boolean withTimeTag = column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE; 
    
    if (withTimeTag || 
       (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)) {
      StringBuilder sb =  new StringBuilder();
      // The value's millis are loaded into the connection calendar, so the fields read below
      // follow that calendar's time zone. The calendar is left set to this value.
      gc.setTimeInMillis(ValueAccess.toMillis(value));
      
      if (withTimeTag) {
        sb.append("time'");
      }  
      

      sb.append(padTwoDigits(gc.get(Calendar.HOUR_OF_DAY))).append(':');
      sb.append(padTwoDigits(gc.get(Calendar.MINUTE))).append(':');
      sb.append(padTwoDigits(gc.get(Calendar.SECOND)));
      
      // Milliseconds are written only when non-zero. 13:05:09.040 gives time'13:05:09.040' in
      // OData 2 and 13:05:09.040 in OData 4, while 13:05:09.000 gives 13:05:09.
      int millis = gc.get(Calendar.MILLISECOND);
      if (millis > 0) {
        sb.append('.').append(padThreeDigits(millis));
      }
      
      if (withTimeTag) {
        sb.append('\'');
      }
      return sb.toString();
    }
   
    char buffer[] = new char[30];
    
    return DateTimeParser.formatTimeMillis(ValueAccess.toMillis(value), gc, buffer);
  }

public String toDisplayString(TimeValue value, TypedColumn column, RequestContext cursor) throws PhoenixException {
  return ValueFormatter.formatTime(value);
}

static TimeValue parseMillisOrTime(String value) {
  final Long millis;
  
  int hh = 0;
  int mm = 0;
  int ss = 0;
  int nanos = 0;
  String tz = null;
  
  Matcher matcher = TIME_PATTERN.matcher(value);
  if (matcher.matches()) {
    hh = Integer.parseInt(matcher.group(1));
    mm = Integer.parseInt(matcher.group(2));
    ss = Integer.parseInt(matcher.group(3));
    nanos = matcher.groupCount() > 3 ? 
        Integer.parseInt(TextUtils.padRight(matcher.group(4).substring(1), 9, '0')) : 0;
    // The time zone is taken from group 5, the text after the fraction; none when that is empty.
    tz = matcher.groupCount() > 4 && !matcher.group(5).isEmpty() ?  matcher.group(5) : null;
    
    // 01:02:03.123456789 gives 3600000 + 120000 + 3000 + 123 = 3723123 ms, and the integer
    // division drops the sub-millisecond digits.
    millis = hh * 60L * 60L * 1000L + 
        mm * 60L * 1000L + 
        ss * 1000L +
        nanos / 1000000L;    
  } else {
    // Text that does not match must be a decimal long of milliseconds, or Long.valueOf throws
    // NumberFormatException.
    millis = Long.valueOf(value);
  }
  
  final ConnectionState connection = ConnectionState.current();
  final Calendar calendar;
  
  if (tz == null) {
    calendar = connection.calendar();
  } else {
    // An explicit zone overrides the connection calendar, and TimeZone.getTimeZone falls back to
    // GMT for IDs it does not recognize.
    calendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
  }
  
  // clear() resets every field, including any date left on the connection calendar, before the
  // date is pinned to the epoch day set below.
  calendar.clear();
  calendar.set(Calendar.YEAR, 1970);
  calendar.set(Calendar.MONTH, Calendar.JANUARY);
  calendar.set(Calendar.DAY_OF_MONTH, 1);
  // SECOND takes the whole count, for example 3723 for 3723123 ms, and relies on the calendar
  // being lenient to roll it into 01:02:03. The result is that wall time in the chosen zone.
  calendar.set(Calendar.SECOND, (int) (millis / 1000L));
  calendar.set(Calendar.MILLISECOND, (int) (millis % 1000L));
  return ValueFactory.millisToTimeValue(calendar.getTimeInMillis());
}

@Override
public Object formatValue(Object value, TypedColumn column, RequestContext cursor) throws PhoenixException {
  return toSqlLiteral((TimeValue) value, column, cursor);
}

@Override
public Object toText(Object value, TypedColumn column, RequestContext cursor) throws PhoenixException {
  return formatTime((TimeValue) value, column, 
      cursor);
}

@Override
public String toText(Object value, Object column, Object cursor) throws PhoenixException {
  return toDisplayString ((TimeValue) value, 
      (TypedColumn) column, 
      (RequestContext) cursor);
}

@Override
public Object toDatabase(Object value, Object column, Object cursor) throws PhoenixException {
  return toSqlLiteral((TimeValue) value, 
      (TypedColumn) column, 
      (RequestContext) cursor) ;
}

@Override
public Object toObject(Object value, Object column, Object cursor) throws PhoenixException {
  return formatTime((TimeValue) value, 
      (TypedColumn) column,
      (RequestContext) cursor);
}

@Override
public Object parse(Object value, Object column, Object cursor) throws PhoenixException {
  return parse(value, (TypedColumn) column, (RequestContext) cursor);
}
}
