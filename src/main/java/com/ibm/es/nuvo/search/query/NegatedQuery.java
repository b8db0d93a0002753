package com.ibm.es.nuvo.search.query;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Weight;

/**
 * A query that matches documents that do not match the contained query.
 */
public class NegatedQuery extends Query {
	private static final String COPYRIGHT = "" + "Acme Confidential OCO Source Materials "
			+ (char)169 +" Copyright Acme Inc. 2006, 2012.  "
			+ " US Government Users Restricted Rights - Use, duplication or disclosure restricted by "
			+ "GSA ADP Schedule Contract with Acme Inc.";
	private static final long serialVersionUID = 1L;
	
	Query query;

	/**
	 * Create a negated query.
	 * @param q the query to be negated
	 */
	public NegatedQuery(Query q) {
		this.query = q;
	}

	/**
	 * Return the negated query.
	 * @return the Query being negated
	 */
	public Query getQuery() {
		return query;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#toString(java.lang.String)
	 */
	@Override
	public String toString(String field) {
		return "NOT("+query.toString()+")";
	}

	/**
	 * Return true iff the other object is a NegatedQuery with the same negated query.
	 */
	@Override
	public boolean equals(Object other) {
		if(other instanceof NegatedQuery)
			return query.equals(((NegatedQuery)other).query);
		else
			return false;
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#rewrite(org.apache.lucene.index.IndexReader)
	 */
	@Override
	public Query rewrite(IndexReader reader) throws IOException {
		// Rewrites the wrapped query first; when it comes back unchanged this instance is
		// returned, so the searcher's rewrite loop sees a fixed point and stops.
		Query rewritten = query.rewrite(reader);
		if(query == rewritten)
			return this;
		
		// The negation of a query that matches nothing matches every document, so that case is
		// rewritten to a MatchAllDocsQuery instead of a wrapper.
		if (rewritten instanceof MatchNoDocsQuery)
			return new MatchAllDocsQuery();
		else
			return new NegatedQuery(rewritten);
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#createWeight(org.apache.lucene.search.Searcher)
	 */
	public Weight createWeight(Searcher searcher) throws IOException {
	    // The inner weight is built and normalized here, so its getValue() is ready for use as the
	    // constant score of every non-matching document.
	    Weight weight = searcher.createNormalizedWeight(query);
	    return new NegatedWeight(searcher,weight);
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#extractTerms(java.util.Set)
	 */
	@Override
	public void extractTerms(Set terms) {
		// NOP
	}

	private class NegatedWeight extends Weight {

		private static final long serialVersionUID = 1L;
		Searcher searcher;
		Weight weight;
		
		public NegatedWeight(Searcher searcher, Weight w) {
			this.searcher		= searcher;
			this.weight			= w;
		}
		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#getQuery()
		 */
		@Override
		public Query getQuery() {
			return NegatedQuery.this;
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#getValue()
		 */
		@Override
		public float getValue() {
			return weight.getValue();
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#sumOfSquaredWeights()
		 */
		@Override
		public float sumOfSquaredWeights() throws IOException {
			// The boost is squared on top of the inner sum, e.g. boost 2 with an inner sum of 3
			// gives 12.
			float boost = NegatedQuery.this.getBoost();
			return boost * boost * weight.sumOfSquaredWeights();
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#normalize(float)
		 */
		@Override
		public void normalize(float norm) {
			weight.normalize(norm);
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#scorer(org.apache.lucene.index.IndexReader, boolean, boolean)
		 */
		@Override
		public Scorer scorer(IndexReader indexreader, boolean scoreDocsInOrder, boolean topScorer) throws IOException {
			// The inner scorer may be null when nothing matches in this reader; the negated scorer
			// then treats every live document as a hit.
			return new NegatedScorer(indexreader,weight.scorer(indexreader, true, false));
		}

		public Scorer scorer(IndexReader reader) throws IOException {
			return new NegatedScorer(reader,weight.scorer(reader, true, true));
		}

		/* (non-Javadoc)
		 * @see org.apache.lucene.search.Weight#explain(org.apache.lucene.index.IndexReader, int)
		 */
		@Override
		public Explanation explain(IndexReader reader, int doc) throws IOException {
			Explanation e = weight.explain(reader,doc);
			if (e.isMatch()) {
				// A document matched by the wrapped query is excluded by the negation, so its
				// explanation value is 0.
				Explanation e1 = new Explanation(0.0f,"match of negated query ("+weight.getQuery().toString()+")");
				e1.addDetail(e);
				e1.setValue(0.0f);
				return e1;
			} else {
				Explanation e1 = new Explanation(0.0f,"non-match of negated query ("+weight.getQuery().toString()+")");
				e1.addDetail(e);
				// Non-matching documents score the inner weight's value, the same constant that
				// score() returns.
				e1.setValue(weight.getValue());
				return e1;
			}
		}
		
		/**
		 * Walks document ids from 0 to maxDoc-1 and returns those below the next inner match that
		 * are not deleted. nextMatch equals maxDoc once the inner scorer is exhausted.
		 */
		private class NegatedScorer extends Scorer {
			IndexReader reader;
			Scorer scorer;
			int currentDoc;
			int nextMatch;
			int maxDoc;
					
			
			protected NegatedScorer(IndexReader reader, Scorer scorer) throws IOException {
				super(NegatedWeight.this.searcher.getSimilarity());
				this.reader			= reader;
				this.scorer			= scorer;
				this.maxDoc			= reader.maxDoc();
				// Initialize the nextMatch doc
				if (scorer != null && scorer.nextDoc() != Integer.MAX_VALUE)
					this.nextMatch		= scorer.docID();
				else
					this.nextMatch = this.maxDoc;
				// Starts at -1 so the first nextDoc() increments to document 0.
				this.currentDoc		= -1;
			}


			/* (non-Javadoc)
			 * @see org.apache.lucene.search.DocIdSetIterator#nextDoc()
			 */
			@Override
			public int nextDoc() throws IOException {
				// Each pass of the loop either returns a document, moves currentDoc forward, or
				// moves nextMatch forward, so it always terminates.
				this.currentDoc++;
				while (this.currentDoc < this.maxDoc) {
					if (this.currentDoc < this.nextMatch) {
						// we found a doc that didn't match
						if (!reader.isDeleted(this.currentDoc)) {
							return this.currentDoc;
						} else {
							this.currentDoc++;
						}
					} else if (this.currentDoc == this.nextMatch) {
						// we found a match, increment it to continue looking
						this.currentDoc++;
		                // maxDoc stands for "no more inner matches", so every later document is
		                // below nextMatch and gets returned.
		                this.nextMatch = (scorer.nextDoc() != Integer.MAX_VALUE) ? scorer.docID() : this.maxDoc;
					} else /* currentDoc > nextMatch */ {
						// we had a match but it went out of range of currentDoc 
		                this.nextMatch = (scorer.advance(this.currentDoc) != Integer.MAX_VALUE) ? scorer.docID() : this.maxDoc;
					}
				}

				// We're out of bounds
				this.currentDoc = Integer.MAX_VALUE;
				// Once exhausted, docID() also reports Integer.MAX_VALUE, as DocIdSetIterator
				// expects.
				return Integer.MAX_VALUE;
			}

			/* (non-Javadoc)
			 * @see org.apache.lucene.search.DocIdSetIterator#docID()
			 */
			@Override
			public int docID() {
				return this.currentDoc;
			}

			/* (non-Javadoc)
			 * @see org.apache.lucene.search.Scorer#score()
			 */
			@Override
			public float score() throws IOException {
				return NegatedWeight.this.weight.getValue();
			}

			/* (non-Javadoc)
			 * @see org.apache.lucene.search.DocIdSetIterator#advance(int)
			 */
			@Override
			public int advance(int doc) throws IOException {
		        // A target at or before the current document just steps forward by one.
		        if (this.currentDoc >= doc)
		        	return this.nextDoc();
		        
		        this.currentDoc = doc;
		        if (doc >= this.maxDoc)
		        	return Integer.MAX_VALUE;
		        // The inner scorer is only advanced when it lags behind the target; if nextMatch
		        // is already at or past doc, it is left where it is.
		        if (doc > this.nextMatch)
		        	this.nextMatch = (this.scorer.advance(doc) != Integer.MAX_VALUE) ? scorer.docID() : this.maxDoc;
		        // A target that the inner query matches, or that is deleted, is not a hit, so the
		        // search continues from there.
		        if (this.nextMatch == doc) {
		        	return this.nextDoc();
		        } else if (this.reader.isDeleted(doc)) {
		        		return this.nextDoc();
		        } else 
		        	return this.currentDoc;
			}
		}

	}
}
