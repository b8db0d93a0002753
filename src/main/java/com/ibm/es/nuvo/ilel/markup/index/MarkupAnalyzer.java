package com.ibm.es.nuvo.ilel.markup.index;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.index.Payload;
import org.apache.lucene.util.AttributeSource.State;

/**
 * The abstract base class for any Lucene analyzer that indexes XML markup tags and attributes for structure queries.
 * Stored token states are replayed for their internal fields.
 *
 */
public abstract class MarkupAnalyzer extends Analyzer {

	private String defaultField;
	private Analyzer analyzer = null;
	private HashMap<String, ArrayList<State>> tokens = null;
	private ArrayList<MarkupTagWriter> tagWriters = null;
	private ArrayList<MarkupAttributeWriter> attributeWriters = null;
	private HashSet<String> tokenFields = null;
	
	private static final String copyright = "Examplesoft Confidential OCO Source Materials \u00a9 Copyright Examplesoft Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Examplesoft Corp.";

	/**
	 * Create a markup analyzer based on a word analyzer.
	 * Token states have to be added in document order.
	 *  
	 * @param defaultField the default field name
	 * @param analyzer the analyzer for all other fields
	 */
	public MarkupAnalyzer(String defaultField, Analyzer analyzer) {
		this.defaultField = defaultField;
		this.analyzer = analyzer;
		tokens = new HashMap<String, ArrayList<State>>();
		tagWriters = new ArrayList<MarkupTagWriter>();
		attributeWriters = new ArrayList<MarkupAttributeWriter>();
		tokenFields = new HashSet<String>();
	}

	/**
	 * Add a token state. Token states have to be added in document order.
	 * @param token the token state
	 * @param field the internal field name
	 */
	public void addTokenState(State token, String field) {
		// Each internal field keeps its own list, so document order must hold per field; replay
		// follows the order of the add calls.
		ArrayList<State> tokenList = tokens.get(field);
		if (tokenList == null) {
			tokenList = new ArrayList<State>();
			tokenList.add(token);
			tokens.put(field, tokenList);
		} else {
			tokenList.add(token);
		}
		// Recording the field here makes tokenStream replay stored states for it instead of using
		// the word analyzer.
		tokenFields.add(field);
	}

	/**
	 * Add a new tag with payload to the analyzer.
	 * @param writer the new tag
	 */
	protected void addTag(MarkupTagWriter writer) {
		tagWriters.add(writer);
	}

	/**
	 * Add a new attribute with payload to the analyzer.
	 * @param writer the new attribute
	 */
	public void addAttribute(MarkupAttributeWriter writer) {
		attributeWriters.add(writer);
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// Stored token fields are checked first, so a field with stored states is replayed even if
		// its name matches the tag or attribute field.
		if (tokenFields.contains(fieldName)) {
			return new TextTokenStream(fieldName);
		}
		// Tag and attribute fields are named by prefixing the default field, for example
		// "_xmltags" + "body" gives "_xmltagsbody".
		if (fieldName.equals("_xmltags" + defaultField)) {
			return getTokenStream(tagWriters);
		} else if (fieldName.equals("_xmlatts" + defaultField)) {
			return new TagTokenStream(attributeWriters);
		} else {
			// A field that is not handled here and has no reader gets no stream at all.
			if (reader == null)
				return null;
			return analyzer.tokenStream(fieldName, reader);
		}
	}
	
	/**
	 * Return a token stream for the list of tag writers. Add payloads for XML tags to the stream.
	 * @param writers the list of tag writers
	 * @return the token stream
	 */
	abstract protected TagTokenStream getTokenStream(ArrayList<MarkupTagWriter> writers);

	/**
	 * Check whether there are any tags stored in the indexer.
	 */
	protected boolean hasTags() {
		return !tagWriters.isEmpty();
	}

	/**
	 * Check whether there are any attributes stored in the indexer.
	 */
	public boolean hasAttributes() {
		return !attributeWriters.isEmpty();
	}
	
	/**
	 * Return the set of token fields.
	 * @return the token fields
	 */
	public Set<String> getTokenFields() {
		return tokenFields;
	}
	
	/**
	 * Token stream that returns token states.
	 */
	private class TextTokenStream extends TokenStream {
		
		ArrayList<State> textTokens;
		Iterator<State> iterator;
		boolean nullIterator;
		
		public TextTokenStream(String field) {
			// A field with no stored states yields an empty stream rather than failing.
			textTokens = tokens.get(field);
			
			if (textTokens == null) {
				nullIterator = true;
				return;
			}
			iterator = textTokens.listIterator();
			nullIterator = false;
			// These attributes must be registered before restoreState, so the captured states have
			// matching attributes to copy into.
			addAttribute(CharTermAttribute.class);
			addAttribute(PayloadAttribute.class);
			addAttribute(PositionIncrementAttribute.class);
			addAttribute(OffsetAttribute.class);
			addAttribute(TypeAttribute.class);
			addAttribute(FlagsAttribute.class);
		}

		@Override
		public boolean incrementToken() throws IOException {
			if (nullIterator)
				return false;
			if (iterator.hasNext()) {
				// restoreState overwrites all attributes, including position increment and
				// payload, with the captured values.
				this.restoreState(iterator.next());
				return true;
			}
			return false;
		}
	}

	protected class TagTokenStream extends TokenStream {

		Iterator<? extends MarkupTagWriter> iterator;

		protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		protected final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
		protected final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
 		protected final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
		/**
		 * Starting at -1 means a first tag at start 0 gets increment 1; for example starts 0, 0, 3
		 * give increments 1, 0, 3.
		 */
		int prevStart = -1;
		
		public TagTokenStream(ArrayList<? extends MarkupTagWriter> writersList) {
			iterator = writersList.listIterator();
		}

		@Override
		public boolean incrementToken() throws IOException {
			if (iterator.hasNext()) {
				MarkupTagWriter writer = iterator.next();
				nextToken(writer);
				payloadAtt.setPayload(new Payload(writer.getPayload()));
				
				// Writers must be added in non-decreasing start order, or the increment goes
				// negative and an IOException is raised.
				int increment = writer.getStart() - prevStart;
				if (increment<0)
					throw new IOException("Increment must be non-negative, illegal value " + increment); 
				posIncrAtt.setPositionIncrement(increment);
				prevStart = writer.getStart();
				
				return true;
			}
			return false;
		}

		protected void nextToken(MarkupTagWriter writer) {
			// Attributes are cleared so values from the previous tag do not carry over to this
			// token.
			super.clearAttributes();
			String name = writer.getName();
			termAtt.copyBuffer(name.toCharArray(), 0, name.length());
			// Tag tokens carry no character offsets, so both offsets are set to 0.
			offsetAtt.setOffset(0, 0);
		}
	}

}
