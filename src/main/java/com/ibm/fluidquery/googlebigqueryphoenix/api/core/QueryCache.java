package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.SqlErrors;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.TableRef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnRef;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.CompiledStatement;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.QueryBlock;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Relation;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.persist.PersistWriter;

import java.util.logging.Level;

/**
 * Cache filled from a single query block whose rows are written into the
 * cache relation. Supports full, delta, append-only and cursor based
 * refreshes.
 * 
 */
public class QueryCache extends Cache {

  private final QueryBlock target;

  public QueryCache(CacheDefinition table, QueryBlock target) {
    super(table);
    this.target = target;
  }

  void doRefresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException {
    boolean doDebug = connection.logger.isLoggable(Level.FINER);
    // Only a complete (1) or dirty (4) cache takes a mode-specific path.
    if (state.status == 1 || state.status == 4) {
      // Determine the modes of execution, log them and take the corresponding path
      BaseAdapter adapter = connection.adapterFor(table.table);
      int mode = adapter.resolveMode(refreshMode, table);
      if (doDebug) {
        String nature;
        switch (cause) {
        case 0:
          nature = "implicit from first use";
          break;
        case 1:
          nature = "implicit from connect";
          break;
        default:
          nature = "explicit from command";
          break;
        }
        connection.logger.finer("CACHEREFRESH(" + table.table.getName() + ") CAUSE: " + nature + " MODE: " + mode);
      }
      // Mode 1 and any unknown mode fall through to the cursor refresh.
      switch (mode) {
      case 2:
        refreshAppendOnly(connection);
        break;
      case 3:
        refreshDeltaOnly(connection);
        break;
      case 4:
        refreshFull(connection);
        break;
      default:
        refreshFromCursor(connection);
        break;
      }
    }
    else {
      // Not complete or dirty yet: initial full load
      if (doDebug) connection.logger.finer("CACHEINIT(" + table.table.getName() + ")");
      refreshFull(connection);
    }
  }

  /**
   * Full refresh. With incremental support a table in state 2 with a known
   * version is re-read with row checking; otherwise the loader reloads it.
   */
  private void refreshFull(Connection2 connection) throws ProtocolException {
    boolean isAppendOnly = false;
    BaseAdapter adapter = connection.adapterFor(table.table);
    RefreshOptions options = new RefreshOptions();
    if (table.table.getConnection().supportsIncremental()) {
      // A status-2 table with a known version is re-read with row checking instead of reloaded.
      if (state.status == 2 && state.version != 0) {
        isAppendOnly = true;
        state.status = 3;
        options.checkRows = true;
      }
      else {
        long countRows = adapter.countRows();
        state.status = 0;
        target.loader.load(connection);
        state.version = countRows;
        state.status = 2;
      }
      ColumnMetadata[] keyCols = table.table.getKeyColumns();
      // Expects at least one key column; an empty array throws here.
      options.query = new TableRef(keyCols[0], isAppendOnly);
    }
    else {
      long countRows = adapter.countRows();
      state.status = 0;
      target.loader.load(connection);
      state.version = countRows;
      state.status = 3;
    }
    runRefresh(connection, options);
  }

  /**
   * Loads the changes since the stored version, then writes the query rows.
   */
  private void refreshDeltaOnly(Connection2 connection) throws ProtocolException {
    // Read before loading so rows added during the delta are caught by the next refresh.
    long newVersion = connection.adapterFor(this.table.table).countRows();
    target.loader.loadSince(connection, target.options.getCurrentKey(), state.version);
    RefreshOptions options = new RefreshOptions();
    options.previousVersion = state.version;
    runRefresh(connection, options);
    // Advanced only after runRefresh succeeds, so a failure retries from the old version.
    state.version = newVersion;
  }

  /**
   * Re-runs the query with reload and force set, from the stored version.
   */
  private void refreshAppendOnly(Connection2 connection) throws ProtocolException {
    long newVersion = connection.adapterFor(this.table.table).countRows();
    RefreshOptions options = new RefreshOptions();
    options.reload = true;
    options.force = true;
    options.previousVersion = state.version;
    runRefresh(connection, options);
    state.version = newVersion;
  }

  /**
   * Refreshes through the connection's refresh mode; the loader may report a
   * newer version.
   */
  private void refreshFromCursor(Connection2 connection) throws ProtocolException {
    TableMetadata table = this.table.table;
    if (!table.getConnection().supportsRefreshMode(table)) {
      throw SqlErrors.create(9087, new Object[] { "REFRESH_MODE" });
    }
    // Reset so a version left from an earlier run is not taken as new.
    target.loader.returnedVersion = 0;
    RefreshOptions options = new RefreshOptions();
    options.reload = true;
    options.incremental = true;
    options.force = true;
    options.previousVersion = state.version;
    runRefresh(connection, options);
    // Zero means the loader reported nothing, so the stored version stays.
    if (target.loader.returnedVersion != 0) {
      state.version = target.loader.returnedVersion;
    }
  }

  /**
   * Options applied to the target query by runRefresh.
   */
  private static class RefreshOptions {

    boolean reload;
    boolean incremental;
    boolean force;
    boolean checkRows;
    long previousVersion;
    TableRef query;
  }

  /**
   * Applies the options to the target query and writes its rows into the
   * cache relation, stopping at the first row already present when checkRows
   * is set.
   */
  private void runRefresh(Connection2 connection, RefreshOptions runQuery) throws ProtocolException {
    // Every field is overwritten on each run so options from an earlier refresh never carry over.
    target.options.reload = runQuery.reload;
    target.options.incremental = runQuery.incremental;
    target.force = runQuery.force;
    target.previousVersion = runQuery.previousVersion;
    target.options.setQuery(runQuery.query);
    Relation relation = target.getRelation();
    PersistWriter fileStorage = relation.openWriter(connection);
    RowCursor queryNav = null;
    try {
      target.fetching = true;
      // Must run before openNavigator so the cursor reads the result this cache's loader feeds.
      int index = resolveResultIndex(connection);
      target.resultIndex = index;
      queryNav = target.openNavigator(connection);
      while (queryNav.hasNext()) {
        Object[] nextRow = queryNav.next();
        // With checkRows the first row already in the relation ends the load, treating the rest as
        // already cached.
        if (runQuery.checkRows && relation.getRowMatcher().match(connection, fileStorage, nextRow).hasNext()) {
          break;
        }
        relation.writeRow(connection, fileStorage, nextRow);
      }
    }
    finally {
      try {
        if (queryNav != null) queryNav.close();
      }
      finally {
        fileStorage.close();
      }
    }
    // Reached only when every row was written without error; the cache is then complete.
    state.status = 1;
  }

  private int resolveResultIndex(Connection2 connection) {
    CompiledStatement cs = (CompiledStatement) connection.context.statement;
    if (cs.columnRefs != null) {
      for (ColumnRef cref : cs.columnRefs) {
        // Falls back to the query's own result index when no column refers to this loader.
        if (cref.relation.getRef().equals(target.loader.getRef())) return cref.index;
      }
    }
    return target.resultIndex;
  }
}
