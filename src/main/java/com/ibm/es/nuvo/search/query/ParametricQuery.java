/*
 * Matches documents whose parametric value in one field satisfies a DecimalCondition. createWeight
 * builds a ParametricWeight. Lucene first calls sumOfSquaredWeights, which sets queryWeight to the
 * boost, and then normalize, which scales it; getValue and explain report the result. Each scorer
 * walks a DecimalTermDocs built from the reader, the term ("_parametric", field) and the
 * condition, and gives every hit a score of 1.0.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.util.decimal.DecimalCondition;
import com.ibm.es.nuvo.util.decimal.DecimalTermDocs;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.ToStringUtils;

/**
 * Query implementation for searching parametric data.
 */
public class ParametricQuery extends Query {

	private static final long serialVersionUID = 4430461276273071040L;

	/** the compiled condition */
	private DecimalCondition cond;

	/** the field this query applies to */
	private String field;

	/**
	 * Constructor
	 */
	public ParametricQuery(String field, DecimalCondition cond) {
		// The field is dereferenced later in equals, hashCode and term building, so null is
		// rejected here.
		if (field == null) throw new IllegalArgumentException("field must be non-null");
		this.cond = cond;
		this.field = field;
	}
	
	/**
	 * Return the name of the field this query applies to.
	 */
	public String getField() { return field; }
	
	/**
	 * Return the decimal condition being tested by this query.
	 */
	public DecimalCondition getDecimalCondition() { return cond; }
	
	/**
	 * Weight implementation for parametric queries.
	 */
	private class ParametricWeight extends Weight {
	    
		private static final long serialVersionUID = -2487037926705483730L;
		
		private Similarity similarity;
	    private float queryWeight;

	    /**
	     * The scorer implementation for parametric queries.  The doc's are just returned.
	     */
	    private class ParametricScorer extends Scorer {
	    	/**
	    	 * Holds the iterator position; docID() just reads its current doc.
	    	 */
	    	private DecimalTermDocs termDocs;

	    	/**
	    	 * Constructor
	    	 */
	    	ParametricScorer(DecimalTermDocs decimalDocs, Similarity similarity) {
	    		super(similarity);
	    		this.termDocs = decimalDocs;
	    	}

			@Override
			public int docID() {
				return termDocs.doc();
			}

			@Override
			public int nextDoc() throws IOException {
				// When next() returns false, the result is mapped to NO_MORE_DOCS, as
				// DocIdSetIterator requires.
				if (termDocs.next()) {
					return docID();
				} else {
					return DocIdSetIterator.NO_MORE_DOCS;
				}
			}

			@Override
			public float score() {
				// The score is constant: it ignores queryWeight and the similarity, so boost and
				// norm do not change the scores this scorer returns.
				return 1.0f;
			}

			@Override
			public int advance(int target) throws IOException {
				// For example, with target 10 and the next qualifying doc at 14, the call returns
				// 14. If no doc at or after the target qualifies, it returns NO_MORE_DOCS.
				if (termDocs.skipTo(target)) {
					return docID();
				} else {
					return DocIdSetIterator.NO_MORE_DOCS;
				}
			}

			public Explanation explain(int docID) throws IOException {
				return null;
			}
			
			@Override
			public String toString() {
				return "scorer("+ParametricWeight.this+")";
			}

	    }

	    public ParametricWeight(Searcher searcher) {
	    	this.similarity = getSimilarity(searcher);
	    }

	    @Override
	    public String toString() {
	    	return "weight("+ParametricQuery.this+")";
	    }

	    @Override
		public Query getQuery() {
	    	return ParametricQuery.this;
	    }

	    @Override
		public float getValue() {
	    	return queryWeight;
	    }

	    @Override
		public float sumOfSquaredWeights() {
	    	// This call resets queryWeight to the boost, so normalize must come after it. For
	    	// example, boost 2 returns 4, and a later normalize(0.5) leaves queryWeight at 1.0.
	    	queryWeight = ParametricQuery.this.getBoost();
	    	return queryWeight * queryWeight;
	    }

	    @Override
		public void normalize(float queryNorm) {
	    	// The multiplication happens in place, so a second call without a fresh
	    	// sumOfSquaredWeights compounds the norm.
	    	queryWeight *= queryNorm;
	    }

	    public Scorer scorer(IndexReader reader
	    					) throws IOException {
	    	// Every parametric field shares the "_parametric" index field, and the query's field
	    	// name is used as the term text.
	    	DecimalTermDocs termDocs = new DecimalTermDocs(reader,new Term("_parametric",field),cond);
	    	return new ParametricScorer(termDocs,similarity);
	    }

	    @Override
	    public Explanation explain(IndexReader reader, int doc)
	      throws IOException {

	    	Explanation result = new Explanation();
	    	result.setDescription("ParametricQuery product of:");
	    	// The value is reported for any doc without checking that it matches, and it is only
	    	// meaningful after sumOfSquaredWeights and normalize have run.
	    	result.setValue(queryWeight);

	    	// explain query weight
	    	Explanation boostExpl = new Explanation(ParametricQuery.this.getBoost(),"boost");
	    	result.addDetail(boostExpl);
	    	return result;
	    }

		@Override
		public Scorer scorer(IndexReader reader
							, boolean scoreDocsInOrder	// ignored (docs are scored in order)
							, boolean topScorer			// ignored 
							) throws IOException {
	    	DecimalTermDocs termDocs = new DecimalTermDocs(reader,new Term("_parametric",field),cond);
	    	return new ParametricScorer(termDocs,similarity);
		}

	}

	public Weight createWeight(Searcher searcher ) 
	throws IOException {
		return new ParametricWeight(searcher );
	}

	@Override
	public void extractTerms(Set terms) {
		// Do nothing
	}

	@Override
	public boolean equals(Object o) {
	    if (!(o instanceof ParametricQuery))
	      return false;
	    ParametricQuery other = (ParametricQuery)o;
	    // hashCode uses only boost and field, both of which equal objects share, so it stays
	    // consistent with this method.
	    return (this.getBoost() == other.getBoost())
	    		&& this.field.equals(other.field)
	    		&& this.cond.equals(other.cond);
	    
	}
	
	@Override
	public int hashCode() {
		return Float.floatToIntBits(getBoost()) ^ field.hashCode();
	}

	@Override
	public String toString(String fld) {
		// The fld argument is ignored. ToStringUtils.boost appends nothing for a boost of 1.0 and
		// "^boost" otherwise.
		return cond.toString(field) + ToStringUtils.boost(getBoost());
	}
}
