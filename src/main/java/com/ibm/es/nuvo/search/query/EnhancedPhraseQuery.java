/*
 * Phrase query that holds an ordered list of ExtendedTermQuery terms with slop, auto-quote,
 * synonym, underscore-term and field-attached settings, and renders them in toString. The list
 * given to the constructor is stored as is, and getTerms returns that same object, so changes made
 * through either reference show in both.
 */
package com.ibm.es.nuvo.search.query;

import java.util.ArrayList;

import org.apache.lucene.search.Query;

public class EnhancedPhraseQuery extends Query {
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
    " Copyright Examplesoft Ltd. 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
    "GSA ADP Schedule Contract with Examplesoft Ltd.";
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	private ArrayList<ExtendedTermQuery> terms;
	private int slop;
	private boolean autoQuote;
    private boolean synonym;
    private String underScoreTerm;
	
    /**
     * if matched term/ExtendedTermQuery has field
     */
    private boolean attached = false;
	public String getUnderScoreTerm() {
		return underScoreTerm;
	}
	public void setUnderScoreTerm(String underScoreTerm) {
		this.underScoreTerm = underScoreTerm;
	}
	
    /**
	 * Constructor with a given list of ExtendedTermQuery.
	 * 
	 * @param terms list of ExtendedTermQuery
	 * @param attached whether the matched terms have a field
	 */
	public EnhancedPhraseQuery(ArrayList<ExtendedTermQuery> terms, boolean attached) {
		this.terms = terms;
		// A new phrase starts exact, with slop 0, and is marked auto-quoted until setSlop is
		// called.
		this.slop = 0;
		this.autoQuote = true;
        this.synonym = false;
        this.attached = attached;
	}

    public boolean isFieldAttached(){
        return this.attached;
    }
	
    public boolean isSynonym(){
        return this.synonym;
    }
    public void setSynonym(){
        this.synonym = true;
    }
    
	public boolean isAutoQuote() {
		return autoQuote;
	}

	public void setSlop(int slop) {
		this.slop = slop;
		// Any explicit slop, even 0, clears the auto-quote flag, so toString then drops the "(a)"
		// prefix.
		this.autoQuote = false;
	}
	
	public int getSlop() {
		return this.slop;
	}
	
	public ArrayList<ExtendedTermQuery> getTerms() {
		return terms;
	}
	
	@Override
	public String toString(String defaultField) {
		// The default field is ignored, so the output never depends on it.
		return toString();
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (this.autoQuote) {
			buffer.append("(a)");
		}
		buffer.append("\"");
		for (int i=0; i<terms.size(); i++) {
			if (i > 0) {
				buffer.append(" ");
			}
			buffer.append(terms.get(i).toString());
		}
		buffer.append("\"");
		// For two terms and slop 2 the result is the two term strings, joined by a space, in
		// quotes and followed by ~2; slop 0 adds no suffix.
		if (slop != 0) {
			buffer.append('~');
			buffer.append(slop);
		}
		return buffer.toString();
	}
}
