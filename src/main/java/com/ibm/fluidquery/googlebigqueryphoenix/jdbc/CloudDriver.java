/*
 * Base driver whose logging setup passes the LogConfigFile connection property and the subclass's
 * defaultLogConfigFile to ConnectionStringWriter.firstNonNull, and returns entrance when that
 * gives null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseConnectionProperties;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDriver;

public abstract class CloudDriver extends BaseDriver
{
  private static String footprint = "$Revision$";

  @Override
  protected String initializeLogging(String entrance, BaseConnectionProperties p)
  {
    String result = ConnectionStringWriter.firstNonNull(p.get("LogConfigFile"), defaultLogConfigFile(p));
    return (result == null) ? entrance : result;
  }

  protected abstract String defaultLogConfigFile(BaseConnectionProperties p);
}
