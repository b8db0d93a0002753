/*
 * Searches one index segment. It points the collector at the segment's reader and doc base, builds
 * a scorer and scores every match into the collector. The scorer comes from one of three sources:
 * the weight itself when there is no filter, a reflective filtered-scorer factory supplied by the
 * worker when there is a filter, or a continuation-query weight's per-segment scorer. A streaming
 * collector's writer is marked done after scoring, and also when scorer creation fails with a
 * caught exception, so the mux writer does not wait for that segment.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.search.ResultsExceededLimitPerSegmentException;
import com.ibm.es.nuvo.search.query.ContinuationQuery;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.Weight;

public class ParallelSearchTask {	
	private final static String sourceClass = ParallelSearchTask.class.getName();
	private static final Logger s_logger = Logger.getLogger(sourceClass);

	final Weight weight;
	final IndexReader indexReader;
	final Collector collector;
	/**
	 * Doc base of the segment in the whole index, passed to setNextReader.
	 */
	final int startPoint;
	final Filter filter;
	final Similarity similarity;
	/**
	 * A static factory method, invoked with a null receiver; the worker sets it before call when a
	 * filter is needed.
	 */
	Method filteredScorer = null;	
	final boolean isStreamingHitCollector;
	final boolean isContinuationQuery;
	final int segmentID;
	final int srTag;
	
	public ParallelSearchTask(int segmentID, Weight weight, IndexReader indexReader, 
			Collector collector, Filter filter, int startPoint, Similarity similarity,
			boolean isStreamingHitCollector, boolean isContinuationQuery, int srTag) {
		this.weight = weight;
		this.indexReader = indexReader;
		this.collector = collector;
		this.filter = filter;
		this.similarity = similarity;
		this.startPoint = startPoint;
		this.isStreamingHitCollector = isStreamingHitCollector;
		this.isContinuationQuery = isContinuationQuery;
		this.segmentID = segmentID;
		this.srTag=srTag;
		
		if (collector instanceof StreamingHitCollector) {
			((StreamingHitCollector)collector).setSRTag(srTag);
		}
	}

	public void setFilterScorer(Method filterScorer) {
		this.filteredScorer = filterScorer;
	}
	
	/**
	 * Invoked directly by a worker on the worker's own thread; it always returns null.
	 */
	public Void call() throws IOException {
		Scorer scorer = null;
		boolean completeWithError = false;
			
		if (s_logger.isLoggable(Level.FINER)){
			 s_logger.finer("Starting ParallelSearchTask, segmentID: " + segmentID + " [" + srTag + "]");    	
		 }

		
		try {
			try {				
				// The collector learns the segment's reader and doc base before any document
				// reaches it.
				collector.setNextReader(indexReader, startPoint);
				// Create scorer
				
				if (!isContinuationQuery) {
					if (filter ==  null) {
						// In-order scoring is requested whenever the collector cannot accept
						// out-of-order documents.
						scorer = weight.scorer(indexReader, !collector.acceptsDocsOutOfOrder(), true);							
					}
					else {
						if (filteredScorer != null) {
							// Filtered scorer is created through the reflective factory method
							scorer = (Scorer) filteredScorer.invoke(null, indexReader, similarity, weight, weight, filter);
						}
						else {
							// The scorer stays null, so nothing is scored. A streaming writer is
							// still marked done without error.
							s_logger.log(Level.SEVERE, "filteredScorer was null. Could not create scorer properly" + " [" + srTag + ']');
						}
					}
				}
				else {
					// This is ContinuationQuery
					if(weight instanceof ContinuationQuery.ContinuationQueryWeight) {
						// If a continuation query has a different weight type, the scorer likewise
						// stays null.
						scorer =  ((ContinuationQuery.ContinuationQueryWeight)weight).scorer(segmentID, indexReader, !collector.acceptsDocsOutOfOrder(), true);
					}						
				}								
			} catch (IllegalArgumentException e) {
				s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));				
				throw scorerCreationFailed(e);
			} catch (IllegalAccessException e) {
				s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));				
				throw scorerCreationFailed(e);
			} catch (InvocationTargetException e) {
				s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));				
				throw scorerCreationFailed(e);
			} catch (IOException e) {
				// An IOException from setNextReader or scorer creation marks the writer done with
				// error and is rethrown unchanged.
				if(isStreamingHitCollector) {
					((StreamingHitCollector)collector).markWriterAsDone(true, /* this very worker is in the middle of executing*/false); 
				}
				throw e;
			}
			
			// Score the docs; a streaming writer is always marked done afterwards
			try {				
				if (scorer != null){
					scorer.score(collector);
				}
			} catch (ResultsExceededLimitPerSegmentException e) {
				// For streaming, hitting the per-segment limit just ends this segment with no
				// error. For other collectors it is rethrown as a failure.
				if(!isStreamingHitCollector) {
					completeWithError = true;
					throw e;
				}				
			} catch (IOException e) {
				completeWithError = true;
				throw e;
			} catch (RuntimeException e) {
				completeWithError = true;
				throw e;
			} finally {
				// The error flag passed here reflects whether scoring ended by a rethrown
				// exception.
				if(isStreamingHitCollector) {
					((StreamingHitCollector)collector).markWriterAsDone(completeWithError, /* this very worker is in the middle of executing*/false); 
				}
			}


		} finally {		
			if (s_logger.isLoggable(Level.FINER)){
				 s_logger.finer("Exiting ParallelSearchTask, segmentID: " + segmentID + " [" + srTag + "]");    	
			 }
		}
		return null;
	}	

	/**
	 * Marks a streaming writer done with error and returns, without throwing, an IOException that
	 * wraps the cause.
	 */
	private IOException scorerCreationFailed(Exception cause) {
		if(isStreamingHitCollector) {
			((StreamingHitCollector)collector).markWriterAsDone(true, /* this very worker is in the middle of executing*/false); 
		}
		IOException ioe = new IOException("Could not create scorer for segment " + segmentID + " [" + srTag + "]");
		ioe.initCause(cause);
		return ioe;
	}
}
