/*
 * Wraps another query so that matching resumes at a given index-wide document id, skipping earlier
 * hits and otherwise passing through the wrapped query's scores, terms, text and explanations. The
 * weight turns that id into a per-segment one through each segment's starting id. It gets that id
 * by summing the maxDoc of readers seen so far, or by looking it up in the segmentBaseDoc array.
 * The outer boost is folded into normalisation and into rewritten queries.
 */
package com.ibm.es.nuvo.search.query;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

public class ContinuationQuery extends Query
{

  private static final long serialVersionUID = -7054718790737683550L;
  private static final String COPYRIGHT = "Confidential Source Materials \u00a9 Copyright Example Corp. 2006, 2012. Use, duplication or disclosure restricted.";
  private static final Logger s_logger = Logger.getLogger(ContinuationQuery.class.getName());

  private Query subQ;

  private final int startDocId;
  private final int segmentBaseDoc[];

  public ContinuationQuery(Query subQ, int startDocId, int[] segmentBaseDoc)
  {
    this.subQ = subQ;
    this.startDocId = startDocId;
    this.segmentBaseDoc = segmentBaseDoc;
  }

  public Weight createWeight(Searcher searcher) throws IOException
  {
    return new ContinuationQueryWeight(searcher);
  }

  /**
   * Adds the terms of the wrapped query to the given set.
   * 
   * @param terms
   *          the set receiving the terms
   */
  @Override
  public void extractTerms(Set<Term> terms)
  {
    subQ.extractTerms(terms);
  }

  @Override
  public String toString(String field)
  {
    return subQ.toString(field);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ContinuationQuery)
    {
      // Boost and segment bases take no part in equality.
      return subQ.equals(((ContinuationQuery) o).subQ) && startDocId == ((ContinuationQuery) o).startDocId;
    }
    return false;
  }

  @Override
  public Query rewrite(IndexReader reader) throws IOException
  {
    Query query = subQ.rewrite(reader);
    // Otherwise the outer boost is multiplied into the rewritten query's own, e.g. 2 × 1.5 = 3,
    // changing that query in place.
    if (query == subQ)
    {
      return this;
    }
    if (this.getBoost() != 1.0f)
    {
      query.setBoost(this.getBoost() * query.getBoost());
    }
    return new ContinuationQuery(query, startDocId, segmentBaseDoc);
  }

  private class ContinuationQueryScorer extends Scorer
  {

    // pointer to current doc
    private int doc = -1;

    // keep a reference to the subQScorer
    private Scorer subQScorer = null;

    // the document base of the segment this scorer works on
    int baseDoc;

    ContinuationQueryScorer(int baseDoc, Scorer subQScorer, Similarity similarity, Weight subQWeight, byte[] norms) throws IOException
    {
      super(similarity, subQWeight);
      this.subQScorer = subQScorer;
      this.baseDoc = baseDoc;

    }

    @Override
    public int nextDoc() throws IOException
    {
      // Local start is startDocId minus baseDoc. Example: segments of 100 and 50 docs, start 120:
      // the first advances past its end and finds nothing, the second advances to 20. A start in
      // an earlier segment gives a negative local value, so nextDoc runs from the beginning.
      if (doc < startDocId - baseDoc)
        doc = subQScorer.advance(startDocId - baseDoc);
      else
        doc = subQScorer.nextDoc();
      return doc;
    }

    @Override
    public int advance(int target) throws IOException
    {
      // The target is passed on unchanged, so only nextDoc applies the start cutoff.
      doc = subQScorer.advance(target);
      return doc;
    }

    @Override
    public int docID()
    {
      return doc;
    }

    @Override
    public float score() throws IOException
    {
      return subQScorer.score();
    }

  }

  /**
   * An ContinuationWeight. Return a ContinuationQueryScorer scorer.
   */
  public class ContinuationQueryWeight extends Weight
  {

    private static final long serialVersionUID = 3670185570188217612L;

    private Similarity similarity;
    private Weight subQWeight;

    //keeps the current document base
    int baseDoc = 0;
    int prevReaderSize = 0;

    public ContinuationQueryWeight(Searcher searcher) throws IOException
    {
      this.similarity = searcher.getSimilarity();
      this.subQWeight = subQ.weight(searcher);
    }

    @Override
    public String toString()
    {
      return "weight(" + ContinuationQuery.this + ")";
    }

    /**
     * Returns the ContinuationQuery this Weight belongs to
     */
    @Override
    public Query getQuery()
    {
      return ContinuationQuery.this;
    }

    @Override
    public float getValue()
    {
      return subQWeight.getValue();
    }

    @Override
    public float sumOfSquaredWeights() throws IOException
    {
      return subQWeight.sumOfSquaredWeights() * ContinuationQuery.this.getBoost() * ContinuationQuery.this.getBoost();
    }

    @Override
    public void normalize(float queryNorm)
    {
      queryNorm *= ContinuationQuery.this.getBoost();
      subQWeight.normalize(queryNorm);
    }

    @Override
    public Explanation explain(IndexReader reader, int doc) throws IOException
    {
      // Explains with the wrapped weight alone, without the start cutoff.
      return this.subQWeight.explain(reader, doc);
    }

    @Override
    public Scorer scorer(IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException
    {
      //increase the docbase for the current segment
      baseDoc += this.prevReaderSize;
      this.prevReaderSize = reader.maxDoc();

      Scorer subQScorer = this.subQWeight.scorer(reader, scoreDocsInOrder, topScorer);
      if (subQScorer == null)
        return null;
      return new ContinuationQueryScorer(baseDoc, subQScorer, this.similarity, this.subQWeight, null);
    }

    /**
     * Takes the base from the constructor's array, so calls may come in any order.
     */
    public Scorer scorer(int segmentIndex, IndexReader reader, boolean scoreDocsInOrder, boolean topScorer) throws IOException
    {
      Scorer subQScorer = this.subQWeight.scorer(reader, scoreDocsInOrder, topScorer);
      if (subQScorer == null)
        return null;
      return new ContinuationQueryScorer(segmentBaseDoc[segmentIndex], subQScorer, this.similarity, this.subQWeight, null);
    }
  }

}
