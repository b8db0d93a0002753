package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.search.query.WildcardPhraseQueryWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * Wraps a WildcardPhraseQueryWrapper as a span query. The MultiPhraseQuery and SpanNearQuery
 * fields stay null until getSpans has rewritten the wrapped query against a reader.
 */
@SuppressWarnings("deprecation")
public class SpanWildcardPhraseQuery extends SpanQuery {
	private WildcardPhraseQueryWrapper wrappedQuery;
    private MultiPhraseQuery extendedQuery;
    private SpanNearQuery nearQuery;
    private String fieldName;
    private int normalizedPositions[];
    
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only a WildcardPhraseQueryWrapper is accepted; any other query type fails right away with
	 * IllegalArgumentException instead of later in getSpans.
	 */
	public SpanWildcardPhraseQuery(Query q) {
		if (!(q instanceof WildcardPhraseQueryWrapper))
    	{
    		throw new IllegalArgumentException("Query is not a WildcardPhraseQueryWrapper");
    	}
		this.wrappedQuery = (WildcardPhraseQueryWrapper)q;
	}

	
	
	
	/**
     * Adds all terms occurring in this query to the terms set.
     *
     * @param terms
     */
    public void extractTerms(Set terms)
    {
    	// Before getSpans has run, the terms come from the wrapped query. After it has run, they
    	// come from the rewritten multi-phrase query.
    	if (extendedQuery != null)
    	{
    		extendedQuery.extractTerms(terms);
    	}
    	else
    	{
    		wrappedQuery.extractTerms(terms);
    	}
    }


    /**
     * Returns the name of the field matched by this query.
     *
     * @return
     */
    public String getField()
    {
    	// fieldName is filled in during span initialization. Before that, the field is read from
    	// an arbitrary extracted term, and null is returned when the query has no terms.
    	if (fieldName != null)
    	{
    		return fieldName;
    	}
    	
    	Set terms = new HashSet();
    	wrappedQuery.extractTerms(terms);
    	
    	if (terms.isEmpty())
    	{
    		 return null;
    	}
    	
    	Term t = (Term)terms.iterator().next();
   		
   		return t.field();
    }


    /**
     * Returns a collection of all terms matched by this query.
     *
     * @return Collection
     * @deprecated the width of the span can be obtained via the start and
     *             end positions returned from the Spans enumerator.
     *             Callers unable to upgrade to that API can call
     *             <code>new TreeSet(query.getTerms())</code> as a workaround.
     */
    @Deprecated
    public Collection<Term> getTerms()
    {
    	Set<Term> terms = new HashSet<Term>();
    	if (extendedQuery != null)
    	{
    		extendedQuery.extractTerms(terms);
    	}
    	else
    	{
    		wrappedQuery.extractTerms(terms);
    	}
    	
    	return terms;
   
    }


    /**
     * Returns an enumeration that enumerates all spans matching this query.
     *
     * @param reader
     * @return Spans
     * @throws IOException
     */
    public Spans getSpans(IndexReader reader) throws IOException
    {
    	// Every call rewrites again and rebuilds nearQuery and normalizedPositions, so those
    	// fields always reflect the reader from the latest call.
    	Query rewritten = this.wrappedQuery.rewrite(reader);
    	if (rewritten instanceof MultiPhraseQuery)	
    	{
    		this.initializeSpansFromExtendedQuery((MultiPhraseQuery)rewritten);
    	
    		return this.getSpansFromExtendedQuery(reader);
    	}
    	
    	// Hmmm.  It doesn't rewrite to a multi-phrase query.  Not supported for now,
    	// So will return no results.
    	return new SpanOrQuery(new SpanQuery[0]).getSpans(reader);
    }


	
	private Spans getSpansFromExtendedQuery(IndexReader reader) throws IOException 
	{
		// With non-zero slop the near query is unordered and allows that slop, so the exact
		// distances between positions are not checked.
		if (extendedQuery.getSlop() > 0)
		{
			// If we have slop, the position gaps don't matter.
			// Just use the near query, which has been initialized from the 
			// rewritten query.
			
			return nearQuery.getSpans(reader);
		}
		
		// OK.  Now we have to figure out if we can just look at the position gaps or not
		int totalPositionGaps = 0;
		// The sum of consecutive gaps is just last minus first position. Positions 0,1,3 give 3,
		// which differs from length-1 (2), so a fixed-gap check is needed.
		for (int i = 0; i < normalizedPositions.length - 1; i++)
		{
			totalPositionGaps += (normalizedPositions[i+1] - normalizedPositions[i]);
		}
		
		// If the position gaps equal # spans - 1, then it's OK to use nearQuery
		if (totalPositionGaps == normalizedPositions.length - 1)
		{
			// The positions are contiguous, so an ordered near query with zero slop already
			// enforces adjacency.
			return nearQuery.getSpans(reader);
		}
		
		
		// Ugh.  We have some gaps that aren't filled by wildcard terms
		// We have to measure actual gaps.
		return new NearSpansFixedPositionGaps(nearQuery, reader, normalizedPositions);
	}


	
	
	
	
	/**
	 * Builds one span clause per distinct position, in ascending position order. Positions shared
	 * by several term arrays become a SpanSamePositionQuery; a single array becomes a term or OR
	 * clause.
	 */
	private void initializeSpansFromExtendedQuery(MultiPhraseQuery muliQuery) 
	{
		extendedQuery = muliQuery;
		
		int positions[] = muliQuery.getPositions();
		
		// First, aggregate the positions.  We will create one span per position
		// For each span, if more than one set of terms occupy that position, use a SpanSamePositionQuery
		// Otherwise, just use the TermQuery or OR query, respectively.
		
		Hashtable positionsAggrigator = new Hashtable<Integer, List<Term[]>>();
		ArrayList normolizedPosiotns = new ArrayList();
		
		List termArrays = muliQuery.getTermArrays();
		
		ListIterator li = termArrays.listIterator();

		int i = 0;
		while (li.hasNext())
		{
			Term terms[] = (Term[])li.next();

			// positions and the term arrays are parallel lists, so index i pairs each term array
			// with its position.
			int position = positions[i];
			if (!positionsAggrigator.containsKey(position))
			{
				List list = new LinkedList<Term[]>();
				positionsAggrigator.put(new Integer(position), list);
				// Each distinct position is recorded only once, on first sight, so
				// normalizedPositions has no duplicates.
				normolizedPosiotns.add(position);
			}
			
			((List)(positionsAggrigator.get(position))).add(terms);	
			
			
			i++;
		}
		
		// Now walk through the positions.  For each one, if it has one array of terms, create a term query or span or query.
		// If it has more than one, create a span same position query
		Integer[] normolizedArrayPosiotns = (Integer[])normolizedPosiotns.toArray(new Integer[0]);
		// The sort fixes the clause order for the ordered near query and makes the gap arithmetic
		// in getSpansFromExtendedQuery valid.
		Arrays.sort(normolizedArrayPosiotns);
		normalizedPositions = new int[normolizedArrayPosiotns.length];
		
		SpanQuery[] outerQueries = new SpanQuery[positionsAggrigator.size()];
		
		for (int k = 0; k < normolizedArrayPosiotns.length; k++)
		{
			normalizedPositions[k] = normolizedArrayPosiotns[k];
			List list = (List)positionsAggrigator.get(normolizedArrayPosiotns[k]);
			if (list.size() == 1)
			{
				Term[] terms = (Term[])list.get(0);
				// Need to grab the field name, in case it's a prefix
				if (fieldName == null)
				{
					// The field is taken from the first term of the first clause built. This
					// assumes terms[0] exists; an empty term array would throw here.
					fieldName = terms[0].field();
				}
				
				if (terms.length == 1)
				{
					outerQueries[k] = new SpanTermQuery(terms[0]);
				}
				else
				{
					SpanQuery[] severalTerms = new SpanQuery[terms.length];
					for (int m = 0; m < terms.length; m++)
					{
						severalTerms[m] = new SpanTermQuery(terms[m]);
					}
					outerQueries[k] = new SpanOrQuery(severalTerms);
				}
			}
			else
			{
				// More than one set of terms occupy this position, so create a SpanSamePositionQuery
				Term[] terms = (Term[])list.get(0);
				if (fieldName == null)
				{
					fieldName = terms[0].field();
				}
				
				
				ArrayList<SpanQuery> innerQueries = new ArrayList();
				
				for (int j = 0; j < list.size(); j++)
				{
					Term inner_terms[] = (Term[])list.get(j);
					
					if (inner_terms.length == 1)
					{
						innerQueries.add(new SpanTermQuery(inner_terms[0]));
					}
					else
					{
						SpanQuery[] innerSpanQueries = new SpanQuery[inner_terms.length];
						for (int n = 0; n < inner_terms.length; n++)
						{
							innerSpanQueries[n] = new SpanTermQuery(inner_terms[n]);
						}
						innerQueries.add(new SpanOrQuery(innerSpanQueries));
					}
					
				}
				
				outerQueries[k] = new SpanSamePositionQuery(innerQueries.toArray(new SpanQuery[0]));
			}	
		}
		
		// The spans are ordered only when slop is zero, which matches the exact-phrase handling in
		// getSpansFromExtendedQuery.
		nearQuery = new SpanNearQuery(outerQueries, muliQuery.getSlop(), muliQuery.getSlop() == 0);
	}




	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#toString(java.lang.String)
	 */
	public String toString(String field) 
	{
		if (extendedQuery != null)
		{
			return extendedQuery.toString(field);
		}
		
		return wrappedQuery.getString(field);
	}


	/**
	 * @return Returns the query.
	 */
	public Query getQuery() 
	{
		if (extendedQuery != null)
		{
			return extendedQuery;
		}
		
		return wrappedQuery.getQuery();
	}
}
