/*
 * Declares a factory through which the driver builds its connections, statements, metadata and
 * exception helpers without naming their concrete classes. The create methods build new objects
 * from a BaseConnection and the JDBC result-set options. The wrap methods add a layer around
 * existing objects. One wrap layer ties statements to a StatementPool. The other ties connections,
 * statements, metadata and result sets to a BaseConnectionWrapper, the connection handed out from
 * a BasePooledConnection.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BasePooledConnection;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXADataSource;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
   This interface creates instances of the classes in the implementation.
 */
public interface BaseClassCreator
{
  /**
   * Being an interface field, this constant is implicitly public, static and final, and every
   * implementing class inherits it.
   */
  public final static String footprint = "$Revision$" ;


  //-----------------------------------------------------------------------
  public BaseConnection getConnection();

  /**
   * Receives both the XA data source and the physical connection it will manage, and may fail with
   * SQLException while building it.
   */
  public PooledXAConnection createPooledXAConnection(PooledXADataSource dataSource,
                                                BaseConnection connection)
throws SQLException;

  /**
   * rsType, rsConcurrency and rsHoldability carry the JDBC result-set type, concurrency and
   * holdability codes for the new statement.
   */
  public CallableStatementImpl createCallableStatement(BaseConnection connection, String name,
  		int rsType, int rsConcurrency, int rsHoldability)
throws SQLException;

  /**
   * Pooling-layer overload; the overload taking a BaseConnectionWrapper serves the
   * connection-wrapper layer instead.
   */
  public PooledCallableStatement wrapCallableStatement(CallableStatementImpl statement, StatementPool pool);

  public PooledConnectionWrapper wrapConnection(Connection connection);
  public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection connection, MetaDataCache cache)
throws SQLException;

  public ParameterMetaDataImpl createParameterMetaData(ParameterList parameterList);

  /**
   * Besides the SQL and the JDBC statement options, receives the generated-key flag, column
   * descriptors and key names for the new statement.
   */
  public BasePreparedStatement createPreparedStatement(BaseConnection connection, String sql, int _jdbcStatementType, int _jdbcConcurrency_unused, int _jdbcHoldability_unused,
      boolean _generateKeys, ColumnDescriptors _columns, String[] _generatedKeyNames)
throws SQLException;

  public PooledPreparedStatement wrapPreparedStatement(BasePreparedStatement resultSetResult, StatementPool pool);

  /**
   * Builds a result set from the statement, its column descriptors and an ImplResultSet.
   */
  public BigQueryResultSet createCallableResult(BaseStatement statement, ColumnDescriptors columns, ImplResultSet resultSet)
throws SQLException;

  /**
   * The first argument is an untyped Object, so the implementation decides which sources it
   * accepts.
   */
  public ResultMeta createResultSetMetaData(Object o, BaseExceptions except);
  public BaseStatement createStatement(BaseConnection connection, int rsType, int rsConcurrency, int rsHoldability)
throws SQLException;

  public CallableStatementWrapper wrapCallableStatement(BaseConnectionWrapper connection, CallableStatement statement);
  public BaseConnectionWrapper wrapPooledConnection(BasePooledConnection pooledConnection, BaseExceptions except)
throws SQLException;
  public BaseMetaData wrapDatabaseMetaData(DatabaseMetaData metaData, BaseConnectionWrapper connection);
  public BasePooledConnection createPooledConnection(BaseConnection connection);
  public PreparedStatementWrapper wrapPreparedStatement(BaseConnectionWrapper connection, PreparedStatement statement);

  /**
   * Unlike wrapResultSet, this variant also links the wrapped result set to the wrapping
   * statement.
   */
  public WrappedResultSet wrapResultSetWithStatement(StatementWrapper statement, ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
throws SQLException;

  public WrappedResultSet wrapResultSet(ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
throws SQLException;

  public StatementWrapper   wrapStatement(BaseConnectionWrapper connection, Statement statement);
  /**
   * Both exception factories may themselves fail with SQLException.
   */
  public BaseExceptions createExceptions(String msgid) throws SQLException;
  public BaseExceptions createExceptionsFromMessages(BaseMessages messages, boolean fatal)
            throws SQLException;

  /**
   * The statement BaseConnection.prepareCall gives for the spy's driver check call.
   */
  public CallableStatement createDdtcCall(Connection connection);
}
