/*
 * Caches one TokenizerConfig per collection id, built on first request by a
 * TokenizerConfigFactory, and creates tokenizers from such configs. Subclasses choose the
 * tokenizer class through newTokenizer; create copies the config's parameters into Properties and
 * hands them to that tokenizer's configure. refresh marks a collection's entry stale so that the
 * next getConfig rebuilds it.
 */
package com.ibm.es.nuvo.tokenizer.service;

import com.ibm.es.nuvo.tokenizer.PoolableTokenizerFactory;
import com.ibm.es.nuvo.tokenizer.Tokenizer;
import com.ibm.es.nuvo.tokenizer.TokenizerConfig;
import com.ibm.es.nuvo.tokenizer.TokenizerConfigFactory;
import com.ibm.es.nuvo.tokenizer.TokenizerConfigMapper;
import com.ibm.es.nuvo.tokenizer.TokenizerException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The registry implementation of a tokenizer config mapper and poolable tokenizer factory
 *
 */
public abstract class TokenizerRegistry implements TokenizerConfigMapper, PoolableTokenizerFactory
{
    private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012. " 
        + "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    /**
     * getConfig treats a null value and an absent key alike: both trigger a rebuild.
     */
    private Map<String, TokenizerConfig> configMap = new HashMap<String, TokenizerConfig>();
    
    private TokenizerConfigFactory factory;
    
    TokenizerRegistry(TokenizerConfigFactory factory)
    {
        this.factory = factory;
    }

    public String getName()
    {
        return factory.getName();
    }
    
    synchronized void refresh(String cid)
    {
        // Stores null rather than removing the key, and is synchronized with getConfig so a
        // refresh cannot interleave with a rebuild.
        configMap.put(cid, null);
    }
    
    protected abstract Tokenizer newTokenizer();

    /**
     * Synchronized, like refresh, so concurrent first calls for one cid build the config only
     * once.
     */
    public synchronized TokenizerConfig getConfig(String cid) throws TokenizerException
    {
        TokenizerConfig config = configMap.get(cid);
        if (config == null)
        {
            // If createConfig throws, nothing is stored and the next call for cid tries again.
            config = factory.createConfig(cid);
            configMap.put(cid, config);
        }
        
        return config;
    }
    
    public Tokenizer create(TokenizerConfig config) throws TokenizerException
    {
        Tokenizer tokenizer = newTokenizer();
        
        Properties params = new Properties();
        Iterator<TokenizerConfig.Parameter> it = config.parameters();
        while (it.hasNext())
        {
            TokenizerConfig.Parameter param = it.next();
            // A name seen twice would keep its last value; names coming from TokenizerProperties
            // are unique map keys.
            params.setProperty(param.getName(), param.getValue());
        }
        
        // Configuring happens before the tokenizer is returned, so the wrappers' need for
        // configure before process is met for every tokenizer made here.
        tokenizer.configure(params);
        
        return tokenizer;
    }

    public void destroy(Tokenizer tokenizer) throws TokenizerException
    {
        // no-op

    }
}
