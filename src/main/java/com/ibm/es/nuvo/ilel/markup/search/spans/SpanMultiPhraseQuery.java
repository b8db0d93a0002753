/*
 * Turns a MultiPhraseQuery into a span query so that phrase alternatives can take part in span
 * matching. The constructor groups the wrapped query's term arrays by position and sorts the
 * distinct positions. It then builds one span clause per position and joins the clauses in a
 * SpanNearQuery that uses the phrase slop. getSpans chooses between that near query and
 * NearSpansFixedPositionGaps, depending on the slop and on whether the sorted positions leave
 * gaps. The wrapped query is kept for term extraction and toString.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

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

public class SpanMultiPhraseQuery extends SpanQuery {
  private MultiPhraseQuery query;
  private SpanNearQuery nearQuery;
  private String fieldName;
  /**
   * Distinct phrase positions in ascending order, filled by the constructor; getSpans uses them to
   * detect gaps between clauses.
   */
  private int[] normalizedPositions;
  private static final long serialVersionUID = 1L;
  private static final String copyright = "Acme Confidential OCO Source Materials " +
  	"\u00A9 Copyright Acme Ltd. 2006, 2012.   " +
  	"US Government Users Restricted Rights - Use, duplication or disclosure " +
  	"restricted by GSA ADP Schedule Contract with Acme Ltd.";
  
  
  public SpanMultiPhraseQuery(MultiPhraseQuery query) {
    this.query = query;

    int[] positions = query.getPositions();
    // Maps each position to every term array placed there, in input order. The list records each
    // position once, at its first appearance, so the positions can be sorted afterwards.
    Hashtable<Integer, List<Term[]>> positionsAggrigator = new Hashtable<Integer, List<Term[]>>();
    ArrayList<Integer> normolizedPosiotns = new ArrayList<Integer>();
    List<Term[]> taList = query.getTermArrays();
    ListIterator<Term[]> li = taList.listIterator();
    int i = 0;
    while(li.hasNext()) {
      Term[] terms = li.next();
      // Positions and term arrays are read in parallel, so the i-th array belongs to the i-th
      // position.
      int position = positions[i];
  	  if(!positionsAggrigator.containsKey(position)) {
  	    List<Term[]> list = new LinkedList<Term[]>();
        positionsAggrigator.put(new Integer(position), list);
        normolizedPosiotns.add(position);
      }
      positionsAggrigator.get(position).add(terms);
      i++;
    }

    Integer[] normolizedArrayPosiotns = 
         normolizedPosiotns.toArray(new Integer[0]);
    Arrays.sort(normolizedArrayPosiotns);

    normalizedPositions = new int[normolizedArrayPosiotns.length];

    SpanQuery[] outerQueries =
  	       new SpanQuery[positionsAggrigator.size()];

    // Clauses are built in ascending position order, so an index into outerQueries and the same
    // index into normalizedPositions refer to the same position.
    for(int index = 0; index < normolizedArrayPosiotns.length; index++) {
      normalizedPositions[index] = normolizedArrayPosiotns[index].intValue();
      List<Term[]> list = positionsAggrigator.get(normolizedArrayPosiotns[index]);
      
      // One array at a position gives a single SpanTermQuery, or an OR of its terms. Several
      // arrays at one position make a SpanSamePositionQuery instead: positions [0,1,1] with arrays
      // A, B, C turn position 1 into a SpanSamePositionQuery over the queries for B and C.
      if(list.size() == 1) { // a term, or an OR of the alternatives in the array
        Term[] terms = list.get(0);
        // fieldName is set only while it is still null, so it comes from the first term of the
        // first array at the lowest position.
        if(fieldName == null)
          fieldName = terms[0].field();

        SpanQuery[] alternatives = new SpanQuery[terms.length];
        for(int k = 0; k < terms.length; k++)
          alternatives[k] = new SpanTermQuery(terms[k]);
        outerQueries[index] = terms.length == 1 ? alternatives[0] : new SpanOrQuery(alternatives);
      }
      else {
        Term[] terms = list.get(0);
        if(fieldName == null)
          fieldName = terms[0].field();

        ArrayList<SpanQuery> innerQueries = new ArrayList<SpanQuery>();
        for(int j = 0; j < list.size(); j++) {
          Term[] inner_terms = list.get(j);
          if(inner_terms.length == 1) {
            innerQueries.add(new SpanTermQuery(inner_terms[0]));
          }
          else {
            SpanQuery[] innerSpanQueries = new SpanQuery[inner_terms.length];
            for(int k = 0; k < inner_terms.length; k++) {
              innerSpanQueries[k] = new SpanTermQuery(inner_terms[k]);
            }
            innerQueries.add(new SpanOrQuery(innerSpanQueries));
          }
        }
        outerQueries[index] = 
             new SpanSamePositionQuery(innerQueries.toArray(new SpanQuery[0]));
      }
    }

    // inOrder is true only for an exact phrase (slop 0); with slop, the clauses may match in any
    // order.
    nearQuery = new SpanNearQuery(outerQueries, query.getSlop(), 
                                  query.getSlop() == 0);
  }

  @Override
	public void extractTerms(Set terms) {
		query.extractTerms(terms);
	}

  public String getField() { return fieldName; }

  @Override
  public Spans getSpans(IndexReader reader) throws IOException {
  	// With slop, the near query's own matching is used and the exact gaps between positions are
  	// not enforced.
  	if (query.getSlop() > 0)
    return nearQuery.getSpans(reader);
    
    // The sum of consecutive differences equals the last position minus the first. Positions 0,1,2
    // give 2, which equals 3 minus 1, so the phrase is contiguous and plain near matching
    // suffices. Positions 0,2 give 2 against 1, so they need the gap-aware spans.
    int totalGaps = 0;
    for(int i = 0; i < normalizedPositions.length - 1; i++) {
      totalGaps += (normalizedPositions[i + 1] - normalizedPositions[i]); 
    }

    if(totalGaps == (normalizedPositions.length - 1)) {
      return nearQuery.getSpans(reader);
    }
    else {
      return new NearSpansFixedPositionGaps(nearQuery, reader, 
                                            normalizedPositions);
    }
  }

  /**
   * Collects the wrapped query's terms into a new set on each call.
   */
  @Deprecated
  public Collection<Term> getTerms() {
  	HashSet<Term> terms = new HashSet<Term>();
  	query.extractTerms(terms);
  	return terms;
  }

  @Override
  public String toString(String field) {
    return query.toString(field);
  }
  
  // Accessor for the wrapped MultiPhraseQuery.
  public Query getQuery() {
  	return query;
  }
}
