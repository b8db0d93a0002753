/*
 * Caches tokenizers per tokenizer config and hands them out under one ReentrantLock. acquire maps
 * a collection id to a config through the mapper and reuses an idle tokenizer of that config if
 * there is one. Otherwise it creates one through the factory while the active plus idle total
 * stays under maxPoolSize, first destroying an idle tokenizer of another config to make room if
 * needed, and it waits on the notFull condition when every slot is active. release puts a borrowed
 * tokenizer back at the front of its config's idle list and wakes one waiter. borrowMap, the idle
 * lists and both counters are shared state that is changed only while the lock is held, and each
 * acquire is meant to be paired with one release of the same tokenizer.
 */
package com.ibm.es.nuvo.tokenizer.service;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.tokenizer.PoolableTokenizerFactory;
import com.ibm.es.nuvo.tokenizer.Tokenizer;
import com.ibm.es.nuvo.tokenizer.TokenizerConfig;
import com.ibm.es.nuvo.tokenizer.TokenizerConfigMapper;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A pool for caching and reusing Tokenizers.  By default, the pool maximum size is one
 * and the maximum wait time is 0.
 *
 * The DefaultTokenizerPool keeps the reusable tokenizer objects in one LinkedList per tokenizer config.
 */
public class DefaultTokenizerPool implements TokenizerPool
{
	private static final String copyright = "Acme Software Confidential OCO Source Materials \u00a9 Copyright Acme Software 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

	private static final Logger s_logger = Logger.getLogger(DefaultTokenizerPool.class.getName());

    /**
     * Counts tokenizers per config, plus a running total across all configs; callers must hold the
     * pool lock. The total is adjusted on every call, even when decrement finds no entry for the
     * key, so the total matches the per-key sum only while each decrement follows a matching
     * increment.
     */
    private static class KeyedCounter	// Not thread safe!
    {
    	private Map<TokenizerConfig, Integer> countMap;
    	private int total;
    	
    	private KeyedCounter() {clear();}
    	
    	private void increment(TokenizerConfig key)
    	{
    		total++;
    		Integer count = countMap.get(key);
    		countMap.put(key, (count == null ? Integer.valueOf(1) : Integer.valueOf(count.intValue() + 1)));
    	}
    	
    	private void decrement(TokenizerConfig key)
    	{
    		total--;
    		Integer count = countMap.get(key);
    		if (count != null)
    		{
    			// A count of 1 drops the key instead of storing 0, so count() reports 0 through
    			// its null branch and the map holds only keys with live entries.
    			if (count.intValue() < 2)
    				countMap.remove(key);
    			else
    				countMap.put(key, Integer.valueOf(count.intValue() - 1));
    		}
    	}
    	
    	private int count(TokenizerConfig key)
    	{
    		Integer count = countMap.get(key);
    		return (count != null) ? count.intValue() : 0;
    	}
    	
    	private int total() {return total;}
    	
    	private void clear()
    	{
    		total = 0;
    		countMap = new HashMap<TokenizerConfig, Integer>();
    	}
    }
    
	private static class PooledTokenizer
	{
		private Tokenizer tokenizer;
		
		private PooledTokenizer(Tokenizer tokenizer) {this.tokenizer = tokenizer;}
	}
	
	private PoolableTokenizerFactory factory;
	private TokenizerConfigMapper mapper;
	/**
	 * Configs in the order their idle lists were first created; acquire scans it for an idle
	 * tokenizer to evict and clear walks it to destroy all idle tokenizers.
	 */
	private List<TokenizerConfig> cidList;
	/**
	 * Maps each tokenizer handed out by acquire to its config; release uses it to find the list to
	 * return to and ignores tokenizers not in it.
	 */
	private Map<Tokenizer, TokenizerConfig> borrowMap;
	/**
	 * Idle tokenizers per config; acquire takes from the front and release adds to the front, so
	 * the most recently returned tokenizer is reused first.
	 */
	private Map<TokenizerConfig, LinkedList<PooledTokenizer>> poolMap;
	private KeyedCounter activeCounter;
	private KeyedCounter idleCounter;
	/**
	 * Zero or less removes the limit: acquire then never evicts and never waits.
	 */
	private int maxPoolSize; // Max number of tokenizers
	/**
	 * Milliseconds; zero or less means acquire waits until signalled, with no deadline.
	 */
	private long maxWaitTime;
	private final ReentrantLock lock;
	private final Condition notFull;
	/**
	 * Sampled once at construction, so a later change of the logger level does not switch this
	 * pool's fine messages on or off.
	 */
	private boolean canLogFine;
	
	/**
	 * Create a DefaultTokenizer pool with defaults:
	 * PoolSize = 1 and waitTime = 0.
	 * 
	 * @param factory The PoolableTokenizerFactory we wish to use to create tokenizers
	 * @param mapper The TokenizerConfigMapper we wish to use for access to collection config information
	 */
	DefaultTokenizerPool(PoolableTokenizerFactory factory, TokenizerConfigMapper mapper)
	{
		this(factory, mapper, 1, 0);
	}

	DefaultTokenizerPool(PoolableTokenizerFactory factory, TokenizerConfigMapper mapper, int maxPoolSize, long maxWaitTime)
    {
    	lock = new ReentrantLock();
		notFull = lock.newCondition();
    	
        this.factory = factory;
        this.mapper = mapper;
        this.cidList = new LinkedList<TokenizerConfig>();
        this.borrowMap = new HashMap<Tokenizer, TokenizerConfig>();
        this.poolMap = new HashMap<TokenizerConfig, LinkedList<PooledTokenizer>>();
        this.activeCounter = new KeyedCounter();
        this.idleCounter = new KeyedCounter();
        this.maxPoolSize = maxPoolSize;
        this.maxWaitTime = maxWaitTime;
        this.canLogFine = s_logger.isLoggable(Level.FINE);
    }

    /**
     * Returns the idle list for config, creating it and registering it in poolMap and cidList on
     * first use. The second lookup under the lock keeps two callers from creating two lists for
     * one config; because the lock is reentrant, calls from acquire, release and clear, which
     * already hold it, simply nest.
     */
    private LinkedList<PooledTokenizer> getPooledTokenizerList(TokenizerConfig config)
    {
        LinkedList<PooledTokenizer> poolList = this.poolMap.get(config);
        if (poolList == null)
        {
        	lock.lock();
        	try
        	{
        		poolList = this.poolMap.get(config);
        		if (poolList == null)
        		{
        			poolList = new LinkedList<PooledTokenizer>();
        			poolMap.put(config, poolList);
		            this.cidList.add(config);
		            if (canLogFine)
		            {
		            	String msg = String.format("Tokenizer pool: %s, configHash: %d, allocated new pooled tokenizer list.",
		            			factory.getName(), Integer.valueOf(config.hashCode()));
		            	s_logger.fine(msg);
		            }
        		}
        	}
        	finally
        	{
        		lock.unlock();
        	}
        }
        return poolList;
    }

    public final void setFactory(PoolableTokenizerFactory factory)
    {
    	lock.lock();
    	try
    	{
        this.factory = factory;
    	}
    	finally
    	{
    		lock.unlock();
    	}
    }

    public final void setMapper(TokenizerConfigMapper mapper)
    {
    	lock.lock();
    	try
    	{
        this.mapper = mapper;
    	}
    	finally
    	{
    		lock.unlock();
    	}
    }

    /**
     * Counts each time acquire has to wait, and every 100th time a warning is logged; it is
     * changed only while the lock is held.
     */
    volatile int numTimesTokenizerPoolExhausted = 0; // Number of times acquire found the pool exhausted
    
    /**
     * Returns a tokenizer for the config of collection cid, or throws TokenizerException if cid
     * has no config, the wait times out or is interrupted, or the factory fails. The lock is held
     * for the whole call except while waiting on notFull, so factory.create runs under it and
     * blocks other acquires and releases meanwhile.
     */
    public Tokenizer acquire(String cid) throws TokenizerException
    {
    	int idle = 0;
		int active = 0;
    	PooledTokenizer pooledTok = null;
    	// Start of the overall deadline: maxWaitTime bounds all waits of this call together, not
    	// each await separately.
    	long start = System.currentTimeMillis();
    	lock.lock();
    	try
    	{
	        TokenizerConfig config = mapper.getConfig(cid);
	        if (config == null)
	        {
	        	Message msg = new Message("P5001E.NO_COLLECTION_CONFIG");
	        	msg.addArgument(cid);
	            throw new TokenizerException(msg);
	        }
	        int configHash = config.hashCode();
	        
	        // Each pass retries the idle list first, because after a wake-up another thread may
	        // have returned or taken tokenizers.
	        while (true)
	        {
		        pooledTok = null;
		        try
		        {
		        	// If there are no idle tokenizers that match the given config, it will throw a NoSuchElementException
		        	if ((pooledTok = getPooledTokenizerList(config).removeFirst()) != null)
		        		idleCounter.decrement(config);
		        }
		        catch (NoSuchElementException e)	// Upon exception, there are no idle tokenizers that match the config. Keep going.
		        {
		        }
		        
		        if (pooledTok != null)	// If there was an idle tokenizer available, we're done.
		        	break;
		        
		        // There were no tokenizers to use that matched the config. Now we assess our situation.
		        active = activeCounter.total();
		        idle = idleCounter.total();
		        
		        // Eviction happens only when the pool is full and some tokenizer is idle; since
		        // the list for config was just found empty, any idle tokenizer belongs to another
		        // config. Example: maxPoolSize 2, one active and one idle tokenizer of config A,
		        // request for config B: 1 + 1 >= 2, so the idle A tokenizer is destroyed, the
		        // total drops to 1, and the check below lets B's tokenizer be created.
		        if (maxPoolSize > 0 && idle > 0 &&	// If the pool is maxed out, and we have tokenizers that don't match our needed config...
		            (active + idle) >= maxPoolSize)	// ... destroy one of these to make room.
		        {
		        	int size = cidList.size();
		        	boolean removed = false;
		        	for (int i = 0; i < size && !removed; i++)
		        	{
		        		TokenizerConfig tmpcfg = cidList.get(i);
		        		// Configs are compared by identity, so this relies on the mapper returning
		        		// the same TokenizerConfig instance for a collection on every lookup.
		        		if (tmpcfg != config) // If this tokenizerConfig isn't the one we're looking for...
		        		{
	        				LinkedList<PooledTokenizer> pool = getPooledTokenizerList(tmpcfg);
	        				ListIterator<PooledTokenizer> tokenizers = pool.listIterator();
			        		if (tokenizers.hasNext())
			        		{
			        			PooledTokenizer tokenizer = tokenizers.next();
			                    // Destroy failures are swallowed so the slot is still freed and
			                    // the idle counter stays in step with the lists.
			                    try {factory.destroy(tokenizer.tokenizer);}
			                    catch (Throwable throwable) {}
			                    tokenizers.remove();
			                    idleCounter.decrement(tmpcfg);
			                    idle--;
			                    removed = true;
			                    if (canLogFine)
			                    {
			                    	String msg = String.format("Tokenizer pool: %s, configHash: %d, destroyed idle tokenizer from list belonging to configHash: %d. totalActive=%d, totalIdle=%d, maxPoolSize=%d",
			                    			factory.getName(), Integer.valueOf(configHash), Integer.valueOf(tmpcfg.hashCode()), Integer.valueOf(activeCounter.total()), Integer.valueOf(idleCounter.total()), Integer.valueOf(maxPoolSize));
			                    	s_logger.fine(msg);
			                    }
			        		}
		        		}	// end -- if (tmpcfg != config)
		            }	// end -- for (int i = 0; i < size && !removed; i++)
		        }	// end -- if (maxPoolSize > 0 && idle > 0 && (active + idle) >= maxPoolSize)
		        
		        // Leave the loop to create a new tokenizer when there is no limit or the total is
		        // under it, whether from the start or after an eviction; otherwise every slot is
		        // active and the thread must wait.
		        if (maxPoolSize <= 0 || activeCounter.total() + idleCounter.total() < maxPoolSize)
		        	break;
		        // Track the number of times this happens
		        numTimesTokenizerPoolExhausted++;
                if (numTimesTokenizerPoolExhausted % 100 == 0) {
                	s_logger.warning("Tokenizer pool " + factory.getName() + 
                		" exhausted " + numTimesTokenizerPoolExhausted + 
                		" times, waiting for available tokenizer. Active tokenizers=" + activeCounter.total());		
                }
		        try
		        {
                    if (canLogFine)
                    { 
                    	String msg = String.format("Tokenizer pool: %s, configHash: %d, have to await for a tokenizer to become free. totalActive=%d, totalIdle=%d, maxPoolSize=%d, maxWaitTime(ms)=%d, Condition: %s, Lock: %s, LockQueueLength: %d, ConditionQueueLength: %d",
                    		factory.getName(), Integer.valueOf(configHash), Integer.valueOf(activeCounter.total()), Integer.valueOf(idleCounter.total()),
                    		Integer.valueOf(maxPoolSize), Long.valueOf(maxWaitTime), notFull.toString(), lock.toString(), Integer.valueOf(lock.getQueueLength()), Integer.valueOf(lock.getWaitQueueLength(notFull)));
                    	s_logger.fine(msg);
                    }
                    
		        	// await gives up the lock while waiting and takes it back before returning; an
		        	// early or spurious return is handled by the loop trying again.
		        	if (maxWaitTime > 0L)
		        	{
		        		notFull.await(maxWaitTime, TimeUnit.MILLISECONDS);
		        	}
		        	else
		        	{
			        	notFull.await();
		        	}
		        }
		        catch (InterruptedException e)
		        {
		        	// Restores the interrupt flag, which await cleared, before reporting the
		        	// failure with the same timeout message.
		        	Thread.currentThread().interrupt();
		        	Message msg = new Message("P5002E.CANNOT_AQUIRE_TOKENIZER_TIMEOUT");
		        	msg.addArgument(cid);
		        	throw new TokenizerException(msg);
		        }
				// Checked after each wait, so with a 500 ms limit a thread woken at 300 ms loops
				// again, while one returning at or after 500 ms throws without another look at the
				// pool.
				if (maxWaitTime > 0L && (System.currentTimeMillis() - start) >= maxWaitTime)
				{
		        	Message msg = new Message("P5002E.CANNOT_AQUIRE_TOKENIZER_TIMEOUT");
		        	msg.addArgument(cid);
					throw new TokenizerException(msg);
				}
	        }	// end -- while (true)
	        
	        // pooledTok is null here only when the loop broke because there is room to grow, so a
	        // new tokenizer is created; the idle counter is not touched for it.
	        if (pooledTok == null)
	        {
		        try
		        {
		        	pooledTok = new PooledTokenizer(this.factory.create(config));
                    if (canLogFine)
                    {
                    	String msg = String.format("Tokenizer pool: %s, configHash: %d, created new tokenizer(hash): %d. totalActive=%d, totalIdle=%d, maxPoolSize=%d",
                    			factory.getName(), Integer.valueOf(configHash), Integer.valueOf(pooledTok.tokenizer.hashCode()), Integer.valueOf(activeCounter.total()), Integer.valueOf(idleCounter.total()), Integer.valueOf(maxPoolSize));
                    	s_logger.fine(msg);
                    }
		        }
		        catch (TokenizerException e)
		        {
		        	String str = "Exception Chained messages: " + e.getChainedMessages();
		        	throw e;
		        }
	        }
            // Reused and new tokenizers alike are counted active and recorded in borrowMap, which
            // release relies on to take them back.
            activeCounter.increment(config);
            borrowMap.put(pooledTok.tokenizer, config);
            if (canLogFine)
            {
            	String msg = String.format("Tokenizer pool: %s, configHash: %d, acquired tokenizer(hash): %d. totalActive=%d, totalIdle=%d, borrowMapSize=%d",
            			factory.getName(), Integer.valueOf(configHash), Integer.valueOf(pooledTok.tokenizer.hashCode()), Integer.valueOf(activeCounter.total()), Integer.valueOf(idleCounter.total()), Integer.valueOf(borrowMap.size()));
            	s_logger.fine(msg);
            }
            return pooledTok.tokenizer;
	    }
    	finally
    	{
    		lock.unlock();
    	}
    }

    /**
     * Returns a tokenizer to the idle list of the config it was borrowed with and wakes one
     * waiting acquire. A tokenizer not in borrowMap, such as one released a second time, only logs
     * and changes nothing, because the first release already removed it from the map.
     */
    public void release(Tokenizer tokenizer)
    {
    	lock.lock();
    	try
    	{
	        TokenizerConfig config = null;
	        if ((config = borrowMap.remove(tokenizer)) == null)	// If we're not expecting that tokenizer, ignore it.
	        {
	        	if (canLogFine)
	        	{
	        		String msg = String.format("Tokenizer pool: %s, released [not in borrow map] tokenizer(hash): %d. totalActive=%d, totalIdle=%d, maxPoolSize=%d",
	        				factory.getName(), Integer.valueOf(tokenizer.hashCode()), Integer.valueOf(activeCounter.total()), Integer.valueOf(idleCounter.total()), Integer.valueOf(maxPoolSize));
	        		s_logger.fine(msg);
	        	}
	        	return;
	        }
	            
	    	getPooledTokenizerList(config).addFirst(new PooledTokenizer(tokenizer));
    		activeCounter.decrement(config);
    		idleCounter.increment(config);
    		if (canLogFine)
    		{
    			String msg = String.format("Tokenizer pool: %s, configHash: %d, released tokenizer(hash): %d. totalActive=%d, totalIdle=%d, borrowMapSize=%d, maxPoolSize=%d, configAction=%d, configIdle=%d",
    					factory.getName(), Integer.valueOf(config.hashCode()), Integer.valueOf(tokenizer.hashCode()), Integer.valueOf(activeCounter.total()),
    					Integer.valueOf(idleCounter.total()), Integer.valueOf(borrowMap.size()), Integer.valueOf(maxPoolSize), Integer.valueOf(activeCounter.count(config)), Integer.valueOf(idleCounter.count(config)));
    			s_logger.fine(msg);
    		}
    		// signal rather than signalAll: one returned tokenizer can satisfy at most one waiter.
    		notFull.signal();
	    }
    	finally
    	{
    		lock.unlock();
    	}
    }

	/**
	 * Destroys every idle tokenizer and forgets all configs. Borrowed tokenizers stay in borrowMap
	 * and activeCounter and can still be released afterwards, which recreates their config's list.
	 */
	public void clear()
	{
    	lock.lock();
    	try
    	{
	    	int size = cidList.size();
	    	for (int i = 0; i < size; i++)
	    	{
	    		TokenizerConfig config = cidList.get(i);
				LinkedList<PooledTokenizer> pool = getPooledTokenizerList(config);
				ListIterator<PooledTokenizer> tokenizers = pool.listIterator();
				while (tokenizers.hasNext())
				{
					PooledTokenizer tokenizer = tokenizers.next();
					try {factory.destroy(tokenizer.tokenizer);}
					catch (Throwable throwable) {}
					tokenizers.remove();
				}
		    }
	        cidList.clear();
	        poolMap.clear();
	        idleCounter.clear();
	        // Wakes all waiters so they re-check: with the idle count reset, they may now find
	        // room to create a tokenizer.
	        notFull.signalAll();
    	}
    	finally
    	{
    		lock.unlock();
    	}
    }

	public int getNumberOfActive()
	{
		lock.lock();
		try
		{
			return activeCounter.total();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Returns 0 for a cid with no config instead of throwing as acquire does.
	 */
	public int getNumberOfActive(String cid) throws TokenizerException
	{
		lock.lock();
		try
		{
	        TokenizerConfig config = mapper.getConfig(cid);
	        if (config == null)
	        	return 0;
			return activeCounter.count(config);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	public int getNumberOfIdle()
	{
		lock.lock();
		try
		{
			return idleCounter.total();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	public int getNumberOfIdle(String cid) throws TokenizerException
	{
		lock.lock();
		try
		{
	        TokenizerConfig config = mapper.getConfig(cid);
	        if (config == null)
	        	return 0;
			return idleCounter.count(config);
		}
		finally
		{
			lock.unlock();
		}
	}
}
