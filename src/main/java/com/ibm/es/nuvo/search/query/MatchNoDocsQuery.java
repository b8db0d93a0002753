/*
 * Lucene query that matches no document. createWeight builds a MatchNoneWeight that captures the
 * searcher's Similarity, and each scorer call on that weight returns a new MatchNoneScorer, which
 * reports exhaustion on its first nextDoc or advance, so a search over it collects no hits. The
 * boost is the only state the query carries, and it drives equality, the weight value and the sum
 * of squared weights.
 */
package com.ibm.es.nuvo.search.query;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.ToStringUtils;

public class MatchNoDocsQuery extends Query {

	private static final long serialVersionUID = -1745992577144530001L;
	private static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
		" Copyright Examplesoft Ltd. 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with Examplesoft Ltd.";

	public Weight createWeight(Searcher searcher) {
		return new MatchNoneWeight(searcher);
	}

	@Override
	public void extractTerms(Set terms) {
	}

	@Override
	public String toString(String field) {
		return "MatchNoDocsQuery" + ToStringUtils.boost(getBoost());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MatchNoDocsQuery) {
			// Two instances are equal exactly when their boosts are equal.
			return this.getBoost() == ((MatchNoDocsQuery)o).getBoost();
		}
		else {
			return false;
		}
	}

	private class MatchNoneScorer extends Scorer {
		
		MatchNoneScorer(Similarity similarity) {
			super(similarity);
		}
		
		public int nextDoc() {
			return NO_MORE_DOCS; // ends immediately
		}

		public int advance(int target) {
			return NO_MORE_DOCS;
		}

		@Override
		public int docID() {
			// Integer.MAX_VALUE is the value of NO_MORE_DOCS, so the scorer reads as exhausted
			// even before iteration starts.
			return Integer.MAX_VALUE;
		}

		@Override
		public float score() {
			return 0.0f;
		}

		public Explanation explain(int docid) {
			return null;
		}

	}

	private class MatchNoneWeight extends Weight {
		
		private static final long serialVersionUID = -8000482020500736823L;
		private Similarity similarity;
		
		public MatchNoneWeight(Searcher searcher) {
			this.similarity = searcher.getSimilarity();
		}
		
		@Override
		public String toString() {
			return "weight(" + MatchNoDocsQuery.this + ")";
		}

		@Override
		public Query getQuery() {
			return MatchNoDocsQuery.this;
		}

		@Override
		public float getValue() {
			return getBoost();
		}

		@Override
		public float sumOfSquaredWeights() {
			// With boost 2.0 this returns 4.0; normalize below ignores the norm, so getValue keeps
			// returning the raw boost.
			return MatchNoDocsQuery.this.getBoost() * MatchNoDocsQuery.this.getBoost(); // boost * boost
		}

		@Override
		public void normalize(float norm) {
		}
		
		public Scorer scorer(IndexReader reader) {
			return new MatchNoneScorer(similarity);
		}

		@Override
		public Explanation explain(IndexReader reader, int doc) {
			return new Explanation(0.0f, "MatchNoDocsQuery");
		}

		@Override
		public Scorer scorer(IndexReader reader, 
				boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			// Both scorer overloads ignore the reader and the ordering flags and return a new
			// empty scorer.
			return new MatchNoneScorer(similarity);
		}

	}
}
