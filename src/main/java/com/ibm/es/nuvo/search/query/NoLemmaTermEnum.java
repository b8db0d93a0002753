package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.common.Message;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;

/**
 * An implementation of FilteredTermEnum for Linguistic Fuzzy and Wildcard queries.
 * This implementation excludes lemmas from the enumeration.
 */
public class NoLemmaTermEnum extends FilteredTermEnum {
	private static final String copyright = 
		"Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Inc. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with Acme Inc.";

    /** the wrapped enumeration */
	protected FilteredTermEnum enumerator;
	/** the current count of terms in this enum */
	protected int count;

	/**
	 * count starts at 1 because the wrapped enumeration is already on its first term, which counts
	 * toward the limit.
	 */
	public NoLemmaTermEnum(FilteredTermEnum enumerator) throws IOException {
		this.enumerator = enumerator;
		this.count = 1;
		// If the first term isn't acceptable, move onto one that is
		if (!this.termCompare(this.term()))
			this.next();
	}

	@Override
	public boolean next() throws IOException {

		// Iterate through the terms
		// Skip over terms that match the pattern, but aren't the top level word
		while(	count < LinguisticQueryParser.getQueryExpansionLimit()
				&& this.enumerator.next()){
			Term term = this.enumerator.term();
			if (termCompare(term)) {
				count++;
				return true;
			}
		}
		// If we got here, either we ran out of values or we got more values than allowed
		if(count == LinguisticQueryParser.getQueryExpansionLimit() && this.enumerator.next()){
			// got too many
			Message msg = new Message("P9002E.WILD_CARD_EXCEEDED_TERM_EXPANSIONS",
										LinguisticQueryParser.getQueryExpansionLimit());
			throw new ClausesCountExceededTermsException(msg);
		}
		return false;
	}

	@Override
	public Term term() {
		return enumerator.term();
	}

	@Override
	public int docFreq() {
		return enumerator.docFreq();
	}

	@Override
	public void close() throws IOException {
		enumerator.close();
	}
	
	/**
	 * Test to see if a term is acceptable or not.
	 * 
	 * @param term the term
	 * @return true iff the term is a top-level term
	 */
	protected boolean termCompare(Term term) {
		if (term != null) {
			String text = term.text();
			if (text != null && text.length() > 0) {
				return text.charAt(text.length()-1) != 1;
			} else {
				return false;
			}
		}
		else
			return false;
	}

	@Override
	public float difference() {
		return enumerator.difference();
	}

	/**
	 * Reports the end of the enumeration once the expansion limit is reached, even if the wrapped
	 * enumeration has more terms.
	 */
	protected boolean endEnum() {
		if (count >= LinguisticQueryParser.getQueryExpansionLimit())
			return true;
		else
			return false;
	}
}
