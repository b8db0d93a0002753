/*
 * A Cache whose overridden methods do nothing or return false or null, so code holding Cache.NONE
 * can call refresh, getState or getTableName as on any cache. It has no definition, so inherited
 * getTable returns null.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Relation;

/**
 * Null object cache: never enabled, never refreshes and owns no relation.
 * 
 */
class NullCache extends Cache {

  /**
   * The definition is null; the overrides keep the base methods from reading it.
   */
  NullCache() {
    super(null);
  }

  public void refresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException {
  }

  void doRefresh(Connection2 connection, int cause, int refreshMode) throws ProtocolException {
  }

  public boolean isEnabled() {
    return false;
  }

  public boolean checkEnabledAndMarkDirty() {
    return false;
  }

  public Cache.CacheState getState() {
    return null;
  }

  public String getTableName(Relation relation) {
    return null;
  }

  String buildSetCacheSql(Relation relation) {
    return null;
  }

  public boolean belongsTo(Relation relation) {
    return false;
  }
}
