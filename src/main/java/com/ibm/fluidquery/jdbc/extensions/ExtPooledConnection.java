/*
 * Pooled connection extensions: reading and setting the current user, and creating NClob and
 * SQLXML values, each of which declares SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public abstract interface ExtPooledConnection
{
  public static final String footprint = "$Revision$";

  public abstract String getCurrentUser()
    throws SQLException;

  public abstract void setCurrentUser(String user)
    throws SQLException;

  public abstract NClob createNClob()
    throws SQLException;

  public abstract SQLXML createSQLXML()
    throws SQLException;
}
