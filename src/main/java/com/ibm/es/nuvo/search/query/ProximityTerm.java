/*
 * Wraps one term of a proximity expression with two flags: whether it may be lemmatized and
 * whether it is required. computeTerm turns it into the single Lucene term to use under the
 * caller's stopword and lemmatization settings.
 */
package com.ibm.es.nuvo.search.query;

import org.apache.lucene.index.Term;

/**
 * Implements a proximity term.
 * 
 * This corresponds to a single term in a
 * proximity expression. 
 */
public class ProximityTerm 
{ 
	private static final String copyright =
        "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private boolean lemmatize;
	private boolean required;
	private ExtendedTermQuery termQuery;

	public ProximityTerm(ExtendedTermQuery term, boolean lemmatize, boolean required)	{
		this.lemmatize  = lemmatize;
		this.required   = required; 
		this.termQuery  = term;
	}
	
	/**
	 * Returns null when stopword removal is on and this term is an optional stopword; a required
	 * stopword is kept. The first lemma is used only when this term allows lemmatizing, the caller
	 * enables it and the term query reports it must be lemmatized. In every other case the term
	 * query's own term is returned.
	 */
	public Term computeTerm(boolean removeStopwords, boolean lemmatization) {
	   if ((removeStopwords) && (!this.required) && (this.termQuery.isStopword()))
		   return null;
	   
	   Term[] lemmas = null;
	
	   if ((this.lemmatize) && (lemmatization) && (this.termQuery.mustLemmatize())){
		  lemmas = this.termQuery.computeLemmaTerms();
	   }
	
	   return lemmas!= null ? lemmas[0] : this.termQuery.getTerm();
	}

}
