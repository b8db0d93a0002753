package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueAccess;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Type manager for date values.
 */
public class DateHandler extends BaseType<TimestampValue> {

	public static final DateHandler INSTANCE = new DateHandler();
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Parses an input date value.
	 * <p>
	 * The resulting time value is normalized to the start of the day.
	 * 
	 * @param value
	 *            the raw input date value
	 * @param column
	 *            metadata describing the column into which the value will be
	 *            deposited
	 * @param context
	 *            generic request context describing the access request
	 * @throws PhoenixException
	 *             if the data value is not valid for the column's type settings
	 */
	@Override
	public TimestampValue parse(Object value, TypedColumn column,
			RequestContext context) throws PhoenixException {
		long epochMs = -1;
		String format = column.getFormatting();
		// Formatting modes are matched by reference (==), so only the shared ColumnMetadata
		// constants select a mode; an equal string built elsewhere is used as a pattern instead.
		if (format == ColumnMetadata.EPOCH_MODE) {
			// Epoch input skips the start-of-day step below, so the stored time keeps any time of
			// day; a non-numeric string throws NumberFormatException, not a field syntax error.
			epochMs = Long.valueOf((String) value);
		} else {
			SimpleDateFormat inputFormat;
			if (format == null || format.isEmpty() || format == ColumnMetadata.ISO_MODE
					|| format == ColumnMetadata.ODATA4_MODE) {
				format = "yyyy-MM-dd";
			} else if (format == ColumnMetadata.ODATA2_MODE) {
				format = "yyyy-MM-dd";
				if (value != null && ((String) value).startsWith("date")) {
					// Date literal form
					format = "'date'''yyyy-MM-dd''";
				}
			}
			// Held on the shared cache because getFormat mutates it and SimpleDateFormat instances
			// are not thread-safe; parsing must finish before the lock is released.
			synchronized (TimestampHandler.FORMAT_CACHE) {
				inputFormat = TimestampHandler.getFormat(format);
				try {
					epochMs = inputFormat.parse((String) value).getTime();
				} catch (final ParseException e) {
					// For ignore-errors columns an unparseable date yields a null value rather than an
					// error.
					if (column.isIgnoreErrors()) {
						return null;
					}
					throw PhoenixError.fieldSyntaxError(context, column, e, null);
				}
			}

			// Normalize to start of day.
			final GregorianCalendar c = Connection2.current().getCalendar();
			// The calendar comes from the current connection; the day parsed above in GMT is set
			// at the start of that day in that calendar's time zone.
			final GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			gmt.setTimeInMillis(epochMs);
			c.clear();
			c.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH));
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			epochMs = c.getTimeInMillis();
		}
		return ValueFactory.fromMillis(epochMs);
	}

	/**
	 * Converts a date from internal form to its string representation for
	 * conversion to text
	 * 
	 * @param timestamp
	 *            the internal form of the date
	 * @param column
	 *            metadata describing the column into which the value will be
	 *            deposited
	 * @param context
	 *            generic request context describing the access request
	 * @throws PhoenixException
	 *             if the data value is not valid for the column's type settings
	 */
	@Override
	public String toText(TimestampValue timestamp, TypedColumn column,
			RequestContext context) throws PhoenixException {
		// Uses the date/time formatter, so the text includes the time of day, unlike toSqlLiteral.
		return formatTimestamp(timestamp);
	}

	@Override
	public String formatValue(TimestampValue timestamp, TypedColumn column,
			RequestContext context) throws PhoenixException {
		// Compared by reference against the mode constants, like the formatting checks in parse.
		final String protocol = column.getTypeInfo().getProtocolVersion();
		if (timestamp == null) {
			if (protocol == ColumnMetadata.ODATA2_MODE
					|| protocol == ColumnMetadata.ODATA4_MODE) {
				// A missing value becomes the keyword null for OData protocols and an empty string
				// otherwise.
				return "null";
			}
			return "";
		}
		if (protocol == ColumnMetadata.ODATA2_MODE) {
			// OData2 wraps the date in a typed literal, e.g. date'2020-01-31'.
			return "date'" + formatDate(timestamp) + '\'';
		}
		return formatDate(timestamp);
	}

	/**
	 * Converts a date from internal form to its string representation for
	 * display.
	 * 
	 * @param timestamp
	 *            the internal form of the date
	 * @param column
	 *            metadata describing the column into which the value will be
	 *            deposited
	 * @param context
	 *            generic request context describing the access request
	 * @throws PhoenixException
	 *             if the data value is not valid for the column's type settings
	 */
	@Override
	public String toLiteral(TimestampValue timestamp,
			TypedColumn column, RequestContext context)
			throws PhoenixException {
		return ValueFormatter.formatTimestamp(timestamp);
	}

	/**
	 * Performs the lowest-level formatting of a timestamp value as an ISO
	 * date.
	 *
	 * @param value
	 *            the timestamp value
	 * @return a string containing the formatted date
	 */
	private static String formatDate(TimestampValue value) {
		// Sub-second nanos are dropped; a date needs only whole seconds. DATE_FORMAT has no zone
		// set, so the day shown follows the JVM default zone.
		final Date date = new Date(value.getEpochSeconds() * 1000L);
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * Performs the lowest-level formatting of a timestamp value as
	 * date/time text.
	 * 
	 * @param value
	 *            the timestamp value
	 * @return a string containing the formatted date/time
	 */
	private static String formatTimestamp(Object value) {
		final long millis = ValueAccess.toMillis((TimestampValue) value);
		final Connection2 conn = Connection2.current();
		final GregorianCalendar cal = conn.getCalendar();
		// The buffer belongs to the connection; locking it keeps concurrent users of the same
		// connection from overwriting each other's output.
		final char[] buf = conn.getCharBuffer(30);
		synchronized (buf) {
			return DateTimeParser.formatTimestampMillis(millis, cal, buf);
		}
	}

}
