/*
 * Wraps a real JDBC Statement so that every call made through it is written to a SpyLogger, with
 * its arguments before the call and its outcome after. Nearly every method follows one sequence:
 * print a header naming this statement and the call, print each argument, call logger.enter,
 * delegate to the wrapped statement, then call logger.leave and print OK with the result. On any
 * Throwable it calls leave and throws whatever logger.sqlException builds from it. Result sets
 * that come back are wrapped through SpyClassUtility.creator so that later calls on them are
 * logged too, and getConnection returns the SpyConnection rather than the real one. The statement,
 * logger and connection are set together by initialize, which must run before any other method,
 * and executeBatch also reports bulk-load figures read from the underlying driver objects.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbc.extensions.ExtStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BulkLoader;
import com.ibm.fluidquery.jdbc.googlebigquerybase.StatementBase;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * This is the Statement class that logs operations and associated parameters
 */
public class SpyStatement implements ExtStatement, Statement {

    @SuppressWarnings("unused")
    private static String footprint = "$Revision$"; //NOI18N

    /**
     * The real Statement.
     */
    protected Statement statement;
    /**
     * Cached logger.
     */
    protected SpyLogger logger;
    /**
     * Parent Connection.
     */
    protected SpyConnection connection;
    /**
     * statement id.
     */
    private int id;
    /**
     * Statement instance count shared across all SpyStatement instances.
     */
    private static int instanceCount = 0;

    /**
     * Public constructor.
     */
    public SpyStatement() {
    }

    /**
     * Constructor.
     */
    public SpyStatement(Statement statement, SpyLogger logger, SpyConnection connection) {
        // Delegates to initialize so that both construction paths set the fields and draw an id in
        // the same way.
        initialize(statement, logger, connection);
    }

    /**
     * Initialize the SpyStatement class
     *
     * @param statement  - the underlying statement to use when processing
     * @param logger     - the logger to use
     * @param connection - the connection to use
     */
    public void initialize(Statement statement, SpyLogger logger, SpyConnection connection) {
        // No null checks are made here: a null statement or logger is stored as given and only
        // fails when a later method uses it.
        this.statement = statement;
        this.logger = logger;
        this.connection = connection;
        // Pre-increment gives the first statement id 1, the second 2, and so on. The counter is
        // static, so ids count across every SpyStatement, and calling initialize again on the same
        // object moves it to a fresh id.
        id = ++instanceCount;
    }

    /**
     * Implements java.sql.Statement.executeQuery()
     */
    @Override
    @Metadata(author="devuser", label="89:diagnostic-sql",
    description="2021-05-04")

    public final ResultSet executeQuery(String s)
            throws SQLException {
        
        // The leading newline separates log entries, and the header is built through toString,
        // giving output such as Statement[3].executeQuery(String sql).
        logger.println("\n" + this + ".executeQuery(String sql)");
        logger.println("sql = " + s);
        // This enter is paired with a leave on both the success path and the failure path below,
        // so the two calls stay balanced whatever the wrapped statement does.
        logger.enter();
        ResultSet resultSet;

        try {
            resultSet = statement.executeQuery(s);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        // Wrapping happens after leave and outside the try, so a failure while creating the spy
        // result set is not converted by logger.sqlException. The caller receives the spy rather
        // than the driver's result set, so its row access is logged as well.
        SpyResultSet spyResultSet = SpyClassUtility.creator.createResultSet(this, resultSet, logger, connection);
        logger.println("OK (" + spyResultSet + ")");

        return spyResultSet;
    }

    /**
     * Implements java.sql.Statement.executeUpdate()
     */
    @Override
    @Metadata(author="devuser", label="89:diagnostic-sql",
    description="2021-05-04")

    public final int executeUpdate(String s)
            throws SQLException {
        
        logger.println("\n" + this + ".executeUpdate(String sql)");
        logger.println("sql = " + s);
        logger.enter();
        int updateCount;
        try {
            // The count is returned exactly as the driver reports it; this wrapper does no
            // checking or adjustment of its own.
            updateCount = statement.executeUpdate(s);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + updateCount + ")");
        return updateCount;
    }

    /**
     * Implements java.sql.Statement.execute()
     */
    @Override
    @Metadata(author="devuser", label="89:diagnostic-sql",
    description="2021-05-04")

    public final boolean execute(String s)
            throws SQLException {
        
        logger.println("\n" + this + ".execute(String sql)");
        logger.println("sql = " + s);
        logger.enter();
        boolean b;
        try {
            // The boolean is passed through unchanged. Under JDBC, true means a result set is
            // available, and fetching it through getResultSet is what wraps it.
            b = statement.execute(s);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");
        return b;
    }

    /**
     * Implements java.sql.Statement.close()
     */
    @Override
    public final void close()
            throws SQLException {
        // Only the wrapped statement is closed. The logger and connection references stay set, so
        // later calls on this object still write their header before delegating.
        logger.println("\n" + this + ".close()");
        logger.enter();
        try {
            statement.close();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getMaxFieldSize()
     */
    @Override
    public final int getMaxFieldSize()
            throws SQLException {
        logger.println("\n" + this + ".getMaxFieldSize()");
        logger.enter();
        int maxFieldSize;
        try {
            // The limit is returned as the driver reports it; under JDBC, 0 means no limit.
            maxFieldSize = statement.getMaxFieldSize();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + maxFieldSize + ")");
        return maxFieldSize;
    }

    /**
     * Implements java.sql.Statement.setMaxFieldSize()
     */
    @Override
    public final void setMaxFieldSize(int i)
            throws SQLException {
        logger.println("\n" + this + ".setMaxFieldSize(int max)");
        // Arguments are logged before the call is delegated, so a rejected value still appears in
        // the log ahead of the error.
        logger.println("max = " + i);
        logger.enter();
        try {
            // The value is not range-checked here. A negative max is left for the driver to
            // reject, and its error comes back through the catch below.
            statement.setMaxFieldSize(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getMaxRows()
     */
    @Override
    public final int getMaxRows()
            throws SQLException {
        logger.println("\n" + this + ".getMaxRows()");
        logger.enter();
        int maxRows;
        try {
            // Under JDBC, 0 means no row limit; the value is logged and returned unchanged.
            maxRows = statement.getMaxRows();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + maxRows + ")");
        return maxRows;
    }

    /**
     * Implements java.sql.Statement.setMaxRows()
     */
    @Override
    public final void setMaxRows(int i)
            throws SQLException {
        logger.println("\n" + this + ".setMaxRows(int max)");
        logger.println("max = " + i);
        logger.enter();
        try {
            statement.setMaxRows(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.setEscapeProcessing()
     */
    @Override
    public final void setEscapeProcessing(boolean flag)
            throws SQLException {
        logger.println("\n" + this + ".setEscapeProcessing(boolean enable)");
        logger.println("enable = " + flag);
        logger.enter();
        try {
            statement.setEscapeProcessing(flag);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getQueryTimeout()
     */
    @Override
    public final int getQueryTimeout()
            throws SQLException {
        logger.println("\n" + this + ".getQueryTimeout()");
        logger.enter();
        int queryTimeout;
        try {
            // The timeout is in seconds as JDBC defines it, where 0 means no timeout.
            queryTimeout = statement.getQueryTimeout();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + queryTimeout + ")");
        return queryTimeout;
    }

    /**
     * Implements java.sql.Statement.setQueryTimeout()
     */
    @Override
    public final void setQueryTimeout(int i)
            throws SQLException {
        logger.println("\n" + this + ".setQueryTimeout(int seconds)");
        logger.println("seconds = " + i);
        logger.enter();
        try {
            statement.setQueryTimeout(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.cancel()
     */
    @Override
    public final void cancel()
            throws SQLException {
        logger.println("\n" + this + ".cancel()");
        logger.enter();
        try {
            // The call goes straight to the wrapped statement with no locking in this wrapper, so
            // its effect on a statement executing in another thread is left to the driver.
            statement.cancel();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getWarnings()
     */
    @Override
    public final SQLWarning getWarnings()
            throws SQLException {
        logger.println("\n" + this + ".getWarnings()");
        logger.enter();
        SQLWarning warning;
        try {
            warning = statement.getWarnings();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        // logWarnings writes the warning chain before the OK line. The SQLWarning itself is
        // returned unwrapped, and a null (no warnings) is handed to logWarnings as it is.
        logger.logWarnings(warning);
        logger.println("OK");
        return warning;
    }

    /**
     * Implements java.sql.Statement.clearWarnings()
     */
    @Override
    public final void clearWarnings()
            throws SQLException {
        logger.println("\n" + this + ".clearWarnings()");
        logger.enter();
        try {
            statement.clearWarnings();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.setCursorName()
     */
    @Override
    public final void setCursorName(String s)
            throws SQLException {
        logger.println("\n" + this + ".setCursorName(String name)");
        logger.println("name = " + s);
        logger.enter();
        try {
            statement.setCursorName(s);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getResultSet()
     */
    @Override
    public final ResultSet getResultSet()
            throws SQLException {
        logger.println("\n" + this + ".getResultSet()");
        logger.enter();
        ResultSet resultSet;
        try {
            resultSet = statement.getResultSet();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        // Starts as null so that when the driver has no current result, which JDBC signals with
        // null (for example after an update), nothing is wrapped and the log shows OK (null).
        SpyResultSet spyResultSet = null;
        if (resultSet != null) {
            spyResultSet = SpyClassUtility.creator.createResultSet(this, resultSet, logger, connection);
        }

        logger.println("OK (" + spyResultSet + ")");

        return spyResultSet;
    }

    /**
     * Implements java.sql.Statement.getUpdateCount()
     */
    @Override
    public final int getUpdateCount()
            throws SQLException {
        logger.println("\n" + this + ".getUpdateCount()");
        logger.enter();
        int updateCount;
        try {
            // A value of -1 is passed through unchanged; under JDBC it means the current result is
            // a result set or there are no more results.
            updateCount = statement.getUpdateCount();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + updateCount + ")");
        return updateCount;
    }

    /**
     * Implements java.sql.Statement.getMoreResults()
     */
    @Override
    public final boolean getMoreResults()
            throws SQLException {
        logger.println("\n" + this + ".getMoreResults()");
        logger.enter();
        boolean b;
        try {
            // Only the flag is returned. The next result set is not wrapped here; it is wrapped
            // when the caller fetches it through getResultSet.
            b = statement.getMoreResults();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");
        return b;
    }

    /**
     * Implements java.sql.Statement.setFetchDirection()
     */
    @Override
    public final void setFetchDirection(int i)
            throws SQLException {
        logger.println("\n" + this + ".setFetchDirection(int direction)");
        logger.println("direction = " + i);
        logger.enter();
        try {
            statement.setFetchDirection(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getFetchDirection()
     */
    @Override
    public final int getFetchDirection()
            throws SQLException {
        logger.println("\n" + this + ".getFetchDirection()");
        logger.enter();
        int i;
        try {
            i = statement.getFetchDirection();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements java.sql.Statement.setFetchSize()
     */
    @Override
    public final void setFetchSize(int i)
            throws SQLException {
        logger.println("\n" + this + ".setFetchSize(int rows)");
        logger.println("rows = " + i);
        logger.enter();
        try {
            // Under JDBC, rows is only a hint that the driver may ignore; if the driver rejects
            // it, the failure is converted below like any other.
            statement.setFetchSize(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.getFetchSize()
     */
    @Override
    public final int getFetchSize()
            throws SQLException {
        logger.println("\n" + this + ".getFetchSize()");
        logger.enter();
        int i;
        try {
            i = statement.getFetchSize();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements java.sql.Statement.getResultSetConcurrency()
     */
    @Override
    public final int getResultSetConcurrency()
            throws SQLException {
        logger.println("\n" + this + ".getResultSetConcurrency()");
        logger.enter();
        int i;
        try {
            i = statement.getResultSetConcurrency();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements java.sql.Statement.getResultSetType()
     */
    @Override
    public final int getResultSetType()
            throws SQLException {
        logger.println("\n" + this + ".getResultSetType()");
        logger.enter();
        int i;
        try {
            i = statement.getResultSetType();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements java.sql.Statement.addBatch()
     */
    @Override
    public final void addBatch(String s)
            throws SQLException {
        logger.println("\n" + this + ".addBatch(String sql)");
        logger.println("sql = " + s);
        logger.enter();
        try {
            // The SQL is queued in the wrapped statement only. This wrapper keeps no copy of the
            // batch, so the log is its only record of what was added.
            statement.addBatch(s);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.clearBatch()
     */
    @Override
    public final void clearBatch()
            throws SQLException {
        logger.println("\n" + this + ".clearBatch()");
        logger.enter();
        try {
            // This clears only the driver's queue; because addBatch keeps no local copy, there is
            // nothing to reset in this object.
            statement.clearBatch();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Implements java.sql.Statement.executeBatch()
     * <p>
     * When bulk load is enabled on the connection, the bulk load outcome is logged as well.
     */
    @Override
    public final int[] executeBatch()
            throws SQLException {
        // The batch is run first, and the bulk-load report follows, all inside one try so the
        // logger is left exactly once on either path.
        logger.println("\n" + this + ".executeBatch()");
        logger.enter();
        int[] updateCounts;
        try {
            // The bulk-load reporting below only inspects driver objects after the batch has run
            // and never alters updateCounts.
            updateCounts = statement.executeBatch();
            // StatementBase supplies the connection, bulk loader and sqlComment read below,
            // whichever of the two wrapper types provided it.
            StatementBase bulkLoadPropertyBase = null; 
		// The real statement must be a StatementWrapper or a BaseStatement, because the bulk-load
		// properties are read from whichever one it is. Any other type fails the cast, and the
		// catch reports that as a batch failure even though the batch above has already run.
		if(statement instanceof StatementWrapper)
				bulkLoadPropertyBase = ( ( StatementWrapper ) statement ).getProperties();
		else	
				bulkLoadPropertyBase = ( ( BaseStatement )statement ).getDelegate();

		// enableBulkLoad is read from the underlying connection's properties and counts as on only
		// for a case-insensitive true. A missing key, false, or any other text skips all bulk-load
		// logging.
		String isDDBBulkLoadEnabled = bulkLoadPropertyBase.connection.connectionProperties.get("enableBulkLoad");
		if ( isDDBBulkLoadEnabled != null && isDDBBulkLoadEnabled.equalsIgnoreCase("true") ) {
			// When the driver connection reports no native bulk load, only a failure banner is
			// written; the batch result is still returned normally.
			if ( bulkLoadPropertyBase.connection.supportsNativeBulkLoad() == false ) {
	                // Update the log region to reflect the failure
				logger.println( "**************Bulk Load Attempt Failed************" );
				logger.println( " Native bulk load not supported for this driver");
				logger.println( "**************Bulk Load Attempt Failed************" );   
			} else {
				long rowsRead = 0, rowsWritten = 0, rowsFailed = 0;          
				BulkLoader bulkLoaderInstance = bulkLoadPropertyBase.getImplDDBulkLoad();
				// A null bulk loader is treated as a failed attempt, and the statement's
				// sqlComment is printed between the failure banners as the explanation.
				if ( bulkLoaderInstance != null ) {
	             	rowsRead = bulkLoaderInstance.getBatchSize();
	                // Determine the number of rows read and the number loaded.
	                rowsRead = bulkLoaderInstance.readRows;
	                // readRows and loadedRows are fields read directly from the loader after the
	                // batch has run. Nothing here resets them, so they reflect whatever the loader
	                // holds at this point.
	                rowsWritten = bulkLoaderInstance.loadedRows;
	                logger.println( "**************Bulk Load Attempt Successful************" );
	                logger.println( " Total number of rows read : " + rowsRead );
	                logger.println( " Total number of rows successfully loaded : " + rowsWritten );
	                // The failed figure is derived rather than read: with readRows 100 and
	                // loadedRows 97, the log shows 3 rows that failed to load.
	                logger.println( " Total number of rows that failed to load : " + (rowsRead-rowsWritten) );
	                logger.println( "**************Bulk Load Attempt Successful************" );
                } else {
					logger.println( "**************Bulk Load Attempt Failed************" );
				    logger.println( bulkLoadPropertyBase.sqlComment );
					logger.println( "**************Bulk Load Attempt Failed************" );
	            }
	         }
    
		}
        } catch (Throwable t) {
            // Anything thrown by the bulk-load inspection, including a NullPointerException from a
            // missing properties object or connection, also lands here. The caller then gets an
            // exception instead of updateCounts.
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        // intArrayToString renders the per-command counts for the log; the array itself is
        // returned exactly as the driver produced it.
        logger.println("OK (" + logger.intArrayToString(updateCounts) + ")");

        return updateCounts;
    }

    /**
     * Implements java.sql.Statement.getConnection()
     */
    @Override
    public final Connection getConnection()
            throws SQLException {
        // Nothing is delegated, so there is no enter/leave pair and no failure path. Returning the
        // SpyConnection keeps the caller inside the logged layer.
        logger.println("\n" + this + ".getConnection()");
        logger.println("OK (" + connection + ")");
        return connection;
    }

    /**
     * Implements java.sql.Statement.getMoreResults(int)
     */
    @Override
    public final boolean getMoreResults(int i)
            throws SQLException {
        logger.println("\n" + this + ".getMoreResults(int current)");
        logger.println("current = " + i);
        logger.enter();
        boolean b;
        try {
            // current is one of the Statement constants, such as CLOSE_CURRENT_RESULT. It is
            // logged as a bare number and passed through unchecked.
            b = statement.getMoreResults(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");

        return b;
    }

    /**
     * Implements java.sql.Statement.getGeneratedKeys()
     */
    @Override
    public final ResultSet getGeneratedKeys()
            throws SQLException {
        logger.println("\n" + this + ".getGeneratedKeys()");
        logger.enter();
        ResultSet resultSet;
        try {
            resultSet = statement.getGeneratedKeys();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        SpyResultSet spyResultSet = null;
        // A null from the driver is passed back as null. Only a non-null result is wrapped, so
        // generated keys are read through a logged result set.
        if (resultSet != null) {
            spyResultSet = SpyClassUtility.creator.createResultSet(this, resultSet, logger, connection);
        }

        logger.println("OK (" + spyResultSet + ")");

        return spyResultSet;
    }

    /**
     * Implements java.sql.Statement.executeUpdate(String, int)
     */
    @Override
    public final int executeUpdate(String s, int i)
            throws SQLException {
        logger.println("\n" + this + ".executeUpdate(String sql, int autoGeneratedKeys)");
        logger.println("sql = " + s);
        logger.println("autoGeneratedKeys = " + i);
        logger.enter();
        int updateCount;
        try {
            updateCount = statement.executeUpdate(s, i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + updateCount + ")");
        return updateCount;
    }

    /**
     * Implements java.sql.Statement.executeUpdate(String, int[])
     */
    @Override
    public final int executeUpdate(String s, int[] i)
            throws SQLException {
        logger.println("\n" + this + ".executeUpdate(String sql, int[] columnIndexes)");
        logger.println("sql = " + s);
        // Arrays are logged through the logger's formatter, because plain string concatenation
        // would print only the array's type and identity hash.
        logger.println("columnIndexes = " + logger.intArrayToString(i));
        logger.enter();
        int updateCount;
        try {
            updateCount = statement.executeUpdate(s, i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + updateCount + ")");
        return updateCount;
    }

    /**
     * Implements java.sql.Statement.executeUpdate(String, String[])
     */
    @Override
    public final int executeUpdate(String s, String[] aStr)
            throws SQLException {
        logger.println("\n" + this + ".executeUpdate(String sql, String[] columnNames)");
        logger.println("sql = " + s);
        logger.println("columnNames = " + logger.stringArrayToString(aStr));
        logger.enter();
        int updateCount;
        try {
            updateCount = statement.executeUpdate(s, aStr);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + updateCount + ")");
        return updateCount;
    }

    /**
     * Implements java.sql.Statement.execute(String, int)
     */
    @Override
    public final boolean execute(String s, int i)
            throws SQLException {
        logger.println("\n" + this + ".execute(String sql, int autoGeneratedKeys)");
        logger.println("sql = " + s);
        logger.println("autoGeneratedKeys = " + i);
        logger.enter();
        boolean b;
        try {
            b = statement.execute(s, i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");
        return b;
    }

    /**
     * Implements java.sql.Statement.execute(String, int[])
     */
    @Override
    public final boolean execute(String s, int[] i)
            throws SQLException {
        logger.println("\n" + this + ".execute(String sql, int[] columnIndexes)");
        logger.println("sql = " + s);
        logger.println("columnIndexes = " + logger.intArrayToString(i));
        logger.enter();
        boolean b;
        try {
            b = statement.execute(s, i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");
        return b;
    }

    /**
     * Implements java.sql.Statement.execute(String, String[])
     */
    @Override
    public final boolean execute(String s, String[] aStr)
            throws SQLException {
        logger.println("\n" + this + ".execute(String sql, String[] columnNames)");
        logger.println("sql = " + s);
        logger.println("columnNames = " + logger.stringArrayToString(aStr));
        logger.enter();
        boolean b;
        try {
            b = statement.execute(s, aStr);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + b + ")");
        return b;
    }

    /**
     * Implements java.sql.Statement.getResultSetHoldability()
     */
    @Override
    public final int getResultSetHoldability()
            throws SQLException {
        logger.println("\n" + this + ".getResultSetHoldability()");
        logger.enter();
        int i;
        try {
            i = statement.getResultSetHoldability();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements ExtStatement.getLongDataCacheSize()
     */
    @Override
    public final int getLongDataCacheSize()
            throws SQLException {
        logger.println("\n" + this + ".getLongDataCacheSize()");
        logger.enter();
        int i;
        try {
            // The cast assumes the wrapped statement implements ExtStatement. If it does not, the
            // ClassCastException is caught below and reaches the caller as the exception
            // logger.sqlException builds.
            i = ((ExtStatement) statement).getLongDataCacheSize();
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + i + ")");
        return i;
    }

    /**
     * Implements ExtStatement.setLongDataCacheSize()
     */
    @Override
    public final void setLongDataCacheSize(int i)
            throws SQLException {
        logger.println("\n" + this + ".setLongDataCacheSize(int cacheSize)");
        logger.println("cacheSize = " + i);
        logger.enter();
        // This uses the same ExtStatement cast as getLongDataCacheSize, and a failed cast is
        // converted in the same way.
        try {
            ((ExtStatement) statement).setLongDataCacheSize(i);
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Utility method to get the id of this SpyStatement instance
     */
    @Override
    public String toString() { // Class = Statement
        // Every log header is built from this string, so the id from initialize is what ties one
        // statement's log lines together, as in Statement[7].close().
        return "Statement[" + id + "]";
    }

    /**
     * Implements java.sql.Statement.isClosed()
     */
    @Override
    public boolean isClosed()
            throws SQLException   {
        logger.println("\n" + this + ".isClosed()");

        logger.enter();

        boolean b;
        // isClosed goes through the driver's concrete classes instead of the Statement interface.
        // A wrapped object of any other type fails the BaseStatement cast inside the try and is
        // converted by logger.sqlException.
        try {
            if(statement instanceof StatementWrapper)
              b = ( ( StatementWrapper)statement).isClosed();
            else	
              b = ( ( BaseStatement)statement).isClosed();
        } catch( Throwable t ) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();

        // Unlike most getters in this class, the returned flag is not written to the log; only OK
        // is.
        logger.println("OK");

        return b;
    }

    /**
     * Poolable state is set through the same StatementWrapper-or-BaseStatement dispatch as
     * isClosed, and the value is logged before it is applied.
     */
    @Override
    public void setPoolable(boolean b) throws SQLException {
        logger.println("\n" + this + ".setPoolable(boolean poolable)");

        logger.println("poolable = " + b);
        logger.enter();

        try {
            // The underlying statement must be a StatementWrapper or a BaseStatement; no other
            // type is handled.
            if(statement instanceof StatementWrapper)
                    ( ( StatementWrapper)statement).setPoolable( b );
            else	
                    ( ( BaseStatement)statement).setPoolable( b );
        } catch( Throwable t ) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();

        logger.println("OK");
    }

    /**
     * Returns the driver object's poolable flag through the same dispatch. As with isClosed, only
     * OK is logged, not the value.
     */
    @Override
    public boolean isPoolable()
            throws SQLException   {
        logger.println("\n" + this + ".isPoolable()");

        logger.enter();

        boolean b;
        try {
        	// The underlying statement must be a StatementWrapper or a BaseStatement; no other
        	// type is handled.
        	if(statement instanceof StatementWrapper)
        		b = ( ( StatementWrapper)statement).isPoolable();
        	else
        		b = ( ( BaseStatement)statement).isPoolable();
        } catch( Throwable t ) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();

        logger.println("OK");

        return b;
    }

    /**
     * Implements Wrapper.isWrapperFor(Class<?>)
     */
    @Override
    public boolean isWrapperFor(Class<?> theInterface) {
        // There is no enter/leave pair and no exception path here, and the check is made against
        // this spy object itself rather than the wrapped statement.
        logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
        logger.println("iface = " + theInterface);

        boolean result = WrapperSupport.canCast(theInterface, this);
        logger.println("OK (" + result + ")");
        return result;
    }

    /**
     * Implements Wrapper.unwrap(Class<?>)
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> theInterface)
            throws SQLException {
        logger.println("\n" + this + ".unwrap(Class<T> iface)");
        logger.println("iface = " + theInterface);
        logger.enter();
        T result = null;
        try {
            // The cast is attempted on this spy rather than on the wrapped statement.
            result = WrapperSupport.castOrNull(theInterface, this);
            if (result == null) {
                logger.leave();
                // A null cast result is the failure case: the message carries the requested
                // class's canonical name, with SQLState HY000.
                throw new SQLException("Cannot unwrap object to class " + theInterface.getCanonicalName(), "HY000");
            }
        } catch (Throwable t) {
            logger.leave();
            throw logger.sqlException(t);
        }
        logger.leave();
        logger.println("OK (" + result + ")");
        return result;
    }

    // JDBC 4.1
    public void closeOnCompletion() throws SQLException {
        // This is delegated straight through the Statement interface, with none of the type
        // dispatch that isClosed and the poolable methods use.
        logger.println("\n" + this + ".closeOnCompletion()");
        logger.enter();
        try {
            statement.closeOnCompletion();
        } catch (Throwable e) {
            logger.leave();
            throw logger.sqlException(e);
        }
        logger.leave();
        logger.println("OK");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        logger.println("\n" + this + ".isCloseOnCompletion()");
        logger.enter();
        boolean result;
        try {
            result = statement.isCloseOnCompletion();
        } catch (Throwable e) {
            logger.leave();
            throw logger.sqlException(e);
        }
        logger.leave();
        // Unlike isClosed and isPoolable, this flag is written into the OK line.
        logger.println("OK (" + result + ")");
        return result;
    }
}
