package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;

import java.util.Hashtable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * Provides a shared/exclusive gate. Pending exclusive requests
 * take precedence over new shared requests.
 * <p>
 * For example, if one thread locks A then B and another locks
 * B then A, the ReadWriteGate isn't going to prevent a
 * deadlock. This class is not the answer to all problems!
 *
 */
public class ReadWriteGate {
	
	private static final String COPYRIGHT = "Acme Confidential OCO Source Materials"
        + " \251 Copyright Acme Corp. 2006, 2012.  "
        + " US Government Users Restricted Rights - Use,"
        + " duplication or disclosure restricted by GSA"
        + " ADP Schedule Contract with Acme Corp.";

	
	/**
	 * A fair lock, so waiting threads acquire it roughly in arrival order.
	 */
	private ReentrantLock lock = new ReentrantLock(true);
	Condition noShared = null;
	Condition noExclusive = null;
	Condition exclusivePending = null;
	private int exclusiveCount = 0;
	private int shareCount = 0;
	private Hashtable<Handle,String> locks;	// value: name of the locking thread
	private int exclusivePendingCount = 0;

	public static class InvalidHandleException extends ExtendedException {
		private static final long serialVersionUID = 1L;

		public InvalidHandleException() {
			super("Invalid handle");
		}
	}
	
	public ReadWriteGate() {
		noShared = lock.newCondition();
		noExclusive = lock.newCondition();
		exclusivePending = lock.newCondition();
		locks = new Hashtable<Handle,String>();
	}
	
	/**
	 * Locks a shared lock for the current thread.
	 */
	public Handle getShared() throws InterruptedException {
		lock.lock();
		try {
			// New shared requests wait while any exclusive request is pending, giving writers
			// precedence over later readers.
			while(exclusivePendingCount > 0) {
				exclusivePending.await();
			}
			while(exclusiveCount > 0) {
				noExclusive.await();
			}
			shareCount++;
			Handle h = new Handle(Handle.Type.Shared);
			locks.put(h, Thread.currentThread().getName());	
			return h;
		}finally {
			lock.unlock();
		}
	}
	
	/**
	 * Return a lock.
	 * 
	 * @param h
	 * @throws InvalidHandleException 
	 */
	public void returnLock(Handle h) throws InvalidHandleException {
		
		// Validity is checked before taking the lock; a handle returned twice fails here the
		// second time.
		if (h==null || !locks.containsKey(h)){
			throw new InvalidHandleException();
		}	
		
		switch(h.getType()) {
		case Exclusive:
			returnExclusive(h);
			break;
		case Shared:
			returnShared(h);
			break;
		}
	}
	
	private void returnShared(Handle h) {
		lock.lock();
		try {
			shareCount--;
			if (shareCount == 0) {
				noShared.signalAll();
			}
			locks.remove(h);
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Locks a exclusive lock for the current thread.
	 * @throws InterruptedException 
	 */
	public Handle getExclusive() throws InterruptedException {
		lock.lock();
		try {
			// Counted as pending before waiting, so newly arriving shared requests are held back
			// while existing readers drain.
			exclusivePendingCount++;
			// The outer loop rechecks both counts, since waking from one condition does not ensure
			// the other is still clear.
			while(shareCount > 0 || exclusiveCount > 0) {
				while(shareCount > 0) {
					noShared.await();
				}
				while(exclusiveCount > 0) {
					noExclusive.await();
				}
			}
			exclusiveCount++;
			Handle h = new Handle(Handle.Type.Exclusive);
			locks.put(h, Thread.currentThread().getName());	
			exclusivePendingCount--;
			// Shared waiters are released only when no exclusive request is pending at all.
			if (exclusivePendingCount == 0) {
				exclusivePending.signalAll();
			}
			return h;
		} catch (InterruptedException e) {
			// An interrupted request is no longer pending, so it must not hold back shared requests.
			exclusivePendingCount--;
			if (exclusivePendingCount == 0) {
				exclusivePending.signalAll();
			}
			throw e;
		} finally {
			lock.unlock();
		}
	}
	
	private void returnExclusive(Handle h) {
		lock.lock();
		try {
			exclusiveCount--;
			if (exclusiveCount == 0) {
				noExclusive.signalAll();
			}
			locks.remove(h);
		}finally {
			lock.unlock();
		}
	}

	/**
	 * Uniquely identifies a lock.
	 */
	public static class Handle {
		
		private enum Type {Exclusive, Shared};
		private Type type;
		
		public Handle(Type type){
			this.type = type;
		}
		
		public Type getType(){
			return type;
		}
	}
}
