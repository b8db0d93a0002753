package com.ibm.es.nuvo.ilel.markup.search.targetelement;

import org.apache.lucene.search.ScoreDoc;

/**
 * Extends ScoreDoc builtin type to add array of target elements.
 *
 */
public class TargetElementScoreDoc extends ScoreDoc
{
    // Add target element array
    public int[] elements;

    private static final long serialVersionUID = 1L;

    /**
     * elements holds the target element ids, sorted and unique when several scorers contribute. It
     * may be null when no elements matched.
     */
    public TargetElementScoreDoc(int doc, float score, int[] elements)
    {
        super(doc, score);

        this.elements = elements;
    }
}
