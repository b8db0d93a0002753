package com.ibm.es.nuvo.cache;

/**
 * Generic Cache Loader class interface
 * 
 * 
 * @param <K>
 *          Data type of the key
 * @param <V>
 *          Data type of loaded object
 */
public interface CacheLoader<K, V> {

	/**
	 * User implemented callback method responsible for returning requested
	 * object
	 * 
	 * @param key
	 *          Key of the requested object
	 * 
	 * @return Loaded object
	 * 
	 * @throws CacheException
	 *           Cache exception
	 */
	public V load(K key) throws CacheException;
}
