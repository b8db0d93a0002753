/*
 * Minimal read-only view of a queue: current depth, processed total, memory size.
 */
package com.ibm.es.nuvo.documentqueue;

public interface DocumentQueueMonitorInterface 
{
	
  public int getNumbetOfDocumentsInQueue();
  
  public long getTotalDocsProcessed();
 
  public long getQueueMemorySize();
 
}
