/*
 * Defines the string names of query properties for synonym expansion, scalar and seed filters,
 * disabling the summarizer and the early-termination timeout, so callers share one spelling of
 * each key.
 */
package com.ibm.es.nuvo.search.query;

public class QueryProperties {

	private static final String COPYRIGHT = "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	public static final String SYNONYM_EXPANSION_PROPERTY_NAME   = "synonymExpansion";
	public static final String SCALAR_FILTER_PROPERTY_NAME       = "scalarFilter";
	public static final String SEED_FILTER_PROPERTY_NAME         = "seedFilter";
    public static final String DISABLE_SUMMARIZER_PROPERTY_NAME  = "disableSummarizer";
    public static final String EARLY_TERMINATION_PROPERTY_NAME = "earlyTerminationTimeout";
}
