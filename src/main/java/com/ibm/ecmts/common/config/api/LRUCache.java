package com.ibm.ecmts.common.config.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries and drops the least recently used one when a new
 * entry would exceed that. Not synchronized; CFGProxy wraps it in Collections.synchronizedMap.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;

	public LRUCache(int maxEntries) {
		// Passing true selects access order. Each get moves an entry to the end, so the eldest
		// entry is the least recently used.
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// For example, with maxEntries 100, the put that makes the size 101 removes the eldest
		// entry, so the size stays 100.
		return size() > maxEntries;
	}
}
