/*
 * Reports the limits for client identity values as int lengths. It covers the application name,
 * host name, user, accounting info and program id, plus action, id and module values. Each method
 * declares SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.SQLException;

public abstract interface ExtDatabaseMetaData
{
  public static final String footprint = "$Revision$";

  public abstract int getClientApplicationNameLength()
    throws SQLException;

  public abstract int getClientHostNameLength()
    throws SQLException;

  public abstract int getClientUserLength()
    throws SQLException;

  public abstract int getClientAccountingInfoLength()
    throws SQLException;

  public abstract int getClientProgramIDLength()
    throws SQLException;

  public abstract int getClientActionLength()
    throws SQLException;

  public abstract int getClientIDLength()
    throws SQLException;

  public abstract int getClientModuleLength()
    throws SQLException;
}
