package com.ibm.es.nuvo.ilel.markup.index;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;

/**
 * The attribute analyzer just indexes token values for attributes.
 * Optionally, it lower cases them. Does not do any kind of fancy parsing.
 *
 */
public class AttributeAnalyzer extends Analyzer {

	private boolean toLowerCase;
	
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";
	
	/**
	 * Constructor
	 * @param toLowerCase if true, the values will be lower cased
	 */
	public AttributeAnalyzer(boolean toLowerCase) {
		this.toLowerCase = toLowerCase;
	}
	
	/**
	 * Creates a token stream for attribute values, which are the same thing as words - no special treatment.
	 */
	@Override
	public TokenStream tokenStream(String field, Reader reader) {
		// Tokens are split on whitespace only, so punctuation stays attached to the value and no
		// stop words are removed.
		TokenStream stream = new WhitespaceTokenizer(reader);
		// Lower casing is applied after tokenizing, so each whitespace-separated token is lower
		// cased as a whole.
		if (toLowerCase)
			stream = new LowerCaseFilter(stream);
		return stream;
	}
}
