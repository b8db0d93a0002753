/*
 * Emits one token that carries a term, a position increment and a byte payload, then ends. The
 * constructor builds a Token with all three. The first incrementToken call copies the term,
 * increment, offsets, payload and type into the stream's attributes and discards the token.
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
import org.apache.lucene.index.Payload;

/**
 * A token stream that returns a single token with a given position increment and
 * payload but no specific contents such as type etc.
 * 
 * The token contains only a single logical position
 */
public class SinglePayloadTokenStream extends TokenStream {

	
	private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
	
	/**
	 * Pending token; null after it is emitted, which ends the stream.
	 */
	private Token onlyToken;
	
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
	private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
	private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);
	
	
	/**
	 * The number is the position increment, so 1 puts the token right after the previous one and 0
	 * stacks it on the same position.
	 */
	public SinglePayloadTokenStream(final String value,final int number,final byte[] payload) {
		onlyToken = new Token(value, 0, 0);
		onlyToken.setPositionIncrement(number);
		// The bytes are wrapped in a Payload, which the payload attribute later carries with this
		// token's position.
		onlyToken.setPayload(new Payload(payload));
		
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		if (onlyToken==null) {
			return false;
		} else {
			termAtt.copyBuffer(onlyToken.buffer(), 0, onlyToken.length());
			termAtt.setLength(onlyToken.length());
			posIncrAtt.setPositionIncrement(onlyToken.getPositionIncrement());
			// Offsets run from 0 to the term length, e.g. 0 to 4 for "date", whatever the source
			// text.
			offsetAttribute.setOffset(0,onlyToken.termLength());
			payloadAtt.setPayload(onlyToken.getPayload());
			typeAtt.setType(onlyToken.type());
			// After this, every later call returns false.
			onlyToken = null;
			return true;
		}
	}
}
