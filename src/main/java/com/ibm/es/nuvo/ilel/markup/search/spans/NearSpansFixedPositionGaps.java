package com.ibm.es.nuvo.ilel.markup.search.spans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.Spans;

/**
 * Matches when the clauses of a near query start exactly at the given phrase positions relative
 * to one another: for positions 0,2 the second clause must start two tokens after the first. The
 * match runs from the start of the first clause to the furthest end. Modelled on Lucene's
 * NearSpansOrdered.
 */
class NearSpansFixedPositionGaps extends Spans {

	private final Spans[] subSpans;
	private final int[] offsets;
	private final boolean collectPayloads;
	private final SpanNearQuery query;
	private boolean firstTime = true;
	private boolean more = true;
	/**
	 * True while every clause is known to be in matchDoc, so toSameDoc can be skipped.
	 */
	private boolean inSameDoc = false;
	private int matchDoc = -1;
	private int matchStart = -1;
	private int matchEnd = -1;
	private final List<byte[]> matchPayload = new ArrayList<byte[]>();

	public NearSpansFixedPositionGaps(SpanNearQuery nearQuery, IndexReader reader, int[] positions) throws IOException {
		this(nearQuery, reader, positions, true);
	}

	NearSpansFixedPositionGaps(SpanNearQuery nearQuery, IndexReader reader, int[] positions, boolean collectPayloads)
			throws IOException {
		SpanQuery[] clauses = nearQuery.getClauses();
		subSpans = new Spans[clauses.length];
		offsets = new int[clauses.length];
		for (int i = 0; i < clauses.length; i++) {
			subSpans[i] = clauses[i].getSpans(reader);
			// Offsets are relative to the first clause, e.g. positions 3,5,4 give 0,2,1. Positions
			// needs at least one entry per clause.
			offsets[i] = positions[i] - positions[0];
		}
		this.collectPayloads = collectPayloads;
		this.query = nearQuery;
	}

	@Override
	public boolean next() throws IOException {
		if (firstTime) {
			firstTime = false;
			// Puts every clause on its first span and stops as soon as one clause has none, since
			// then nothing can match.
			for (int i = 0; more && i < subSpans.length; i++) {
				more = subSpans[i].next();
			}
		} else if (more) {
			// The last match is used up: move the first clause past it.
			advance(0);
		}
		return findMatch();
	}

	@Override
	public boolean skipTo(int target) throws IOException {
		if (firstTime) {
			firstTime = false;
			for (int i = 0; more && i < subSpans.length; i++) {
				more = subSpans[i].skipTo(target);
			}
		} else if (more && subSpans[0].doc() < target) {
			// Only the first clause is moved; toSameDoc then pulls the others up to it.
			more = subSpans[0].skipTo(target);
			inSameDoc = false;
		} else if (more) {
			// The target is not past the current document, so this only moves beyond the last
			// match, as next does.
			advance(0);
		}
		return findMatch();
	}

	/** Moves one clause to its next span; leaving the document ends the search in it. */
	private void advance(int i) throws IOException {
		if (!subSpans[i].next()) {
			more = false;
			inSameDoc = false;
		} else if (subSpans[i].doc() != matchDoc) {
			inSameDoc = false;
		}
	}

	private boolean findMatch() throws IOException {
		// Cleared first so that a failed search reports no payload.
		matchPayload.clear();
		while (more && (inSameDoc || toSameDoc())) {
			if (alignPositions()) {
				return true;
			}
		}
		return false;
	}

	/** Brings all clauses to the document of the one furthest ahead. */
	private boolean toSameDoc() throws IOException {
		int maxDoc = -1;
		for (Spans spans : subSpans) {
			maxDoc = Math.max(maxDoc, spans.doc());
		}
		for (int i = 0; i < subSpans.length; i++) {
			if (subSpans[i].doc() < maxDoc) {
				// A clause with no document at or after maxDoc ends all matching.
				if (!subSpans[i].skipTo(maxDoc)) {
					more = false;
					return false;
				}
				if (subSpans[i].doc() > maxDoc) {
					// Start over with the new furthest document.
					maxDoc = subSpans[i].doc();
					// Set to -1 so that i++ restarts at 0 and earlier clauses are checked against
					// the new maximum.
					i = -1;
				}
			}
		}
		matchDoc = maxDoc;
		inSameDoc = true;
		return true;
	}

	/**
	 * Within the current document, moves the clauses until each starts at its offset from a
	 * common base position. Returns false when a clause runs out of spans in this document.
	 */
	private boolean alignPositions() throws IOException {
		int base = subSpans[0].start();
		boolean aligned = false;
		while (!aligned) {
			aligned = true;
			for (int i = 0; i < subSpans.length; i++) {
				// Example with offsets 0,2 and base 5: clause 1 must start at 7, so a span
				// starting at 6 is passed over.
				while (subSpans[i].start() - offsets[i] < base) {
					advance(i);
					if (!inSameDoc) {
						return false;
					}
				}
				// Raising the base needs another pass. This ends because starts only grow or the
				// clause leaves the document.
				if (subSpans[i].start() - offsets[i] > base) {
					base = subSpans[i].start() - offsets[i];
					aligned = false;
				}
			}
		}
		// offsets[0] is always 0, so this equals base.
		matchStart = base + offsets[0];
		matchEnd = matchStart;
		for (Spans spans : subSpans) {
			// The furthest end may belong to any clause, not only the last.
			matchEnd = Math.max(matchEnd, spans.end());
			if (collectPayloads && spans.isPayloadAvailable()) {
				matchPayload.addAll(spans.getPayload());
			}
		}
		return true;
	}

	@Override
	public int doc() {
		return matchDoc;
	}

	@Override
	public int start() {
		return matchStart;
	}

	@Override
	public int end() {
		return matchEnd;
	}

	@Override
	public Collection<byte[]> getPayload() throws IOException {
		// The same list is cleared by the next call to next or skipTo.
		return matchPayload;
	}

	@Override
	public boolean isPayloadAvailable() {
		return !matchPayload.isEmpty();
	}

	@Override
	public String toString() {
		return getClass().getName() + "(" + query.toString() + ")@"
				+ (firstTime ? "START" : (more ? (doc() + ":" + start() + "-" + end()) : "END"));
	}
}
