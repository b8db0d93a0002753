/*
 * Turns a range of a char array, or of a UTF-16 byte array, into a number, a timestamp or raw
 * bytes. Each array overload decodes its range to a trimmed String and passes it to the String
 * parser of the same kind. Integer widths narrower than long are checked against a min/max range
 * before the cast. Every parse or range failure becomes the same SQLException, which carries the
 * offending text. The class holds no state, and hasHexPrefix and hasByteOrderMark let a caller
 * find a leading marker before it converts or copies the rest.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Conversions of the column values that bulk load reads from CSV files (CsvColumnData) as
 * characters, or as UTF-16 bytes (MultiSourceColumn), to the Java types. Text that is not a
 * value of the type fails with SQL state 22018.
 */
final class BinaryConverter {

	private static String footprint = "$Revision$";

	private BinaryConverter() {
	}

	private static String text(char[] chars, int offset, int length) {
		// String.trim drops leading and trailing characters up to U+0020, so a padded field such
		// as " 42 " parses as 42.
		return new String(chars, offset, length).trim();
	}

	private static String text(byte[] bytes, int offset, int length) {
		// StandardCharsets.UTF_16 reads a leading byte order mark if one is present and assumes
		// big-endian otherwise, and the mark is not part of the result.
		return new String(bytes, offset, length, StandardCharsets.UTF_16).trim();
	}

	private static SQLException badValue(String value) {
		return new SQLException("Invalid character value for cast: " + value, "22018");
	}

	/** True if the hex text starts with 0x (its first byte's worth is the prefix). */
	static boolean hasHexPrefix(char[] chars, int offset, int length) {
		return length >= 2 && chars[offset] == '0' && (chars[offset + 1] == 'x' || chars[offset + 1] == 'X');
	}

	static void hexToBytes(char[] chars, int offset, int length, byte[] destination, int shift) throws SQLException {
		// Reads two hex digits per byte, so an odd final digit is not converted; for example
		// "0A1f" with shift 0 fills destination[0]=0x0A and destination[1]=0x1F. The caller must
		// skip any 0x prefix first, because x is not a hex digit and would fail here.
		for (int i = 0; i + 1 < length; i += 2) {
			int high = Character.digit(chars[offset + i], 16);
			int low = Character.digit(chars[offset + i + 1], 16);
			if (high < 0 || low < 0)
				throw badValue(new String(chars, offset, length));
			destination[shift + i / 2] = (byte) ((high << 4) | low);
		}
	}

	/** True if the UTF-16 bytes start with the big-endian byte order mark. */
	static boolean hasByteOrderMark(byte[] bytes, int offset, int length) {
		return length >= 2 && bytes[offset] == (byte) 0xFE && bytes[offset + 1] == (byte) 0xFF;
	}

	static void copyBytes(byte[] bytes, int offset, int length, byte[] destination, int shift) {
		// Bounds are left to System.arraycopy, which throws IndexOutOfBoundsException rather than
		// an SQLException.
		System.arraycopy(bytes, offset, destination, shift, length);
	}

	static BigDecimal toBigDecimal(String value) throws SQLException {
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw badValue(value);
		}
	}

	static long toLong(String value, long min, long max) throws SQLException {
		try {
			long result = Long.parseLong(value);
			// The range is checked on the long before any narrowing cast, so "300" fails for
			// toByte instead of wrapping.
			if (result < min || result > max)
				throw badValue(value);
			return result;
		} catch (NumberFormatException e) {
			throw badValue(value);
		}
	}

	static double toDouble(String value) throws SQLException {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw badValue(value);
		}
	}

	static TimestampValue toTimestampValue(String value) throws SQLException {
		return TimestampValue.parseTimestamp(value);
	}

	static BigDecimal toBigDecimal(char[] c, int o, int l) throws SQLException { return toBigDecimal(text(c, o, l)); }
	static double toDouble(char[] c, int o, int l) throws SQLException { return toDouble(text(c, o, l)); }
	/**
	 * Parsing goes through double and is narrowed afterwards, so text beyond the float range
	 * becomes an infinity rather than an error.
	 */
	static float toFloat(char[] c, int o, int l) throws SQLException { return (float) toDouble(text(c, o, l)); }
	static long toLong(char[] c, int o, int l) throws SQLException { return toLong(text(c, o, l), Long.MIN_VALUE, Long.MAX_VALUE); }
	static long toUnsignedLong(char[] c, int o, int l) throws SQLException { return toUnsignedLong(text(c, o, l)); }
	static int toInt(char[] c, int o, int l) throws SQLException { return (int) toLong(text(c, o, l), Integer.MIN_VALUE, Integer.MAX_VALUE); }
	/**
	 * Unsigned widths accept 0 up to the unsigned maximum and keep the bit pattern in the signed
	 * type: "4294967295" returns -1 here, and "65535" returns -1 from toUnsignedShort.
	 */
	static int toUnsignedInt(char[] c, int o, int l) throws SQLException { return (int) toLong(text(c, o, l), 0, 0xFFFFFFFFL); }
	static short toShort(char[] c, int o, int l) throws SQLException { return (short) toLong(text(c, o, l), Short.MIN_VALUE, Short.MAX_VALUE); }
	static short toUnsignedShort(char[] c, int o, int l) throws SQLException { return (short) toLong(text(c, o, l), 0, 0xFFFF); }
	/**
	 * Accepts 0 to 255 instead of the signed range used by toByte, so "200" comes back as (byte)
	 * -56.
	 */
	static byte toTinyInt(char[] c, int o, int l) throws SQLException { return (byte) toLong(text(c, o, l), 0, 0xFF); }
	static byte toByte(char[] c, int o, int l) throws SQLException { return (byte) toLong(text(c, o, l), Byte.MIN_VALUE, Byte.MAX_VALUE); }
	static TimestampValue toTimestampValue(char[] c, int o, int l) throws SQLException { return toTimestampValue(text(c, o, l)); }

	static BigDecimal toBigDecimal(byte[] b, int o, int l) throws SQLException { return toBigDecimal(text(b, o, l)); }
	static double toDouble(byte[] b, int o, int l) throws SQLException { return toDouble(text(b, o, l)); }
	static float toFloat(byte[] b, int o, int l) throws SQLException { return (float) toDouble(text(b, o, l)); }
	static long toLong(byte[] b, int o, int l) throws SQLException { return toLong(text(b, o, l), Long.MIN_VALUE, Long.MAX_VALUE); }
	static long toUnsignedLong(byte[] b, int o, int l) throws SQLException { return toUnsignedLong(text(b, o, l)); }
	static int toInt(byte[] b, int o, int l) throws SQLException { return (int) toLong(text(b, o, l), Integer.MIN_VALUE, Integer.MAX_VALUE); }
	static int toUnsignedInt(byte[] b, int o, int l) throws SQLException { return (int) toLong(text(b, o, l), 0, 0xFFFFFFFFL); }
	static short toShort(byte[] b, int o, int l) throws SQLException { return (short) toLong(text(b, o, l), Short.MIN_VALUE, Short.MAX_VALUE); }
	static short toUnsignedShort(byte[] b, int o, int l) throws SQLException { return (short) toLong(text(b, o, l), 0, 0xFFFF); }
	static byte toTinyInt(byte[] b, int o, int l) throws SQLException { return (byte) toLong(text(b, o, l), 0, 0xFF); }
	static byte toByte(byte[] b, int o, int l) throws SQLException { return (byte) toLong(text(b, o, l), Byte.MIN_VALUE, Byte.MAX_VALUE); }
	static TimestampValue toTimestamp(byte[] b, int o, int l) throws SQLException { return toTimestampValue(text(b, o, l)); }

	static long toUnsignedLong(String value) throws SQLException {
		try {
			// Accepts 0 to 2^64-1 and rejects a minus sign; values above Long.MAX_VALUE come back
			// negative, so "18446744073709551615" gives -1.
			return Long.parseUnsignedLong(value);
		} catch (NumberFormatException e) {
			throw badValue(value);
		}
	}
}
