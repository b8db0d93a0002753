package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.search.CustomHitCollector;
import com.ibm.es.nuvo.search.query.ResultsExceededLimitException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

/**
 * SelectivityCollector is a subclass of CustomHitCollector
 */

public class SelectivityCollector extends CustomHitCollector {

    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    private static final String sourceClass = SelectivityCollector.class.getName();
    private final static Logger s_logger = Logger.getLogger(sourceClass);
    
	private String seedVal;
    private int seedInt;
    private Scorer scorer = null;

    private int baseDoc = 0;
    private int resultsLimit = -1;
    private int computedResultsLimit = -1;
    private int seedRange = 1;

    int mFactor = 10000;
    
    public SelectivityCollector() {   
		InyoTracer.entering(sourceClass, "SelectivityCollector");

		totalHits = 0;
		totalDocs = -1;
		lastDocId = -1;
		estimate = -1;
		timedOut = false;
		duration = CFG.System().getEstimationQueryTimeoutMS().intValue();
		startTime = System.currentTimeMillis();
		
		InyoTracer.exiting(sourceClass, "SelectivityCollector");
    }

    /**
     * The score is ignored; only the hit count and position matter for estimation.
     */
    public void collect(int docId, float score) throws IOException {
    	collect(docId);
    }

    public int getNumOfDocs() {
        return this.totalDocs;
    }
    
    public int getLastDocId(){
    	return this.lastDocId;
    }
    
    public long getTimeSpent() {
    	return this.timeSpent;
    }
    
    public boolean toSearchForEstimate() {
		InyoTracer.entering(sourceClass, "toSearchForEstimate");

    	return true;
    }

    public void setSeedValue(String val) {
        this.seedVal = val;
    }

    public int getEstimate() {
		InyoTracer.entering(sourceClass, "getEstimate");
    	// Estimation only applies to a seeded, partial query; without a seed the raw hit count is
    	// the estimate. A result already computed is reused.
    	if(estimate < 0 && seedVal != null){
    		computeEstimate();   		
    	}
    	else if(seedVal == null)
    		estimate = totalHits;
    	
    	return estimate;
    }
    
    /*
     * method to get a static copy of the set of numeric seeds ranging from 0-9999 sorted lexicographically
     *
     * @param none
     *
     * @return the sorted seeds as a List<String>
     *
     */
    static List<String> s_seeds = new ArrayList<String>();
    
    public static List<String> getSeeds() {
    
        // Double-checked build: the full list is made in a local and published in one assignment,
        // so readers never see a half-filled list. The sort is lexicographic, e.g. "10" before
        // "2".
        if (s_seeds.size() == 0) {
            synchronized(s_seeds) {
                if (s_seeds.size() == 0) {
                   
                // build the list of seeds
                	List<String> tempSeeds = new ArrayList<String>(10000);
                    for (int i = 0; i < 10000; i++) {
                    	tempSeeds.add(Integer.toString(i));               
                    }
                    // sort the list of seeds
                    Collections.sort(tempSeeds);
                    s_seeds = tempSeeds;
                }
            }
        }
        
        return s_seeds;
    }

    /*
     * This method returns the number of documents in the collection that has the same seed value
     *
     * @param seed A string representation of the seed
     *
     * @return An Integer representing the number of documents with the requested seed value
     *
     */

    private int getSeedFrequency(String seed) {
    	// The 10000 default is kept for a null seed or a failed lookup.
    	int freq = 10000;
        if (seed != null) {
            Term seedTerm = new Term("_seed", seed);
            try {
				freq = searcher.getIndexReader().docFreq(seedTerm);
			} catch (IOException e) {
				// keep the default frequency
			}
        }

        return freq;
    }    
        
    private int totalDocs;
    private int lastDocId;
    private long startTime;
    private long duration;
	private long timeSpent;
	private int estimate;
	private boolean timedOut;
    
    private void computeEstimate() {
		InyoTracer.entering(sourceClass, "computeEstimate");

		int n = totalHits;
		if(n <= 0)
			estimate = 1;
		else{
			if(!timedOut)
				estimate = n * mFactor;
			else {
				// After a timeout, hits are scaled by the share of the index scanned: 50 hits by
				// doc 2000 of 10000 docs gives 250 hits, times mFactor. A lastDocId of 0 gives a
				// zero or overflowing result, which the clamp below turns into 1 or totalDocs.
				int estHits = (int)((double)n / lastDocId * totalDocs);
				estimate = estHits * mFactor;
			}
		}
		
		// The estimate is kept between 1 and the document count, then capped by any results limit.
		if(estimate > totalDocs)
			estimate = totalDocs;
		else if(estimate <= 0)
			estimate = 1;
		
    	if(resultsLimit > 0 && estimate > resultsLimit) {
    		// if results limit exists, use that in case estimate is too high
    		estimate = resultsLimit;
    	}

        if (s_logger.isLoggable(Level.FINE)) 
            s_logger.log(Level.FINE, getEstimateLogging());

		InyoTracer.exiting(sourceClass, "computeEstimate");
    }
    
    private String getEstimateLogging() {
    	StringBuffer log = new StringBuffer();
    	log.append("Estimation Logging:\n");
    	log.append("\t\ttotalDocs=" +totalDocs+"\n" );
    	log.append("\t\tmFactor=" +mFactor+"\n" );
    	log.append("\t\tseedVal=" +seedVal+"\n" );
    	log.append("\t\tresultsLimit=" +resultsLimit+"\n" );
    	log.append("\t\tcomputedResultsLimit=" +computedResultsLimit+"\n" );
    	log.append("\t\tseedRange=" +seedRange+"\n" );
    	log.append("\t\ttotalHits=" +totalHits+"\n" );
    	log.append("\t\testimate=" +estimate+"\n" );
    	log.append("\t\ttimedOut=" +timedOut+"\n" );
    	log.append("\t\tlastDocId=" +lastDocId+"\n" );
    	return log.toString();
    }

    public static void main(String args[]) {

    }
    
	@Override
	public boolean acceptsDocsOutOfOrder() {
		return true;
	}

	public void collect(int docId) throws IOException {
		InyoTracer.entering(sourceClass, "collect");

		totalHits++;

		// Only seeded queries are timed; a timeout stops the search with a RuntimeException and
		// records how far it got.
		if(seedVal != null) {
			//save docId to compute estimate if timedout
			lastDocId = baseDoc + docId; 

			//compute the time spent if seed val is not null
			timeSpent = System.currentTimeMillis() - startTime;
			
			//throw an exception if the lucene query has timed
			if(timeSpent >= duration) {
				timedOut = true;
				throw new RuntimeException("timedout");
			}
		}

		//compute num docs search to throw an exception if it has been reached
		if(resultsLimit > 0 && totalHits >= computedResultsLimit){
			throw new ResultsExceededLimitException();
		}
		
		InyoTracer.exiting(sourceClass, "collect");
	}

	@Override
	public void setNextReader(IndexReader reader, int baseDoc) throws IOException {
		this.baseDoc = baseDoc;		
	}
	
	public void setScorer(Scorer scorer) throws IOException {
		this.scorer = scorer;
	}

	public void setResultsLimitAndFactor(int resultsLimit, int range,
			String seedVal) {
		this.seedVal = seedVal;
		this.seedRange = range;
		this.resultsLimit = resultsLimit;
		// When a seed is given, computedResultsLimit is set in setIndexSearcher, which needs
		// mFactor and so must be called after this method.
		if(seedVal == null)
			this.computedResultsLimit = this.resultsLimit;
		properties = new CollectorProperties(resultsLimit, range, seedVal);
	}
	
	@Override
	public void setIndexSearcher(IndexSearcher searcher) {
		super.setIndexSearcher(searcher);
		this.totalDocs = this.searcher.getIndexReader().numDocs();

		//compute the factor needed to determine actual num hits
		if(this.seedRange < 2){
			// A single seed gives a factor of document count over documents carrying that seed,
			// e.g. 1,000,000 / 100 = 10000; a frequency of 0 keeps the previous factor.
			double seedFrequency = getSeedFrequency(seedVal); 
			if(seedFrequency > 0)
			mFactor = (int)((double)getNumOfDocs() / seedFrequency);
		}
		else{
			// Over a range of seeds the factor is 10000 seeds over the range, e.g. a range of 50
			// gives 200.
			mFactor = (10000 / seedRange);
		}
		
		
		//compute the number of hits that a partial index query
		//should reach in order to estimate at or just over
		//resultsLimit
		if(this.resultsLimit > 0 && this.seedVal != null){
			// This rounds up, so the scaled hits reach at least resultsLimit: a limit of 1000 with
			// a factor of 300 needs 4 hits.
			if(this.resultsLimit > 0 && this.resultsLimit % mFactor == 0)
				this.computedResultsLimit = this.resultsLimit / mFactor;
			else
				this.computedResultsLimit = this.resultsLimit / mFactor +1;
		}	
	}

}
