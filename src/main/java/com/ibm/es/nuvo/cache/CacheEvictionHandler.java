package com.ibm.es.nuvo.cache;

/**
 * Generic Cache eviction handler interface
 * 
 * 
 * @param <V>
 *          Cache object type
 */
public interface CacheEvictionHandler<V> {

	/**
	 * User implemented callback method. Executed whenever a object is evicted
	 * from cache
	 * 
	 * @param evictedObject
	 *          Evicted object
	 */
	public void handle(V evictedObject);
}
