/*
 * Wraps a driver PreparedStatement and forwards each JDBC call to it, keeping this wrapper, its
 * inherited connection wrapper and any result set it returns linked together. Most methods run the
 * delegate call inside the same two catch clauses. Any NullPointerException becomes the error from
 * newClosedError; this includes the one raised once doClose has cleared the delegate. Any
 * SQLException is first reported to the connection wrapper's handleConnectionError and then
 * rethrown unchanged. initialize must run before use, either through the public constructor or
 * explicitly after the package-private one, and close reports the delegate to the pooled
 * connection's statement listeners.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BasePreparedStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;
import com.ibm.fluidquery.jdbc.googlebigquerybase.PooledPreparedStatement;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Extends StatementWrapper, so the plain Statement calls and the connection field are inherited;
 * this class adds the parameter setters and the execute methods that take no SQL text.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {

    private static String footprint = "$Revision$"; //$NON-NLS-1$

    /**
     * Holds the same object the parent receives in initialize, typed as PreparedStatement so the
     * prepared calls need no cast. It is null before initialize and after doClose, and that null
     * is what turns later calls into the closed error.
     */
    protected PreparedStatement preparedStatement;

    /**
     * Leaves the delegate null, so a caller in this package must call initialize before use; until
     * then the wrapped calls report a closed statement.
     */
    PreparedStatementWrapper() {
    }

    /**
     * Binds the connection wrapper and the driver statement at once by running initialize.
     */
    public PreparedStatementWrapper(BaseConnectionWrapper conn, PreparedStatement stat) {
        initialize(conn, stat);
    }

    /**
     * Clears the typed delegate and then lets the parent release its own state; from here on the
     * delegating methods hit a NullPointerException and report a closed statement.
     */
    @Override
    public void doClose() {
        this.preparedStatement = null;
        super.doClose();
    }

    /**
     * Hands the connection and statement to the parent first, then stores the same statement as
     * the typed delegate, so both references point to one object.
     */
    public void initialize(BaseConnectionWrapper conn, PreparedStatement stat) {
        super.initialize(conn, stat);
        this.preparedStatement = stat;
    }

    @Override
    @Metadata(label="89:wrapped-sql", description = "2021-05-04", author = "jdoe")
    public ResultSet executeQuery() throws SQLException {
        // Any NullPointerException, including the one from a cleared delegate, becomes the closed
        // error. An SQLException goes to the connection wrapper's handleConnectionError first and
        // is then rethrown as the same object, so the caller still sees the driver's error.
        try {
            ResultSet rs = this.preparedStatement.executeQuery();
            // The driver result set is not returned directly: DriverFactory.creator wraps it with
            // this wrapper as parent and the same connection wrapper, so the caller gets a result
            // set tied to this statement and connection.
            return DriverFactory.creator.wrapResultSetWithStatement(this, rs, this.connection);
        }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's update count unchanged; no result set comes back, so nothing needs
     * wrapping.
     */
    @Override
    @Metadata(label="89:wrapped-sql", description = "2021-05-04", author = "jdoe")
    public int executeUpdate() throws SQLException {
        try { return this.preparedStatement.executeUpdate(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Returns the driver's boolean unchanged; unlike executeQuery, nothing here wraps a result.
     */
    @Override
    @Metadata(label="89:wrapped-sql", description = "2021-05-04", author = "jdoe")
    public boolean execute() throws SQLException {
        try { return this.preparedStatement.execute(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Parameter indexes pass straight through, so they follow the driver's 1-based numbering and
     * its range checks; the wrapper adds no validation of its own.
     */
    @Override
    public void setNull(int i, int sqlType) throws SQLException {
        try { this.preparedStatement.setNull(i, sqlType); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * typeName is forwarded as given; JDBC uses it for user-defined and REF parameters, and its
     * meaning is left to the driver.
     */
    @Override
    public void setNull(int i, int sqlType, String typeName) throws SQLException {
        try { this.preparedStatement.setNull(i, sqlType, typeName); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Each setter from here down to setArray has one shape: the value goes to the delegate
     * unchanged, wrapped in the same two catch clauses as executeQuery. Null values and odd
     * lengths are judged by the driver alone.
     */
    @Override
    public void setBoolean(int i, boolean x) throws SQLException {
        try { this.preparedStatement.setBoolean(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setByte(int i, byte x) throws SQLException {
        try { this.preparedStatement.setByte(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setShort(int i, short x) throws SQLException {
        try { this.preparedStatement.setShort(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setInt(int i, int x) throws SQLException {
        try { this.preparedStatement.setInt(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setLong(int i, long x) throws SQLException {
        try { this.preparedStatement.setLong(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setFloat(int i, float x) throws SQLException {
        try { this.preparedStatement.setFloat(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setDouble(int i, double x) throws SQLException {
        try { this.preparedStatement.setDouble(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * A null BigDecimal is passed on as is; how it is bound is up to the driver.
     */
    @Override
    public void setBigDecimal(int i, BigDecimal x) throws SQLException {
        try { this.preparedStatement.setBigDecimal(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setString(int i, String x) throws SQLException {
        try { this.preparedStatement.setString(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setBytes(int i, byte[] x) throws SQLException {
        try { this.preparedStatement.setBytes(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Written as java.sql.Date because java.util.Date has the same simple name. Without a
     * Calendar, the time zone used is the driver's default.
     */
    @Override
    public void setDate(int i, java.sql.Date x) throws SQLException {
        try { this.preparedStatement.setDate(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setTime(int i, Time x) throws SQLException {
        try { this.preparedStatement.setTime(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Nanoseconds in the Timestamp reach the driver untouched; any rounding to the column's
     * precision happens there.
     */
    @Override
    public void setTimestamp(int i, Timestamp x) throws SQLException {
        try { this.preparedStatement.setTimestamp(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * These int-length stream setters call the PreparedStatement interface directly. The
     * long-length and length-free overloads further down cast to driver classes first. The stream
     * is handed over unread and is not closed here.
     */
    @Override
    public void setAsciiStream(int i, InputStream x, int length) throws SQLException {
        try { this.preparedStatement.setAsciiStream(i, x, length); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Forwarded even though java.sql.PreparedStatement marks this method deprecated; whether it
     * works is decided by the driver.
     */
    @Override
    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException {
        try { this.preparedStatement.setUnicodeStream(i, x, length); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setBinaryStream(int i, InputStream x, int length) throws SQLException {
        try { this.preparedStatement.setBinaryStream(i, x, length); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Only the driver statement holds parameter values; the wrapper stores none, so there is
     * nothing local to reset.
     */
    @Override
    public void clearParameters() throws SQLException {
        try { this.preparedStatement.clearParameters(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * In JDBC, scale matters only for DECIMAL and NUMERIC target types; it is forwarded whatever
     * targetType is.
     */
    @Override
    public void setObject(int i, Object x, int targetType, int scale) throws SQLException {
        try { this.preparedStatement.setObject(i, x, targetType, scale); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * targetType is a java.sql.Types code and is forwarded without any check.
     */
    @Override
    public void setObject(int i, Object x, int targetType) throws SQLException {
        try { this.preparedStatement.setObject(i, x, targetType); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * With no target type, the driver picks the SQL type from the Java class of x.
     */
    @Override
    public void setObject(int i, Object x) throws SQLException {
        try { this.preparedStatement.setObject(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * The current parameter set is added to the batch held by the delegate; this wrapper keeps no
     * batch state.
     */
    @Override
    public void addBatch() throws SQLException {
        try { this.preparedStatement.addBatch(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setCharacterStream(int i, Reader x, int length) throws SQLException {
        try { this.preparedStatement.setCharacterStream(i, x, length); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Ref, Blob, Clob and Array values go to the driver exactly as given, with no unwrapping of
     * values that came from other wrappers.
     */
    @Override
    public void setRef(int i, Ref x) throws SQLException {
        try { this.preparedStatement.setRef(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setBlob(int i, java.sql.Blob x) throws SQLException {
        try { this.preparedStatement.setBlob(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setClob(int i, java.sql.Clob x) throws SQLException {
        try { this.preparedStatement.setClob(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setArray(int i, java.sql.Array x) throws SQLException {
        try { this.preparedStatement.setArray(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * This metadata object is returned as the driver gives it, not wrapped the way the
     * executeQuery result is.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try { return this.preparedStatement.getMetaData(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * The Calendar supplies the zone the driver uses to build the value; it is forwarded
     * untouched, as in the Time and Timestamp variants below.
     */
    @Override
    public void setDate(int i, java.sql.Date x, Calendar cal) throws SQLException {
        try { this.preparedStatement.setDate(i, x, cal); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setTime(int i, Time x, Calendar cal) throws SQLException {
        try { this.preparedStatement.setTime(i, x, cal); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setTimestamp(int i, Timestamp x, Calendar cal) throws SQLException {
        try { this.preparedStatement.setTimestamp(i, x, cal); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    @Override
    public void setURL(int i, URL x) throws SQLException {
        try { this.preparedStatement.setURL(i, x); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * Like getMetaData, this returns the driver's object without wrapping.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        try { return this.preparedStatement.getParameterMetaData(); }
        catch (NullPointerException e) { throw newClosedError(); }
        catch (SQLException e) { this.connection.handleConnectionError(e); throw e; }
    }

    /**
     * The JDBC 4 stream and LOB setters dispatch on the delegate's concrete type. Anything that is
     * not a PooledPreparedStatement is cast to BasePreparedStatement. A delegate of neither type
     * throws ClassCastException, which neither catch clause handles.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            // On a null delegate the instanceof test is false, so the else branch runs. Casting
            // null succeeds, and the call then raises the NullPointerException caught below, which
            // gives the closed error.
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setAsciiStream(parameterIndex, x);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setAsciiStream(parameterIndex, x);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The long length is forwarded unchecked, so negative or oversized values are left to the
     * driver.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setAsciiStream(parameterIndex, x, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setAsciiStream(parameterIndex, x, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * With no length, the driver reads the stream itself; this wrapper neither buffers nor closes
     * it.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setBinaryStream(parameterIndex, x);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setBinaryStream(parameterIndex, x);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Same dispatch as the length-free form; only the extra long length is passed along.
     */
    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setBinaryStream(parameterIndex, x, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setBinaryStream(parameterIndex, x, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * This InputStream form differs from setBlob(int, Blob) above, which calls the interface
     * directly; this one goes through the driver-class dispatch.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setBlob(parameterIndex, x);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setBlob(parameterIndex, x);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The length travels with the stream; nothing here compares it with the bytes actually
     * available.
     */
    @Override
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setBlob(parameterIndex, x, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setBlob(parameterIndex, x, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Reader-based setters follow the same dispatch; the Reader is handed over unread.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setCharacterStream(parameterIndex, x);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setCharacterStream(parameterIndex, x);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Same as the length-free Reader form, with the long length forwarded.
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setCharacterStream(parameterIndex, x, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setCharacterStream(parameterIndex, x, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The Reader form of setClob, unlike setClob(int, Clob), goes through the driver-class
     * dispatch.
     */
    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setClob(parameterIndex, x);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setClob(parameterIndex, x);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Same dispatch; the length is forwarded unchecked.
     */
    @Override
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setClob(parameterIndex, x, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setClob(parameterIndex, x, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The national-character variants from here on use the same dispatch as the stream setters
     * above.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setNCharacterStream(parameterIndex, value);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setNCharacterStream(parameterIndex, value);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Same as the length-free form, with the long length forwarded.
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setNCharacterStream(parameterIndex, value, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setNCharacterStream(parameterIndex, value, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * This Reader form of setNClob dispatches on the delegate's type, while setNClob(int, NClob)
     * further down calls the interface directly.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setNClob(parameterIndex, reader);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setNClob(parameterIndex, reader);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Same dispatch; the Reader and length are passed unchanged.
     */
    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setNClob(parameterIndex, reader, length);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setNClob(parameterIndex, reader, length);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Although it takes a plain String, setNString uses the dispatch rather than the direct
     * interface call used by setString.
     */
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            if (this.preparedStatement instanceof PooledPreparedStatement) {
                PooledPreparedStatement ps = (PooledPreparedStatement) preparedStatement;
                ps.setNString(parameterIndex, value);
            } else {
                BasePreparedStatement ps = (BasePreparedStatement) preparedStatement;
                ps.setNString(parameterIndex, value);
            }
        } catch (NullPointerException e) {
            throw newClosedError();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Runs the parent's close first and then reports this.preparedStatement to the statement
     * listeners of the pooled connection behind the connection wrapper.
     */
    @Override
    public void close() throws SQLException {
        super.close();
        BasePooledConnection c = this.connection.connection;
        // With no pooled connection, nothing is notified.
        if (c != null) {
            if (c instanceof BasePooledConnection) {
                // The event carries the field this.preparedStatement, not this wrapper object.
                c.statementEventManager.notifyStatementClosed(this.preparedStatement);
            } else {
                ((PooledXAConnection)c).eventNotifier.notifyStatementClosed(this.preparedStatement);
            }
        }
    }

    /**
     * Unlike the setters above, these three call the delegate with no catch clauses. A cleared
     * delegate surfaces as a raw NullPointerException, and an SQLException reaches the caller
     * without handleConnectionError being called.
     */
    @Override
    public void setSQLXML( int j, SQLXML value ) throws SQLException {
        preparedStatement.setSQLXML( j, value );
    }
    
    @Override
    public void setNClob( int j, NClob value ) throws SQLException {
        preparedStatement.setNClob( j, value );
    }

    @Override
    public void setRowId( int j, RowId value ) throws SQLException {
        preparedStatement.setRowId( j, value );
    }
    
    /**
     * Answers from this wrapper alone, through WrapperSupport.canCast; the delegate is not
     * consulted.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) { return WrapperSupport.canCast(iface, this); }
    
    /**
     * A null from WrapperSupport.castOrNull leads to an SQLException with SQLState HY000 that
     * names the requested class. Any other result is cast to T without a check.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object obj = WrapperSupport.castOrNull(iface, this);
        if (obj != null) return (T) obj;
        throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
    }
}
