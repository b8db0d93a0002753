package com.ibm.es.nuvo.ilel.markup.search.spans;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;

/**
 * Matches where every clause of a SpanSamePositionQuery starts at one and the same position.
 */
class NearSpansSamePosition extends NearSpansFixedPositionGaps {

	NearSpansSamePosition(SpanSamePositionQuery query, IndexReader reader, boolean collectPayloads) throws IOException {
		// All-zero positions give every clause offset 0, so all must start together.
		super(query, reader, new int[query.getClauses().length], collectPayloads);
	}
}
