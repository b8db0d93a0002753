package com.ibm.es.nuvo.ilel.markup.search.targetelement;

import java.io.Serializable;

/**
 * A TopDocs-like result whose score docs also carry target element ids. Its scoreDocs are ordered
 * by descending score.
 */
public class TargetElementTopDocs implements Serializable
{
    // number of hits (same as TopDocs)
    public int totalHits;

    // modified array of ScoreDoc (now TargetElementScoreDoc with an array of target elements)
    public TargetElementScoreDoc[] scoreDocs;

    private float maxScore;
    /**
     * @return Returns the maxScore.
     */
    public float getMaxScore() {
        return maxScore;
    }
    /**
     * @param maxScore The maxScore to set.
     */
    public void setMaxScore(float maxScore) {
        this.maxScore = maxScore;
    }

    private static final long serialVersionUID = 1L;

    /**
     * maxScore is negative infinity when there were no hits.
     */
    TargetElementTopDocs(int totalHits, TargetElementScoreDoc[] scoreDocs, float maxScore)
    {
        this.totalHits = totalHits;
        this.scoreDocs = scoreDocs;
        this.maxScore = maxScore;
    }
}
