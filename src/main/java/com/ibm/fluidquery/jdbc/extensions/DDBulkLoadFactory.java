/*
 * Gives a bulk load object for a JDBC connection after checking it, turning the first failed check
 * into a SQLException whose text comes from BaseMessages.
 */
package com.ibm.fluidquery.jdbc.extensions;

import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

public final class DDBulkLoadFactory
{
  static final String footprint = "$Revision$";

  public static final DDBulkLoad getInstance(Connection connection)
    throws SQLException
  {
    int errorCode = 0;
    // Null is tested first so isClosed is never called on a null connection; a closed connection
    // is rejected before its type is checked.
    if (connection == null)
      errorCode = 6164;
    else if (connection.isClosed())
      errorCode = 6166;
    else if (!(connection instanceof BaseConnectionInternal))
    {
      errorCode = 6165;
    }

    if (errorCode != 0) {
      BaseMessages messageObject = new BaseMessages();
      // Every failure uses SQLState HY000 with a message looked up by the error code chosen above.
      throw new SQLException(messageObject.getMessage(errorCode, null, false), "HY000");
    }

    // The instanceof check above ensures this cast succeeds.
    return ((BaseConnectionInternal)connection).createBulkLoadObject();
  }
}
