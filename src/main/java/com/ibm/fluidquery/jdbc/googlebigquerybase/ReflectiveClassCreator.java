/*
 * Implements the driver's factory interface by loading each product class from the fully qualified
 * name held in a static string field. It creates the object with the no-argument constructor and
 * then configures it through a separate init, initialize, initFromStatement or reinit call.
 * Exceptions from loading, instantiating or casting are caught and discarded, so the method
 * returns null and callers must check for it; Error subclasses are not caught and still propagate.
 * When the setup call sits inside the try, its exceptions are discarded as well and the half-made
 * object is still returned. When the setup call comes after a null check, its SQLException reaches
 * the caller. Statements, prepared statements and callable results load a ForFailover class name
 * instead when the connection's failoverMode is not zero.
 */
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
 * Creates classes using Class.forName.newInstance().
 */
public class ReflectiveClassCreator implements BaseClassCreator {

    private static String 
        footprint = "$Revision$";
    
    /**
     * Each name below must resolve to a class with an accessible no-argument constructor that is
     * assignable to the type it is cast to where it is used. Otherwise the caught exception leaves
     * that method's result null.
     */
    private static String statementWrapperClassName  = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseStatementWrapper40";
    
    private static String callableStatementClassName= 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseCallableStatement40"
    ;
    private static String callableStatementPoolableClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseCallableStatementPoolable40"
    ;
    
    /**
     * Read only by wrapConnection, which casts the loaded class to PooledConnectionWrapper and
     * calls init on it.
     */
    private static String callbleStatementClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseCallbleStatement40";
    
    private static String connectionClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection40";
    
    private static String databaseMetaDataClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData40";

    private static String parameterMetaDataClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseParameterMetaData40";

    private static String preparedStatementClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BasePreparedStatement40";

    /**
     * Used by createPooledXAConnection; the loaded class must extend PooledXAConnection.
     */
    private static String xaConnectionClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseXAConnection40";
    
    private static String preparedStatementWrapperClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BasePreparedStatementWrapper40"
    ;

    /**
     * Shared by wrapResultSetWithStatement and wrapResultSet, which differ only in which init
     * method they call afterwards.
     */
    private static String resultSetWrapperClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseResultSetWrapper40";

    private static String pooledConnectionClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BasePooledConnection40";

    private static String metaDataWrapperClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDatabaseMetaDataWrapper40"
    ;

    private static String connectionWrapperClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper40";
    
    private static String callableStatementWrapperClassName = 
        "com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseCallableStatementWrapper40"
    ;
    
    private static String statementClassName =
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseStatement40";
    
    private static String resultSetMetaDataClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseResultSetMetaData40";
    
    private static String resultSetClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseResultSet40";
    
    private static String preparedStatementPoolableClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BasePreparedStatementPoolable40"
    ;
    
    /**
     * Shared by createExceptions and createExceptionsFromMessages, which configure the instance
     * with init(file) and reinit respectively.
     */
    private static String exceptionsClassName = 
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseExceptions40";
    
    //Note: The following are used when the connection's failover mode is
    //not 0.
    private static String statementFailoverClassName =
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseStatement40ForFailover"
    ;
    /**
     * Paired with preparedStatementClassName; createPreparedStatement picks this one when
     * failoverMode is not zero.
     */
    private static String preparedStatementFailoverClassName =
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BasePreparedStatement40ForFailover"
    ;
    /**
     * Paired with resultSetClassName and selected in createCallableResult by the same failoverMode
     * rule.
     */
    private static String resultSetFailoverClassName =
        "com.ibm.fluidquery.jdbc.googlebigquerybase.BaseResultSet40ForFailover"
    ;
    
    @Override
    public BaseConnection getConnection() {
        // Stays null if the class cannot be loaded, instantiated or cast. No init call follows, so
        // a created connection is returned without further setup.
        BaseConnection tmp = null;
        try {
            tmp = 
                (BaseConnection) 
                    Class.forName(connectionClassName).newInstance();
        }
        catch(Exception e) {}
        return tmp;
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection
    createPooledXAConnection(
            com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXADataSource dataSource,
            BaseConnection connection) 
        throws SQLException
    {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection tmpXaConn = 
            null;
        try {
            tmpXaConn = (com.ibm.fluidquery.jdbcx.googlebigquerybase.PooledXAConnection) 
            Class.forName(xaConnectionClassName).newInstance();
        } catch (Exception e) {}
        // init is skipped when creation failed, so null is returned. Because init runs outside the
        // try, its SQLException reaches the caller.
        if(tmpXaConn != null) {
            tmpXaConn.init(dataSource,connection);
        }
        return tmpXaConn;
    }

    @Override
    public CallableStatementImpl 
        createCallableStatement(BaseConnection mc, String sql, int type, int concurrency,
            int cursorFlags)
        throws SQLException
    {
        CallableStatementImpl cs = null;
        try {
            cs =(CallableStatementImpl)
            Class.forName(callableStatementClassName).newInstance();
        }
        catch(Exception e) {}
        // Only a created statement is initialized; the five arguments go to init unchanged, and
        // its SQLException propagates.
        if(cs != null) {
            cs.init(mc,sql,type,concurrency,cursorFlags);
        }
        return cs;
    }

    @Override
    public PooledCallableStatement
    wrapCallableStatement(CallableStatementImpl cs,StatementPool pool) {
        PooledCallableStatement csi = null;
        try {
            csi = (PooledCallableStatement) 

                Class.forName(callableStatementPoolableClassName).newInstance();
        }
        catch(Exception e) {}
        // init runs outside the try, so any runtime exception it throws reaches the caller rather
        // than being discarded.
        if(csi!=null) {
            csi.init(cs,pool);
        }
        return csi;
    }

    @Override
    public PooledConnectionWrapper wrapConnection(Connection conn) {
        PooledConnectionWrapper pcw  = null;
        try {
            pcw = (PooledConnectionWrapper) Class.forName(
                    callbleStatementClassName).newInstance();
            // init runs inside the try, so an exception it throws is discarded too, and the
            // created but uninitialized wrapper is still returned.
            pcw.init(conn);
        }
        catch(Exception e) {}
        return pcw;
    }

    @Override
    public BaseDatabaseMetaData createDatabaseMetaData(
            BaseConnection c, MetaDataCache delegate) 
    {
        BaseDatabaseMetaData result = null;
        try {
            result = (BaseDatabaseMetaData) 
                Class.forName(databaseMetaDataClassName).newInstance();
            // Here init also runs inside the try. That is why this override declares no
            // SQLException, and a failing init leaves the uninitialized object as the result.
            result.init(c,delegate);
        }
        catch(Exception e) {}
        return result;
    }

    @Override
    public ParameterMetaDataImpl 
    createParameterMetaData(ParameterList list) 
    {
        ParameterMetaDataImpl tmp = null;
        try{
            tmp = (ParameterMetaDataImpl )
                Class.forName(parameterMetaDataClassName).newInstance();
            // Same pattern: if init throws, the created object is returned without its parameter
            // list set.
            tmp.init(list);
        }
        catch(Exception e){}
        return tmp;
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
        BasePreparedStatement ps=null;
        try{
            // This check sits inside the try, so a NullPointerException from a null c is caught
            // and the method returns null. Zero loads the plain class and any other value loads
            // the ForFailover class; both must extend BasePreparedStatement.
            if (c.failoverMode == 0) {
                ps = (BasePreparedStatement)
                    Class.forName(preparedStatementClassName).newInstance();
            } else {
                ps = (BasePreparedStatement) 
                    Class.forName(preparedStatementFailoverClassName)
                        .newInstance();
            }
        }
        catch(Exception e) {}
        if(ps != null) {
            // All eight arguments go to initialize in order, and because it is outside the try,
            // its SQLException propagates.
            ps.initialize(c,sql, resultSetType, resultSetConcurrency, 
                resultSetHoldability, isProcedureCall, columns, cursorNames);
        }
        return ps;
    }

    @Override
    public PooledPreparedStatement wrapPreparedStatement(
    		BasePreparedStatement ps,StatementPool pool) 
    {
        PooledPreparedStatement t4ps=null;
        try {
            t4ps = (PooledPreparedStatement) 
            Class.forName(preparedStatementPoolableClassName).newInstance();
            // If init throws, the exception is discarded and the wrapper is returned without the
            // statement and pool attached.
            t4ps.init(ps,pool);
        }
        catch(Exception e) {}
        return t4ps;
    }

    @Override
    public BigQueryResultSet createCallableResult(BaseStatement stmt, 
        ColumnDescriptors parameterDescriptors, ImplResultSet resultSet) throws SQLException {
        BigQueryResultSet result = null;
        try {
            // Reading stmt.connection inside the try means a null stmt or a null connection yields
            // null instead of an exception.
            if (stmt.connection.failoverMode == 0) {
                result = (BigQueryResultSet) Class.forName(resultSetClassName).newInstance();
            } else {
                result = (BigQueryResultSet) Class.forName(resultSetFailoverClassName).newInstance();
            }
        } catch(Exception ex) {}
        if (result != null) {
            // initFromStatement runs outside the try, so its SQLException reaches the caller.
            result.initFromStatement(stmt, parameterDescriptors, resultSet);
        }
        return result;
    }

    @Override
    public ResultMeta createResultSetMetaData(Object rs, BaseExceptions exceptions) {
        ResultMeta metaData=null;
        try{
            metaData = (ResultMeta)
                Class.forName(resultSetMetaDataClassName).newInstance();
            metaData.init(rs, exceptions);
        }
        catch(Exception e){}
        return metaData;
    }

    @Override
    public BaseStatement createStatement(BaseConnection c, 
        int resultSetType,
        int resultSetConcurrency, 
        int resultSetHoldability)
        throws SQLException 
    {
        BaseStatement myStatement = null;
        try {
            // As with prepared statements, a null c is caught here and gives null. A non-zero
            // failoverMode selects the ForFailover class.
            if (c.failoverMode == 0) {
                myStatement = (BaseStatement) 
                    Class.forName(statementClassName).newInstance();
            } else {
                myStatement = (BaseStatement)
                    Class.forName(statementFailoverClassName).newInstance();
            }
        }
        catch(Exception e) {}
        if(myStatement != null) {
            // The fifth argument is always false for statements made through this factory, and an
            // SQLException from initialize propagates.
            myStatement.initialize(c, resultSetType, resultSetConcurrency, 
                resultSetHoldability, false);
        }
        return myStatement;
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper 
    wrapCallableStatement(BaseConnectionWrapper connectionWrapper,
        CallableStatement callableStatement) 
    {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper base = null;
        try {
            base = (com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper) 
                Class.forName(callableStatementWrapperClassName).newInstance();
            // Runs inside the try, so a failing init still returns the uninitialized wrapper.
            base.init(connectionWrapper,callableStatement);
        }
        catch(Exception e) {}
        return base;
    }

    @Override
    public BaseConnectionWrapper wrapPooledConnection(BasePooledConnection b, BaseExceptions exceptions) throws SQLException {
        BaseConnectionWrapper connectionWrapper = null; 
        try {
            // Only creation is guarded. The initialize call after the null check is left to throw
            // to the caller.
            connectionWrapper = (BaseConnectionWrapper) 
                Class.forName(connectionWrapperClassName).newInstance();
        }
        catch(Exception e) {}
        if(connectionWrapper != null) {
            // initialize runs outside the try, so its SQLException reaches the caller.
            connectionWrapper.initialize(b, exceptions);
        }
        return connectionWrapper;
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData 
    wrapDatabaseMetaData(DatabaseMetaData data, BaseConnectionWrapper wrapper) {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData base = null;
        try {
            base = (com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseMetaData) 
                Class.forName(metaDataWrapperClassName).newInstance();
            // init inside the try: a failure here still returns the created metadata wrapper.
            base.init(data, wrapper);
        }
        catch(Exception e) {}
        return base;
    }
    
    @Override
    public BasePooledConnection 
    createPooledConnection(BaseConnection connection) {
        BasePooledConnection bpc = null;
        try {
            bpc = (BasePooledConnection) 
                Class.forName(pooledConnectionClassName).newInstance();
            // A failing init is discarded, and the pooled connection is returned without its
            // connection attached.
            bpc.init(connection);
        }
        catch (Exception e) {}
        return bpc;
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper 
    wrapPreparedStatement(BaseConnectionWrapper connectionWrapper,
        PreparedStatement preparedStatement) 
    {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper psWrapper = null;
        try {
            psWrapper = 
                (com.ibm.fluidquery.jdbcx.googlebigquerybase.PreparedStatementWrapper) 
                    Class.forName(preparedStatementWrapperClassName)
                        .newInstance();
            // initialize runs inside the try, so its failure is hidden and the created wrapper is
            // returned.
            psWrapper.initialize(connectionWrapper, preparedStatement);
        }
        catch(Exception e) {}
        return psWrapper;
    }

    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet 
    wrapResultSetWithStatement(
        com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper stmtWrapper,
        ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
        throws SQLException 
    {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet rsWrapper = null;
        try {
            // Loads the same class as wrapResultSet; only the init call that follows differs.
            rsWrapper = 
                (com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet) 
                    Class.forName(resultSetWrapperClassName).newInstance();
        }
        catch(Exception e) {}
        if(rsWrapper != null) {
            // initWithStatement runs outside the try, so its SQLException reaches the caller.
            rsWrapper.initWithStatement(stmtWrapper,resultSet,connectionWrapper);
        }
        return rsWrapper;
    }
    
    @Override
    public com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet 
    wrapResultSet(ResultSet resultSet, BaseConnectionWrapper connectionWrapper)
        throws SQLException 
    {
        com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet rsWrapper = null;
        try {
            // Creation alone is guarded, so a missing class gives null while init errors are
            // raised.
            rsWrapper = 
                (com.ibm.fluidquery.jdbcx.googlebigquerybase.WrappedResultSet) 
                    Class.forName(resultSetWrapperClassName).newInstance();
        }
        catch(Exception e) {}
        if(rsWrapper != null) {
            // init runs outside the try, so its SQLException reaches the caller.
            rsWrapper.init(resultSet,connectionWrapper);
        }
        return rsWrapper;
    }

	@Override
	public com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper 
	wrapStatement(BaseConnectionWrapper connectionWrapper,
	    Statement statement) 
	{
        com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper stmtWrapper = null;
        try {
            stmtWrapper = 
                (com.ibm.fluidquery.jdbcx.googlebigquerybase.StatementWrapper) 
                    Class.forName(statementWrapperClassName).newInstance();
            // initialize is inside the try, so its exceptions are discarded and the uninitialized
            // wrapper is returned.
            stmtWrapper.initialize(connectionWrapper, statement);
        }
        catch(Exception e) {}
        return stmtWrapper;
	}
	
	@Override
	public BaseExceptions createExceptions(String file) throws SQLException {
        BaseExceptions exceptions = null;
	    try {
	        exceptions = (BaseExceptions) 
	            Class.forName(exceptionsClassName).newInstance();
	    }
	    catch(Exception e) {}
	    // init(file) is outside the try, so its SQLException reaches the caller; a class that
	    // fails to load gives null.
	    if(exceptions != null) {
	        exceptions.init(file);
	    }
	    return exceptions;
	}

    @Override
    public BaseExceptions createExceptionsFromMessages(
        BaseMessages messages, boolean warningMode){
        BaseExceptions ex = null;
        try{
            ex = (BaseExceptions) Class.forName(exceptionsClassName).newInstance();
            // reinit runs inside the try, which is why this override declares no SQLException. If
            // reinit throws, the created instance is returned as it is.
            ex.reinit(messages, warningMode);
        }
        catch(Exception e) {}
        return ex;
    }

}
