/*
 * Renders decimals, booleans, binary data, dates, numbers, strings, times and timestamps as
 * display text, and every public method returns the text "null" for a null input. Dates and
 * timestamps share two static SimpleDateFormat instances. That class is not thread-safe, so each
 * use locks its instance. Times and timestamps are built from pieces: the clock part first, then
 * an optional nanosecond fraction, then an optional zone offset. Strings are escaped only when
 * they hold a non-printable or non-ASCII character or a backslash. Binary data is shown as its
 * length, a hex prefix and hex digits.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Format values to text.
 *
 */
public class ValueFormatter {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	public static String formatDecimal(BigDecimal value) {
		return value == null ? "null" : value.toPlainString();
	}

	public static String formatBoolean(Boolean value) {
		return value == null ? "null" : value.toString();
	}

	public static String formatBinary(BinaryData value) {
		// A limit of 0 shows every byte.
		return formatBinaryLimit(value, 0);
	}

	/**
	 * Format limited number of bytes in to a printable string.
	 */
	public static String formatBinaryLimit(BinaryData value, int limit) {
		if (value == null) {
			return "null";
		}
		// Single-bit values print as a bare "0" or "1", taken from the first byte, with no length
		// or hex prefix.
		if (value.isSingleBit()) {
			return value.getBytes()[0] == 0 ? "0" : "1";
		}
		if (limit <= 0) {
			limit = value.getBytes().length;
		}
		return hexPreview(value, limit);
	}

	public static String formatDate(Date value) {
		if (value == null) {
			return "null";
		}
		synchronized (dateFormat) {
			return dateFormat.format(value);
		}
	}

	public static String formatDouble(Double value) {
		return value == null ? "null" : value.toString();
	}

	public static String formatInteger(Integer value) {
		return value == null ? "null" : value.toString();
	}

	public static String formatLong(Long value) {
		return value == null ? "null" : value.toString();
	}

	public static String formatString(String value) {
		// A limit of -1 falls into the no-limit branch of formatStringLimit.
		return formatStringLimit(value, -1);
	}

	/**
	 * Format limited number of characters in to a printable string.
	 */
	public static String formatStringLimit(String value, int limit) {
		if (value == null) {
			return "null";
		}
		if (limit <= 0) {
			limit = value.length();
		}
		// Fast path: if every character lies in 0x20..0x7E and none is a backslash, the text is
		// returned as it is, or cut to the limit.
		if (!needsEscape(value)) {
			if (value.length() <= limit) {
				return value;
			}
			// No escaping needed, just truncate
			return value.substring(0, limit);
		}
		// Escape non-printable characters
		StringBuilder sb = new StringBuilder();
		// The limit counts source characters, not output characters, so escapes can make the
		// result longer; for example a single newline becomes two characters.
		appendEscaped(sb, value, Math.min(limit, value.length()));
		return sb.toString();
	}

	public static String formatTime(TimeValue value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		appendTime(sb, value.getSecondOfDay());
		appendNanos(sb, value.getNanos());
		appendZoneOffset(sb, value.getZoneOffset());
		return sb.toString();
	}

	public static String formatTimestamp(TimestampValue value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		// Epoch seconds are scaled to milliseconds, and the clock text comes from SimpleDateFormat
		// in the JVM default time zone; the fraction and the offset are added separately below.
		Date date = new Date(value.getEpochSeconds() * 1000L);
		synchronized (timestampFormat) {
			sb.append(timestampFormat.format(date));
		}
		appendNanos(sb, value.getNanos());
		appendZoneOffset(sb, value.getZoneOffset());
		return sb.toString();
	}

	private static boolean needsEscape(String value) {
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Backslash also forces the escaping path, because appendEscaped writes it doubled.
			if (ch < 0x20 || ch >= 0x7F || ch == '\\') {
				return true;
			}
		}
		return false;
	}

	private static StringBuilder appendEscaped(StringBuilder sb, String value,
			int limit) {
		// Escape non-printable characters
		for (int i = 0; i < limit; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				// Any other control or non-ASCII character is written as a backslash, the letter u
				// and the four lowercase hex nibbles of its 16-bit value, high nibble first; for
				// example 0x1F gives the digits 001f.
				if (ch < 0x20 || ch >= 0x7F) {
					// Convert non-printable characters to a four digit hex escape
					sb.append("\\u");
					sb.append("0123456789abcdef".charAt((ch >> 12) & 0x0F));
					sb.append("0123456789abcdef".charAt((ch >> 8) & 0x0F));
					sb.append("0123456789abcdef".charAt((ch >> 4) & 0x0F));
					sb.append("0123456789abcdef".charAt(ch & 0x0F));
				} else {
					sb.append(ch);
				}
				break;
			}
		}
		return sb;
	}

	/**
	 * Format as "length|0x" followed by hex digits, padded with dots.
	 */
	private static String hexPreview(BinaryData value, int limit) {
		final byte[] data = value.getBytes();
		String length = Integer.toString(data.length);
		int count = Math.min(data.length, limit);
		// The array holds the length digits, 3 characters for "|0x", 2 per byte shown, and 3 extra
		// dots when the data is cut. For example, 5 bytes with limit 2 give 1 + 6 + 4 = 11
		// characters, such as "5|0xabcd...".
		char[] result = new char[2 * count
				+ (data.length > limit ? 6 : 3) + length.length()];
		int idx = 0;
		for (int i = 0; i < length.length(); i++) {
			result[idx++] = length.charAt(i);
		}
		result[idx++] = '|';
		result[idx++] = '0';
		result[idx++] = 'x';
		for (int i = 0; i < count; i++) {
			// Masking promotes the byte to int without sign extension, so a negative byte such as
			// -1 yields "ff".
			result[idx++] = "0123456789abcdef".charAt((data[i] & 0xF0) >> 4);
			result[idx++] = "0123456789abcdef".charAt(data[i] & 0x0F);
		}
		// Trailing dots appear only when the data is truncated; otherwise idx already equals the
		// array length.
		while (idx < result.length) {
			result[idx++] = '.';
		}
		return new String(result);
	}

	private static void appendTime(StringBuilder sb, int time) {
		// Negative input is printed as a leading '-' with the magnitude split into hours, minutes
		// and seconds, e.g. -3661 gives "-01:01:01".
		boolean neg = time < 0;
		if (neg) {
			time = -time;
		}
		// Hours do not wrap at 24: 90000 gives "25:00:00", and 45296 gives "12:34:56".
		int seconds = time % 60;
		time = (time - seconds) / 60;
		int minutes = time % 60;
		time = (time - minutes) / 60;
		int hours = time;
		if (neg) {
			sb.append('-');
		}
		if (hours < 10) {
			sb.append('0');
		}
		// The hours separator is ':', so the output reads HH:mm:ss.
		sb.append(hours).append(':');
		if (minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes).append(':');
		if (seconds < 10) {
			sb.append('0');
		}
		sb.append(seconds);
	}

	private static void appendNanos(StringBuilder sb, int nanos) {
		// A zero value adds no fraction. Other values are zero-padded to nine digits, so 5000
		// gives ".000005000". The pad string holds eight zeros, so this expects nanos from 1 to
		// 999999999.
		if (nanos > 0) {
			sb.append('.');
			String str = Integer.toString(nanos);
			sb.append("00000000", 0, 9 - str.length()).append(str);
		}
	}

	/**
	 * Append time zone offset in +/- HH:mm:ss format. Seconds is omitted if it
	 * is zero.
	 */
	private static void appendZoneOffset(StringBuilder sb, int timeZoneOffset) {
		// Have offset?
		if (timeZoneOffset == 0) {
			// A zero offset appends nothing, so UTC values have no suffix.
			return;
		}
		// Sign
		if (timeZoneOffset > 0) {
			sb.append('+');
		} else {
			sb.append('-');
			timeZoneOffset = -timeZoneOffset;
		}
		// Format: HH:MM:ss
		int seconds = timeZoneOffset % 60;
		int totalMinutes = (timeZoneOffset - seconds) / 60;
		int minutes = totalMinutes % 60;
		int hours = (totalMinutes - minutes) / 60;
		if (hours < 10) {
			sb.append('0');
		}
		sb.append(hours).append(':');
		if (minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes);
		if (seconds > 0) {
			sb.append(':');
			if (seconds < 10) {
				sb.append('0');
			}
			sb.append(seconds);
		}
	}

}
