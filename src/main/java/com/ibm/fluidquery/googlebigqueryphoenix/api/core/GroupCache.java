package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryBlock;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Relation;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.PersistWriter;

import java.util.List;

/**
 * A cache whose refresh loads the definition's parsed filter query together
 * with all of its other mapping queries.
 * 
 */
public class GroupCache extends Cache {

  /**
   * The refresh in this class never reads this list.
   */
  List<Cache> caches;

  public GroupCache(CacheDefinition table) {
    super(table);
  }

  void doRefresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException {
    refreshWithDependents(connection);
  }

  /**
   * Loads the parsed filter query and all other mapping queries, then writes
   * their rows into the cache. Always performs complete loads.
   */
  private void refreshWithDependents(Connection2 connection) throws ProtocolException {
    // The count is read before loading so the stored version reflects the state before the load.
    long countRows = connection.adapterFor(table.table).countRows();
    // Status 0 while loading, 3 once loaded, 1 when every relation is written; an exception leaves
    // the lower status.
    state.status = 0;
    table.getParsedFilter().loader.load(connection);
    for (QueryBlock depQuery : table.getOtherMappings().values()) {
      depQuery.loader.load(connection);
    }
    state.version = countRows;
    state.status = 3;
    refreshDependents(connection);
  }

  private void refreshDependents(Connection2 connection) {
    refreshTable(connection, table.getParsedFilter());
    for (QueryBlock depQuery : table.getOtherMappings().values()) {
      refreshTable(connection, depQuery);
    }
    state.status = 1;
  }

  /**
   * Writes all rows of the given query into its relation.
   */
  private void refreshTable(Connection2 connection, QueryBlock depQuery) {
    Relation relation = depQuery.getRelation();
    PersistWriter writer = relation.openWriter(connection);
    RowCursor queryNav = null;
    try {
      // Must be set before openNavigator so the query fetches rows.
      depQuery.fetching = true;
      queryNav = depQuery.openNavigator(connection);
      while (queryNav.hasNext()) {
        relation.writeRow(connection, writer, queryNav.next());
      }
    }
    finally {
      try {
        if (queryNav != null) queryNav.close();
      }
      finally {
        writer.close();
      }
    }
  }
}
