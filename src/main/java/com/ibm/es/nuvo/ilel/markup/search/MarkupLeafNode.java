package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.search.spans.TagSpans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.lucene.search.spans.Spans;

/**
 * A leaf of the calculation tree that wraps one Spans iterator and answers, for a document or a
 * span occurrence, whether the leaf occurs there. The wrapped spans only ever move forward, so
 * every test must be made in increasing document and position order.
 */
public class MarkupLeafNode implements MarkupNode {


	/** The wrapped Spans object. */
	private Spans spans = null;


	/** False when the wrapped Spans object is exhausted.
	 * */
	private boolean spansValid;

	/** The document frequency of the leaf.*/
	private int df;

	/** The width of the leaf. */
	private int width;

	/** A descripton of the leaf node. For debug purposes. */
	private String description;

	/** True if the leaf is an attribute node.*/
	private boolean isAttribute;

	/** True if in deciding whether the leaf has an occurrence in a context only complete matches are accepted.
	 */
	private boolean completeMatchRequired;

	private static final String COPYRIGHT = "Acme Confidential OCO Source Materials " +
		"© Copyright Acme Corp. 2006, 2012.   US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	/**
	 * Constructor.
	 * @param spans_ - The underlying marked up spans object.
	 * @param df_ - Document frequency.
	 * @param description_ - Description.
	 * @param width_ - Width of span.
	 * @param isAttribute_ - True if the spans object is one iterating the attributes of a specific name.
	 * @param isSimpleLeaf - True if the spans object should be wrapped in a VirtualSpans object.
	 * @throws IOException
	 */
	public MarkupLeafNode (Spans spans_, int df_, String description_, int width_, boolean isAttribute_, boolean isSimpleLeaf) throws IOException{


		// Delegates with completeMatchRequired false, so a leaf occurrence anywhere inside the
		// tested occurrence satisfies it.
		this(spans_, df_, description_, width_, isAttribute_, isSimpleLeaf, false);
	}

	/**
	 * Constructor.
	 * @param spans_ - The underlying marked up spans object.
	 * @param df_ - Document frequency.
	 * @param description_ - Description.
	 * @param width_ - Width of span.
	 * @param isAttribute_ - True if the spans object is one iterating the attributes of a specific name.
	 * @param isSimpleLeaf - True if the spans object should be wrapped in a VirtualSpans object.
	 * @param completeMatchRequired_ - True if only a leaf occurrence spanning exactly the tested occurrence satisfies the leaf.
	 * @throws IOException
	 */
	MarkupLeafNode (Spans spans_, int df_, String description_, int width_, boolean isAttribute_, boolean isSimpleLeaf, boolean completeMatchRequired_) throws IOException{

		// Only simple leaves are wrapped in VirtualSpans. The casts to VirtualSpans in
		// testNextSpanOccurrence therefore require isSimpleLeaf to have been true.
		if (isSimpleLeaf){
			spans = new VirtualSpans (spans_);
			spansValid = ((VirtualSpans) spans).spansValid();
		} else {
			spans = spans_;
			// The spans are moved onto their first position at once, so doc(), start() and end()
			// are readable from the first test. A null spans yields an always-exhausted leaf.
			spansValid = (spans_ == null) ? false: spans_.next();
		}

		df = df_;
		width = width_;
		description = description_;
		isAttribute = isAttribute_;
		completeMatchRequired = completeMatchRequired_;
	}

	/**
	 * Test the occurrence against this leaf node.
	 * @param occ - Occurrence to test.
	 * @param reporter - The reporter to report the result of the test to the caller.
	 */
	@Override
	public void testNextSpanOccurrence(MarkupSpanOccurrence occ, MarkupTwigReporter reporter){
		if (!spansValid) {
			reporter.setNeverStatus();
			return;
		}

		// The spans never move back, so a leaf already past the occurrence's document cannot match
		// it, now or for any later occurrence in that document.
		if (spans.doc() > occ.doc()) {
			// documents only advance, so we will never find
			// a match in this document.
			reporter.setNeverStatus();
			return;
		}

		// A leaf wider than the occurrence cannot fit inside it. For example, width 3 cannot fit
		// an occurrence with start 10 and end 12.
		if (width > occ.end() - occ.start()){
			reporter.setNoStatus();
			return;
		}

		if (spans.doc() < occ.doc()) {
			try {
				// skipTo may land beyond the requested document when that document has no span,
				// and that case also means never.
				spansValid = spans.skipTo(occ.doc());
				if (!spansValid || spans.doc() > occ.doc()) {
					reporter.setNeverStatus();
					return;
				}
			} catch (IOException e) {
				// Does not propogate exception to the client.
				e.printStackTrace();
			}
		}

		// The first leaf span begins after the occurrence ends, so this occurrence fails, but a
		// later and longer occurrence may still match.
		if (spans.start() > occ.end()) {
			reporter.setNoStatus();
			return;
		}

		// On the rest we are on the same document.

		if (completeMatchRequired){
			// In exact mode the spans are not advanced. Only the span currently under the cursor
			// is compared with the occurrence.
			if ( spans.start() == occ.start() && spans.end() == occ.end()){
				// The positions are counted once per occurrence, even if the same occurrence is
				// tested against this leaf again.
				if (!occ.wasAlreadyScoredByLeaf(this)){
					((VirtualSpans) spans).peekIntoFutureLeafOccurrences(occ);
					occ.addLeafScorer(this);
				}
				reporter.setYesStatus();
			}
			else {
				reporter.setNoStatus();
			}
			return;
		}


		// Advance spans to occ position.

		if (spans.start() < occ.start()) {
			try {
				// IOExceptions are swallowed here. The validity and document checks below then
				// decide the status from whatever position the spans reached.
				advanceSpansToPositionInDoc(occ);			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// After advancing, the spans may have run out or moved to another document, and either
		// case fails the test. Only the end is checked, because advancing already put start at or
		// after occ.start().
		if (((VirtualSpans)spans).spansValid() && ((VirtualSpans)spans).doc() == occ.doc() &&
				spans.end() <= occ.end()){
			if (!occ.wasAlreadyScoredByLeaf(this)){
				((VirtualSpans)spans).peekIntoFutureLeafOccurrences(occ);
				occ.addLeafScorer(this);
			}
			reporter.setYesStatus();
		} else {
			reporter.setNoStatus();
		}
		return;
	}



	protected Spans spans(){
		return spans;
	}

	/**
	 * Check whether the spans of this leaf node are on the given candidate document.
	 * @param docid - Candidate document
	 * @param reporter_ - The reporter to report to the client the results of the check.
	 *
	 */
	@Override
	public void checkCandidateDocument(int docid, MarkupDocumentReporter reporter_){


		// Integer.MAX_VALUE as the first possible document tells the caller that this leaf can
		// never supply another document.
		if (!spansValid) {
			reporter_.setNoStatus(Integer.MAX_VALUE);
			return;
		}

		if (spans.doc() == docid) {
			reporter_.setYesStatus();
			return;
		}
		if (spans.doc() < docid) {
			// The leaf lags behind the candidate. The document frequency is passed so that the
			// reporter can choose which lagging leaf to move.
			reporter_.setPossiblyStatus(df, this);
			return;
		}

		// spans is already beyond docid.
		reporter_.setNoStatus(spans.doc());
	}

	/**
	 * Advance spans to the document docid, or to the first document beyond it if docid has no span.
	 * @param docid - The first document that the spans should be at or beyond.
	 * @return Returns false when the spans are exhausted.
	 * @throws IOException
	 */
	@Override
	public boolean advanceSpansToDoc(int docid) throws IOException {

		if (!spansValid) return false;
		// The spans are only ever moved forward. A leaf already at or past docid stays where it
		// is.
		if (spans.doc() < docid) spansValid = spans.skipTo(docid);
		return spansValid;
	}

	/** A leaf node cannot be affected by an ending occurrence.
	 */
	@Override
	public void testEndingOpenSpanOccurrence(MarkupSpanOccurrence occ, MarkupTwigReporter reporter){
		// A leaf holds no open occurrences, so an ending occurrence never changes its result.
		reporter.setIrrelevantStatus();
		return;
	}

	/**
	 * Always returns zero.
	 */
	@Override
	public int countNumofSubBooleans() {
		return 0;
	}

	/**
	 * Leafs don't take part in pre-processing.
	 */
	@Override
	public void preProcessTree(MarkupContainsNode father, ArrayList allcontains) {


	}

	/**
	 * Move the underlying spans object to the next span.
	 * @return False when the spans are exhausted.
	 * @throws IOException
	 */
	boolean advanceSpans() throws IOException {


		if (!spansValid) {
			return false;
		}
		spansValid = spans.next();
		return spansValid;
	}

	void advanceSpansToPositionInDoc(MarkupSpanOccurrence occ) throws IOException{

		// make sure spans is at least at doc.

		if ( spans.doc() < occ.doc() && !advanceSpansToDoc(occ.doc())) {
			return;
		}

		if (isAttribute){
			// Attribute spans are matched by element id rather than by position. They advance
			// until their id reaches the occurrence's id.
			while (spansValid && ((TagSpans)spans).doc() == occ.doc() && ((TagSpans)spans).id() < occ.id()){
				spansValid = spans.next();
			}
		}
		else {
			// This stops at the first span in the occurrence's document that starts at or after
			// occ.start(), or at the end of that document.
			while (spansValid && spans.doc() == occ.doc() && spans.start() < occ.start()){
				spansValid = spans.next();
			}
		}
	}

	/**
	 * @return The estinated document frequency for the spans.
	 */
	int getDf(){
		return df;
	}



	boolean isAttribute(){
		return isAttribute;
	}

	@Override
	public String toString(int indent){
		return description;
	}

	@Override
	public String toString(){
		return toString(0);
	}

	/**
	 * A Spans view over a physical Spans that lets occurrences be read ahead without being lost.
	 * Read-ahead occurrences sit in visited in order, and while visited is not empty its head is
	 * the current position.
	 */
	protected class VirtualSpans extends Spans{

        private org.apache.lucene.search.spans.Spans physicalSpans;

        // Occurrences already read ahead from the physical spans but not yet consumed.
        private ArrayList<SpansOccurrence> visited = null;
        protected boolean physicalSpansIsValid;
        // Consumed occurrences kept for reuse.
        private ArrayList<SpansOccurrence> availableVisits = null;


        /**
         * Wraps a physical spans object and queues the occurrences read ahead from it, so that
         * {@code next()} and {@code skipTo(...)} still return them in order.
         * @param spans_ - The physical spans object.
         * @throws IOException
         */
        protected VirtualSpans( org.apache.lucene.search.spans.Spans spans_)throws IOException{
            physicalSpans = spans_;

            visited = new ArrayList <SpansOccurrence>();
            availableVisits = new ArrayList <SpansOccurrence>();
            // Like the leaf constructor, this moves onto the first position at once.
            physicalSpansIsValid = (spans_ == null) ? false: spans_.next();

        }

        // Updates the iterater to the next position. Returns False if no positions are left.
        @Override
        public boolean next()throws IOException {

            if (visited.isEmpty()){
                physicalSpansIsValid = physicalSpans.next();
                return physicalSpansIsValid;

            }else {
                availableVisits.add(visited.remove(0));
                // Removing the head of visited moves to the next queued occurrence. When the queue
                // empties, the physical spans, which were already advanced past the queued items,
                // become current.
                return (visited.isEmpty())? physicalSpansIsValid: true;

            }
        }

        // Updates the iterator to the next position in a document >= target. Returns False if no positions are left.
        @Override
        public boolean skipTo(int target) throws IOException{
            // next() is called first so that skipTo always moves at least one position, as
            // Spans.skipTo requires, even when the current document is already at or past target.
            if (!next()) return false;
            while(!visited.isEmpty() && visited.get(0).doc < target){
                availableVisits.add(visited.remove(0));
            }
            if (!visited.isEmpty()) return true;
            if (!physicalSpansIsValid) return false;
            // The physical spans are already at or past target, so calling skipTo again would step
            // over a valid position.
            if (physicalSpans.doc() >= target) return true;
            physicalSpansIsValid = physicalSpans.skipTo(target);
            return physicalSpansIsValid;

        }

        @Override
        public int doc() {
            return (visited.isEmpty())? physicalSpans.doc() : visited.get(0).doc;

        }

        @Override
        public int start() {
            return (visited.isEmpty())? physicalSpans.start() : visited.get(0).start;
        }

        @Override
        public int end() {
            // Queued occurrences store only their start, so end is rebuilt from the leaf width.
            // For example, start 7 with width 2 gives end 9.
            return (visited.isEmpty())? physicalSpans.end() : visited.get(0).start + width;
        }

        private SpansOccurrence getOcc(int doc_, int start_){
            // Consumed SpansOccurrence objects are reused, so the read-ahead does not allocate
            // once the pool is warm.
            if (availableVisits.isEmpty()) return new SpansOccurrence(doc_, start_);
            SpansOccurrence occ = availableVisits.remove(0);
            occ.set(doc_, start_);
            return occ;
        }


        protected boolean spansValid(){
            return !visited.isEmpty() || physicalSpansIsValid;
        }

        /**
         * Counts the positions occupied by the leaf occurrences that lie within occ. Occurrences read
         * from the physical spans on the way are queued, so that they are still returned by next().
         *
         * @param occ - The marked up span occurence against which the future occurrences are screened.
         */
	protected void peekIntoFutureLeafOccurrences(MarkupSpanOccurrence occ) {

		int i;

		// try and screen virtual spans that have already been found.

		for (i=0; i < visited.size() && visited.get(i).doc == occ.doc() && visited.get(i).start + width <= occ.end(); i++){

			occ.incrementNumOfPositionsOccupiedByQueryWords(width);

		}

		// Now go through physical spans

		if (i == visited.size()) {
			while (physicalSpansIsValid && physicalSpans.doc() == occ.doc() && physicalSpans.end() <= occ.end()) {

				occ.incrementNumOfPositionsOccupiedByQueryWords(width);

				// Each occurrence read ahead is queued, so that next() returns it later and it is
				// not skipped.
				visited.add(getOcc(physicalSpans.doc(), physicalSpans.start()));
				try {
					physicalSpansIsValid = physicalSpans.next();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
    }

        protected class SpansOccurrence {

            protected int doc;
            protected int start;

            protected SpansOccurrence(int doc_, int start_){
                set(doc_, start_);

            }

            protected void set(int doc_, int start_){
                doc = doc_;
                start = start_;
                return;
            }

        }

        public Collection<byte[]> getPayload() throws IOException {
        	return null;
        } 

        public boolean isPayloadAvailable() {
        	return false;
        }

	}



}
