/*
 * Holds two flags that decide what counts toward a markup score. setQueryParameters pushes this
 * object onto queries: it walks a BooleanQuery's clauses recursively and hands itself to each
 * MarkupContainsQuery it finds, ignoring other query types.
 */
package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ScoreParameters {

	private boolean countLegalTwigs = true;
	private boolean countTargetElements;
	private static ScoreParameters defaultParameters= null;
	
	private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Built on the first call with legal twigs counted and target elements not. The same instance
	 * is returned every time after that, so setters called on it are seen by every holder of the
	 * default.
	 */
	public static ScoreParameters getDefaultParameters() {
		if (defaultParameters==null) {
			defaultParameters = new ScoreParameters(true, false);
		}
		return defaultParameters;
	}
	
	/**
	 * Creates score parameters.
	 * 
	 * @param countLegalTwigsInScore_
	 * 		whether legal twigs are counted in the score
	 * 
	 * @param countTargetElementsInScore_
	 * 		whether target elements are counted in the score
	 */
	public ScoreParameters(boolean countLegalTwigsInScore_, boolean countTargetElementsInScore_) {
		countLegalTwigs=countLegalTwigsInScore_;
		countTargetElements=countTargetElementsInScore_;
	}
	
	public boolean isCountLegalTwigs() {
		return countLegalTwigs;
	}


	public void setCountLegalTwigs(boolean countLegalTwigsInScore) {
		this.countLegalTwigs = countLegalTwigsInScore;
	}


	public boolean isCountTargetElements() {
		return countTargetElements;
	}
	public void setCountTargetElements(boolean countTargetElementsInScore) {
		this.countTargetElements = countTargetElementsInScore;
	}
	public void setQueryParameters(Query query) {
		if (query instanceof MarkupContainsQuery) {
			((MarkupContainsQuery)query).setScoreParameters(this);
		} else if (query instanceof BooleanQuery) {
			// Nested boolean queries recurse to any depth, and a boolean query with no clauses is
			// left unchanged.
			BooleanClause[] children=((BooleanQuery)query).getClauses();
			for (int i=0; i < children.length; i++)
				setQueryParameters(children[i].getQuery());
		}
	}

}
