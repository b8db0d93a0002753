/*
 * Wraps a JDBC PreparedStatement so that every call on it is written to a SpyLogger, for tracing
 * the SQL work an application does. Each method follows the same sequence: it writes a header line
 * made of this object's toString and the method signature, writes each argument, calls
 * logger.enter, forwards to delegate, calls logger.leave, and then writes "OK" with any result.
 * Any Throwable from the delegate is passed through logger.sqlException and the returned exception
 * is thrown. Result sets and metadata that come back are wrapped in spy objects, so calls on them
 * are logged too. Some argument objects are also wrapped, through logger.wrapUnlessSpy, before
 * they reach the delegate. The delegate and logger must be set by the constructor or by init
 * before any other method runs.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BasePreparedStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * A <code>spy</code> implementation of {@link java.sql.PreparedStatement}.<p>
 *
 * Every method logs its call and arguments through the {@link SpyLogger},
 * delegates to the wrapped prepared statement and logs the outcome.
 */
public class SpyPreparedStatement extends SpyStatement implements PreparedStatement {

    /**
     * Revision keyword
     */
    private static String footprint = "$Revision$";

    /**
     * The <code>null</code> token
     */
    private static final String nullText = "(null)";

    /**
     * The delegate
     */
    protected PreparedStatement delegate;

    /**
     * Number of this statement, used in its string representation
     */
    private int id;

    /**
     * Last number handed out to a spy prepared statement
     */
    private static int lastId = 0;

    /**
     * Nothing to initialize
     */
    public SpyPreparedStatement() {
    }

    /**
     * Construct a spy prepared statement for the given delegate, logger, and connection.
     *
     * @param   statement   The target object.
     * @param   logger      The logger.
     * @param   connection  The parent connection.
     */
    public SpyPreparedStatement(PreparedStatement statement, SpyLogger logger,
        SpyConnection connection) {
        // All setup goes through init, so an instance built with the no-argument constructor
        // reaches the same state once init is called. Until then delegate and logger are null, and
        // every method here fails at its first logger call. toString still works because it reads
        // only id.
        this.init(statement, logger, connection);
    }

    /**
     * Initialising for a delegate prepared statement and logger
     */
    public void init(PreparedStatement statement, SpyLogger logger, SpyConnection connection) {
        // The typed reference that every method in this class forwards to. It must be non-null
        // before any call, because no method here checks it.
        this.delegate = statement;
        // The same object also goes into the inherited statement field. Code in the parent class
        // that reads statement therefore targets the same object that delegate targets here.
        this.statement = statement;
        // Shared with the spy objects created by executeQuery and getMetaData, so their log output
        // goes to the same logger as this statement's.
        this.logger = logger;
        // Kept so that executeQuery can pass it to createResultSet along with this statement.
        this.connection = connection;
        // Pre-increment makes the first statement number 1, the second 2, and so on. lastId is
        // static, so the count runs across all instances. Calling init again on the same object
        // gives it a new number, and its log name changes with it.
        this.id = ++lastId;
    }

    // -----------------------------------------------------------------------
    // Class specific methods
    // -----------------------------------------------------------------------

    /**
     * {@inheritDoc} The result is wrapped in a {@link SpyResultSet}
     * instance.
     */
    @Override
    @Metadata(
        author = "devuser",
        label = "89:diagnostic-sql",
        description = "2021-05-04"
    )
    public final ResultSet executeQuery() throws SQLException {
        // The leading "\n" puts a blank line before each call. For a statement numbered 3, the
        // header reads "PreparedStatement[3].executeQuery()", with the name taken from toString.
        logger.println("\n" + this + ".executeQuery()");
        ResultSet result;
        // enter runs just before the delegate call. The catch block and the normal path each call
        // leave once, so this enter is matched whether the query succeeds or throws.
        logger.enter();
        try {
            result = delegate.executeQuery();
        } catch (Throwable throwable) {
            logger.leave();
            // Catching Throwable means runtime exceptions and errors from the driver are also
            // routed through logger.sqlException. The caller gets what that method returns, within
            // what the throws SQLException clause allows.
            throw logger.sqlException(throwable);
        }
        logger.leave();

        // Wrapping happens after leave and outside the try, so a failure inside createResultSet is
        // not passed through logger.sqlException. This statement and its connection are given to
        // the new spy result set, and the spy replaces the raw result.
        result = SpyClassUtility.creator.createResultSet(this, result, logger, connection);
        // Logs the wrapped result set's toString, not the driver's, so later lines about that
        // result set can be matched to this call.
        logger.println("OK (" + result + ")");

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Metadata(
        author = "devuser",
        label = "89:diagnostic-sql",
        description = "2021-05-04"
    )
    public final int executeUpdate() throws SQLException {
        // Same sequence as executeQuery, but the int update count is returned unchanged and
        // nothing is wrapped.
        logger.println("\n" + this + ".executeUpdate()");
        int result;
        logger.enter();
        try {
            result = delegate.executeUpdate();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        // For example, an update that touched five rows logs "OK (5)".
        logger.println("OK (" + result + ")");

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Metadata(
        author = "devuser",
        label = "89:diagnostic-sql",
        description = "2021-05-04"
    )
    public final boolean execute() throws SQLException {
        // Forwards to the delegate's execute and returns its boolean unchanged. No result set is
        // fetched or wrapped here.
        logger.println("\n" + this + ".execute()");
        boolean result;
        logger.enter();
        try {
            result = delegate.execute();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        // Logs "OK (true)" or "OK (false)" exactly as the delegate reported.
        logger.println("OK (" + result + ")");

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The sqlType is logged as a raw int. For example, setNull(1, java.sql.Types.VARCHAR) logs
        // "sqlType = 12".
        logger.println("\n" + this + ".setNull(int parameterIndex, int sqlType)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("sqlType = " + sqlType);
        logger.enter();
        try {
            delegate.setNull(parameterIndex, sqlType);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        // typeName is joined by string concatenation, so a null type name logs as "typeName =
        // null".
        logger.println("\n" + this + ".setNull(int paramIndex, int sqlType, String typeName)");
        logger.println("paramIndex = " + paramIndex);
        logger.println("sqlType = " + sqlType);
        logger.println("typeName = " + typeName);
        logger.enter();
        try {
            delegate.setNull(paramIndex, sqlType, typeName);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Primitive values are logged by concatenation. For example, setBoolean(2, true) logs
        // "parameterIndex = 2" and then "x = true".
        logger.println("\n" + this + ".setBoolean(int parameterIndex, boolean x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setBoolean(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setByte(int parameterIndex, byte x) throws SQLException {
        // A byte concatenates as a signed decimal, so (byte) 0xFF logs as "x = -1".
        logger.println("\n" + this + ".setByte(int parameterIndex, byte x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setByte(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setShort(int parameterIndex, short x) throws SQLException {
        // Same sequence as setByte. The short is logged as a signed decimal and forwarded
        // unchanged.
        logger.println("\n" + this + ".setShort(int parameterIndex, short x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setShort(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setInt(int parameterIndex, int x) throws SQLException {
        // Logs the index and int value, then forwards. A bad index is reported by the delegate,
        // not checked here.
        logger.println("\n" + this + ".setInt(int parameterIndex, int x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setInt(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setLong(int parameterIndex, long x) throws SQLException {
        // The long is logged in full decimal form, for example "x = 9000000000".
        logger.println("\n" + this + ".setLong(int parameterIndex, long x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setLong(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setFloat(int parameterIndex, float x) throws SQLException {
        // A float concatenates through Float.toString, so 1.5f logs "x = 1.5" and very large
        // values appear in E notation.
        logger.println("\n" + this + ".setFloat(int parameterIndex, float x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setFloat(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDouble(int parameterIndex, double x) throws SQLException {
        // Double.toString is used, so 1e20 logs "x = 1.0E20" and NaN logs "x = NaN".
        logger.println("\n" + this + ".setDouble(int parameterIndex, double x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setDouble(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // Unlike setString, a null BigDecimal is not replaced by the null token and logs as "x =
        // null". The value is forwarded unchanged.
        logger.println("\n" + this + ".setBigDecimal(int parameterIndex, BigDecimal x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setBigDecimal(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setString(int parameterIndex, String x) throws SQLException {
        logger.println("\n" + this + ".setString(int parameterIndex, String x)");
        logger.println("parameterIndex = " + parameterIndex);
        // A null string logs as "x = (null)" through nullText, while the empty string logs as "x =
        // ", so the two can be told apart in the log.
        logger.println("x = " + (x == null ? nullText : x));
        logger.enter();
        try {
            delegate.setString(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBytes(int parameterIndex, byte[] x) throws SQLException {
        logger.println("\n" + this + ".setBytes(int parameterIndex, byte[] x)");
        logger.println("parameterIndex = " + parameterIndex);
        // Formatting of the array, including a null array, is left to logger.bytesToString. The
        // array itself goes to the delegate unchanged.
        logger.println("x = " + logger.bytesToString(x));
        logger.enter();
        try {
            delegate.setBytes(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDate(int parameterIndex, java.sql.Date x)
    throws SQLException {
        // The date is logged through its toString and forwarded without change.
        logger.println("\n" + this + ".setDate(int parameterIndex, java.sql.Date x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setDate(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTime(int parameterIndex, java.sql.Time x)
    throws SQLException {
        // Same sequence as setDate, using java.sql.Time.toString for the logged value.
        logger.println("\n" + this + ".setTime(int parameterIndex, java.sql.Time x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setTime(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTimestamp(int parameterIndex, java.sql.Timestamp x)
    throws SQLException {
        // Timestamp.toString includes the fractional seconds, so the logged value keeps sub-second
        // precision.
        logger.println("\n" + this + ".setTimestamp(int parameterIndex, java.sql.Timestamp x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setTimestamp(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
        // The stream is wrapped before it is logged, so both the log line and the delegate see the
        // possibly wrapped stream. The cast back to InputStream sits outside the try, so a
        // ClassCastException here would not go through logger.sqlException.
        x = (InputStream)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setAsciiStream(int parameterIndex, java.io.InputStream x, int length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("length = " + length);
        logger.enter();
        try {
            delegate.setAsciiStream(parameterIndex, x, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
        // Same wrap-then-log pattern as setAsciiStream with an int length. The deprecation warning
        // is suppressed because this JDBC method is itself deprecated.
        x = (InputStream)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("length = " + length);
        logger.enter();
        try {
            delegate.setUnicodeStream(parameterIndex, x, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
        // Same wrap-then-log pattern. length is logged as given and forwarded without checks.
        x = (InputStream)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setBinaryStream(int parameterIndex, java.io.InputStream x, int length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("length = " + length);
        logger.enter();
        try {
            delegate.setBinaryStream(parameterIndex, x, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void clearParameters() throws SQLException {
        // No arguments to log. The delegate alone decides what clearing means for values already
        // bound.
        logger.println("\n" + this + ".clearParameters()");
        logger.enter();
        try {
            delegate.clearParameters();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    throws SQLException {
        // wrapUnlessSpy runs before the null test, so a null x still logs as "x = (null)" only if
        // wrapping leaves it null. Both targetSqlType and scale are logged as raw ints.
        x = logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setObject(int parameterIndex, Object x, int targetSqlType, int scale)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + (x == null ? nullText : x));
        logger.println("targetSqlType = " + targetSqlType);
        logger.println("scale = " + scale);
        logger.enter();
        try {
            delegate.setObject(parameterIndex, x, targetSqlType, scale);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException {
        // Same as the four-argument form, without a scale.
        x = logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setObject(int parameterIndex, Object x, int targetSqlType)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + (x == null ? nullText : x));
        logger.println("targetSqlType = " + targetSqlType);
        logger.enter();
        try {
            delegate.setObject(parameterIndex, x, targetSqlType);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setObject(int parameterIndex, Object x) throws SQLException {
        // The object passes through wrapUnlessSpy, and the same reference that is logged is the
        // one handed to the delegate.
        x = logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setObject(int parameterIndex, Object x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + (x == null ? nullText : x));
        logger.enter();
        try {
            delegate.setObject(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addBatch() throws SQLException {
        // Records the delegate's current parameter set into its batch. Nothing is logged apart
        // from the header and "OK".
        logger.println("\n" + this + ".addBatch()");
        logger.enter();
        try {
            delegate.addBatch();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setCharacterStream(int parameterIndex, Reader reader, int length)
    throws SQLException {
        // The log labels are fixed strings, so the reader is logged as "x" even though the
        // parameter is named reader. The cast to Reader sits outside the try, like the stream
        // casts above.
        reader = (Reader)logger.wrapUnlessSpy(reader);
        logger.println("\n" + this + ".setCharacterStream(int parameterIndex, java.io.Reader x, int length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + reader);
        logger.println("length = " + length);
        logger.enter();
        try {
            delegate.setCharacterStream(parameterIndex, reader, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setRef(int parameterIndex, Ref x) throws SQLException {
        // Same wrap, cast and log pattern as the stream setters, applied to a Ref.
        x = (Ref)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setRef(int parameterIndex, Ref x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setRef(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setBlob(int parameterIndex, Blob x) throws SQLException {
        // The Blob is wrapped through wrapUnlessSpy before logging and forwarding.
        x = (Blob)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setBlob(int parameterIndex, Blob x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setBlob(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setClob(int parameterIndex, Clob x) throws SQLException {
        // The Clob is wrapped through wrapUnlessSpy before logging and forwarding.
        x = (Clob)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setClob(int parameterIndex, Clob x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setClob(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setArray(int parameterIndex, Array x) throws SQLException {
        // The Array is wrapped through wrapUnlessSpy before logging and forwarding.
        x = (Array)logger.wrapUnlessSpy(x);
        logger.println("\n" + this + ".setArray(int parameterIndex, Array x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setArray(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ResultSetMetaData getMetaData() throws SQLException {
        // Fetches column metadata from the delegate within the enter and leave pair, then wraps it
        // outside the try.
        logger.println("\n" + this + ".getMetaData()");
        ResultSetMetaData result;
        logger.enter();
        try {
            result = delegate.getMetaData();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();

        SpyResultSetMetaData wrappedResult;
        // A null from the delegate stays null and logs as "OK (null)". Only a non-null result is
        // wrapped in a SpyResultSetMetaData sharing this logger.
        if (result != null) {
            wrappedResult = SpyClassUtility.creator.createResultSetMetaData(result, logger);
        } else {
            wrappedResult = null;
        }

        logger.println("OK (" + wrappedResult + ")");
        return wrappedResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal)
    throws SQLException {
        // The Calendar is logged through its own toString, which lists its fields and can be long.
        // Both the value and the calendar are forwarded unchanged.
        logger.println("\n" + this + ".setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("cal = " + cal);
        logger.enter();
        try {
            delegate.setDate(parameterIndex, x, cal);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal)
    throws SQLException {
        // Same sequence as the Calendar form of setDate, for a Time value.
        logger.println("\n" + this + ".setTime(int parameterIndex, java.sql.Time x, java.util.Calendar cal)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("cal = " + cal);
        logger.enter();
        try {
            delegate.setTime(parameterIndex, x, cal);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setTimestamp(int parameterIndex, java.sql.Timestamp x,
        java.util.Calendar cal)
    throws SQLException {
        // Same sequence as the Calendar form of setDate, for a Timestamp value.
        logger.println("\n" + this + ".setTimestamp(int parameterIndex, java.sql.Timestamp x, java.util.Calendar cal)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("cal = " + cal);
        logger.enter();
        try {
            delegate.setTimestamp(parameterIndex, x, cal);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setURL(int parameterIndex, URL x) throws SQLException {
        // The URL is not passed through wrapUnlessSpy. It is logged through URL.toString and
        // forwarded as given.
        logger.println("\n" + this + ".setURL(int parameterIndex, java.net.URL x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            delegate.setURL(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ParameterMetaData getParameterMetaData() throws SQLException {
        // Unlike getMetaData, there is no null check here. Whatever the delegate returns, null
        // included, goes straight to SpyLoader.wrapParameterMetaData.
        logger.println("\n" + this + ".getParameterMetaData()");
        ParameterMetaData result;
        logger.enter();
        try {
            result = delegate.getParameterMetaData();
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        // Parameter metadata is wrapped through SpyLoader, not through SpyClassUtility.creator as
        // the result set and result set metadata are.
        ParameterMetaData wrapped = SpyLoader.wrapParameterMetaData(
                result, logger);
        // Logs the wrapped object, which is what the caller receives.
        logger.println("OK (" + wrapped + ")");

        return wrapped;
    }

    // -----------------------------------------------------------------------
    // toString
    // -----------------------------------------------------------------------

    /**
     * The string representation of this object
     *
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        // Used in every header line. A statement never given to init has id 0 and prints as
        // "PreparedStatement[0]".
        return "PreparedStatement[" + id + "]";
    }

    //------------------------- JDBC 4.0 -----------------------------------

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        // None of the JDBC 4.0 setters below pass their argument through wrapUnlessSpy, and none
        // are final. The original object is logged and forwarded.
        logger.println("\n" + this + ".setAsciiStream(int parameterIndex, InputStream x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            // The delegate is called through a cast to PreparedStatementWrapper or else to
            // BasePreparedStatement. If it is neither, the ClassCastException is raised inside the
            // try and comes out through logger.sqlException.
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setAsciiStream(parameterIndex, x);
            else
                ((BasePreparedStatement) delegate).setAsciiStream(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Same dispatch as the single-argument form, with a long length that is logged in full.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        logger.println("\n" + this + ".setAsciiStream(int parameterIndex, InputStream x, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setAsciiStream(parameterIndex, x, length);
            else
                ((BasePreparedStatement) delegate).setAsciiStream(parameterIndex, x, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Unwrapped binary stream with no length. It uses the same two-way cast dispatch as
     * setAsciiStream.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        logger.println("\n" + this + ".setBinaryStream(int parameterIndex, InputStream x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setBinaryStream(parameterIndex, x);
            else
                ((BasePreparedStatement) delegate).setBinaryStream(parameterIndex, x);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * A long length version of the binary stream setter. Its dispatch and failure handling match
     * those of the forms above.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        logger.println("\n" + this + ".setBinaryStream(int parameterIndex, InputStream x, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + x);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setBinaryStream(parameterIndex, x, length);
            else
                ((BasePreparedStatement) delegate).setBinaryStream(parameterIndex, x, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Binds a blob from a raw stream. The stream is logged under the label "inputStream" and is
     * not wrapped.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        logger.println("\n" + this + ".setBlob(int parameterIndex, InputStream inputStream)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("inputStream = " + inputStream);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setBlob(parameterIndex, inputStream);
            else
                ((BasePreparedStatement) delegate).setBlob(parameterIndex, inputStream);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Same as the previous form, with a long length that is logged before the call.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        logger.println("\n" + this + ".setBlob(int parameterIndex, InputStream inputStream, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("inputStream = " + inputStream);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setBlob(parameterIndex, inputStream, length);
            else
                ((BasePreparedStatement) delegate).setBlob(parameterIndex, inputStream, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * The reader is logged under the label "value" and forwarded through the same cast dispatch.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        logger.println("\n" + this + ".setCharacterStream(int parameterIndex, Reader value)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + value);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setCharacterStream(parameterIndex, value);
            else
                ((BasePreparedStatement) delegate).setCharacterStream(parameterIndex, value);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Long length character stream. It is not wrapped, unlike the int length form at the top of
     * the class.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader value, long length)
            throws SQLException {
        logger.println("\n" + this + ".setCharacterStream(int parameterIndex, Reader value, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + value);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setCharacterStream(parameterIndex, value, length);
            else
                ((BasePreparedStatement) delegate).setCharacterStream(parameterIndex, value, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Binds a clob from a reader through the cast dispatch. Compare setClob(int, Clob), which
     * wraps its argument first.
     */
    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        logger.println("\n" + this + ".setClob(int parameterIndex, Reader reader)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("reader = " + reader);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setClob(parameterIndex, reader);
            else
                ((BasePreparedStatement) delegate).setClob(parameterIndex, reader);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Same as the previous form, with a long length that is logged before forwarding.
     */
    @Override
    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        logger.println("\n" + this + ".setClob(int parameterIndex, Reader reader, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("reader = " + reader);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setClob(parameterIndex, reader, length);
            else
                ((BasePreparedStatement) delegate).setClob(parameterIndex, reader, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * National character stream without length. The reader is logged and forwarded as given.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        logger.println("\n" + this + ".setNCharacterStream(int parameterIndex, Reader value)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + value);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setNCharacterStream(parameterIndex, value);
            else
                ((BasePreparedStatement) delegate).setNCharacterStream(parameterIndex, value);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Same as the previous form, with a long length.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        logger.println("\n" + this + ".setNCharacterStream(int parameterIndex, Reader value, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + value);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setNCharacterStream(parameterIndex, value, length);
            else
                ((BasePreparedStatement) delegate).setNCharacterStream(parameterIndex, value, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Binds an NClob from a reader through the two-way cast dispatch.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        logger.println("\n" + this + ".setNClob(int parameterIndex, Reader reader)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("reader = " + reader);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setNClob(parameterIndex, reader);
            else
                ((BasePreparedStatement) delegate).setNClob(parameterIndex, reader);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Same as the previous form, with a long length logged before the call.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        logger.println("\n" + this + ".setNClob(int parameterIndex, Reader reader, long length)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("reader = " + reader);
        logger.println("length = " + length);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setNClob(parameterIndex, reader, length);
            else
                ((BasePreparedStatement) delegate).setNClob(parameterIndex, reader, length);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    /**
     * Unlike setString, a null value is not replaced by the null token and logs as "value = null".
     */
    @Override
    public void setNString(int parameterIndex, String value)
            throws SQLException {
        logger.println("\n" + this + ".setNString(int parameterIndex, String value)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + value);
        logger.enter();
        try {
            if (delegate instanceof PreparedStatementWrapper)
                ((PreparedStatementWrapper) delegate).setNString(parameterIndex, value);
            else
                ((BasePreparedStatement) delegate).setNString(parameterIndex, value);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    @Override
    public void setNClob(int parameterIndex, NClob clob) throws SQLException {
        // Calls the delegate directly through the PreparedStatement interface, with no cast
        // dispatch and no wrapping of the NClob.
        logger.println("\n" + this + ".setNClob(int parameterIndex, NClob value)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("value = " + clob);
        logger.enter();
        try {
            delegate.setNClob(parameterIndex, clob);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    @Override
    public void setRowId(int parameterIndex, RowId id) throws SQLException {
        // The parameter named id shadows the id field inside this method, so "x = " prints the
        // RowId. The header still shows the statement number, because toString reads the field.
        logger.println("\n" + this + ".setRowId(int parameterIndex, RowId x)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("x = " + id);
        logger.enter();
        try {
            delegate.setRowId(parameterIndex, id);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }
    @Override
    public void setSQLXML(int parameterIndex, SQLXML sqlxml) throws SQLException {
        // Forwarded directly through the interface, with the SQLXML logged under the label
        // "xmlObject".
        logger.println("\n" + this + ".setSQLXML(int parameterIndex, SQLXML xmlObject)");
        logger.println("parameterIndex = " + parameterIndex);
        logger.println("xmlObject = " + sqlxml);
        logger.enter();
        try {
            delegate.setSQLXML(parameterIndex, sqlxml);
        } catch (Throwable throwable) {
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Checks against this spy object, not the delegate. There is no enter, no leave and no try,
     * and "OK" is logged without the boolean result.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
        logger.println("iface = " + iface);

        boolean result = WrapperSupport.canCast(iface, this);

        logger.println("OK");

        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Resolves the requested interface against this spy object inside an enter and leave pair.
        logger.println("\n" + this + ".unwrap(Class<T> iface)");
        logger.println("iface = " + iface);

        Object result;

        logger.enter();
        try {
            // castOrNull is given this, so a successful unwrap returns the spy or a type it can be
            // cast to, not necessarily the underlying driver object.
            result = WrapperSupport.castOrNull(iface, this);

            // A null from castOrNull means this spy cannot serve as iface. The failure carries
            // SQLState "HY000" and the class's canonical name, and for an anonymous or local class
            // that name is null, so the message ends in "null".
            if (result == null) {
                logger.leave();
                throw new SQLException("Cannot unwrap object to class " +
                        iface.getCanonicalName(),
                        "HY000");
            }
        } catch (Throwable throwable) {
            // The SQLException built above is thrown inside the try, so it is caught here too. The
            // caller receives what logger.sqlException returns for it, not the original exception.
            logger.leave();
            throw logger.sqlException(throwable);
        }
        logger.leave();

        logger.println("OK (" + result + ")");

        // The cast to T is unchecked because of erasure, so no type test happens at this line.
        return (T) result;
    }
}
