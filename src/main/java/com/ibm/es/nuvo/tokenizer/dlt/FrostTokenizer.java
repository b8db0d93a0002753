/*
 * Builds shared dictionary data once, then for each document picks a language and runs the lexical
 * analyzer. The analyzer streams its tokens into a FieldAggregatorHandler bound to the caller's
 * ResultHandler. configure must run before process, because it creates both analyzers. A
 * "language" field is added to the result before any token.
 */
package com.ibm.es.nuvo.tokenizer.dlt;

import com.ibm.dltj.CapMatrix;
import com.ibm.dltj.DLTException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.tokenizer.AbstractTokenizer;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;

import java.util.Properties;

/**
 * Frost DLTJ tokenizer.
 */
public class FrostTokenizer extends AbstractTokenizer {

	/**
	 * Location of the Frost data.
	 */
	public static final String PARAM_DATA = "whitney.tokenizer.frost.data";
	
	/**
	 * File name of the customized break iterator. Null disables the customized break iterator.
	 */
	public static final String PARAM_BREAKITERATOR = "whitney.tokenizer.frost.breakiterator";
	
	/**
	 * DLT CapMatrix - the basic API for the Frost executive.
	 */
	static volatile CapMatrix capMatrix;
	
	/**
	 * Guards the one-time creation of capMatrix. Together with the volatile field, the double
	 * check builds it at most once, and the data location from the first successful configure is
	 * reused by all later instances.
	 */
	private static final Object initLock = new Object();

	private LanguageAnalyzer langAnalyzer;
	
	private LexicalAnalyzer lexAnalyzer;
	
	/**
	 * Reused for every document; startDocument rebinds it before each parse.
	 */
	private FieldAggregatorHandler handler = new FieldAggregatorHandler();
	
	/**
	 * Passed as the dictionary cache size; at 0 LexicalAnalyzer skips its deactivateFuzzy step.
	 */
	private int cacheSize = 0; 

	/**
	 * Detection reads at most this many leading characters: a 10000-character text is examined
	 * over 0..3500, while a 200-character text is examined whole.
	 */
	private int maxTextSizeToExamine = 3500;
	
	/**
	 * Initialize the Frost core.
	 */
	private static final void init(String frostData) throws DLTException {
		if (capMatrix == null) {
			synchronized (initLock) {
				if (capMatrix == null) {
					capMatrix = new CapMatrix(frostData);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void configure(Properties params) throws TokenizerException {
		if (params == null) {
			throw new NullPointerException();
		}
		
		String frostData = params.getProperty(PARAM_DATA);
		String breakIteratorFile = params.getProperty(PARAM_BREAKITERATOR);

		try {
			init(frostData);
			langAnalyzer = new LanguageAnalyzer(capMatrix);
			lexAnalyzer = new LexicalAnalyzer(capMatrix, breakIteratorFile, cacheSize);
		} catch(DLTException e) {
			Message msg = new Message("P5997E.CANNOT_CREATE_FROST_TOKENIZER");
			throw new TokenizerException(msg, e);
		}
	}

	@Override
	public void process(ResultHandler resultHandler, TokenizerProcessInput tpi) throws TokenizerException {
		CharSequence textToAnalyze = tpi.getText();

		String defaultLanguage = tpi.getDefaultLanguage();
		String knownLanguage = tpi.getKnownLanguage();

		CharSequenceIterator iter = new CharSequenceIterator(textToAnalyze);

		// Prepare the tokenizer for the new document
		handler.startDocument(resultHandler, textToAnalyze, iter);

		try {
			// Precedence runs from a non-empty known language, to the detected one, to
			// defaultLanguage when detection gives null or x-unspecified, and finally to
			// x-unspecified if the result is still null or empty. For example, no known language,
			// a detection of x-unspecified and a default of "en" yield "en".
			String lang = knownLanguage;
			boolean isKnownLanguage = knownLanguage != null && knownLanguage.length() > 0;
			if (!isKnownLanguage) {
			    int readLen = textToAnalyze.length() > maxTextSizeToExamine ? maxTextSizeToExamine : textToAnalyze.length();
	            CharSequenceIterator testText = new CharSequenceIterator(textToAnalyze, 0, readLen);
				lang = langAnalyzer.detectLanguage(testText);
				if (lang == null || "x-unspecified".equalsIgnoreCase(lang)) {
					lang = defaultLanguage;
				}
			}
			if (lang == null || lang.length() == 0) {
				lang = "x-unspecified";
			}
			
			resultHandler.addField("language", lang);
			lexAnalyzer.processText(iter, handler, lang);
		} catch (DLTException e) {
			e.printStackTrace();
			throw new TokenizerException(new Message("P5998E.CANNOT_PROCESS_TEXT_FROST"), e);
		}
	}

	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
		return null;
	}
}
