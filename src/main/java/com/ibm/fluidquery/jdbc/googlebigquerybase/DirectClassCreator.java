/*
 * Implements the driver's factory interface by calling each product class's constructor directly.
 * Each method passes its arguments straight to a new object, so any exception a constructor throws
 * reaches the caller and no method returns null. The factory keeps no state of its own. Three
 * methods choose between two classes by the connection's failoverMode: zero gives the Base type
 * and any other value gives the Checked type. createDdtcCall instead builds a dynamic proxy
 * CallableStatement whose behavior lives in one invocation handler and one shared number slot.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.jdbcspygooglebigquery.SpyConnection;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BasePooledConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates the driver classes by direct instantiation using the new operator
 * instead of loading them by name.
 */
public class DirectClassCreator implements BaseClassCreator {

    private static String footprint = 
        "$Revision$";
    
    /**
     * Apart from the static footprint string there are no fields, so every method below depends
     * only on its arguments.
     */
    public DirectClassCreator() {
    }

    @Override
    public BaseConnection getConnection() {
        // The no-argument constructor is used, so nothing about the connection is configured here.
        return new BaseConnection();
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection 
    createPooledXAConnection(
            com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXADataSource dataSource, 
            BaseConnection connection)
        throws SQLException
        {
            // The data source and connection go straight into the constructor, and any
            // SQLException it throws passes on to the caller.
            return new com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection(dataSource, connection);
        }

    @Override
    public CallableStatementImpl
    createCallableStatement(BaseConnection mc,String sql,int type,int concurrency,int cursorFlags) 
    throws SQLException {
        // type, concurrency and cursorFlags pass through unchanged; this factory does not check
        // their ranges.
        return new CallableStatementImpl(mc,sql,type,concurrency,cursorFlags);
    }

    @Override
    public PooledCallableStatement 
    wrapCallableStatement(CallableStatementImpl cs,StatementPool pool) {
        return new PooledCallableStatement(cs,pool);
    }

    @Override
    public PooledConnectionWrapper wrapConnection(Connection conn) {
        return new PooledConnectionWrapper(conn);
    }

    @Override
    public BaseDatabaseMetaData 
    createDatabaseMetaData(BaseConnection c,MetaDataCache delegate)
    throws SQLException
    {
        return new BaseDatabaseMetaData(c,delegate);
    }
    
    @Override
    public ParameterMetaDataImpl 
    createParameterMetaData(ParameterList list){
        return new ParameterMetaDataImpl(list);
    }

    @Override
    public BasePreparedStatement createPreparedStatement(BaseConnection c,
        String sql, 
        int resultSetType, 
        int resultSetConcurrency, 
        int resultSetHoldability,
        boolean isProcedureCall, 
        ColumnDescriptors columns, 
        String[] cursorNames) throws SQLException 
    {
        // A failoverMode of 0 selects the plain statement. Every other value, negative ones
        // included, selects CheckedPreparedStatement, which receives the same eight arguments in
        // the same order.
        if(c.failoverMode == 0) {
            return new BasePreparedStatement(c,sql, resultSetType, 
                resultSetConcurrency, resultSetHoldability, 
                isProcedureCall, columns, cursorNames);

        } else {
            return new CheckedPreparedStatement(
                    c, sql, resultSetType, resultSetConcurrency,
                    resultSetHoldability,
                    isProcedureCall, columns, cursorNames);
        }
    }

    @Override
    public PooledPreparedStatement wrapPreparedStatement(
    		BasePreparedStatement cps,StatementPool pool) 
    {
        return new PooledPreparedStatement(cps,pool);
    }

    @Override
    public BigQueryResultSet createCallableResult(BaseStatement stmt, 
        ColumnDescriptors parameterDescriptors, ImplResultSet resultSet) throws SQLException {
        // The mode is read through the statement's connection, so both stmt and stmt.connection
        // must be non-null or this line throws NullPointerException. Zero gives BigQueryResultSet;
        // any other value gives CheckedResultSet.
        if(stmt.connection.failoverMode == 0) {
            return new BigQueryResultSet(stmt, parameterDescriptors, resultSet);
        }else {
            return new CheckedResultSet(stmt, parameterDescriptors, resultSet);
        }
    }

    @Override
    public ResultMeta createResultSetMetaData(Object rs, BaseExceptions exceptions) {
        return new ResultMeta(rs, exceptions);
    }

    @Override
    public BaseStatement createStatement(BaseConnection c, 
        int resultSetType,
        int resultSetConcurrency, 
        int resultSetHoldability)
        throws SQLException 
    {
        // The same zero-or-not rule as for prepared statements decides between BaseStatement and
        // CheckedStatement.
        if(c.failoverMode == 0) {
            return new BaseStatement(c,resultSetType,resultSetConcurrency,
                resultSetHoldability);
        }
        else {
            return new CheckedStatement(c,resultSetType,resultSetConcurrency,
                    resultSetHoldability);
        }
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper 
    wrapCallableStatement(BaseConnectionWrapper connectionWrapper,CallableStatement callableStatement) {
        return new com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper(connectionWrapper,callableStatement);
    }

    @Override
    public BaseConnectionWrapper wrapPooledConnection(BasePooledConnection b, BaseExceptions exceptions) throws SQLException {
        // The exceptions object passed in goes to the new wrapper, and any SQLException from its
        // constructor reaches the caller.
        return new BaseConnectionWrapper(b, exceptions);
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData 
    wrapDatabaseMetaData(DatabaseMetaData data, BaseConnectionWrapper wrapper) {
        return new com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData(data, wrapper);
    }

    @Override
    public BasePooledConnection 
    createPooledConnection(BaseConnection con){
        return new BasePooledConnection(con);
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper 
    wrapPreparedStatement(BaseConnectionWrapper connectionWrapper,
        PreparedStatement preparedStatement) {
        return new com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper(connectionWrapper, preparedStatement);
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet 
    wrapResultSetWithStatement(com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper stmtWrapper,
        ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
        throws SQLException {
        // This constructor also links the result set to its statement wrapper; wrapResultSet below
        // uses the two-argument constructor, which has no statement.
        return new
        com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet(stmtWrapper, resultSet,connectionWrapper);
    }
    
    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet 
    wrapResultSet(ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
        throws SQLException {
        return new
        com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet(resultSet,connectionWrapper);
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper 
    wrapStatement(BaseConnectionWrapper connectionWrapper,
            Statement statement) {
        return new
        com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper(connectionWrapper, statement);
    }
    
    @Override
    public BaseExceptions createExceptions(String file) throws SQLException {
        // Builds the exception generator from a file name; wrapping of any load failure is left to
        // the constructor's SQLException.
        return new BaseExceptions(file);
    }

    @Override
    public BaseExceptions createExceptionsFromMessages(
        BaseMessages messages, boolean warningMode)throws SQLException{
        // Builds the generator from an existing messages object instead of a file, with
        // warningMode passed through as given.
        return new BaseExceptions(messages, warningMode);
    }

    /**
     * The driver side of the spy's check (SpyConnection): setLong(1, c), execute and getLong(1)
     * give (c ^ SpyConnection.DDTC_KEY) / 3; close is a no-op and every other call is refused.
     */
    @Override
    public CallableStatement createDdtcCall(final Connection connection) {
        // A one-element array lets the anonymous handler change the stored number, because a
        // captured local must stay effectively final. The slot is shared by every call on this one
        // proxy, so calls must come in the order setLong, execute, getLong.
        final long[] value = new long[1];
        // Every CallableStatement method, and also equals, hashCode and toString from Object, is
        // routed through invoke below. The returned object implements only CallableStatement.
        return (CallableStatement) java.lang.reflect.Proxy.newProxyInstance(
            CallableStatement.class.getClassLoader(), new Class<?>[] { CallableStatement.class },
            new java.lang.reflect.InvocationHandler() {
                @Override
                public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
                    throws SQLException {
                    // Dispatch is by method name only, so every overload of setLong, execute and
                    // getLong is handled the same way, whether it takes an index or a parameter
                    // name.
                    String name = method.getName();
                    if (name.equals("setLong")) {
                        // args[1] is the value argument in both setLong forms. The first argument
                        // is ignored, so any index or name writes to the one slot.
                        value[0] = ((Long) args[1]).longValue();
                        return null;
                    }
                    if (name.equals("execute")) {
                        // For example, if c ^ DDTC_KEY equals 10, the slot becomes 3, because long
                        // division truncates toward zero. A negative XOR result stays negative.
                        // Calling execute a second time transforms the already-transformed value
                        // again.
                        value[0] = (value[0] ^ SpyConnection.DDTC_KEY) / 3L;
                        // FALSE tells the caller that no result set was produced.
                        return Boolean.FALSE;
                    }
                    if (name.equals("getLong")) {
                        // Returns the slot whatever index or name is asked for. Before any execute
                        // it returns the raw setLong value, and 0 if nothing has been set.
                        return Long.valueOf(value[0]);
                    }
                    if (name.equals("close")) {
                        // close does nothing, so the proxy can still be used after being closed.
                        return null;
                    }
                    if (name.equals("getConnection")) {
                        // Returns the connection captured from createDdtcCall's argument.
                        return connection;
                    }
                    // Every other name ends here, including toString, hashCode and equals. For
                    // methods that do not declare SQLException, the proxy rethrows it wrapped in
                    // UndeclaredThrowableException.
                    throw new java.sql.SQLFeatureNotSupportedException(name);
                }
            });
    }
}
