package com.ibm.es.nuvo.manager;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Limits the combined size of documents in preprocessing, blocking callers until enough memory has
 * been released.
 */
public class MemoryGateKeeper {
	
	//  a lock to control access to this class
	private final Lock lock = new ReentrantLock(true);
	// a condition that is not full. 
	private Condition notFull = null;
	
	private long memoryCounter;
	private long maxMemorySize;
	
	private static MemoryGateKeeper singleInstance = null;

	Object waitToReceive = new Object();
	
	/**
	 * @param maxMemorySize maximum memory size; a value of zero or less disables the gate keeper
	 * @return the single instance, or null if maxMemorySize is zero or less
	 */
	public static MemoryGateKeeper getSingleInstance(long maxMemorySize) {
		
        // Only one instance is created; later calls return it unchanged
        if(maxMemorySize<=0){
        	// No gate keeper is used when the limit is not positive, so callers must allow for a
        	// null result.
        	return null;
        } else{
	        // Not synchronized; the limit given on the first call is kept for all later calls.
	        if(singleInstance == null){
	        	singleInstance = new MemoryGateKeeper(maxMemorySize);
	        }
	        return singleInstance;
        }
	}
	
	private MemoryGateKeeper(long maxMemorySize) {
		memoryCounter = 0;
		// a condition that is not full. 
		notFull = lock.newCondition();
		this.maxMemorySize = maxMemorySize;
	}
	
	
	
	private boolean memoryFull(){
		if(memoryCounter<=maxMemorySize){
			return false;			
		}
		return true;
	}
	
	private boolean memoryFull(long waitingDocSize){
		if (memoryFull()){
			return true;
		}
		// While nothing is held, any document is admitted even if it is larger than the limit on
		// its own, so an oversized document cannot block forever.
		if (memoryCounter>0){
			if(memoryCounter+waitingDocSize>maxMemorySize) return true;
			else return false;
		}
		else return false;
	}
	
	public void startPreprocessingDocument(long documentSize) throws InterruptedException {
		lock.lock();
		try {
			// Loops because a waiter can wake up and still find too little room.
			while (memoryFull(documentSize) ) {
				notFull.await();
			}
			synchronized(waitToReceive) {
				memoryCounter+=documentSize;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void donePreprocessingDocument(long documentSize) {
		lock.lock();
		try {
			synchronized(waitToReceive) {
				memoryCounter-=documentSize;	
				// Signals only one waiter; each waiter that gets in must be released with the same
				// size again.
				if(!memoryFull()) notFull.signal();
			}
		} finally {

			lock.unlock();
		}
	}

	
	
}
