/*
 * Wraps a JDBC Connection so that each call is forwarded to a delegate and traced through a
 * SpyLogger. Each traced method prints its name and arguments, brackets the delegate call with
 * logger.enter() and logger.leave(), turns any Throwable into the exception built by
 * logger.sqlException, and then prints OK with the result. init runs a challenge-response call
 * against the delegate. Only a correct answer switches it from a no-op logger to the supplied one,
 * so an unverified connection still works as a silent pass-through. Statements and metadata come
 * back wrapped by SpyClassUtility.creator with the same logger and this connection, so tracing
 * follows the objects created from it.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ddtek.jdbc.extensions.SlExtensionInterface;
import com.ibm.fluidquery.googlebigqueryutil.ByteArrays;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.extensions.ExtConnection;
import com.ibm.fluidquery.jdbc.extensions.ExtLogControl;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

public class SpyConnection implements BaseConnectionInternal, ExtConnection, ExtEmbeddedConnection, ExtLogControl, SlExtensionInterface, Connection {

    private static String footprint = "$Revision$";

    /**
     * Connection that every call is forwarded to. It is assigned only in init, and the interfaces
     * it implements decide which of the extension casts further down succeed.
     */
    protected Connection delegate;

    /**
     * Logger that all tracing goes through. init first sets it to a no-op logger and replaces it
     * with the caller's logger only after the driver check passes. Statements and metadata created
     * from this connection receive the same instance.
     */
    protected SpyLogger logger;

    /**
     * Number shown by toString as Connection[id], which keeps log lines from different connections
     * apart. It is taken from connectionCount in init, so the first initialised connection gets 1
     * and the second gets 2.
     */
    private int id;

    /**
     * Counter shared by all instances. init increments it before the driver check runs, so even
     * connections that end up untraced use up an id.
     */
    private static int connectionCount;

    /** Key of the driver check: the driver answers a challenge c with (c ^ DDTC_KEY) / 3. */
    public static final long DDTC_KEY = 0x1b69b4be052fab1l;

    /**
     * Leaves delegate and logger null. init must run before any other method, because they all
     * dereference logger or delegate.
     */
    public SpyConnection() {
    }

    /**
     * Equivalent to the no-argument constructor followed by init, including the driver check and
     * the dump of connection options.
     */
    public SpyConnection(Connection connection, SpyLogger logger) {
        init(connection, logger);
    }
    /**
     * Asks the delegate for its own self connection when it implements BaseConnectionInternal, and
     * otherwise returns null. The result is the underlying connection, not this spy, so calls made
     * on it are not traced here.
     */
    @Override
     public Connection getSelfConnection() throws java.sql.SQLException {
        if(this.delegate instanceof BaseConnectionInternal) {
             BaseConnectionInternal base = (BaseConnectionInternal) this.delegate;
             return base.getSelfConnection();
        }
        return null;
     }

    /**
     * Builds a SpyBulkLoad around the delegate's self connection, cast to BaseConnection, and
     * hands it this connection's logger so bulk-load calls are traced in the same log. If
     * getSelfConnection returns null, the cast still succeeds and SpyBulkLoad receives null.
     */
    @Override
    public DDBulkLoad createBulkLoadObject() throws SQLException {
        logger.println("\nDDBulkLoadFactory.getInstance(Connection con)");
        logger.println("con = "+this);
        SpyBulkLoad _spyBulkLoad = new SpyBulkLoad((BaseConnection) getSelfConnection(),logger);
        logger.println("OK ("+_spyBulkLoad+")");
        return _spyBulkLoad;
    }

    /**
     * Binds the delegate, assigns the next id and runs the driver check. An SQLException thrown
     * before the answer is compared leaves the no-op logger in place. One thrown while metadata is
     * read after the switch keeps the real logger but cuts the options dump short. In both cases
     * init returns normally. The check statement is prepared directly on the delegate, so it never
     * passes through this class's prepareCall.
     */
    @Metadata(
            author      = "jdoe"
            ,   description = "2021-05-04"
            ,   label       = "89:generated-sql,331:not-random"
    )
    public void init(Connection connection, SpyLogger logger) {
        delegate = connection;
        // Start silent: the no-op logger discards all output, so a delegate that fails the check
        // leaves nothing in the log.
        this.logger = createNullLogger();

        // Check text sent to the delegate. prepareCall further down compares incoming SQL against
        // the same literal to keep such calls out of the log, so the two copies must stay
        // identical.
        final String DDTC_CHECK = "--!ddtc!\n{call ddtc(?)}";
        // A new random challenge is drawn for each init, so the expected answer differs from one
        // connection to the next.
        final long   DDTC_CLIC1 = (new Random()).nextLong();

        CallableStatement stmt = null;

        // Assigned before the check, so the id is taken even when the check fails or throws.
        id = ++connectionCount;


        // Check if the Connection was obtained from a legal driver
        // If not, just act like a pass through object and don't do anything
        try {
            // The challenge goes in as parameter 1, and the answer is read back from the same
            // index after execute. No registerOutParameter call is made, so this depends on the
            // delegate returning the value in that parameter.
            stmt = connection.prepareCall(DDTC_CHECK);
            stmt.setLong(1,DDTC_CLIC1);
            stmt.execute();
            // The answer is compared with the challenge XORed with DDTC_KEY and then divided by 3
            // in Java long arithmetic. That division truncates toward zero, so the delegate must
            // compute the answer in the same order and with the same rounding for the two to
            // match.
            long DDTC_CLIC2 = stmt.getLong(1);

            // The driver answers the challenge with (challenge ^ key) / 3
            if(DDTC_CLIC2 == (DDTC_CLIC1 ^ DDTC_KEY) / 3l) {
                // From here on every call, including getMetaData just below, is traced through the
                // supplied logger.
                this.logger = logger;


                // Print some connection information
                SpyDatabaseMetaData meta = (SpyDatabaseMetaData)getMetaData();
                // getMetaData returns the object built by
                // SpyClassUtility.creator.createDatabaseMetaData, which is declared as
                // SpyDatabaseMetaData; that is why the cast above holds.
                String url = meta.getURL();
                String driver = meta.getDriverName();
                String version = meta.getDriverVersion();
                String dbms = meta.getDatabaseProductName();
                String dbmsversion = meta.getDatabaseProductVersion();

                logger.println("\nConnection Options : ");
                // The URL is split on semicolons, and each token after the first is printed as one
                // option. For a URL of the form prefix;A=1;B=2 the lines printed are A=1 and B=2.
                // A URL without any semicolon prints no options.
                StringTokenizer st = new StringTokenizer(url,";");
                st.nextToken(); // Skip first token which is just the prefix
                while (st.hasMoreTokens()) {
                    logger.println("\t\t"+st.nextToken().toString());
                }
                logger.println("Driver Name = " + driver);
                logger.println("Driver Version = " + version);
                logger.println("Database Name = " + dbms);
                logger.println("Database Version = " + dbmsversion);
            }
        }
        catch(SQLException e){
            // Just act like a pass through object
        }
        finally {
            // The check statement is closed on every path, whether the check passed, failed or
            // threw. A failure to close is ignored, so init still returns normally.
            if (stmt!=null)
            {
                try {
                    stmt.close();
                } catch(SQLException se){
                    // Just return; cannot do anything about the failure.
                }
            }
        }

    }
    /**
     * The spy logger checks for this property.  Users can disable/enable logging
     * through their applications via
     * <PRE>
     *    connection.setEnableLogging(true); // enable logging
     * </PRE>
     * @param  enable true enables logging
     */
    @Override
    public void setEnableLogging(boolean enable) {
        // Toggles the flag on whichever logger is current. When the driver check failed, that is
        // the no-op logger, so the logger passed to init is left untouched.
        logger.enabled = enable;
    }



    /**
     * Reads the same flag, so after a failed check it reports the no-op logger's flag.
     */
    @Override
    public boolean getEnableLogging() {
        return logger.enabled;
    }

    /**
     * Returns the current logger. When the driver check did not pass, this is the no-op instance
     * rather than the one passed to init.
     */
    public SpyLogger getLogger() {
        return logger;
    }

    /**
     * Each call returns a new anonymous SpyLogger whose enter, leave and applyConfig do nothing.
     * getLogWriter builds a fresh PrintWriter on every call, so when close closes one of them,
     * later output is unaffected.
     */
    private SpyLogger createNullLogger () {
        return new SpyLogger() {
            @Override
            void enter() {}
            @Override
            void leave() {}
            @Override
            protected void applyConfig(SpyConfigInterface cfg) {}
            @Override
            protected PrintWriter getLogWriter() {
                // write, flush and close are all empty, so anything printed through this writer is
                // dropped and no call on it can fail.
                Writer out = new Writer() {
                    @Override
                    public void write(char cbuf[], int off, int len) throws IOException {}
                    @Override
                    public void flush() throws IOException {}
                    @Override
                    public void close() throws IOException {}
                };
                return new PrintWriter(out);
            }
        };
    }

    /**
     * The executor is only written to the log. The delegate's abortConnection is called directly
     * on the calling thread. If the delegate does not implement ExtConnection, the resulting
     * ClassCastException is caught and converted by logger.sqlException.
     */
    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException {

        logger.println("\n"+this+".abort(java.util.concurrent.Executor executor)");
        logger.println("executor = "+executor);
        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection)this.delegate).abortConnection();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();
        logger.println("OK");
    }

    /**
     * Same forwarding as abort, minus the executor line. Both methods end in the delegate's
     * abortConnection.
     */
    @Override
    public void abortConnection() throws SQLException {

        logger.println("\n"+this+".abortConnection()");
        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection)this.delegate).abortConnection();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();
        logger.println("OK");
    }

    // Override Connection Methods
    // -----------------------------------------------------------------------

    public final Statement
    createStatement() throws SQLException {

        // Pattern shared by the Connection methods below: log the call, enter, call the delegate,
        // and on any Throwable call leave before throwing what logger.sqlException builds. This
        // keeps enter and leave paired on both paths. Only after leave is the result wrapped and
        // OK printed, so a delegate failure never reaches the wrapping step.
        logger.println("\n"+this+".createStatement()");

            logger.enter();
            Statement aStmt=null;
            try { aStmt = this.delegate.createStatement(); }
            catch(Throwable aThrowable) { logger.leave(); throw logger.sqlException(aThrowable); }
            logger.leave();

        // The delegate's statement is wrapped with this logger and with this connection as parent,
        // so calls on the statement go to the same logger.
        SpyStatement aSpStmt =
                SpyClassUtility.creator.createStatement(aStmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;
    }

    public final PreparedStatement
    prepareStatement( String sql ) throws SQLException {

        // The SQL text is logged before the delegate sees it, so a statement that fails to prepare
        // still appears in the log.
        logger.println("\n"+this+".prepareStatement(String sql)");
        logger.println("sql = "+sql);

        logger.enter();
        PreparedStatement pstmt=null;
        try {
            pstmt = delegate.prepareStatement(sql);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }


    public final CallableStatement
    prepareCall( String sql ) throws SQLException {

        SpyLogger aLogger;
        // For the exact driver-check text, a fresh no-op logger is chosen, so neither the call nor
        // the statement it returns leaves a trace. Any other SQL uses the connection's logger. The
        // comparison calls equals on the literal, so a null sql takes the normal path.
        if("--!ddtc!\n{call ddtc(?)}".equals(sql)) {
            aLogger = createNullLogger();
        }
        else {
            aLogger = this.logger;
        }

        aLogger.println("\n"+this+".prepareCall(String sql)");
        aLogger.println("sql = "+sql);

        aLogger.enter();
        CallableStatement cstmt=null;
        try {
            cstmt = this.delegate.prepareCall(sql);
        }
        catch(Throwable aThrowable) {
            this.logger.leave();
            throw this.logger.sqlException(aThrowable);
        }
        aLogger.leave();

        // The wrapper receives aLogger, so for the check text the returned statement stays silent
        // as well.
        SpyCallableStatement aSpStmt =
                SpyClassUtility.creator.createCallableStatement(cstmt,aLogger,this);
        aLogger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final String
    nativeSQL(String sql) throws SQLException {

        // The delegate's translation is returned unchanged. The input is logged as sql and the
        // translated text appears in the OK line.
        logger.println("\n"+this+".nativeSQL(String sql)");
        logger.println("sql = "+sql);

        logger.enter();
        String sqlCopy=null;
        try {
            sqlCopy = this.delegate.nativeSQL(sql);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+sqlCopy+")");
        return sqlCopy;

    }

    public final void
    setAutoCommit( boolean autoCommit ) throws SQLException {

        // Only the delegate's state changes. This wrapper keeps no copy of auto-commit, read-only,
        // catalog or isolation, so every getter below asks the delegate again.
        logger.println("\n"+this+".setAutoCommit(boolean autoCommit)");
        logger.println("autoCommit = "+autoCommit);

        logger.enter();
        try {
            this.delegate.setAutoCommit(autoCommit);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final boolean
    getAutoCommit() throws SQLException {

        // Starts at false, but that value is returned only if the delegate call succeeded; a
        // failure leaves through the catch instead.
        logger.println("\n"+this+".getAutoCommit()");

        logger.enter();
        boolean autoCommit=false;
        try {
            autoCommit = this.delegate.getAutoCommit();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+autoCommit+")");
        return autoCommit;

    }

    public final void
    commit() throws SQLException {

        // Transaction state lives only in the delegate; commit and both rollback forms just
        // forward the call and trace it.
        logger.println("\n"+this+".commit()");

        logger.enter();
        try {
            this.delegate.commit();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final void
    rollback() throws SQLException {

        logger.println("\n"+this+".rollback()");

        logger.enter();
        try {
            this.delegate.rollback();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final void
    close() throws SQLException {

        // The delegate is closed first. The log writer is closed only after that succeeds, so a
        // failing close leaves the writer open and still traces the exception.
        logger.println("\n"+this+".close()");

        logger.enter();
        try {
           delegate.close();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

        // A SpyLoggerForDataSource keeps its writer open at this point, while any other logger's
        // writer is closed. For the no-op logger this only closes a throwaway PrintWriter.
        if(!(this.logger instanceof com.ibm.fluidquery.jdbcspygooglebigquery.SpyLoggerForDataSource)) {
            PrintWriter aLogWriter = logger.getLogWriter();
            if(aLogWriter != null) { aLogWriter.close(); }
        }

    }

    public final boolean
    isClosed() throws SQLException {

        // The closed state is not cached here; each call asks the delegate, so it stays correct
        // even if the delegate was closed by other means.
        logger.println("\n"+this+".isClosed()");

        logger.enter();
        boolean isClosed=false;
        try {
            isClosed = this.delegate.isClosed();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+isClosed+")");
        return isClosed;

    }

    public final java.sql.DatabaseMetaData
            getMetaData() throws SQLException {

        logger.println("\n"+this+".getMetaData()");

        logger.enter();
        java.sql.DatabaseMetaData metaData=null;
        try {
            metaData = this.delegate.getMetaData();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        // Metadata is wrapped the same way as statements. init relies on this when it casts the
        // result to SpyDatabaseMetaData.
        SpyDatabaseMetaData aSpyDbmd =
                SpyClassUtility.creator.createDatabaseMetaData(metaData,logger,this);
        logger.println("OK ("+aSpyDbmd+")");
        return aSpyDbmd;

    }

    public final void
    setReadOnly( boolean readOnly ) throws SQLException {

        // The flag is printed before the delegate is asked to apply it, so a rejected change still
        // shows the requested value in the log.
        logger.println("\n"+this+".setReadOnly(boolean readOnly)");
        logger.println("readOnly = "+readOnly);

        logger.enter();
        try {
            this.delegate.setReadOnly(readOnly);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final boolean
    isReadOnly() throws SQLException {

        logger.println("\n"+this+".isReadOnly()");

            logger.enter();
            boolean isReadOnly=false;
            try {
                isReadOnly = this.delegate.isReadOnly();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+isReadOnly+")");
        return isReadOnly;

    }

    public final void
    setCatalog( String catalog ) throws SQLException {

        // A null catalog is logged as the text null and passed to the delegate as is.
        logger.println("\n"+this+".setCatalog(String catalog)");
        logger.println("catalog = "+catalog);

        logger.enter();
        try {
            this.delegate.setCatalog(catalog);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final String
    getCatalog() throws SQLException {

        logger.println("\n"+this+".getCatalog()");

        logger.enter();
        String catalog=null;
        try {
            catalog = this.delegate.getCatalog();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+catalog+")");
        return catalog;

    }

    public final void
    setTransactionIsolation( int level ) throws SQLException {

        logger.println("\n"+this+".setTransactionIsolation(int level)");
        // The level is logged as its raw int, so Connection.TRANSACTION_READ_COMMITTED shows as 2
        // and TRANSACTION_SERIALIZABLE as 8.
        logger.println("level = "+level);

        logger.enter();
        try {
            this.delegate.setTransactionIsolation(level);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final int
    getTransactionIsolation() throws SQLException {

        logger.println("\n"+this+".getTransactionIsolation()");

            logger.enter();
            int transactionIsolation=0;
            try {
                transactionIsolation = this.delegate.getTransactionIsolation();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+transactionIsolation+")");
        return transactionIsolation;

    }

    public final SQLWarning
    getWarnings() throws SQLException {

        logger.println("\n"+this+".getWarnings()");

        logger.enter();
        SQLWarning warnings=null;
        try {
            warnings = this.delegate.getWarnings();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        // The warning chain goes to logWarnings before OK is printed, and the same chain object is
        // returned to the caller. A null chain from the delegate is handed on as null.
        logger.logWarnings(warnings);
        logger.println("OK");
        return warnings;

    }

    public final void
    clearWarnings() throws SQLException {
        // Clears only the delegate's warnings; this wrapper holds none of its own.
        logger.println("\n"+this+".clearWarnings()");

        logger.enter();
        try {
            this.delegate.clearWarnings();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");

    }

    public final java.sql.Statement
    createStatement(  int resultSetType , int resultSetConcurrency ) throws SQLException {

        logger.println("\n"+this+".createStatement(int resultSetType, int resultSetConcurrency)");
        // In these overloads each argument line starts with a newline and the connection name.
        // Values are raw ints, so ResultSet.TYPE_FORWARD_ONLY shows as 1003 and CONCUR_READ_ONLY
        // as 1007.
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);

            logger.enter();
            Statement stmt=null;
            try {
                stmt = this.delegate.createStatement(resultSetType,resultSetConcurrency);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyStatement aSpStmt =
                SpyClassUtility.creator.createStatement(stmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final PreparedStatement
    prepareStatement(String sql , int resultSetType , int resultSetConcurrency ) throws SQLException {

        // The SQL and the three result-set settings are logged before the delegate prepares the
        // statement, and the returned statement is wrapped just like the single-argument form.
        logger.println("\n"+this+".prepareStatement(String sql, int resultSetType, int resultSetConcurrency)");
        logger.println("\n"+this+"sql = "+sql);
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);

            logger.enter();
            PreparedStatement pstmt=null;
            try {
                pstmt = this.delegate.prepareStatement(sql,resultSetType,resultSetConcurrency);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }


    public final java.sql.CallableStatement
    prepareCall(  String sql , int resultSetType , int resultSetConcurrency ) throws SQLException {

        // Unlike prepareCall(String), this overload always uses the connection's logger, including
        // for the driver-check text.
        logger.println("\n"+this+".prepareCall(String sql, int resultSetType, int resultSetConcurrency)");
        logger.println("\n"+this+"sql = "+sql);
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);

            logger.enter();
            CallableStatement cstmt=null;
            try {
                cstmt = this.delegate.prepareCall(sql,resultSetType,resultSetConcurrency);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyCallableStatement aSpStmt =
                SpyClassUtility.creator.createCallableStatement(cstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final java.util.Map
    getTypeMap() throws SQLException {

        logger.println("\n"+this+".getTypeMap()");

            logger.enter();
            java.util.Map typeMap=null;
            try {
                typeMap = this.delegate.getTypeMap();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        // The map is printed with its own toString and returned exactly as the delegate gave it,
        // so later changes the caller makes to it are not traced.
        logger.println("OK ("+typeMap+")");
        return typeMap;

    }

    public final void
    setTypeMap( java.util.Map typeMap ) throws SQLException {

        // The map's contents are logged through its toString before the delegate stores it.
        logger.println("\n"+this+".setTypeMap(java.util.Map map)");
        logger.println("map = "+typeMap);

            logger.enter();
            try {
                this.delegate.setTypeMap(typeMap);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");

    }

    public final void
    setHoldability( int holdability ) throws SQLException {

        // Logged as the raw int, so ResultSet.HOLD_CURSORS_OVER_COMMIT appears as 1 and
        // CLOSE_CURSORS_AT_COMMIT as 2.
        logger.println("\n"+this+".setHoldability(int holdability)");
        logger.println("holdability = "+holdability);

            logger.enter();
            try {
                this.delegate.setHoldability(holdability);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");

    }

    public final int
    getHoldability() throws SQLException {

        logger.println("\n"+this+".getHoldability()");

            logger.enter();
            int holdability=0;
            try {
                holdability = this.delegate.getHoldability();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+holdability+")");
        return holdability;

    }

    public final java.sql.Savepoint
    setSavepoint() throws SQLException {

        logger.println("\n"+this+".setSavepoint()");

            logger.enter();
            Savepoint savepoint=null;
            try {
                savepoint = this.delegate.setSavepoint();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        // The savepoint is returned unwrapped, so later rollback(Savepoint) and releaseSavepoint
        // calls hand the delegate's own object back to it.
        logger.println("OK ("+savepoint+")");
        return savepoint;

    }

    public final java.sql.Savepoint
    setSavepoint( String name ) throws SQLException {

        logger.println("\n"+this+".setSavepoint(String name)");
        logger.println("name = "+name);

            logger.enter();
            Savepoint savepoint=null;
            try {
                savepoint = this.delegate.setSavepoint(name);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        // A named savepoint is likewise returned unwrapped; the name is logged before the delegate
        // creates it.
        logger.println("OK ("+savepoint+")");
        return savepoint;

    }

    public final void
    rollback( Savepoint savepoint ) throws SQLException {

        logger.println("\n"+this+".rollback(Savepoint savepoint)");
        logger.println("savepoint = "+savepoint);

            logger.enter();
            try {
                this.delegate.rollback(savepoint);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");

    }

    public final void
    releaseSavepoint( Savepoint savepoint ) throws SQLException {

        // Logged through the savepoint's toString before the delegate releases it.
        logger.println("\n"+this+".releaseSavepoint(Savepoint savepoint)");
        logger.println("savepoint = "+savepoint);

            logger.enter();
            try {
                this.delegate.releaseSavepoint(savepoint);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");

    }

    public final java.sql.Statement
    createStatement( int resultSetType , int resultSetConcurrency , int resultSetHoldability ) throws SQLException {

        logger.println("\n"+this+".createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);
        logger.println("\n"+this+"resultSetHoldability = "+resultSetHoldability);

            logger.enter();
            Statement stmt=null;
            try {
                stmt = this.delegate.createStatement(resultSetType,resultSetConcurrency,resultSetHoldability);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyStatement aSpStmt =
                SpyClassUtility.creator.createStatement(stmt,logger,this);
        // Statements from every createStatement overload are wrapped by the same creator call, so
        // all of them trace identically whatever settings were requested.
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final PreparedStatement
    prepareStatement(String sql , int resultSetType , int resultSetConcurrency , int resultSetHoldability)
                throws SQLException {

        logger.println("\n"+this+".prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
        logger.println("\n"+this+"sql = "+sql);
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);
        logger.println("\n"+this+"resultSetHoldability = "+resultSetHoldability);

            logger.enter();
            PreparedStatement pstmt=null;
            try {
                pstmt = this.delegate.prepareStatement(sql,resultSetType,resultSetConcurrency, resultSetHoldability);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }


    public final java.sql.CallableStatement
    prepareCall( String sql , int resultSetType , int resultSetConcurrency , int resultSetHoldability)
            throws SQLException {

        // The driver-check special case exists only in prepareCall(String); here the check text
        // would be logged like any other SQL.
        logger.println("\n"+this+".prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)");
        logger.println("\n"+this+"sql = "+sql);
        logger.println("\n"+this+"resultSetType = "+resultSetType);
        logger.println("\n"+this+"resultSetConcurrency = "+resultSetConcurrency);
        logger.println("\n"+this+"resultSetHoldability = "+resultSetHoldability);

            logger.enter();
            CallableStatement cstmt=null;
            try {
                cstmt = this.delegate.prepareCall(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyCallableStatement aSpStmt =
                  SpyClassUtility.creator.createCallableStatement(cstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final PreparedStatement
    prepareStatement( String sql , int autoGeneratedKeys ) throws SQLException {

        logger.println("\n"+this+".prepareStatement(String sql, int autoGeneratedKeys)");
        logger.println("sql = "+sql);
        // Logged as the raw int, so Statement.RETURN_GENERATED_KEYS shows as 1 and
        // NO_GENERATED_KEYS as 2.
        logger.println("autoGeneratedKeys = "+autoGeneratedKeys);

            logger.enter();
            PreparedStatement pstmt=null;
            try {
                pstmt = this.delegate.prepareStatement(sql,autoGeneratedKeys);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;
    }

    public final PreparedStatement
    prepareStatement( String sql , int columnIndexes[] ) throws SQLException {

        logger.println("\n"+this+".prepareStatement(String sql, int[] columnIndexes)");
        logger.println("sql = "+sql);
        // intArrayToString renders the indexes for the log, and the same array is then handed to
        // the delegate.
        logger.println("columnIndexes = "+logger.intArrayToString(columnIndexes));

            logger.enter();
            PreparedStatement pstmt=null;
            try {
                pstmt = this.delegate.prepareStatement(sql,columnIndexes);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    public final PreparedStatement
    prepareStatement( String sql , String columnNames[] ) throws SQLException {

        logger.println("\n"+this+".prepareStatement(String sql, String[] columnNames)");
        logger.println("sql = "+sql);
        // stringArrayToString renders the names for the log, and the same array is then handed to
        // the delegate.
        logger.println("columnNames = "+logger.stringArrayToString(columnNames));

            logger.enter();
            PreparedStatement pstmt=null;
            try {
                pstmt = this.delegate.prepareStatement(sql,columnNames);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        SpyPreparedStatement aSpStmt =
                SpyClassUtility.creator.createPreparedStatement(pstmt,logger,this);
        logger.println("OK ("+aSpStmt+")");
        return aSpStmt;

    }

    /**
     * Only a delegate that implements ExtEmbeddedConnection can be unlocked; any other delegate
     * gets an SQLException with state HY000. Neither path logs anything, so the password never
     * reaches the log.
     */
    public boolean unlock(String password) throws java.sql.SQLException {
        if(this.delegate instanceof ExtEmbeddedConnection) {
            return ((ExtEmbeddedConnection) this.delegate).unlock(password);
        }
        else {
            throw new SQLException("This method cannot be called on this driver","HY000");
        }
    }

    /**
     * Uses the same guard as unlock, here for SlExtensionInterface, and is likewise untraced.
     */
    public void setApplicationId(String applicationId) throws java.sql.SQLException {
        if(this.delegate instanceof SlExtensionInterface) {
            ((SlExtensionInterface) this.delegate).setApplicationId(applicationId);
        }
        else {
            throw new SQLException("This method cannot be called on this driver","HY000");
        }
    }

    /**
     * Reads only id, so it never touches the delegate and works even after close. Every log line
     * uses it as the call prefix.
     */
    public final String toString() {
        return "Connection[" + this.id +"]";
    }

    /**
     * The extension methods from here on cast the delegate to ExtConnection inside the try. A
     * delegate without that interface therefore fails with a ClassCastException, which
     * logger.sqlException converts after leave has been called.
     */
    public void setAttribute(String attrName, Object attrValue) throws SQLException {
        logger.println("\n"+this+".setAttribute(String attrName, Object attrValue)");
        logger.println("attrName = "+attrName);
        logger.println("attrValue = "+attrValue);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setAttribute(attrName, attrValue);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public Object getAttribute(String attrName) throws SQLException {
        logger.println("\n"+this+".getAttribute(String attrName)");
        // The attribute name and the value returned are both printed through string concatenation,
        // so a null value shows as null in the log.
        logger.println("attrName = "+attrName);

            logger.enter();
            Object attrValue=null;
            try {
                attrValue = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getAttribute(attrName);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+attrValue+")");
        return attrValue;

    }

    public void setClientApplicationName(String clientApplicationName) throws SQLException {
        logger.println("\n"+this+".setClientApplicationName(String name)");
        logger.println("name = "+clientApplicationName);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setClientApplicationName
                        (clientApplicationName);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getClientApplicationName() throws SQLException {
        logger.println("\n"+this+".getClientApplicationName()");

            logger.enter();
            // Declared without an initial value. The compiler accepts the later read only because
            // the catch block always throws.
            String clientApplicationName;
            try {
                clientApplicationName  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getClientApplicationName();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientApplicationName+")");
        return clientApplicationName;
    }

    public void setApplicationName(String applicationName) throws SQLException {
        logger.println("\n"+this+".setApplicationName(String name)");
        logger.println("name = "+applicationName);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setApplicationName
                        (applicationName);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getApplicationName() throws SQLException {
        logger.println("\n"+this+".getApplicationName()");

            logger.enter();
            String applicationName;
            try {
                applicationName  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection)this.delegate).getApplicationName();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+applicationName+")");
        return applicationName;
    }

    public void setClientHostName(String clientHostName) throws SQLException {
        logger.println("\n"+this+".setClientHostName(String name)");
        // The same enter, forward and leave bracket applies. The value is printed under the label
        // name.
        logger.println("name = "+clientHostName);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setClientHostName(clientHostName);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getClientHostName() throws SQLException {
        logger.println("\n"+this+".getClientHostName()");

            logger.enter();
            String clientHostName;
            try {
                clientHostName  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getClientHostName();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientHostName+")");
        return clientHostName;
    }

    public void setClientUser(String clientUser) throws SQLException {
        logger.println("\n"+this+".setClientUser(String user)");
        // The log labels the user value as name. The value is forwarded unchanged to the
        // delegate's setClientUser.
        logger.println("name = "+clientUser);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setClientUser(clientUser);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getClientUser() throws SQLException {
        logger.println("\n"+this+".getClientUser()");

            logger.enter();
            String clientUser;
            try {
                clientUser  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getClientUser();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientUser+")");
        return clientUser;
    }

    public void setClientAccountingInfo(String clientAccountingInfo) throws SQLException {
        // Client accounting info and plain accounting info are separate delegate methods, each
        // with its own getter below.
        logger.println("\n"+this+".setClientAccountingInfo(String name)");
        logger.println("name = "+clientAccountingInfo);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setClientAccountingInfo(clientAccountingInfo);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getClientAccountingInfo() throws SQLException {
        logger.println("\n"+this+".getClientAccountingInfo()");

            logger.enter();
            String clientAccountingInfo;
            try {
                clientAccountingInfo  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getClientAccountingInfo();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientAccountingInfo+")");
        return clientAccountingInfo;
    }

    public void setAccountingInfo(String accountingInfo) throws SQLException {
        logger.println("\n"+this+".setAccountingInfo(String name)");
        logger.println("name = "+accountingInfo);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setAccountingInfo(accountingInfo);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getAccountingInfo() throws SQLException {
        logger.println("\n"+this+".getAccountingInfo()");

            logger.enter();
            String clientAccountingInfo;
            try {
                // This reads the accounting info, so getAccountingInfo returns the value given to
                // setAccountingInfo.
                clientAccountingInfo  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getAccountingInfo();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientAccountingInfo+")");
        return clientAccountingInfo;
    }

    public void setClientProgramID(String clientProgramID) throws SQLException {
        // Client program ID and program ID are likewise forwarded to two separate delegate
        // methods.
        logger.println("\n"+this+".setClientProgramID(String name)");
        logger.println("name = "+clientProgramID);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setClientProgramID(clientProgramID);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getClientProgramID() throws SQLException {
        logger.println("\n"+this+".getClientProgramID()");

            logger.enter();
            String clientProgramID;
            try {
                clientProgramID  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getClientProgramID();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+clientProgramID+")");
        return clientProgramID;
    }

    public void setProgramID(String programID) throws SQLException {
        // Same bracket as the other extension setters; only the delegate stores the value.
        logger.println("\n"+this+".setProgramID(String name)");
        logger.println("name = "+programID);

            logger.enter();
            try {
                ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setProgramID(programID);
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK");
    }

    public String getProgramID() throws SQLException {
        logger.println("\n"+this+".getProgramID()");

            logger.enter();
            String programID;
            try {
                programID  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getProgramID();
            }
            catch(Throwable aThrowable) {
                logger.leave();
                throw logger.sqlException(aThrowable);
            }
            logger.leave();

        logger.println("OK ("+programID+")");
        return programID;
    }

    /**
     * The current-user methods are synchronized on this wrapper, so threads going through the same
     * spy cannot interleave a read, set or reset. Calls made on the delegate directly are not
     * covered by this lock.
     */
    public synchronized String getCurrentUser() throws SQLException {
        logger.println("\n"+this+".getCurrentUser()");

        logger.enter();
        String currentUser;
        try {
            currentUser  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).getCurrentUser();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+currentUser+")");
        return currentUser;
    }

    public synchronized void setCurrentUser(String user) throws SQLException {
        // Forwards the user name as given; the log prints it under the label username.
        logger.println("\n"+this+".setCurrentUser(String username)");
        logger.println("username = "+user);

        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setCurrentUser(user);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");
    }

    public synchronized void setCurrentUser(String user, java.util.Properties options) throws SQLException {
        // The options are printed with Properties.toString, so every entry appears in the log
        // before the delegate sees it.
        logger.println("\n"+this+".setCurrentUser(String username,Properties options)");
        logger.println("username = "+user);
        logger.println("options = "+options);

        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setCurrentUser(user, options);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");
    }

    public synchronized void setCurrentUser(javax.security.auth.Subject subject) throws SQLException {
        // The Subject is logged through its toString before it is forwarded.
        logger.println("\n"+this+".setCurrentUser(Subject subject)");
        logger.println("subject = "+subject);

        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setCurrentUser(subject);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");
    }

    public synchronized void setCurrentUser(javax.security.auth.Subject subject, java.util.Properties options) throws SQLException {
        // Combines the Subject and the options, and both are printed before forwarding.
        logger.println("\n"+this+".setCurrentUser(Subject subject,Properties options)");
        logger.println("subject = "+subject);
        logger.println("options = "+options);

        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).setCurrentUser(subject, options);
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");
    }

    public synchronized void resetUser() throws SQLException {
        // Returns the delegate to its own default user; this wrapper holds no user state to reset.
        logger.println("\n"+this+".resetUser()");

        logger.enter();
        try {
            ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).resetUser();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK");
    }

    public synchronized boolean supportsReauthentication() throws SQLException {
        // The delegate's answer is printed and returned unchanged.
        logger.println("\n"+this+".supportsReauthentication()");

        logger.enter();
        boolean supportsReauthentication;
        try {
            supportsReauthentication  = ((com.ibm.fluidquery.jdbc.extensions.ExtConnection) this.delegate).supportsReauthentication();
        }
        catch(Throwable aThrowable) {
            logger.leave();
            throw logger.sqlException(aThrowable);
        }
        logger.leave();

        logger.println("OK ("+supportsReauthentication+")");

        return supportsReauthentication;
    }
    
    /**
     * Neither logged nor bracketed by enter and leave. The cast is outside any try, so a delegate
     * without ExtConnection raises ClassCastException here instead of an SQLException.
     */
    public com.ibm.fluidquery.jdbc.extensions.ExtStatementPoolMonitor getStatementPoolMonitor() throws SQLException {
        return ((com.ibm.fluidquery.jdbc.extensions.ExtConnection)this.delegate).getStatementPoolMonitor();
    }
    
	/**
	 * The JDBC 4 methods from here on prefer the BaseConnectionWrapper view of the delegate and
	 * otherwise cast to BaseConnection. Both casts sit inside the try, so a delegate of neither
	 * type ends in logger.sqlException.
	 */
	public String getClientInfo(String key) throws SQLException {
		logger.println("\n"+this+".getClientInfo(String name)");
		logger.println("name = "+key);

		logger.enter();
		String property = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				property = ((BaseConnectionWrapper)this.delegate).getClientInfo(key);
			}
			else {
				property = ((BaseConnection)this.delegate).getClientInfo(key);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
			throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+property+")");
		
		return property;
	}

	/**
	 * Returns the delegate's Properties as received. A null from the delegate is logged as OK
	 * (null) and returned.
	 */
	public Properties getClientInfo() throws SQLException {
		logger.println("\n"+this+".getClientInfo()");

		logger.enter();
		Properties properties = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				properties = ((BaseConnectionWrapper)this.delegate).getClientInfo();
			}
			else {
				properties = ((BaseConnection)this.delegate).getClientInfo();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
			throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+properties+")");
		
		return properties;
	}

	/**
	 * setClientInfo may only throw SQLClientInfoException. The traced exception from
	 * logger.sqlException is therefore discarded, and a SQLClientInfoException built with the
	 * no-argument constructor is thrown in its place. The caller gets no message or cause from the
	 * delegate.
	 */
	public void setClientInfo(String key, String value) throws SQLClientInfoException {
		logger.println("\n"+this+".setClientInfo(String name, String value)");
		logger.println("name = "+key);
		logger.println("value = "+value);
	
		logger.enter();
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				((BaseConnectionWrapper)this.delegate).setClientInfo(key,value);
			}
			else {
				((BaseConnection)this.delegate).setClientInfo(key,value);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
			logger.sqlException(aThrowable);
			throw new SQLClientInfoException();
		}
		
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Uses the same conversion as the key-value form. The whole Properties object is printed
	 * before forwarding.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		logger.println("\n"+this+".setClientInfo(Properties properties)");
		logger.println("properties = "+properties);
		
		logger.enter();
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				((BaseConnectionWrapper)this.delegate).setClientInfo(properties);
			}
			else {
				((BaseConnection)this.delegate).setClientInfo(properties);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
			logger.sqlException(aThrowable);
			throw new SQLClientInfoException();
		}
		
		logger.leave();
		logger.println("OK");
	}

	/**
	 * The timeout is forwarded as given, including zero or negative values, so range checks are
	 * left to the delegate.
	 */
	public final boolean isValid(int timeout) throws SQLException {
		logger.println("\n"+this+".isValid(int timeout)");
		logger.println("timeout = "+timeout);
		
		logger.enter();
		boolean valid = false;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				valid = ((BaseConnectionWrapper)this.delegate).isValid(timeout);
			}
			else {
				valid = ((BaseConnection)this.delegate).isValid(timeout);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+valid+")");
		
		return valid;
	}

	/**
	 * elements is logged through the array's default toString, which shows its type and identity
	 * hash, not its contents. createArray further down prints the contents through printArray
	 * instead.
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		logger.println("\n"+this+".createArrayOf(String typeName, Object[] elements)");
		logger.println("typeName = "+typeName);
		logger.println("elements = "+elements);
		
		logger.enter();
		Array array = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				array = ((BaseConnectionWrapper)this.delegate).createArrayOf(typeName,elements);
			}
			else {
				array = ((BaseConnection)this.delegate).createArrayOf(typeName,elements);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return array;
	}

	/**
	 * The new Blob is returned unwrapped, so calls on it are not traced, and the OK line does not
	 * include it.
	 */
	public Blob createBlob() throws SQLException {
		logger.println("\n"+this+".createBlob() ");
		
		logger.enter();
		Blob blob = null;
	
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				blob = ((BaseConnectionWrapper)this.delegate).createBlob();
			}
			else {
				blob = ((BaseConnection)this.delegate).createBlob();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return blob;
	}

	/**
	 * Unlike createBlob, the OK line includes the new Clob; the Clob itself is returned unwrapped.
	 */
	public Clob createClob() throws SQLException {
		logger.println("\n"+this+".createClob()");
		
		logger.enter();
		Clob clob = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				clob = ((BaseConnectionWrapper)this.delegate).createClob();
			}
			else {
				clob = ((BaseConnection)this.delegate).createClob();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+clob+")");
		
		return clob;
	}

	/**
	 * Prints each element on lines indented three spaces per nesting level, recursing one level
	 * deeper into Struct attributes and Array contents. At level 0 the array {"a", null} prints
	 * [0]:, then three spaces plus class java.lang.String, then three spaces plus a, then [1]:,
	 * then three spaces plus null. A null array prints null at the current indent.
	 */
	private void printArray(Object[] arr, int level) throws SQLException {
		// level * 3 spaces, so level 0 gives an empty leader and level 2 gives six spaces.
		char ch[] = new char[level*3];
		for (int idx = 0; idx < level * 3; idx++) {
			ch[idx] = ' ';
		}
		String leader = new String(ch);
		
		if (arr == null) {
			logger.println(leader+"null");
			return;
		}
		
		for (int idx = 0; idx < arr.length; idx++) {
			Object obj = arr[idx];
			logger.println(leader+"["+idx+"]:");
			
			if (obj == null) {
				logger.println(leader + "   null");
			} else if (obj instanceof Struct) {
				logger.println(leader + "   Object implements java.sql.Struct");
				printArray(((Struct) obj).getAttributes(), (level + 1));
			} else if (obj instanceof Array) {
				logger.println(leader + "   Object implements java.sql.Array");
				printArray((Object[]) ((Array) obj).getArray(),
						(level + 1));
			} else if (obj instanceof Clob) {
				Clob clob = (Clob) obj;
				// Reads the whole value starting at position 1, because JDBC positions are
				// 1-based. The long length is narrowed to int for getSubString.
				int clobLength = (int) clob.length();
				String str = clob.getSubString(1, clobLength);
				logger.println(leader + "   " + str);
			} else if (obj instanceof Blob) {
				Blob blob = (Blob) obj;
				int blobLength = (int) blob.length();
				// The Blob is read in full from position 1, and ByteArrays.bytesToString turns the
				// bytes into the text printed.
				byte bytes[] = blob.getBytes(1, blobLength);
				String str = ByteArrays.bytesToString(bytes, bytes.length);
				logger.println(leader + "   " + str);
			} else {
				logger.println(leader + "   " + obj.getClass());
				logger.println(leader + "   " + obj.toString());
			}

		}
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		logger.println("\n"+this+".createStruct(String typeName, Object[] attributes)");
		logger.println("typeName = "+typeName);
		logger.println("attributes:");
		// printArray runs before enter and outside the try. An exception raised while reading
		// nested Clob, Blob, Struct or Array values therefore propagates directly, without passing
		// through logger.sqlException.
		printArray(attributes, 0);
		
		logger.enter();
		Struct struct = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				struct = ((BaseConnectionWrapper)this.delegate).createStruct(typeName,attributes);
			}
			else {
				struct = ((BaseConnection)this.delegate).createStruct(typeName,attributes);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return struct;
	}

	public Array createArray(String typeName, Object[] elements) throws SQLException {
		logger.println("\n"+this+".createArray(String typeName, Object[] elements)");
		logger.println("typeName = "+typeName);
		logger.println("elements:");
		// Works the same way as createStruct, but forwards to createArray, which this class offers
		// alongside the standard createArrayOf.
		printArray(elements, 0);
		
		logger.enter();
		Array array = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				array = ((BaseConnectionWrapper)this.delegate).createArray(typeName,elements);
			}
			else {
				array = ((BaseConnection)this.delegate).createArray(typeName,elements);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return array;
	}

	/**
	 * The charset name is returned but not printed; the log shows only OK.
	 */
	public String getCommunicationCharset() throws SQLException {
		logger.println("\n"+this+".getCommunicationCharset()");
		
		logger.enter();
		String encoding = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				encoding = ((BaseConnectionWrapper)this.delegate).getCommunicationCharset();
			}
			else {
				encoding = ((BaseConnection)this.delegate).getCommunicationCharset();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return encoding;
	}

	/**
	 * Works the same way as getCommunicationCharset for the Unicode charset. The value is again
	 * left out of the log.
	 */
	public String getUnicodeCommunicationCharset() throws SQLException {
		logger.println("\n"+this+".getUnicodeCommunicationCharset()");
		
		logger.enter();
		String encoding = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				encoding = ((BaseConnectionWrapper)this.delegate).getUnicodeCommunicationCharset();
			}
			else {
				encoding = ((BaseConnection)this.delegate).getUnicodeCommunicationCharset();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
		
		return encoding;
	}

	/**
	 * Unlike the charset getters, the timeout is printed in the OK line.
	 */
	public int getNetworkTimeout() throws SQLException {
		logger.println("\n"+this+".getNetworkTimeout()");
		
		logger.enter();
		int timeout = 0;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				timeout = ((BaseConnectionWrapper)this.delegate).getNetworkTimeout();
			}
			else {
				timeout = ((BaseConnection)this.delegate).getNetworkTimeout();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+timeout+")");
		
		return timeout;
	}
    
    /**
     * The log labels the value milliseconds, and it is passed to the delegate as is. The
     * two-argument form at the end routes here, so both forms are traced the same way.
     */
    public void setNetworkTimeout(int timeout) throws SQLException {
		logger.println("\n"+this+".setNetworkTimeout()");
		logger.println("milliseconds = "+timeout);
		
		logger.enter();
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				((BaseConnectionWrapper)this.delegate).setNetworkTimeout(timeout);
			}
			else {
				((BaseConnection)this.delegate).setNetworkTimeout(timeout);
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK");
	}

	/**
	 * Untraced pass-through. The BaseConnection cast is not inside a try, so a delegate of another
	 * type raises ClassCastException directly.
	 */
	@Override
	public int[] getServerVersionNumbers() throws SQLException {
		return ((BaseConnection)this.delegate).getServerVersionNumbers();
	}

	/**
	 * Untraced and requires a BaseConnectionInternal delegate; the time zone string is forwarded
	 * unchanged.
	 */
	public void setD2CClientTimeZone(final String timeZone) throws SQLException {
		((BaseConnectionInternal) this.delegate).setD2CClientTimeZone(timeZone);
	}

	/**
	 * The NClob is printed in the OK line and returned unwrapped.
	 */
	public NClob createNClob() throws SQLException {
		logger.println("\n"+this+".createNClob()");
		
		logger.enter();
		NClob nclob = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				nclob = ((BaseConnectionWrapper)this.delegate).createNClob();
			}
			else {
				nclob = ((BaseConnection)this.delegate).createNClob();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+nclob+")");
		
		return nclob;
	}

	/**
	 * The SQLXML object is printed in the OK line and returned unwrapped.
	 */
	public SQLXML createSQLXML() throws SQLException {
		logger.println("\n"+this+".createSQLXML()");
		
		logger.enter();
		SQLXML sqlxml = null;
		
		try {
			if(this.delegate instanceof BaseConnectionWrapper) {
				sqlxml = ((BaseConnectionWrapper)this.delegate).createSQLXML();
			}
			else {
				sqlxml = ((BaseConnection)this.delegate).createSQLXML();
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
        	throw logger.sqlException(aThrowable);
		}
		
		logger.leave();
		logger.println("OK ("+sqlxml+")");

		return sqlxml;
	}
	
	/**
	 * Decided by WrapperSupport.canCast against this spy, not the delegate. The call is logged but
	 * not bracketed by enter and leave.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		logger.println("\n"+this+".isWrapperFor(Class<?> iface)");
		logger.println("iface = "+iface);
		
		boolean result = WrapperSupport.canCast(iface, this);
		
		logger.println("OK ("+result+")");
		
		return result;
	}

	/**
	 * Casts this spy, not the delegate, through WrapperSupport.castOrNull. A null result becomes
	 * an SQLException with state HY000 naming the class. Because it is thrown inside the try, it
	 * also passes through the catch and logger.sqlException.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		logger.println("\n"+this+".unwrap(Class<T> iface)");
		logger.println("iface = "+iface);

		logger.enter();
		Object result = null;
	
		try {
			result = WrapperSupport.castOrNull(iface, this);
			
			if(result == null) {
				logger.leave();
				throw new SQLException("Cannot unwrap object to class "+ iface.getCanonicalName(),"HY000");
			}
		}
		catch(Throwable aThrowable) {
			logger.leave();
			throw logger.sqlException(aThrowable);
		}

		logger.leave();
		logger.println("OK ("+result+")");

		return (T)result;
	}

	// JDBC 4.1
	public void setSchema(String schema) throws SQLException {
		// The JDBC 4.1 methods call the delegate through the Connection interface directly,
		// without the wrapper-or-BaseConnection dispatch used above.
		logger.println("\n"+this+".setSchema(String schema)");
		logger.println("schema = "+schema);
		logger.enter();
		try {
			this.delegate.setSchema(schema);
		}
		catch(Throwable aThrowable) {
			logger.leave();
			throw logger.sqlException(aThrowable);
		}
		logger.leave();
		logger.println("OK");
	}

	public String getSchema() throws SQLException {
		// The schema is read from the delegate on every call and printed in the OK line.
		logger.println("\n"+this+".getSchema()");
		logger.enter();
		String schema = null;
		try {
			schema = this.delegate.getSchema();
		}
		catch(Throwable aThrowable) {
			logger.leave();
			throw logger.sqlException(aThrowable);
		}
		logger.leave();
		logger.println("OK ("+schema+")");
		return schema;
	}

	/**
	 * The executor is ignored, and only the timeout is forwarded through the one-argument version,
	 * which does the logging. The log line therefore shows setNetworkTimeout() with no executor.
	 */
	public void setNetworkTimeout(java.util.concurrent.Executor executor, int timeout) throws SQLException {
		setNetworkTimeout(timeout);
	}
}
