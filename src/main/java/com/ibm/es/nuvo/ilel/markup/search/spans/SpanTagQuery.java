package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.query.SpanTermDefinition;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositions;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * Span query over a tag or attribute term whose positions are read as TagSpans.
 */
public class SpanTagQuery extends SpanTermQuery {

    private static final long serialVersionUID = 1L;
    private static final String copyright = "Acme Confidential OCO Source Materials " +
    	"\u00A9 Copyright Acme Ltd. 2006, 2012.   " +
    	"US Government Users Restricted Rights - Use, duplication or disclosure " +
    	"restricted by GSA ADP Schedule Contract with Acme Ltd.";
    

    
    /**
     * Construct an span query based on a tag defined as span term.
     *
     * @param std - the span term definition.
     */
    public SpanTagQuery(SpanTermDefinition std){
        super(new Term(std.getFieldName(), std.getTermText()));
    }
    
    /**
     * Construct an span query based on a tag e.g. "tag" or attribute  e.g. "tag@att".
     *
     * @param name - the name of a tag of full name of attribute.
     * @param defaultField - the suffix appended to the tag or attribute field name.
     * @param isAttribute - whether name denotes an attribute.
     */
    public SpanTagQuery(String name, String defaultField, boolean isAttribute){
        // The field is "_xmlatts" or "_xmltags" with defaultField appended, e.g. "_xmltags" plus
        // "body" gives "_xmltagsbody".
        super(new Term((isAttribute?"_xmlatts":"_xmltags") + defaultField, name));
    }
    
    /**
     * Construct an span query based on a tag e.g. "tag" or attribute  e.g. "tag@att".
     *
     * @param fieldName - the field of the term.
     * @param name - the name of a tag of full name of attribute.
     */
    public SpanTagQuery(String fieldName, String name){
        super(new Term(fieldName, name));
    }
    
    public boolean equals(Object o){

		// Keeps a plain SpanTermQuery on the same term from being equal to a tag query.
		if (!(o instanceof SpanTagQuery))
			return false;

		return super.equals(o);
	}

    public Spans getSpans(IndexReader reader) throws IOException {
    	// Use tag term positions.
	    TermPositions positions = reader.termPositions(getTerm());
        Spans localEnum = new TagSpans(positions);
        
		return (localEnum);
	}
}
