/*
 * With no arguments, starts a portal server for a new GoogleBigQueryDriver with a default
 * schema-and-table listing query; with any arguments, hands them to GoogleBigQueryDriver.main.
 */
package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.portal.PortalServer;

public class GoogleBigQueryPortal
{
  static final String defaultQuery = "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";

  public static void main(String[] args)
  {
    if (args.length == 0)
      new PortalServer(new GoogleBigQueryDriver(), false, defaultQuery)
      .startDefault();
    else
      GoogleBigQueryDriver.main(args);
  }
}
