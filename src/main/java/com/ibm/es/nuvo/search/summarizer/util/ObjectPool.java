package com.ibm.es.nuvo.search.summarizer.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Generic object pool.
 * Using a simple {@link LinkedList} internally.
 * Initial pool does not have to be full.
 */
public abstract class ObjectPool<T> {

	private static final String copyright 
	= "IBM Confidential OCO Source Materials"
		+" \u00A9 Copyright IBM Corp. 2006, 2012.  "
		+ " US Government Users Restricted Rights - Use, duplication" +
		" or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";	

	private final List<T> pool;
	private int maxSize;
	
	/** override to create new Objects of the managed item type {@link T} */
	protected abstract T initItem();
	
	/**
	 * initItem is called here from the constructor, before any subclass fields are initialized.
	 */
	public ObjectPool(int initSize, int maxSize) {
		this.maxSize = maxSize;
		this.pool = new LinkedList<T>();
		for (int i=0;i<initSize;i++)
			pool.add(initItem());
	}
	
	/**
	 * release an item
	 */
	public final synchronized void releaseItem(T item) {
		// Items released while the pool holds maxSize are dropped, so the pool never grows past
		// maxSize.
		if (pool.size()<maxSize) pool.add(item);
	}
	
	/**
	 * request an item
	 */
	public final synchronized T requestItem() {
		// An empty pool creates a new item instead of blocking, so the number of items handed out
		// is unbounded.
		if (pool.isEmpty()) return initItem();
		// Takes from the head while releaseItem appends to the tail, so items are reused in
		// first-in first-out order.
		return pool.remove(0);
	}
}
