package com.ibm.fluidquery.googlebigqueryutil;

/*+************************************************************************+*/
/**
 *An item that can be held in a cache.
 */
/**************************************************************************/
public interface Cacheable
{
  /*--------------------------------------------------------------------------------------------------------*/
  /**
   *Is called when the item is added to the cache.
   */
  void onAdd(PoolContext context);

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   *Is called when the item is removed from the cache.
   */
  void onRemove(PoolContext context);

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   *Is called when the item in the cache is touched.
   */
  void onUpdate(PoolContext context);

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   *Is called when the eviction policy removes the item from the cache.
   */

  void onEvict(PoolContext context);

  /*--------------------------------------------------------------------------------------------------------*/
  boolean isCached();

  /*--------------------------------------------------------------------------------------------------------*/
  void setCached(boolean cached);

}
