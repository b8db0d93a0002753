/*
 * Holds a factory, mapper, size limit and wait time, and builds a new DefaultTokenizerPool from
 * them on each createPool call, so every pool gets the same settings but its own lock, lists and
 * counters.
 */
package com.ibm.es.nuvo.tokenizer.service;

import com.ibm.es.nuvo.tokenizer.PoolableTokenizerFactory;
import com.ibm.es.nuvo.tokenizer.TokenizerConfigMapper;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;
import com.ibm.es.nuvo.tokenizer.TokenizerPoolFactory;

public class DefaultTokenizerPoolFactory implements TokenizerPoolFactory
{
	private static final String copyright = "Acme Software Confidential OCO Source Materials \u00a9 Copyright Acme Software 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";


	private long maxWaitTime;
	private int maxPoolSize;
	
	private TokenizerConfigMapper mapper;
	private PoolableTokenizerFactory factory;

	/**
	 * maxTotal becomes the pool's maxPoolSize and maxWait its maxWaitTime in milliseconds; zero or
	 * less turns off the size limit or the deadline.
	 */
	public DefaultTokenizerPoolFactory(PoolableTokenizerFactory factory, TokenizerConfigMapper mapper, int maxTotal, long maxWait)
	{
		this.factory = factory;
		this.mapper = mapper;
		this.maxPoolSize = maxTotal;
		this.maxWaitTime = maxWait;
	}
	
	public TokenizerPool createPool()
	{
		return new DefaultTokenizerPool(factory, mapper, maxPoolSize, maxWaitTime);
	}
}
