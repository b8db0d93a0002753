package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;
import java.sql.Savepoint;

/*
 * Manager of Savepoints linked to a connection
 */
final class SavepointManager
{
  private static String footprint = "$Revision$";

  private BaseExceptions exceptions; // Exceptions factory
  private BaseConnection connection; // Connection pointer
  /**
   * Savepoints form a doubly linked list in order of creation, so ids rise from first to last.
   */
  private SavepointImpl first, last; // Pointer to first and last savepoints in list
  int nextId = 0; // Next savepoint id


  SavepointManager(BaseExceptions exceptions, BaseConnection connection)
  {
    this.exceptions = exceptions;
    this.connection = connection;
  }


  /*
   * Define a new savepoint, replacing any existing savepoint with the same name.
   */
  Savepoint createSavepoint(String name)
  {
    // Names match without regard to case, so "a" replaces "A".
    remove(name); // Enforce unique savepoint names
    SavepointImpl savepoint = new SavepointImpl();
    savepoint.exceptions = exceptions; // Connection exceptions factory
    savepoint.connection = connection; // Set back pointer to connection
    // Ids increase until a release rewinds nextId, after which ids can be handed out again.
    savepoint.id = nextId++; // Next sequential savepoint id
    savepoint.name = name; // Set savepoint name
    if (first == null) first = savepoint; // First savepoint in list
    if (last != null)
    {
      last.next = savepoint; // Set pointer to next savepoint
      savepoint.previous = last; // Set pointer back to previous savepoint
    }
    last = savepoint; // Save pointer to last savepoint
    return savepoint;
  }


  /*
   * Release a savepoint and all sub-savepoints, or just the savepoint identified
   */
  void releaseSavepoint(Savepoint savepointName, boolean all)
  {
    // Remove save-point, and all following ones if requested
    SavepointImpl savepoint = (SavepointImpl) savepointName;
    if (savepoint == null) return; // If null just exit with no harm done
    // The head advances to the successor, so after a partial release of the first savepoint the
    // rest of the list keeps its head.
    if (first == savepoint) first = savepoint.next;
    // Releasing the last savepoint, or one before it together with all following ones, rewinds
    // nextId to the released id, e.g. releasing id 3 of 0..4 makes the next id 3.
    if (last != null && last.id >= savepoint.id && (all || last == savepoint))
    {
      nextId = savepoint.id;
      last = savepoint.previous;
    }
    savepoint.released = true; // Mark as released
    if (savepoint.previous != null)
      savepoint.previous.next = savepoint.next;
    if (savepoint.next != null)
      savepoint.next.previous = savepoint.previous;
    SavepointImpl next = savepoint.next; // Save pointer to next one
    savepoint.next = null;
    savepoint.previous = null;
    if (all)
      releaseSavepoint(next, true); // Release chained savepoint
  }


  /*
   * Purge all existing savepoints
   */
  void remove()
  {
    if (first != null)
      releaseSavepoint(first, true);
  }


  /*
   * Remove savepoint definition
   */
  private void remove(String name)
  {
    // The search runs from newest to oldest, so the most recent match wins.
    for (SavepointImpl savepoint = last; savepoint != null; savepoint = savepoint.previous)
    {
      if (savepoint.name != null && savepoint.name.equalsIgnoreCase(name))
      {
        releaseSavepoint(savepoint, false); // Release the savepoint
        break; // only release the first matching one
      }
    }
  }


  String nameOf(Savepoint savepointName) throws SQLException
  {
    SavepointImpl savepoint = (SavepointImpl) savepointName;
    if (savepoint.name == null)
    {
      // Auto-generate save point name
      return "SPMN" + Integer.toString(savepoint.id);
    }
    return savepoint.name;
  }


  Savepoint findSavepoint(String savepointName)
  {
    for (SavepointImpl savepoint = last; savepoint != null; savepoint = savepoint.previous)
    {
      if (savepoint.name != null && savepoint.name.equalsIgnoreCase(savepointName))
      {
        return savepoint;
      }
    }
    return null;
  }


  boolean isValid(Savepoint savepointName, boolean isNotReleased)
  {
    boolean retcd = true;
    // Any object that is not a SavepointImpl, including null, counts as valid.
    if (savepointName instanceof SavepointImpl)
    {
      SavepointImpl savepoint = (SavepointImpl) savepointName;
      if (savepoint.connection != connection) retcd = false;
      if (retcd && isNotReleased && savepoint.released) retcd = false;
    }
    return retcd;
  }

}
