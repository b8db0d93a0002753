package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.util.BooleanQueryToString;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.lucene.search.BooleanClause;

/**
 * The boolean node of a markup query. It always has three groups of clauses:
 * must, must not and should. The constructor sorts the given clauses into
 * these groups.
 * 
 * Matching is checked in two phases:
 * 
 * One per candidate document, based only on the document information
 * (checkCandidateDocument).
 * 
 * One per span occurrence inside the document (testNextSpanOccurrence and
 * testEndingOpenSpanOccurrence).
 * 
 * The status codes used for the "must" part are: 0 = no, 1 = possibly,
 * 2 = yes, 3 = pending span.
 **/
public class MarkupBooleanNode implements MarkupNode {
	private MarkupNode[] containedMust;
	private MarkupNode[] containedMustNot;
	private MarkupNode[] containedShould;
	private int minNrShouldMatch;
	private boolean hasNoContent;

	private static final String COPYRIGHT = "Example Confidential "
			+ "OCO Source Materials "
			+ "\u00a9 Copyright Example Corp. 2006, 2012.  "
			+ " US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Example Corp.";

	public MarkupBooleanNode(int minNrShouldMatch, MarkupNode[] contained,
			BooleanClause.Occur[] occurType) {
		this.minNrShouldMatch = minNrShouldMatch;
		ArrayList musts = new ArrayList(); // of MarkupNode s
		ArrayList mustNots = new ArrayList();
		ArrayList shoulds = new ArrayList();
		for (int i = 0; i < contained.length; i++) {
			if (occurType[i] == BooleanClause.Occur.MUST) {
				musts.add(contained[i]);
			} else if (occurType[i] == BooleanClause.Occur.MUST_NOT) {
				mustNots.add(contained[i]);
			} else if (occurType[i] == BooleanClause.Occur.SHOULD) {
				shoulds.add(contained[i]);
			}
		}
		this.containedMust = (MarkupNode[]) musts
				.toArray(new MarkupNode[musts.size()]);
		this.containedMustNot = (MarkupNode[]) mustNots
				.toArray(new MarkupNode[mustNots.size()]);
		this.containedShould = (MarkupNode[]) shoulds
				.toArray(new MarkupNode[shoulds.size()]);
		this.hasNoContent = (this.containedMust.length == 0
				&& this.containedMustNot.length == 0 && this.containedShould.length == 0);
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#checkCandidateDocument(int,
	 *      com.ibm.es.nuvo.ilel.markup.search.MarkupDocumentReporter)
	 */
	@Override
	public void checkCandidateDocument(int docid, MarkupDocumentReporter reporter)
			throws ReporterException {
		if (this.hasNoContent) {
			reporter.setYesStatus();
			return;
		}
		// /////////// are the "must" subclauses yes?
		int statusForMust = 2;
		int df = Integer.MAX_VALUE;
		int firstPossibleAmongShoulds = Integer.MAX_VALUE;
		int firstPossibleAmongMusts = -1;
		MarkupLeafNode leafToMove = null;
		int numOfMatchingShoulds = 0;
		int numOfPossiblyMatchingShoulds = 0;
		for (int i = 0; i < this.containedMust.length; i++) {
			this.containedMust[i].checkCandidateDocument(docid, reporter);
			// A yes from a must child leaves statusForMust unchanged, so the node stays at 2 only
			// when every must child says yes.
			if (reporter.isYesStatus()) {
			} else if (reporter.isNoStatus()) {
				// Keeps the largest first-possible doc among failing musts, because the whole
				// conjunction cannot match before every failing must can; starts at -1 so any
				// reported value wins.
				if (firstPossibleAmongMusts < reporter.getFirstPossible()) {
					firstPossibleAmongMusts = reporter.getFirstPossible();
				}
				statusForMust = 0;
			} else if (statusForMust == 0) {
			} else {
				// Keeps the leaf with the smallest df, so the caller advances the rarest term; for
				// example dfs 40 and 7 leave the leaf reporting 7.
				if (reporter.getDf() < df) {
					df = reporter.getDf();
					leafToMove = reporter.getLeafToMove();
				}
				statusForMust = 1;
			}
		}
		if (statusForMust == 0) {
			reporter.setNoStatus(firstPossibleAmongMusts);
			return;
		}
		// With no should required, the must result alone decides; must-not clauses are not
		// consulted in this document phase.
		if (this.minNrShouldMatch == 0) {
			if (statusForMust == 2) {
				reporter.setYesStatus();
			} else {
				reporter.setPossiblyStatus(df, leafToMove);
			}
			return;
		}
		// /////////// are the "should" subclauses yes?
		for (int i = 0; i < this.containedShould.length; i++) {
			this.containedShould[i].checkCandidateDocument(docid, reporter);
			if (reporter.isYesStatus()) {
				numOfMatchingShoulds++;
			} else if (reporter.isNoStatus()) {
				// Among shoulds the smallest first-possible is kept, since any one should becoming
				// possible may be enough.
				if (firstPossibleAmongShoulds > reporter.getFirstPossible()) {
					firstPossibleAmongShoulds = reporter.getFirstPossible();
				}
			} else {
				numOfPossiblyMatchingShoulds++;
				// Should dfs only replace the must candidate when all musts already said yes;
				// otherwise the leaf to move comes from a must clause.
				if (statusForMust == 2
						&& df > reporter.getDf()) {
					df = reporter.getDf();
					leafToMove = reporter.getLeafToMove();
				}
			}
		}
		if (statusForMust == 2
				&& numOfMatchingShoulds >= this.minNrShouldMatch) {
			reporter.setYesStatus();
		} else if (numOfMatchingShoulds + numOfPossiblyMatchingShoulds >= this.minNrShouldMatch) {
			reporter.setPossiblyStatus(df, leafToMove);
		} else {
			reporter.setNoStatus(firstPossibleAmongShoulds);
		}
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#advanceSpansToDoc(int)
	 */
	@Override
	public boolean advanceSpansToDoc(int docid) throws IOException {
		for (int i = 0; i < this.containedMust.length; i++) {
			// A must child that cannot reach docid makes the whole node fail for this document, so
			// the remaining children are not advanced.
			if (this.containedMust[i].advanceSpansToDoc(docid) == false) {
				return false;
			}
		}
		for (int i = 0; i < this.containedMustNot.length; i++) {
			// the result is not needed here, the spans are only advanced
			this.containedMustNot[i].advanceSpansToDoc(docid);
		}
		int matchedShould = 0;
		for (int i = 0; i < this.containedShould.length; i++) {
			if (this.containedShould[i].advanceSpansToDoc(docid) == true) {
				matchedShould++;
			} // no early return - nr of shoulds might still be satisfied
		}
		// With minNrShouldMatch 0 this always returns true once every must child succeeded.
		if (matchedShould >= this.minNrShouldMatch) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#testNextSpanOccurrence(com.ibm.es.nuvo.ilel.markup.search.MarkupSpanOccurrence,
	 *      com.ibm.es.nuvo.ilel.markup.search.MarkupTwigReporter)
	 */
	@Override
	public void testNextSpanOccurrence(MarkupSpanOccurrence occ,
			MarkupTwigReporter reporter) throws IOException {
		try {
			if (this.hasNoContent) {
				// An empty boolean matches the whole occurrence, so all its positions are counted
				// as occupied by query words.
				occ.incrementNumOfPositionsOccupiedByQueryWords(occ.end()
						- occ.start());
				reporter.setYesStatus();
				return;
			}
			// /////////// are the "must" subclauses yes Now?
			int statusForMust = 2;
			int df = Integer.MAX_VALUE;
			MarkupLeafNode leafToMove = null;
			// The index is read before the children run, because they may move it; the pending
			// count for this node is later stored at this saved index.
			int origIndexIntoNPIB = occ.indexIntoNPIB();
			// Reset so a pending count from an earlier occurrence does not leak into this test.
			occ.setNumofNeededPendingInBoolean(0);
			for (int i = 0; i < this.containedMust.length; i++) {
				this.containedMust[i].testNextSpanOccurrence(occ, reporter);
				if (reporter.isYesStatus()) {
				} else if (reporter.isNeverStatus()) {
					reporter.setNeverStatus();
					return; // no other child node is relevant
				} else if (reporter.isNoStatus()) {
					reporter.setNoStatus();
					return; // no other child node is relevant
				} else if (reporter.isPossiblyStatus()) {
					int reporterDf = reporter.getDf();
					if (reporterDf < df) {
						df = reporterDf;
						leafToMove = reporter.getLeafToMove();
					}
					statusForMust = 1;
				} else if (statusForMust == 2) {
					statusForMust = 3;
				}
				// else: statusForMust already is PENDING or POSSIBLY
			}
			// /////////// are the "must NOT" subclauses yes Now?
			for (int i = 0; i < this.containedMustNot.length; i++) {
				this.containedMustNot[i].testNextSpanOccurrence(occ, reporter);
				// A yes from any must-not child rules out this occurrence.
				if (reporter.isYesStatus()) { // no way
					reporter.setNoStatus();
					return;
				} else if ((reporter.isNeverStatus())
						|| (reporter.isNoStatus())) {
					// these results imply that the not(x) part can be
					// disregarded
				} else if (reporter.isPossiblyStatus()) {
					int reporterDf = reporter.getDf();
					if (reporterDf < df) {
						df = reporterDf;
						leafToMove = reporter.getLeafToMove();
					}
					statusForMust = 1;
				} else if (statusForMust == 2) {
					statusForMust = 3;

				}
				// else: status for "must" is already Pending or Possibly
			}
			// /////////// are the "should" subclauses yes?
			if (this.minNrShouldMatch == 0) {
				// no "should" needs to be checked, the "must" part decides
				switch (statusForMust) {
				case 1: {
					reporter.setPossiblyStatus(df, leafToMove);
					return;
				}
				case 2: {
					reporter.setYesStatus();
					return;
				}
				// Status 3, pending span; status 0 cannot reach here because a must no returns
				// early.
				default: {
					reporter.setPendingSpanStatus();
					return;
				}
				}
				// end if minNrOfShould == 0
			} else {
				int numOfMatchingShoulds = 0;
				int numOfPossiblyMatchingShoulds = 0;
				int numOfPendingSpansMatchingShoulds = 0;
				int numOfNeverInThisDocShoulds = 0;
				for (int i = 0; i < this.containedShould.length; i++) {
					this.containedShould[i].testNextSpanOccurrence(occ,
							reporter);
					if (reporter.isYesStatus()) {
						numOfMatchingShoulds++;
					} else if (reporter.isNeverStatus()) {
						numOfNeverInThisDocShoulds++;
					} else if (reporter.isNoStatus()) {
						// no need to check further
					} else if (reporter.isPossiblyStatus()) {
						numOfPossiblyMatchingShoulds++;
						if (statusForMust != 1) {
							int reporterDf = reporter.getDf();
							if (reporterDf < df) {
								df = reporterDf;
								leafToMove = reporter.getLeafToMove();
							}
						}
					} else {
						numOfPendingSpansMatchingShoulds++;
					}
				}
				if (statusForMust == 2
						&& numOfMatchingShoulds >= this.minNrShouldMatch) {
					reporter.setYesStatus();
					return;
				} else if (this.containedShould.length
						- numOfNeverInThisDocShoulds < this.minNrShouldMatch) {
					reporter.setNeverStatus();
					return;
				} else if ((numOfMatchingShoulds + numOfPossiblyMatchingShoulds + numOfPendingSpansMatchingShoulds) < this.minNrShouldMatch) {
					reporter.setNoStatus();
					return;
				} else if ((statusForMust == 1)
						|| (numOfPossiblyMatchingShoulds > 0)) {
					reporter.setPossiblyStatus(df, leafToMove);
					return;
				} else {
					// set the number of needed matches for shoulds at this
					// (top level) occ
					reporter.setPendingSpanStatus();
					// Stores how many pending shoulds must still close; for example
					// minNrShouldMatch 3 with one yes stores 2.
					occ.setNumofNeededPendingInBoolean(origIndexIntoNPIB,
							this.minNrShouldMatch - numOfMatchingShoulds);
					return;
				}
			}// end if minNrOfShould == 0
		} catch (Exception e) {
			// Every failure, including runtime ones, reaches the caller as an IOException carrying
			// only the message.
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#testEndingOpenSpanOccurrence(com.ibm.es.nuvo.ilel.markup.search.MarkupSpanOccurrence,
	 *      com.ibm.es.nuvo.ilel.markup.search.MarkupTwigReporter)
	 */
	@Override
	public void testEndingOpenSpanOccurrence(MarkupSpanOccurrence occ,
			MarkupTwigReporter reporter) {
		if (this.hasNoContent) {
			reporter.setYesStatus();
			return;
		}
		int numOfMatchingShoulds = 0;
		int numPendingShouldsToMatch = occ.getNumofNeededPendingInBoolean();

		// /////////// are the "must" subclauses yes Now?
		for (int i = 0; i < this.containedMust.length; i++) {
			this.containedMust[i].testEndingOpenSpanOccurrence(occ, reporter);
			// Irrelevant answers are skipped, so only a real no from a must child fails the
			// occurrence.
			if (!(reporter.isIrrelevantStatus()) && (reporter.isNoStatus())) {
				// no other child node is relevant
				reporter.setNoStatus();
				return;
			}
		}
		// /////////// are the "must NOT" subclauses yes Now?
		for (int i = 0; i < this.containedMustNot.length; i++) {
			this.containedMustNot[i].testEndingOpenSpanOccurrence(occ, reporter);
			if (!(reporter.isIrrelevantStatus()) && (reporter.isYesStatus())) { // no
																				// way
				reporter.setNoStatus();
				return;
			}
		}
		// A count of 0 means the span phase needed no pending should, so passing musts and
		// must-nots is enough.
		if (numPendingShouldsToMatch == 0) {
			reporter.setYesStatus();
			return;
		}
		for (int i = 0; i < this.containedShould.length; i++) {
			this.containedShould[i].testEndingOpenSpanOccurrence(occ, reporter);
			if (reporter.isYesStatus()) {
				numOfMatchingShoulds++;
				// Stops as soon as enough shoulds close; yes answers are counted against the
				// stored pending count, not minNrShouldMatch.
				if (numOfMatchingShoulds >= numPendingShouldsToMatch) {
					// enough shoulds satisfied so this(occ) matched
					reporter.setYesStatus();
					return;
				}
			}
		}
		reporter.setNoStatus();
		return;
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#countNumofSubBooleans()
	 */
	@Override
	public int countNumofSubBooleans() {
		// Counts this node itself plus every boolean below it in all three clause groups.
		int ans = 1;
		for (int i = 0; i < this.containedMust.length; i++) {
			ans += this.containedMust[i].countNumofSubBooleans();
		}
		for (int i = 0; i < this.containedMustNot.length; i++) {
			ans += this.containedMustNot[i].countNumofSubBooleans();
		}
		for (int i = 0; i < this.containedShould.length; i++) {
			ans += this.containedShould[i].countNumofSubBooleans();
		}
		return ans;
	}

	/*
	 * @see com.ibm.es.nuvo.ilel.markup.search.MarkupNode#preProcessTree(com.ibm.es.nuvo.ilel.markup.search.MarkupContainsNode,
	 *      java.util.ArrayList)
	 */
	@Override
	public void preProcessTree(MarkupContainsNode father, ArrayList allcontains) {
		// This node passes the same father to its children, so it is transparent to the contains
		// structure.
		for (int i = 0; i < this.containedMust.length; i++) {
			this.containedMust[i].preProcessTree(father, allcontains);
		}
		for (int i = 0; i < this.containedMustNot.length; i++) {
			this.containedMustNot[i].preProcessTree(father, allcontains);
		}
		for (int i = 0; i < this.containedShould.length; i++) {
			this.containedShould[i].preProcessTree(father, allcontains);
		}
	}

	protected boolean getHasNoContent() {
		return this.hasNoContent;
	}
	
	/**
	 * translates the tree into a string using BooleanQueryToString method
	 * 
	 * @return the tree representation
	 */
	@Override
	public String toString(int indent) {
		// Clauses are printed grouped by kind in the order must, must not, should, not in the
		// order given to the constructor.
		String result = " BooleanQueryNode : " + "\n";
		for (int i=0; i<this.containedMust.length; i++) {
			result += BooleanQueryToString
					.indentToString(indent + 2)
					+ BooleanQueryToString
							.occurToString(BooleanClause.Occur.MUST)
					+ " "
					+ this.containedMust[i].toString(indent + 8)
					+ "\n";
		}
		for (int i=0; i<this.containedMustNot.length; i++) {
			result += BooleanQueryToString
					.indentToString(indent + 2)
					+ BooleanQueryToString
							.occurToString(BooleanClause.Occur.MUST_NOT)
					+ " "
					+ this.containedMustNot[i].toString(indent + 8)
					+ "\n";
		}
		for (int i=0; i<this.containedShould.length; i++) {
			result += BooleanQueryToString
					.indentToString(indent + 2)
					+ BooleanQueryToString
							.occurToString(BooleanClause.Occur.SHOULD)
					+ " "
					+ this.containedShould[i].toString(indent + 8)
					+ "\n";
		}
		return result;
	}

	/**
	 * translates the tree into a string
	 * 
	 * @return the tree representation
	 */
	@Override
	public String toString() {
		return toString(0);
	}
}
