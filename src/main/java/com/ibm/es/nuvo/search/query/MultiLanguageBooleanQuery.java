/*
 * BooleanQuery that drops duplicate clauses as they are added. Single-term phrases are
 * deduplicated by term text through uniqueTerms, and a later duplicate only widens the stored
 * term's lemmas; other phrases are deduplicated by their toString form through uniqueQuereis. The
 * two tables are the state shared between add and the accessors.
 */
package com.ibm.es.nuvo.search.query;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

public class MultiLanguageBooleanQuery extends BooleanQuery {
    private static final String copyright = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
            " Copyright Examplesoft Ltd. 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
            "GSA ADP Schedule Contract with Examplesoft Ltd.";
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Keyed by term text only, so the same text in different fields maps to one entry.
     */
    private Hashtable <String, ExtendedTermQuery> uniqueTerms;
    private Hashtable <String, EnhancedPhraseQuery> uniqueQuereis;

    /** Ctor
     */
    public MultiLanguageBooleanQuery() {
        this.uniqueTerms = new Hashtable <String, ExtendedTermQuery>();
        this.uniqueQuereis = new Hashtable <String, EnhancedPhraseQuery>();
    }
    
    /** 
     * Add a query unless an equal term or phrase was already added.
     * A single term's lemmas are merged into an already added term with the same text.
     * @param queryOrg - original query
     * @param terms - terms of the query
     * @param occur - occurrence of the clause
     */
    public void add(EnhancedPhraseQuery queryOrg, ArrayList<ExtendedTermQuery> terms, BooleanClause.Occur occur)
    {
        // Exactly one term takes the term path; zero terms, or two or more, take the phrase path.
        if(terms.size() == 1)
        {
            for(ExtendedTermQuery extendedTermQuery: terms){
                ExtendedTermQuery booleanTerm = uniqueTerms.get(extendedTermQuery.getTerm().text());
                if(booleanTerm!=null)
                {
                    // A repeat adds no clause and its occur is ignored. For example, adding the
                    // single term x with lemma a and then x with lemma b leaves one clause, whose
                    // stored term has lemmas a and b.
                    booleanTerm.mergeLemmas(extendedTermQuery.getLemmas());
                }
                else {
                    uniqueTerms.put(extendedTermQuery.getTerm().text(), extendedTermQuery);
                    add(new BooleanClause(queryOrg, occur));
                }
            }
        }
        else{
            // The key includes the (a) prefix, the slop and each term's lemmas and flags, so
            // phrases that differ only in slop count as distinct.
            EnhancedPhraseQuery pharse = uniqueQuereis.get(queryOrg.toString());
            if(pharse==null)
            {
                uniqueQuereis.put(queryOrg.toString(), queryOrg);
                add(new BooleanClause(queryOrg, occur));              
            }                
        }
    }
    
    public Hashtable<String, ExtendedTermQuery> getUniqueTerms() {
        return uniqueTerms;
    }
    public Hashtable<String, EnhancedPhraseQuery> getUniqueQueries() {
        return uniqueQuereis;
    }
    
    /**
     * Replacing a table affects only later deduplication; clauses already added stay in place.
     */
    public void setUniqueTerms(Hashtable<String, ExtendedTermQuery> uTerms) {
        uniqueTerms = uTerms;
    }
    public void setUniqueQueries(Hashtable<String, EnhancedPhraseQuery> uQueries) {
        uniqueQuereis = uQueries;
    }
}
