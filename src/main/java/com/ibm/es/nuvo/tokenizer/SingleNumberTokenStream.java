/*
 * Emits one token built from a string and a position increment, then ends. The constructor fills a
 * Token with the term. The first incrementToken call copies its term, increment, offsets, payload
 * and type into the stream's attributes, then drops the token.
 */
package com.ibm.es.nuvo.tokenizer;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * A token stream that returns a single token with a given position increment
 * but no specific contents such as payload, type etc. The token contains only a
 * single logical position
 */
public class SingleNumberTokenStream extends TokenStream {

	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";

	/**
	 * Holds the pending token; it becomes null once emitted, so the stream yields at most one
	 * token.
	 */
	private Token onlyToken;

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
	private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);

	/**
	 * The number becomes the position increment, so 5 places this token five positions after the
	 * previous one; the Token's start and end offsets start as 0.
	 */
	public SingleNumberTokenStream(final String value, final int number) {
		onlyToken = new Token(value, 0, 0);
		onlyToken.setPositionIncrement(number);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (onlyToken == null) {
			return false;
		} else {
			termAtt.copyBuffer(onlyToken.buffer(), 0, onlyToken.length());
			termAtt.setLength(onlyToken.length());
			posIncrAtt.setPositionIncrement(onlyToken.getPositionIncrement());
			// The end offset is the term length, so a value "abc" reports offsets 0 to 3, whatever
			// the source text.
			offsetAttribute.setOffset(0, onlyToken.termLength());
			payloadAtt.setPayload(onlyToken.getPayload());
			typeAtt.setType(onlyToken.type());
			// Clearing the token makes every later call return false.
			onlyToken = null;
			return true;
		}
	}
}
