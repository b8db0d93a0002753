/*
 * Splits input text into tokens with Lucene's StandardTokenizer and reports each span to a
 * ResultHandler, inserting whitespace tokens for gaps so reported spans abut. Text flows from
 * TokenizerProcessInput through a CharSequenceReader into Lucene; only offsets come back, and
 * token text is rebuilt from the original sequence. Configuration is ignored and language
 * identification yields null.
 */
package com.ibm.es.nuvo.tokenizer.std;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.tokenizer.AbstractTokenizer;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenTooLongException;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.Version;

/**
 * <code>StdTokenizer</code> uses <code>StandardTokenizer</code> from Lucene 3.
 * 
 * Does not perform language identification. Does not filter any tokens (no stop words in this component).
 *      
 */
public class StdTokenizer extends AbstractTokenizer {

	private static final String copyright = "Acme Confidential OCO Source Materials \u00A9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd."; //$NON-NLS-1$

	private static final Logger s_logger = Logger.getLogger(StdTokenizer.class.getName());

	/*
	 * @see com.ibm.es.nuvo.tokenizer.AbstractTokenizer#configure(java.util.Properties)
	 */
	@Override
	public void configure(Properties params) {
		// No parameters are read; the tokenizer has no settings.
		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.es.nuvo.tokenizer.AbstractTokenizer#process(com.ibm.es.nuvo.tokenizer.ResultHandler,
	 * com.ibm.es.nuvo.tokenizer.TokenizerProcessInput)
	 */
	@Override
	public void process(ResultHandler handler, TokenizerProcessInput tpi) throws TokenizerException {

		CharSequence sequence = tpi.getText();
		// A fresh tokenizer per call, so no state carries over between inputs.
		StandardTokenizer tokenizer = new StandardTokenizer(Version.LUCENE_30, new CharSequenceReader(sequence));
		// Only offsets are read; token text is cut from the sequence by those offsets.
		OffsetAttribute token = tokenizer.addAttribute(OffsetAttribute.class);

		// End of the last reported span; starting at 0 makes any gap before the first token
		// reported too.
		int previousEnd = 0;
		try {
			while (tokenizer.incrementToken()) {
				int start = token.startOffset();
				int end = token.endOffset();
				// E.g. tokens at 0-1 and 3-4 produce a whitespace span 1-3 before the second
				// token; text after the last token's end produces no span.
				if (previousEnd < start) {
					handler.addToken(TToken.newWhitespace(), previousEnd, start);
				}
				previousEnd = end;
				handler.addToken(TToken.newToken(sequence, start, end, TToken.Type.ORIGINAL), start, end);
			}
		} catch (IOException e) {
			// Read failures surface as a TokenizerException carrying this message key.
			throw new TokenizerException(new Message("P5999E.CANNOT_PROCESS_TEXT_STD"), e);
		} catch (TokenTooLongException e) {
			// The exception is logged and not rethrown, so processing stops and tokens after that
			// point are not reported.
			s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
		}
	}

	/*
	 * @see
	 * com.ibm.es.nuvo.tokenizer.AbstractTokenizer#identifyLanguage(java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
		// Null means no language was identified.
		return null;
	}
}
