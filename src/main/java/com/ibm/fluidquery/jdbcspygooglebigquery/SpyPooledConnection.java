package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.ddtek.jdbc.extensions.SlExtensionInterface;
import com.ibm.fluidquery.jdbc.extensions.ExtPooledConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnection;
import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseConnectionWrapper;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BasePooledConnection;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Hashtable;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
* Wrapper for PooledConnection.
*/
public class SpyPooledConnection implements
    ExtEmbeddedConnection,
    ExtPooledConnection,
    SlExtensionInterface,
    PooledConnection {

  /** Version number for this release. */
  private static String footprint = "$Revision$";

  //---------------------------------------------------------------------------
  // Member variables

  /** The wrapped pooled connection. */
  protected PooledConnection realPooledConnection;

  /** The logger to use. */
  protected SpyLoggerForDataSource spyLogger;

  /*
  * Maps the user connection event listeners to
  * the wrapped ConnectionEventListener objects.
  * Keys are user event listeners.
  * Values are SpyConnectionEventListener objects.
  */
  protected Hashtable hash;

  /** Id number for this connection. */
  private int id;

  /** Id for the next connection. */
  private static int nextId = 0;

  //---------------------------------------------------------------------------
  // Construction/initialization

  public SpyPooledConnection() {}

  /**
   * Builds a usable wrapper in one step; the no-argument constructor leaves every field unset
   * until init is called.
   */
  public SpyPooledConnection(final PooledConnection pooledConnection, final SpyLoggerForDataSource spyLogger) {
    init(pooledConnection, spyLogger);
  }

  /**
   * Must run before any other method, since each one logs through spyLogger and most delegate to
   * realPooledConnection. Calling it again on the same object takes a fresh id and, when logging
   * is initialized, drops every recorded listener mapping.
   */
  public void init(final PooledConnection pooledConnection, final SpyLoggerForDataSource spyLogger) {
    realPooledConnection = pooledConnection;
    this.spyLogger = spyLogger;

    // The listener map exists only while the logger is initialized; the listener methods read the
    // same flag before touching the map, so a null map is never reached as long as the flag keeps
    // its value.
    if (spyLogger.initialized) {
      hash = new Hashtable();
    }

    // Ids start at 1 and grow by one per init call, giving each wrapper a distinct number in the
    // log. The static counter is not synchronized, so concurrent inits may share an id.
    id = ++nextId;
  }

  //---------------------------------------------------------------------------
  // PooledConnection interface implementation

  /**
  * Gets a connection from the real pooled connection
  * and returns it wrapped.
  */
  public final Connection getConnection() throws SQLException {
    spyLogger.println("\n" + this + ".getConnection()");

    // Try to connect.
    Connection realConnection = null;
    // Any Throwable from the wrapped connection, not just SQLException, is logged and turned into
    // an SQLException, so callers only ever see the declared type.
    try {
      realConnection = realPooledConnection.getConnection();
    } catch (Throwable t) {
      throw spyLogger.sqlException(t);
    }

    // Wrap the connection.
    SpyConnection wrapper = SpyClassUtility.creator.createConnection(realConnection, spyLogger);

    spyLogger.println("OK (" + wrapper + ")");
    return wrapper;
  }

  /** Returns the current user. */
  public String getCurrentUser() throws SQLException {
    // The cast succeeds only when the wrapped object is a BasePooledConnection; any other kind
    // throws ClassCastException here and in setCurrentUser.
    return ((BasePooledConnection)realPooledConnection).getCurrentUser();
  }

  /** Sets the current user. */
  public void setCurrentUser(String currentUser) throws SQLException {
    ((BasePooledConnection)realPooledConnection).setCurrentUser(currentUser);
  }

  public final void close() throws SQLException {
    spyLogger.println("\n" + this + ".close()");

    // Try to close.
    try {
      realPooledConnection.close();
    } catch (Throwable t) {
      throw spyLogger.sqlException(t);
    }

    spyLogger.println("OK");
  }

  /**
  * Add a ConnectionEventListener to the pooledConnection.
  * When logging is initialized, the listener is wrapped in a
  * SpyConnectionEventListener that is remembered in the hash.
  */
  public void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
    spyLogger.println("\n" + this + ".addConnectionEventListener(ConnectionEventListener connectionEventListener)");

    // The map keeps one wrapper per user listener. Adding the same listener twice reuses its
    // wrapper instead of making a new one, so a later remove can find and detach the exact object
    // that was registered.
    if (spyLogger.initialized) {

      // Lookup the real listener.
      SpyConnectionEventListener realListener = (SpyConnectionEventListener) hash.get(connectionEventListener);
      if (realListener == null) {
        realListener = new SpyConnectionEventListener(connectionEventListener, this, spyLogger);
        hash.put(connectionEventListener, realListener);
      }

      // Log the real listener.
      spyLogger.println("connectionEventListener = " + realListener + " = " + connectionEventListener);

      // Add the real listener.
      realPooledConnection.addConnectionEventListener(realListener);
    } else {
      realPooledConnection.addConnectionEventListener(connectionEventListener);
    }

    spyLogger.println("OK");
  }

  public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
    spyLogger.println("\n" + this + ".removeConnectionEventListener(ConnectionEventListener connectionEventListener)");

    if (spyLogger.initialized) {

      // Lookup the real listener.
      SpyConnectionEventListener realListener = (SpyConnectionEventListener) hash.get(connectionEventListener);
      // A listener with no recorded wrapper is handed to the wrapped connection unchanged. This
      // covers listeners added while logging was off, and the early return skips the map removal.
      if (realListener == null) {

        // We can't find the listener.
        spyLogger.println("connectionEventListener = (not registered) " + connectionEventListener);
        realPooledConnection.removeConnectionEventListener(connectionEventListener);
        spyLogger.println("OK");
        return;
      } else {

        // Log the real listener.
        spyLogger.println("connectionEventListener = " + realListener);

        // Remove the real listener.
        realPooledConnection.removeConnectionEventListener(realListener);
      }

      // Remove the listener.
      hash.remove(connectionEventListener);
    } else {
      realPooledConnection.removeConnectionEventListener(connectionEventListener);
    }

    spyLogger.println("OK");
  }

 /**
* {@inheritDoc}
*/
 public boolean unlock(String password) throws SQLException {
  // Works only when the wrapped pooled connection has the embedded extension; otherwise fails with
  // SQLState HY000.
  if (realPooledConnection instanceof ExtEmbeddedConnection) {
   return ((ExtEmbeddedConnection)realPooledConnection).unlock(password);
  }
  throw new SQLException("This method cannot be called on this driver", "HY000");
 }

/**
 * This method calls setApplicationId on its underlying pooled connection.
 * @param id The Id of the Application.
 * @exception SQLException If the underlying pooled connection does not support it.
 */
 public void setApplicationId(String id)
  throws SQLException {
     // Same rule as unlock: delegates only if the wrapped object has the extension, else HY000.
     if (realPooledConnection instanceof SlExtensionInterface) {
 ((SlExtensionInterface)realPooledConnection).setApplicationId(id);
 return;
     }
  throw new SQLException("This method cannot be called on this driver", "HY000");
 }

/**
 * {@inheritDoc}
 */
 public String toString() {
  // The id set in init appears in every log line for this wrapper.
  return "PooledConnection[" + id + "]";
 }

 /**
 * Adds an event listener for statement events on the <CODE>Connection</CODE>
 * object that is the subject of this <CODE>PooledConnection</CODE> object
 * @param listener the new <CODE>StatementEventListener</CODE> object to be registered
 */
 @Override
 public void addStatementEventListener(StatementEventListener listener) {
	 spyLogger.println("\n" + this + ".addStatementEventListener(StatementEventListener listener)");

	 realPooledConnection.addStatementEventListener( listener);
	 spyLogger.println( "OK");
 }

 /**
  * Removes a statement event listener for the <CODE>Connection</CODE> object that is the
  * subject of this  <CODE>PooledConnection</CODE> object
  * @param listener the <CODE>StatementEventListener</CODE> object to be removed
  */
 @Override
 public void removeStatementEventListener(StatementEventListener listener) {
	 spyLogger.println("\n" + this + ".removeStatementEventListener(StatementEventListener listener)");

	 realPooledConnection.removeStatementEventListener( listener);
	 spyLogger.println( "OK");
 }

 /**
  * Returns true if this object can be unwrapped to the given interface, false otherwise.
  *
  * @param iface A Class defining an interface that the result must implement.
  */
 public boolean isWrapperFor(Class<?> iface) {
   spyLogger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
   spyLogger.println("iface = " + iface);
   // The check is made against this wrapper, not the wrapped pooled connection, so only interfaces
   // this class exposes count.
   boolean result = WrapperSupport.canCast( iface, this);
   spyLogger.println("OK");
   return result;
 }

 /**
  * Returns an object that implements the given interface to allow access to non-standard methods,
  * or standard methods not exposed by the proxy.
  *
  * @param iface A Class defining an interface that the result must implement.
  *
  * @return an object that implements the interface.
  *
  * @throws SQLException if no object is found that implements the interface
  */
 public <T> T unwrap(Class<T> iface) throws SQLException {
   spyLogger.println("\n" + this + ".unwrap(Class<T> iface)");
   spyLogger.println("iface = " + iface);
   // enter and leave must stay paired on every path; each exit, including the not-found
   // SQLException, calls leave exactly once before rethrowing.
   spyLogger.enter();
   Object object = null;
   try {
     // A null result means this wrapper cannot be cast to iface. The SQLException thrown here is
     // caught just below and routed through sqlException like any other failure.
     object = WrapperSupport.castOrNull( iface, this);
     if (object == null) {
       spyLogger.leave();
       throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
     }
   } catch (Throwable t) {
     spyLogger.leave();
     throw spyLogger.sqlException(t);
   }
   spyLogger.leave();
   spyLogger.println("OK (" + object + ")");
   return (T) object;
 }

 /**
  * Constructs an NClob object that implements the <code>java.sql.NClob</code> interface.
  *
  * @return An object that implements the <code>java.sql.NClob</code> interface
  * @throws SQLException if an object that implements the <code>java.sql.NClob</code> interface can not be constructed.
  */
 @Override
 public NClob createNClob() throws SQLException {
   spyLogger.println("\n" + this + ".createNClob()");
   spyLogger.enter();
   NClob nclob = null;
   try {
     // Anything that is not a BaseConnectionWrapper is cast to BaseConnection; a wrapped object
     // that is neither makes that cast throw, and the failure is logged and rethrown as an
     // SQLException.
     if(realPooledConnection instanceof BaseConnectionWrapper) {
      nclob = ((BaseConnectionWrapper)realPooledConnection).createNClob();
     } else {
      nclob = ((BaseConnection)realPooledConnection).createNClob();
     }
   } catch (Throwable t) {
     spyLogger.leave();
     throw spyLogger.sqlException(t);
   }
   spyLogger.leave();
   spyLogger.println("OK (" + nclob + ")");
   return nclob;
 }

 /**
  * Constructs a SQLXML object that implements the <code>java.sql.SQLXML</code> interface.
  *
  * @return An object that implements the <code>java.sql.SQLXML</code> interface
  * @throws SQLException if an object that implements the <code>java.sql.SQLXML</code> interface can not be constructed.
  */
 @Override
 public SQLXML createSQLXML() throws SQLException {
   spyLogger.println("\n" + this + ".createSQLXML()");
   spyLogger.enter();
   SQLXML sqlxml = null;
   try {
     // Same dispatch as createNClob, with the same failure path for unrecognized types.
     if(realPooledConnection instanceof BaseConnectionWrapper) {
        sqlxml = ((BaseConnectionWrapper)realPooledConnection).createSQLXML();
       } else {
        sqlxml = ((BaseConnection)realPooledConnection).createSQLXML();
     }
   } catch (Throwable t) {
     spyLogger.leave();
     throw spyLogger.sqlException(t);
   }
   spyLogger.leave();
   spyLogger.println("OK (" + sqlxml + ")");
   return sqlxml;
 }
}

// End SpyPooledConnection.java
