/*
 * Collects the top numHits documents by text score and records, for each queued hit, the element
 * ids reported by the MarkupScorers registered through addMarkupScorer. The constructor walks the
 * query tree, recursing through BooleanQuery clauses, and links every MarkupContainsQuery that has
 * target elements to the last one found, which is handed this collector. collect reads the score
 * from the scorer given to setScorer, adds the segment base from setNextReader, and stores element
 * arrays in docElements keyed by the queued ScoreDoc. targetElementTopDocs drains the queue into
 * the result array, or rethrows the first IOException hit while reading elements.
 */
package com.ibm.es.nuvo.ilel.markup.search.targetelement;

import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;
import com.ibm.es.nuvo.ilel.markup.search.MarkupScorer;
import com.ibm.es.nuvo.ilel.markup.util.IntArrayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.PriorityQueue;

public class TargetElementCollector extends Collector
{

    private int 				numHits;
    /**
     * Score at the top of the hit queue, refreshed after every insert; once the queue is full, a
     * hit scoring below it is not inserted.
     */
    private float 				minScore = 0.0f;
    private int 				totalHits;
    private PriorityQueue<ScoreDoc> hq;
    private ArrayList<MarkupScorer> markupScorers;
    private boolean 			hasTargetElements = false;
    private boolean 			hasScorers = false;
    /**
     * Entries are added and removed together with their ScoreDoc in the queue, so only queued hits
     * keep element arrays.
     */
    private HashMap<ScoreDoc,int[]> docElements;
    
    /**
     * After the first failure collect ignores all later documents, and only the first exception is
     * kept for targetElementTopDocs.
     */
    private boolean				collectionFailed = false;
    private IOException			failException = null;
    private int                 base;
    private Scorer              textScorer;

    public TargetElementCollector(Query query, int numHits) throws TargetElementCollectorException
    {
        this.numHits = numHits;
        hq = new TargetElementHitQueue(numHits);
        markupScorers = new ArrayList<>();
        docElements = new HashMap<>();
        hasTargetElements = assignMarkupContainsQueries(query);
    }

    /**
     * Returns true if any MarkupContainsQuery with target elements was found; the loop does not
     * stop early, so every such query in every clause is added to queueList. Other query types add
     * nothing.
     */
    private boolean findMarkupContainsQueries(Query query, LinkedList<MarkupContainsQuery> queryList) throws TargetElementCollectorException
    {
        if (query instanceof MarkupContainsQuery)
        {
            MarkupContainsQuery markupContainsQuery = (MarkupContainsQuery) query;

            if (markupContainsQuery.hasTargetElements())
            {
                queryList.add(markupContainsQuery);

                return true;
            }
            else
            {
                return false;
            }
        }
        else if (query instanceof BooleanQuery)
        {
            boolean hasTE = false;

            BooleanClause[] clauses = ((BooleanQuery) query).getClauses();

            for (int i = 0; i < clauses.length; i++)
            {
                if (findMarkupContainsQueries(clauses[i].getQuery(), queryList))
                {
                    hasTE = true;
                }
            }

            return hasTE;
        }

        return false;
    }



    /**
     * Returns false when no query with target elements is found, leaving hasTargetElements false
     * and no query linked to this collector.
     */
    private boolean assignMarkupContainsQueries(Query query) throws TargetElementCollectorException
    {
        // find all MarkupContainsQueries with marked target elements
        // and link them together such that they collaborate in
        // constructing the resulting document element list
        LinkedList<MarkupContainsQuery> queryList = new LinkedList<>();

        if (!findMarkupContainsQueries(query, queryList))
        {		
            return false;
        }

        // link found MarkupContainsQueries together, the last Query
        // as the TargetElementHandler for all preceding Queries
        MarkupContainsQuery lastQuery = queryList.getLast();
        Iterator<MarkupContainsQuery> it = queryList.iterator();

        while (it.hasNext())
        {
            MarkupContainsQuery currQuery = it.next();
            // The last query is included in this loop, so it becomes its own handler too.
            currQuery.setTargetElementHandlerAndRoot(lastQuery, query);
        }

        try
        {
            lastQuery.setTargetElementCollector(this);

            return true;
        }   
        catch (InterruptedException e)
        {
            throw new TargetElementCollectorException(e);
        }
    }

    @Override
    public void collect(int doc) throws IOException
    {
        // Hits with a score of zero or less are neither counted in totalHits nor queued.
        float score = textScorer.score();

        if (score > 0.0f && !collectionFailed)
        {
            totalHits++;

            if (hq.size() < numHits)
            {
                // queue not full
                addToQueue(doc + base, score);
            }
            else if (score >= minScore)
            {
                // With scorers, the lowest entry is popped first so its element array can be
                // dropped from docElements; without them, insertWithOverflow evicts it on its own.
                if (hasScorers)
                {
                    // remove top element for insertion
                    ScoreDoc toRemove = hq.pop();
                    docElements.remove(toRemove);
                }

                addToQueue(doc + base, score);
            }
        }
    }

    private void addToQueue(int doc, float score)
    {
        ScoreDoc toAdd = new ScoreDoc(doc, score);

        hq.insertWithOverflow(toAdd);
        minScore = hq.top().score;

        // get matching elements and store for same doc
        if (hasScorers)
        {
            int[] elements = null;

            try
            {
                if (markupScorers.size() == 1)
                {
                    MarkupScorer scorer = markupScorers.get(0);

                    // A scorer's docID is relative to the segment, so base is added; if the scorer
                    // is not on this document, elements stays null.
                    if (scorer.docID() + base == doc)
                    {
                        // store elements in doc
                        elements = scorer.getElements();
                    }
                }
                else // get elements for multiple scorers
                {
                    // store elements in doc
                    elements = getElementsMultipleScorers(doc);
                }
            }
            catch (IOException e)
            {
                collectionFailed = true;

                if (failException == null)
                {
                    failException = e;
                }
            }

            // An entry is stored even when elements is null, including after a failure.
            docElements.put(toAdd, elements);
        }
    }

    /**
     * Example: scorers on this document returning [7, 3] and [7, 9] are concatenated into [7, 3,
     * 7, 9] and sorted into [3, 7, 7, 9] before duplicates are removed.
     */
    private int[] getElementsMultipleScorers(int doc) throws IOException
    {
        ListIterator<MarkupScorer> itScorers = markupScorers.listIterator();
        ArrayList<int[]> elementArrays = new ArrayList<int[]>();
        int totalElements = 0;

        while (itScorers.hasNext())
        {
            // get matching doc ids from MarkupScorer instances
            MarkupScorer scorer = itScorers.next();

            if (scorer.docID() + base == doc)
            {
                int temp[] = scorer.getElements();

                if (temp.length > 0)
                {
                    elementArrays.add(temp);
                    totalElements += temp.length;
                }
            }
        }

        // Returns null, not an empty array, when no scorer on this document reported any elements.
        if (totalElements == 0)
        {
            return null;
        }
        else
        {
            // collect all elements in one array
            int elements[] = new int[totalElements];
            int offset = 0;
            ListIterator<int[]> itArrays = elementArrays.listIterator();

            while (itArrays.hasNext())
            {
                int[] temp = itArrays.next();
                System.arraycopy(temp, 0, elements, offset, temp.length);
                offset += temp.length;
            }

            // sort and remove duplicates
            Arrays.sort(elements);
            elements = IntArrayUtils.removeDuplicates(elements);

            return elements;
        }

    }

    public int getTotalHits()
    {
        return totalHits;
    }


    public TargetElementTopDocs targetElementTopDocs() throws IOException
    {
        if (collectionFailed)
        {
            // Throwing here leaves the queue and stored elements untouched.
            throw failException;
        }

        TargetElementScoreDoc[] scoreDocs = new TargetElementScoreDoc[hq.size()];

        // Each pop is written one slot further toward the front, so the first entry popped ends up
        // in the last slot. The loop empties the queue.
        for (int i = hq.size() - 1; i >= 0; i--)
        {
            ScoreDoc scoreDoc = hq.pop();

            // get TargetElementScoreDoc with results
            int[] elements = docElements.get(scoreDoc);

            scoreDocs[i] = new TargetElementScoreDoc(scoreDoc.doc, scoreDoc.score, elements);
        }

        // output retrieved documents
        float maxScore = (totalHits == 0)? Float.NEGATIVE_INFINITY : scoreDocs[0].score;
        // Releases the scorers and element arrays once they have been copied into the result;
        // hasScorers is not reset.
        markupScorers.clear();
        docElements.clear();

        return new TargetElementTopDocs(totalHits, scoreDocs, maxScore);
    }

    public void addMarkupScorer(MarkupScorer markupScorer)
    {
        // hasScorers stays true from now on, which turns on element lookup in collect and
        // addToQueue.
        markupScorers.add(markupScorer);
        hasScorers = true;
    }

    public boolean hasTargetElements()
    {
        return hasTargetElements;
    }

    /**
     * In-order delivery matters because addToQueue compares each MarkupScorer's current docID with
     * the document being collected.
     */
    @Override
    public boolean acceptsDocsOutOfOrder()
    {
        // Documents must be collected in increasing doc id order
        return false;
    }

    @Override
    public void setNextReader(IndexReader reader, int base) throws IOException
    {
        // Added to every segment-relative doc id in collect and to each scorer docID before
        // comparing.
        this.base = base;        
    }

    @Override
    public void setScorer(Scorer scorer) throws IOException
    {
        textScorer = scorer;        
    }
}
