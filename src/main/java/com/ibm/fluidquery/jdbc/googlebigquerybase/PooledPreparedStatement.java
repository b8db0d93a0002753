package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement handed out from the connection's StatementPool: every call goes to the
 * pooled statement, and close gives that statement back to the pool instead of closing it. After
 * close, calls fail with error 6009.
 */
public class PooledPreparedStatement implements PreparedStatement {

	private static String footprint = "$Revision$";

	private BasePreparedStatement statement;

	protected final StatementPool pool;

	public PooledPreparedStatement(BasePreparedStatement statement, StatementPool pool) {
		this.statement = statement;
		this.pool = pool;
	}

	/** The pooled statement, or error 6009 once this handle is closed. */
	protected BasePreparedStatement statement() throws SQLException {
		if (statement == null)
			throw new SQLException(new BaseMessages().getMessage(6009, null, false), "HY010");
		return statement;
	}

	/** Returns the statement to the pool; closing twice does nothing. */
	@Override
	public void close() throws SQLException {
		BasePreparedStatement pooled = statement;
		statement = null;
		if (pooled != null)
			giveBack(pooled);
	}

	protected void giveBack(BasePreparedStatement pooled) {
		pool.returnPreparedStatement(pooled);
	}

	@Override
	public boolean isClosed() throws SQLException {
		return statement == null || statement.isClosed();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return SafeCast.canCast(iface, this) || statement().isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		T result = SafeCast.castOrNull(iface, this);
		return result != null ? result : statement().unwrap(iface);
	}

	@Override
	public void addBatch() throws SQLException {
	    statement().addBatch();
	}

	@Override
	public void addBatch(String sql) throws SQLException {
	    statement().addBatch(sql);
	}

	@Override
	public void cancel() throws SQLException {
	    statement().cancel();
	}

	@Override
	public void clearBatch() throws SQLException {
	    statement().clearBatch();
	}

	@Override
	public void clearParameters() throws SQLException {
	    statement().clearParameters();
	}

	@Override
	public void clearWarnings() throws SQLException {
	    statement().clearWarnings();
	}

	@Override
	public void closeOnCompletion() throws SQLException {
	    statement().closeOnCompletion();
	}

	@Override
	public boolean execute() throws SQLException {
	    return statement().execute();
	}

	@Override
	public boolean execute(String sql, int[] x) throws SQLException {
	    return statement().execute(sql, x);
	}

	@Override
	public boolean execute(String sql, String[] x) throws SQLException {
	    return statement().execute(sql, x);
	}

	@Override
	public boolean execute(String sql, int x) throws SQLException {
	    return statement().execute(sql, x);
	}

	@Override
	public boolean execute(String sql) throws SQLException {
	    return statement().execute(sql);
	}

	@Override
	public int[] executeBatch() throws SQLException {
	    return statement().executeBatch();
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
	    return statement().executeQuery();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
	    return statement().executeQuery(sql);
	}

	@Override
	public int executeUpdate() throws SQLException {
	    return statement().executeUpdate();
	}

	@Override
	public int executeUpdate(String sql, int[] x) throws SQLException {
	    return statement().executeUpdate(sql, x);
	}

	@Override
	public int executeUpdate(String sql, String[] x) throws SQLException {
	    return statement().executeUpdate(sql, x);
	}

	@Override
	public int executeUpdate(String sql, int x) throws SQLException {
	    return statement().executeUpdate(sql, x);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
	    return statement().executeUpdate(sql);
	}

	@Override
	public Connection getConnection() throws SQLException {
	    return statement().getConnection();
	}

	@Override
	public int getFetchDirection() throws SQLException {
	    return statement().getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
	    return statement().getFetchSize();
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
	    return statement().getGeneratedKeys();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
	    return statement().getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
	    return statement().getMaxRows();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
	    return statement().getMetaData();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
	    return statement().getMoreResults();
	}

	@Override
	public boolean getMoreResults(int parameterIndex) throws SQLException {
	    return statement().getMoreResults(parameterIndex);
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
	    return statement().getParameterMetaData();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
	    return statement().getQueryTimeout();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
	    return statement().getResultSet();
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
	    return statement().getResultSetConcurrency();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
	    return statement().getResultSetHoldability();
	}

	@Override
	public int getResultSetType() throws SQLException {
	    return statement().getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
	    return statement().getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
	    return statement().getWarnings();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
	    return statement().isCloseOnCompletion();
	}

	@Override
	public boolean isPoolable() throws SQLException {
	    return statement().isPoolable();
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
	    statement().setArray(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int y) throws SQLException {
	    statement().setAsciiStream(parameterIndex, x, y);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long y) throws SQLException {
	    statement().setAsciiStream(parameterIndex, x, y);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
	    statement().setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
	    statement().setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int y) throws SQLException {
	    statement().setBinaryStream(parameterIndex, x, y);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long y) throws SQLException {
	    statement().setBinaryStream(parameterIndex, x, y);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
	    statement().setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x, long y) throws SQLException {
	    statement().setBlob(parameterIndex, x, y);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
	    statement().setBlob(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
	    statement().setBlob(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
	    statement().setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
	    statement().setByte(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
	    statement().setBytes(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int y) throws SQLException {
	    statement().setCharacterStream(parameterIndex, x, y);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long y) throws SQLException {
	    statement().setCharacterStream(parameterIndex, x, y);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
	    statement().setCharacterStream(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Reader x, long y) throws SQLException {
	    statement().setClob(parameterIndex, x, y);
	}

	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException {
	    statement().setClob(parameterIndex, x);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
	    statement().setClob(parameterIndex, x);
	}

	@Override
	public void setCursorName(String sql) throws SQLException {
	    statement().setCursorName(sql);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar y) throws SQLException {
	    statement().setDate(parameterIndex, x, y);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
	    statement().setDate(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
	    statement().setDouble(parameterIndex, x);
	}

	@Override
	public void setEscapeProcessing(boolean x) throws SQLException {
	    statement().setEscapeProcessing(x);
	}

	@Override
	public void setFetchDirection(int parameterIndex) throws SQLException {
	    statement().setFetchDirection(parameterIndex);
	}

	@Override
	public void setFetchSize(int parameterIndex) throws SQLException {
	    statement().setFetchSize(parameterIndex);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
	    statement().setFloat(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
	    statement().setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
	    statement().setLong(parameterIndex, x);
	}

	@Override
	public void setMaxFieldSize(int parameterIndex) throws SQLException {
	    statement().setMaxFieldSize(parameterIndex);
	}

	@Override
	public void setMaxRows(int parameterIndex) throws SQLException {
	    statement().setMaxRows(parameterIndex);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long y) throws SQLException {
	    statement().setNCharacterStream(parameterIndex, x, y);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
	    statement().setNCharacterStream(parameterIndex, x);
	}

	@Override
	public void setNClob(int parameterIndex, Reader x, long y) throws SQLException {
	    statement().setNClob(parameterIndex, x, y);
	}

	@Override
	public void setNClob(int parameterIndex, Reader x) throws SQLException {
	    statement().setNClob(parameterIndex, x);
	}

	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException {
	    statement().setNClob(parameterIndex, x);
	}

	@Override
	public void setNString(int parameterIndex, String x) throws SQLException {
	    statement().setNString(parameterIndex, x);
	}

	@Override
	public void setNull(int parameterIndex, int x, String y) throws SQLException {
	    statement().setNull(parameterIndex, x, y);
	}

	@Override
	public void setNull(int parameterIndex, int x) throws SQLException {
	    statement().setNull(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int y, int z) throws SQLException {
	    statement().setObject(parameterIndex, x, y, z);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int y) throws SQLException {
	    statement().setObject(parameterIndex, x, y);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
	    statement().setObject(parameterIndex, x);
	}

	@Override
	public void setPoolable(boolean x) throws SQLException {
	    statement().setPoolable(x);
	}

	@Override
	public void setQueryTimeout(int parameterIndex) throws SQLException {
	    statement().setQueryTimeout(parameterIndex);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
	    statement().setRef(parameterIndex, x);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
	    statement().setRowId(parameterIndex, x);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
	    statement().setSQLXML(parameterIndex, x);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
	    statement().setShort(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
	    statement().setString(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar y) throws SQLException {
	    statement().setTime(parameterIndex, x, y);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
	    statement().setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar y) throws SQLException {
	    statement().setTimestamp(parameterIndex, x, y);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
	    statement().setTimestamp(parameterIndex, x);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
	    statement().setURL(parameterIndex, x);
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int y) throws SQLException {
	    statement().setUnicodeStream(parameterIndex, x, y);
	}
}
