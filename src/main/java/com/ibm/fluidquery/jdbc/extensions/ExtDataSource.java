/*
 * Exposes a data source's stored user and password and an authenticated-user lookup that can throw
 * SQLException.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.SQLException;

public abstract interface ExtDataSource
{
  public static final String footprint = "$Revision$";

  public abstract String getUser();

  public abstract String getPassword();

  public abstract String getAuthenticatedUser(String user)
    throws SQLException;
}
