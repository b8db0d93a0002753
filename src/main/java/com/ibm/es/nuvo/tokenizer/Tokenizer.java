package com.ibm.es.nuvo.tokenizer;

import java.util.Properties;

/**
 * Interface for a tokenizer. The implementation of this class
 * should have a new instance created for each language that
 * it will be used for.  This supports thread contexts since
 * a tokenizer is generally not thread safe.  Each tokenizer
 * is responsible for a specific lexicon (dictionary?) as well.
 */
public interface Tokenizer {

	
	/**
	 * Sets the configuration for the tokenizer.
	 * @param config The configuration properties
	 */
	void configure( Properties config ) throws TokenizerException;
	
	/**
	 * Tokenizes the text held by the given input.
	 * @param nrh The class to inform when tokens are found
	 * @param input The text and languages to tokenize
	 */
	void process( ResultHandler nrh, TokenizerProcessInput input ) throws TokenizerException;
	
	/**
	 * Overload that takes the text and languages directly instead of a TokenizerProcessInput, and
	 * reports through a NormalizedResultHandler.
	 */
	void process(NormalizedResultHandler nrh, CharSequence text, String knownLanguage, String defaultLanguage) throws TokenizerException;

	/**
	 * Attempts to identify the language of the passed in text.  If successful, the iso code
	 * for that language will be returned, otherwise a null will be returned.
	 * @param text
	 * @param expectedLangs An array of iso code for the languages expected.  Supplying 
	 * this array is optional.
	 * @param unknownLang If unable to identify the language, this language is returned.  This
	 * parameter is optional in which case null may be returned.
	 */
	public String identifyLanguage(String text, String[] expectedLangs, String unknownLang);

	
	
}
