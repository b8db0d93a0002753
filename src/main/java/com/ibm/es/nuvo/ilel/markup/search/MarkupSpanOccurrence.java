/*
 * Holds one span occurrence (document, start, end and, from tag spans, depth and two ids) together
 * with scoring state gathered while query leaves match it. Each setFrom method reloads the
 * position and clears that state, so one object is reused across occurrences. The diet loader
 * copies only doc and start, and needsToCompleteDetails tells callers to run
 * setFromTagSpans_complete before reading end, depth or ids.
 */
package com.ibm.es.nuvo.ilel.markup.search;

import com.ibm.es.nuvo.ilel.markup.search.spans.TagSpans;

import java.util.ArrayList;

import org.apache.lucene.search.spans.Spans;

class MarkupSpanOccurrence { 

	private int doc, start, end, depth, id, lastID;
	private boolean fullDetailsOn;
	
	private int numOfPositionsOccupiedByQueryWords;
	private double accumulatedScore;
	private ArrayList<MarkupLeafNode> scoredByLeaves=new ArrayList<MarkupLeafNode>();
	/**
	 * The length is fixed at construction, and indexIntoNPIB is the cursor shared by the
	 * one-argument getter and setter, each of which moves it forward by one.
	 */
	private int[] numofNeededPendingInBoolean=null;
	private int indexIntoNPIB;
	
	private static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	MarkupSpanOccurrence(int length) {
		numofNeededPendingInBoolean=new int[ length ];
	}
	
	/**
	 * Integer.MAX_VALUE lies beyond any real document or position, and depth and ids become -1.
	 * The full-details flag is left as it was.
	 */
	protected void setInfinity() {
		doc=Integer.MAX_VALUE;
		start=Integer.MAX_VALUE;
		end=Integer.MAX_VALUE;
		depth=-1;
		id=-1;
		lastID=-1;
		numOfPositionsOccupiedByQueryWords=0;
		accumulatedScore=0.0;
		scoredByLeaves.clear();
	}
	
	protected void setFromTagSpans(TagSpans tagSpans) {
		doc=tagSpans.doc();
		start=tagSpans.start();
		end=tagSpans.end();
		depth=tagSpans.depth();
		id=tagSpans.id();
		lastID=tagSpans.idLast();
		fullDetailsOn=true;
		numOfPositionsOccupiedByQueryWords=0;
		accumulatedScore=0.0;
		scoredByLeaves.clear();
	}

	protected void setFromTagSpans_diet(TagSpans tagSpans) {
		doc=tagSpans.doc();
		start=tagSpans.start();
		fullDetailsOn=false;
		numOfPositionsOccupiedByQueryWords=0;
		accumulatedScore=0.0;
		scoredByLeaves.clear();
	}
	
	/**
	 * Acts only after a diet load. End, depth and ids come from the current position of tagSpans,
	 * so it must not have moved since setFromTagSpans_diet for them to match doc and start.
	 */
	protected void setFromTagSpans_complete(TagSpans tagSpans) {
		if (!fullDetailsOn) {
			end=tagSpans.end();
			depth=tagSpans.depth();
			id=tagSpans.id();
			lastID=tagSpans.idLast();
			fullDetailsOn=true;
			numOfPositionsOccupiedByQueryWords=0;
			accumulatedScore=0.0;
			scoredByLeaves.clear();
		}
	}
	
	protected void setFromSpansNotTag(Spans spans) {
		doc=spans.doc();
		start=spans.start();
		end=spans.end();
		depth=-1;
		id=-1;
		lastID=-1;
		fullDetailsOn=true;
		numOfPositionsOccupiedByQueryWords=0;
		accumulatedScore=0.0;
		scoredByLeaves.clear();
	}
	
	protected int indexIntoNPIB() { return indexIntoNPIB; }
	protected int  doc() { return doc; }
	protected int  start() { return start; }
	protected int  end() { return end; }
	protected int  depth() { return depth; }
	protected int  id() { return id; }
	protected int  lastID() { return lastID; }

	/**
	 * Reads at the cursor, then advances it; resetIndexIntoNPIB restarts the sequence. Reading
	 * past the array length throws ArrayIndexOutOfBoundsException.
	 */
	protected int getNumofNeededPendingInBoolean() {
		return numofNeededPendingInBoolean[indexIntoNPIB++];
	}
	
	protected void setNumofNeededPendingInBoolean(int num) {
		numofNeededPendingInBoolean[indexIntoNPIB++]=num;
	}

	/**
	 * Writes at the given index without moving the cursor.
	 */
	protected void setNumofNeededPendingInBoolean(int index, int num) {
		numofNeededPendingInBoolean[index]=num;
	}
	
	/**
	 * Returns the score of this span occurrence: 1 when details are incomplete,
	 * the span is empty, or query words fill the whole span; otherwise the
	 * occupied positions divided by themselves plus log(1 + unoccupied positions).
	 * 
	 * @return score
	 */
	protected float getScore() {
		// Example: start 10, end 15 and 2 occupied positions give 2 / (2 + ln 4) = 2 / 3.386,
		// about 0.59. With 5 or more occupied positions the score is 1.
		double score=1.0;
		if (!fullDetailsOn) return (float)score;
		// An empty span counts as one occupied position, which also changes what
		// getNumOfPositionsOccupiedByQueryWords returns afterwards.
		if (end==start) {
			numOfPositionsOccupiedByQueryWords=1;
			score=1.0;
		}
		else if (numOfPositionsOccupiedByQueryWords>=end-start) {
			score=1.0;
		}
		else {
			score=(float)numOfPositionsOccupiedByQueryWords
					/
					( (float)numOfPositionsOccupiedByQueryWords +
					  (float)Math.log1p(end-start-numOfPositionsOccupiedByQueryWords));
		}
		return (float)score;
    }
	
	/**
	 * increments the number of positions occupied by query words by n
	 */
	protected void incrementNumOfPositionsOccupiedByQueryWords(int n) {
		numOfPositionsOccupiedByQueryWords+=n;
	}
	
	protected void resetIndexIntoNPIB() { indexIntoNPIB=0; }
	
	protected boolean needsToCompleteDetails() { return !fullDetailsOn; }

	public int getNumOfPositionsOccupiedByQueryWords() {
		return numOfPositionsOccupiedByQueryWords;
	}

	public boolean wasAlreadyScoredByLeaf(MarkupLeafNode leaf) {
		return scoredByLeaves.contains(leaf);
	}
	public void addLeafScorer(MarkupLeafNode leaf) {
		scoredByLeaves.add(leaf);
	}

}
