/*
 * Wildcard query that expands only through NoLemmaTermEnum, so terms with empty text or ending in
 * the character of code 1 never become clauses. It also throws ClausesCountExceededTermsException
 * when the expansion goes past the query expansion limit.
 */
package com.ibm.es.nuvo.search.query;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Implementation of MultiTermQuery for wildcard matching without lemmatization.
 */
public class NoLemmaWildcardQuery extends WildcardQuery {
	private static final String copyright =
		"Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Inc. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with Acme Inc.";

	private static final long serialVersionUID = -5746600533291089980L;

	public NoLemmaWildcardQuery(Term term) {
		super(term);
		// With this rewrite method, rewriting gives a BooleanQuery with one scored clause per
		// accepted term, not a constant-score filter.
		super.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
	}

	@Override
	protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
		return new NoLemmaTermEnum(super.getEnum(reader));
	}

	@Override
	public void extractTerms(Set<Term> terms) {
		// Callers get the raw pattern term, not its expansions, and no index reader is needed to
		// get it.
		terms.add(this.term);
	}
}
