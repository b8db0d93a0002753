package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Relation;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TableSource;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.TimeFormatter;

public abstract class Cache {

  /**
   * Version keyword placeholder for source control expansion.
   */
  static String footprint = "$Revision$";

  public final CacheDefinition table;
  protected CacheState state;

  /**
   * @param table
   *          the definition of the cache
   */
  Cache(CacheDefinition table) {
    this.table = table;
  }

  /**
   * Checks to see if this cache is enabled for use within a query.
   * 
   * @return true if cache enabled
   */
  public boolean isEnabled() {
    return table.enabled;
  }

  /**
   * Marks a complete cache state (1) as dirty (4) and reports whether the
   * cache is enabled.
   * 
   * @return true if cache enabled
   */
  public boolean checkEnabledAndMarkDirty() {
    // Only status 1 (complete) turns into 4 (dirty); other statuses stay as they are.
    if (state != null && state.status == 1) {
      state.status = 4;
    }
    return table.enabled;
  }

  public CacheDefinition getTable() {
    return table;
  }

  private boolean hasCacheSettings() {
    // A persist mode of 1 means no state is replayed, and an all-zero state has nothing to set.
    return table != null && state != null && table.resolvePersistMode() != 1 && (state.refreshTime != 0 || state.version != 0 || state.status != 0);
  }

  public CacheState getState() {
    return state;
  }

  void setState(CacheState state) {
    this.state = state;
  }

  /**
   * Returns true if the given relation reads this cache's table.
   * 
   * @param relation
   *          to test
   * @return true if the relation belongs to this cache
   */
  public boolean belongsTo(Relation relation) {
    // Compares by identity, so the relation must be a TableSource on the same table metadata
    // object.
    return ((TableSource) relation).table == table.table;
  }

  /**
   * Returns the SQL name for the relation when it reads this cache's table.
   * 
   * @param relation
   *          the relation to name
   * @return the name of this table or null
   */
  public String getTableName(Relation relation) {
    if (((TableSource) relation).table == table.table) {
      return table.toSql(relation.getRef().name);
    }
    return null;
  }

  /**
   * Take the cache state for this table and build a SET TABLE ... CACHE
   * statement that creates an identical cache state.
   * 
   * @param relation
   *          For the table required
   * @return A SET statement or null if nothing to set
   */
  String buildSetCacheSql(Relation relation) {
    if (hasCacheSettings()) {
      StringBuilder sql = new StringBuilder(128);
      sql.append("SET").append(' ').append("TABLE").append(' ');
      sql.append(relation.getRef().name);
      sql.append(' ').append("CACHE").append(' ');
      // Zero time or version is written as SQL NULL rather than a formatted timestamp.
      if (state.refreshTime == 0) sql.append("NULL ");
      else {
        String formattedTime = TimeFormatter.formatMillis(state.refreshTime);
        sql.append("'").append(formattedTime).append("' ");
      }
      if (state.version == 0) sql.append("NULL ");
      else {
        String formattedTime = TimeFormatter.formatMillis(state.version);
        sql.append("'").append(formattedTime).append("' ");
      }
      // The status is written as a bare number after the two values.
      sql.append(state.status);
      return sql.toString();
    }
    return null;
  }

  public void refresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException {
    if (!table.enabled) return;
    // The first refresh builds the state lazily, starting with status 0.
    if (state == null) state = new CacheState();

    // Cause 0 refreshes; cause 1 only when the initial check mode is 2
    boolean shouldRefresh = false;
    if (cause == 0) shouldRefresh = true;
    else if (cause == 1) {
      int refreshType = table.resolveInitialCheckMode();
      if (refreshType != 2) return;
      shouldRefresh = true;
    }

    // A dirty cache ignores the refresh interval when RefreshDirtyCache is set
    if (state.status == 4 && connection.adapterFor(table.table).getConfigOptions().readFlag("RefreshDirtyCache")) {
      shouldRefresh = false;
    }
    // The interval applies only to a complete or dirty cache; any other status always goes on to
    // load.
    if (shouldRefresh && (state.status == 1 || state.status == 4)) {
      long interval = table.getRefreshIntervalMillis();
      // An interval of 0 means a loaded cache is never refreshed again.
      if (interval == 0) {
        return; // Never update this table
      }
      if (System.currentTimeMillis() - state.refreshTime < interval) {
        return; // Still within refresh interval
      }
    }
    // Refreshes are bounded by the definition's call limit; the lock is released in finally even
    // on failure.
    Object lockObj = connection.lockManager.acquire(table.resolveCallLimit(), 1);
    try {
      doRefresh(connection, cause, refreshMode);
    }
    catch (ProtocolException pe) {
      // In status 2 a failure with this code leaves the cache enabled.
      if (pe.getErrorCode() == 9088 && state.status != 2) {
        // Error 9088 disables the cache
        table.enabled = false;
        connection.logger.finer("CACHE REFRESH FAILED - DISABLING CACHE ON " + table.table.getName());
      }
      throw pe;
    }
    finally {
      connection.lockManager.release(lockObj);
    }
    // Set only after a successful refresh, so a failed one is retried on the next call.
    state.refreshTime = System.currentTimeMillis();
  }

  abstract void doRefresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException;

  /**
   * Cache state record: the last refresh time, a version and a status flag.
   */
  public static class CacheState {

    /** The last time a refresh was done */
    public long refreshTime;

    /** The current version of the table */
    public long version;

    /** The state of this cache table */
    public int status;
  }

  public static final Cache NONE = new NullCache();

  public static final int MODE_NONE = 0;
  public static final int MODE_IMPLICIT = 1;
  public static final int MODE_EXPLICIT = 2;
  public static final int MODE_DEFAULT = 3;
  public static final int MODE_FORCED = 4;
}
