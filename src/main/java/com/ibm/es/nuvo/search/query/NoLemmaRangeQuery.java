/*
 * Term range query whose matching terms pass through NoLemmaRangeTermEnum, which skips the terms
 * NoLemmaTermEnum rejects. When more terms remain after LinguisticQueryParser's range expansion
 * limit is reached, it throws ClausesCountExceededTermsException with the range message rather
 * than the wildcard one.
 */
package com.ibm.es.nuvo.search.query;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.TermRangeQuery;

public class NoLemmaRangeQuery extends TermRangeQuery {
	
	private static final String copyright =
		"Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Inc. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with Acme Inc.";


	private static final long serialVersionUID = 1L;

	public NoLemmaRangeQuery(	String field, String lowerTerm, String upperTerm,
								boolean includeUpper, boolean includeLower) {
		super(field, lowerTerm, upperTerm, includeUpper, includeLower);
	}
	
	@Override
    protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
      // The bounds and their inclusive flags are applied by the superclass's enumerator before
      // this wrapper filters.
      return new NoLemmaRangeTermEnum(super.getEnum(reader));
    }
}
