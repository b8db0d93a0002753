package com.ibm.es.nuvo.tokenizer;

/**
 * Operating modes to be passed into tokenizer's process method.  These flags can be ORed together
 * make bitwise AND with each flag to figure out if it is set. 
 */
public class TokenizerFlags {

	
	
	/**
	 *      Either FLAG_TEXTSEARCH or FLAG_FIELDSEARCH
	 */
	public static final int FLAG_TEXTSEARCH		= 0x0001;
	
	/**
	 *      Either FLAG_TEXTSEARCH or FLAG_FIELDSEARCH
	 */
	public static final int FLAG_FIELDSEARCH	= 0x0002;
	
	/**
	 * No lemmas are being requested.  This will only tokenize and
	 * return the original.  Lemmas will be omitted.  This flag is used
	 * when processing query strings since lemmas won't be needed for those
	 */
	public static final int FLAG_NO_LEMMA		= 0x0004;
}
