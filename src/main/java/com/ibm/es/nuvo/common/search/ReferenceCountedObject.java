package com.ibm.es.nuvo.common.search;

import java.io.IOException;

/**
 * Interface to be implemented by reference counted objects
 */
public interface ReferenceCountedObject {
	
	/**
	 * increment the reference count
	 */
	void open();
	
	/**
	 * close a reference to the object
	 * @throws IOException
	 */
	void close() throws IOException;
	
	/**
	 * release the object for final count of 0
	 * @throws IOException
	 */
	void release() throws IOException;
	
	/**
	 * get current reference count
	 * @return
	 */
	long getReferenceCount();
	
	/**
	 * has object been changed
	 * @return
	 */
	boolean toRefresh(boolean concurrentOpen, boolean read);
	
	/**
	 * has object been changed
	 * @return
	 */
	boolean toRefresh(boolean concurrentOpen);
	
	/**
	 * get last known version 
	 * @return
	 */
	long getVersion();

}
