package com.ibm.es.nuvo.tokenizer;

import com.ibm.es.nuvo.common.InvalidArgumentException;
import com.ibm.es.nuvo.normalizer.LanguageNormalizer;
import com.ibm.es.nuvo.util.Base64;
import com.ibm.es.nuvo.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
Analyzer used after tokenization has already been done upstream. Fields that
need special handling get their token stream from specialTokenStream(); all
other fields get an empty token stream.
*/

public class PostTokenizeAnalyzer extends Analyzer {
	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Corp. 2006, 2012. "
			+ "  US Government Users Restricted Rights - Use, duplication"
			+ " or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	private static String s_className = PostTokenizeAnalyzer.class.getName();

	private static final Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Special fields get their own stream; every other field gets the shared empty stream, so
	 * nothing from the reader is indexed.
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		TokenStream t;

		if ((t = specialTokenStream(fieldName, reader)) != null) {
			return t;
		}

		return nullTokenStream;
	}

	/**
	 * Shared by all callers; it holds no per-call state and reports end of stream on the first
	 * call of either API.
	 */
	private static final TokenStream nullTokenStream = new TokenStream() {
		public Token next() throws IOException {
			return null;
		}

		public boolean incrementToken() throws IOException {
			return false;
		}
	};

	/**
	 * Returns a token stream for fields that need special handling, or null
	 * if the field has no special handling.
	 */
	public static TokenStream specialTokenStream(String fieldName, Reader reader) {

		// The whole reader is read into one string and split into one token per listed language; a
		// read failure yields null.
		if ("language".equals(fieldName)) {
			try {
				return new ListedTokenStream(LanguageNormalizer.list(StringUtils.readerToString(reader)));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else if (fieldName.equals("_binary_key")) {
			String value;

			try {
				value = StringUtils.readerToString(reader);
			} catch (IOException e) {
				e.printStackTrace();
				value = null;
			}

			if (value != null) {
				try {
					// The field text is decoded from Base64 and stored as the payload of a single
					// token named value at position 0.
					char[] base64 = value.toCharArray();
					byte[] binary = null;

					binary = Base64.decode(base64, base64.length);

					return (new SinglePayloadTokenStream("value", 0, binary));
				} catch (InvalidArgumentException e) {
					// Invalid Base64 is logged and yields null, which tokenStream turns into the
					// empty stream.
					s_logger.log(Level.SEVERE, e.getFormattedText(true));
					return null;
				}
			}
		}
		return null;
	}
}
