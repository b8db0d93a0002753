/*
 * Collects Lucene search hits and streams each one to a results writer, which is either a socket
 * writer or a memory writer. For every hit it reads a binary payload stored at the position of a
 * fixed key term, adds a truncated score, a summary field and a highlight as requested, and passes
 * them to the writer. The shared totalHits counter drives paging: socket writers skip hits up to
 * resultStartPoint, and a limit exception stops the search once start point plus limit hits have
 * been counted. setIndexSearcher must run before any collect call, because it opens the term
 * positions; setScorer supplies scores and setNextReader supplies the segment's docBase.
 */
package com.ibm.es.nuvo.inyo.search;

import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.es.nuvo.common.Constants;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.search.parallel.CollectorProperties;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoResult;
import com.ibm.es.nuvo.inyo.util.InyoResultsMemoryWriter;
import com.ibm.es.nuvo.inyo.util.InyoResultsSocketWriter;
import com.ibm.es.nuvo.inyo.util.InyoResultsWriter;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.search.CustomHitCollector;
import com.ibm.es.nuvo.search.ResultsExceededLimitPerSegmentException;
import com.ibm.es.nuvo.search.highlighter.ECMTSHighlighter;
import com.ibm.es.nuvo.search.query.ResultsExceededLimitException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

public class StreamingHitCollector extends CustomHitCollector {
	private static final String copyright =
		"Example Confidential OCO Source Materials \u00A9 Copyright Example Corp. "
				+ "2006, 2012.   US Government Users Restricted Rights - "
				+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
				+ "Contract with Example Corp.";

	private static final String sourceClass = StreamingHitCollector.class.getName(); 
	private static final Logger s_logger = Logger.getLogger( sourceClass );

    private InyoResultsWriter writer;
    private String collectionId;
	private boolean err;
	private boolean debug;
	private boolean profile;
    private int resultLimits;
    private int resultStartPoint = 0;
    private long timer;
    private byte[] resBuffer;
    /**
     * Opened on the whole index reader, not per segment, so collect must turn segment-local ids
     * into global ones with docBase before calling skipTo.
     */
    private TermPositions positions;
    private boolean scoreWanted;
    private boolean summaryWanted;
    private boolean highlightWanted;
    private Scorer outScorer = null;
    /**
     * Offset of the current segment within the searcher's reader; added to each per-segment doc
     * id.
     */
    private int docBase = 0;
    private boolean m_isStreaming = false;	
    private boolean isSocketWriter = false;
    private int lastDocId;
	private int srTag;
	
	/**
	 * The CollectorProperties is built while query is still null, so it does not take a result
	 * limit from a query here.
	 */
	public StreamingHitCollector(String colId, InyoResultsWriter writer)
	{
		InyoTracer.entering( sourceClass, "StreamingHitCollector"); 
		
		totalHits = 0;
        this.writer = writer;
        isSocketWriter = writer instanceof InyoResultsSocketWriter;
        collectionId = colId;
		err = false;

		query = null;
		luceneQueryForHighlighting = null;
		queryFieldsForHighlighting = null;

		searcher = null;
		resultLimits = 0;
		timer = 0;
		resBuffer = new byte[128];
		debug = false;
		
		properties = new CollectorProperties(query, writer, colId);
		
		
		InyoTracer.exiting( sourceClass, "StreamingHitCollector" ); 
	}

	
	public void setSRTag(int srTag)
	{
		this.srTag = srTag;
	}
	

	
	public void setDebugState(boolean val) {
		InyoTracer.entering( sourceClass, "setDebugState"); 
		debug = val;
		InyoTracer.exiting( sourceClass, "setDebugState" ); 
	}
	
	public void setProfileState(boolean val) {
		
		InyoTracer.entering( sourceClass, "setProfileState"); 

		profile = val;
		
		InyoTracer.exiting( sourceClass, "setProfileState" ); 
	}
	
	public void setResultLimit(int num) {
		
		InyoTracer.entering( sourceClass, "setResultLimit"); 

		resultLimits = num;
		
		InyoTracer.exiting( sourceClass, "setResultLimit" ); 
	}	
	
	/**
	 * Nanoseconds spent, summed over hits, seeking the key term and reading its payload; this only
	 * grows when profiling is on.
	 */
	public long getProfileInfo() {
		
		InyoTracer.entering( sourceClass, "getProfileInfo"); 

		return timer;
	}
	
	public void setScoreWanted(boolean val) {
		
		InyoTracer.entering( sourceClass, "setScoreWanted"); 

		scoreWanted = val;
		
		InyoTracer.exiting( sourceClass, "setScoreWanted" ); 
	}
	
	/**
	 * Opens the key term's positions over the whole reader. On an IOException the error goes to
	 * the writer, is logged only for socket writers, and ends the search with a RuntimeException.
	 */
	@Override
	public void setIndexSearcher(IndexSearcher searcher) {
		
		InyoTracer.entering();
		
		this.searcher = searcher;
		try 
		{
			positions = this.searcher.getIndexReader().termPositions(Constants.BINARY_KEY_TERM);
		}
		catch (IOException ex)
		{
			Message msg = new Message("D0023E.SEARCH_IO_EXCEPTION");
			InyoException e = new InyoException( msg, ex );
			writer.write( e );
			if ( isSocketWriter )
				s_logger.log(Level.SEVERE, e.getFormattedText(true));
			if (debug){
				System.err.println ("Exception in stream collector");
				ex.printStackTrace();
			}
			throw new RuntimeException ("Abnormal end from runtime", ex);
		}
		
		if ( properties !=null)
			properties.setSearcher(searcher);

		InyoTracer.exiting();
	}
	
	/**
	 * The score passed in is ignored; collect(int) reads the score from the scorer set by
	 * setScorer instead.
	 */
	public void collect(int docId, float score) throws IOException 
	{
		collect(docId);
	}

	
	// Maps a raw score to the range 0..1000.
	private short computeTruncatedScore (float score)
	{
		
		InyoTracer.entering( sourceClass, "computeTruncatedScore"); 

        // Positive scores up to 0.001 become 1 rather than truncating to 0; for example 0.0005
        // gives 1, 0.4567 gives 456, and 2.3 gives 1000.
        if (score >1.0)
            return 1000;
        else if (score > 0.0 && score <= 0.001)
            return 1;
        else 
            return (short)(score*1000);
    }	
	
	private short computeNormalizedScore (float score)
	{
		
		InyoTracer.entering( sourceClass, "computeNormalizedScore"); 

        // Maps a score with 1 - 4.4^-score scaled by 1000: a score of 0 gives 0, 1 gives 772, and
        // large scores approach 1000.
        return (short)((1.0-1.0/Math.pow(ALPHA, score))*1000.0);
    }
	
	// Base of the exponential used by computeNormalizedScore
	private static double ALPHA = 4.4;
	
	

	/**
	 * @return the summaryWanted
	 */
	public boolean isSummaryWanted() {
		return summaryWanted;
	}

	/**
	 * @param summaryWanted the summaryWanted to set
	 */
	public void setSummaryWanted(boolean summaryWanted) {
		this.summaryWanted = summaryWanted;
	}
	
	

	/**
	 * @return the highlightWanted
	 */
	public boolean isHighlightWanted() {
		return highlightWanted;
	}

	/**
	 * @param highlightWanted the highlightWanted to set
	 */
	public void setHighlightWanted(boolean highlightWanted) {
		this.highlightWanted = highlightWanted;
	}


	public int getResultStartPoint() {
		return resultStartPoint;
	}

	public void setResultStartPoint(int resultStartPoint) {
		this.resultStartPoint = resultStartPoint;
	}
	
	/**
	 * TermPositions.skipTo only moves forward, so hits must arrive in increasing doc id order.
	 */
	@Override
	public boolean acceptsDocsOutOfOrder() 
	  {
		return false;
	  }

	
	public void collect(int docId)throws IOException {
		
		boolean successfulWrite = true;
		short outScore = 0;

		docId = docId + docBase;
		InyoTracer.entering(); 
		
		// Every hit is counted, including hits before the start point that are never written, so
		// paging and limits work on this running total.
		totalHits ++;
		
		// Memory writers receive every hit; socket writers only receive hits after the first
		// resultStartPoint. With a start point of 10, hits 1 to 10 are skipped and hit 11 is the
		// first one written.
		if ( !isSocketWriter || (totalHits > resultStartPoint) ){
			
			long t0 = 0;
			byte[] buff;
			int len;
		
			try {
				if ( profile ) t0 = System.nanoTime();
			
				// Each document must contain the key term exactly once. Otherwise the corruption
				// is logged and the hit is left unwritten, but it still counts toward totalHits
				// and the limit.
				if (!positions.skipTo(docId) || positions.doc() != docId || positions.freq() != 1)
				{
					Message msg = new Message("D0068E.INDEX_FILE_CORRUPTED");
					s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				}
				else if(positions.nextPosition() >= 0)
				{
					if(positions.isPayloadAvailable()){
						len = positions.getPayloadLength();
						// resBuffer is offered as the destination, but the array returned here is
						// the one written out, together with len.
						buff = positions.getPayload(resBuffer,0);
					}else{
						Message msg = new Message("D0068E.INDEX_FILE_CORRUPTED");
						s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
						// Returns before the limit check below, although this hit was already
						// counted.
						return;
					}

					lastDocId = docId;
					if ( profile ) timer = timer + System.nanoTime() - t0;
			
			
					if (scoreWanted)
	                    outScore = computeTruncatedScore(outScorer.score());
			
            
					String summary = null;
					if (summaryWanted){
						Document document = searcher.doc(docId);
						Fieldable field = document.getFieldable("_plain_summary");
						if (field != null) {
							summary = field.stringValue();
						}
					}
			
					HighlightResult highlight = null;
					if (highlightWanted){
						ECMTSHighlighter highlighter = 
							new ECMTSHighlighter(
										searcher, 
										docId,
										searcher.doc(docId),
										luceneQueryForHighlighting, 
										queryFieldsForHighlighting,
										collectionId);
						// The fragment size is read from query, so setQuery must have been called
						// whenever highlighting is enabled.
						highlighter.setFragmentSize(query.getHighlightFragmentSize());
						highlight = highlighter.getHighlightedFragment();
					}
			
					if(debug)
					{
						InyoLogger.println ("doc id "+docId);
						InyoLogger.println (" Score "+outScore);
					}
				
					if(!isSocketWriter)
						((InyoResultsMemoryWriter)writer).setCurrentDocId(lastDocId);
	                
					successfulWrite = writer.write(buff,len,outScore, summary, highlight, m_isStreaming);

					// A failed write ends the whole search for socket writers. For memory writers
					// it only signals that the current segment is full.
					if (!successfulWrite)
					{
						if ( isSocketWriter )
						{
							err = true;
							throw new RuntimeException ("Abnormal end from runtime");
						}
						else
						{
				    	 	throw new ResultsExceededLimitPerSegmentException();
						}
				     }
				}
				
			}
			catch (ResultsExceededLimitPerSegmentException ex)
			{
				// in case where we have more than one segment to search, when the hit we have collected
				// number is not yet the limit requested by the user,
				// it should throw an exception to indicate to the code that it reached the limit of the
				// current segment it is processing
				throw ex;
			}
			catch (IOException ex)
			{
				err = true;
				Message msg = new Message("D0023E.SEARCH_IO_EXCEPTION");
				InyoException e = new InyoException( msg, ex );
				writer.write( e );
				s_logger.log(Level.SEVERE, e.getFormattedText(true));
				if (debug){
					System.err.println ("Exception in stream collector");
					ex.printStackTrace();
				}
				throw new RuntimeException ("Abnormal end from runtime");
			}
		}

		// The limit test runs after the write and uses equality. With start 10 and limit 5, the
		// exception is thrown as the 15th hit finishes, after hits 11 to 15 have been written.
		if (resultLimits > 0)
            {
                if (totalHits == (resultLimits + resultStartPoint))
	        {
				if ( isSocketWriter )
                    throw new ResultsExceededLimitException ();                
				else
		    		throw new ResultsExceededLimitPerSegmentException();
						
	        }
            }


		InyoTracer.exiting(); 
			
	}	
		

	/**
	 * Writes a result that is already built instead of reading a payload. Only socket writers are
	 * handled; for memory writers this call does nothing.
	 */
	public void collect(InyoResult result, boolean doIgnoreIOException)throws IOException {
        boolean successfulWrite = true;
        InyoTracer.entering(); 
       
        if( isSocketWriter ) {
	        totalHits ++;
	        if (totalHits > resultStartPoint) {
	        	successfulWrite = ((InyoResultsSocketWriter)writer).write(result, doIgnoreIOException);
	             if (!successfulWrite)
	             {
	                 	err = true;
	                 	throw new RuntimeException ("Abnormal end from runtime");
	             }
	        }
	
	        if (resultLimits > 0)
	        {
	             if (totalHits == (resultLimits + resultStartPoint))
	             {
	                 throw new ResultsExceededLimitException ();                                  
	             }
	        }
        }
        InyoTracer.exiting(); 
    }	
		
		
	@Override
	public void setNextReader(IndexReader indexreader, int docBase)
			throws IOException 
	{
		this.docBase = docBase;
	}

	@Override
	public void setScorer(Scorer scorer) 
			throws IOException 
	{
		outScorer = scorer;
	}
	
	
	public boolean isStreaming() {
		return m_isStreaming;
	}

	public void setStreaming(boolean m_isStreaming) {
		this.m_isStreaming = m_isStreaming;
	}
	
	/**
	 * Exceptions are passed on only to socket writers; for memory writers this call does nothing.
	 */
	public void write (Exception exception, boolean signal){
		if ( isSocketWriter ) 
    	 writer.write( exception, signal);
		
	}
	
	/**
	 * Only the memory writer receives the error and cleanup flags; the socket writer is just
	 * marked done.
	 */
	public void markWriterAsDone(boolean doneWithErrors, boolean cleanRemnantResults){
    	if ( isSocketWriter ) 
       	 	writer.setDone();
		else
			((InyoResultsMemoryWriter)writer).setDone(doneWithErrors, cleanRemnantResults);
    }

	/**
	 * @return the lastDocId
	 */
	public int getLastDocId() {
		return lastDocId;
	}

	/**
	 * @param lastDocId the lastDocId to set
	 */
	public void setLastDocId(int lastDocId) {
		this.lastDocId = lastDocId;
	}
	
	@Override
	public int getHitCount(){
		// Counts only hits past the start point and never returns less than 0. For example, with a
		// start point of 10, a totalHits of 7 gives 0 and 15 gives 5.
		int ret = totalHits - resultStartPoint;
		return ret >= 0 ? ret : 0; 
	}
}
