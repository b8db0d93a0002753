/*
 * Near query with slop 0 and in-order matching whose getSpans uses NearSpansSamePosition when
 * there are two or more clauses; SpanMultiPhraseQuery builds it for several term arrays at one
 * phrase position.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;

public class SpanSamePositionQuery extends SpanNearQuery 
                                   implements Cloneable {

    public SpanSamePositionQuery(SpanQuery[] clauses) {
        super(clauses, 0, true);
    }
    
    /**
     * An empty clause list gives the spans of an empty SpanOrQuery, and a single clause is
     * returned unwrapped, so NearSpansSamePosition only receives two or more clauses.
     */
    public Spans getSpans(IndexReader reader) throws IOException {
		if (clauses.size() == 0)
			return new SpanOrQuery(getClauses()).getSpans(reader);
			
		if (clauses.size() == 1)	
			return clauses.get(0).getSpans(reader);
	
    	return new NearSpansSamePosition(this, reader, false);
	}
}
