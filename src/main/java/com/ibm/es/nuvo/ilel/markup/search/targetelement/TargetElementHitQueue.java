package com.ibm.es.nuvo.ilel.markup.search.targetelement;

import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.util.PriorityQueue;

/**
 * Holds the best hits of a TargetElementCollector. The top of the queue is the weakest hit: the
 * lowest score, and among equal scores the highest document id.
 */
class TargetElementHitQueue extends PriorityQueue<ScoreDoc>
{
    TargetElementHitQueue(int size)
    {
        // The size is the capacity: the most hits the queue keeps.
        initialize(size);
    }

    @Override
    protected boolean lessThan(ScoreDoc hitA, ScoreDoc hitB)
    {
        if (hitA.score == hitB.score)
        {
            // On equal scores the higher document id counts as weaker, so it is dropped first and
            // lower ids win ties.
            return hitA.doc > hitB.doc;
        }

        return hitA.score < hitB.score;
    }
}
