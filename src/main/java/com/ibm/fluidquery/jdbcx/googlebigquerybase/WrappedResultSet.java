/*
 * Forwards every JDBC ResultSet call to one driver result set held in a field, while a connection
 * handle object registers the wrapper, serves as the lock in close, builds the closed-state error
 * and receives each driver SQLException before it is rethrown. The expected order is attach
 * (directly or through a constructor), then any number of forwarded calls, then close or doClose.
 * Both of those null the delegate. From then on the getters, updaters and cursor moves throw the
 * handle's closed error, isClosed answers true and a further close does nothing. Of the two, only
 * close calls the driver's close and removes the wrapper from the handle's registry; doClose just
 * drops the reference.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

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

/**
 * Wraps a driver ResultSet handed out through a pooled connection handle: every call is routed
 * through the handle, the result set is tracked by the handle so that closing the handle closes
 * it, and getStatement returns the statement wrapper it came from. A closed wrapper is detected
 * through a null delegate, and driver errors are reported to the connection before they are
 * rethrown.
 */
public class WrappedResultSet implements ResultSet, BaseDependent {

    /**
     * Private static string kept by the class; the NON-NLS marker after it keeps
     * string-externalization checks from flagging the literal.
     */
    private static String footprint = "$Revision$"; //$NON-NLS-1$

    /** The driver result set; null once closed. */
    public ResultSet resultSet;

    /**
     * Statement wrapper that getStatement hands back. attach stores it exactly as given, so it is
     * null whenever the two-argument attach or the two-argument constructor was used.
     */
    protected StatementWrapper statement;

    /**
     * Connection handle this wrapper is registered with. It is the lock in close, the factory for
     * the closed-state exception and the receiver of every driver SQLException. Both close and the
     * closed-error path dereference it, so attach must have run before those paths are used.
     */
    protected BaseConnectionWrapper connection;

    /** For subclasses and factories that create the wrapper by name; attach must follow. */
    public WrappedResultSet() {
    }

    /**
     * Wraps a driver result set that has no statement wrapper behind it; while open, getStatement
     * on the result returns null rather than the driver's own statement.
     */
    public WrappedResultSet(ResultSet target, BaseConnectionWrapper conn) {
        attach(target, conn);
    }

    /**
     * Form used when the result set came from a StatementWrapper, so that getStatement can return
     * that wrapper instead of exposing the driver's statement.
     */
    public WrappedResultSet(StatementWrapper parent, ResultSet target, BaseConnectionWrapper conn) {
        attach(parent, target, conn);
    }

    /**
     * Passes a null parent to the full attach, leaving statement null.
     */
    public void attach(ResultSet target, BaseConnectionWrapper conn) {
        attach(null, target, conn);
    }

    /** Wraps the target and registers this wrapper with the connection handle. */
    public void attach(StatementWrapper parent, ResultSet target, BaseConnectionWrapper conn) {
        // All three fields are assigned before the handle is called, so by the time addTrackedItem
        // receives this object its delegate, parent and connection are already in place. A null
        // conn fails at addTrackedItem with a NullPointerException after the fields have been set.
        this.statement = parent;
        this.resultSet = target;
        this.connection = conn;
        // close undoes this registration through removeTrackedItem, but doClose does not touch the
        // registry.
        conn.addTrackedItem(this);
    }

    /**
     * Run from finalize of subclasses such as ResultSetWrapper: a result set still open is dropped
     * from the handle's registry before Object.finalize runs.
     */
    protected void releaseResources() throws Throwable {
        // A wrapper closed through close or doClose has a null delegate and skips the handle call.
        // The same test covers a wrapper built with the no-argument constructor and never
        // attached, because its delegate is also null, so connection is only used when attach has
        // set it together with the delegate.
        if (resultSet != null)
            connection.clearTrackedItems();
        // Runs whether or not the delegate was set; a Throwable from clearTrackedItems skips it
        // and propagates to the subclass that called this method.
        super.finalize();
    }

    /**
     * Gives code working through the BaseDependent interface the raw driver result set. The result
     * is null after close or doClose, so callers must be ready for null.
     */
    @Override
    public Object getDelegate() {
        return resultSet;
    }

    /**
     * Drops the driver reference without closing the driver result set and without removing this
     * wrapper from the handle's registry. Afterwards every forwarded method reports the wrapper as
     * closed and isClosed returns true; calling it again changes nothing.
     */
    @Override
    public void doClose() {
        resultSet = null;
    }

    /**
     * Builds, but does not throw, the exception for use of a closed wrapper. The handle's
     * exception factory makes it from the fixed code 6009, so every closed-state failure raised in
     * this class carries that same code.
     */
    protected SQLException newClosedError() {
        return connection.exceptions.createException(6009);
    }

    /** Closing twice does nothing. */
    @Override
    public void close() throws SQLException {
        try {
            // Locking on the handle keeps the driver close, the registry removal and the nulling
            // of the field from interleaving with other code that synchronizes on the same handle
            // object.
            synchronized (connection) {
                // The driver is closed first. If it throws SQLException the two lines below are
                // skipped, so the wrapper stays registered and keeps its delegate, and a later
                // close tries the driver again. On an already closed wrapper the null delegate
                // raises a NullPointerException here, which the empty catch below turns into a
                // silent return.
                resultSet.close();
                connection.removeTrackedItem(this);
                // Cleared last, so the forwarded methods switch to the closed error only after the
                // driver close and the registry removal have both succeeded.
                resultSet = null;
            }
        } catch (NullPointerException e) {
        } catch (SQLException e) {
            // The handle sees the error first and the same exception object is then rethrown to
            // the caller, the pattern every forwarding method below follows.
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /** The statement wrapper this result set came from, or null for one that has none. */
    @Override
    public Statement getStatement() throws SQLException {
        // An explicit null test instead of the NullPointerException catch used elsewhere, because
        // returning the statement field never touches the delegate and so would not fail on its
        // own.
        if (resultSet == null)
            throw newClosedError();
        return statement;
    }

    /**
     * The argument, named columnIndex, is passed unchanged as the target row number. Under JDBC a
     * positive value counts from the start and a negative one from the end, so absolute(1) targets
     * the first row and absolute(-1) the last; the wrapper adds no range check.
     */
    @Override
    public boolean absolute(int columnIndex) throws SQLException {
        // Shared pattern: a null delegate raises NullPointerException on this call, which becomes
        // the handle's closed error, while a SQLException from the driver goes to
        // handleConnectionError and is rethrown whatever its cause, so plain usage errors reach
        // the handle too.
        try { return resultSet.absolute(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Moves past the last row. A forward-only driver result set rejects this with SQLException,
     * and that usage error still reaches handleConnectionError because the wrapper does not sort
     * errors by kind.
     */
    @Override
    public void afterLast() throws SQLException {
        try { resultSet.afterLast(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the cursor to its start so that the next call to next lands on the first row; it
     * needs a scrollable driver result set.
     */
    @Override
    public void beforeFirst() throws SQLException {
        try { resultSet.beforeFirst(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Discards the updateX values staged on the current row before updateRow. The wrapper keeps no
     * copy of staged values, so the driver alone decides what is undone.
     */
    @Override
    public void cancelRowUpdates() throws SQLException {
        try { resultSet.cancelRowUpdates(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Clears the driver's warning chain; getWarnings then returns null until the driver records a
     * new warning.
     */
    @Override
    public void clearWarnings() throws SQLException {
        try { resultSet.clearWarnings(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Deletes the current row through the driver; where the cursor sits afterwards is whatever the
     * driver leaves.
     */
    @Override
    public void deleteRow() throws SQLException {
        try { resultSet.deleteRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Maps a column label to its 1-based index: for a result with columns ID and NAME,
     * findColumn("NAME") returns 2. An unknown label comes back from the driver as SQLException
     * and is reported to the handle.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        try { return resultSet.findColumn(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Under JDBC a false result means there is no row to move to, as with an empty result, so
     * callers must test it before reading columns.
     */
    @Override
    public boolean first() throws SQLException {
        try { return resultSet.first(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's own Array object, not a wrapper, so calls made on it bypass this class
     * and the handle's error reporting.
     */
    @Override
    public Array getArray(String columnLabel) throws SQLException {
        try { return resultSet.getArray(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Index form; JDBC column numbers start at 1, so an index of 0 is rejected by the driver.
     */
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        try { return resultSet.getArray(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The stream is read from the current row. JDBC expects it to be consumed before the cursor or
     * the next column is read, and this wrapper does not buffer it.
     */
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        try { return resultSet.getAsciiStream(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        try { return resultSet.getAsciiStream(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * x goes to the driver as the scale, the count of digits after the decimal point, so a scale
     * of 2 asks for a value such as 3.14 from a stored 3.14159; how the extra digits are dropped
     * is the driver's choice.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException {
        try { return resultSet.getBigDecimal(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Unscaled form: the driver returns the value with the column's own scale, and SQL NULL comes
     * back as null.
     */
    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        try { return resultSet.getBigDecimal(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Index counterpart of the scaled read; x is again the scale handed to the driver unchanged.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException {
        try { return resultSet.getBigDecimal(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try { return resultSet.getBigDecimal(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Raw bytes as a stream owned by the driver and tied to the current row.
     */
    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        try { return resultSet.getBinaryStream(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        try { return resultSet.getBinaryStream(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Blob returned is the driver's object; this wrapper does not track it, so close has no
     * direct effect on it.
     */
    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        try { return resultSet.getBlob(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        try { return resultSet.getBlob(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * SQL NULL reads as false under JDBC; follow with wasNull to tell it apart from a stored
     * false.
     */
    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        try { return resultSet.getBoolean(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        try { return resultSet.getBoolean(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Narrow numeric read; a value outside the byte range is for the driver to reject or convert.
     */
    @Override
    public byte getByte(String columnLabel) throws SQLException {
        try { return resultSet.getByte(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        try { return resultSet.getByte(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's byte array for the column, or null for SQL NULL.
     */
    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        try { return resultSet.getBytes(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        try { return resultSet.getBytes(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Character data as a Reader from the driver; read it before moving the cursor.
     */
    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        try { return resultSet.getCharacterStream(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        try { return resultSet.getCharacterStream(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Clob is handed out unwrapped, like the other large-object getters.
     */
    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        try { return resultSet.getClob(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        try { return resultSet.getClob(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's CONCUR_READ_ONLY or CONCUR_UPDATABLE value, which tells whether the
     * updateX methods below can succeed.
     */
    @Override
    public int getConcurrency() throws SQLException {
        try { return resultSet.getConcurrency(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Name of the driver's cursor, forwarded as is.
     */
    @Override
    public String getCursorName() throws SQLException {
        try { return resultSet.getCursorName(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Calendar lets the driver build the date in that calendar's time zone rather than the JVM
     * default; the wrapper passes it without inspecting it.
     */
    @Override
    public Date getDate(String columnLabel, Calendar x) throws SQLException {
        try { return resultSet.getDate(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Without a Calendar the date is built in the JVM's default time zone.
     */
    @Override
    public Date getDate(String columnLabel) throws SQLException {
        try { return resultSet.getDate(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Date getDate(int columnIndex, Calendar x) throws SQLException {
        try { return resultSet.getDate(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        try { return resultSet.getDate(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * SQL NULL reads as 0.0; pair with wasNull to detect it.
     */
    @Override
    public double getDouble(String columnLabel) throws SQLException {
        try { return resultSet.getDouble(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        try { return resultSet.getDouble(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reports the driver's current direction hint, one of the ResultSet FETCH_ constants.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        try { return resultSet.getFetchDirection(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Row-count hint as the driver holds it; 0 leaves the batch size to the driver.
     */
    @Override
    public int getFetchSize() throws SQLException {
        try { return resultSet.getFetchSize(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Same NULL rule as getDouble: 0.0 for SQL NULL.
     */
    @Override
    public float getFloat(String columnLabel) throws SQLException {
        try { return resultSet.getFloat(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        try { return resultSet.getFloat(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT from the driver. With the latter a
     * commit may close the driver result set while this wrapper still holds it, and only isClosed,
     * which asks the driver, shows that.
     */
    @Override
    public int getHoldability() throws SQLException {
        try { return resultSet.getHoldability(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * SQL NULL reads as 0, as with the other primitive getters; wasNull distinguishes it from a
     * stored 0.
     */
    @Override
    public int getInt(String columnLabel) throws SQLException {
        try { return resultSet.getInt(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        try { return resultSet.getInt(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Same rule for long columns: 0 for SQL NULL.
     */
    @Override
    public long getLong(String columnLabel) throws SQLException {
        try { return resultSet.getLong(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        try { return resultSet.getLong(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The metadata object is handed out unwrapped, so its methods report errors straight to the
     * caller and never to handleConnectionError.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try { return resultSet.getMetaData(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character column as a Reader supplied by the driver.
     */
    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        try { return resultSet.getNCharacterStream(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        try { return resultSet.getNCharacterStream(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character large object, returned unwrapped.
     */
    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        try { return resultSet.getNClob(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        try { return resultSet.getNClob(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character column as a String; null for SQL NULL.
     */
    @Override
    public String getNString(String columnLabel) throws SQLException {
        try { return resultSet.getNString(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        try { return resultSet.getNString(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The driver converts to the requested class; for example Integer.class on an integer column
     * returns an Integer, and an unsupported class ends as a driver SQLException.
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> x) throws SQLException {
        try { return resultSet.getObject(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The map gives the Java class for each SQL user-defined type name and is passed straight to
     * the driver.
     */
    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException {
        try { return resultSet.getObject(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The driver chooses the Java type from the column's SQL type.
     */
    @Override
    public Object getObject(String columnLabel) throws SQLException {
        try { return resultSet.getObject(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> x) throws SQLException {
        try { return resultSet.getObject(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException {
        try { return resultSet.getObject(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Index forms of getObject behave like their label counterparts above.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        try { return resultSet.getObject(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * SQL REF value, returned as the driver's object.
     */
    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        try { return resultSet.getRef(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        try { return resultSet.getRef(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * 1-based number of the current row, or 0 when there is none, for example before the first
     * call to next.
     */
    @Override
    public int getRow() throws SQLException {
        try { return resultSet.getRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Row identifier as the driver represents it.
     */
    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        try { return resultSet.getRowId(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        try { return resultSet.getRowId(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * XML column as the driver's SQLXML object.
     */
    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        try { return resultSet.getSQLXML(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        try { return resultSet.getSQLXML(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Narrow numeric read; SQL NULL gives 0.
     */
    @Override
    public short getShort(String columnLabel) throws SQLException {
        try { return resultSet.getShort(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        try { return resultSet.getShort(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns null for SQL NULL, unlike the primitive getters.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        try { return resultSet.getString(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        try { return resultSet.getString(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar form: the time is built in the calendar's zone instead of the JVM default.
     */
    @Override
    public Time getTime(String columnLabel, Calendar x) throws SQLException {
        try { return resultSet.getTime(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        try { return resultSet.getTime(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Time getTime(int columnIndex, Calendar x) throws SQLException {
        try { return resultSet.getTime(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        try { return resultSet.getTime(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar form for timestamps, with the same time zone rule as getDate and getTime.
     */
    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException {
        try { return resultSet.getTimestamp(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        try { return resultSet.getTimestamp(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException {
        try { return resultSet.getTimestamp(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        try { return resultSet.getTimestamp(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * TYPE_FORWARD_ONLY or a scrollable constant from the driver; it decides whether absolute,
     * previous and the other scroll moves are allowed.
     */
    @Override
    public int getType() throws SQLException {
        try { return resultSet.getType(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The driver builds a java.net.URL from the column; a malformed value arrives as SQLException.
     */
    @Override
    public URL getURL(String columnLabel) throws SQLException {
        try { return resultSet.getURL(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        try { return resultSet.getURL(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Deprecated in JDBC and forwarded as is, so support depends on the driver.
     */
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        try { return resultSet.getUnicodeStream(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        try { return resultSet.getUnicodeStream(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Warnings are read from the driver chain and not passed to the handle, since they arrive as a
     * return value rather than a thrown exception.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        try { return resultSet.getWarnings(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Writes the insert row built with moveToInsertRow and the updateX calls; a typical sequence
     * is moveToInsertRow, updateString(1, "a"), insertRow, moveToCurrentRow.
     */
    @Override
    public void insertRow() throws SQLException {
        try { resultSet.insertRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        try { return resultSet.isAfterLast(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * For an empty result both isBeforeFirst and isAfterLast return false under JDBC.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        try { return resultSet.isBeforeFirst(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The one forwarding method that treats a null delegate as an answer rather than an error:
     * after close or doClose it returns true without calling the handle. While the delegate is set
     * the driver decides, so a result set closed on the driver side reports true while the wrapper
     * is still registered.
     */
    @Override
    public boolean isClosed() throws SQLException {
        try { return resultSet.isClosed(); }
        catch (NullPointerException e) { return true; }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public boolean isFirst() throws SQLException {
        try { return resultSet.isFirst(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Under JDBC the driver may have to read ahead one row to answer.
     */
    @Override
    public boolean isLast() throws SQLException {
        try { return resultSet.isLast(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Asked of the driver object only, so the answer covers the driver's classes and interfaces
     * and not this wrapper's own class.
     */
    @Override
    public boolean isWrapperFor(Class<?> x) throws SQLException {
        try { return resultSet.isWrapperFor(x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns false for an empty result.
     */
    @Override
    public boolean last() throws SQLException {
        try { return resultSet.last(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Leaves the insert row and returns to the row that was current before moveToInsertRow.
     */
    @Override
    public void moveToCurrentRow() throws SQLException {
        try { resultSet.moveToCurrentRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Switches to the staging row used by insertRow; the current-row position is remembered for
     * moveToCurrentRow.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        try { resultSet.moveToInsertRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The usual read loop calls this until it returns false; getters called after that fail in the
     * driver, and those failures also pass through handleConnectionError.
     */
    @Override
    public boolean next() throws SQLException {
        try { return resultSet.next(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Scrollable counterpart of next; false when the cursor moves before the first row.
     */
    @Override
    public boolean previous() throws SQLException {
        try { return resultSet.previous(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reloads the current row from the database, dropping staged updateX values.
     */
    @Override
    public void refreshRow() throws SQLException {
        try { resultSet.refreshRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The argument, named columnIndex, is a row offset from the current position: relative(-2)
     * from row 5 moves to row 3, and relative(0) stays put.
     */
    @Override
    public boolean relative(int columnIndex) throws SQLException {
        try { return resultSet.relative(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The three row-change queries answer from the driver's view of the current row.
     */
    @Override
    public boolean rowDeleted() throws SQLException {
        try { return resultSet.rowDeleted(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public boolean rowInserted() throws SQLException {
        try { return resultSet.rowInserted(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        try { return resultSet.rowUpdated(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * columnIndex here carries a fetch direction constant such as ResultSet.FETCH_FORWARD; it is
     * not validated here, and a rejected value returns as the driver's SQLException.
     */
    @Override
    public void setFetchDirection(int columnIndex) throws SQLException {
        try { resultSet.setFetchDirection(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * columnIndex here is a row-count hint: 500 asks the driver to fetch 500 rows per round trip,
     * and a negative value is rejected by the driver.
     */
    @Override
    public void setFetchSize(int columnIndex) throws SQLException {
        try { resultSet.setFetchSize(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Delegated like isWrapperFor, so the returned object comes from the driver, not this wrapper,
     * and a caller that unwraps holds an object the handle does not track.
     */
    @Override
    public <T> T unwrap(Class<T> x) throws SQLException {
        try { return resultSet.unwrap(x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The update methods only stage a value in the current or insert row; nothing is written until
     * updateRow or insertRow.
     */
    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        try { resultSet.updateArray(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        try { resultSet.updateArray(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the stream length in bytes; the int and long forms differ only in the width of that
     * length.
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int y) throws SQLException {
        try { resultSet.updateAsciiStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long y) throws SQLException {
        try { resultSet.updateAsciiStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Without a length the driver reads the stream to its end.
     */
    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        try { resultSet.updateAsciiStream(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int y) throws SQLException {
        try { resultSet.updateAsciiStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long y) throws SQLException {
        try { resultSet.updateAsciiStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        try { resultSet.updateAsciiStream(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a decimal value; the driver applies the column's scale when writing it.
     */
    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        try { resultSet.updateBigDecimal(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        try { resultSet.updateBigDecimal(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Binary stream counterpart of updateAsciiStream, with y again the byte length.
     */
    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int y) throws SQLException {
        try { resultSet.updateBinaryStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long y) throws SQLException {
        try { resultSet.updateBinaryStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        try { resultSet.updateBinaryStream(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int y) throws SQLException {
        try { resultSet.updateBinaryStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long y) throws SQLException {
        try { resultSet.updateBinaryStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        try { resultSet.updateBinaryStream(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the number of bytes to read from the stream into the Blob.
     */
    @Override
    public void updateBlob(String columnLabel, InputStream x, long y) throws SQLException {
        try { resultSet.updateBlob(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        try { resultSet.updateBlob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages an existing Blob object as the column value.
     */
    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        try { resultSet.updateBlob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long y) throws SQLException {
        try { resultSet.updateBlob(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        try { resultSet.updateBlob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        try { resultSet.updateBlob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a boolean; SQL NULL needs updateNull instead.
     */
    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        try { resultSet.updateBoolean(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        try { resultSet.updateBoolean(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        try { resultSet.updateByte(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        try { resultSet.updateByte(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages the whole byte array as the column value.
     */
    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        try { resultSet.updateBytes(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        try { resultSet.updateBytes(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y counts characters, not bytes.
     */
    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int y) throws SQLException {
        try { resultSet.updateCharacterStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long y) throws SQLException {
        try { resultSet.updateCharacterStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        try { resultSet.updateCharacterStream(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int y) throws SQLException {
        try { resultSet.updateCharacterStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long y) throws SQLException {
        try { resultSet.updateCharacterStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        try { resultSet.updateCharacterStream(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Clob from a Reader, with y the number of characters to read.
     */
    @Override
    public void updateClob(String columnLabel, Reader x, long y) throws SQLException {
        try { resultSet.updateClob(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        try { resultSet.updateClob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        try { resultSet.updateClob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long y) throws SQLException {
        try { resultSet.updateClob(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        try { resultSet.updateClob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        try { resultSet.updateClob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * ResultSet has no Calendar form of updateDate, so time zone handling for staged dates rests
     * with the driver.
     */
    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        try { resultSet.updateDate(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        try { resultSet.updateDate(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a double; conversion to the column's SQL type is up to the driver.
     */
    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        try { resultSet.updateDouble(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        try { resultSet.updateDouble(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        try { resultSet.updateFloat(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        try { resultSet.updateFloat(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        try { resultSet.updateInt(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        try { resultSet.updateInt(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a long; an out-of-range value for the column is the driver's to reject.
     */
    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        try { resultSet.updateLong(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        try { resultSet.updateLong(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character stream; y counts characters.
     */
    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long y) throws SQLException {
        try { resultSet.updateNCharacterStream(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        try { resultSet.updateNCharacterStream(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long y) throws SQLException {
        try { resultSet.updateNCharacterStream(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        try { resultSet.updateNCharacterStream(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character large object from a Reader of y characters.
     */
    @Override
    public void updateNClob(String columnLabel, Reader x, long y) throws SQLException {
        try { resultSet.updateNClob(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        try { resultSet.updateNClob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        try { resultSet.updateNClob(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long y) throws SQLException {
        try { resultSet.updateNClob(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        try { resultSet.updateNClob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        try { resultSet.updateNClob(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a national-character string.
     */
    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        try { resultSet.updateNString(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        try { resultSet.updateNString(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages SQL NULL for the column, the only way to null a column of primitive type through
     * these methods.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException {
        try { resultSet.updateNull(columnLabel); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        try { resultSet.updateNull(columnIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the JDBC scaleOrLength: digits after the decimal point for a BigDecimal, or the length
     * for stream and reader values; for BigDecimal 1.2345 with y of 2 the driver stores two
     * decimals.
     */
    @Override
    public void updateObject(String columnLabel, Object x, int y) throws SQLException {
        try { resultSet.updateObject(columnLabel, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        try { resultSet.updateObject(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateObject(int columnIndex, Object x, int y) throws SQLException {
        try { resultSet.updateObject(columnIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        try { resultSet.updateObject(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        try { resultSet.updateRef(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        try { resultSet.updateRef(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Sends the staged values of the current row to the database; a refusal, such as on a
     * read-only result set, reaches handleConnectionError like any other driver error.
     */
    @Override
    public void updateRow() throws SQLException {
        try { resultSet.updateRow(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a row identifier value.
     */
    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        try { resultSet.updateRowId(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        try { resultSet.updateRowId(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages an XML value.
     */
    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        try { resultSet.updateSQLXML(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        try { resultSet.updateSQLXML(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        try { resultSet.updateShort(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        try { resultSet.updateShort(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a string; a null argument passes to the driver unchanged.
     */
    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        try { resultSet.updateString(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        try { resultSet.updateString(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a time value without a Calendar.
     */
    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        try { resultSet.updateTime(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        try { resultSet.updateTime(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stages a timestamp value without a Calendar.
     */
    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        try { resultSet.updateTimestamp(columnLabel, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        try { resultSet.updateTimestamp(columnIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reports on the last column read through this wrapper, because every getter above reads the
     * same driver object; for a NULL integer column getInt returns 0 and wasNull then returns
     * true. A wrapper closed between the two calls throws the closed error instead.
     */
    @Override
    public boolean wasNull() throws SQLException {
        try { return resultSet.wasNull(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }
}
