package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Assertions;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.StructuredLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionPool
{
  static String footprint =
    "$Revision$";

  /**
   * Capacity equals maxSize, so every connection ever created fits back in the idle queue.
   */
  final ArrayBlockingQueue<PooledConnection2> idleConnections;
  final int minSize;
  final int maxSize;
  final int loginTimeout;
  private final String url;
  final StructuredLogger logger;
  final String[] sqlStatements;

  /**
   * Total connections created, idle or handed out; changed only while holding the pool lock.
   */
  int size;

  // statistics...
  long getCalls;
  long putCalls;
  long waitGetCalls;
  long timeoutGetCalls;
  long failedPutCalls;

  public ConnectionPool(ConnectionConfig config, String[] sqlStatements, Logger logger)
      throws PhoenixException
  {
    url = config.getUrl();
    this.sqlStatements = sqlStatements;
    this.minSize = config.getMinSize();
    this.maxSize = config.getMaxSize();
    this.loginTimeout = config.getLoginTimeout();
    this.logger = new StructuredLogger(logger);
    // Loading the driver class first lets DriverManager find it before initialize opens
    // connections.
    this.idleConnections = new ArrayBlockingQueue<PooledConnection2>(maxSize);
    try
    {
      Class.forName(config.getDriverClassName());
    }
    catch (ClassNotFoundException e)
    {
      throw PhoenixError.createError(e, 458, (String) null);
    }

    // Opens minSize connections up front, so an unreachable database fails the constructor.
    initialize(minSize);

    if ( logger.isLoggable(Level.FINE) ) {
      this.logger.newEntry();
      this.logger.withField("size", size);
      this.logger.withField("minSize", minSize);
      this.logger.withField("maxSize", maxSize);
      this.logger.log(Level.FINE, "ConnectionPool.<init>");
    }
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  /**
   * If an idle connection is available -- this call returns that connection.
   * If there are less than the max number of connections already, creates a
   * new one and returns it. If all connections in the pool are currently
   * allocated, this call blocks until one of them is freed by another
   * connection.
   */
  public PooledConnectionHandle get() throws PhoenixException
  {
    // Long.MAX_VALUE milliseconds makes the wait effectively unbounded.
    return getWithTimeout(Long.MAX_VALUE);
  }

  /**
   * If an idle connection is available -- this call returns that connection.
   * If there are less than the max number of connections already, creates a
   * new one and returns it. If all connections in the pool are currently
   * allocated, this call blocks until one of them is freed by another
   * connection. Returns null if the specified timeout expires.
   *
   * @param timeout maximum wait in milliseconds
   * @return cnx or null
   */
  public PooledConnectionHandle getWithTimeout(long timeout) throws PhoenixException
  {
    // Get an idle connection from the front of the idle connections queue...
    PooledConnectionHandle cnx = idleConnections.poll();

    // if available return it...
    if ( cnx != null )
    {
      // Statistics counters are updated without locking on this path, so under contention the
      // counts are approximate.
      getCalls++;
      return cnx;
    }

    // no idle connections available... if there is room in the pool, increment
    // the pool size (so no other thread takes the spot) and create another pool
    // entry.
    synchronized ( this )
    {
      if ( size < maxSize )
      {
        PooledConnection2 newCnx = new PooledConnection2();
        // Opened before size is incremented, so a failed open leaves size unchanged and the spot
        // free.
        newCnx.open();
        size++;
        if ( logger.isErrorEnabled() ) {
          logger.withName("increased pool size");
          logger.withField("size", size);
          logger.withField("maxSize", maxSize);
          logStats();
          logger.log(Level.FINE, "ConnectionPool.get");
        }
        getCalls++;
        return newCnx;
      }
    }

    // hit the max capacity - block until a connection is available.
    try
    {
      waitGetCalls++;
      // Returns null when the timeout elapses with no connection released.
      cnx = idleConnections.poll(timeout, TimeUnit.MILLISECONDS);
      if ( logger.isErrorEnabled() ) {
        logger.withName("waited for pool item");
        logger.withField("size", size);
        logger.withField("queue.size()", idleConnections.size());
        logger.withField("maxSize", maxSize);
        logStats();
        logger.log(Level.FINE, "ConnectionPool.get");
      }
      getCalls++;
      return cnx;
    }
    catch (InterruptedException e)
    {
      // Only an interrupt reaches here; an elapsed timeout returns null without counting.
      timeoutGetCalls++;
      throw PhoenixError.errorForCode(9276);
    }
  }

  /**
   * Closes all idle connections held by this pool.
   */
  public synchronized void closeIdleConnections(Logger logger)
  {
    int count = 0;
    // Only idle connections are closed; handles currently held by callers stay open.
    for (PooledConnection2 cnx : idleConnections)
    {
      cnx.close();
      count++;
    }
    idleConnections.clear();
  }

  /**
   * This method is used to release the connection back to the pool after
   * the caller has finished using the connection.
   *
   * @param cnx the PooledConnection representing a handle to a
   *    SQL connection
   */
  public void release( PooledConnectionHandle cnx )
    throws PhoenixException
  {
    try
    {
      // add throws if the queue is full; the queue holds maxSize, so this happens only when more
      // connections are released than the pool created.
      idleConnections.add( (PooledConnection2) cnx );
      putCalls++;
    }
    catch (Exception e) {
      failedPutCalls++;
      PhoenixError.errorForCode(9277);
    }
  }

  /**
   * Populates the pool with initial number of connections.
   */
  private synchronized void initialize( int count )
    throws PhoenixException
  {
    for (int i = 0; i < count; i++)
    {
      // Guards against minSize exceeding maxSize, which would overflow the idle queue.
      Assertions.check( size < maxSize, "pool init error");
      PooledConnection2 cnx = new PooledConnection2();
      cnx.open();
      idleConnections.add(cnx);
      size++;
    }
  }

  void logStats()
  {
    logger.withField("getCalls",getCalls);
    logger.withField("putCalls",putCalls);
    logger.withField("waitGetCalls",waitGetCalls);
    logger.withField("timeoutGetCalls", timeoutGetCalls);
    logger.withField("failedPutCalls",failedPutCalls);
  }

  /**
   * This function closes a connection.  If closing the connection throws
   * an error, it is ignored.
   */
  public static void closeConnection(Connection cnx)
  {
    if ( cnx != null ) {
      try {
        cnx.close();
      } catch (SQLException e) {
        // nothing to do
      }
    }
  }

  /**
   * This function closes an SQL result set.  If closing the result set
   * throws an error, it is ignored.
   */
  public static void closeResultSet(ResultSet rs)
  {
    if ( rs != null ) {
      try {
        rs.close();
      } catch (SQLException e) {
        // nothing to do
      }
    }
  }

  /**
   * This class provides the heavyweight database connection
   * which is cached by the ConnectionPool. It precompiles and caches
   * statements.
   */
  class PooledConnection2
    implements PooledConnectionHandle
  {
    // the JDBC connection used to execute queries...
    private Connection connection;

    // pre-compiled cached statements used by this connection...
    private final PreparedStatement[] statements;

    /**
     * Create a new pooled connection.
     */
    public PooledConnection2()
    {
      statements = new PreparedStatement[sqlStatements.length];
    }

    private void open()
      throws PhoenixException
    {
      try
      {
        // Reopening discards the old connection and its cached statements first.
        if (connection != null) {
          close();
        }
        connection = DriverManager.getConnection(url);
        if (url.startsWith("jdbc:ddcloudop") &&
            !((ExtEmbeddedConnection)connection).unlock("UNLOCK_KEY_PLACEHOLDER")) {
          throw SqlErrors.sqlError("Unlock of branded driver failed", "HY000", 458);
        }
      }
      catch (SQLException e)
      {
        throw SqlErrors.sqlError(e);
      }
    }

    /**
     * Close the connection.
     */
    private void close()
    {
      if (connection != null)
      {
        for (int i = 0; i < statements.length; i++) {
          closeStatement(i);
          statements[i] = null;
        }
        closeConnection(connection);
        connection = null;
      }
    }

    @Override
    public void reopen() throws PhoenixException {
      open();
    }

    /**
     * Return a precompiled statement for the query specified.
     *
     * This method is not synchronized - but note that only one
     * thread can have access to the PooledConnection at any one time.
     *
     * @param sqlStatementIdx index of SQL statement to be executed
     */
    public PreparedStatement getStatement(int sqlStatementIdx)
        throws PhoenixException
    {
      // Only the upper bound is checked; a negative index fails on the array access.
      Assertions.check(sqlStatementIdx < statements.length, "invalid statement ID");

      PreparedStatement stmt = statements[sqlStatementIdx];
      if ( stmt == null )
      {
        // Statements are prepared lazily on first use and cached per connection by index.
        stmt = prepareStatement(sqlStatementIdx);
        statements[sqlStatementIdx] = stmt;
      }
      return stmt;
    }

    /**
     * Return the JDBC Connection owned by this PooledConnection.
     */
    public Connection getConnection()
      throws PhoenixException
    {
      // Reopens lazily if the connection was closed.
      if (connection == null) {
        open();
      }
      return connection;
    }

    private PreparedStatement prepareStatement(int sqlStatementIdx)
      throws PhoenixException
    {
      if (connection == null) {
        open();
      }
      try
      {
        return connection.prepareStatement(sqlStatements[sqlStatementIdx]);
      }
      catch (SQLException e)
      {
        throw SqlErrors.sqlError(e);
      }
    }

    /**
     * Drops a cached statement from the cache if it has already been
     * closed. It is also called from the close() method.
     */
    public void closeStatement(int sqlStatementIdx)
    {
      Statement stmt = statements[sqlStatementIdx];
      if ( stmt != null )
      {
        try
        {
          // A statement still open stays cached; close() clears the cache when the
          // connection is closed.
          if (stmt.isClosed())
            statements[sqlStatementIdx] = null;
        }
        catch (SQLException e)
        {
          // nothing to do
        }
      }
    }

    public String toString()
    {
      return Integer.toHexString(hashCode());
    }
  } // end PooledConnection2

}
