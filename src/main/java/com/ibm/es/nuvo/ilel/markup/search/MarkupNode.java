package com.ibm.es.nuvo.ilel.markup.search;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A node of the calculation tree built by MarkupScorer from a markup query.
 */
public interface MarkupNode {

	/**
	 * Tests the given span occurrence against this node and reports the result through the reporter.
	 */
	public void testNextSpanOccurrence(MarkupSpanOccurrence occ, MarkupTwigReporter reporter_)throws IOException;



	/**
	 * Tests an occurrence that is ending against this node and reports the result through the
	 * reporter.
	 */
	public void testEndingOpenSpanOccurrence(MarkupSpanOccurrence occ, MarkupTwigReporter reporter_);

	/**
	 * Advances the spans of the node to the document docid, or beyond it.
	 * @param docid
	 * @return False when the spans are exhausted.
	 * @throws IOException
	 */
	public boolean advanceSpansToDoc(int docid) throws IOException;

	/**
	 * Reports whether this node can match docid: yes, possibly (with a leaf to move), or no (with
	 * the first document that might match).
	 */
	public void checkCandidateDocument(int docid, MarkupDocumentReporter reporter_) throws ReporterException;
	
	/**
	 * Returns the number of unique boolean sons. So, it ignores leaves and sums up only the number of operators that are sons.
	 * @return The number of boolean sons.
	 */
	public int countNumofSubBooleans();
	
	
	/**
	 * Pre-processes the tree below this node, collecting the "contains" nodes into allcontains.
	 */
	public void preProcessTree(MarkupContainsNode father, ArrayList allcontains);
	
	/**
	 * Returns the text of the query in a formatted form.
	 * @return The text of the query in a formatted form.
	 */
	public String toString (int indentation);
	

}
