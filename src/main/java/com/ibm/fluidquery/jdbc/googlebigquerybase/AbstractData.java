package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;

import java.sql.SQLException;

/**
 * Value holder created without a connection (the connection is set afterwards by
 * AbstractConnectionImpl.createDataInstance), with the decoding of hex-encoded binary text.
 */
public abstract class AbstractData extends BaseData {

	private static String footprint = "$Revision$";

	/**
	 * Bytes of hex text (two digits a byte, as ByteArrays.bytesToEncodedString writes them).
	 * Malformed text fails with error 6024 when a factory is given, otherwise with an
	 * SQLException of state HY000.
	 */
	public static byte[] encodedStringToBytes(String hex, BaseConverter converter, BaseExceptions exceptions)
			throws SQLException {
		String text = hex.trim();
		if (text.length() % 2 != 0)
			throw badHex(exceptions);
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(text.charAt(2 * i), 16);
			int low = Character.digit(text.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw badHex(exceptions);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	private static SQLException badHex(BaseExceptions exceptions) {
		return exceptions != null ? exceptions.createException(6024)
			: new SQLException("Invalid hex data.", "HY000");
	}
}
