/*
 * Wraps a bulk-load object taken from a BaseConnection and writes a trace of every call to a
 * SpyLogger while passing the call through unchanged. Each method follows the same sequence: print
 * a header built from toString plus the method signature, print each argument as "name = value",
 * call logger.enter(), invoke the same method on the delegate, call logger.leave(), then print
 * "OK" or "OK (result)". Every method except close catches any Throwable from the delegate, calls
 * leave(), and rethrows the value returned by logger.sqlException. The logger and delegate fields
 * are shared by all methods and are set only by the two-argument constructor, which must therefore
 * be used before any traced call.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

public class SpyBulkLoad implements DDBulkLoad {

	private static String footprint = "$Revision$";

	/**
	 * Sequence number printed by toString so that trace lines from several bulk-load objects can
	 * be told apart; stays 0 for objects made by the no-argument constructor.
	 */
	private int id;
	/**
	 * Shared by all instances and pre-incremented in the two-argument constructor, so the first
	 * traced object gets id 1, the second 2, and so on.
	 */
	private static int idCounter = 0;
	
	@Override
	public final String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("SpyBulkLoad");
		buff.append("[");
		buff.append(id);
		buff.append("]");
		return buff.toString();
	}

	/**
	 * Receives every trace line. All methods dereference it without a null check, so an object
	 * from the no-argument constructor throws NullPointerException on any call unless this
	 * protected field is assigned first.
	 */
	protected SpyLogger logger;
	/**
	 * The real bulk-load object. Every call is forwarded to it with the same arguments, and its
	 * results are returned as they are.
	 */
	protected DDBulkLoad delegate;

	/**
	 * Leaves id at 0 and both logger and delegate null; nothing is logged or counted.
	 */
	public SpyBulkLoad() {
	}

	public SpyBulkLoad(BaseConnection conn, SpyLogger spyLogger)
			throws SQLException {
		// The delegate is requested before the id is taken, so if createBulkLoadObject throws, the
		// SQLException reaches the caller and the shared counter is not advanced.
		delegate = conn.createBulkLoadObject();
		logger = spyLogger;
		id = ++idCounter;
	}

	/**
	 * Declared without a throws clause, so no failure of the delegate can leave this method as a
	 * checked exception.
	 */
	public final void close() {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".close()");
		logger.println(buff.toString());
		logger.enter();
		try {
			delegate.close();
		} catch (Throwable th) {
			// failures on close are swallowed and still reported as OK
			logger.leave();
		}

		logger.leave();
		logger.println("OK");
	}

	public final long getTimeout() throws SQLException {
		// The header string starts with a line break, which separates each call from the previous
		// trace entry; for id 3 it reads "SpyBulkLoad[3].getTimeout()" after that break.
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getTimeout()");
		logger.println(buff.toString());
		// enter() is called only after the header is printed, and leave() runs on both the success
		// path and the failure path, so each enter here is matched by exactly one leave.
		logger.enter();
		// The -1 is never returned: either the delegate's value overwrites it or the catch
		// rethrows.
		long timeout = -1;
		try {
			timeout = delegate.getTimeout();
		} catch (Throwable ex) {
			// leave() has to run before the throw, because nothing after the catch block executes
			// once the exception propagates.
			logger.leave();
			// Catching Throwable means runtime exceptions and errors from the delegate also pass
			// through logger.sqlException, and whatever that call returns is what the caller sees
			// thrown.
			throw logger.sqlException(ex);
		}
		logger.leave();

		// The result is printed after leave(); a timeout of 30 is logged as "OK (30)".
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(timeout);
		buff.append(")");
		logger.println(buff.toString());
		return timeout;
	}

	public final void setTimeout(long timeout) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setTimeout(long timeout)");
		logger.println(buff.toString());

		// Setters log the argument on its own line, for example "timeout = 30", before enter(), so
		// the value appears in the trace even when the delegate rejects it.
		buff = new StringBuffer();
		buff.append("timeout = ");
		buff.append(timeout);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setTimeout(timeout);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * A null table name from the delegate is logged as "OK (null)", because StringBuffer.append
	 * writes a null reference as the text null.
	 */
	public final String getTableName() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getTableName()");
		logger.println(buff.toString());
		logger.enter();
		String tableName = null;
		try {
			tableName = delegate.getTableName();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(tableName);
		buff.append(")");
		logger.println(buff.toString());
		return tableName;
	}

	public final void setTableName(String tableName) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setTableName(String tableName)");
		logger.println(buff.toString());

		// A null argument is logged as "tableName = null" and still forwarded; any check on it is
		// left to the delegate.
		buff = new StringBuffer();
		buff.append("tableName = ");
		buff.append(tableName);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setTableName(tableName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");

	}

	/**
	 * A Throwable from the delegate is rethrown via logger.sqlException, and no OK line is written
	 * for the failed call.
	 */
	public final long getCharacterThreshold() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getCharacterThreshold()");
		logger.println(buff.toString());
		logger.enter();
		long charThreshold = -1;
		try {
			charThreshold = delegate.getCharacterThreshold();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(charThreshold);
		buff.append(")");
		logger.println(buff.toString());
		return charThreshold;
	}

	public final void setCharacterThreshold(long bulkCharThreshold)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setCharacterThreshold(long bulkCharThreshold)");
		logger.println(buff.toString());

		// The value is forwarded as given. No range check is made here, so zero or negative
		// thresholds reach the delegate unchanged.
		buff = new StringBuffer();
		buff.append("bulkCharThreshold = ");
		buff.append(bulkCharThreshold);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setCharacterThreshold(bulkCharThreshold);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The OK line is printed only after the delegate call succeeds, so a header with no following
	 * OK line marks a call that threw.
	 */
	public final long getBinaryThreshold() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getBinaryThreshold()");
		logger.println(buff.toString());
		logger.enter();
		long binaryThreshold = -1;
		try {
			binaryThreshold = delegate.getBinaryThreshold();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(binaryThreshold);
		buff.append(")");
		logger.println(buff.toString());
		return binaryThreshold;
	}

	public final void setBinaryThreshold(long bulkBinaryThreshold) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setBinaryThreshold(long bulkBinaryThreshold)");
		logger.println(buff.toString());

		// A threshold of 1024 appears in the trace as "bulkBinaryThreshold = 1024", followed by
		// "OK" once the delegate accepts it.
		buff = new StringBuffer();
		buff.append("bulkBinaryThreshold = ");
		buff.append(bulkBinaryThreshold);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setBinaryThreshold(bulkBinaryThreshold);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The wrapper keeps no copy of any setting, so each getter reports the delegate's current
	 * value rather than the last value passed through the matching setter.
	 */
	public final long getErrorTolerance() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getErrorTolerance()");
		logger.println(buff.toString());
		logger.enter();
		long tolerance = -1;
		try {
			tolerance = delegate.getErrorTolerance();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(tolerance);
		buff.append(")");
		logger.println(buff.toString());
		return tolerance;
	}

	public final void setErrorTolerance(long errorTolerance)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setErrorTolerance(long errorTolerance)");
		logger.println(buff.toString());

		// For a tolerance of 5 the trace shows the header, then "errorTolerance = 5", then "OK"
		// after the delegate returns.
		buff = new StringBuffer();
		buff.append("errorTolerance = ");
		buff.append(errorTolerance);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setErrorTolerance(errorTolerance);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * A tolerance of 0 from the delegate is logged as "OK (0)". The -1 starting value never
	 * appears, since the catch always rethrows.
	 */
	public final long getWarningTolerance() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getWarningTolerance()");
		logger.println(buff.toString());
		logger.enter();
		long warningTolerance = -1;
		try {
			warningTolerance = delegate.getWarningTolerance();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(warningTolerance);
		buff.append(")");
		logger.println(buff.toString());
		return warningTolerance;
	}

	public final void setWarningTolerance(long warningTolerance) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setWarningTolerance(long warningTolerance)");
		logger.println(buff.toString());

		// The argument line is written before enter(), so it sits at the same level as the header
		// and not among the entries logged between enter() and leave().
		buff = new StringBuffer();
		buff.append("warningTolerance = ");
		buff.append(warningTolerance);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setWarningTolerance(warningTolerance);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The code page string is logged inside "OK (...)" exactly as returned; a null result is shown
	 * as "OK (null)".
	 */
	public final String getCodePage() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getCodePage()");
		logger.println(buff.toString());
		logger.enter();
		String codePage = null;
		try {
			codePage = delegate.getCodePage();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(codePage);
		buff.append(")");
		logger.println(buff.toString());
		return codePage;
	}

	public final void setCodePage(String codePage) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setCodePage(String codePage)");
		logger.println(buff.toString());

		// A null code page is logged as "codePage = null" and passed to the delegate without
		// substitution.
		buff = new StringBuffer();
		buff.append("codePage = ");
		buff.append(codePage);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setCodePage(codePage);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The buffer size is returned exactly as the delegate reports it; the wrapper does not cache
	 * it or convert it.
	 */
	public final long getReadBufferSize() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getReadBufferSize()");
		logger.println(buff.toString());
		logger.enter();
		long bufferSize = -1;
		try {
			bufferSize = delegate.getReadBufferSize();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(bufferSize);
		buff.append(")");
		logger.println(buff.toString());
		return bufferSize;
	}

	public final void setReadBufferSize(long readBufferSize) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setReadBufferSize(long readBufferSize)");
		logger.println(buff.toString());

		// For a size of 65536 the trace line reads "readBufferSize = 65536"; the value is
		// forwarded as is, with no bounds check.
		buff = new StringBuffer();
		buff.append("readBufferSize = ");
		buff.append(readBufferSize);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setReadBufferSize(readBufferSize);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The -1 starting value is only overwritten by a successful delegate call; if that call fails,
	 * the value is never used.
	 */
	public final long getBatchSize() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getBatchSize()");
		logger.println(buff.toString());
		logger.enter();
		long batchSize = -1;
		try {
			batchSize = delegate.getBatchSize();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(batchSize);
		buff.append(")");
		logger.println(buff.toString());
		return batchSize;
	}

	/**
	 * On failure the delegate's Throwable is rethrown after leave(), and the "OK" line at the end
	 * is skipped.
	 */
	public final void setBatchSize(long batchSize) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setBatchSize(long batchSize)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("batchSize = ");
		buff.append(batchSize);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setBatchSize(batchSize);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * A start position of 10 from the delegate is logged as "OK (10)" and returned unchanged.
	 */
	public final long getStartPosition() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getStartPosition()");
		logger.println(buff.toString());
		logger.enter();
		long startPosition = -1;
		try {
			startPosition = delegate.getStartPosition();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(startPosition);
		buff.append(")");
		logger.println(buff.toString());
		return startPosition;
	}

	/**
	 * The argument line, for example "startPosition = 10", is printed before enter() so it appears
	 * even if the delegate throws.
	 */
	public final void setStartPosition(long startPosition) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setStartPosition(long startPosition)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("startPosition = ");
		buff.append(startPosition);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setStartPosition(startPosition);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The long returned by the delegate is logged in the OK line and returned unchanged.
	 */
	public final long getNumRows() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getNumRows()");
		logger.println(buff.toString());
		logger.enter();
		long numRows = -1;
		try {
			numRows = delegate.getNumRows();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(numRows);
		buff.append(")");
		logger.println(buff.toString());
		return numRows;
	}

	/**
	 * Any long, including 0 or a negative number, is forwarded without being checked.
	 */
	public final void setNumRows(long numRows) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setNumRows(long numRows)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("numRows = ");
		buff.append(numRows);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setNumRows(numRows);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * A null file name from the delegate is shown as "OK (null)" and returned as null.
	 */
	public final String getLogFile() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getLogFile()");
		logger.println(buff.toString());
		logger.enter();
		String logFile = null;
		try {
			logFile = delegate.getLogFile();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(logFile);
		buff.append(")");
		logger.println(buff.toString());
		return logFile;
	}

	public final void setLogFile(String logFileName) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setLogFile(String logFileName)");
		logger.println(buff.toString());

		// The name is logged before the delegate sees it, so a rejected name still appears in the
		// trace just above the failure.
		buff = new StringBuffer();
		buff.append("logFileName = ");
		buff.append(logFileName);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setLogFile(logFileName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The result is returned exactly as the delegate produced it; this wrapper keeps no copy of
	 * the name.
	 */
	public final String getDiscardFile() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getDiscardFile()");
		logger.println(buff.toString());
		logger.enter();
		String discardFile = null;
		try {
			discardFile = delegate.getDiscardFile();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(discardFile);
		buff.append(")");
		logger.println(buff.toString());
		return discardFile;
	}

	public final void setDiscardFile(String discardFileName)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setDiscardFile(String discardFileName)");
		logger.println(buff.toString());

		// A null name is logged as "discardFileName = null" and forwarded without any check.
		buff = new StringBuffer();
		buff.append("discardFileName = ");
		buff.append(discardFileName);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setDiscardFile(discardFileName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * Same pattern as the other string getters: header, enter(), delegate call, leave(), then "OK
	 * (name)".
	 */
	public final String getConfigFile() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getConfigFile()");
		logger.println(buff.toString());
		logger.enter();
		String configFile = null;
		try {
			configFile = delegate.getConfigFile();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(configFile);
		buff.append(")");
		logger.println(buff.toString());
		return configFile;
	}

	/**
	 * Unlike most methods in this class, this one is not final, so a subclass may override it and
	 * change how the call is traced or forwarded.
	 */
	public void setConfigFile(String configFileName) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setConfigFile(String configFileName)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("configFileName = ");
		buff.append(configFileName);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setConfigFile(configFileName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The Properties object is logged through its toString, which prints its entries in the form
	 * {a=1}; the same reference received from the delegate is returned.
	 */
	public final Properties getProperties() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getProperties()");
		logger.println(buff.toString());
		logger.enter();
		Properties props = null;
		try {
			props = delegate.getProperties();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}
		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(props);
		buff.append(")");
		logger.println(buff.toString());
		return props;
	}

	public final void setProperties(Properties props) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setProperties(Properties props)");
		logger.println(buff.toString());

		// The whole Properties object is written to the trace via toString, for example "props =
		// {a=1}", or "props = null" for null.
		buff = new StringBuffer();
		buff.append("props = ");
		buff.append(props);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setProperties(props);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
	}

	/**
	 * The File is logged through its toString, which gives its path; the long from the delegate is
	 * logged as "OK (n)" and returned unchanged.
	 */
	public final long load(java.io.File csvFile) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".load(File csvFile)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("csvFile = ");
		buff.append(csvFile);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.load(csvFile);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	public final long load(String csvFileName) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".load(String csvFileName)");
		logger.println(buff.toString());

		// The name string is logged exactly as passed; the wrapper does not turn it into a File.
		buff = new StringBuffer();
		buff.append("csvFileName = ");
		buff.append(csvFileName);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.load(csvFileName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	/**
	 * The ResultSet is logged only through its toString. The wrapper does not read from it; the
	 * delegate receives the same object.
	 */
	public final long load(java.sql.ResultSet sourceRS) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".load(ResultSet sourceRS)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("sourceRS = ");
		buff.append(sourceRS);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.load(sourceRS);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	public final long export(java.sql.ResultSet sourceRS, java.io.File csvFile)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".export(ResultSet sourceRS, File csvFile)");
		logger.println(buff.toString());

		// The two arguments are logged on separate lines in parameter order, sourceRS first and
		// csvFile second, before enter().
		buff = new StringBuffer();
		buff.append("sourceRS = ");
		buff.append(sourceRS);
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("csvFile = ");
		buff.append(csvFile);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.export(sourceRS, csvFile);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	/**
	 * The delegate's return value is logged as "OK (n)" and returned; a failure skips that line
	 * and rethrows.
	 */
	public final long export(java.io.File csvFile) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".export(File csvFile)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("csvFile = ");
		buff.append(csvFile);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.export(csvFile);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	public final long export(String csvFileName) throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".export(String csvFileName)");
		logger.println(buff.toString());

		// The file name is forwarded as a string, and a null is logged as "csvFileName = null".
		buff = new StringBuffer();
		buff.append("csvFileName = ");
		buff.append(csvFileName);
		logger.println(buff.toString());

		logger.enter();
		long retval = -1;
		try {
			retval = delegate.export(csvFileName);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	/**
	 * Takes no arguments, so only the header is logged before the call; the returned Properties is
	 * printed through its toString, or as null.
	 */
	public final java.util.Properties validateTableFromFile() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".validateTableFromFile()");
		logger.println(buff.toString());

		logger.enter();
		java.util.Properties retval = null;
		try {
			retval = delegate.validateTableFromFile();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(retval);
		buff.append(")");
		logger.println(buff.toString());
		return retval;
	}

	public final SQLWarning getWarnings() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getWarnings()");
		logger.println(buff.toString());
		logger.enter();
		// No initial value is needed: the catch always throws, so warnings is definitely assigned
		// on the only path that reaches the code after the try.
		SQLWarning warnings;
		try {
			warnings = delegate.getWarnings();
		} catch (Throwable th) {
			logger.leave();
			throw logger.sqlException(th);
		}

		logger.leave();
		// The warning chain is handed to logger.logWarnings after leave() and before the OK line,
		// and the same SQLWarning reference is then returned.
		logger.logWarnings(warnings);
		logger.println("OK");
		return warnings;
	}

	public final void clearWarnings() throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".clearWarnings()");
		logger.println(buff.toString());
		// The trace for this call contains only the header and "OK"; there is no argument and no
		// result to log.
		logger.enter();
		try {
			delegate.clearWarnings();
		} catch (Throwable th) {
			logger.leave();
			throw logger.sqlException(th);
		}
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Not final, so a subclass may override it.
	 */
	@Override
	public void setBulkLoadFieldDelimiter(String BulkloadFieldDelimiter)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		// In the trace this call is named setBulkloadFieldDelimiter, with a lower-case l, not the
		// Java method name; searches of the log need that spelling.
		buff.append(".setBulkloadFieldDelimiter(String BulkloadFieldDelimiter)");
		logger.println(buff.toString());

		buff = new StringBuffer();
		buff.append("BulkloadFieldDelimiter = ");
		buff.append(BulkloadFieldDelimiter);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setBulkLoadFieldDelimiter(BulkloadFieldDelimiter);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
		
	}

	@Override
	public String getBulkLoadFieldDelimiter() throws SQLException {
		// The logged name is getBulkloadFieldDelimiter, and a null delimiter from the delegate is
		// shown as "OK (null)".
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getBulkloadFieldDelimiter()");
		logger.println(buff.toString());
		logger.enter();
		String bulkLoadFieldDelimiter = null;
		try {
			bulkLoadFieldDelimiter = delegate.getBulkLoadFieldDelimiter();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(bulkLoadFieldDelimiter);
		buff.append(")");
		logger.println(buff.toString());
		return bulkLoadFieldDelimiter;
	}

	@Override
	public void setBulkLoadRecordDelimiter(String BulkloadRecordDelimiter)
			throws SQLException {
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".setBulkloadRecordDelimiter(String BulkloadRecordDelimiter)");
		logger.println(buff.toString());

		// The delimiter string is logged as given; control characters such as a newline are
		// written into the trace without escaping.
		buff = new StringBuffer();
		buff.append("BulkloadRecordDelimiter = ");
		buff.append(BulkloadRecordDelimiter);
		logger.println(buff.toString());

		logger.enter();
		try {
			delegate.setBulkLoadRecordDelimiter(BulkloadRecordDelimiter);
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();
		logger.println("OK");
		
	}

	@Override
	public String getBulkLoadRecordDelimiter() throws SQLException {
		// The same sequence as the field-delimiter getter; the result is returned unchanged after
		// the OK line.
		StringBuffer buff = new StringBuffer();
		buff.append("\n");
		buff.append(this);
		buff.append(".getBulkloadRecordDelimiter()");
		logger.println(buff.toString());
		logger.enter();
		String bulkLoadRecordDelimiter = null;
		try {
			bulkLoadRecordDelimiter = delegate.getBulkLoadRecordDelimiter();
		} catch (Throwable ex) {
			logger.leave();
			throw logger.sqlException(ex);
		}

		logger.leave();

		buff = new StringBuffer();
		buff.append("OK (");
		buff.append(bulkLoadRecordDelimiter);
		buff.append(")");
		logger.println(buff.toString());
		return bulkLoadRecordDelimiter;
	}

}
