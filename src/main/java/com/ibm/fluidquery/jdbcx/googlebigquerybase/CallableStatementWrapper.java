/*
 * Forwards calls on a JDBC callable statement to the driver's CallableStatement. Each
 * CallableStatement method defined here passes its arguments unchanged to callableStatement and
 * returns the driver's result unchanged, inside one guard. A NullPointerException is replaced by
 * the error from newClosedError, and an SQLException is first given to
 * connection.handleConnectionError and then rethrown as the same object. initialize gives the
 * driver statement to the superclass and also keeps it in this class, so inherited calls and the
 * calls below reach one driver statement. Once doClose empties the field, every method in this
 * class takes the closed path.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a driver CallableStatement so that every call is routed through the owning connection
 * wrapper, as PreparedStatementWrapper does for the prepared statement calls it inherits. A closed
 * wrapper is detected through a null delegate, and driver errors are reported to the connection
 * before they are rethrown.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    /** The same driver statement as the superclass delegates; cleared by doClose. */
    protected CallableStatement callableStatement;

    /** For factories that create the wrapper by name; initialize must follow. */
    public CallableStatementWrapper() {
    }

    /**
     * Builds a usable wrapper in one step, the same as the no-argument constructor followed by
     * initialize with these arguments.
     */
    public CallableStatementWrapper(BaseConnectionWrapper conn, CallableStatement stat) {
        initialize(conn, stat);
    }

    /**
     * Until this runs, callableStatement is null, so every method here would report the statement
     * as closed. The superclass is set up first and then the field. A second call replaces the
     * statement this class uses.
     */
    public void initialize(BaseConnectionWrapper conn, CallableStatement stat) {
        super.initialize(conn, stat);
        this.callableStatement = stat;
    }

    /**
     * The field is cleared before super.doClose, so this class's methods already take the closed
     * path even if the superclass close throws. The driver statement itself is not called here.
     */
    @Override
    public void doClose() {
        this.callableStatement = null;
        super.doClose();
    }

    /**
     * Sets the pattern every method below follows. Calling through a null callableStatement throws
     * NullPointerException, which becomes the closed error; the catch also takes any
     * NullPointerException raised inside the driver call. An SQLException goes to
     * handleConnectionError before being rethrown, so the caller still gets the driver's own
     * exception with its SQLState and error code. Other runtime exceptions pass through untouched.
     */
    @Override
    public Array getArray(String parameterName) throws SQLException {
        try { return callableStatement.getArray(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The index is 1-based, as everywhere in JDBC. An index with no registered OUT parameter is
     * the driver's to reject, and its SQLException takes the reporting path.
     */
    @Override
    public Array getArray(int parameterIndex) throws SQLException {
        try { return callableStatement.getArray(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's BigDecimal as is; unlike the two-argument overload, no scale is
     * requested.
     */
    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        try { return callableStatement.getBigDecimal(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The older JDBC form whose second argument is a scale. x goes to the driver unchanged, so any
     * rounding, e.g. to 2 places for x = 2, is done by the driver.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException {
        try { return callableStatement.getBigDecimal(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The named and indexed forms forward to distinct driver methods; mixing both styles on one
     * statement is not checked here.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        try { return callableStatement.getBigDecimal(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Blob comes back as the driver's own object, not wrapped, so later calls on it do not go
     * through handleConnectionError.
     */
    @Override
    public Blob getBlob(String parameterName) throws SQLException {
        try { return callableStatement.getBlob(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; the Blob is likewise handed out unwrapped.
     */
    @Override
    public Blob getBlob(int parameterIndex) throws SQLException {
        try { return callableStatement.getBlob(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Under JDBC a SQL NULL reads as false here, so a caller must ask wasNull afterwards to tell
     * NULL from a real false.
     */
    @Override
    public boolean getBoolean(String parameterName) throws SQLException {
        try { return callableStatement.getBoolean(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The same false-for-NULL rule applies when reading by position.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException {
        try { return callableStatement.getBoolean(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reads SQL NULL as 0. For example, a NULL OUT parameter and one holding 0 both give 0 until
     * wasNull is asked.
     */
    @Override
    public byte getByte(String parameterName) throws SQLException {
        try { return callableStatement.getByte(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; NULL again reads as 0 until wasNull is checked.
     */
    @Override
    public byte getByte(int parameterIndex) throws SQLException {
        try { return callableStatement.getByte(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A SQL NULL comes back as null rather than an empty array, so no wasNull check is needed for
     * this getter.
     */
    @Override
    public byte[] getBytes(String parameterName) throws SQLException {
        try { return callableStatement.getBytes(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; SQL NULL gives null, not an empty array.
     */
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException {
        try { return callableStatement.getBytes(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Reader is the driver's and is returned unwrapped. An IOException while reading it arises
     * outside this wrapper and never reaches handleConnectionError.
     */
    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
        try { return callableStatement.getCharacterStream(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        try { return callableStatement.getCharacterStream(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * As with getBlob, the Clob is handed out directly.
     */
    @Override
    public Clob getClob(String parameterName) throws SQLException {
        try { return callableStatement.getClob(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; the Clob is the driver's own object.
     */
    @Override
    public Clob getClob(int parameterIndex) throws SQLException {
        try { return callableStatement.getClob(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Calendar x supplies the time zone the driver uses to build the Date. The wrapper passes
     * it without inspecting it, null included.
     */
    @Override
    public Date getDate(String parameterName, Calendar x) throws SQLException {
        try { return callableStatement.getDate(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Without a Calendar the driver applies its default time zone, so the same stored value can
     * give a different Date than the overload above.
     */
    @Override
    public Date getDate(String parameterName) throws SQLException {
        try { return callableStatement.getDate(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form with Calendar x; the time-zone handling is the driver's.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar x) throws SQLException {
        try { return callableStatement.getDate(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException {
        try { return callableStatement.getDate(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A NULL OUT parameter reads as 0.0; wasNull tells it apart from a stored zero.
     */
    @Override
    public double getDouble(String parameterName) throws SQLException {
        try { return callableStatement.getDouble(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; NULL reads as 0.0.
     */
    @Override
    public double getDouble(int parameterIndex) throws SQLException {
        try { return callableStatement.getDouble(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A NULL OUT parameter reads as 0.0f, and any narrowing from a wider stored value is done by
     * the driver.
     */
    @Override
    public float getFloat(String parameterName) throws SQLException {
        try { return callableStatement.getFloat(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException {
        try { return callableStatement.getFloat(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Overflow or narrowing, e.g. reading a value above Integer.MAX_VALUE, is the driver's to
     * detect; its SQLException is reported like any other.
     */
    @Override
    public int getInt(String parameterName) throws SQLException {
        try { return callableStatement.getInt(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form of getInt; only the driver checks the index.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException {
        try { return callableStatement.getInt(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The same NULL rule as the other primitive getters applies: 0 until wasNull says otherwise.
     */
    @Override
    public long getLong(String parameterName) throws SQLException {
        try { return callableStatement.getLong(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; 0 for NULL, as with getInt.
     */
    @Override
    public long getLong(int parameterIndex) throws SQLException {
        try { return callableStatement.getLong(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character stream, returned as the driver gives it, with the same unwrapped-object
     * rule as getCharacterStream.
     */
    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
        try { return callableStatement.getNCharacterStream(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        try { return callableStatement.getNCharacterStream(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The NClob is returned as the driver's object, as getClob does.
     */
    @Override
    public NClob getNClob(String parameterName) throws SQLException {
        try { return callableStatement.getNClob(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException {
        try { return callableStatement.getNClob(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Null for SQL NULL, as with getString.
     */
    @Override
    public String getNString(String parameterName) throws SQLException {
        try { return callableStatement.getNString(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException {
        try { return callableStatement.getNString(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Conversion to the class x is done entirely by the driver. An unsupported target comes back
     * as its SQLException and is reported to the connection.
     */
    @Override
    public <T> T getObject(String parameterName, Class<T> x) throws SQLException {
        try { return callableStatement.getObject(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The type map x applies to this call only; the wrapper passes the same Map reference and
     * keeps nothing from it.
     */
    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> x) throws SQLException {
        try { return callableStatement.getObject(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The driver chooses the Java type of the result from the registered SQL type.
     */
    @Override
    public Object getObject(String parameterName) throws SQLException {
        try { return callableStatement.getObject(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form of the class-targeted getter; a null x is forwarded to the driver.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> x) throws SQLException {
        try { return callableStatement.getObject(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form with a per-call type map x, passed by reference.
     */
    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> x) throws SQLException {
        try { return callableStatement.getObject(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Java type is chosen by the driver, as in the named form.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException {
        try { return callableStatement.getObject(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Ref and the other JDBC object types below are returned as the driver's objects; none is
     * wrapped.
     */
    @Override
    public Ref getRef(String parameterName) throws SQLException {
        try { return callableStatement.getRef(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException {
        try { return callableStatement.getRef(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The RowId is returned as the driver produced it, without change.
     */
    @Override
    public RowId getRowId(String parameterName) throws SQLException {
        try { return callableStatement.getRowId(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException {
        try { return callableStatement.getRowId(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The SQLXML object is returned unwrapped, so reading it does not pass through this guard.
     */
    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException {
        try { return callableStatement.getSQLXML(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        try { return callableStatement.getSQLXML(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * SQL NULL reads as 0; values beyond the short range are the driver's to handle.
     */
    @Override
    public short getShort(String parameterName) throws SQLException {
        try { return callableStatement.getShort(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException {
        try { return callableStatement.getShort(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns null for SQL NULL, so wasNull is not needed to detect it here.
     */
    @Override
    public String getString(String parameterName) throws SQLException {
        try { return callableStatement.getString(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public String getString(int parameterIndex) throws SQLException {
        try { return callableStatement.getString(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar x sets the time zone used to build the Time, as in getDate.
     */
    @Override
    public Time getTime(String parameterName, Calendar x) throws SQLException {
        try { return callableStatement.getTime(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Time getTime(String parameterName) throws SQLException {
        try { return callableStatement.getTime(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional Time with Calendar x for the driver's time-zone conversion.
     */
    @Override
    public Time getTime(int parameterIndex, Calendar x) throws SQLException {
        try { return callableStatement.getTime(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException {
        try { return callableStatement.getTime(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * As with the Date and Time forms, the Calendar x is forwarded untouched for the driver's
     * time-zone conversion.
     */
    @Override
    public Timestamp getTimestamp(String parameterName, Calendar x) throws SQLException {
        try { return callableStatement.getTimestamp(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException {
        try { return callableStatement.getTimestamp(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional Timestamp with Calendar x, forwarded untouched.
     */
    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar x) throws SQLException {
        try { return callableStatement.getTimestamp(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        try { return callableStatement.getTimestamp(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A value that cannot be formed into a URL is reported by the driver as an SQLException, which
     * then goes through handleConnectionError like any other failure.
     */
    @Override
    public URL getURL(String parameterName) throws SQLException {
        try { return callableStatement.getURL(parameterName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Positional form; URL errors arise in the driver and are reported like the others.
     */
    @Override
    public URL getURL(int parameterIndex) throws SQLException {
        try { return callableStatement.getURL(parameterIndex); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the SQL type name, used for user-named and REF types, and x is a java.sql.Types code,
     * e.g. Types.STRUCT together with the type's name.
     */
    @Override
    public void registerOutParameter(String parameterName, int x, String y) throws SQLException {
        try { callableStatement.registerOutParameter(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Here y is a scale, as for Types.DECIMAL or Types.NUMERIC. For example, x = Types.DECIMAL and
     * y = 2 asks for two digits after the decimal point.
     */
    @Override
    public void registerOutParameter(String parameterName, int x, int y) throws SQLException {
        try { callableStatement.registerOutParameter(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Registration must come before execution for the getters above to return OUT values. This
     * wrapper does not enforce the order and leaves any error to the driver.
     */
    @Override
    public void registerOutParameter(String parameterName, int x) throws SQLException {
        try { callableStatement.registerOutParameter(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Index form of the type-name registration; parameterIndex counts from 1.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int x, String y) throws SQLException {
        try { callableStatement.registerOutParameter(parameterIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Index form of the scale registration, with y as the scale.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int x, int y) throws SQLException {
        try { callableStatement.registerOutParameter(parameterIndex, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Plain registration by position; x is the java.sql.Types code of the OUT value.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int x) throws SQLException {
        try { callableStatement.registerOutParameter(parameterIndex, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is an int byte count; the long overload exists for lengths past Integer.MAX_VALUE.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, int y) throws SQLException {
        try { callableStatement.setAsciiStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Same as above, with a long length y.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, long y) throws SQLException {
        try { callableStatement.setAsciiStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No length is given, so the driver reads the stream to its end.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        try { callableStatement.setAsciiStream(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A null x is forwarded as is; JDBC treats it as SQL NULL.
     */
    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        try { callableStatement.setBigDecimal(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Binary stream with int length y, read by the driver, not by this wrapper.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x, int y) throws SQLException {
        try { callableStatement.setBinaryStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Long-length form for streams longer than an int can count.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x, long y) throws SQLException {
        try { callableStatement.setBinaryStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Length-free form; the driver reads until the end of the stream.
     */
    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        try { callableStatement.setBinaryStream(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stream form of setBlob, with y as the byte length the driver expects to read.
     */
    @Override
    public void setBlob(String parameterName, InputStream x, long y) throws SQLException {
        try { callableStatement.setBlob(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No length is given, so the driver reads the stream to its end.
     */
    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
        try { callableStatement.setBlob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Blob x is forwarded to the driver without any check here.
     */
    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
        try { callableStatement.setBlob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Named setters forward parameterName as given; the driver rejects an unknown name with an
     * SQLException.
     */
    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException {
        try { callableStatement.setBoolean(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Byte value x goes to the driver without range checks here.
     */
    @Override
    public void setByte(String parameterName, byte x) throws SQLException {
        try { callableStatement.setByte(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The array x is passed by reference; this wrapper makes no copy of it.
     */
    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException {
        try { callableStatement.setBytes(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the number of characters to read, not a byte count.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader x, int y) throws SQLException {
        try { callableStatement.setCharacterStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Long-length form of setCharacterStream.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader x, long y) throws SQLException {
        try { callableStatement.setCharacterStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No length: the driver reads the Reader to its end.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        try { callableStatement.setCharacterStream(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reader form of setClob, with y as the character length.
     */
    @Override
    public void setClob(String parameterName, Reader x, long y) throws SQLException {
        try { callableStatement.setClob(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reader form without a length; the driver reads it to its end.
     */
    @Override
    public void setClob(String parameterName, Reader x) throws SQLException {
        try { callableStatement.setClob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Forwards a Clob object; no conversion is done here.
     */
    @Override
    public void setClob(String parameterName, Clob x) throws SQLException {
        try { callableStatement.setClob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar y gives the time zone the driver uses when storing Date x.
     */
    @Override
    public void setDate(String parameterName, Date x, Calendar y) throws SQLException {
        try { callableStatement.setDate(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Stored with the driver's default time zone, unlike the Calendar overload above.
     */
    @Override
    public void setDate(String parameterName, Date x) throws SQLException {
        try { callableStatement.setDate(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Primitive setters cannot express SQL NULL; setNull is the way to send one.
     */
    @Override
    public void setDouble(String parameterName, double x) throws SQLException {
        try { callableStatement.setDouble(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException {
        try { callableStatement.setFloat(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Named primitive setter; only the driver checks that parameterName matches a parameter of the
     * called procedure.
     */
    @Override
    public void setInt(String parameterName, int x) throws SQLException {
        try { callableStatement.setInt(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException {
        try { callableStatement.setLong(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the length in characters of the national-character Reader.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader x, long y) throws SQLException {
        try { callableStatement.setNCharacterStream(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No-length form; the driver reads the Reader to its end.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        try { callableStatement.setNCharacterStream(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Reader form of setNClob, with y as its length.
     */
    @Override
    public void setNClob(String parameterName, Reader x, long y) throws SQLException {
        try { callableStatement.setNClob(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
        try { callableStatement.setNClob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Forwards an NClob object unchanged.
     */
    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException {
        try { callableStatement.setNClob(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * National-character string; a null x is forwarded as is.
     */
    @Override
    public void setNString(String parameterName, String x) throws SQLException {
        try { callableStatement.setNString(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the SQL type name, needed for user-named and REF types, and x is the java.sql.Types
     * code of the NULL being sent.
     */
    @Override
    public void setNull(String parameterName, int x, String y) throws SQLException {
        try { callableStatement.setNull(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Sends SQL NULL typed by the java.sql.Types code x.
     */
    @Override
    public void setNull(String parameterName, int x) throws SQLException {
        try { callableStatement.setNull(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * y is the target java.sql.Types code and z the scale for DECIMAL or NUMERIC targets; e.g. z =
     * 2 keeps two decimals. The driver does the conversion.
     */
    @Override
    public void setObject(String parameterName, Object x, int y, int z) throws SQLException {
        try { callableStatement.setObject(parameterName, x, y, z); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The driver converts x to the SQL type y before it is sent.
     */
    @Override
    public void setObject(String parameterName, Object x, int y) throws SQLException {
        try { callableStatement.setObject(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No target type is given, so the driver maps x by its Java class; for example, an Integer
     * becomes INTEGER.
     */
    @Override
    public void setObject(String parameterName, Object x) throws SQLException {
        try { callableStatement.setObject(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The RowId x is forwarded unchanged to the driver.
     */
    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException {
        try { callableStatement.setRowId(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The SQLXML x is passed to the driver as the same object.
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        try { callableStatement.setSQLXML(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException {
        try { callableStatement.setShort(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * A null x is passed through; JDBC sends it as SQL NULL.
     */
    @Override
    public void setString(String parameterName, String x) throws SQLException {
        try { callableStatement.setString(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar y supplies the time zone for storing Time x.
     */
    @Override
    public void setTime(String parameterName, Time x, Calendar y) throws SQLException {
        try { callableStatement.setTime(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No Calendar: the driver's default time zone applies.
     */
    @Override
    public void setTime(String parameterName, Time x) throws SQLException {
        try { callableStatement.setTime(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Calendar y supplies the time zone for storing Timestamp x, as in setDate and setTime.
     */
    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar y) throws SQLException {
        try { callableStatement.setTimestamp(parameterName, x, y); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * No Calendar, so Timestamp x is stored using the driver's default time zone.
     */
    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        try { callableStatement.setTimestamp(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * The URL x is forwarded as a java.net.URL; storing its text form is left to the driver.
     */
    @Override
    public void setURL(String parameterName, URL x) throws SQLException {
        try { callableStatement.setURL(parameterName, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }

    /**
     * Answers for the last OUT parameter read on the driver statement through any getter above,
     * since they all share it. Ask it right after that getter, before reading another parameter.
     * After doClose it takes the closed path too.
     */
    @Override
    public boolean wasNull() throws SQLException {
        try { return callableStatement.wasNull(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { connection.handleConnectionError(e); throw e; }
    }
}
