package com.ibm.es.nuvo.tokenizer.uima;

/**
 * this is a base interface for all iterators for all the tokens in a CAS.
 * The classes that implement this have a next method, after which
 * the get* methods are called. 
 */
interface CASIterator 
{	
	/**
	 * get the next token from the index
	 * @return true if there is another token.
	 */
	public boolean next();
	
	/**
	 * get the beginning of the next token in the stream. This
	 * will return the position in the stream for the first
	 * character of the token.
	 * @return the begin position of the current token
	 */
	public int getBegin();
	
	/**
	 * get the end in the stream for the current token.
	 * @return the end position of the current token
	 */
	public int getEnd();
}
