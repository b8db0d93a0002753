package com.ibm.es.nuvo.search;

import java.io.IOException;

/**
 * Exception used in search query execution to indicate that the searcher should stop since the maximum number of hits was reached for that segment.
 *
 */
public class ResultsExceededLimitPerSegmentException extends IOException { 
	/**
	 * Stops the search of one segment once its hit limit is reached. Catch it apart from real IO
	 * failures.
	 */
	private static final long serialVersionUID = 2551444637598364274L;

	public ResultsExceededLimitPerSegmentException() {
		super("result_limit_reached"); 
	}
}
