/*
 * Implements JDBC ResultSet by forwarding every call to the wrapped result set and writing the
 * call, its arguments and its outcome to a SpyLogger. Methods share one sequence: print a header
 * built from toString plus the method signature, print each argument, call logger.enter, run the
 * delegate call in a try, call logger.leave on both paths, and either print OK with the result or
 * rethrow any Throwable as the SQLException that logger.sqlException builds. Returned streams,
 * readers, LOBs, refs, arrays and generic objects pass through logger.wrap, and metadata through
 * SpyClassUtility.creator, so later calls on them can be logged as well. getStatement returns a
 * supplied or lazily created spy statement. The JDBC 4 methods further down cast the delegate to
 * WrappedResultSet or BigQueryResultSet rather than calling it through the ResultSet interface.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BigQueryResultSet;
import com.ibm.fluidquery.jdbc.googlebigquerybase.SafeCast;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class SpyResultSet implements ResultSet {
	/**
	 * Target of every log line this class writes; it is set only by initialize, and toString is
	 * the only method that does not use it.
	 */
	protected SpyLogger logger;
	/**
	 * The delegate that receives every call. It is public, so code holding the spy can read it and
	 * reach the driver's result set without going through the logging methods.
	 */
	public ResultSet resultSet;
	private static String footprint = "$Revision$";

	/**
	 * Number printed by toString as ResultSet[id]; every header line contains it, so lines from
	 * several result sets in one log can be told apart.
	 */
	private int id;

	/**
	 * True once statement holds the final answer for getStatement, whether it came from the
	 * four-argument initialize or from a lazy lookup; it stays true even when that answer is null.
	 */
	private boolean statementLoaded;
	/**
	 * Spy statement handed out by getStatement; null until supplied at construction or created
	 * from the delegate's own statement.
	 */
	private SpyStatement statement;
	/**
	 * Connection spy passed to SpyClassUtility.creator.createStatement when getStatement wraps the
	 * delegate's statement.
	 */
	private SpyConnection connection;

	/**
	 * Counter shared by all instances; each initialize call pre-increments it, so the first spy
	 * gets id 1, the second id 2, and so on.
	 */
	private static int instanceCounter = 0;

	/**
	 * Leaves every field unset, so initialize must be called before any logging method; until then
	 * logger is null and the first logged call throws NullPointerException.
	 */
	public SpyResultSet() {
	}

	/**
	 * Builds a spy with no known statement, so the first getStatement call will ask the delegate
	 * for one and wrap it.
	 */
	public SpyResultSet(ResultSet resultSet, SpyLogger spyLogger,SpyConnection connection) throws SQLException
	{
		initialize(resultSet, spyLogger,connection);
	}

	/**
	 * Stores delegate, logger and connection and takes a new id. It does not touch statement or
	 * statementLoaded, so calling it again on a used instance keeps any statement already loaded
	 * but gives the object a fresh id.
	 */
	public void initialize(ResultSet resultSet, SpyLogger spyLogger, SpyConnection connection)
			throws SQLException
	{
		this.resultSet = resultSet;
		this.connection = connection;
		this.logger = spyLogger;

		// Pre-increment, so with the counter at 4 this instance gets 5 and the counter is left at
		// 5.
		this.id = ++instanceCounter;
	}

	/**
	 * Package-private constructor for when the creating spy statement is already known, so
	 * getStatement can return it without querying the delegate.
	 */
	SpyResultSet(SpyStatement statement, ResultSet resultSet, SpyLogger spyLogger,SpyConnection connection)
			throws SQLException
	{
		initialize(statement, resultSet, spyLogger,connection);
	}

	/**
	 * Runs the three-argument initialize first, which sets the id, and only then records the
	 * statement.
	 */
	void initialize(SpyStatement statement, ResultSet resultSet, SpyLogger spyLogger,
			SpyConnection connection) throws SQLException
	{
		initialize(resultSet, spyLogger,connection);
		this.statement = statement;
		// Marks the statement as known even when the argument is null; getStatement then returns
		// null instead of asking the delegate.
		this.statementLoaded = true;
	}

	/**
	 * Moves the delegate's cursor and logs the boolean it returns, false meaning there is no
	 * further row.
	 */
	@Override
	public final boolean next() throws SQLException {
		boolean rc;
		// The header is printed before enter and the result after leave, so both sit outside the
		// bracket that enter and leave form around the delegate call; the leading newline starts
		// each call on a fresh line.
		String sql = "\n" + this + ".next()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.next();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Closes only the delegate; the statement and connection spies referenced here are left alone,
	 * and the spy keeps its fields after closing.
	 */
	@Override
	public final void close() throws SQLException {
		String sql = "\n" + this + ".close()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.close();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Answers for the last column read on the delegate; since every getter here reads through the
	 * same delegate, that is the last value fetched through this spy or directly.
	 */
	@Override
	public final boolean wasNull() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".wasNull()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.wasNull();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the column index and the returned text as is; a SQL NULL appears in the log as OK
	 * (null).
	 */
	@Override
	public final String getString(int i) throws SQLException {
		String s;
		String sql = "\n" + this + ".getString(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			s = resultSet.getString(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + s + ')');
		return s;
	}

	/**
	 * Forwards the index and returns the delegate's int unchanged; a SQL NULL comes back as 0
	 * under the JDBC contract, so only a following wasNull call distinguishes it.
	 */
	@Override
	public final int getInt(int i) throws SQLException {
		int rc;
		String sql = "\n" + this + ".getInt(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getInt(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The double is only turned into text for the log line; the value returned is exactly the
	 * delegate's.
	 */
	@Override
	public final double getDouble(int i) throws SQLException {
		double rc;
		String sql = "\n" + this + ".getDouble(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getDouble(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The array is shown through logger.bytesToString, and the caller gets the same array
	 * reference the delegate returned.
	 */
	@Override
	public final byte[] getBytes(int i) throws SQLException {
		byte[] dbytes;
		String sql = "\n" + this + ".getBytes(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			dbytes = resultSet.getBytes(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + logger.bytesToString(dbytes) + ')');
		return dbytes;
	}

	/**
	 * Logs and returns the delegate's boolean for the column index.
	 */
	@Override
	public final boolean getBoolean(int i) throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".getBoolean(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getBoolean(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's byte for the column index.
	 */
	@Override
	public final byte getByte(int i) throws SQLException {
		byte rc;
		String sql = "\n" + this + ".getByte(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getByte(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's short for the column index.
	 */
	@Override
	public final short getShort(int i) throws SQLException {
		short rc;
		String sql = "\n" + this + ".getShort(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getShort(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's long for the column index.
	 */
	@Override
	public final long getLong(int i) throws SQLException {
		long rc;
		String sql = "\n" + this + ".getLong(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getLong(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's float; no widening or rounding happens here.
	 */
	@Override
	public final float getFloat(int i) throws SQLException {
		float rc;
		String sql = "\n" + this + ".getFloat(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getFloat(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Form of getBigDecimal that takes a scale; the index and the scale are both logged and passed
	 * on unchanged.
	 */
	@Override
	public final BigDecimal getBigDecimal(int i, int j) throws SQLException {
		BigDecimal rc;
		String sql = "\n" + this + ".getBigDecimal(int columnIndex, int scale)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("scale = " + j);
		logger.enter();

		try {
			rc = resultSet.getBigDecimal(i, j);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the date through its toString; no time zone adjustment happens in this class.
	 */
	@Override
	public final Date getDate(int i) throws SQLException {
		Date rc;
		String sql = "\n" + this + ".getDate(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getDate(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's Time for the column index.
	 */
	@Override
	public final Time getTime(int i) throws SQLException {
		Time rc;
		String sql = "\n" + this + ".getTime(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getTime(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's Timestamp for the column index.
	 */
	@Override
	public final Timestamp getTimestamp(int i) throws SQLException {
		Timestamp rc;
		String sql = "\n" + this + ".getTimestamp(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getTimestamp(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The stream is passed to logger.wrap after leave, so the caller may receive a logging wrapper
	 * rather than the driver's stream; the cast relies on wrap returning an InputStream for an
	 * InputStream argument.
	 */
	@Override
	public final InputStream getAsciiStream(int i) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getAsciiStream(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getAsciiStream(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		InputStream spystream = (InputStream)logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * Unlike the other stream getters, this one checks logger.wrapStreams itself and builds a
	 * SpyInputStream directly; a null stream is returned as null.
	 */
	@Override
	public final InputStream getUnicodeStream(int i) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getUnicodeStream(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getUnicodeStream(i);
			// Wrapping happens inside the try, so an error while building the SpyInputStream is
			// logged and converted the same way as a driver error.
			if (logger.wrapStreams && rc != null)
			{
				rc = new SpyInputStream(rc, logger);
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');

		return rc;
	}

	/**
	 * Same wrapping as getAsciiStream: the log line shows the object the caller receives, which is
	 * the wrapped stream when logger.wrap replaces it.
	 */
	@Override
	public final InputStream getBinaryStream(int i) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getBinaryStream(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getBinaryStream(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		InputStream spystream = (InputStream)logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * The value goes through logger.wrap, which decides whether to replace it; the OK line shows
	 * what the caller gets, not necessarily the raw driver object.
	 */
	@Override
	public final Object getObject(int i) throws SQLException {
		Object rc;
		String sql = "\n" + this + ".getObject(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getObject(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Object spystream = logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * Column-label variant: the label is logged exactly as passed, and matching it to a column is
	 * left to the delegate.
	 */
	@Override
	public final String getString(String s) throws SQLException {
		String s1;
		String sql = "\n" + this + ".getString(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			s1 = resultSet.getString(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + s1 + ')');
		return s1;
	}

	/**
	 * Logs and returns the delegate's boolean for the column label.
	 */
	@Override
	public final boolean getBoolean(String s) throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".getBoolean(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getBoolean(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's byte for the column label.
	 */
	@Override
	public final byte getByte(String s) throws SQLException {
		byte rc;
		String sql = "\n" + this + ".getByte(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getByte(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's short for the column label.
	 */
	@Override
	public final short getShort(String s) throws SQLException {
		short rc;
		String sql = "\n" + this + ".getShort(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getShort(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's int for the column label; SQL NULL yields 0 as with the
	 * index form.
	 */
	@Override
	public final int getInt(String s) throws SQLException {
		int rc;
		String sql = "\n" + this + ".getInt(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getInt(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's long for the column label.
	 */
	@Override
	public final long getLong(String s) throws SQLException {
		long rc;
		String sql = "\n" + this + ".getLong(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getLong(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's float for the column label.
	 */
	@Override
	public final float getFloat(String s) throws SQLException {
		float rc;
		String sql = "\n" + this + ".getFloat(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getFloat(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's double for the column label.
	 */
	@Override
	public final double getDouble(String s) throws SQLException {
		double rc;
		String sql = "\n" + this + ".getDouble(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getDouble(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of the scaled getBigDecimal; label and scale are logged before the delegate is
	 * called.
	 */
	@Override
	public final BigDecimal getBigDecimal(String s, int i) throws SQLException {
		BigDecimal rc;
		String sql = "\n" + this + ".getBigDecimal(String columnName, int scale)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("scale = " + i);
		logger.enter();

		try {
			rc = resultSet.getBigDecimal(s, i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Like the index form, the bytes are shown through logger.bytesToString and the delegate's
	 * array is returned as is.
	 */
	@Override
	public final byte[] getBytes(String s) throws SQLException {
		byte[] rc;
		String sql = "\n" + this + ".getBytes(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getBytes(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + logger.bytesToString(rc) + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's Date for the column label.
	 */
	@Override
	public final Date getDate(String s) throws SQLException {
		Date rc;
		String sql = "\n" + this + ".getDate(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getDate(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's Time for the column label.
	 */
	@Override
	public final Time getTime(String s) throws SQLException {
		Time rc;
		String sql = "\n" + this + ".getTime(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getTime(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns the delegate's Timestamp for the column label.
	 */
	@Override
	public final Timestamp getTimestamp(String s) throws SQLException {
		Timestamp rc;
		String sql = "\n" + this + ".getTimestamp(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getTimestamp(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of getAsciiStream; the result passes through logger.wrap after leave.
	 */
	@Override
	public final InputStream getAsciiStream(String s) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getAsciiStream(int columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getAsciiStream(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		InputStream spystream = (InputStream)logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * Label form of getUnicodeStream; wrapping again depends on logger.wrapStreams and a non-null
	 * stream.
	 */
	@Override
	public final InputStream getUnicodeStream(String s) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getUnicodeStream(int columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getUnicodeStream(s);
			if (logger.wrapStreams && rc != null)
			{
				rc = new SpyInputStream(rc, logger);
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of getBinaryStream; the result passes through logger.wrap after leave.
	 */
	@Override
	public final InputStream getBinaryStream(String s) throws SQLException {
		InputStream rc;
		String sql = "\n" + this + ".getBinaryStream(int columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getBinaryStream(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		InputStream spystream = (InputStream)logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * The warning chain is logged by logger.logWarnings after leave, and the same chain object,
	 * possibly null, is returned.
	 */
	@Override
	public final SQLWarning getWarnings() throws SQLException {
		SQLWarning rc;
		String sql = "\n" + this + ".getWarnings()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getWarnings();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		// Warnings are logged before OK, so in the log they appear between the call header and its
		// OK line.
		logger.logWarnings(rc);
		logger.println("OK");
		return rc;
	}

	/**
	 * Clears warnings on the delegate only; later getWarnings calls read from the same delegate,
	 * so they see the cleared state.
	 */
	@Override
	public final void clearWarnings() throws SQLException {
		String sql = "\n" + this + ".clearWarnings()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.clearWarnings();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and returns the delegate's cursor name unchanged.
	 */
	@Override
	public final String getCursorName() throws SQLException {
		String cursorName;
		String sql = "\n" + this + ".getCursorName()";
		logger.println(sql);
		logger.enter();

		try {
			cursorName = resultSet.getCursorName();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + cursorName + ')');
		return cursorName;
	}

	/**
	 * The driver's metadata is wrapped by SpyClassUtility.creator using this spy's logger, so
	 * calls on the metadata are logged as well; a new wrapper is built on every call.
	 */
	@Override
	public final ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData result;
		String sql = "\n" + this + ".getMetaData()";
		logger.println(sql);
		logger.enter();

		try {
			result = resultSet.getMetaData();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		// The wrapper is built after leave and outside the try, so an exception from the creator
		// is not passed through logger.sqlException.
		SpyResultSetMetaData spyResult = SpyClassUtility.creator.createResultSetMetaData(result, logger);
		logger.println("OK (" + spyResult + ')');
		return spyResult;
	}

	/**
	 * Label form of getObject; the value passes through logger.wrap before it is logged and
	 * returned.
	 */
	@Override
	public final Object getObject(String s) throws SQLException {
		Object rc;
		String sql = "\n" + this + ".getObject(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getObject(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Object spystream = logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * Returns the delegate's 1-based column number for the label unchanged.
	 */
	@Override
	public final int findColumn(String s) throws SQLException {
		int rc;
		String sql = "\n" + this + ".findColumn(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.findColumn(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The reader passes through logger.wrap after leave and is cast back to Reader, so reads on it
	 * may be logged.
	 */
	@Override
	public final Reader getCharacterStream(int i) throws SQLException {
		Reader rc;
		String sql = "\n" + this + ".getCharacterStream(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getCharacterStream(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Reader spyreader = (Reader)logger.wrap(rc);
		logger.println("OK (" + spyreader + ')');
		return spyreader;
	}

	/**
	 * Label form of getCharacterStream with the same wrapping.
	 */
	@Override
	public final Reader getCharacterStream(String s) throws SQLException {
		Reader rc;
		String sql = "\n" + this + ".getCharacterStream(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getCharacterStream(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Reader spyreader = (Reader)logger.wrap(rc);
		logger.println("OK (" + spyreader + ')');
		return spyreader;
	}

	/**
	 * Unscaled form; the BigDecimal is logged through its toString and returned unchanged.
	 */
	@Override
	public final BigDecimal getBigDecimal(int i) throws SQLException {
		BigDecimal rc;
		String sql = "\n" + this + ".getBigDecimal(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			rc = resultSet.getBigDecimal(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of the unscaled getBigDecimal.
	 */
	@Override
	public final BigDecimal getBigDecimal(String s) throws SQLException {
		BigDecimal rc;
		String sql = "\n" + this + ".getBigDecimal(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			rc = resultSet.getBigDecimal(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Cursor-position query; the boolean is logged and returned unchanged, and the cursor does not
	 * move.
	 */
	@Override
	public final boolean isBeforeFirst() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".isBeforeFirst()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.isBeforeFirst();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns whether the delegate's cursor is after the last row.
	 */
	@Override
	public final boolean isAfterLast() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".isAfterLast()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.isAfterLast();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns whether the delegate's cursor is on the first row.
	 */
	@Override
	public final boolean isFirst() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".isFirst()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.isFirst();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns whether the delegate's cursor is on the last row.
	 */
	@Override
	public final boolean isLast() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".isLast()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.isLast();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Moves the delegate's cursor; OK is written only after the delegate call returns normally.
	 */
	@Override
	public final void beforeFirst() throws SQLException {
		String sql = "\n" + this + ".beforeFirst()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.beforeFirst();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Moves the delegate's cursor past the last row; OK is written only on success.
	 */
	@Override
	public final void afterLast() throws SQLException {
		String sql = "\n" + this + ".afterLast()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.afterLast();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs whether a first row exists after moving the delegate's cursor to it.
	 */
	@Override
	public final boolean first() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".first()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.first();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs whether a last row exists after moving the delegate's cursor to it.
	 */
	@Override
	public final boolean last() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".last()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.last();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Returns the delegate's row number, which under JDBC is 0 when there is no current row.
	 */
	@Override
	public final int getRow() throws SQLException {
		int rc;
		String sql = "\n" + this + ".getRow()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The row number is logged exactly as given; under JDBC a negative value counts back from the
	 * end, so -1 addresses the last row.
	 */
	@Override
	public final boolean absolute(int i) throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".absolute(int row)";
		logger.println(sql);
		logger.println("row = " + i);
		logger.enter();

		try {
			rc = resultSet.absolute(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Relative move by the logged count; the count is not checked here, so 0 or negative values go
	 * straight to the delegate.
	 */
	@Override
	public final boolean relative(int i) throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".relative(int rows)";
		logger.println(sql);
		logger.println("rows = " + i);
		logger.enter();

		try {
			rc = resultSet.relative(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Moves the delegate's cursor back one row and logs whether it landed on a row.
	 */
	@Override
	public final boolean previous() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".previous()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.previous();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The direction is logged as a raw int, for example 1000 for ResultSet.FETCH_FORWARD, not as a
	 * constant name.
	 */
	@Override
	public final void setFetchDirection(int i) throws SQLException {
		String sql = "\n" + this + ".setFetchDirection(int direction)";
		logger.println(sql);
		logger.println("direction = " + i);
		logger.enter();

		try {
			resultSet.setFetchDirection(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and returns the delegate's fetch direction as a raw int.
	 */
	@Override
	public final int getFetchDirection() throws SQLException {
		int rc;
		String sql = "\n" + this + ".getFetchDirection()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getFetchDirection();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The hint is forwarded unchanged; whether a given size is accepted is up to the delegate.
	 */
	@Override
	public final void setFetchSize(int i) throws SQLException {
		String sql = "\n" + this + ".setFetchSize(int rows)";
		logger.println(sql);
		logger.println("rows = " + i);
		logger.enter();

		try {
			resultSet.setFetchSize(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and returns the delegate's fetch size.
	 */
	@Override
	public final int getFetchSize() throws SQLException {
		int rc;
		String sql = "\n" + this + ".getFetchSize()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getFetchSize();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the type as a raw int, for example 1003 for ResultSet.TYPE_FORWARD_ONLY.
	 */
	@Override
	public final int getType() throws SQLException {
		int rc;
		String sql = "\n" + this + ".getType()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getType();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the concurrency as a raw int, for example 1007 for ResultSet.CONCUR_READ_ONLY.
	 */
	@Override
	public final int getConcurrency() throws SQLException {
		int rc;
		String sql = "\n" + this + ".getConcurrency()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.getConcurrency();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Row-state query forwarded to the delegate; the boolean is logged and returned.
	 */
	@Override
	public final boolean rowUpdated() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".rowUpdated()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.rowUpdated();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns whether the delegate reports the current row as inserted.
	 */
	@Override
	public final boolean rowInserted() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".rowInserted()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.rowInserted();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs and returns whether the delegate reports the current row as deleted.
	 */
	@Override
	public final boolean rowDeleted() throws SQLException {
		boolean rc;
		String sql = "\n" + this + ".rowDeleted()";
		logger.println(sql);
		logger.enter();

		try {
			rc = resultSet.rowDeleted();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Update setter by index; only the index is logged since there is no value argument.
	 */
	@Override
	public final void updateNull(int i) throws SQLException {
		String sql = "\n" + this + ".updateNull(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			resultSet.updateNull(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The new value is logged as x before forwarding; no check is made here, so a bad index fails
	 * in the delegate and is logged as an exception.
	 */
	@Override
	public final void updateBoolean(int i, boolean flag) throws SQLException {
		String sql = "\n" + this + ".updateBoolean(int columnIndex, boolean x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + flag);
		logger.enter();

		try {
			resultSet.updateBoolean(i, flag);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a byte update for the column index.
	 */
	@Override
	public final void updateByte(int i, byte byte0) throws SQLException {
		String sql = "\n" + this + ".updateByte(int columnIndex, byte x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + byte0);
		logger.enter();

		try {
			resultSet.updateByte(i, byte0);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a short update for the column index.
	 */
	@Override
	public final void updateShort(int i, short name1) throws SQLException {
		String sql = "\n" + this + ".updateShort(int columnIndex, short x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + name1);
		logger.enter();

		try {
			resultSet.updateShort(i, name1);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards an int update for the column index.
	 */
	@Override
	public final void updateInt(int i, int name1) throws SQLException {
		String sql = "\n" + this + ".updateInt(int columnIndex, int x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + name1);
		logger.enter();

		try {
			resultSet.updateInt(i, name1);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a long update for the column index.
	 */
	@Override
	public final void updateLong(int i, long l) throws SQLException {
		String sql = "\n" + this + ".updateLong(int columnIndex, long x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + l);
		logger.enter();

		try {
			resultSet.updateLong(i, l);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a float update for the column index.
	 */
	@Override
	public final void updateFloat(int i, float f) throws SQLException {
		String sql = "\n" + this + ".updateFloat(int columnIndex, float x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + f);
		logger.enter();

		try {
			resultSet.updateFloat(i, f);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a double update for the column index.
	 */
	@Override
	public final void updateDouble(int i, double d) throws SQLException {
		String sql = "\n" + this + ".updateDouble(int columnIndex, double x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + d);
		logger.enter();

		try {
			resultSet.updateDouble(i, d);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs the BigDecimal through its toString and forwards the same object.
	 */
	@Override
	public final void updateBigDecimal(int i, BigDecimal bigdecimal)
			throws SQLException {
		String sql = "\n" + this + ".updateBigDecimal(int columnIndex, BigDecimal x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + bigdecimal);
		logger.enter();

		try {
			resultSet.updateBigDecimal(i, bigdecimal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs the string as is and forwards it; a null value appears in the log as x = null.
	 */
	@Override
	public final void updateString(int i, String s) throws SQLException {
		String sql = "\n" + this + ".updateString(int columnIndex, String x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + s);
		logger.enter();

		try {
			resultSet.updateString(i, s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The bytes are shown through logger.bytesToString and the same array is forwarded.
	 */
	@Override
	public final void updateBytes(int i, byte[] dbytes) throws SQLException {
		String sql = "\n" + this + ".updateBytes(int columnIndex, byte[] x";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + logger.bytesToString(dbytes));
		logger.enter();

		try {
			resultSet.updateBytes(i, dbytes);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Date update for the column index.
	 */
	@Override
	public final void updateDate(int i, Date date) throws SQLException {
		String sql = "\n" + this + ".updateDate(int columnIndex, java.sql.Date x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + date);
		logger.enter();

		try {
			resultSet.updateDate(i, date);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Time update for the column index.
	 */
	@Override
	public final void updateTime(int i, Time time) throws SQLException {
		String sql = "\n" + this + ".updateTime(int columnIndex, java.sql.Time x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + time);
		logger.enter();

		try {
			resultSet.updateTime(i, time);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Timestamp update for the column index.
	 */
	@Override
	public final void updateTimestamp(int i, Timestamp timestamp)
			throws SQLException {
		String sql = "\n" + this + ".updateTimestamp(int columnIndex, java.sql.Timestamp x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + timestamp);
		logger.enter();

		try {
			resultSet.updateTimestamp(i, timestamp);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The caller's stream is replaced by logger.wrapUnlessSpy before anything is logged, and that
	 * same object is both shown in the log and handed to the delegate, so the delegate's reads go
	 * through it.
	 */
	@Override
	public final void updateAsciiStream(int i, InputStream inputstream, int j)
			throws SQLException {
		// This runs before the header and outside the try, so a failure here escapes without a
		// header line and without logger.sqlException.
		InputStream inputstreamLocal = (InputStream)logger.wrapUnlessSpy(inputstream);
		String sql = "\n" + this + ".updateAsciiStream(int columnIndex, java.io.InputStream x, int length)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + inputstreamLocal);
		logger.println("length = " + j);
		logger.enter();

		try {
			resultSet.updateAsciiStream(i,inputstreamLocal,j);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Binary form of the int-length stream update, with the same wrapUnlessSpy step before logging
	 * and forwarding.
	 */
	@Override
	public final void updateBinaryStream(int i, InputStream inputstream, int j)
			throws SQLException {
		InputStream inputstreamLocal = (InputStream)logger.wrapUnlessSpy(inputstream);
		String sql = "\n" + this + ".updateBinaryStream(int columnIndex, java.io.InputStream x, int length)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + inputstreamLocal);
		logger.println("length = " + j);
		logger.enter();

		try {
			resultSet.updateBinaryStream(i,inputstreamLocal,j);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The reader goes through wrapUnlessSpy before logging and forwarding, as the streams do in
	 * the int-length updates.
	 */
	@Override
	public final void updateCharacterStream(int i, Reader reader, int j)
			throws SQLException {
		Reader readerLocal = (Reader)logger.wrapUnlessSpy(reader);
		String sql = "\n" + this + ".updateCharacterStream(int columnIndex, java.io.Reader x, int length)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + readerLocal);
		logger.println("length = " + j);
		logger.enter();

		try {
			resultSet.updateCharacterStream(i,readerLocal,j);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The object goes through wrapUnlessSpy before it is logged and forwarded; the third argument
	 * is logged as scale and passed on unchanged.
	 */
	@Override
	public final void updateObject(int i, Object obj, int j) throws SQLException {
		Object objLocal = logger.wrapUnlessSpy(obj);
		String sql = "\n" + this + ".updateObject(int columnIndex, Object x, int scale)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + objLocal);
		logger.println("scale = " + j);
		logger.enter();

		try {
			resultSet.updateObject(i,objLocal,j);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Same as the scaled form without the scale; the value forwarded is the one wrapUnlessSpy
	 * returned.
	 */
	@Override
	public final void updateObject(int i, Object obj) throws SQLException {
		Object objLocal = logger.wrapUnlessSpy(obj);
		String sql = "\n" + this + ".updateObject(int columnIndex, Object x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + objLocal);
		logger.enter();

		try {
			resultSet.updateObject(i,objLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateNull; only the label is logged.
	 */
	@Override
	public final void updateNull(String s) throws SQLException {
		String sql = "\n" + this + ".updateNull(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			resultSet.updateNull(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label-based setter: label and value are logged and then forwarded unchanged.
	 */
	@Override
	public final void updateBoolean(String s, boolean flag) throws SQLException {
		String sql = "\n" + this + ".updateBoolean(String columnName, boolean x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + flag);
		logger.enter();

		try {
			resultSet.updateBoolean(s, flag);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a byte update for the column label.
	 */
	@Override
	public final void updateByte(String s, byte byte0) throws SQLException {
		String sql = "\n" + this + ".updateByte(String columnName, byte x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + byte0);
		logger.enter();

		try {
			resultSet.updateByte(s, byte0);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a short update for the column label.
	 */
	@Override
	public final void updateShort(String s, short name1) throws SQLException {
		String sql = "\n" + this + ".updateShort(String columnName, short x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + name1);
		logger.enter();

		try {
			resultSet.updateShort(s, name1);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards an int update for the column label.
	 */
	@Override
	public final void updateInt(String s, int name1) throws SQLException {
		String sql = "\n" + this + ".updateInt(String columnName, int x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + name1);
		logger.enter();

		try {
			resultSet.updateInt(s, name1);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a long update for the column label.
	 */
	@Override
	public final void updateLong(String s, long l) throws SQLException {
		String sql = "\n" + this + ".updateLong(String columnName, long x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + l);
		logger.enter();

		try {
			resultSet.updateLong(s, l);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a float update for the column label.
	 */
	@Override
	public final void updateFloat(String s, float f) throws SQLException {
		String sql = "\n" + this + ".updateFloat(String columnName, float x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + f);
		logger.enter();

		try {
			resultSet.updateFloat(s, f);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a double update for the column label.
	 */
	@Override
	public final void updateDouble(String s, double d) throws SQLException {
		String sql = "\n" + this + ".updateDouble(String columnName, double x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + d);
		logger.enter();

		try {
			resultSet.updateDouble(s, d);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a BigDecimal update for the column label.
	 */
	@Override
	public final void updateBigDecimal(String s, BigDecimal bigdecimal)
			throws SQLException {
		String sql = "\n" + this + ".updateBigDecimal(String columnName, BigDecimal x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + bigdecimal);
		logger.enter();

		try {
			resultSet.updateBigDecimal(s, bigdecimal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a string update for the column label; the second argument is the new
	 * value.
	 */
	@Override
	public final void updateString(String s, String name1) throws SQLException {
		String sql = "\n" + this + ".updateString(String columnName, String x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + name1);
		logger.enter();

		try {
			resultSet.updateString(s, name1);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateBytes; the bytes are shown through logger.bytesToString.
	 */
	@Override
	public final void updateBytes(String s, byte[] dbytes) throws SQLException {
		String sql = "\n" + this + ".updateBytes(String columnName, byte[] x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + logger.bytesToString(dbytes));
		logger.enter();

		try {
			resultSet.updateBytes(s, dbytes);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Date update for the column label.
	 */
	@Override
	public final void updateDate(String s, Date date) throws SQLException {
		String sql = "\n" + this + ".updateDate(String columnName, java.sql.Date x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + date);
		logger.enter();

		try {
			resultSet.updateDate(s, date);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Time update for the column label.
	 */
	@Override
	public final void updateTime(String s, Time time) throws SQLException {
		String sql = "\n" + this + ".updateTime(String columnName, java.sql.Time x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + time);
		logger.enter();

		try {
			resultSet.updateTime(s, time);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs and forwards a Timestamp update for the column label.
	 */
	@Override
	public final void updateTimestamp(String s, Timestamp timestamp)
			throws SQLException {
		String sql = "\n" + this + ".updateTimestamp(String columnName, java.sql.Timestamp x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + timestamp);
		logger.enter();

		try {
			resultSet.updateTimestamp(s, timestamp);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form with the int length; the stream passes through wrapUnlessSpy before it is logged
	 * and forwarded.
	 */
	@Override
	public final void updateAsciiStream(String s, InputStream inputstream, int i)
			throws SQLException {
		InputStream inputstreamLocal = (InputStream)logger.wrapUnlessSpy(inputstream);
		String sql = "\n" + this + ".updateAsciiStream(String columnName, java.io.InputStream x, int length)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + inputstreamLocal);
		logger.println("length = " + i);
		logger.enter();

		try {
			resultSet.updateAsciiStream(s, inputstreamLocal,i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the int-length binary update, with the same wrapping step.
	 */
	@Override
	public final void updateBinaryStream(String s, InputStream inputstream, int i)
			throws SQLException {
		InputStream inputstreamLocal = (InputStream)logger.wrapUnlessSpy(inputstream);
		String sql = "\n" + this + ".updateBinaryStream(String columnName, java.io.InputStream x, int length)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + inputstreamLocal);
		logger.println("length = " + i);
		logger.enter();

		try {
			resultSet.updateBinaryStream(s, inputstreamLocal,i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the int-length character update; the reader is wrapped before logging and
	 * forwarding.
	 */
	@Override
	public final void updateCharacterStream(String s, Reader reader, int i)
			throws SQLException {
		Reader readerLocal = (Reader)logger.wrapUnlessSpy(reader);
		String sql = "\n" + this + ".updateCharacterStream(String columnName, java.io.Reader x, int length)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + readerLocal);
		logger.println("length = " + i);
		logger.enter();

		try {
			resultSet.updateCharacterStream(s, readerLocal, i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the scaled updateObject; the value is wrapped before logging and forwarding.
	 */
	@Override
	public final void updateObject(String s, Object obj, int i)
			throws SQLException {
		Object objLocal = logger.wrapUnlessSpy(obj);
		String sql = "\n" + this + ".updateObject(String columnName, Object x, int scale)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + objLocal);
		logger.println("scale = " + i);
		logger.enter();

		try {
			resultSet.updateObject(s, objLocal,i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateObject without scale; the value is wrapped before logging and
	 * forwarding.
	 */
	@Override
	public final void updateObject(String s, Object obj) throws SQLException {
		Object objLocal = logger.wrapUnlessSpy(obj);
		String sql = "\n" + this + ".updateObject(String columnName, Object x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + objLocal);
		logger.enter();

		try {
			resultSet.updateObject(s, objLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Row operation with no arguments: header, delegate call, then OK, with failures converted as
	 * elsewhere.
	 */
	@Override
	public final void insertRow() throws SQLException {
		String sql = "\n" + this + ".insertRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.insertRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Pushes pending column updates of the current row to the delegate's data source.
	 */
	@Override
	public final void updateRow() throws SQLException {
		String sql = "\n" + this + ".updateRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.updateRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Deletes the current row through the delegate.
	 */
	@Override
	public final void deleteRow() throws SQLException {
		String sql = "\n" + this + ".deleteRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.deleteRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reloads the current row in the delegate.
	 */
	@Override
	public final void refreshRow() throws SQLException {
		String sql = "\n" + this + ".refreshRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.refreshRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Discards pending column updates in the delegate.
	 */
	@Override
	public final void cancelRowUpdates() throws SQLException {
		String sql = "\n" + this + ".cancelRowUpdates()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.cancelRowUpdates();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Moves the delegate to its insert row, where the update setters then apply.
	 */
	@Override
	public final void moveToInsertRow() throws SQLException {
		String sql = "\n" + this + ".moveToInsertRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.moveToInsertRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Moves the delegate back from the insert row to the row it was on before.
	 */
	@Override
	public final void moveToCurrentRow() throws SQLException {
		String sql = "\n" + this + ".moveToCurrentRow()";
		logger.println(sql);
		logger.enter();

		try {
			resultSet.moveToCurrentRow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Unlike the other methods, this one does not call enter or leave and has no catch, so an
	 * exception from the delegate reaches the caller as thrown rather than through
	 * logger.sqlException.
	 */
	@Override
	public final Statement getStatement() throws SQLException {
		String sql = "\n" + this + ".getStatement()";
		logger.println(sql);

		// The spy statement is created lazily on first request
		if (!statementLoaded) {
			Statement s = resultSet.getStatement();

			// When the delegate has no statement, statement stays null and, because the flag is
			// still set, null is returned from then on.
			if (s != null)
				statement = SpyClassUtility.creator.createStatement(s, logger,connection);
			statementLoaded = true;
		}

		logger.println("OK (" + statement + ')');
		return statement;
	}

	/**
	 * The type map is logged through its toString and passed on; the value returned goes through
	 * logger.wrap.
	 */
	@Override
	public final Object getObject(int i, Map<String,Class<?>> map)
			throws SQLException {
		Object rc;
		String sql = "\n" + this + ".getObject(int columnIndex, java.util.Map map)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("map = " + map);
		logger.enter();

		try {
			rc = resultSet.getObject(i, map);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Object spystream = logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * The Ref passes through logger.wrap after leave and is cast back to Ref.
	 */
	@Override
	public final Ref getRef(int i) throws SQLException {
		Ref ref;
		String sql = "\n" + this + ".getRef(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			ref = resultSet.getRef(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Ref spyref = (Ref)logger.wrap(ref);
		logger.println("OK (" + spyref + ')');
		return spyref;
	}

	/**
	 * The Blob passes through logger.wrap after leave and is cast back to Blob.
	 */
	@Override
	public final Blob getBlob(int i) throws SQLException {
		Blob blob;
		String sql = "\n" + this + ".getBlob(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			blob = resultSet.getBlob(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Blob spyblob = (Blob)logger.wrap(blob);
		logger.println("OK (" + spyblob + ')');
		return spyblob;
	}

	/**
	 * The Clob passes through logger.wrap after leave; declaring and assigning spyclob on separate
	 * lines does not change the result.
	 */
	@Override
	public final Clob getClob(int i) throws SQLException {
		Clob clob;
		String sql = "\n" + this + ".getClob(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			clob = resultSet.getClob(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Clob spyclob;
		spyclob = (Clob)logger.wrap(clob);
		logger.println("OK (" + spyclob + ')');
		return spyclob;
	}

	/**
	 * The Array passes through logger.wrap after leave and is cast back to Array.
	 */
	@Override
	public final Array getArray(int i) throws SQLException {
		Array array;
		String sql = "\n" + this + ".getArray(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			array = resultSet.getArray(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Array spyarray = (Array)logger.wrap(array);
		logger.println("OK (" + spyarray + ')');
		return spyarray;
	}

	/**
	 * Label form of getObject with a type map; the value is wrapped before it is returned.
	 */
	@Override
	public final Object getObject(String s, Map<String,Class<?>> map)
			throws SQLException {
		Object rc;
		String sql = "\n" + this + ".getObject(String columnName, java.util.Map map)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("map = " + map);
		logger.enter();

		try {
			rc = resultSet.getObject(s, map);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Object spystream = logger.wrap(rc);
		logger.println("OK (" + spystream + ')');
		return spystream;
	}

	/**
	 * Label form of getRef with the same wrapping.
	 */
	@Override
	public final Ref getRef(String s) throws SQLException {
		Ref ref;
		String sql = "\n" + this + ".getRef(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			ref = resultSet.getRef(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Ref spyref = (Ref)logger.wrap(ref);
		logger.println("OK (" + spyref + ')');
		return spyref;
	}

	/**
	 * Label form of getBlob with the same wrapping.
	 */
	@Override
	public final Blob getBlob(String s) throws SQLException {
		Blob blob;
		String sql = "\n" + this + ".getBlob(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			blob = resultSet.getBlob(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Blob spyblob = (Blob)logger.wrap(blob);
		logger.println("OK (" + spyblob + ')');
		return spyblob;
	}

	/**
	 * Label form of getClob with the same wrapping.
	 */
	@Override
	public final Clob getClob(String s) throws SQLException {
		Clob clob;
		String sql = "\n" + this + ".getClob(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			clob = resultSet.getClob(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Clob spyclob = (Clob)logger.wrap(clob);
		logger.println("OK (" + spyclob + ')');
		return spyclob;
	}

	/**
	 * Label form of getArray with the same wrapping.
	 */
	@Override
	public final Array getArray(String s) throws SQLException {
		Array array;
		String sql = "\n" + this + ".getArray(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			array = resultSet.getArray(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		Array spyarray = (Array)logger.wrap(array);
		logger.println("OK (" + spyarray + ')');
		return spyarray;
	}

	/**
	 * The Calendar is logged through its toString and forwarded; any time zone conversion is done
	 * by the delegate.
	 */
	@Override
	public final Date getDate(int i, Calendar calendar) throws SQLException {
		Date rc;
		String sql = "\n" + this + ".getDate(int columnIndex, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getDate(i, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of getDate with a Calendar.
	 */
	@Override
	public final Date getDate(String s, Calendar calendar) throws SQLException {
		Date rc;
		String sql = "\n" + this + ".getDate(String columnName, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getDate(s, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the index and the Calendar, then returns the delegate's Time.
	 */
	@Override
	public final Time getTime(int i, Calendar calendar) throws SQLException {
		Time rc;
		String sql = "\n" + this + ".getTime(int columnIndex, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getTime(i, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of getTime with a Calendar.
	 */
	@Override
	public final Time getTime(String s, Calendar calendar) throws SQLException {
		Time rc;
		String sql = "\n" + this + ".getTime(String columnName, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getTime(s, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Logs the index and the Calendar, then returns the delegate's Timestamp.
	 */
	@Override
	public final Timestamp getTimestamp(int i, Calendar calendar)
			throws SQLException {
		Timestamp rc;
		String sql = "\n" + this + ".getTimestamp(int columnIndex, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getTimestamp(i, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * Label form of getTimestamp with a Calendar.
	 */
	@Override
	public final Timestamp getTimestamp(String s, Calendar calendar)
			throws SQLException {
		Timestamp rc;
		String sql = "\n" + this + ".getTimestamp(String columnName, java.util.Calendar cal)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("cal = " + calendar);
		logger.enter();

		try {
			rc = resultSet.getTimestamp(s, calendar);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + rc + ')');
		return rc;
	}

	/**
	 * The URL is logged and returned without wrapping.
	 */
	@Override
	public final URL getURL(int i) throws SQLException {
		URL url;
		String sql = "\n" + this + ".getURL(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.enter();

		try {
			url = resultSet.getURL(i);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + url + ')');
		return url;
	}

	/**
	 * Label form of getURL; no wrapping.
	 */
	@Override
	public final URL getURL(String s) throws SQLException {
		URL url;
		String sql = "\n" + this + ".getURL(String columnName)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.enter();

		try {
			url = resultSet.getURL(s);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + url + ')');
		return url;
	}

	/**
	 * The Ref goes through wrapUnlessSpy, and the same object is logged and forwarded.
	 */
	@Override
	public final void updateRef(int i, Ref ref) throws SQLException {
		Ref refLocal = (Ref)logger.wrapUnlessSpy(ref);
		String sql = "\n" + this + ".updateRef(int columnIndex, java.sql.Ref x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + refLocal);
		logger.enter();

		try {
			resultSet.updateRef(i, refLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateRef with the same wrapping.
	 */
	@Override
	public final void updateRef(String s, Ref ref) throws SQLException {
		Ref refLocal = (Ref)logger.wrapUnlessSpy(ref);
		String sql = "\n" + this + ".updateRef(String columnName, java.sql.Ref x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + refLocal);
		logger.enter();

		try {
			resultSet.updateRef(s, refLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The Blob goes through wrapUnlessSpy before it is logged and forwarded.
	 */
	@Override
	public final void updateBlob(int i, Blob blob) throws SQLException {
		Blob blobLocal = (Blob)logger.wrapUnlessSpy(blob);
		String sql = "\n" + this + ".updateBlob(int columnIndex, java.sql.Blob x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + blobLocal);
		logger.enter();

		try {
			resultSet.updateBlob(i, blobLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateBlob with the same wrapping.
	 */
	@Override
	public final void updateBlob(String s, Blob blob) throws SQLException {
		Blob blobLocal = (Blob)logger.wrapUnlessSpy(blob);
		String sql = "\n" + this + ".updateBlob(String columnName, java.sql.Blob x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + blobLocal);
		logger.enter();

		try {
			resultSet.updateBlob(s, blobLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The Clob goes through wrapUnlessSpy before it is logged and forwarded.
	 */
	@Override
	public final void updateClob(int i, Clob clob) throws SQLException {
		Clob clobLocal = (Clob)logger.wrapUnlessSpy(clob);
		String sql = "\n" + this + ".updateClob(int columnIndex, java.sql.Clob x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + clobLocal);
		logger.enter();

		try {
			resultSet.updateClob(i, clobLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateClob with the same wrapping.
	 */
	@Override
	public final void updateClob(String s, Clob clob) throws SQLException {
		Clob clobLocal = (Clob)logger.wrapUnlessSpy(clob);
		String sql = "\n" + this + ".updateClob(String columnName, java.sql.Clob x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + clobLocal);
		logger.enter();

		try {
			resultSet.updateClob(s, clobLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The Array goes through wrapUnlessSpy before it is logged and forwarded.
	 */
	@Override
	public final void updateArray(int i, Array array) throws SQLException {
		Array arrayLocal = (Array)logger.wrapUnlessSpy(array);
		String sql = "\n" + this + ".updateArray(int columnIndex, java.sql.Array x)";
		logger.println(sql);
		logger.println("columnIndex = " + i);
		logger.println("x = " + arrayLocal);
		logger.enter();

		try {
			resultSet.updateArray(i, arrayLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateArray with the same wrapping.
	 */
	@Override
	public final void updateArray(String s, Array array) throws SQLException {
		Array arrayLocal = (Array)logger.wrapUnlessSpy(array);
		String sql = "\n" + this + ".updateArray(String columnName, java.sql.Array x)";
		logger.println(sql);
		logger.println("columnName = " + s);
		logger.println("x = " + arrayLocal);
		logger.enter();

		try {
			resultSet.updateArray(s, arrayLocal);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Uses neither logger nor delegate, so it works before initialize and then prints
	 * ResultSet[0]; after initialize it prints, for example, ResultSet[3].
	 */
	@Override
	public final String toString() {
		StringBuilder title = new StringBuilder("ResultSet[");
		title.append(id);
		title.append(']');

		return title.toString();
	}

	/**
	 * The delegate is cast to WrappedResultSet when it is one and to BigQueryResultSet otherwise;
	 * a delegate of neither type makes the cast throw ClassCastException, which the catch passes
	 * to logger.sqlException. Only OK is logged, not the holdability value.
	 */
	@Override
	public int getHoldability() throws SQLException {
		String sql = "\n" + this + ".getHoldability()";
		logger.println(sql);
		logger.enter();
		// This starting value is never returned: a branch assigns the result or the catch throws.
		int result = 0;
		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).getHoldability();
			} else {
				result = ((BigQueryResultSet) resultSet).getHoldability();
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Unlike getCharacterStream, the reader is returned without logger.wrap, and the log shows
	 * only OK.
	 */
	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		String sql = "\n" + this + ".getNCharacterStream(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		Reader result = null;
		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).getNCharacterStream(columnIndex);
			} else {
				result = ((BigQueryResultSet) resultSet).getNCharacterStream(columnIndex);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Label form of getNCharacterStream with the same type dispatch and no wrapping.
	 */
	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		String sql = "\n" + this + ".getNCharacterStream(String columnLabel)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		Reader result = null;

		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).getNCharacterStream(columnLabel);
			} else {
				result = ((BigQueryResultSet) resultSet).getNCharacterStream(columnLabel);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Returns the delegate's string through the type dispatch; the value itself is not logged.
	 */
	@Override
	public String getNString(int columnIndex) throws SQLException {
		String sql = "\n" + this + ".getNString(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		String result = null;

		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).getNString(columnIndex);
			} else {
				result = ((BigQueryResultSet) resultSet).getNString(columnIndex);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Label form of getNString with the same type dispatch; only OK is logged.
	 */
	@Override
	public String getNString(String columnLabel) throws SQLException {
		String sql = "\n" + this + ".getNCharacterStream(String columnLabel)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		String result = null;
		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).getNString(columnLabel);
			} else {
				result = ((BigQueryResultSet) resultSet).getNString(columnLabel);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Unlike the int-length overloads, the stream is neither wrapped nor checked: the caller's
	 * object is logged and forwarded as given, through the WrappedResultSet or BigQueryResultSet
	 * cast.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		String sql = "\n" + this + ".updateAsciiStream(int columnIndex, InputStream x)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateAsciiStream(columnIndex, x);
			} else {
				((BigQueryResultSet) resultSet).updateAsciiStream(columnIndex, x);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Label form of the length-less ASCII stream update; the stream is forwarded unwrapped.
	 */
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		String sql = "\n" + this + ".updateAsciiStream(String columnLabel, InputStream x)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("x = " + x);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateAsciiStream(columnLabel, x);
			} else {
				((BigQueryResultSet) resultSet).updateAsciiStream(columnLabel, x);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * The long length is logged and forwarded unchanged; no wrapUnlessSpy step, unlike the
	 * int-length overload.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		String sql = "\n" + this + ".updateAsciiStream(int columnIndex, InputStream x, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();

		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateAsciiStream(columnIndex, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateAsciiStream(columnIndex, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form with a long length; same dispatch, no wrapping.
	 */
	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		String sql = "\n" + this + ".updateAsciiStream(String columnLabel, InputStream x, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();

		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateAsciiStream(columnLabel, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateAsciiStream(columnLabel, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Binary stream without length, forwarded unwrapped through the type dispatch.
	 */
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		String sql = "\n" + this + ".updateBinaryStream(int columnIndex, InputStream x)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBinaryStream(columnIndex, x);
			} else {
				((BigQueryResultSet) resultSet).updateBinaryStream(columnIndex, x);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the length-less binary stream update.
	 */
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		String sql = "\n" + this + ".updateBinaryStream(String columnLabel, InputStream x)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("x = " + x);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBinaryStream(columnLabel, x);
			} else {
				((BigQueryResultSet) resultSet).updateBinaryStream(columnLabel, x);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Binary stream with a long length; logged and forwarded as given.
	 */
	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		String sql = "\n" + this + ".updateBinaryStream(int columnIndex, InputStream x, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBinaryStream(columnIndex, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateBinaryStream(columnIndex, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the long-length binary stream update.
	 */
	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		String sql = "\n" + this + ".updateBinaryStream(String columnLabel, InputStream x, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBinaryStream(columnLabel, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateBinaryStream(columnLabel, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Blob content from a stream without length; the stream is logged as inputStream and forwarded
	 * unwrapped.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		String sql = "\n" + this + ".updateBlob(int columnIndex, InputStream inputStream)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("inputStream = " + inputStream);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBlob(columnIndex, inputStream);
			} else {
				((BigQueryResultSet) resultSet).updateBlob(columnIndex, inputStream);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the stream-based updateBlob.
	 */
	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		String sql = "\n" + this + ".updateBlob(String columnLabel, InputStream inputStream)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("inputStream = " + inputStream);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBlob(columnLabel, inputStream);
			} else {
				((BigQueryResultSet) resultSet).updateBlob(columnLabel, inputStream);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Stream-based updateBlob with a long length, forwarded through the type dispatch.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		String sql = "\n" + this + ".updateBlob(int columnIndex, InputStream inputStream, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("inputStream = " + inputStream);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBlob(columnIndex, inputStream, length);
			} else {
				((BigQueryResultSet) resultSet).updateBlob(columnIndex, inputStream, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the long-length stream-based updateBlob.
	 */
	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		String sql = "\n" + this + ".updateBlob(String columnLabel, InputStream inputStream, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("inputStream = " + inputStream);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateBlob(columnLabel, inputStream, length);
			} else {
				((BigQueryResultSet) resultSet).updateBlob(columnLabel, inputStream, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reader without length, forwarded unwrapped; contrast the int-length form, which wraps it.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		String sql = "\n" + this + ".updateCharacterStream(int columnIndex, Reader x)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateCharacterStream(columnIndex, x);
			} else {
				((BigQueryResultSet) resultSet).updateCharacterStream(columnIndex, x);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the length-less character stream update; the argument is logged as reader.
	 */
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateCharacterStream(String columnLabel, Reader reader)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateCharacterStream(columnLabel, reader);
			} else {
				((BigQueryResultSet) resultSet).updateCharacterStream(columnLabel, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reader with a long length, logged and forwarded as given.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		String sql = "\n" + this + ".updateCharacterStream(int columnIndex, Reader x, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateCharacterStream(columnIndex, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateCharacterStream(columnIndex, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the long-length character stream update.
	 */
	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateCharacterStream(String columnLabel, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateCharacterStream(columnLabel, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateCharacterStream(columnLabel, reader, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Clob content from a reader without length, forwarded through the type dispatch.
	 */
	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateClob(int columnIndex, Reader reader)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateClob(columnIndex, reader);
			} else {
				((BigQueryResultSet) resultSet).updateClob(columnIndex, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the reader-based updateClob.
	 */
	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateClob(String columnLabel,  Reader reader)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateClob(columnLabel, reader);
			} else {
				((BigQueryResultSet) resultSet).updateClob(columnLabel, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reader-based updateClob with a long length.
	 */
	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateClob(int columnIndex, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateClob(columnIndex, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateClob(columnIndex, reader, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the long-length reader-based updateClob.
	 */
	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateClob(String columnLabel, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateClob(columnLabel, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateClob(columnLabel, reader, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * National-character reader update without length, forwarded unwrapped.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateNCharacterStream(int columnIndex, Reader x)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNCharacterStream(columnIndex, reader);
			} else {
				((BigQueryResultSet) resultSet).updateNCharacterStream(columnIndex, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the length-less updateNCharacterStream.
	 */
	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateNCharacterStream(String columnLabel, Reader reader)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNCharacterStream(columnLabel, reader);
			} else {
				((BigQueryResultSet) resultSet).updateNCharacterStream(columnLabel, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * National-character reader update with a long length.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		String sql = "\n" + this + ".updateNCharacterStream(int columnIndex, Reader x, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNCharacterStream(columnIndex, x, length);
			} else {
				((BigQueryResultSet) resultSet).updateNCharacterStream(columnIndex, x, length);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the long-length updateNCharacterStream.
	 */
	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateNCharacterStream(String columnLabel, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNCharacterStream(columnLabel, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateNCharacterStream(columnLabel, reader, length);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * NClob content from a reader without length, through the type dispatch.
	 */
	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateNClob(int columnIndex, Reader reader)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNClob(columnIndex, reader);
			} else {
				((BigQueryResultSet) resultSet).updateNClob(columnIndex, reader);
			}
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Label form of the reader-based updateNClob.
	 */
	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		String sql = "\n" + this + ".updateNClob(String columnLabel, Reader reader)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNClob(columnLabel, reader);
			} else {
				((BigQueryResultSet) resultSet).updateNClob(columnLabel, reader);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reader-based updateNClob with a long length.
	 */
	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateNClob(int columnIndex, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNClob(columnIndex, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateNClob(columnIndex, reader, length);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Label form of the long-length reader-based updateNClob.
	 */
	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		String sql = "\n" + this + ".updateNClob(String columnLabel, Reader reader, long length)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("reader = " + reader);
		logger.println("length = " + length);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNClob(columnLabel, reader, length);
			} else {
				((BigQueryResultSet) resultSet).updateNClob(columnLabel, reader, length);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Logs the national string and forwards it through the type dispatch.
	 */
	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		String sql = "\n" + this + ".updateNString(int columnIndex, String nString)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("nString = " + nString);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNString(columnIndex, nString);
			} else {
				((BigQueryResultSet) resultSet).updateNString(columnIndex, nString);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateNString.
	 */
	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		String sql = "\n" + this + ".updateNString(String columnLabel, String nString)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("nString = " + nString);
		logger.enter();
		try {
			if (resultSet instanceof WrappedResultSet) {
				((WrappedResultSet) resultSet).updateNString(columnLabel, nString);
			} else {
				((BigQueryResultSet) resultSet).updateNString(columnLabel, nString);
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Reads the delegate's state through the type dispatch; the boolean is not written to the log,
	 * only OK.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		String sql = "\n" + this + ".isClosed()";
		logger.println(sql);
		logger.enter();
		// Starting value never returned: either a branch assigns result or the catch throws.
		boolean result = false;
		try {
			if (resultSet instanceof WrappedResultSet) {
				result = ((WrappedResultSet) resultSet).isClosed();
			} else {
				result = ((BigQueryResultSet) resultSet).isClosed();
			}

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Calls the delegate through the ResultSet interface with no type dispatch; the NClob is
	 * returned without wrapping and is not logged.
	 */
	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		String sql = "\n" + this + ".getNClob(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		NClob result = null;
		try {
			result = resultSet.getNClob(columnIndex);

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Label form of getNClob; no dispatch and no wrapping.
	 */
	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		String sql = "\n" + this + ".getNClob(String columnLabel)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		NClob result = null;
		try {
			result = resultSet.getNClob(columnLabel);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Returns the delegate's RowId without wrapping; only OK is logged.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		String sql = "\n" + this + ".getRowId(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		RowId result = null;
		try {
			result = resultSet.getRowId(columnIndex);

		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Label form of getRowId.
	 */
	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		String sql = "\n" + this + ".getRowId(String columnLabel)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		RowId result = null;
		try {
			result = resultSet.getRowId(columnLabel);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Returns the delegate's SQLXML without wrapping; only OK is logged.
	 */
	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		String sql = "\n" + this + ".getSQLXML(int columnIndex)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		SQLXML result = null;
		try {
			result = resultSet.getSQLXML(columnIndex);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Label form of getSQLXML.
	 */
	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		String sql = "\n" + this + ".getSQLXML(String columnLabel)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		SQLXML result = null;
		try {
			result = resultSet.getSQLXML(columnLabel);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
		return result;
	}

	/**
	 * Forwards the NClob through the ResultSet interface, not through the type dispatch or
	 * wrapUnlessSpy.
	 */
	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		String sql = "\n" + this + ".updateNClob(int columnIndex, NClob nClob)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("nClob = " + nClob);
		logger.enter();
		try {
			resultSet.updateNClob(columnIndex, nClob);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of the NClob-valued updateNClob.
	 */
	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		String sql = "\n" + this + ".updateNClob(String columnLabel, NClob nClob)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("nClob = " + nClob);
		logger.enter();
		try {
			resultSet.updateNClob(columnLabel, nClob);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Logs the RowId through its toString and forwards it unchanged.
	 */
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		String sql = "\n" + this + ".updateRowId(int columnIndex, RowId x)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("x = " + x);
		logger.enter();
		try {
			resultSet.updateRowId(columnIndex, x);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Label form of updateRowId.
	 */
	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		String sql = "\n" + this + ".updateRowId(String columnLabel, RowId x)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("x = " + x);
		logger.enter();
		try {
			resultSet.updateRowId(columnLabel, x);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Logs the SQLXML object and forwards it unchanged.
	 */
	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		String sql = "\n" + this + ".updateSQLXML(int columnIndex, SQLXML xmlObject)";
		logger.println(sql);
		logger.println("columnIndex = " + columnIndex);
		logger.println("xmlObject = " + xmlObject);
		logger.enter();
		try {
			resultSet.updateSQLXML(columnIndex, xmlObject);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");

	}

	/**
	 * Label form of updateSQLXML.
	 */
	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		String sql = "\n" + this + ".updateSQLXML(String columnLabel, SQLXML xmlObject)";
		logger.println(sql);
		logger.println("columnLabel = " + columnLabel);
		logger.println("xmlObject = " + xmlObject);
		logger.enter();
		try {
			resultSet.updateSQLXML(columnLabel, xmlObject);
		} catch (Throwable t) {
			logger.leave();
			throw logger.sqlException(t);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Asks SafeCast.canCast about this spy object, not about the delegate, so an interface only
	 * the driver's class implements gives false. It calls neither enter nor leave.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		String sql = "\n" + this + ".isWrapperFor(Class<?> iface)";
		logger.println(sql);
		logger.println("iface = " + iface);

		boolean cancast = SafeCast.canCast(iface, this);
		logger.println("OK" + " (" + cancast + ")");
		return cancast;
	}

	/**
	 * Casts this spy, not the delegate, to iface through SafeCast.castOrNull and fails with
	 * SQLState HY000 when that gives null; for example, asking for ResultSet returns the spy
	 * itself.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		String sql = "\n" + this + ".unwrap(Class<T> iface)";
		logger.println(sql);
		logger.println("iface = " + iface);
		logger.enter();
		Object unwrapped = null;
		try {

			unwrapped = SafeCast.castOrNull(iface, this);
			// The SQLException raised here is inside the try, so the surrounding catch also
			// handles it and the caller receives what logger.sqlException returns for it.
			if (unwrapped == null) {
				logger.leave();
				throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK" + " (" + unwrapped + ")");
		return (T) unwrapped;
	}

	// JDBC 4.1
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Only the column index is logged, not the requested type; the delegate does the
		// conversion and its result is returned without logger.wrap.
		logger.println("\n" + this + ".getObject(int columnIndex, Class<T> type)");
		logger.println("columnIndex = " + columnIndex);
		logger.enter();
		T x;
		try {
			x = resultSet.getObject(columnIndex, type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Label form of the typed getObject; again only the label is logged and the delegate's result
	 * is returned unwrapped.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		logger.println("\n" + this + ".getObject(String columnLabel, Class<T> type)");
		logger.println("columnLabel = " + columnLabel);
		logger.enter();
		T x;
		try {
			x = resultSet.getObject(columnLabel, type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
}
