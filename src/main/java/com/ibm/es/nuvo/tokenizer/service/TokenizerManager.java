/*
 * Builds and holds three tokenizer pools: one for indexing, one for runtime text and one for
 * language recognition. Each pool is backed by its own TokenizerRegistry, which caches
 * configuration per collection. A registry asks its ConfigFactory for a collection's settings; the
 * factory reads the collection configuration and the data paths from ConfigurationManager and
 * packs them into TokenizerProperties. Each registry is handed to DefaultTokenizerPoolFactory as
 * both config mapper and tokenizer factory. Its create method builds a wrapper through
 * newTokenizer and configures it from those properties, and the wrapper then picks a concrete
 * tokenizer by the tokenizer.type parameter and forwards calls to it. refreshCollection clears
 * cached configs so that later requests rebuild them.
 */
package com.ibm.es.nuvo.tokenizer.service;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.tokenizer.NormalizedResultHandler;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.Tokenizer;
import com.ibm.es.nuvo.tokenizer.TokenizerConfig;
import com.ibm.es.nuvo.tokenizer.TokenizerConfigFactory;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;
import com.ibm.es.nuvo.tokenizer.dlt.FrostTokenizer;
import com.ibm.es.nuvo.tokenizer.std.StdTokenizer;
import com.ibm.es.nuvo.tokenizer.uima.CASRuntimeTokenizer;
import com.ibm.es.nuvo.tokenizer.uima.CASTokenizer;
import com.ibm.es.nuvo.tokenizer.uima.LanguageRecognizer;
import com.ibm.es.nuvo.tokenizer.unicode.UnicodeTokenizer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * @see TokenizerPool
 * @see Tokenizer
 */

public class TokenizerManager
{
    private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012. " 
        + "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    
    /**
     * Parameter key that each wrapper's configure reads to choose the concrete tokenizer;
     * ConfigFactory always sets it to TOKENIZER_TYPE_DEFAULT.
     */
    private final static String PARAM_TOKENIZER_TYPE = "tokenizer.type";
    
    private final static String TOKENIZER_TYPE_UIMA = "uima";
    private final static String TOKENIZER_TYPE_DLT = "dlt";
    private final static String TOKENIZER_TYPE_STD = "std";
    private final static String TOKENIZER_TYPE_UNICODE = "unicode";  
    /**
     * Serves both as the value ConfigFactory writes and as the fallback when configure finds no
     * tokenizer.type entry.
     */
    private final static String TOKENIZER_TYPE_DEFAULT = TOKENIZER_TYPE_UIMA;
 
    
    /** Stores the pool of indexing tokenizers.
     * The tokenizer type of the pooled objects can be dlt, uima, std or unicode. 
     */
    private TokenizerPool indexingPool;
    
    /** Stores the tokenizer indexing registry.
     */
    private TokenizerRegistry indexingRegistry 
        = new TokenizerRegistry(new ConfigFactory("aggregate_indexing_default.xml", 125000))
    {
        // Every tokenizer made by the indexing registry is a TokenizerWrapper; because this field
        // initializer runs before the constructor body, the registry already exists when
        // indexingPool is built from it.
        protected Tokenizer newTokenizer()
        {
            return new TokenizerWrapper();
        }
    };
    
    /** Stores the pool of runtime tokenizers.
     */
    private TokenizerPool runtimePool;
    
    /** Stores the tokenizer runtime registry.
     */
    private TokenizerRegistry runtimeRegistry;

    /** Stores the pool of language recognizers.
     */
    private TokenizerPool languageDetectionPool;
    
    /** Stores the language recognizer registry.
     */
    private TokenizerRegistry languageDetectionRegistry;
    
    /**
     * TokenizerConfig holding one Parameter per property name, with a hash computed once from all
     * name/value pairs.
     */
    static class TokenizerProperties implements TokenizerConfig
    {
        final private Map<String, TokenizerConfig.Parameter> params;
        /**
         * Sum over all entries of key hash XOR value hash, so the result does not depend on the
         * order in which the keys are visited; a null key or value contributes 0 to its side of
         * the XOR.
         */
        private int hash;


        /**
         * Name/value pair stored in params; either part may be null, which hashCode counts as 0
         * and toString prints as null.
         */
        private static class TokenizerParameter implements TokenizerConfig.Parameter
        {
            final private String name;
            final private String value;
            
            /**
             * @param name  a string to associate with that parameter.
             * @param value a string to associate with that parameter
             */
            private TokenizerParameter(String name, String value)
            {
                this.name = name;
                this.value = value;
            }
            
            /**
             * Get the key associated with that parameter.
             */
            public String getName()
            {
                return name;
            }

            /**
             * Get the value associated with that parameter.
             */
            public String getValue()
            {
                return value;
            }

            public boolean equals(Object o)
            {
                if (o != null && o instanceof TokenizerParameter)
                {
                    TokenizerParameter other = (TokenizerParameter) o;
                    return this.hashCode() == other.hashCode();
                }
                return false;
            }

            public int hashCode()
            {
                return ((name != null) ? name.hashCode() : 0) + ((value != null) ? value.hashCode() : 0);
            }
            
            public String toString()
            {
                return "["+name+":" +value+"]";
            }
        }
        
        /**
         * A null Properties yields an empty parameter set with hash 0.
         */
        TokenizerProperties(Properties props)
        {
            params = new HashMap<String, TokenizerConfig.Parameter>();
            hash = 0;
            if (props != null)
            {
                // keySet lists only entries held in the Properties table itself, not entries of a
                // defaults Properties object.
                Iterator keys = props.keySet().iterator();
                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    String value = props.getProperty(key);
                    params.put(key, new TokenizerParameter(key, value));
                    // For one entry the hash is key.hashCode() ^ value.hashCode(); with two
                    // entries the two XOR results are added, and int overflow wraps silently.
                    hash = hash + (((key != null) ? key.hashCode() : 0) ^
                                   ((value != null) ? value.hashCode() : 0));
                }
            }
        }
        
        public Iterator<TokenizerConfig.Parameter> parameters()
        {
            // Iteration order follows the HashMap, not the order of the source Properties.
            return params.values().iterator();
        }

        public TokenizerConfig.Parameter getParameter(String name)
        {
            // Returns null for a name that was not in the source Properties.
            return params.get(name);
        }

        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if ((o != null) && o instanceof TokenizerProperties)
            {
                TokenizerProperties other = (TokenizerProperties) o;
                return (hash == other.hash);
            }
            return false;
        }
        
        public int hashCode()
        {
            return hash;
        }

    }

    
    /**
     * Builds the per-collection TokenizerProperties for one registry; desc is the descriptor file
     * name placed under the data path, and initSize becomes the cas.initsize property.
     */
    private static class ConfigFactory implements TokenizerConfigFactory
    {
        private String desc;
        
        private int initSize;
        
        ConfigFactory(String desc, int initSize)
        {
            this.desc = desc;
            this.initSize = initSize;
        }
        
        public TokenizerConfig createConfig(String cid) throws TokenizerException
        {
            
            AllCollectionProperties config;
            try
            {
                 // A missing collection and a lookup failure end the same way: the null case is
                 // thrown as a ConfigurationManagerException so the catch below rewraps both as a
                 // TokenizerException carrying the collection id.
                 config = ConfigurationManager.getConfigurationManager().getCollection(cid);
                 if (config == null)
                 {
                     throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", cid)); 
                 }
            }
            catch (ConfigurationManagerException e)
            {
                Message msg = new Message("P5001E.NO_COLLECTION_CONFIG");
                msg.addArgument(cid);
                throw new TokenizerException(msg, e);
            }
            
            // Both directory strings end with a separator, so file names such as wtfrost.brk can
            // be appended directly.
            String uimaData = ConfigurationManager.getUimaDataPath() + File.separator;
            String stopwordDicts = ConfigurationManager.getStopwordDictionaryPath() + File.separator;
            String indexDesc = uimaData + File.separator + desc;
            Properties tokProps = new Properties();
            tokProps.setProperty("whitney.tokenizer.frost.data", uimaData);
            tokProps.setProperty("whitney.tokenizer.frost.breakiterator", uimaData + "wtfrost.brk");
            tokProps.setProperty("whitney.tokenizer.uima.descriptor", indexDesc);
            // Joins the data directory and the stopword directory with the platform path
            // separator, giving a search path of two entries.
            tokProps.setProperty("whitney.tokenizer.uima.data", uimaData + File.pathSeparator + stopwordDicts);
            // For example 125000 for the indexing registry and 1024 * 2 = 2048 for the runtime and
            // language registries, stored as text.
            tokProps.setProperty("whitney.tokenizer.uima.cas.initsize", String.valueOf(initSize));
            try
            {
                tokProps.setProperty("whitney.tokenizer.force_ngram", String.valueOf(config.getForceNgramForCJK()));
            }
            catch(ValidationException e)
            {
                /* force_ngram is left unset when the setting cannot be read */
            }
            tokProps.setProperty("whitney.tokenizer.use_hebrew_morphological_dictionary", 
                String.valueOf(config.getEnableHebrewMorphologicalDictionary()));
            tokProps.setProperty("whitney.tokenizer.all_lemmas", String.valueOf(config.getIndexAllLemmas()));
            // Every config built here carries the default type, so each wrapper configured from it
            // takes its uima branch.
            tokProps.setProperty(PARAM_TOKENIZER_TYPE, TOKENIZER_TYPE_DEFAULT);
                        
            return new TokenizerProperties(tokProps);
        }
        
        /**
         * Reported as the registry name through TokenizerRegistry.getName.
         */
        public String getName()
        {
            return desc;
        }

    }
    
    
    /**
     * Indexing tokenizer that defers its choice of implementation to configure; both process
     * methods forward to that implementation, so configure must run first or tokenizer is still
     * null.
     */
    private static final class TokenizerWrapper implements Tokenizer
    {
        private Tokenizer tokenizer;
        
        public void configure(Properties params) throws TokenizerException
        {
            // A missing type falls back to the default, and an unrecognized value reaches the
            // final else, so both cases end with a CASTokenizer.
            String tokType = params.getProperty(PARAM_TOKENIZER_TYPE, TOKENIZER_TYPE_DEFAULT);
            if (TOKENIZER_TYPE_UIMA.equals(tokType))
            {
                tokenizer = new CASTokenizer();
            }
            else if (TOKENIZER_TYPE_DLT.equals(tokType))
            {
                tokenizer = new FrostTokenizer();
            }
            else if (TOKENIZER_TYPE_STD.equals(tokType))
            {
                tokenizer = new StdTokenizer();
            }
            else if (TOKENIZER_TYPE_UNICODE.equals(tokType))
            {
                tokenizer = new UnicodeTokenizer();
            }
            else
            {
                tokenizer = new CASTokenizer();
            }
            
            // The same Properties, including tokenizer.type, are passed on to the chosen
            // tokenizer.
            tokenizer.configure(params);
        }

        public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException
        {
            tokenizer.process(handler, tpi);
        }

        public void process(NormalizedResultHandler handler, CharSequence textToAnalyze, String knownLanguage,
                String defaultLanguage) throws TokenizerException
        {
            tokenizer.process(handler, textToAnalyze, knownLanguage, defaultLanguage);
        }

        public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage)
        {
            // language identification is not supported by the regular tokenizer
            return null;
        }
    }
    
    /**
     * Runtime counterpart of TokenizerWrapper: type selection works the same way, but uima and
     * unknown types map to CASRuntimeTokenizer, and unicode builds UnicodeTokenizer with the flag
     * true.
     */
    private static final class RuntimeTokenizerWrapper implements Tokenizer
    {
        private Tokenizer tokenizer;
  
        public void configure(Properties params) throws TokenizerException
        {
            String tokType = params.getProperty(PARAM_TOKENIZER_TYPE, TOKENIZER_TYPE_DEFAULT);

            if (TOKENIZER_TYPE_UIMA.equals(tokType))
            {
                tokenizer = new CASRuntimeTokenizer();
            }
            else if (TOKENIZER_TYPE_DLT.equals(tokType))
            {
                tokenizer = new FrostTokenizer();
            }
            else if (TOKENIZER_TYPE_STD.equals(tokType))
            {
                tokenizer = new StdTokenizer();
            }
            else if (TOKENIZER_TYPE_UNICODE.equals(tokType))
            {
                tokenizer = new UnicodeTokenizer(true);
            }
            else
            {
                tokenizer = new CASRuntimeTokenizer();
            }
            // As in TokenizerWrapper, this assignment must happen before either process method is
            // called.
            tokenizer.configure(params);
        }

        public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException
        {
            tokenizer.process(handler, tpi);
        }

        public void process(NormalizedResultHandler handler, CharSequence textToAnalyze, String knownLanguage,
                String defaultLanguage) throws TokenizerException
        {
            tokenizer.process(handler, textToAnalyze, knownLanguage, defaultLanguage);
        }

        public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage)
        {
            // language identification is not supported by the runtime tokenizer
            return null;
        }
        
    }
    
    /**
     * Wrapper for the language detection pool; only identifyLanguage reaches the chosen tokenizer,
     * while both process methods return without touching the handler.
     */
    private static final class LanguageRecognizerWrapper implements Tokenizer
    {
        private Tokenizer tokenizer;
        
       public void configure(Properties params) throws TokenizerException
       {
           String tokType = params.getProperty(PARAM_TOKENIZER_TYPE, TOKENIZER_TYPE_DEFAULT);

           // The uima type, which configs from ConfigFactory always request, selects
           // LanguageRecognizer.
           if (TOKENIZER_TYPE_UIMA.equals(tokType))
           {
               tokenizer = new LanguageRecognizer();
           }
           else if (TOKENIZER_TYPE_DLT.equals(tokType))
           {
               tokenizer = new FrostTokenizer();
           }
           else if (TOKENIZER_TYPE_STD.equals(tokType))
           {
               tokenizer = new StdTokenizer();
           }
           else if (TOKENIZER_TYPE_UNICODE.equals(tokType))
           {
               tokenizer = new UnicodeTokenizer(true);
           }
           else
           {
               tokenizer = new CASRuntimeTokenizer();
           }
           
           tokenizer.configure(params);
       }
       
       public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException
       {
           // processing is not supported by the language recognizer
       }

       public void process(NormalizedResultHandler handler, CharSequence textToAnalyze, String knownLanguage,
               String defaultLanguage) throws TokenizerException
       {
           // processing is not supported by the language recognizer
       }

        public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage)
        {
            // Like process in the other wrappers, this needs configure to have run first.
            return tokenizer.identifyLanguage(text, possibleLanguages, fallbackLanguage);
        }

    }

    
    /**
     * Construct a TokenizerManager.
     * 
     * @param indexingTokenizerPoolSize size of the indexing tokenizer pool
     * @param queryTokenizerPoolSize size of the runtime tokenizer pool
     * @param languageDetectionTokenizerPoolSize size of the language recognizer pool
     */
    public TokenizerManager(int indexingTokenizerPoolSize, int queryTokenizerPoolSize,
            int languageDetectionTokenizerPoolSize)
    {
        // Each registry is passed twice, as config mapper and as tokenizer factory, so one object
        // supplies both roles for its pool.
        indexingPool = (new DefaultTokenizerPoolFactory(indexingRegistry,
                                                        indexingRegistry, indexingTokenizerPoolSize, 0L)).createPool();
        
        // The runtime and language registries are built here, each just before the pool that uses
        // it.
        runtimeRegistry = new TokenizerRegistry(new ConfigFactory("aggregate_runtime_default.xml", 1024 * 2))
        {
            protected Tokenizer newTokenizer()
            {
                return new RuntimeTokenizerWrapper();
            }
        };
        runtimePool =  (new DefaultTokenizerPoolFactory(runtimeRegistry,
                                                        runtimeRegistry, queryTokenizerPoolSize, 0L)).createPool();
        
        // Uses its own descriptor with the same initial size as the runtime registry.
        languageDetectionRegistry = new TokenizerRegistry(new ConfigFactory("aggregate_language_recognizer_default.xml",
                1024 * 2))
        {
            protected Tokenizer newTokenizer()
            {
                return new LanguageRecognizerWrapper();
            }
        };
        languageDetectionPool = (new DefaultTokenizerPoolFactory(languageDetectionRegistry, languageDetectionRegistry,
                languageDetectionTokenizerPoolSize, 0L)).createPool();
    }

    /**
     * Construct a default tokenizer manager.
     */
    public TokenizerManager()
    {
        // The indexing and language detection pools are sized by the preprocessing thread count,
        // and the runtime pool by the tokenizer count.
        this(CFG.System().getNumberOfPreprocessingThreads(),CFG.System().getNumberOfTokenizers(),
                CFG.System().getNumberOfPreprocessingThreads());
    }

    /**
     * Retrieves the indexing tokenizer pool.
     */

    public TokenizerPool getTokenizerPool()
    {
        return indexingPool;
    }

    public TokenizerPool getLanguageRecognizerPool()
    {
        // Each getter returns the pool built in the constructor, the same instance on every call.
        return languageDetectionPool;
    }

    public TokenizerPool getRuntimeTokenizerPool()
    {
        return runtimePool;
    }

  
    /**
     * tells the TokenizerManager to get the most current tokenizer properties 
     * for this collection (cid, collectionId)
     * 
     * @param cid string collection id
     */
    public void refreshCollection(String cid)
    {
        // Only these two registries are cleared, so their next getConfig for cid calls
        // createConfig again; the language detection registry keeps any config it already built
        // for cid.
        indexingRegistry.refresh(cid);
        runtimeRegistry.refresh(cid);
    }

}
