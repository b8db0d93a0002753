package com.ibm.es.nuvo.tokenizer;

/**
 * Factory class for creating the Tokenizer Pool object.
 *
 */
public interface TokenizerPoolFactory {

	/**
	 * Each call returns a pool from the factory implementation.
	 */
	public TokenizerPool createPool();
}
