/*
 * Sits between a SpyPooledConnection and a listener registered on it. Each event is logged, then
 * re-sent to that listener as a new ConnectionEvent whose source is the spy connection rather than
 * the incoming event's source, so the listener only ever sees the wrapper.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public class SpyConnectionEventListener implements ConnectionEventListener
{
  private static String footprint = "$Revision$";
  
  private ConnectionEventListener listener;
  private SpyPooledConnection connection;
  private SpyLogger logger;
  private int id;
  /**
   * Class-wide counter, pre-incremented per instance, giving names such as
   * ConnectionEventListener[1], [2] in the log.
   */
  private static int nextId = 0;

  
  public SpyConnectionEventListener(ConnectionEventListener listener,
                                    SpyPooledConnection connection,
                                    SpyLogger logger)
  {
    this.listener = listener;
    this.connection = connection;
    this.logger = logger;
    id = ++nextId;
  }


  public final void connectionClosed(ConnectionEvent connectionEvent)
  {
    logger.println(this + ".connectionClosed(ConnectionEvent connectionEvent)");
    ConnectionEvent c = new ConnectionEvent(connection);
    listener.connectionClosed(c);
  }

  
  public final void connectionErrorOccurred(ConnectionEvent connectionEvent)
  {
    logger.println(this + ".connectionErrorOccurred(ConnectionEvent connectionEvent)");
    logger.println("connectionEvent.getSQLException() = " + connectionEvent.getSQLException());
    // The incoming SQLException is carried into the new event, so the listener still receives the
    // error; only the source is replaced.
    ConnectionEvent c = new ConnectionEvent(connection, connectionEvent.getSQLException());
    listener.connectionErrorOccurred(c);
  }
  
  
  public final String toString()
  {
    return "ConnectionEventListener[" + id + "]";
  }

}
