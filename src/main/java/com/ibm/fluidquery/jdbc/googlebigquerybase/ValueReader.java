/*
 * Reads back, in order, the values a ValueWriter wrote for one row. Each call consumes the next
 * value, so the calls must mirror the writer's sequence of kinds exactly, or every later value
 * comes out misaligned.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Sequential input of the values of a row written through ValueWriter (BaseData.read).
 */
public interface ValueReader {

	boolean readBoolean() throws SQLException;

	byte readByte() throws SQLException;

	char readChar() throws SQLException;

	void readBytes(byte[] bytes, int offset, int length) throws SQLException;

	int readInt() throws SQLException;

	long readLong() throws SQLException;

	short readShort() throws SQLException;

	String readString() throws SQLException;

	void readChars(char[] chars, int offset, int length) throws SQLException;

	InputStream readBinaryStream() throws SQLException;

	Reader readCharacterStream() throws SQLException;

	/**
	 * The LOB reads return the driver's own holders, matching writeStreamValue and
	 * writeCharStreamValue by type.
	 */
	ClobBase readStreamValue() throws SQLException;

	LobStorage readCharStreamValue() throws SQLException;

	double readDouble() throws SQLException;

	float readFloat() throws SQLException;
}
