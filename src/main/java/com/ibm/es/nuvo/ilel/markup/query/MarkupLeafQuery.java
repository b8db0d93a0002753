/*
 * Adapts a span query to the markup calculation tree, paired with a companion Query. Matching,
 * field, width and weight come from the span query, while equality, hashing and
 * getBooleanQuery/getQuery use the companion. yieldCalculationTree collects spans, the minimum
 * document frequency of the terms, the printed form and the width into a MarkupLeafNode. Type
 * flags set once in the constructor choose how width is computed and how terms are extracted.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.MarkupLeafNode;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiPhraseQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiTermQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanWildcardPhraseQuery;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Weight;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * This class extends the Lucene Query class.
 * It wraps a SpanQuery and creates its Weight from that span query.
 * The width and the minimum document frequency of the wrapped query
 * are passed on to the leaf node of the Markup calculation tree.
 *
 */

public class MarkupLeafQuery extends Query implements MarkupQuery {

	/**
	 * Drives matching, width and weighting, while the companion query below is used only for
	 * equality, hashing and the two getters.
	 */
	SpanQuery spanQuery;
	Query query;

	private boolean isSpanMultiTermQuery;
	private boolean isSpanMultiPhraseQuery;
	private boolean isSpanWildcardPhraseQuery;
	/**
	 * Only set and read through its accessors; yieldCalculationTree does not pass it on.
	 */
	private boolean completeMatchRequired;
	
	private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	private static final long serialVersionUID = 1L;

	public MarkupLeafQuery(Query query, SpanQuery spanQuery) {
		super();
		this.spanQuery = spanQuery;
		this.query = query;
		// These checks run once, so the fields stay fixed for the life of the object even though
		// spanQuery is package-visible.
		isSpanMultiTermQuery = this.spanQuery instanceof SpanMultiTermQuery;
		isSpanMultiPhraseQuery = this.spanQuery instanceof SpanMultiPhraseQuery;
		isSpanWildcardPhraseQuery = this.spanQuery instanceof SpanWildcardPhraseQuery;
	}

	public Query getBooleanQuery() {
		return query;
	}


	/** Returns the matches for this query in an index.
	*/
	public Spans getSpans(IndexReader reader) throws IOException {
		// A field the reader knows but does not index yields null instead of spans. A field
		// missing from the field infos falls through to the span query.
		if (reader.getFieldInfos().fieldInfo(spanQuery.getField()) != null && 
					(!reader.getFieldInfos().fieldInfo(spanQuery.getField()).isIndexed)){
			return null;
		}
		return spanQuery.getSpans(reader);
	}
	
	public String getField() {
		return spanQuery.getField();
	}
	
	public int getWidth() {
		// Multi-term, multi-phrase and wildcard-phrase queries count as width 1. Other queries
		// count their distinct terms, so a phrase "a b a" has width 2 because the Set drops the
		// repeat.
		if (isSpanMultiPhraseQuery || isSpanMultiTermQuery || isSpanWildcardPhraseQuery)
			return 1;
		Set<Term> terms = new HashSet<Term>();
		spanQuery.extractTerms(terms);
		return terms.size();
	}
	
	public int getMinDocFreq(IndexReader reader) throws IOException {
		Set<Term> terms = new HashSet<Term>();
		// The multi-term variant needs the reader to extract its terms, while the other two kinds
		// use the reader-free form.
		if (isSpanMultiPhraseQuery) {
			((SpanMultiPhraseQuery) spanQuery).extractTerms(terms);
		}
		else if (isSpanMultiTermQuery) {
			((SpanMultiTermQuery) spanQuery).extractTerms(reader, terms);
		}
		else spanQuery.extractTerms(terms);
		
		// A query with no extractable terms reports a minimum frequency of 0.
		if (terms.isEmpty()) return 0;
		
		Iterator<Term> it = terms.iterator();
		// Seeds the minimum with the first term and keeps the smallest, e.g. frequencies 5, 2 and
		// 9 give 2.
		Term next = it.next();
		int minFreq = reader.docFreq(next);
		while (it.hasNext()) {
			next = it.next();
			int nextFreq = reader.docFreq(next);
			if (nextFreq < minFreq) minFreq = nextFreq;
		}
		return minFreq;
	}
	
	public void setCompleteMatchRequired(boolean yesno) {
		this.completeMatchRequired = yesno;
	}
	
	public boolean isCompleteMatchRequired() {
		return completeMatchRequired;		
	}
	
	@Override
	public String toString(String field) {
		return toString(0);
	}
	
	@Override
	public String toString(int indent) {
		return "LeafQuery - " + spanQuery.toString();
	}
	
	/** Returns true iff <code>o</code> is equal to this. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MarkupLeafQuery) {
			MarkupLeafQuery otherLeafQuery = (MarkupLeafQuery) o;
			// Only the companion queries are compared, so two leaves with different span queries
			// but equal companions are equal, which matches hashCode.
			return otherLeafQuery.getBooleanQuery().equals(this.getBooleanQuery()); 
		}
		else 
			return false;
	}

	/** Returns a hash code value for this object.*/
	@Override
	public int hashCode() {
		return this.getBooleanQuery().hashCode();
	}


	public Weight createWeight(Searcher searcher) throws IOException {
		// The weight comes from the span query, not the companion query.
		return searcher.createNormalizedWeight(spanQuery);
	}

	public Query getQuery() {
  	return query;
  }
	
	public SpanQuery getSpanQuery() {
		return spanQuery;
	}

	@Override
	public MarkupLeafNode yieldCalculationTree(IndexReader reader) throws IOException {
		// Lucene's toString() calls toString(""), which here gives "LeafQuery - " followed by the
		// span query.
		return new MarkupLeafNode(getSpans(reader), getMinDocFreq(reader), toString(), getWidth(), false, true);
	}
	
}
