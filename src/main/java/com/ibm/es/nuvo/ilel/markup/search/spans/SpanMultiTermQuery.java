/*
 * Wraps a Lucene MultiTermQuery, such as a prefix, range, fuzzy or wildcard query, as a span
 * query. The constructor records which kind it is and keeps a clone whose rewrite method is set to
 * scoring boolean rewrite. Rewriting against an index reader then expands the pattern into a
 * BooleanQuery of TermQuery clauses. getSpans, rewriteQuery and the reader-based extractTerms rely
 * on that shape to reach the matching index terms, and getSpans ORs those terms as SpanTermQuery
 * spans. getField reads the field through the specific query type, or else from the query's terms.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;

public class SpanMultiTermQuery extends SpanQuery {
    private Query query;
    /**
     * One of the TYPE_ codes, chosen in the constructor from the query's class; getField switches
     * on it to pick the right accessor.
     */
    private int type;
    private static int TYPE_MULTI_TERM = 0;
    private static int TYPE_PREFIX = 1;
    private static int TYPE_RANGE_TERM = 2;
    private static int TYPE_RANGE_NUMERIC = 3;
    private static int TYPE_FUZZY = 4;
    private static int TYPE_WILDCARD = 5;
    private static final long serialVersionUID = 1L;
    private static final String copyright = "Acme Confidential OCO Source Materials " +
        	"\u00A9 Copyright Acme Ltd. 2006, 2012.   " +
        	"US Government Users Restricted Rights - Use, duplication or disclosure " +
        	"restricted by GSA ADP Schedule Contract with Acme Ltd.";

    // mtq is one of
    //      - PrefixQuery
    //      - TermRangeQuery
    //      - NumericRangeQuery
    //      - FuzzyQuery (NoLemmaFuzzyQuery among them)
    //      - WildcardQuery
    //      - any other MultiTermQuery
    public SpanMultiTermQuery(MultiTermQuery mtq) {
        if (mtq instanceof PrefixQuery)
            this.type = TYPE_PREFIX;
        else if (mtq instanceof TermRangeQuery)
            this.type = TYPE_RANGE_TERM;
        else if (mtq instanceof NumericRangeQuery)
            this.type = TYPE_RANGE_NUMERIC;
        else if (mtq instanceof FuzzyQuery)
            this.type = TYPE_FUZZY;
        else if (mtq instanceof WildcardQuery)
            this.type = TYPE_WILDCARD;
        else
            this.type = TYPE_MULTI_TERM;
        // The rewrite method is changed only on the clone, so the caller's query keeps its own
        // setting.
        MultiTermQuery q = (MultiTermQuery) mtq.clone();
        if (q.getRewriteMethod() != MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE)
            q.setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
        this.query = q;
    }

    public String getField(){
        if (type == TYPE_RANGE_TERM)
            return ((TermRangeQuery) query).getField();
        else if (type == TYPE_RANGE_NUMERIC)
            return ((NumericRangeQuery<?>) query).getField();
        else if (type == TYPE_PREFIX)
            return ((PrefixQuery) query).getPrefix().field();
        else if (type == TYPE_FUZZY)
            return ((FuzzyQuery) query).getTerm().field();
        else if (type == TYPE_WILDCARD)
            return ((WildcardQuery) query).getTerm().field();

        // In the generic case, and for a rewritten clone, the field comes from whichever term the
        // HashSet iterator returns first; a query with no terms gives null.
        HashSet<Term> terms = new HashSet<Term>();
        query.extractTerms(terms);
        if (terms.isEmpty())
            return null;
        return terms.iterator().next().field();
    }

    public Spans getSpans(IndexReader reader) throws IOException{
		Query rewrittenQuery = query;
		// Rewrite repeatedly (at most 10 rounds) until a TermQuery or BooleanQuery results.
		for(int j = 0; j < 10; j++) {
			// A rewrite can collapse to a single TermQuery. It is wrapped in a one-clause
			// SpanOrQuery so that both paths return the same kind of spans.
			if (rewrittenQuery instanceof TermQuery) {
				SpanTermQuery[] termQueries = new SpanTermQuery[1];
				termQueries[0] = new SpanTermQuery(((TermQuery)rewrittenQuery).getTerm());
				// Inherit the boost quality.
				termQueries[0].setBoost(rewrittenQuery.getBoost());
				SpanOrQuery orQuery = new SpanOrQuery(termQueries);
				return orQuery.getSpans(reader);
			}
			Query originalQuery = rewrittenQuery;
			rewrittenQuery = originalQuery.rewrite(reader);
			// Stops once rewriting no longer changes the query, or once it has produced the
			// BooleanQuery that the clause loop below expects.
			if (rewrittenQuery == originalQuery || rewrittenQuery instanceof BooleanQuery)
				break;
		}
		
        // Each clause is cast to TermQuery, which is the shape the scoring boolean rewrite set in
        // the constructor produces. An empty clause list gives a SpanOrQuery with no clauses.
        BooleanQuery booleanQuery = (BooleanQuery) rewrittenQuery;
        BooleanClause[] booleanClauses = booleanQuery.getClauses();
        SpanTermQuery[] termQueries = new SpanTermQuery[booleanClauses.length];
        for (int i=0; i<booleanClauses.length; i++) {
            TermQuery tq = (TermQuery) booleanClauses[i].getQuery();
            termQueries[i] = new SpanTermQuery(tq.getTerm());
            // Inherit the boost quality.
            termQueries[i].setBoost(tq.getBoost());
        }
        SpanOrQuery orQuery = new SpanOrQuery(termQueries);
        return orQuery.getSpans(reader);
    }

    @Override
    public Query rewrite(IndexReader reader) throws IOException {
    	Query rewritten = null;
    	Query q = query;
        // Rewrites until a fixed point, returning this when nothing changed, otherwise a clone
        // that holds the rewritten inner query, whose field getField then takes from its terms.
        while (true) {
        	rewritten = q.rewrite(reader);
        	if (rewritten == q) {
    			// rewritten differs from query only when at least one round changed it. The clone
    			// then uses TYPE_MULTI_TERM because its inner query is no longer of the original
    			// class.
    			if (rewritten != query){
    				SpanMultiTermQuery clone = (SpanMultiTermQuery) clone();  // Copy of this query.
    				clone.query = rewritten;                             // Alter the internal query.
    				clone.type = TYPE_MULTI_TERM;
    				return clone;
    			}
    			else 
    				return this;
    		}
    		else
    			q = rewritten;
        }
    }
    
    /**
     * Like rewrite, but returns the inner query itself and stops at the first BooleanQuery instead
     * of waiting for a fixed point, so callers get the expanded terms directly.
     */
    public Query rewriteQuery(IndexReader reader) throws IOException {
    	Query rewritten = null;
    	Query q = query;
        while (true) {
        	rewritten = q.rewrite(reader);
        	if (rewritten == q || rewritten instanceof BooleanQuery)
    			return rewritten;
    		else
    			q = rewritten;
        }
    }
    
    /**
     * Adds the concrete index terms that the pattern expands to against this reader, taken from
     * either the clause list or a single TermQuery; any other rewritten form adds nothing.
     */
    @SuppressWarnings("unchecked")
    public void extractTerms(IndexReader reader, Set terms) throws IOException{
        Query rewrittenQuery = rewriteQuery(reader);
        if (rewrittenQuery instanceof BooleanQuery) {
            BooleanQuery booleanQuery = (BooleanQuery) rewrittenQuery;
            BooleanClause[] booleanClauses = booleanQuery.getClauses();
            for (int i=0; i<booleanClauses.length; i++) {
                TermQuery tq = (TermQuery) booleanClauses[i].getQuery();
                terms.add(tq.getTerm());
            }
        }
        else if (rewrittenQuery instanceof TermQuery)
        	terms.add(((TermQuery) rewrittenQuery).getTerm());
    }
    
    /**
     * Without a reader, term extraction is left to the wrapped query itself.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void extractTerms(Set terms) {
        query.extractTerms(terms);
    }
    
	@Override
	public String toString(String field) {
		return query.toString(field);
	}
    
	/**
	 * Only the wrapped queries are compared; the type code is not.
	 */
	public boolean equals(Object o) {
		if (o instanceof SpanMultiTermQuery) {
			SpanMultiTermQuery other = (SpanMultiTermQuery)o;
			return query.equals(other.query);
		}
		return false;	
	}
}
