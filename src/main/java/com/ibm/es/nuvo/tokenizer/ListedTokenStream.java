/*
 * Emits a fixed list of strings as a Lucene TokenStream, one term per incrementToken call, and
 * sets only the CharTermAttribute. The iterator is taken once at construction and reset is not
 * overridden here, so the terms are produced a single time.
 */
package com.ibm.es.nuvo.tokenizer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class ListedTokenStream extends TokenStream {
    private static final String copyright = "Example Vendor Confidential OCO Source Materials " +
    "\u00A9 Copyright Example Vendor 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
    "by GSA ADP Schedule Contract with Example Vendor.";
    
    private Iterator<String> terms = null;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public ListedTokenStream(List<String> termList) {
        this.terms = termList.iterator();
    }
    
    @Override
    public boolean incrementToken() throws IOException {
        // Returning false once the list is exhausted ends the stream.
        if (!this.terms.hasNext()) {
            return false;
        } 
        String term = this.terms.next();
        this.termAtt.resizeBuffer(term.length());
        this.termAtt.copyBuffer(term.toCharArray(), 0, term.length());
        return true;
    }
}
