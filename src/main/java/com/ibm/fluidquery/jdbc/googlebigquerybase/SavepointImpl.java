/*
 * Holds one JDBC savepoint as a node of a doubly linked list; whether name is null decides which
 * of the two accessors succeeds.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.sql.Savepoint;

//------------------------------------
//Google Big Query Interface - Savepoint 
//------------------------------------
//

public final class SavepointImpl implements Savepoint
{
  private static String footprint = "$Revision$";

  BaseExceptions exceptions;
  Object connection; // Back-pointer to connection object
  int id; // Savepoint identifier
  String name; // Savepoint name; null if unnamed
  /**
   * Set when the savepoint is released; the manager's validity check can then reject it.
   */
  boolean released;
  SavepointImpl previous;
  SavepointImpl next;


  public SavepointImpl()
  {
    released = false;
  }


  public int getSavepointId() throws SQLException
  {
    // A named savepoint exposes only its name, so asking for its id fails.
    if (name != null)
      throw exceptions.createException(6080);
    return id;
  }


  public String getSavepointName() throws SQLException
  {
    if (name == null)
      throw exceptions.createException(6081);
    return name;
  }

}
