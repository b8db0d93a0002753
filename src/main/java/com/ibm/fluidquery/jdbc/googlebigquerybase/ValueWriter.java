/*
 * Offers one method per value kind and has no way to label a value, so the order of calls is the
 * row's layout. ValueReader must read the same kinds back in that same order.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Sequential output of the values of a row, in the form BaseData.write gives them (TempFileRowStore
 * spills rows through it).
 */
public interface ValueWriter {

	void writeShort(short value) throws SQLException;

	void writeInt(int value) throws SQLException;

	void writeLong(long value) throws SQLException;

	void writeByte(byte value) throws SQLException;

	void writeBytes(byte[] bytes, int offset, int length) throws SQLException;

	void writeBoolean(boolean value) throws SQLException;

	void writeChar(char value) throws SQLException;

	void writeString(String value) throws SQLException;

	void writeDouble(double value) throws SQLException;

	void writeFloat(float value) throws SQLException;

	void writeChars(char[] chars, int offset, int length) throws SQLException;

	/**
	 * isLob tells the writer whether the stream is a LOB value rather than plain stream input;
	 * readBinaryStream is the matching read.
	 */
	void writeBinaryStream(InputStream x, boolean isLob) throws SQLException;

	void writeCharStreamValue(LobStorage csb) throws SQLException;

	void writeCharacterStream(Reader x) throws SQLException;

	void writeStreamValue(ClobBase csb) throws SQLException;
}
