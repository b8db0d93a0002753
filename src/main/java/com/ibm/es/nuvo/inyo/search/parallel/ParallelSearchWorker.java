/*
 * Worker body run on a pool thread. It pulls segment tasks from the shared query manager and runs
 * each on the current thread until it gets null, is stopped or fails. When a filter is needed, it
 * borrows one filter-scorer method from the singleton execution manager, reuses it for every task,
 * and returns it on exit.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParallelSearchWorker implements Callable<Void>{
    private final static String sourceClass = ParallelSearchWorker.class.getName();
    private static final Logger s_logger = Logger.getLogger(sourceClass);
    private final  ConcurrentSearchExecutionManager concurrencyManager = ConcurrentSearchExecutionManager.getInstance(); 
	private ParallelQueryManager queryManager;
	/**
	 * Cleared by stopWroker from other threads and checked only between tasks, so a running task
	 * finishes first.
	 */
	volatile boolean keepRunning;
	private final boolean filterNeeded;
	
	public ParallelSearchWorker(ParallelQueryManager queryManager, boolean filterNeeded) {
		this.queryManager = queryManager;
		this.keepRunning = true;
		this.filterNeeded = filterNeeded;
	}
	
	public void stopWroker() {
		this.keepRunning = false;
	}
		
	@Override
	public Void call() {		
		ParallelSearchTask nextTask;
		Method filterScorer = 
				(this.filterNeeded && concurrencyManager != null) ? concurrencyManager.getFilterScorer() : null;
		int srTag=queryManager.getSRTag();
		
        if (s_logger.isLoggable(Level.FINER)){
			 s_logger.finer("Starting ParallelSearchWorker thread [" 
					 		+ srTag + ']');    	
		 }
        
		try {				
		
			while (keepRunning) {
				
				try {
					nextTask = queryManager.getNextTask();
					if (nextTask != null) {
						if (this.filterNeeded) {										
							nextTask.setFilterScorer(filterScorer);	
						}						
						nextTask.call();
					}
					else {
						keepRunning = false;
					}
				} catch (IOException e) {
					queryManager.setException(e);
					keepRunning = false;
				} catch (RuntimeException e) {
					queryManager.setException(e);
					keepRunning = false;	
				}
			}
		} finally {
			// Runs on every exit: the borrowed method is returned and the pool is told a thread is
			// free for this tag.
			if (filterScorer != null && concurrencyManager != null) {
				concurrencyManager.returnFilterScorer(filterScorer);	
			} 
			
			if (concurrencyManager != null) {
				concurrencyManager.signalPoolThreadAvailable(srTag);
			}
	        if (s_logger.isLoggable(Level.FINER)){
				 s_logger.finer("Exiting ParallelSearchWorker thread [" 
						 		+ srTag + ']');    	
			 }
		}
		
		return null;
	}
}
