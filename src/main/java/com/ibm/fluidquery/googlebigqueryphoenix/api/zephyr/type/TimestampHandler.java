/*
 * Converts timestamp column values between text and TimestampValue, with the column's formatting
 * mode choosing the rule: ISO and OData text goes through DateTimeParser, WWW text through a
 * hand-written RFC-style scanner, epoch text is read as milliseconds, and any other formatting
 * string is used as a SimpleDateFormat pattern. Pattern formatters live in one shared cache and
 * use GMT, and each use of a cached formatter, here and in DateHandler, runs while holding the
 * cache's lock. Mode checks compare strings by reference, so only the ColumnMetadata constant
 * instances select a mode, and an equal string from elsewhere is treated as a pattern.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TimestampHandler extends BaseType<TimestampValue> {

	public static final TimestampHandler INSTANCE = new TimestampHandler();
	/**
	 * With the trailing Z and the GMT formatters, a value of 1 second and 500000000 nanos formats
	 * as 1970-01-01T00:00:01.500+0000.
	 */
	static final String ISO_TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	static final String RFC_TIMESTAMP_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

	/**
	 * Keyed by pattern text; neither the HashMap nor SimpleDateFormat locks itself, so callers
	 * synchronize on this map around both the lookup and the parse or format call.
	 */
	static final Map<String, SimpleDateFormat> FORMAT_CACHE = new HashMap<String, SimpleDateFormat>();

	/**
	 * Checks shape only, two digits per field; the first hour digit class lets values up to 29
	 * through.
	 */
	private static final Pattern TIME_PATTERN = Pattern
			.compile("[012][0-9]:[0-5][0-9]:[0-5][0-9]");

	/**
	 * Only key membership is tested, to recognise the leading day name, so the numbers are never
	 * read; keys are case-sensitive.
	 */
	private static final Map<String, Integer> DAY_OF_WEEK_NAMES = new HashMap<String, Integer>();
	/**
	 * Values are 1-based, and parseRfcTimestamp subtracts one before passing the month to
	 * Calendar.
	 */
	private static final Map<String, Integer> MONTH_NAMES = new HashMap<String, Integer>();
	static {
		DAY_OF_WEEK_NAMES.put("Sun", 0);
		DAY_OF_WEEK_NAMES.put("Sunday", 0);
		DAY_OF_WEEK_NAMES.put("Mon", 1);
		DAY_OF_WEEK_NAMES.put("Monday", 1);
		DAY_OF_WEEK_NAMES.put("Tue", 2);
		DAY_OF_WEEK_NAMES.put("Tuesday", 2);
		DAY_OF_WEEK_NAMES.put("Wed", 3);
		DAY_OF_WEEK_NAMES.put("Wednesday", 3);
		DAY_OF_WEEK_NAMES.put("Thu", 4);
		DAY_OF_WEEK_NAMES.put("Thursday", 4);
		DAY_OF_WEEK_NAMES.put("Fri", 5);
		DAY_OF_WEEK_NAMES.put("Friday", 5);
		DAY_OF_WEEK_NAMES.put("Sat", 6);
		DAY_OF_WEEK_NAMES.put("Saturday", 6);
		MONTH_NAMES.put("Jan", 1);
		MONTH_NAMES.put("January", 1);
		MONTH_NAMES.put("Feb", 2);
		MONTH_NAMES.put("February", 2);
		MONTH_NAMES.put("Mar", 3);
		MONTH_NAMES.put("March", 3);
		MONTH_NAMES.put("Apr", 4);
		MONTH_NAMES.put("April", 4);
		MONTH_NAMES.put("May", 5);
		MONTH_NAMES.put("Jun", 6);
		MONTH_NAMES.put("June", 6);
		MONTH_NAMES.put("Jul", 7);
		MONTH_NAMES.put("July", 7);
		MONTH_NAMES.put("Aug", 8);
		MONTH_NAMES.put("August", 8);
		MONTH_NAMES.put("Sep", 9);
		MONTH_NAMES.put("September", 9);
		MONTH_NAMES.put("Oct", 10);
		MONTH_NAMES.put("October", 10);
		MONTH_NAMES.put("Nov", 11);
		MONTH_NAMES.put("November", 11);
		MONTH_NAMES.put("Dec", 12);
		MONTH_NAMES.put("December", 12);
	}

	@Override
	public TimestampValue parse(Object value, TypedColumn column,
			RequestContext context) throws PhoenixException {
		// The custom-pattern path already returns null on ignore-errors columns, so
		// ParseExceptions reaching the catch come from the other paths or from non-ignore columns.
		try {
			return TimestampHandler.parseTimestamp((String) value,
					column.getSqlWidth(), column.getFormatting(),
					column.isIgnoreErrors());
		} catch (final ParseException e) {
			// Errors are suppressed for ignore-errors or unsigned-type columns, which receive a null
			// value instead.
			if (!column.isIgnoreErrors() && !column.getTypeInfo().isUnsigned()) {
				throw PhoenixError.fieldSyntaxError(
						context, column, e, null);
			}
			return null;
		}
	}

	@Override
	public Object toText(TimestampValue timestamp,
			TypedColumn column, RequestContext context) throws PhoenixException {
		// OData and ISO modes use the ISO pattern and WWW the RFC pattern; any other value,
		// including the epoch mode, goes straight to formatWithPattern, which handles epoch
		// itself.
		String format = column.getFormatting();
		if (format == ColumnMetadata.ODATA2_MODE
				|| format == ColumnMetadata.ODATA4_MODE
				|| format == ColumnMetadata.ISO_MODE) {
			format = TimestampHandler.ISO_TIMESTAMP_PATTERN;
		} else if (format == ColumnMetadata.WWW_MODE) {
			format = TimestampHandler.RFC_TIMESTAMP_PATTERN;
		} else {
			return formatWithPattern(timestamp, format);
		}
		return formatWithPattern(timestamp, format);
	}

	/**
	 * Formats a timestamp as a literal.
	 * <p>
	 * The column's formatting selects the pattern:
	 * <ul>
	 * <li>OData2: a datetime literal</li>
	 * <li>OData4: an ISO pattern without time zone</li>
	 * <li>ISO: the full ISO pattern</li>
	 * <li>WWW: the RFC pattern</li>
	 * <li>anything else is used as the pattern itself</li>
	 * </ul>
	 */
	@Override
	public Object formatValue(TimestampValue timestamp,
			TypedColumn column, RequestContext context) throws PhoenixException {
		String format = column.getFormatting();

		if (format == ColumnMetadata.ODATA2_MODE) {
			// Wraps the value in a literal such as datetime'1970-01-01T00:00:01.500'; this new
			// string matches none of the constants below, so it reaches formatWithPattern
			// unchanged.
			format = "'datetime'''yyyy-MM-dd'T'HH:mm:ss.SSS''";
		}
		if (format == ColumnMetadata.ODATA4_MODE) {
			// Dropping the last character removes the Z zone field, leaving
			// yyyy-MM-dd'T'HH:mm:ss.SSS.
			format = TimestampHandler.ISO_TIMESTAMP_PATTERN.substring(0,
					TimestampHandler.ISO_TIMESTAMP_PATTERN.length() - 1);
		} else if (format == ColumnMetadata.ISO_MODE) {
			format = TimestampHandler.ISO_TIMESTAMP_PATTERN;
		} else if (format == ColumnMetadata.WWW_MODE) {
			format = TimestampHandler.RFC_TIMESTAMP_PATTERN;
		}
		return formatWithPattern(timestamp, format);
	}

	@Override
	public String toLiteral(TimestampValue timestamp,
			TypedColumn column, RequestContext context)
			throws PhoenixException {
		return ValueFormatter.formatTimestamp(timestamp);
	}
	/**
	 * Parses text by format mode into seconds, nanos and a zone offset; returnNullOnError affects
	 * only the custom-pattern path, while the RFC and epoch paths throw or return as their parsers
	 * do.
	 */
	public static TimestampValue parseTimestamp(String value, int sqlWidth,
			String format, boolean returnNullOnError) throws ParseException {
		long epochMs = -1;
		int nanos = 0;
		int offsetSeconds = 0;
		if (format == null || format.isEmpty() || format == ColumnMetadata.ISO_MODE
				|| format == ColumnMetadata.ODATA2_MODE ||
				format == ColumnMetadata.ODATA4_MODE) {
			// The second argument depends on whether sqlWidth is Types.DATE, and the three
			// returned values go into the same argument positions the final return uses for
			// seconds, nanos and offset, with no session time zone step.
			final long tsInfo[] = DateTimeParser.parseDateTime(value,
					sqlWidth == Types.DATE ? 1 : 3,
					0);
			return ValueFactory.create(tsInfo[0], (int) tsInfo[1], (int) tsInfo[2]);
		} else if (format == ColumnMetadata.WWW_MODE) {
			epochMs = TimestampHandler.parseRfcTimestamp(value);
		} else if (format == ColumnMetadata.EPOCH_MODE) {
			epochMs = DateTimeParser.parseEpoch(value, 1000);
		} else {
			synchronized (TimestampHandler.FORMAT_CACHE) {
				final SimpleDateFormat inputFormat = TimestampHandler.getFormat(format);
				try {
					epochMs = inputFormat.parse(value).getTime();
					// DATE columns return the GMT-parsed milliseconds directly and skip the
					// session offset applied below.
					if (sqlWidth == Types.DATE ) {
						return ValueFactory.fromMillis(epochMs);
					}
				} catch (final ParseException e) {
					if (returnNullOnError) {
						return null;
					}
					throw e;
				}
			}
		}
		// Example: epochMs 1500 gives nanos 500000000, then epochSeconds (1500 - 500) / 1000 = 1.
		nanos = (int) (epochMs % 1000) * 1000000;
		final long epochSeconds = (epochMs - nanos / 1000000) / 1000;
	    // apply time zone
	    Connection2 conn = null;
	    // Without a current connection the offset stays zero; with a zone offset of one hour, the
	    // example above stores seconds 1 - 3600 = -3599 and offset 3600.
	    conn = Connection2.current();
		if (conn !=null) {
			final TimeZone tz = conn.sessionCalendar.getTimeZone();
			offsetSeconds = tz.getOffset(epochMs)/1000;
		}
	    return ValueFactory.create(epochSeconds - offsetSeconds, nanos, offsetSeconds);
	}

	static String formatWithPattern(Object timestamp, String format) throws IllegalArgumentException {
		if (timestamp instanceof TimestampValue) {
			final TimestampValue value = (TimestampValue) timestamp;
			// The Timestamp starts at whole seconds, and setNanos then supplies the fractional
			// part, so milliseconds survive formatting.
			final Timestamp stamp = new Timestamp(value.getEpochSeconds() * 1000L);
			stamp.setNanos(value.getNanos());
			timestamp = stamp;
		}
		// The epoch mode prints the Timestamp's milliseconds, so a value passed in must be a
		// TimestampValue or already a Timestamp.
		if (format == ColumnMetadata.EPOCH_MODE) {
			return Long.toString(((Timestamp) timestamp).getTime());
		}
		synchronized (TimestampHandler.FORMAT_CACHE) {
			return TimestampHandler.getFormat(format).format(timestamp);
		}
	}

	/**
	 * Callers must hold the FORMAT_CACHE lock, since this reads and writes the shared map; a new
	 * formatter is created once per distinct pattern and kept.
	 */
	static SimpleDateFormat getFormat(String format) {
		SimpleDateFormat formatter = TimestampHandler.FORMAT_CACHE.get(format);
		if (formatter == null) {
			formatter = new SimpleDateFormat(format);
			formatter.setTimeZone(TextUtils.GMT);
			TimestampHandler.FORMAT_CACHE.put(format, formatter);
		}
		return formatter;
	}

	static long parseRfcTimestamp(String value)
			throws ParseException {
		Integer year = null;
		Integer month = null;
		Integer day = null;
		Integer hour = null;
		Integer minute = null;
		Integer second = null;
		String timeZone = null;

		// Splitting on hyphen, comma and space leaves empty tokens between separators, which the
		// loops below skip; the padding adds ten dot tokens, so reading past the real input finds
		// "." instead of running off the array.
		final String parts[] = (value.trim() + " . . . . . . . . . .")
				.split("[-, ]");
		int group = 0;
		if (!TimestampHandler.DAY_OF_WEEK_NAMES.containsKey(parts[group++])) {
			throw new ParseException("Cannot find day of week at start of value", 0);
		}
		while (parts[group].isEmpty()) {
			group++;
		}
		// A month name right after the day name selects the month-day-time-year layout, e.g. Sun
		// Nov 6 08:49:37 1994; otherwise day-month-year-time, e.g. Sun, 06 Nov 1994 08:49:37 GMT.
		final boolean nameHasMonth = TimestampHandler.MONTH_NAMES.containsKey(parts[group]);
		if (nameHasMonth) {
			month = TimestampHandler.MONTH_NAMES.get(parts[group++]);
			while (parts[group].isEmpty()) {
				group++;
			}
			day = TimestampHandler.parseDigits(parts[group++]);
		} else {
			day = TimestampHandler.parseDigits(parts[group++]);
			while (parts[group].isEmpty()) {
				group++;
			}
			month = TimestampHandler.MONTH_NAMES.get(parts[group++]);
		}
		while (parts[group].isEmpty()) {
			group++;
		}
		if (nameHasMonth) {
			if (!TimestampHandler.TIME_PATTERN.matcher(parts[group]).matches()) {
				throw new ParseException("Expected HH:MM:SS at group",
						group);
			}
			hour = TimestampHandler.parseDigits(parts[group].substring(0, 2));
			minute = TimestampHandler.parseDigits(parts[group].substring(3, 5));
			second = TimestampHandler.parseDigits(parts[group++].substring(6, 8));
			while (parts[group].isEmpty()) {
				group++;
			}
			year = TimestampHandler.parseDigits(parts[group++]);
		} else {
			year = TimestampHandler.parseDigits(parts[group++]);
			// Two-digit years pivot at 69: 94 becomes 1994 and 68 becomes 2068.
			if (year != null && year < 100) {
				year += year < 69 ? 2000 : 1900;
			}
			while (parts[group].isEmpty()) {
				group++;
			}
			if (!TimestampHandler.TIME_PATTERN.matcher(parts[group]).matches()) {
				throw new ParseException("Expected HH:MM:SS at group",
						group);
			}
			hour = TimestampHandler.parseDigits(parts[group].substring(0, 2));
			minute = TimestampHandler.parseDigits(parts[group].substring(3, 5));
			second = TimestampHandler.parseDigits(parts[group++].substring(6, 8));
		}
		if (hour == null || minute == null || second == null) {
			throw new ParseException("HH:MM:SS portion of timestamp not formatted properly", 0);
		}
		if (year == null || year < 1 || year > 9999) {
			throw new ParseException("Year portion of timestamp not formatted properly", 0);
		}
		if (day == null || day < 1 || day > 31) {
			throw new ParseException("Day/Month portion of timestamp not formatted properly", 0);
		}
		if (month == null || month < 1 || month > 12) {
			throw new ParseException("Day/Month portion of timestamp not formatted properly", 0);
		}
		while (parts[group].isEmpty()) {
			group++;
		}
		// A dot here means the input ended, so the zone falls back to UTC.
		if (!parts[group].equals(".")) {
			timeZone = parts[group];
		}
		if (timeZone == null) {
			timeZone = "UTC";
		}
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone(timeZone));
		// Zeroing the time first clears the millisecond field, which set() does not touch;
		// TimeZone.getTimeZone maps an unknown zone ID to GMT.
		cal.setTimeInMillis(0);
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTimeInMillis();
	}

	/**
	 * Returns null for any non-digit, which the range checks in parseRfcTimestamp turn into a
	 * ParseException; an empty token yields 0.
	 */
	private static Integer parseDigits(String token) {
		int value = 0;
		for ( int i = 0;  i < token.length( );  i++ ) {
			final char c = token.charAt(i);
			switch (c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			default:
				return null;
			}
			value = value * 10 + c - '0';
		}
		return value;
	}

}
