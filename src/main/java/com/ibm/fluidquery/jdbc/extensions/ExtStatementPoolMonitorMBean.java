package com.ibm.fluidquery.jdbc.extensions;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Management view of a statement pool: name, size and maximum, hit and miss counts, emptying,
 * count reset, a paged listing of entries by type, import and export by file name, and a frozen
 * flag.
 */
public abstract interface ExtStatementPoolMonitorMBean
{
  public static final String footprint = "$Revision$";

  public abstract String getName();

  public abstract int getCurrentSize();

  public abstract long getHitCount();

  public abstract long getMissCount();

  public abstract int getMaxSize();

  public abstract void setMaxSize(int maxSize);

  public abstract void emptyPool();

  public abstract void resetCounts();

  /**
   * Returns up to count entries of the given type, starting at start.
   */
  public abstract ArrayList poolEntries(int type, int start, int count)
    throws SQLException;

  public abstract void exportStatements(String fileName)
    throws SQLException;

  public abstract void importStatements(String fileName)
    throws SQLException;

  public abstract boolean isFrozen();

  public abstract void setFrozen(boolean frozen);
}
