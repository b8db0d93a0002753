/*
 * Abstract pool monitor that adds File and stream forms of statement import and export to the
 * MBean operations. Its two TYPE constants hold the values 1 and 2.
 */
package com.ibm.fluidquery.jdbc.extensions;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public abstract class ExtStatementPoolMonitor
  implements ExtStatementPoolMonitorMBean
{
  public static String footprint = "$Revision$";
  public static final int TYPE_PREPARED_STATEMENT = 1;
  public static final int TYPE_CALLABLE_STATEMENT = 2;

  public abstract void exportStatements(File file)
    throws SQLException;

  public abstract void exportStatements(OutputStream out)
    throws SQLException;

  public abstract void importStatements(File file)
    throws SQLException;

  public abstract void importStatements(InputStream in)
    throws SQLException;
}
