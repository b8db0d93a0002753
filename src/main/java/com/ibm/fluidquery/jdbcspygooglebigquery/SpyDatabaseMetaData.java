/*
 * Wraps a driver's DatabaseMetaData so that every call made through it is written to a SpyLogger
 * together with its arguments and its result. init stores the real metadata object, the logger and
 * the owning SpyConnection, and gives the instance a number that appears in each log label. Each
 * method prints a header line and its arguments, brackets the forwarded call with logger.enter and
 * logger.leave, and turns any Throwable into the exception returned by logger.sqlException. It
 * then logs the result as OK (...). Most catalog queries pass their ResultSet to
 * SpyClassUtility.creator, so the caller gets a SpyResultSet bound to the same logger and
 * connection. Some JDBC 4 and extension methods first cast the delegate to the Big Query base
 * classes or to ExtDatabaseMetaData.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.extensions.ExtDatabaseMetaData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Implements both ExtDatabaseMetaData and DatabaseMetaData, so one object can stand in wherever
 * either type is expected. Most members are final, but supportsStatementPooling, the client length
 * getters and the methods from getClientInfoProperties onward (except toString) can be overridden
 * by subclasses.
 */
public class SpyDatabaseMetaData implements ExtDatabaseMetaData,
		DatabaseMetaData {

	private static String footprint = "$Revision$";

	/**
	 * The driver's metadata object that nearly every call is forwarded to. It is protected, so
	 * subclasses can reach it directly, and it stays null until init runs.
	 */
	protected DatabaseMetaData delegate;
	/**
	 * Receives every header, argument and OK line, and also supplies enter, leave, sqlException,
	 * the array formatters and wrap. The same instance is handed to each SpyResultSet created
	 * below.
	 */
	protected SpyLogger logger;
	/**
	 * The spy connection passed in at init. getConnection returns it as is, and it goes to
	 * createResultSet along with every wrapped catalog result.
	 */
	private SpyConnection connection;
	/**
	 * The number that toString puts into every log label. It is taken from instanceCount each time
	 * init runs, so it stays 0 on an object whose init has not been called.
	 */
	private int id;
	/**
	 * Shared by all instances and pre-incremented in init, so the first init gives id 1, the
	 * second gives 2, and so on for the life of the class.
	 */
	private static int instanceCount = 0;

	/**
	 * Leaves delegate, logger and connection null. init must be called before any method other
	 * than toString, because each of the others starts by calling logger.println and would fail
	 * with a NullPointerException.
	 */
	public SpyDatabaseMetaData() {
	}

	/**
	 * Does all of its setup through init, so an object built here takes the next instance number
	 * just as one built with the empty constructor and set up later does.
	 */
	public SpyDatabaseMetaData(DatabaseMetaData meta, SpyLogger spy,
			SpyConnection sconn) {
		init(meta, spy, sconn);
	}

	/**
	 * Stores the three collaborators and claims a new id. Calling it again rebinds the object to a
	 * new delegate and gives it a fresh number: an object labelled DatabaseMetaData[4] that is
	 * re-initialised after five other inits becomes DatabaseMetaData[10].
	 */
	public void init(DatabaseMetaData meta, SpyLogger spy, SpyConnection sconn) {
		delegate = meta;
		logger = spy;
		connection = sconn;
		// With instanceCount at 0, the pre-increment leaves the counter at 1 and gives this object
		// id 1. A post-increment would instead start numbering at 0.
		id = ++instanceCount;
	}

	/**
	 * Shows the pattern that nearly every forwarding method below follows: header, enter, delegate
	 * call, leave, result. When the delegate succeeds, the trace is a blank line, then
	 * DatabaseMetaData[1].allProceduresAreCallable(), then OK (true) or OK (false).
	 */
	@Override
	public final boolean allProceduresAreCallable() throws SQLException {
		// The leading newline puts each call on a fresh line. Concatenating this calls toString,
		// so the label reads DatabaseMetaData[id] with the instance's number.
		logger.println("\n" + this + ".allProceduresAreCallable()");
		// enter is matched by exactly one leave on both ways out: the catch calls leave before
		// rethrowing, and the normal path calls it right after the try.
		logger.enter();
		boolean x;
		// Catching Throwable rather than only SQLException means runtime exceptions and errors
		// from the driver also go to logger.sqlException. The method throws whatever that call
		// returns.
		try {
			x = delegate.allProceduresAreCallable();
		} catch (Throwable e) {
			// leave must run here, before the throw, because none of the code after the try
			// executes once the exception propagates.
			logger.leave();
			throw logger.sqlException(e);
		}
		// leave comes before the OK line, so the result is printed after the bracket around the
		// delegate call has closed.
		logger.leave();
		// x is assigned only inside the try, but the catch always throws, so the compiler treats x
		// as definitely assigned at this point.
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Same forwarding pattern. The boolean is read from the delegate on every call and never
	 * cached, so each call reaches the driver and adds a new trace entry.
	 */
	@Override
	public final boolean allTablesAreSelectable() throws SQLException {
		logger.println("\n" + this + ".allTablesAreSelectable()");
		logger.enter();
		boolean x;
		try {
			x = delegate.allTablesAreSelectable();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * A null URL from the delegate is returned unchanged and logged as OK (null), because string
	 * concatenation prints a null reference as the word null.
	 */
	@Override
	public final String getURL() throws SQLException {
		logger.println("\n" + this + ".getURL()");
		logger.enter();
		String x;
		try {
			x = delegate.getURL();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The name is written verbatim into the result line; a delegate answering svc_reader produces
	 * OK (svc_reader).
	 */
	@Override
	public final String getUserName() throws SQLException {
		logger.println("\n" + this + ".getUserName()");
		logger.enter();
		String x;
		try {
			x = delegate.getUserName();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Answers only from the delegate; nothing here looks at the spy connection's own state to
	 * decide read-only status.
	 */
	@Override
	public final boolean isReadOnly() throws SQLException {
		logger.println("\n" + this + ".isReadOnly()");
		logger.enter();
		boolean x;
		try {
			x = delegate.isReadOnly();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The four null-ordering queries from here down are independent forwards. Each logs its own
	 * header and result, so a caller that checks all four leaves four separate entries in the
	 * trace.
	 */
	@Override
	public final boolean nullsAreSortedHigh() throws SQLException {
		logger.println("\n" + this + ".nullsAreSortedHigh()");
		logger.enter();
		boolean x;
		try {
			x = delegate.nullsAreSortedHigh();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Forwarded on its own; the spy does not derive this answer from nullsAreSortedHigh, so the
	 * two can be compared in the log.
	 */
	@Override
	public final boolean nullsAreSortedLow() throws SQLException {
		logger.println("\n" + this + ".nullsAreSortedLow()");
		logger.enter();
		boolean x;
		try {
			x = delegate.nullsAreSortedLow();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Same single-boolean forward, with its own header line naming nullsAreSortedAtStart.
	 */
	@Override
	public final boolean nullsAreSortedAtStart() throws SQLException {
		logger.println("\n" + this + ".nullsAreSortedAtStart()");
		logger.enter();
		boolean x;
		try {
			x = delegate.nullsAreSortedAtStart();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Last of the null-ordering group; the result comes only from the delegate's
	 * nullsAreSortedAtEnd.
	 */
	@Override
	public final boolean nullsAreSortedAtEnd() throws SQLException {
		logger.println("\n" + this + ".nullsAreSortedAtEnd()");
		logger.enter();
		boolean x;
		try {
			x = delegate.nullsAreSortedAtEnd();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Reports whatever product name the delegate gives. The spy adds nothing to the string, so the
	 * log shows the underlying driver's answer word for word.
	 */
	@Override
	public final String getDatabaseProductName() throws SQLException {
		logger.println("\n" + this + ".getDatabaseProductName()");
		logger.enter();
		String x;
		try {
			x = delegate.getDatabaseProductName();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The version string is logged and returned exactly as received; a multi-part version such as
	 * 2.1.0 appears as OK (2.1.0).
	 */
	@Override
	public final String getDatabaseProductVersion() throws SQLException {
		logger.println("\n" + this + ".getDatabaseProductVersion()");
		logger.enter();
		String x;
		try {
			x = delegate.getDatabaseProductVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Returns the wrapped driver's name, not a name for the spy layer, because the value comes
	 * from the delegate untouched.
	 */
	@Override
	public final String getDriverName() throws SQLException {
		logger.println("\n" + this + ".getDriverName()");
		logger.enter();
		String x;
		try {
			x = delegate.getDriverName();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Logged as a string, in contrast to getDriverMajorVersion and getDriverMinorVersion below,
	 * which log ints.
	 */
	@Override
	public final String getDriverVersion() throws SQLException {
		logger.println("\n" + this + ".getDriverVersion()");
		logger.enter();
		String x;
		try {
			x = delegate.getDriverVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * DatabaseMetaData declares this method and getDriverMinorVersion without throws SQLException,
	 * so there is no try block and no conversion through logger.sqlException. The int comes
	 * straight from the delegate, for example OK (4).
	 */
	@Override
	public final int getDriverMajorVersion() {
		logger.println("\n" + this + ".getDriverMajorVersion()");
		logger.enter();
		int x;
		// This call is outside any try block, so anything the delegate throws propagates
		// unchanged.
		x = delegate.getDriverMajorVersion();
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Follows getDriverMajorVersion: no checked exception in the signature, so the delegate's
	 * value is logged and returned with no try block.
	 */
	@Override
	public final int getDriverMinorVersion() {
		logger.println("\n" + this + ".getDriverMinorVersion()");
		logger.enter();
		int x;
		x = delegate.getDriverMinorVersion();
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Plain boolean forward; the result is whatever the delegate reports about file storage.
	 */
	@Override
	public final boolean usesLocalFiles() throws SQLException {
		logger.println("\n" + this + ".usesLocalFiles()");
		logger.enter();
		boolean x;
		try {
			x = delegate.usesLocalFiles();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Queried separately from usesLocalFiles, so the two answers appear as distinct log entries.
	 */
	@Override
	public final boolean usesLocalFilePerTable() throws SQLException {
		logger.println("\n" + this + ".usesLocalFilePerTable()");
		logger.enter();
		boolean x;
		try {
			x = delegate.usesLocalFilePerTable();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The identifier-case queries from here through storesMixedCaseQuotedIdentifiers each forward
	 * one boolean. Each answer is logged separately, so the trace shows exactly which case rules a
	 * caller checked.
	 */
	@Override
	public final boolean supportsMixedCaseIdentifiers() throws SQLException {
		logger.println("\n" + this + ".supportsMixedCaseIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMixedCaseIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * A caller normalising unquoted names checks this one alongside storesLowerCaseIdentifiers and
	 * storesMixedCaseIdentifiers; each is a separate delegate call.
	 */
	@Override
	public final boolean storesUpperCaseIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesUpperCaseIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesUpperCaseIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean storesLowerCaseIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesLowerCaseIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesLowerCaseIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean storesMixedCaseIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesMixedCaseIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesMixedCaseIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The quoted-identifier variants start here. They are forwarded to the delegate's quoted
	 * methods, never answered from the unquoted ones above.
	 */
	@Override
	public final boolean supportsMixedCaseQuotedIdentifiers()
			throws SQLException {
		logger.println("\n" + this + ".supportsMixedCaseQuotedIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMixedCaseQuotedIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesUpperCaseQuotedIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesUpperCaseQuotedIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesLowerCaseQuotedIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesLowerCaseQuotedIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		logger.println("\n" + this + ".storesMixedCaseQuotedIdentifiers()");
		logger.enter();
		boolean x;
		try {
			x = delegate.storesMixedCaseQuotedIdentifiers();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * JDBC uses a single space to mean quoting is unsupported. That space is logged as OK ( ),
	 * which is easy to misread as an empty string.
	 */
	@Override
	public final String getIdentifierQuoteString() throws SQLException {
		logger.println("\n" + this + ".getIdentifierQuoteString()");
		logger.enter();
		String x;
		try {
			x = delegate.getIdentifierQuoteString();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The keyword list can be long, and the whole comma-separated string goes onto one OK line
	 * without shortening.
	 */
	@Override
	public final String getSQLKeywords() throws SQLException {
		logger.println("\n" + this + ".getSQLKeywords()");
		logger.enter();
		String x;
		try {
			x = delegate.getSQLKeywords();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Like the other function-list getters after it, this returns the delegate's comma-separated
	 * list and logs it in full on one line.
	 */
	@Override
	public final String getNumericFunctions() throws SQLException {
		logger.println("\n" + this + ".getNumericFunctions()");
		logger.enter();
		String x;
		try {
			x = delegate.getNumericFunctions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * String function names are forwarded and logged in the same way; an empty list shows as OK
	 * ().
	 */
	@Override
	public final String getStringFunctions() throws SQLException {
		logger.println("\n" + this + ".getStringFunctions()");
		logger.enter();
		String x;
		try {
			x = delegate.getStringFunctions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * System function list, forwarded unchanged from the delegate.
	 */
	@Override
	public final String getSystemFunctions() throws SQLException {
		logger.println("\n" + this + ".getSystemFunctions()");
		logger.enter();
		String x;
		try {
			x = delegate.getSystemFunctions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Time and date function list, forwarded unchanged; the four list getters never share or
	 * combine their results.
	 */
	@Override
	public final String getTimeDateFunctions() throws SQLException {
		logger.println("\n" + this + ".getTimeDateFunctions()");
		logger.enter();
		String x;
		try {
			x = delegate.getTimeDateFunctions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The escape string is logged raw, so a backslash escape appears as OK (\) with no quoting
	 * around it.
	 */
	@Override
	public final String getSearchStringEscape() throws SQLException {
		logger.println("\n" + this + ".getSearchStringEscape()");
		logger.enter();
		String x;
		try {
			x = delegate.getSearchStringEscape();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * An empty string from the delegate logs as OK () with nothing between the parentheses.
	 */
	@Override
	public final String getExtraNameCharacters() throws SQLException {
		logger.println("\n" + this + ".getExtraNameCharacters()");
		logger.enter();
		String x;
		try {
			x = delegate.getExtraNameCharacters();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The ALTER TABLE support flags are two independent forwards; the add-column answer says
	 * nothing about the drop-column one below.
	 */
	@Override
	public final boolean supportsAlterTableWithAddColumn() throws SQLException {
		logger.println("\n" + this + ".supportsAlterTableWithAddColumn()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsAlterTableWithAddColumn();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsAlterTableWithDropColumn() throws SQLException {
		logger.println("\n" + this + ".supportsAlterTableWithDropColumn()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsAlterTableWithDropColumn();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Boolean forward; column aliasing support is reported exactly as the delegate returns it.
	 */
	@Override
	public final boolean supportsColumnAliasing() throws SQLException {
		logger.println("\n" + this + ".supportsColumnAliasing()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsColumnAliasing();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Forwarded as is; the answer describes the driver's concatenation rule, and the spy does not
	 * test it.
	 */
	@Override
	public final boolean nullPlusNonNullIsNull() throws SQLException {
		logger.println("\n" + this + ".nullPlusNonNullIsNull()");
		logger.enter();
		boolean x;
		try {
			x = delegate.nullPlusNonNullIsNull();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * This no-argument overload and the two-int overload below are forwarded separately, each to
	 * the delegate method with the same signature.
	 */
	@Override
	public final boolean supportsConvert() throws SQLException {
		logger.println("\n" + this + ".supportsConvert()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsConvert();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Both type codes are logged as raw java.sql.Types numbers; asking about INTEGER to VARCHAR
	 * logs fromType = 4 and toType = 12.
	 */
	@Override
	public final boolean supportsConvert(int fromType, int toType)
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsConvert(int fromType, int toType)");
		// The argument lines are printed before enter, so the trace records what was asked even
		// when the delegate then fails.
		logger.println("fromType = " + fromType);
		logger.println("toType = " + toType);
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsConvert(fromType, toType);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Correlation-name support, forwarded as a single boolean.
	 */
	@Override
	public final boolean supportsTableCorrelationNames() throws SQLException {
		logger.println("\n" + this + ".supportsTableCorrelationNames()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsTableCorrelationNames();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Logged under its own header, separately from supportsTableCorrelationNames, even though
	 * callers usually ask both.
	 */
	@Override
	public final boolean supportsDifferentTableCorrelationNames()
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsDifferentTableCorrelationNames()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsDifferentTableCorrelationNames();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * ORDER BY capability flags begin here; each of these is a single delegate call with no
	 * arguments.
	 */
	@Override
	public final boolean supportsExpressionsInOrderBy() throws SQLException {
		logger.println("\n" + this + ".supportsExpressionsInOrderBy()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsExpressionsInOrderBy();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsOrderByUnrelated() throws SQLException {
		logger.println("\n" + this + ".supportsOrderByUnrelated()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOrderByUnrelated();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The three GROUP BY flags from here are independent forwards and are not derived from one
	 * another.
	 */
	@Override
	public final boolean supportsGroupBy() throws SQLException {
		logger.println("\n" + this + ".supportsGroupBy()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsGroupBy();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsGroupByUnrelated() throws SQLException {
		logger.println("\n" + this + ".supportsGroupByUnrelated()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsGroupByUnrelated();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsGroupByBeyondSelect() throws SQLException {
		logger.println("\n" + this + ".supportsGroupByBeyondSelect()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsGroupByBeyondSelect();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Boolean forward for LIKE escape support; it pairs naturally with getSearchStringEscape
	 * above.
	 */
	@Override
	public final boolean supportsLikeEscapeClause() throws SQLException {
		logger.println("\n" + this + ".supportsLikeEscapeClause()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsLikeEscapeClause();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Multiple result set support is reported from the delegate alone, without looking at any
	 * statement state.
	 */
	@Override
	public final boolean supportsMultipleResultSets() throws SQLException {
		logger.println("\n" + this + ".supportsMultipleResultSets()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMultipleResultSets();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsMultipleTransactions() throws SQLException {
		logger.println("\n" + this + ".supportsMultipleTransactions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMultipleTransactions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Single forward; true or false comes straight from the driver.
	 */
	@Override
	public final boolean supportsNonNullableColumns() throws SQLException {
		logger.println("\n" + this + ".supportsNonNullableColumns()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsNonNullableColumns();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The grammar-level flags from here through supportsExtendedSQLGrammar each report one ODBC
	 * grammar level; the spy forwards each separately and does not enforce any ordering between
	 * them.
	 */
	@Override
	public final boolean supportsMinimumSQLGrammar() throws SQLException {
		logger.println("\n" + this + ".supportsMinimumSQLGrammar()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMinimumSQLGrammar();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCoreSQLGrammar() throws SQLException {
		logger.println("\n" + this + ".supportsCoreSQLGrammar()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCoreSQLGrammar();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsExtendedSQLGrammar() throws SQLException {
		logger.println("\n" + this + ".supportsExtendedSQLGrammar()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsExtendedSQLGrammar();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The three ANSI92 levels from here are separate delegate calls. A caller checking all three
	 * produces three trace entries.
	 */
	@Override
	public final boolean supportsANSI92EntryLevelSQL() throws SQLException {
		logger.println("\n" + this + ".supportsANSI92EntryLevelSQL()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsANSI92EntryLevelSQL();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsANSI92IntermediateSQL() throws SQLException {
		logger.println("\n" + this + ".supportsANSI92IntermediateSQL()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsANSI92IntermediateSQL();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsANSI92FullSQL() throws SQLException {
		logger.println("\n" + this + ".supportsANSI92FullSQL()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsANSI92FullSQL();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Integrity enhancement support, forwarded as one boolean.
	 */
	@Override
	public final boolean supportsIntegrityEnhancementFacility()
			throws SQLException {
		logger.println("\n" + this + ".supportsIntegrityEnhancementFacility()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsIntegrityEnhancementFacility();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The three outer-join flags from here are independent forwards; the answer to
	 * supportsFullOuterJoins is not computed from supportsOuterJoins.
	 */
	@Override
	public final boolean supportsOuterJoins() throws SQLException {
		logger.println("\n" + this + ".supportsOuterJoins()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOuterJoins();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsFullOuterJoins() throws SQLException {
		logger.println("\n" + this + ".supportsFullOuterJoins()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsFullOuterJoins();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsLimitedOuterJoins() throws SQLException {
		logger.println("\n" + this + ".supportsLimitedOuterJoins()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsLimitedOuterJoins();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The vendor's term for a schema, returned as the delegate gives it, for example OK (schema).
	 */
	@Override
	public final String getSchemaTerm() throws SQLException {
		logger.println("\n" + this + ".getSchemaTerm()");
		logger.enter();
		String x;
		try {
			x = delegate.getSchemaTerm();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Procedure term, forwarded and logged like the other term strings.
	 */
	@Override
	public final String getProcedureTerm() throws SQLException {
		logger.println("\n" + this + ".getProcedureTerm()");
		logger.enter();
		String x;
		try {
			x = delegate.getProcedureTerm();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Catalog term, forwarded; a null from the delegate shows as OK (null).
	 */
	@Override
	public final String getCatalogTerm() throws SQLException {
		logger.println("\n" + this + ".getCatalogTerm()");
		logger.enter();
		String x;
		try {
			x = delegate.getCatalogTerm();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Position flag for the catalog in qualified names. It goes with getCatalogSeparator below,
	 * but each is a separate delegate call.
	 */
	@Override
	public final boolean isCatalogAtStart() throws SQLException {
		logger.println("\n" + this + ".isCatalogAtStart()");
		logger.enter();
		boolean x;
		try {
			x = delegate.isCatalogAtStart();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Logged like the other strings, so a period separator appears as OK (.).
	 */
	@Override
	public final String getCatalogSeparator() throws SQLException {
		logger.println("\n" + this + ".getCatalogSeparator()");
		logger.enter();
		String x;
		try {
			x = delegate.getCatalogSeparator();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The schema-usage flags from here through supportsSchemasInPrivilegeDefinitions each cover
	 * one statement kind. Each is forwarded and logged on its own.
	 */
	@Override
	public final boolean supportsSchemasInDataManipulation()
			throws SQLException {
		logger.println("\n" + this + ".supportsSchemasInDataManipulation()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSchemasInDataManipulation();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSchemasInProcedureCalls() throws SQLException {
		logger.println("\n" + this + ".supportsSchemasInProcedureCalls()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSchemasInProcedureCalls();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSchemasInTableDefinitions()
			throws SQLException {
		logger.println("\n" + this + ".supportsSchemasInTableDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSchemasInTableDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSchemasInIndexDefinitions() throws SQLException {
		logger.println("\n" + this + ".supportsSchemasInIndexDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSchemasInIndexDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSchemasInPrivilegeDefinitions()
			throws SQLException {
		// The header string is split over three lines, but it still prints as one line naming
		// supportsSchemasInPrivilegeDefinitions.
		logger.println("\n"
				+ this
				+ ".supportsSchemasInPrivilegeDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSchemasInPrivilegeDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The catalog-usage flags mirror the schema group above, with five separate delegate calls
	 * that have their own headers.
	 */
	@Override
	public final boolean supportsCatalogsInDataManipulation()
			throws SQLException {
		logger.println("\n" + this + ".supportsCatalogsInDataManipulation()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCatalogsInDataManipulation();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCatalogsInProcedureCalls() throws SQLException {
		logger.println("\n" + this + ".supportsCatalogsInProcedureCalls()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCatalogsInProcedureCalls();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCatalogsInTableDefinitions()
			throws SQLException {
		logger.println("\n" + this + ".supportsCatalogsInTableDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCatalogsInTableDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		logger.println("\n" + this + ".supportsCatalogsInIndexDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCatalogsInIndexDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCatalogsInPrivilegeDefinitions()
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsCatalogsInPrivilegeDefinitions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCatalogsInPrivilegeDefinitions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Positioned DELETE and UPDATE are asked about separately; the spy does not infer one from the
	 * other.
	 */
	@Override
	public final boolean supportsPositionedDelete() throws SQLException {
		logger.println("\n" + this + ".supportsPositionedDelete()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsPositionedDelete();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsPositionedUpdate() throws SQLException {
		logger.println("\n" + this + ".supportsPositionedUpdate()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsPositionedUpdate();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * SELECT FOR UPDATE support, forwarded as one boolean.
	 */
	@Override
	public final boolean supportsSelectForUpdate() throws SQLException {
		logger.println("\n" + this + ".supportsSelectForUpdate()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSelectForUpdate();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Stored procedure support, forwarded as is; it does not depend on allProceduresAreCallable.
	 */
	@Override
	public final boolean supportsStoredProcedures() throws SQLException {
		logger.println("\n" + this + ".supportsStoredProcedures()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsStoredProcedures();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The five subquery flags from here through supportsCorrelatedSubqueries are independent
	 * single-boolean forwards.
	 */
	@Override
	public final boolean supportsSubqueriesInComparisons() throws SQLException {
		logger.println("\n" + this + ".supportsSubqueriesInComparisons()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSubqueriesInComparisons();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSubqueriesInExists() throws SQLException {
		logger.println("\n" + this + ".supportsSubqueriesInExists()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSubqueriesInExists();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSubqueriesInIns() throws SQLException {
		logger.println("\n" + this + ".supportsSubqueriesInIns()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSubqueriesInIns();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsSubqueriesInQuantifieds() throws SQLException {
		logger.println("\n" + this + ".supportsSubqueriesInQuantifieds()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSubqueriesInQuantifieds();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsCorrelatedSubqueries() throws SQLException {
		logger.println("\n" + this + ".supportsCorrelatedSubqueries()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsCorrelatedSubqueries();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * UNION and UNION ALL support are reported by two separate delegate calls.
	 */
	@Override
	public final boolean supportsUnion() throws SQLException {
		logger.println("\n" + this + ".supportsUnion()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsUnion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsUnionAll() throws SQLException {
		logger.println("\n" + this + ".supportsUnionAll()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsUnionAll();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The four open-across-commit/rollback flags from here each get their own log entry, so cursor
	 * and statement behaviour can be read separately in the trace.
	 */
	@Override
	public final boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		logger.println("\n" + this + ".supportsOpenCursorsAcrossCommit()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOpenCursorsAcrossCommit();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsOpenCursorsAcrossRollback()
			throws SQLException {
		logger.println("\n" + this + ".supportsOpenCursorsAcrossRollback()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOpenCursorsAcrossRollback();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsOpenStatementsAcrossCommit()
			throws SQLException {
		logger.println("\n" + this + ".supportsOpenStatementsAcrossCommit()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOpenStatementsAcrossCommit();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsOpenStatementsAcrossRollback()
			throws SQLException {
		logger.println("\n" + this + ".supportsOpenStatementsAcrossRollback()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsOpenStatementsAcrossRollback();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The getMax limits from here on return the delegate's int unchanged. Under JDBC, 0 means no
	 * limit or an unknown limit, which the log shows as OK (0).
	 */
	@Override
	public final int getMaxBinaryLiteralLength() throws SQLException {
		logger.println("\n" + this + ".getMaxBinaryLiteralLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxBinaryLiteralLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Character literal limit, forwarded; a driver answering 1024 logs OK (1024).
	 */
	@Override
	public final int getMaxCharLiteralLength() throws SQLException {
		logger.println("\n" + this + ".getMaxCharLiteralLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxCharLiteralLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Column name length limit, returned as the delegate reports it.
	 */
	@Override
	public final int getMaxColumnNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The four getMaxColumnsIn limits from here are asked one at a time, and each value is logged
	 * separately.
	 */
	@Override
	public final int getMaxColumnsInGroupBy() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnsInGroupBy()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnsInGroupBy();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxColumnsInIndex() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnsInIndex()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnsInIndex();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxColumnsInOrderBy() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnsInOrderBy()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnsInOrderBy();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxColumnsInSelect() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnsInSelect()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnsInSelect();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxColumnsInTable() throws SQLException {
		logger.println("\n" + this + ".getMaxColumnsInTable()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxColumnsInTable();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The maximum number of concurrent connections, forwarded; 0 follows the same
	 * no-limit-or-unknown convention.
	 */
	@Override
	public final int getMaxConnections() throws SQLException {
		logger.println("\n" + this + ".getMaxConnections()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxConnections();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Cursor name length limit, forwarded unchanged.
	 */
	@Override
	public final int getMaxCursorNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxCursorNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxCursorNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Index length limit in bytes, as the delegate reports it.
	 */
	@Override
	public final int getMaxIndexLength() throws SQLException {
		logger.println("\n" + this + ".getMaxIndexLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxIndexLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Schema name length limit, forwarded like the other name-length limits.
	 */
	@Override
	public final int getMaxSchemaNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxSchemaNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxSchemaNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxProcedureNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxProcedureNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxProcedureNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxCatalogNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxCatalogNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxCatalogNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Row size limit. To interpret it a caller also needs doesMaxRowSizeIncludeBlobs, which is a
	 * separate delegate call.
	 */
	@Override
	public final int getMaxRowSize() throws SQLException {
		logger.println("\n" + this + ".getMaxRowSize()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxRowSize();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Pairs with getMaxRowSize: the two answers come from separate calls, so both log entries are
	 * needed to read the size correctly.
	 */
	@Override
	public final boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		logger.println("\n" + this + ".doesMaxRowSizeIncludeBlobs()");
		logger.enter();
		boolean x;
		try {
			x = delegate.doesMaxRowSizeIncludeBlobs();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Statement text length limit, forwarded.
	 */
	@Override
	public final int getMaxStatementLength() throws SQLException {
		logger.println("\n" + this + ".getMaxStatementLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxStatementLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Limit on concurrently open statements, forwarded; OK (0) means no limit or unknown.
	 */
	@Override
	public final int getMaxStatements() throws SQLException {
		logger.println("\n" + this + ".getMaxStatements()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxStatements();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Table name length limit, forwarded unchanged.
	 */
	@Override
	public final int getMaxTableNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxTableNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxTableNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getMaxTablesInSelect() throws SQLException {
		logger.println("\n" + this + ".getMaxTablesInSelect()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxTablesInSelect();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * User name length limit, the last of the getMax forwards.
	 */
	@Override
	public final int getMaxUserNameLength() throws SQLException {
		logger.println("\n" + this + ".getMaxUserNameLength()");
		logger.enter();
		int x;
		try {
			x = delegate.getMaxUserNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The level comes back as a Connection constant and is logged as its number, for example OK
	 * (2) for TRANSACTION_READ_COMMITTED.
	 */
	@Override
	public final int getDefaultTransactionIsolation() throws SQLException {
		logger.println("\n" + this + ".getDefaultTransactionIsolation()");
		logger.enter();
		int x;
		try {
			x = delegate.getDefaultTransactionIsolation();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * General transaction support. supportsTransactionIsolationLevel below asks about one specific
	 * level.
	 */
	@Override
	public final boolean supportsTransactions() throws SQLException {
		logger.println("\n" + this + ".supportsTransactions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsTransactions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The requested level is logged as its raw number before the call, for example level = 8 for
	 * TRANSACTION_SERIALIZABLE.
	 */
	@Override
	public final boolean supportsTransactionIsolationLevel(int level)
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsTransactionIsolationLevel(int level)");
		logger.println("level = " + level);
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsTransactionIsolationLevel(level);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The four DDL-in-transaction flags from here are separate forwards. The delegate's answers
	 * are logged as given and never reconciled against one another.
	 */
	@Override
	public final boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsDataDefinitionAndDataManipulationTransactions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsDataDefinitionAndDataManipulationTransactions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean supportsDataManipulationTransactionsOnly()
			throws SQLException {
		logger.println("\n" + this
				+ ".supportsDataManipulationTransactionsOnly()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsDataManipulationTransactionsOnly();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean dataDefinitionCausesTransactionCommit()
			throws SQLException {
		logger.println("\n" + this
				+ ".dataDefinitionCausesTransactionCommit()");
		logger.enter();
		boolean x;
		try {
			x = delegate.dataDefinitionCausesTransactionCommit();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean dataDefinitionIgnoredInTransactions()
			throws SQLException {
		logger.println("\n" + this
				+ ".dataDefinitionIgnoredInTransactions()");
		logger.enter();
		boolean x;
		try {
			x = delegate.dataDefinitionIgnoredInTransactions();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The first catalog query that returns a ResultSet. The arguments are logged one per line, and
	 * leave closes the bracket around the delegate call before the driver's result set is wrapped,
	 * so the wrapping happens outside the try.
	 */
	@Override
	public final ResultSet getProcedures(String catalog,
			String schemaPattern, String procedureNamePattern)
			throws SQLException {
		logger.println("\n"
				+ this
				+ ".getProcedures(String catalog, String schemaPattern, String procedureNamePattern)");
		// Null arguments are logged as catalog = null and so on, and passed on unchanged. Under
		// JDBC a null catalog means the catalog is not used to narrow the search.
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("procedureNamePattern = " + procedureNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getProcedures(catalog, schemaPattern,
					procedureNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		// createResultSet receives the logger and the spy connection, so the caller gets a
		// SpyResultSet that logs through the same logger. The OK line then prints the wrapper's
		// toString, not the driver's object.
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Same shape as getProcedures with one more pattern; all four arguments are logged in
	 * declaration order before the call.
	 */
	@Override
	public final ResultSet getProcedureColumns(String catalog,
			String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("procedureNamePattern = " + procedureNamePattern);
		logger.println("columnNamePattern = " + columnNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getProcedureColumns(catalog, schemaPattern,
					procedureNamePattern, columnNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Table lookup: three strings and a type filter are logged, forwarded, and the result is
	 * wrapped like the other catalog queries.
	 */
	@Override
	public final ResultSet getTables(String catalog, String schemaPattern,
			String tableNamePattern, String[] types) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("tableNamePattern = " + tableNamePattern);
		// types is printed through stringArrayToString, because concatenating an array directly
		// prints only its type and identity hash. A null array, which JDBC reads as all table
		// types, is passed to that helper and then to the delegate as is.
		logger.println("types = " + logger.stringArrayToString(types));
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getTables(catalog, schemaPattern, tableNamePattern,
					types);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * The no-argument getSchemas calls the delegate through the DatabaseMetaData interface, unlike
	 * the two-argument overload near the end.
	 */
	@Override
	public final ResultSet getSchemas() throws SQLException {
		logger.println("\n" + this + ".getSchemas()");
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getSchemas();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Catalog list, wrapped into a SpyResultSet before it is returned.
	 */
	@Override
	public final ResultSet getCatalogs() throws SQLException {
		logger.println("\n" + this + ".getCatalogs()");
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getCatalogs();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Table type list; the driver's result set is replaced by a SpyResultSet bound to this
	 * object's logger and connection.
	 */
	@Override
	public final ResultSet getTableTypes() throws SQLException {
		logger.println("\n" + this + ".getTableTypes()");
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getTableTypes();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Column lookup with four arguments, all logged before the call. The wrapped result is the
	 * object the caller reads columns from.
	 */
	@Override
	public final ResultSet getColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern)
			throws SQLException {
		logger.println("\n"
				+ this
				+ ".getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("tableNamePattern = " + tableNamePattern);
		logger.println("columnNamePattern = " + columnNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getColumns(catalog, schemaPattern, tableNamePattern,
					columnNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Here schema and table are exact names and only the column argument is a pattern, following
	 * the DatabaseMetaData signature; the log lines use those same parameter names.
	 */
	@Override
	public final ResultSet getColumnPrivileges(String catalog, String schema,
			String table, String columnNamePattern) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.println("columnNamePattern = " + columnNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getColumnPrivileges(catalog, schema, table,
					columnNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Table privileges: catalog plus two patterns, logged and then forwarded in the same order.
	 */
	@Override
	public final ResultSet getTablePrivileges(String catalog,
			String schemaPattern, String tableNamePattern) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("tableNamePattern = " + tableNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getTablePrivileges(catalog, schemaPattern,
					tableNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * scope is logged as its raw number, for example scope = 2 for bestRowSession, and nullable as
	 * true or false.
	 */
	@Override
	public final ResultSet getBestRowIdentifier(String catalog, String schema,
			String table, int scope, boolean nullable) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.println("scope = " + scope);
		logger.println("nullable = " + nullable);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getBestRowIdentifier(catalog, schema, table, scope,
					nullable);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Version column lookup with three exact names, each logged on its own line.
	 */
	@Override
	public final ResultSet getVersionColumns(String catalog, String schema,
			String table) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getVersionColumns(String catalog, String schema, String table)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getVersionColumns(catalog, schema, table);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * The header line shows only getPrimaryKeys() with no parameter list, but the three argument
	 * lines still follow it as in the other lookups.
	 */
	@Override
	public final ResultSet getPrimaryKeys(String catalog, String schema,
			String table) throws SQLException {
		logger.println("\n" + this + ".getPrimaryKeys()");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getPrimaryKeys(catalog, schema, table);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Imported keys for one table, forwarded and then wrapped.
	 */
	@Override
	public final ResultSet getImportedKeys(String catalog, String schema,
			String table) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getImportedKeys(String catalog, String schema, String table)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getImportedKeys(catalog, schema, table);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Exported keys, the counterpart of getImportedKeys; it uses the same three-argument logging.
	 */
	@Override
	public final ResultSet getExportedKeys(String catalog, String schema,
			String table) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getExportedKeys(String catalog, String schema, String table)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getExportedKeys(catalog, schema, table);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Takes six arguments, three for the parent table and three for the child table, each logged
	 * on its own line before the call.
	 */
	@Override
	public final ResultSet getCrossReference(String primaryCatalog,
			String primarySchema, String primaryTable, String foreignCatalog,
			String foreignSchema, String foreignTable) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)");
		logger.println("primaryCatalog = " + primaryCatalog);
		logger.println("primarySchema = " + primarySchema);
		logger.println("primaryTable = " + primaryTable);
		logger.println("foreignCatalog = " + foreignCatalog);
		logger.println("foreignSchema = " + foreignSchema);
		logger.println("foreignTable = " + foreignTable);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getCrossReference(primaryCatalog, primarySchema,
					primaryTable, foreignCatalog, foreignSchema, foreignTable);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Type information list, wrapped like the other catalog results; it takes no arguments, so
	 * only the header precedes enter.
	 */
	@Override
	public final ResultSet getTypeInfo() throws SQLException {
		logger.println("\n" + this + ".getTypeInfo()");
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getTypeInfo();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * unique and approximate are logged as true or false and passed to the delegate unchanged.
	 */
	@Override
	public final ResultSet getIndexInfo(String catalog, String schema,
			String table, boolean unique, boolean approximate)
			throws SQLException {
		logger.println("\n"
				+ this
				+ ".getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)");
		logger.println("catalog = " + catalog);
		logger.println("schema = " + schema);
		logger.println("table = " + table);
		logger.println("unique = " + unique);
		logger.println("approximate = " + approximate);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getIndexInfo(catalog, schema, table, unique,
					approximate);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * type is a ResultSet constant logged as its number, for example type = 1003 for
	 * TYPE_FORWARD_ONLY or 1004 for TYPE_SCROLL_INSENSITIVE.
	 */
	@Override
	public final boolean supportsResultSetType(int type) throws SQLException {
		logger.println("\n" + this + ".supportsResultSetType(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsResultSetType(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Both codes are logged; a forward-only, read-only check logs type = 1003 and concurrency =
	 * 1007.
	 */
	@Override
	public final boolean supportsResultSetConcurrency(int type, int concurrency)
			throws SQLException {
		logger.println("\n" + this + ".supportsResultSetConcurrency(int type)");
		logger.println("type = " + type);
		logger.println("concurrency = " + concurrency);
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsResultSetConcurrency(type, concurrency);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The six visibility queries and the three detection queries that follow each take one
	 * result-set type code, log it and forward it. The answers are separate, so the trace shows
	 * which type was asked about.
	 */
	@Override
	public final boolean ownUpdatesAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".ownUpdatesAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.ownUpdatesAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean ownDeletesAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".ownDeletesAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.ownDeletesAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean ownInsertsAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".ownInsertsAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.ownInsertsAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean othersUpdatesAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".othersUpdatesAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.othersUpdatesAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean othersDeletesAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".othersDeletesAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.othersDeletesAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean othersInsertsAreVisible(int type) throws SQLException {
		logger.println("\n" + this + ".othersInsertsAreVisible(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.othersInsertsAreVisible(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The detection queries start here, with the same one-argument shape as the visibility queries
	 * above.
	 */
	@Override
	public final boolean updatesAreDetected(int type) throws SQLException {
		logger.println("\n" + this + ".updatesAreDetected(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.updatesAreDetected(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean deletesAreDetected(int type) throws SQLException {
		logger.println("\n" + this + ".deletesAreDetected(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.deletesAreDetected(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final boolean insertsAreDetected(int type) throws SQLException {
		logger.println("\n" + this + ".insertsAreDetected(int type)");
		logger.println("type = " + type);
		logger.enter();
		boolean x;
		try {
			x = delegate.insertsAreDetected(type);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Batch update support, forwarded as one boolean.
	 */
	@Override
	public final boolean supportsBatchUpdates() throws SQLException {
		logger.println("\n" + this + ".supportsBatchUpdates()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsBatchUpdates();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * User-defined type lookup; its types filter is an int array rather than a String array.
	 */
	@Override
	public final ResultSet getUDTs(String catalog, String schemaPattern,
			String typeNamePattern, int[] types) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("typeNamePattern = " + typeNamePattern);
		// intArrayToString formats the int codes, because plain concatenation of an int array
		// would print only its type and identity hash.
		logger.println("types = " + logger.intArrayToString(types));
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getUDTs(catalog, schemaPattern, typeNamePattern, types);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Returns the stored spy connection instead of calling delegate.getConnection, so callers stay
	 * within the spy layer. No delegate call is made, so there is no enter or leave; a null
	 * connection given to init is returned and logged as OK (null).
	 */
	@Override
	public final Connection getConnection() throws SQLException {
		logger.println("\n" + this + ".getConnection()");
		logger.println("OK (" + connection + ")");
		return connection;
	}

	/**
	 * Savepoint support, forwarded as one boolean.
	 */
	@Override
	public final boolean supportsSavepoints() throws SQLException {
		logger.println("\n" + this + ".supportsSavepoints()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsSavepoints();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Named parameter support, as reported by the delegate.
	 */
	@Override
	public final boolean supportsNamedParameters() throws SQLException {
		logger.println("\n" + this + ".supportsNamedParameters()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsNamedParameters();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Multiple open results support, forwarded.
	 */
	@Override
	public final boolean supportsMultipleOpenResults() throws SQLException {
		logger.println("\n" + this + ".supportsMultipleOpenResults()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsMultipleOpenResults();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Generated key support. generatedKeyAlwaysReturned near the end is a separate question with
	 * its own delegate call.
	 */
	@Override
	public final boolean supportsGetGeneratedKeys() throws SQLException {
		logger.println("\n" + this + ".supportsGetGeneratedKeys()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsGetGeneratedKeys();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Supertype lookup with three arguments, logged and then wrapped like the other catalog
	 * queries.
	 */
	@Override
	public final ResultSet getSuperTypes(String catalog, String schemaPattern,
			String typeNamePattern) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getSuperTypes(String catalog, String schemaPattern, String typeNamePattern");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("typeNamePattern = " + typeNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate
					.getSuperTypes(catalog, schemaPattern, typeNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Supertable lookup; same logging and wrapping as getSuperTypes.
	 */
	@Override
	public final ResultSet getSuperTables(String catalog, String schemaPattern,
			String tableNamePattern) throws SQLException {
		logger.println("\n"
				+ this
				+ ".getSuperTables(String catalog, String schemaPattern, String tableNamePattern");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("tableNamePattern = " + tableNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate
					.getSuperTables(catalog, schemaPattern, tableNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Attribute lookup with four arguments, each on its own log line before the call.
	 */
	@Override
	public final ResultSet getAttributes(String catalog, String schemaPattern,
			String typeNamePattern, String attributeNamePattern)
			throws SQLException {
		logger.println("\n"
				+ this
				+ ".getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("typeNamePattern = " + typeNamePattern);
		logger.println("attributeNamePattern = " + attributeNamePattern);
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getAttributes(catalog, schemaPattern, typeNamePattern,
					attributeNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * holdability is logged as a number: 1 for HOLD_CURSORS_OVER_COMMIT and 2 for
	 * CLOSE_CURSORS_AT_COMMIT.
	 */
	@Override
	public final boolean supportsResultSetHoldability(int holdability)
			throws SQLException {
		logger.println("\n"
				+ this
				+ ".supportsResultSetHoldability(int holdability)");
		logger.println("holdability = " + holdability);
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsResultSetHoldability(holdability);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Returns one of those same two codes, so the log shows OK (1) or OK (2).
	 */
	@Override
	public final int getResultSetHoldability() throws SQLException {
		logger.println("\n" + this + ".getResultSetHoldability()");
		logger.enter();
		int x;
		try {
			x = delegate.getResultSetHoldability();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Database major version, as an int from the delegate.
	 */
	@Override
	public final int getDatabaseMajorVersion() throws SQLException {
		logger.println("\n" + this + ".getDatabaseMajorVersion()");
		logger.enter();
		int x;
		try {
			x = delegate.getDatabaseMajorVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Minor version, forwarded separately from the major version.
	 */
	@Override
	public final int getDatabaseMinorVersion() throws SQLException {
		logger.println("\n" + this + ".getDatabaseMinorVersion()");
		logger.enter();
		int x;
		try {
			x = delegate.getDatabaseMinorVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The JDBC version pair is forwarded as two separate calls; a 4.2 driver logs OK (4) here and
	 * OK (2) below.
	 */
	@Override
	public final int getJDBCMajorVersion() throws SQLException {
		logger.println("\n" + this + ".getJDBCMajorVersion()");
		logger.enter();
		int x;
		try {
			x = delegate.getJDBCMajorVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public final int getJDBCMinorVersion() throws SQLException {
		logger.println("\n" + this + ".getJDBCMinorVersion()");
		logger.enter();
		int x;
		try {
			x = delegate.getJDBCMinorVersion();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The int is one of the DatabaseMetaData SQLSTATE type constants, logged as a number such as
	 * OK (2) for sqlStateSQL.
	 */
	@Override
	public final int getSQLStateType() throws SQLException {
		logger.println("\n" + this + ".getSQLStateType()");
		logger.enter();
		int x;
		try {
			x = delegate.getSQLStateType();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Locator copy semantics flag, forwarded.
	 */
	@Override
	public final boolean locatorsUpdateCopy() throws SQLException {
		logger.println("\n" + this + ".locatorsUpdateCopy()");
		logger.enter();
		boolean x;
		try {
			x = delegate.locatorsUpdateCopy();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Not final, unlike the standard methods above, so a subclass can replace this answer;
	 * otherwise it forwards as usual.
	 */
	@Override
	public boolean supportsStatementPooling() throws SQLException {
		logger.println("\n" + this + ".supportsStatementPooling()");
		logger.enter();
		boolean x;
		try {
			x = delegate.supportsStatementPooling();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * The client-length getters come from ExtDatabaseMetaData, not java.sql, so the delegate is
	 * first cast to that interface. If the driver object does not implement it, the
	 * ClassCastException is caught by the Throwable handler and leaves through logger.sqlException
	 * like any other failure.
	 */
	@Override
	public int getClientActionLength() throws SQLException {
		logger.println("\n" + this + ".getClientActionLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientActionLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Same cast-then-forward shape; only the extension method called changes.
     */
    @Override
	public int getClientIDLength() throws SQLException {
		logger.println("\n" + this + ".getClientIDLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientIDLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Client module length, read through the ExtDatabaseMetaData cast.
     */
    @Override
	public int getClientModuleLength() throws SQLException {
		logger.println("\n" + this + ".getClientModuleLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientModuleLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Client program ID length, read through the same cast.
     */
    @Override
	public int getClientProgramIDLength() throws SQLException {
		logger.println("\n" + this + ".getClientProgramIDLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientProgramIDLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Client application name length, from the extension interface.
     */
    @Override
	public int getClientApplicationNameLength() throws SQLException {
		logger.println("\n" + this + ".getClientApplicationNameLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientApplicationNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Client host name length, from the extension interface.
     */
    @Override
	public int getClientHostNameLength() throws SQLException {
		logger.println("\n" + this + ".getClientHostNameLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientHostNameLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Client user length; like the others in this group, it can be overridden because it is not
     * final.
     */
    @Override
	public int getClientUserLength() throws SQLException {
		logger.println("\n" + this + ".getClientUserLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientUserLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
    /**
     * Last of the extension length getters; the value is logged as an int, for example OK (255).
     */
    @Override
	public int getClientAccountingInfoLength() throws SQLException {
		logger.println("\n" + this + ".getClientAccountingInfoLength()");
		logger.enter();
		int x;
		try {
			x = ((ExtDatabaseMetaData) delegate).getClientAccountingInfoLength();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Chooses between the two Big Query base classes before calling, instead of going through the
	 * DatabaseMetaData interface.
	 */
	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		logger.println("\n" + this + ".getClientInfoProperties()");
		logger.enter();
		ResultSet x;
		try {
			// The instanceof test picks the jdbcx BaseMetaData branch. Every other delegate,
			// including null, goes to the BaseDatabaseMetaData branch, and a failed cast or a call
			// on null is converted by the handler below.
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate).getClientInfoProperties();
			} else {
				x = ((BaseDatabaseMetaData) delegate).getClientInfoProperties();
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		// The result goes back exactly as the driver produced it, without SpyClassUtility
		// wrapping, so the OK line shows the driver object's own toString.
		return x;
	}

	/*
	 * below methods print the instance id or cast the delegate to the
	 * matching Big Query base class before calling it
	 */
	@Override
	public final String toString() {
		// Builds the label used in every header line: with id 3 it yields DatabaseMetaData[3]. It
		// reads only id, so it works even before init and then returns DatabaseMetaData[0].
		return "DatabaseMetaData[" + id + "]";
	}

	/**
	 * Uses the same two-way base-class dispatch as getClientInfoProperties, and returns a plain
	 * boolean.
	 */
	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		logger.println("\n" + this + ".autoCommitFailureClosesAllResultSets()");
		logger.enter();
		boolean x;
		try {
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate)
						.autoCommitFailureClosesAllResultSets();
			} else {
				x = ((BaseDatabaseMetaData) delegate)
						.autoCommitFailureClosesAllResultSets();
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Uses the same base-class dispatch, but then wraps the result as a SpyResultSet like the
	 * earlier catalog queries.
	 */
	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws SQLException {
		logger.println("\n" + this
				+ ".getFunctions(String catalog, String schemaPattern, String functionNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("functionNamePattern = " + functionNamePattern);
		logger.enter();
		ResultSet x;
		try {
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate).getFunctions(catalog, schemaPattern,
						functionNamePattern);
			} else {
				x = ((BaseDatabaseMetaData) delegate).getFunctions(catalog, schemaPattern,
						functionNamePattern);
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * Function column lookup: four arguments logged, dispatched by delegate class, and the result
	 * wrapped.
	 */
	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern)
			throws SQLException {
		logger.println("\n" + this
				+ ".getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.println("functionNamePattern = " + functionNamePattern);
		logger.println("columnNamePattern = " + columnNamePattern);
		logger.enter();
		ResultSet x;
		try {
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate).getFunctionColumns(catalog, schemaPattern,functionNamePattern,
						columnNamePattern);
			} else {
				x = ((BaseDatabaseMetaData) delegate).getFunctionColumns(catalog, schemaPattern,
						functionNamePattern, columnNamePattern);
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}

	/**
	 * This two-argument overload goes through the base classes, while the no-argument getSchemas
	 * above calls the delegate directly.
	 */
	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		logger.println("\n" + this
				+ ".getSchemas(String catalog, String schemaPattern)");
		logger.println("catalog = " + catalog);
		logger.println("schemaPattern = " + schemaPattern);
		logger.enter();
		ResultSet x;
		try {
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate).getSchemas(catalog, schemaPattern);
			} else {
				x = ((BaseDatabaseMetaData) delegate).getSchemas(catalog, schemaPattern);
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		SpyResultSet y = SpyClassUtility.creator.createResultSet(x, logger,
				connection);
		logger.println("OK (" + y + ")");
		return y;
	}


	/**
	 * Boolean answer chosen through the same instanceof dispatch; null or an unrelated delegate
	 * ends in the converted exception.
	 */
	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax()	throws SQLException {
		logger.println("\n" + this + ".supportsStoredFunctionsUsingCallSyntax()");
		logger.enter();
		boolean x;
		try {
			if (delegate instanceof BaseMetaData) {
				x = ((BaseMetaData) delegate)
						.supportsStoredFunctionsUsingCallSyntax();
			} else {
				x = ((BaseDatabaseMetaData) delegate)
						.supportsStoredFunctionsUsingCallSyntax();
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}

	/**
	 * Calls the delegate through the interface, then passes the enum value through logger.wrap
	 * before returning it.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		logger.println("\n" + this + ".getRowIdLifetime()");
		logger.enter();
		RowIdLifetime x;
		try {
			x = delegate.getRowIdLifetime();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		// The cast back to RowIdLifetime is outside the try, so if wrap returned some other type,
		// the ClassCastException would not go through logger.sqlException.
		RowIdLifetime y = (RowIdLifetime) logger.wrap(x);
		logger.println("OK (" + y + ")");
		return y;

	}

	@Override
	public boolean isWrapperFor(Class<?> iface) {
		// Tests iface against this spy object through WrapperSupport.canCast, not against the
		// delegate. Nothing is forwarded, so there is no enter or leave, and the signature
		// declares no SQLException.
		logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
		logger.println("iface = " + iface);
		boolean x = WrapperSupport.canCast(iface, this);
		logger.println("OK (" + x + ")");
		return x;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		logger.println("\n" + this + ".unwrap(Class<T> iface)");
		logger.println("iface = " + iface);
		logger.enter();
		Object x;
		try {
			// Like isWrapperFor, this casts the spy itself; the delegate is never returned by
			// unwrap.
			x = WrapperSupport.castOrNull(iface, this);
			if (x == null) {
				logger.leave();
				// The message names the canonical class name, so asking for java.sql.Connection
				// reports Cannot unwrap object to class java.sql.Connection, with SQLState HY000.
				throw new SQLException("Cannot unwrap object to class "
						+ iface.getCanonicalName(), "HY000");
			}
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		// The unchecked cast relies on castOrNull having returned an object compatible with iface;
		// a non-null result is taken as proof of that.
		return (T) x;
	}

	// JDBC 4.1
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		// Unlike the other catalog queries, this one does not log the four arguments, returns the
		// driver's result set unwrapped, and logs a bare OK with no value.
		logger.println("\n" + this + ".getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)");
		logger.enter();
		ResultSet x;
		try {
			x = delegate.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK");
		return x;
	}

	/**
	 * A plain boolean forward in the usual pattern, logged as OK (true) or OK (false); it goes
	 * directly through the DatabaseMetaData interface.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		logger.println("\n" + this + ".generatedKeyAlwaysReturned()");
		logger.enter();
		boolean x;
		try {
			x = delegate.generatedKeyAlwaysReturned();
		} catch (Throwable e) {
			logger.leave();
			throw logger.sqlException(e);
		}
		logger.leave();
		logger.println("OK (" + x + ")");
		return x;
	}
}
