package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * Matches where any one of the tags matches.
 */
public class SpanOrTagsQuery extends SpanCompoundTagQuery {
    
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
    public SpanOrTagsQuery(String[] tagNames, SpanTermDefinition std){
        super(tagNames, std);
    }

    
    /** 
     * Construct an expression for a span query based on tags whose positions are extracted from term positions.
     *
     * @param tagNames - the term positions bellow these tagNames are used to construct tag span query. 
     * @param defaultField - the field under which the tags reside. 
     *              e.g. (tag1.span1 ~ (tag2.span1 OR tag2.span2) ~ (tag3.span1 OR tag3.span2 OR tag3.span3))
     */    
    public SpanOrTagsQuery(String[] tagNames, String defaultField) throws IOException {
        super(tagNames, defaultField);       
    }
    
    /**
     * Merges the tag spans with a plain SpanOrQuery.
     */
    protected Spans getSpans(SpanTagQuery[] tagQueries, IndexReader reader) throws IOException{
        SpanOrQuery orQuery = new SpanOrQuery(tagQueries);
        return orQuery.getSpans(reader);
    }
    
    /**
     * Only another SpanOrTagsQuery can be equal, even over the same tags.
     */
    public boolean equals(Object object){
	    if (object instanceof SpanOrTagsQuery)
		    return super.equals(object);
	    return false;
    }
    
	protected String queryString() {
		return "TagsOrQuery";
	}
}
