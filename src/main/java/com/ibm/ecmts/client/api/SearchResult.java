package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;

/**
 * This results object holds a search result item where the docId is the unique
 * identifier for the text search server.
 * 
 */
public class SearchResult
{
    
    /* Trace and Logging variables */
    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String sourceClass = 
        com.ibm.ecmts.client.api.SearchResult.class.getName();                

    private static final ECMTSClientLogger s_logger =
        new ECMTSClientLogger(sourceClass);

    /**
     * The id is stored and returned as the same array reference, so changes made by the caller
     * through getDocId() show up in this result.
     */
    private byte[] docId;
    private int score;
    private String summary;
    // Used by Highlight result
    private HighlightResult highlightObject;
    
    /**
     * Constructor
     * 
     * @param docId The id of the document.
     * @param score The approximate score for the result.
     */
    public SearchResult(byte[] docId, int score, String summary, HighlightResult highlightObject)
    {
        // Tracing brackets the constructor with entering and exiting; the getters log only
        // entering.
        s_logger.entering();

        this.docId = docId;
        this.score = score;
        this.summary = summary;
        this.highlightObject = highlightObject;
        
        s_logger.exiting();
    }
    
    /**
     *  Returns the document id as a byte array.
     */
    public byte[] getDocId()
    {
        s_logger.entering();

        // Return the docid.
        return this.docId;
    }

    /**
     *  Returns the score of the document.
     */
    public int getScore()
    {
        s_logger.entering();

        // Return the score.
        return this.score;
    }
    
    /*
     *  Returns the summary
     */
    public String getSummary(){
    	return summary;
    }

    public HighlightResult getHighlightObject(){
        return highlightObject;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("(");
        try {
            // Any failure while decoding the id as UTF-8 is swallowed, so the text always keeps
            // the "(id,score)" shape, with an empty id part if decoding fails.
            sb.append(new String(getDocId(), "UTF-8"));
        }
        catch (Exception e) { // the docid is left out of the text
        }
        sb.append(",");
        sb.append(getScore());
        // The summary is appended only when it is non-null and non-empty; with neither, the text
        // is just "(id,score)", e.g. "(doc1,87)".
        if(getSummary() != null && getSummary().length() > 0)
        {
        	sb.append(",");
        	sb.append(getSummary());
        }
        sb.append(")");

        return sb.toString();
    }
}
