package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;

/**
 * TokenizerUtilities is a Utility class to centralize common tokenizer methods
 *
 */
public class TokenizerUtilities {

	private static final String copyright = "Example Corp Confidential OCO Source Materials © Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Method to simply whitespace tokenize a text stream 
	 * @param textToTokenize
	 * @return The tokenized text stream as an array of String object tokens 
	 */
	public static String[] whiteSpaceTokenize(NormalizedStringBuffer buffer, String textToTokenize){
		if( null == textToTokenize ){
			return null;
		}
		if( null == buffer ){
			buffer = new NormalizedStringBufferType2();
		}
		// The buffer's previous contents are cleared, so a caller-supplied buffer is reused rather
		// than appended to.
		buffer.setLength(0);
		buffer.append(textToTokenize);
		String normalizedText = buffer.toString();
		// Splits on each single whitespace char, so consecutive spaces produce empty tokens and a
		// leading space gives an empty first token; trailing empty tokens are dropped by split.
		return normalizedText.split("\\s");
	}

	/**
	 * Method to simply whitespace tokenize a text stream 
	 * @param textToTokenize
	 * @return The tokenized text stream as an array of String object tokens 
	 */
	public static String[] whiteSpaceTokenize(String textToTokenize){
		return whiteSpaceTokenize(null, textToTokenize);
	}

}
