package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.common.Message;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;

public class NoLemmaRangeTermEnum extends NoLemmaTermEnum {
	private static final String copyright =
		"Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Inc. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with Acme Inc.";

	public NoLemmaRangeTermEnum(FilteredTermEnum enumerator) throws IOException {
		super(enumerator);
	}

	/**
	 * Same as the parent loop, but capped by the range expansion limit. When the limit is reached
	 * and the wrapped enumeration still has terms, the query fails instead of being silently
	 * truncated.
	 */
	@Override
	public boolean next() throws IOException {

		// Iterate through the terms
		// Skip over terms that match the pattern, but aren't the top level word
		while(	this.count < LinguisticQueryParser.getRangeQueryExpansionLimit()
 				&& this.enumerator.next()) {
			Term term = this.enumerator.term();
			if (termCompare(term)) {
				this.count++;
				return true;
			}
		}
		// If we got here, either we ran out of values or we got more values than allowed
		if(count == LinguisticQueryParser.getRangeQueryExpansionLimit() && this.enumerator.next()){
			// got too many
			Message msg = new Message("P9045E.RANGE_CARD_EXCEEDED_TERM_EXPANSIONS",
										LinguisticQueryParser.getRangeQueryExpansionLimit());
			throw new ClausesCountExceededTermsException(msg);
		}
		return false;
	}

}
