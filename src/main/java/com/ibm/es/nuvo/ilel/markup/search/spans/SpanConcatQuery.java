package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * Matches the tag queries in the given order, each span starting right where the previous one
 * ends, so the result is the concatenation of the tags' spans.
 */
public class SpanConcatQuery extends SpanCompoundTagQuery {
    
	private static final long serialVersionUID = 1L;
	private static final String copyright = "Acme Confidential OCO Source Materials " +
    	"\u00A9 Copyright Acme Ltd. 2006, 2012.   " +
    	"US Government Users Restricted Rights - Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Acme Ltd.";
    
    
    /** 
     * Construct an expression for a span query based on tags whose positions are extracted from term positions.
     *
     * @param tagNames - the term positions bellow these tagNames are used to construct tag span query. 
     * @param std - the SpanTermDefinition under which the tags reside. 
     *              e.g. (tag1.span1 ~ (tag2.span1 OR tag2.span2) ~ (tag3.span1 OR tag3.span2 OR tag3.span3))
     */    
    public SpanConcatQuery(String[] tagNames, SpanTermDefinition std){
        super(tagNames, std);
    }

    
    /** 
     * Construct an expression for a span query based on tags whose positions are extracted from term positions.
     *
     * @param tagNames - the term positions bellow these tagNames are used to construct tag span query. 
     * @param defaultField - the field under which the tags reside. 
     *              e.g. (tag1.span1 ~ (tag2.span1 OR tag2.span2) ~ (tag3.span1 OR tag3.span2 OR tag3.span3))
     */    
    public SpanConcatQuery(String[] tagNames, String defaultField) throws IOException {
        super(tagNames, defaultField);       
    }
    
    protected Spans getSpans(SpanTagQuery[] tagQueries, IndexReader reader) throws IOException{
        // Slop 0 with inOrder true makes the spans appear in the given order with no gap between
        // them.
        SpanNearQuery nearQuery = new SpanNearQuery(tagQueries, 0, true);
        return nearQuery.getSpans(reader);
    }
    
    /**
     * Only another SpanConcatQuery can be equal, so a concat and an or-query over the same tags
     * stay distinct.
     */
    public boolean equals(Object object){
	    if (object instanceof SpanConcatQuery)
		    return super.equals(object);
	    return false;
    }

	/**
	 * Label used by the superclass when it renders this query as a string.
	 */
	protected String queryString() {
		return "ConcatQuery";
	}
}
