package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;

/**
 * This object holds the result object for the selectivity request.  This object has
 * a property getter to returned the estimate for the selectivity request.
 * 
 */
public class SelectivityResult
{
    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static final String sourceClass =
        com.ibm.ecmts.client.api.SelectivityResult.class.getName();

    private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(sourceClass);

    private long estimate;
    private long totalDocs;
    
    /**
     * The estimate is the expected count of matching documents; totalDocs is the size of the
     * collection, so for example 120 out of 5000 documents is an estimated selectivity of 2.4
     * percent.
     */
    public SelectivityResult(long estimate, long totalDocs)
    {
        s_logger.entering();

        this.estimate = estimate;
        this.totalDocs= totalDocs;

        s_logger.exiting();
    }

    /**
     * @return running total of estimate of the number of matching documents.
     */
    public long getEstimate()
    {
        // getEstimate and getExpectedNumberOfResults return the same value.
        return this.estimate;
    }
    
    /**
     * @return running total of estimate of the number of matching documents.
     */
    public long getExpectedNumberOfResults()
    {
        return this.estimate;
    }
    
	/*
	* @return total number of documents in the text search collection .
	*/	
	public long getTotalDocs(){
		return this.totalDocs;
	}    
    
}
