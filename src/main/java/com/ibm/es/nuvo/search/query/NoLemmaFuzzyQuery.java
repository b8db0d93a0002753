/*
 * Fuzzy query whose matching terms pass through NoLemmaTermEnum, which drops terms with empty text
 * or ending in the character of code 1, and which throws ClausesCountExceededTermsException when
 * more terms remain after LinguisticQueryParser's query expansion limit is reached.
 */
package com.ibm.es.nuvo.search.query;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FilteredTermEnum;
import org.apache.lucene.search.FuzzyQuery;

public class NoLemmaFuzzyQuery extends FuzzyQuery {

    private static final String copyright =
        "Acme Confidential OCO Source Materials " +
        "\u00a9 Copyright Acme Inc. 2006, 2012.   " +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP " +
        "Schedule Contract with Acme Inc.";
    private static final long serialVersionUID = 1L;

    public NoLemmaFuzzyQuery(Term term, float minimumSimilarity,int prefixLength) {
        super(term,minimumSimilarity,prefixLength);
    }

    @Override
      protected FilteredTermEnum getEnum(IndexReader reader) throws IOException {
        // The inner fuzzy enumerator still supplies term(), docFreq() and difference(); the
        // wrapper only chooses which terms are seen.
        return new NoLemmaTermEnum(super.getEnum(reader));
      }
}
