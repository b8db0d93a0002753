package com.ibm.es.nuvo.search.query;

/*
 * This is a data-holding class to be given to EarlyTerminationQuery,
 * so we can obtain the result indicating whether a query is terminated early
 * or not after the query is executed.
 */
public class EarlyTerminationIndicator {
	
	private static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
		" Copyright Examplesoft Ltd. 2006, 2012. " +
		"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with Examplesoft Ltd.";
	
    /**
     * Stays false until a scorer built from an EarlyTerminationQuery sees its deadline pass;
     * nothing in this class resets it, so reuse across searches keeps a true from earlier.
     */
    boolean indicator = false;
    
    public void set(boolean value) {
    	indicator = value;
    }
    
    public boolean isTerminatedEarly() {
    	return indicator;
    }
    
}
