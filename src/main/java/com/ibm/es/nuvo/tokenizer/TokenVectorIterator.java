package com.ibm.es.nuvo.tokenizer;

import org.apache.lucene.index.Payload;

/**
 * TokenVector is similar to a TermVector from Lucene.  The process of creating a TokenVector
 * involves running created tokens through the tokenizer filter chain which will update
 * certain data.  This interface iterates over the tokens of such a vector.
 *
 */
public interface TokenVectorIterator extends CharSequence {
	/**
	 * Use a predictable creation mode
	 */
	public static enum Mode { CREATE, INDEXER, SUMMARY, PRINT };
	
	
	/**
	 * Advances to the next token.
	 * @return True if has tokens to process, false if done
	 */
	public boolean next();
	
	/**
	 * Get a character in the current token being processed
	 * @param index The position in the current token
	 * @return The character at <index>
	 */
	public char charAt(int index);
	
	/**
	 * Retrieves the payload for the current token. Returns null if
	 * no payload is present.
	 * @return The current payload
	 */
	public Payload getPayload();
	
	
	/**
	 * Retrieves length of current token
	 * @return The length
	 */
	public int length();
	
	/**
	 * Retrieves the current token
	 * @return The token as a string
	 */
	public String toString();
	
	/**
	 * Retrieves the current token as a string before any normalization or
	 * stemming was done.
	 * @return The token as a string
	 */
	public String getCurrentTokenNonNormalized();
	
	
	/**
	 * Gets the type of the current token.
	 * @return The type of current token
	 */
	public TToken.Type getType();
	
	
	/**
	 * The position in the token stream which can be used for proximity
	 * searches.
	 * @return The position of the current token
	 */
	public int getPosition();
	
	/**
	 * The start offset of the current token.  Useful for highlighting.
	 * @return The start offset
	 */
	public int getStartOffset();

	/**
	 * The end offset of the current token.  Useful for highlighting.
	 * @return The end offset
	 */
	public int getEndOffset();
	
	
	/**
	 * The position of this token in the token stream relative
	 * to the previous token.
	 * @return The position increment.
	 */
	public int getTokenPositionIncrement();
	
	/**
	 * Allows sliding of an arbitrary number of tokens instead of only one at a time
	 * @param nTimes The number of times to slide
	 * @return The number ACTUALLY slid which may be less than the number specified if ran out of tokens
	 */
	public int skip( int nTimes );
	
}
