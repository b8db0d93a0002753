/*
 * Gets and sets a statement's long data cache size as an int.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.sql.SQLException;

public abstract interface ExtStatement
{
  public static final String footprint = "$Revision$";

  public abstract void setLongDataCacheSize(int size)
    throws SQLException;

  public abstract int getLongDataCacheSize()
    throws SQLException;
}
