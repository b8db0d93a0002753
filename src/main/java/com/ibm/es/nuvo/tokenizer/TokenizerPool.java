package com.ibm.es.nuvo.tokenizer;

/**
 * This class represents a pool that manages a set of instances
 * of Tokenizers.  These instances are thread safe but not 
 * Tokenizer safe.
 *
 */
public interface TokenizerPool {
	
	
	/**
	 * Obtains a pooled instance of a tokenizer.  If no tokenizer for the language is available
	 * right now, an attempt will be made to create it.  If the creation is not possible, the
	 * pool will wait until another tokenizer instance for the same language is released.
	 * @param lang The language for the tokenizer
	 * @return The tokenizer instance
	 * @throws TokenizerException If the tokenizer could not be obtained.
	 */
	public Tokenizer acquire( String lang ) throws TokenizerException;
	
	/**
	 * Returns the tokenizer back to the pool. If it is safe to return.
	 * @param tokenizer The tokenizer to return
	 */
	public void release( Tokenizer tokenizer );
	
	
	/**
	 * Clears all pooled objects.
	 * This may be helpful for cleaning up resources quickly.
	 */
	public void clear();
	
	/**
	 * Gets the total number of actively used Tokenizers
	 * @return Total number of active tokenizers
	 */
	public int getNumberOfActive();
	
	/**
	 * Gets the number of actively used but specified for a language
	 * @return Number of active tokenizers for the language
	 */
	public int getNumberOfActive(String lang) throws TokenizerException;
	
	/**
	 * Gets the total number of idle Tokenizers
	 * @return Total number of idle tokenizers
	 */
	public int getNumberOfIdle();
	
	/**
	 * Gets the number of idle tokenizers for a language
	 * @return Number of idle tokenizers for the language
	 */
	public int getNumberOfIdle(String lang) throws TokenizerException;
	
	
	
	
}
