/*
 * Extension methods for a connection beyond java.sql.Connection. They cover client identity values
 * in get and set pairs, switching and resetting the current user, pool monitoring, named
 * attributes, Struct and Array creation, charsets and a network timeout. Every method declares
 * SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Properties;

import javax.security.auth.Subject;

public abstract interface ExtConnection
{
  public static final String footprint = "$Revision$";

  /**
   * Both client-prefixed and plain forms exist for the application name, accounting info and
   * program id.
   */
  public abstract void setClientApplicationName(String name)
    throws SQLException;

  public abstract String getClientApplicationName()
    throws SQLException;

  public abstract void setApplicationName(String name)
    throws SQLException;

  public abstract String getApplicationName()
    throws SQLException;

  public abstract void setClientHostName(String hostName)
    throws SQLException;

  public abstract String getClientHostName()
    throws SQLException;

  public abstract void setClientUser(String user)
    throws SQLException;

  public abstract String getClientUser()
    throws SQLException;

  public abstract void setClientAccountingInfo(String info)
    throws SQLException;

  public abstract String getClientAccountingInfo()
    throws SQLException;

  public abstract void setAccountingInfo(String info)
    throws SQLException;

  public abstract String getAccountingInfo()
    throws SQLException;

  public abstract void setClientProgramID(String programId)
    throws SQLException;

  public abstract String getClientProgramID()
    throws SQLException;

  public abstract void setProgramID(String programId)
    throws SQLException;

  public abstract String getProgramID()
    throws SQLException;

  public abstract void abortConnection()
    throws SQLException;

  public abstract String getCurrentUser()
    throws SQLException;

  public abstract void setCurrentUser(String user)
    throws SQLException;

  /**
   * User switching accepts a name or a Subject, each with or without a Properties bundle of
   * options.
   */
  public abstract void setCurrentUser(String user, Properties options)
    throws SQLException;

  public abstract void setCurrentUser(Subject subject)
    throws SQLException;

  public abstract void setCurrentUser(Subject subject, Properties options)
    throws SQLException;

  public abstract void resetUser()
    throws SQLException;

  /**
   * Callers can check this before they switch users.
   */
  public abstract boolean supportsReauthentication()
    throws SQLException;

  public abstract ExtStatementPoolMonitor getStatementPoolMonitor()
    throws SQLException;

  /**
   * Named attributes are stored and read as plain Objects.
   */
  public abstract void setAttribute(String name, Object value)
    throws SQLException;

  public abstract Object getAttribute(String name)
    throws SQLException;

  public abstract Struct createStruct(String typeName, Object[] attributes)
    throws SQLException;

  public abstract Array createArray(String typeName, Object[] elements)
    throws SQLException;

  public abstract String getCommunicationCharset()
    throws SQLException;

  public abstract String getUnicodeCommunicationCharset()
    throws SQLException;

  public abstract int getNetworkTimeout()
    throws SQLException;

  public abstract void setNetworkTimeout(int timeout)
    throws SQLException;
}
