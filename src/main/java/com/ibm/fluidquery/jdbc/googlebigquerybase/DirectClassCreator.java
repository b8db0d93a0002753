package com.ibm.fluidquery.jdbc.googlebigquerybase;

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
     * Used where classes are built with new instead of being loaded by name. Unlike the reflective
     * creator, this never returns null on failure, and constructor exceptions propagate.
     */
    public DirectClassCreator() {
    }

    @Override
    public BaseConnection getConnection() {
        return new BaseConnection();
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection 
    createResultFactory(
            com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXADataSource dataSource, 
            BaseConnection connection)
        throws SQLException
        {
            // The data source and connection go straight to the constructor, so no separate init
            // step is needed.
            return new com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection(dataSource, connection);
        }

    @Override
    public CallableStatementImpl
    createStatement(BaseConnection mc,String sql,int type,int concurrency,int cursorFlags) 
    throws SQLException {
        return new CallableStatementImpl(mc,sql,type,concurrency,cursorFlags);
    }

    @Override
    public CallableStatementImpl2 
    createStatementWrapper(CallableStatementImpl cs,StatementPool pool) {
        return new CallableStatementImpl2(cs,pool);
    }

    @Override
    public PooledConnectionWrapper wrapConnection(Connection conn) {
        return new PooledConnectionWrapper(conn);
    }

    @Override
    public BaseDatabaseMetaData 
    createDatabaseMetaData(BaseConnection c,BaseDatabaseMetaData2 delegate)
    throws SQLException
    {
        // Constructor failures surface as SQLException rather than as a null result.
        return new BaseDatabaseMetaData(c,delegate);
    }
    
    @Override
    public com.ibm.fluidquery.jdbc.googlebigquerybase.FbParameterMetaData 
    createLobWrapper(ParameterList list){
        return new com.ibm.fluidquery.jdbc.googlebigquerybase.FbParameterMetaData(list);
    }

    @Override
    public BasePreparedStatement createResultSet(BaseConnection c,
        String sql, 
        int resultSetType, 
        int resultSetConcurrency, 
        int resultSetHoldability,
        boolean isProcedureCall, 
        ColumnDescriptors columns, 
        String[] cursorNames) throws SQLException 
    {
        // failoverMode 0 gives the plain prepared statement. Any other value gives the checked
        // variant, which takes the same arguments.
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
    public Jdbc4PreparedStatement wrapResultSetResult(
    		BasePreparedStatement cps,StatementPool pool) 
    {
        return new Jdbc4PreparedStatement(cps,pool);
    }

    @Override
    public BigQueryResultSet createCallableResult(BaseStatement stmt, 
        ColumnDescriptors parameterDescriptors, BaseResultSet resultSet) throws SQLException {
        // The variant is chosen by the statement's connection failover mode.
        if(stmt.connection.failoverMode == 0) {
            return new BigQueryResultSet(stmt, parameterDescriptors, resultSet);
        }else {
            return new CheckedResultSet(stmt, parameterDescriptors, resultSet);
        }
    }

    @Override
    public ResultMeta createMessage(Object rs, BaseExceptions exceptions) {
        return new ResultMeta(rs, exceptions);
    }

    @Override
    public BaseStatement createResultSetContext(BaseConnection c, 
        int resultSetType,
        int resultSetConcurrency, 
        int resultSetHoldability)
        throws SQLException 
    {
        // Non-zero failover mode selects CheckedStatement over BaseStatement.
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
    public BaseConnectionWrapper wrapPooledConnection(BasePooledConnection b, BaseExceptions exceptions) {
        return new BaseConnectionWrapper(b, exceptions);
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData 
    wrapMetaData(DatabaseMetaData data, BaseConnectionWrapper wrapper) {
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
        // Any SQLException from loading messages for the given file propagates to the caller.
        return new BaseExceptions(file);
    }

    @Override
    public BaseExceptions createExceptionsFromMessages(
        BaseMessages messages, boolean warningMode)throws SQLException{
        // Builds exceptions from existing messages; warningMode is passed through unchanged.
        return new BaseExceptions(messages, warningMode);
    }
    
}
