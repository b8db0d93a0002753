/*
 * Merges results that search threads write into per-segment memory writers, one per input, into a
 * single StreamingHitCollector. call() drains the writers strictly in index order and records the
 * current segment in a volatile field that other threads read. Exceptions reported from other
 * threads through addException are queued and passed to the collector from the draining loop. A
 * collector failure or stopMux sets done, and the final stopMux marks each unfinished writer from
 * the current segment onward as done.
 */
package com.ibm.es.nuvo.inyo.search.parallel;

import com.ibm.es.nuvo.inyo.search.StreamingHitCollector;
import com.ibm.es.nuvo.inyo.util.InyoResultsMemoryWriter;
import com.ibm.es.nuvo.search.query.ResultsExceededLimitException;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class aggregates query results that are generated in parallel from multiple search threads.
 * Each search thread writes the results that are processed on a segment-by-segment basis into a memory
 * buffer. The MUX thread takes these results and milks them into the collector.
 * 
 * The MUX keeps track of the current segment it is processing. This is needed for stopping the ongoing search
 * in case the query limits were met or the read ahead threads need to be notified that the results are no longer needed.
 */
public class MuxInyoResultsWriter implements Callable<Void> {
    
    private static final String sourceClass = MuxInyoResultsWriter.class.getName();

    private static final Logger s_logger = Logger.getLogger(sourceClass);
    
    private StreamingHitCollector mainCollector;
    
    private final String queryStr;
    private Exception _mainCollectorException;
        
    private InyoResultsMemoryWriter [] memoryWriters;
    
    private final int numOfInputs;
    
    
    private ConcurrentLinkedQueue<SignalException> exceptionQueue;
    
    /**
     * Set while exceptionQueue may hold entries, so checkException skips locking otherwise; it
     * also serves as the lock for adding and draining.
     */
    private AtomicBoolean memoryWriterEexception;
    
    //Early termination notification signal true -> terminate now
    private volatile boolean done;
    
    /**
     * -1 until call() reaches the first writer; readers clamp it to 0 before using it as an index.
     */
    private volatile int muxCurrentSegment;
    
    /**
     * Zero means no limit, and moreResultsNeeded then always returns true.
     */
    private final int totalNumberOfNeededResults;
    
    /**
     * Once this reaches the needed total, moreResultsNeeded returns false without recomputing.
     */
    private volatile int estimatedNumberOfResults;
    
    //Tag to trace log
    private final int srTag;  
    
    public int getMuxCurrentSegment() {
        return this.muxCurrentSegment;
    }
    
    public MuxInyoResultsWriter(StreamingHitCollector mainCollector, int numberOfInputs, int totalNumberOfNeededResults,String querySTR, int srTag) {
        
        this.mainCollector = mainCollector;
        this.queryStr = querySTR;
        this._mainCollectorException = null;

        this.memoryWriters = new InyoResultsMemoryWriter[numberOfInputs];
        this.numOfInputs = numberOfInputs;
        this.srTag = srTag;
        for(int i = 0; i < numberOfInputs; i++){
            this.memoryWriters[i] = new InyoResultsMemoryWriter(i, this);
        }
        this.muxCurrentSegment = -1;
        this.done = false;
        
        this.exceptionQueue = new ConcurrentLinkedQueue<SignalException>();
        this.memoryWriterEexception = new AtomicBoolean(false);
        this.totalNumberOfNeededResults = totalNumberOfNeededResults;
        this.estimatedNumberOfResults = 0;
    }
    
    public int getSRTag() {
    	return this.srTag;
    }
    
    public Void call() {
    	
        int memoryWriterIndex = 0;
        if( s_logger.isLoggable(Level.FINER) ){
            s_logger.fine("Starting MuxInyoResultsWriter thread [" + this.srTag + ']' );
        }
        try{
    		for(memoryWriterIndex = 0 ; memoryWriterIndex  < this.numOfInputs; memoryWriterIndex++){
    			// done can be set by stopMux from another thread, or by a collector failure in the
    			// previous segment.
    			if(this.done){// In case of exception break on the first one
    				break;				
    			}

    			//MuxInyoResultsWriter working on current segment
    			this.muxCurrentSegment = memoryWriterIndex;
    			// Forwards at most one queued exception to the collector before each segment.
    			checkException();
    			
    			InyoResultsMemoryWriter inputWriter = this.memoryWriters[memoryWriterIndex];
    			
    			if( inputWriter == null){
    				s_logger.severe("InyoResultsMemoryWriter number " + memoryWriterIndex +" (segmnt=" +this.muxCurrentSegment +") is null!!!!!!!");
    				return null;
    			}
    			
    			try {
    				
    				
    				
    				//iterate over each writer and write results
    				while (inputWriter.hasMoreResults() ) {

    					checkException();
    					InyoResultsMemoryWriter.InyoResultWrapper resultWrapper = inputWriter.getNextResult();
    					if(resultWrapper != null){
    						try {
    							this.mainCollector.collect(resultWrapper.getInyoResult(), 
    									resultWrapper.getIgnoreIOException());
    						}

    						catch (Exception e) {
    							
    							//ResultsExceededLimitException gets special treatment 
    							if (e instanceof ResultsExceededLimitException) {
    								// Records the doc id of the result that hit the limit; any
    								// collector exception, this one included, is kept and ends the
    								// merge.
    								this.mainCollector.setLastDocId(resultWrapper.getInyoResult().getLuceneDocId());
    							}

    							//other exceptions will be handled by stopMux(), called by finally block 
    							this.done = true;    						
    							this._mainCollectorException = e;
    							// Leaves only the inner loop; done ends the outer loop at its next
    							// check.
    							break; //get out of while
    						}
    					}
    				}
    			}
    			finally{
    				// Marks each writer done as soon as the mux leaves it, passing true first only
    				// when the collector has failed; stopMux passes false and true instead.
    				inputWriter.setDone(_mainCollectorException != null, false);
    			}
    		}
    	}
        finally{
    		// Runs on every exit path, including exceptions and the early null return.
    		stopMux(this.numOfInputs); 
    		if( s_logger.isLoggable(Level.FINER) ){
    			s_logger.log(Level.FINER, new StringBuilder().append("MuxInyoResultsWriter is done writing results for query: ")

    					.append(this.queryStr)
    					.append(" after segment ")
    					.append(this.muxCurrentSegment)
    					.append(" (out of ")
    					.append(this.numOfInputs)
    					.append(" segments). ")
    					.append('[')
    					.append(this.srTag)
    					.append(']').toString() );

    		}
    	}
		return null;
	}

    public InyoResultsMemoryWriter getMemoryWriter(int segmentID) {
        if( segmentID >= 0 && segmentID < this.numOfInputs)
            return this.memoryWriters[segmentID];
        else
            return null;
    }
    
    public boolean isDone(){
    	return this.done;
    }
    
    public Exception getMainCollectorException(){
    	return this._mainCollectorException;
    }
    
    public int getEstimateNumberOfFoundResults() {
    	return this.estimatedNumberOfResults;
    }
    
    /**
     * Example: needing 100 with a hit count of 60, mux on segment 2 of 4, and 10 and 15 results
     * queued in segments 2 and 3, the estimate is 85, so more are needed.
     */
    public boolean moreResultsNeeded() {
        if (this.totalNumberOfNeededResults == 0) {
        	return true;
        }
        else if(this.estimatedNumberOfResults >= this.totalNumberOfNeededResults)
        	return false;
        else {
        	estimateNumberOfResultsFound();
        	return(this.estimatedNumberOfResults < this.totalNumberOfNeededResults);
        }
    }
    
    private void estimateNumberOfResultsFound(){
		int estimation = this.mainCollector.getHitCount();
    	if(estimation >= this.totalNumberOfNeededResults){
    		this.estimatedNumberOfResults = estimation;
    		return;
    	}
    	// Writers before the current segment are left out; queued results from the current one
    	// onward are added to the hit count.
    	int i = Math.max(this.muxCurrentSegment, 0);
    	while ( i < this.numOfInputs ) {
    		estimation += this.memoryWriters[i++].getNumberOfResultsInQueue();
    	}
    	this.estimatedNumberOfResults = estimation;
    }
    
    public void addException(Exception ex, boolean justSignal, int segmentID) {
    	// Adding under the lock that checkException drains with keeps the flag from being cleared
    	// while a newly added entry is still queued.
    	synchronized (this.memoryWriterEexception) {
    		this.exceptionQueue.add(new SignalException(ex, justSignal));
    		this.memoryWriterEexception.set(true);
        }  
    }
    
    private void checkException(){
    	if(this.memoryWriterEexception.get()){
    		synchronized (this.memoryWriterEexception) {
    			if(this.memoryWriterEexception.get()){
    				// Handles one entry per call, and the flag stays set while more remain, so
    				// later calls keep draining.
    				SignalException signalEX = this.exceptionQueue.poll();
    				if(signalEX != null){
    					this.mainCollector.write(signalEX.getException(), signalEX.getSignal());
    				}
    				if(this.exceptionQueue.isEmpty()){//Exception is handeld
    					this.memoryWriterEexception.set(false);
    				}
    			}
    		}
    	}
    }

    /**
     * Synchronized so concurrent stop calls do not interleave; it starts at the current segment,
     * clamped from -1 to 0, and skips writers already done.
     */
    public synchronized void stopMux(int maxMemoryWriter){
    	if( s_logger.isLoggable(Level.FINER)){
    		s_logger.fine("MuxInyoResultsWriter stopMux, maxMemoryWriter: " + maxMemoryWriter + " [" + srTag + "]");
    	}
    	this.done = true;//Early termination notification signal true -> terminate now
    	for(int i = Math.max(this.muxCurrentSegment, 0); i < maxMemoryWriter; i++){
    		if(!this.memoryWriters[i].isDone()){
    			this.memoryWriters[i].setDone(false,true);    		
    		}
    	}
    }
    
	public StreamingHitCollector getMainCollector() {
		return mainCollector;
	}

}
