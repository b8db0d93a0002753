package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import java.util.EnumSet;

/**
 * <P>Config specification for {@link NgramTokenizer}</P>
 *
 */
public class NgramTokenizerConfig {
    private static final String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Labs 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Labs";

    /**
     * Default gram length
     */
    public static final int DEFAULT_GRAM = 2;

    /**
     * Default character categories to consider for n-gram generation
     */
    public static final EnumSet<CharCategory> DEFAULT_NGRAM_CATEGORIES = EnumSet.of(CharCategory.NUMBER, CharCategory.OTHER);
    
    /**
     * Default character categories for which whitespace is ignored in n-gram generation
     */
    public static final EnumSet<CharCategory> DEFAULT_IGNORE_WHITESPACE_CATEGORIES = EnumSet.of(CharCategory.NUMBER, CharCategory.OTHER);
    
    /**
     * Default boundary character, used by the n-gram generator at word boundaries
     */
    public static final char DEFAULT_BOUNDARY_CHAR = ' ';
    
    /**
     * Default setting for ignoring punctuation
     */
    public static final boolean DEFAULT_IGNORE_PUNCTUATION = false;
    
    /**
     * Default setting for ignoring sentence breakers
     */
    public static final boolean DEFAULT_IGNORE_SENTENCE_BREAKERS = false;
        
    /**
     * Default for no runtime wildcard processing
     */
    public static final RuntimeConfig DEFAULT_RUNTIME_CONFIG = null;
    
    /**
     * Default single wildcard character
     */
    public static final char DEFAULT_SINGLE_WILDCARD = '?';

    /**
     * Default multi-wildcard character
     */
    public static final char DEFAULT_MULTI_WILDCARD = '*';

    /**
     * <p>For specifying runtime configuration elements</p>
     *
     */
    public static class RuntimeConfig {
        /**
         * Index 0 holds the single wildcard and index 1 the multi-wildcard.
         */
        private char[] wildcards = new char[2]; 
        /**
         * Sets the {@link #DEFAULT_SINGLE_WILDCARD} and {@link #DEFAULT_MULTI_WILDCARD} respectively
         */
        public RuntimeConfig() {
            wildcards[0] = DEFAULT_SINGLE_WILDCARD;
            wildcards[1] = DEFAULT_MULTI_WILDCARD;
        }       
        /**
         * Custom config
         * @param singleWildcard
         * @param multiWildcard
         */ 
        public RuntimeConfig(char singleWildcard, char multiWildcard) {
            wildcards[0] = singleWildcard;
            wildcards[1] = multiWildcard;
        }       
        public char getSingleWildcard() {
            return wildcards[0];
        }
        public char getMultiWildcard() {
            return wildcards[1];
        }
        @Override
        public boolean equals(Object o) {
            if ((o != null) && (o instanceof RuntimeConfig)) {
                RuntimeConfig other = (RuntimeConfig) o;
                return (wildcards[0] == other.wildcards[0]) && (wildcards[1] == other.wildcards[1]);
            }
            return false;
        }
        @Override
        public int hashCode() {
            // Consistent with equals, which compares the same two characters.
            return Character.valueOf(wildcards[0]).hashCode() + Character.valueOf(wildcards[1]).hashCode();
        }
        @Override
        public String toString() {
            return "(" + wildcards[0] + "," + wildcards[1] + ")";
        }        
    }
        
    /**
     * <p>Character categories used by the tokenizer configuration.</p> 
     * 
     */
    public static enum CharCategory {
        /**
         * Alphabetic characters
         */
        ALPHABET,
        /**
         * Numeric characters
         */
        NUMBER,
        /**
         * Any other characters
         */
        OTHER
    }

    private int gram;
    private EnumSet<CharCategory> ngramCategories;
    private EnumSet<CharCategory> ignoreWhitespaceCategories;
    private boolean ignorePunctuation;
    private boolean ignoreSentenceBreakers;
    private char boundaryChar;
    private RuntimeConfig runtimeConfig;        
        
    /**
     * Constructs a configuration using default values.
     */
    public NgramTokenizerConfig() {
        this(null);
    }

    /**
     * Constructs a configuration copying the given one, or using default values if it is null.
     * @param defaultConfig Defaults, can be null
     */
    public NgramTokenizerConfig(NgramTokenizerConfig defaultConfig) {
        if (defaultConfig != null) {
            gram = defaultConfig.getGram();
            // The category sets and runtime config are shared with the source config, not cloned,
            // so changing a set through one config changes the other.
            ngramCategories = defaultConfig.getNgramCategories();
            ignoreWhitespaceCategories = defaultConfig.getIgnoreWhitespaceCategories();
            boundaryChar = defaultConfig.getBoundaryChar();
            ignorePunctuation = defaultConfig.isIgnorePunctuation();
            ignoreSentenceBreakers = defaultConfig.isIgnoreSentenceBreakers();
            runtimeConfig = defaultConfig.getRuntimeConfig();
        } else {
            gram = DEFAULT_GRAM;
            // The defaults are cloned so setters and changes through the getters never alter the
            // shared constants.
            ngramCategories = DEFAULT_NGRAM_CATEGORIES.clone();
            ignoreWhitespaceCategories = DEFAULT_IGNORE_WHITESPACE_CATEGORIES.clone();
            boundaryChar = DEFAULT_BOUNDARY_CHAR;
            ignorePunctuation = DEFAULT_IGNORE_PUNCTUATION;
            ignoreSentenceBreakers = DEFAULT_IGNORE_SENTENCE_BREAKERS;
            runtimeConfig = DEFAULT_RUNTIME_CONFIG;
        }
    }
    
    /**
     * @return Ngrammer boundary char
     * @see {@link #DEFAULT_BOUNDARY_CHAR}
     */
    public char getBoundaryChar() {
        return boundaryChar;
    }
    /**
     * @param boundaryChar Ngrammer boundary char
     * @see {@link #DEFAULT_BOUNDARY_CHAR}
     */
    public void setBoundaryChar(char boundaryChar) {
        this.boundaryChar = boundaryChar;
    }

    /**
     * Get gram
     * @return gram
     * @see {@link #DEFAULT_GRAM}
     */
    public int getGram() {
        return gram;
    }

    /**
     * Set gram
     * @param gram gram
     * @see {@link #DEFAULT_GRAM}
     */
    public void setGram(int gram) {
        this.gram = gram;
    }

    /**
     * Null means no runtime wildcard support
     * @return wildcard config
     */
    public RuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }
    
    /**
     * Character categories for which whitespace is ignored between n-gram letters
     * @see {@link #DEFAULT_IGNORE_WHITESPACE_CATEGORIES}
     */
    public EnumSet<CharCategory> getIgnoreWhitespaceCategories() {
        return ignoreWhitespaceCategories;
    }
    
    /**
     * <p>Character categories for which whitespace is ignored between n-gram letters</p>
     * 
     * @see {@link #DEFAULT_IGNORE_WHITESPACE_CATEGORIES}
     */
    public void setIgnoreWhitespaceCategories(EnumSet<CharCategory> ignoreWhitespaceCategories) {
        this.ignoreWhitespaceCategories = ignoreWhitespaceCategories;
    }

    /**
     * <p>Character categories to consider for n-gram generation</p>
     * 
     * @see {@link #DEFAULT_NGRAM_CATEGORIES}
     */
    public EnumSet<CharCategory> getNgramCategories() {
        return ngramCategories;
    }

    /**
     * <p>Character categories to consider for n-gram generation</p>
     * 
     * @see {@link #DEFAULT_NGRAM_CATEGORIES}
     * @param ngramCategories categories to n-gram
     */
    public void setNgramCategories(EnumSet<CharCategory> ngramCategories) {
        this.ngramCategories = ngramCategories;
    }
    
    /**
     * Set to null to disable runtime wildcard processing.
     *
     * @param runtimeConfig null is default
     */
    public void setRuntimeConfig(RuntimeConfig runtimeConfig) {
        this.runtimeConfig = runtimeConfig;
    }

    /**
     * @return ignorePunctuation, true if the tokenizer ignores punctuation (default is false)
     */
    public boolean isIgnorePunctuation() {
        return ignorePunctuation;
    }

    /**
     * @param ignorePunctuation true if the tokenizer ignores punctuation (default is false)
     */
    public void setIgnorePunctuation(boolean ignorePunctuation) {
        this.ignorePunctuation = ignorePunctuation;
    }

    /**
     * @return ignoreSentenceBreakers, true if the tokenizer ignores sentence breakers (default is false)
     */
    public boolean isIgnoreSentenceBreakers() {
        return ignoreSentenceBreakers;
    }

    /**
     * @param ignoreSentenceBreakers true if the tokenizer ignores sentence breakers (default is false)
     * @see #isIgnoreSentenceBreakers()
     */
    public void setIgnoreSentenceBreakers(boolean ignoreSentenceBreakers) {
        this.ignoreSentenceBreakers = ignoreSentenceBreakers;
    }

    @Override
    public boolean equals(Object o) {
        if ((o != null) && (o instanceof NgramTokenizerConfig)) {
            NgramTokenizerConfig other = (NgramTokenizerConfig) o;
            // ignorePunctuation and ignoreSentenceBreakers are compared along with the other settings.
            boolean ret = (gram == other.gram) && ngramCategories.equals(other.ngramCategories) 
                && ignoreWhitespaceCategories.equals(other.ignoreWhitespaceCategories)
                && (boundaryChar == other.boundaryChar)
                && (ignorePunctuation == other.ignorePunctuation)
                && (ignoreSentenceBreakers == other.ignoreSentenceBreakers);
            if (ret) {
                return (runtimeConfig == null) ? other.runtimeConfig == null : runtimeConfig.equals(other.runtimeConfig);
            }
            return ret;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Integer.valueOf(gram).hashCode() 
            + ngramCategories.hashCode()
            + ignoreWhitespaceCategories.hashCode()
            + Character.valueOf(boundaryChar).hashCode()
            + Boolean.valueOf(ignorePunctuation).hashCode()
            + 31 * Boolean.valueOf(ignoreSentenceBreakers).hashCode()
            + ((runtimeConfig != null) ? runtimeConfig.hashCode() : 0)
        ;
    }
    
    @Override
    public String toString() {
        return "Gram=" + gram + ", NgramCategories=" + ngramCategories + ", IgnoreWhitespaceCategories=" + ignoreWhitespaceCategories + ", BoundaryChar=" + boundaryChar + ", RuntimeConfig=" + runtimeConfig;
    }
}
