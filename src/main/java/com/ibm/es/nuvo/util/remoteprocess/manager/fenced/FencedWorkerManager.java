/*
 * Pools worker processes made by a fenced transformation worker factory in a fixed-size array and
 * hands each one to a single caller at a time. initialize must run first: it sizes the array to
 * the maximum pool size and fills the first slots up to the initial size. getAvailableWorker then
 * claims a free, available slot, or builds a new worker in an empty slot, and releaseWorker clears
 * the claim by object identity. destroyWorker, killWorker and terminate empty slots and clean the
 * temp directory named from each slot's index. At most once every 15 minutes, getAvailableWorker
 * logs the pool state and, when enabled, probes workers with a version call to drop those that
 * fail twice.
 */
package com.ibm.es.nuvo.util.remoteprocess.manager.fenced;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.parser.transform.oi.fenced.worker.FencedOITransformationWorkerFactory;
import com.ibm.es.nuvo.util.FileUtils;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker manager for fenced workers; creates workers through the associated
 * factory and manages them in a fixed-size pool.
 */
public class FencedWorkerManager implements WorkerManager {
    private static final String COPYRIGHT = "Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Defaults used by the no-argument initialize: one worker created up front in a pool of one
	 * slot.
	 */
	private static int INIT_POOL_SIZE = 1;
	private static int MAX_POOLSIZE = 1;

	/**
	 * Pairs a worker with its claim flag; the flag is only read or changed inside code
	 * synchronized on the manager.
	 */
	private static class WorkerAdmin {
		boolean inUse = false;
		Worker worker = null;
		
		private WorkerAdmin( Worker worker ) {
			this.inUse = false;
			this.worker = worker;
		}
		
		private boolean isInUse() {
			return inUse;
		}
		
		private void setInUse(boolean inUse) {
			this.inUse = inUse;
		}
		
		private Worker getWorker() {
			return worker;
		}
	}
	
	/**
	 * Null until initialize runs, so every method that reads its length fails before then. A
	 * slot's index is also its worker's id and the suffix of its temp directory, and a null slot
	 * is free for a new worker.
	 */
	private WorkerAdmin[] administratedWorkers = null;

	// Associated module factory
	private final FencedOITransformationWorkerFactory workerFactory;
	
	private int initPoolSize = 0;
	private int maxPoolSize  = 0;
	/**
	 * Static, so the 15-minute window is shared by every manager instance; zero means no state
	 * dump has happened yet.
	 */
	private static long extractorStateTimer = 0;
	/**
	 * Read once, when the manager is constructed.
	 */
	private boolean doTextExtractorCommCheck = CFG.System().getTextExtractorCommCheck();
	
	private static final Logger s_logger = Logger.getLogger ( FencedWorkerManager.class.getName() ) ;

	/**
	 * Replaced by an empty set on each initialize and passed to the factory for every worker it
	 * creates.
	 */
	private Properties workerProps;
	 
	public FencedWorkerManager ( FencedOITransformationWorkerFactory workerFactory )  
	throws RemoteProcessException {
		super ();
		InyoTracer.entering();
		this.workerFactory = workerFactory;
		InyoTracer.exiting();
	}
	
	 @Override
	 public synchronized Worker getAvailableWorker() throws RemoteProcessException {
		 // Number of scan passes, with a 500 ms sleep between them.
		 int NUM_RETRY = 2;
		 InyoTracer.entering();  
		 boolean isAnyElementEmpty = false;
		 int firstEmptyElement = 0;
		 boolean bCommCheck = false;
		 
		 // On the first call the timer is 0, so the window is open: the timer is set and state may
		 // be logged, but no probe runs because the check also needs a timer above zero. Probes
		 // start in the next window, 15 minutes later.
		 if ( (System.currentTimeMillis() - extractorStateTimer) > 900000 ) // 15min
		 {
			 if ( doTextExtractorCommCheck && extractorStateTimer > 0 ) {
				 bCommCheck = true;
			 }
			 
			 extractorStateTimer = System.currentTimeMillis();
			 if ( s_logger.isLoggable ( Level.FINE ) ) {
				 StringBuilder sb = new StringBuilder();
				 {
					 String state;
					 sb.append( "Extractor state: administratedWorkers:" + administratedWorkers.length 
								+ ", initPoolSize:"+ initPoolSize + ", maxPoolSize:"+maxPoolSize );
					 // Each slot's errors are caught on their own, so one broken worker still
					 // leaves the rest of the dump.
					 for (int i = 0; i < administratedWorkers.length; i++) {
						 try {
							 String temp = ", Worker:"+i+" state:null";
							 if ( administratedWorkers[i] != null ) {
								 state = administratedWorkers[i].getWorker().getVersion();
								 try {
									 state = state + " " + administratedWorkers[i].getWorker().getStateDescription();
								 } catch (Exception e) {
								 }
								 temp = ", Worker:"+i+" state:" + state + ", isInUse:"+administratedWorkers[i].isInUse();
							 }
							 sb.append( temp );
						 } catch (Exception e) {
							 sb.append( ", Error Worker:"+i+" state:" + e.getMessage() );
						 }
					 }
					 sb.append( ", comm check:" + bCommCheck );

					 s_logger.fine( sb.toString() );
				 }
			 }
		 } // end state dump
		 
		 // A reply longer than 20 characters, or an exception whose message holds either of two
		 // error codes, marks a communication error; other exceptions are only logged.
		 if ( bCommCheck ) {
			 for ( int i = 0; i < administratedWorkers.length; i++ ) {
				 if ( administratedWorkers[i] != null ) {
					 // Simple comm test
					 boolean bCommError = false;
					 try {
						 String version = administratedWorkers[i].getWorker().getVersion();
						 if ( version.length() > 20) {
							 s_logger.warning("Worker " + i + " invalid version returned: " + version.substring(0, 20));
							 bCommError = true;
						 }
					 } catch (Exception e) {
						 if (e.getMessage().contains("G0325E") ||e.getMessage().contains("G0147E") ) {
							 s_logger.warning("Worker " + i + " communication error: " + e.getMessage() );
							 bCommError = true;
						 }
						 else
							 s_logger.warning("Worker " + i + " error: " + e.getMessage() );
					 }
					 finally {
						 // This runs after the catch as well. The slot is emptied only when the
						 // retry confirms the failure, and by then the worker process has been
						 // killed.
						 if ( bCommError && checkProcessCommFailure(administratedWorkers[i].getWorker(), i) ) {
							 administratedWorkers[i] = null;
							 isAnyElementEmpty = true;
							 // Moves the recorded slot to the highest index emptied so far.
							 if(firstEmptyElement < i) firstEmptyElement = i;
							 s_logger.fine( "Communication errors occurred for worker " + i + ", worker destroyed" );
						 }
						 
					 }
					 
				 }
			 }
		 }
		 
		 // Example: two slots, both claimed. The first pass finds nothing and sleeps 500 ms, the
		 // second pass finds nothing, and the method throws the no-available-process error.
		 // Thread.sleep keeps the monitor, so releaseWorker calls from other threads wait until
		 // this method returns.
		 for(int j=0;j<NUM_RETRY;j++) {
			 for (int i = 0; i < administratedWorkers.length; i++) {
				 if( (administratedWorkers[i] != null) && (administratedWorkers[i].isInUse() == false) ) {
					 // The slot is claimed before the availability check. If the worker is
					 // unavailable, it is destroyed and its slot emptied for reuse below.
					 administratedWorkers[i].setInUse(true); // set it first then..
					 Worker aWorker = administratedWorkers[i].getWorker();
					 if( aWorker.isAvailable() ) { // do call if available..
						 InyoTracer.exiting();
						 return administratedWorkers[i].getWorker();
					 }
					 // not available so call to destroy()
					 if( s_logger.isLoggable(Level.FINE) )
						 s_logger.fine("aWorker in "+ i +" not available so call to destroy()");
					 aWorker.destroy();
					 administratedWorkers[i] = null;
					 isAnyElementEmpty = true;
					 if(firstEmptyElement < i) firstEmptyElement = i;
				 }
				 else if( !isAnyElementEmpty && (administratedWorkers[i] == null)) {
					 isAnyElementEmpty = true;
					 firstEmptyElement = i;
				 }
			 }
			 // Any empty slot ends the retries, because a new worker can be created there instead.
			 if(isAnyElementEmpty)
				 break;
			 
			 // wait and then retry
			 try {
				 // An interrupt is swallowed and the next pass runs.
				 Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		 }
		 
		 if(isAnyElementEmpty) {
			 if( s_logger.isLoggable(Level.FINE) )
				 s_logger.fine("first empty element Worker in:" + firstEmptyElement + " try to create a new worker");
			 // Check for being empty and then create new worker
			 Worker newWorker = workerFactory.createWorker(this.workerProps, firstEmptyElement);
			 newWorker.setWorkerId(firstEmptyElement);
			 if ( newWorker != null && newWorker.isAvailable() ) {
				 administratedWorkers[firstEmptyElement] = new WorkerAdmin( newWorker );
				 administratedWorkers[firstEmptyElement].setInUse(true);
				 if( s_logger.isLoggable(Level.FINE) )
					 s_logger.fine("Create a new worker in:" + firstEmptyElement );
				 InyoTracer.exiting();
				 return administratedWorkers[firstEmptyElement].getWorker();
			 } else {
				 if ( newWorker != null ) {
					 newWorker.destroy();
				 }
				 
				 throw  new RemoteProcessException ( new Message ("G0145E.WORKERPROCESS_CREATE_FAILED") ) ; 
			 }
		 
		 }
		 else {
			 // No slot could be claimed or filled: dump the pool state at FINE level, then fall
			 // through to the error below.
			 if ( s_logger.isLoggable ( Level.FINE ) ) {
				 StringBuilder sb = new StringBuilder();
				 {
					 String state;
					 sb.append( "Extractor state (no thread available): administratedWorkers:" + administratedWorkers.length 
								+ ", initPoolSize:"+ initPoolSize + ", maxPoolSize:"+maxPoolSize );
					 for (int i = 0; i < administratedWorkers.length; i++) {
						 try {
							 String temp = ", Worker:"+i+" state:null";
							 if ( administratedWorkers[i] != null ) {
								 state = administratedWorkers[i].getWorker().getVersion();
								 try {
									 state = state + " " + administratedWorkers[i].getWorker().getStateDescription();
								 } catch (Exception e) {
								 }
								 temp = ", Worker:"+i+" state:" + state + ", isInUse:"+administratedWorkers[i].isInUse();
							 }
							 sb.append( temp );
						 } catch (Exception e) {
							 sb.append( ", Error Worker:"+i+" state:" + e.getMessage() );
						 }
					 }
					 sb.append( ", isAnyElementEmpty:" + isAnyElementEmpty + ", firstEmptyElement:" + firstEmptyElement );

					 s_logger.fine( sb.toString() );
				 }
			 }
		 }
		 
		// Reached only when every slot holds a claimed worker after all retries.
		throw  new RemoteProcessException ( new Message ("G0144E.WORKERPROCESS_NO_AVAILABLE_PROCESS") ) ; 
	}

	/*
	 * Initialize Worker with default pool size 
	 * 
	 * @see com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager#initialize()
	 */
	@Override
	public synchronized void initialize () throws RemoteProcessException {
		InyoTracer.entering(); 
		// Uses the static defaults, one and one.
		initialize (INIT_POOL_SIZE,MAX_POOLSIZE) ;
		InyoTracer.exiting();
	}
	
	/*
	 * Initialize Worker with the given initial and maximum pool size 
	 * 
	 * @see com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager#initialize(int, int)
	 */
	@Override
	public synchronized void initialize (int initPoolSize, int maxPoolSize) 
			throws RemoteProcessException {
		InyoTracer.entering();   		
		
		workerProps = new Properties();
		// The maximum must be positive and at least the initial size. For example, (2, 1) is
		// rejected, while (0, 3) is accepted and leaves all three slots to be filled on demand.
		if ( maxPoolSize <= 0 || initPoolSize > maxPoolSize ){
		     Message message = new Message ("G0009E.ARGUMENT_INVALID_VALUE", "maxPoolSize",
		    		 Integer.valueOf(maxPoolSize));
		     throw new RemoteProcessException (message);			
		}
		
		if ( initPoolSize < 0 ){
		     Message message = new Message ("G0009E.ARGUMENT_INVALID_VALUE", "initPoolSize",
		    		 Integer.valueOf(initPoolSize));
		     throw new RemoteProcessException (message);
		}
		
		// Slots from initPoolSize up to the maximum stay null until getAvailableWorker fills them.
		administratedWorkers = new WorkerAdmin[maxPoolSize];
		this.initPoolSize = initPoolSize;
		this.maxPoolSize = maxPoolSize;
		int i = 0;
		
		// A factory failure is wrapped in the initialization error; workers already placed in
		// earlier slots stay in the array.
		try {
			while ( i < initPoolSize) {				
				Worker aWorker = workerFactory.createWorker ( this.workerProps, i );
				administratedWorkers[i] = new WorkerAdmin( aWorker );
				
				aWorker.setWorkerId(i);
				i++;
			}
		} catch ( RemoteProcessException rpe) {
			throw new RemoteProcessException (new Message ("G0143E.WORKERPROCESS_INITIAL_FAILED"), rpe) ;
		}

		InyoTracer.exiting();
	}
	 
	/*
	 * Destroy all workers and clean their temp directories
	 * 
	 * @see com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager#terminate()
	 */
	@Override
	public synchronized void terminate ( ) throws RemoteProcessException {
		InyoTracer.entering();  

		// For each occupied slot, the worker is destroyed, the slot cleared and the slot's
		// OIT_TEMP_<index> directory under the configured temp directory cleaned.
		for (int i = 0; i < administratedWorkers.length; i++) {
			if( administratedWorkers[i] != null ) {
				Worker aWorker = administratedWorkers[i].getWorker();
				if(aWorker != null) 
					aWorker.destroy();
				administratedWorkers[i] = null;
				File tempDirPath = new File( ConfigurationManager.getTempDir() +
						   				 	 File.separator+"OIT_TEMP" +"_"+i );   							
				FileUtils.cleanDirectory (tempDirPath); 
				
			}
		}
		
		InyoTracer.exiting();
	}
	 
	 /*
	 * releaseWorker
	 * 
	 */
	@Override
	public synchronized void releaseWorker ( Worker releasedWorker ) {
		InyoTracer.entering();  

		for (int i = 0; i < administratedWorkers.length; i++) {
			// Workers are matched by reference, not by equals, and only the claim flag is cleared;
			// the worker stays pooled.
			if( (administratedWorkers[i] != null) && (administratedWorkers[i].getWorker() == releasedWorker) ) {
				administratedWorkers[i].inUse = false;
			}
		}		
		
		InyoTracer.exiting();
	}
	/*
	 * Return info
	 */
	@Override
	public String workersState()
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < administratedWorkers.length; i++) {
			if( administratedWorkers[i] != null ) {
				sb.append("\nOIT worker num=" + i);
				sb.append(", ");
				sb.append( administratedWorkers[i].getWorker().getStateDescription());
			}
		}
		
		return sb.toString();
	}
	
	 /*
	 * destroyWorker
	 * 
	 * @see com.ibm.es.nuvo.util.remoteprocess.manager.WorkerManager#destroyWorker(com.ibm.es.nuvo.util.remoteprocess.worker.Worker)
	 */
	@Override
	public synchronized void destroyWorker ( Worker unnecessaryWorker ) throws RemoteProcessException {
		InyoTracer.entering();  
		
		// The slot is cleared and its temp directory cleaned before the worker is destroyed.
		// destroy is called even when the worker is not found in the pool.
		for (int i = 0; i < administratedWorkers.length; i++) {
			if( (administratedWorkers[i] != null) && (administratedWorkers[i].getWorker() == unnecessaryWorker) ) {
				if( s_logger.isLoggable(Level.FINE) ) {
					s_logger.log(Level.FINE,"Clean worker:"+i+" and try to destroy()");
				}
				administratedWorkers[i] = null;
				File tempDirPath = new File( ConfigurationManager.getTempDir() +
						   				 	 File.separator+"OIT_TEMP" +"_"+i );   							
				FileUtils.cleanDirectory (tempDirPath);
			}
		}
		
		unnecessaryWorker.destroy();
		
		InyoTracer.exiting();
	}
	
	@Override
	public void killWorker(Worker badWorker) {
		InyoTracer.entering(); 
		
		// Only the slot removal holds the lock; the kill after it runs outside, so other threads
		// can use the pool meanwhile.
		synchronized (this) {
			for (int i = 0; i < administratedWorkers.length; i++) {
				if( (administratedWorkers[i] != null) && (administratedWorkers[i].getWorker() == badWorker) ) {
					administratedWorkers[i] = null;
					File tempDirPath = new File( ConfigurationManager.getTempDir() +
							   				 	 File.separator+"OIT_TEMP" +"_"+i );   							
					FileUtils.cleanDirectory (tempDirPath);
				}
			}
		}
		
		badWorker.kill();
		
		InyoTracer.exiting();
	}
	
	/* Retry the simple getVersion call to confirm a worker communication failure.
	 * The worker process is killed if the retry fails with a communication error
	 * or returns a bad version string.
	 */
	 private boolean checkProcessCommFailure( Worker aWorker, int worker )
	 {
		 // Returns true only after killing the worker. It returns false when the retry succeeds or
		 // fails with an unrecognised error, so the caller keeps the slot.
		 try {
			 String version = aWorker.getVersion();
			 if ( version.length() > 20) {
				 s_logger.warning("Worker " + worker + " invalid version returned (on retry): " + version.substring(0, 20));
				 aWorker.kill();
				 return true;
			 }
			 
			 s_logger.fine("Worker " + worker + " communication successful on retry, version: " + version);
		 } catch (Exception e) {
			 if (e.getMessage().contains("G0325E") ||e.getMessage().contains("G0147E") ) {
				 s_logger.warning("Worker " + worker + " communication error on retry: " + e.getMessage() );
				 aWorker.kill();
				 return true;
			 }
			 else
				 s_logger.warning("Worker " + worker + " error on retry: " + e.getMessage() );
		}
		return false;
	 }
	 
}
