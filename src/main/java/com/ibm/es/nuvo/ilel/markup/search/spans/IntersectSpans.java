/*
 * Intersects the position ranges of several tag spans in a shared document, yielding each range
 * covered at once by one occurrence from every sub-span. next first moves all sub-spans to a
 * common document. It then sweeps start positions upward, keeping for each sub-span a list, sorted
 * by end, of the occurrences still open at the sweep point. When all lists are non-empty,
 * produceAllInts combines them into intersections, which are queued and returned one per call.
 * Spent SpanOccurrence objects go back to a pool for reuse.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import com.ibm.es.nuvo.ilel.markup.util.Logging;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

import org.apache.lucene.search.spans.Spans;

class IntersectSpans extends Spans {

	private TagSpans[] spans;
	private SpanOccurrence[] nextOccurrences;
	private LinkedList<SpanOccurrence> openSpanOccurrences[];
	private LinkedList<SpanOccurrence> spanOccurrencesPool; // avoid object instantiation during intersection.
	private LinkedList<SpanOccurrence> myNextSpanOccurrences;
	private boolean needToRefreshOnDoc;
	private int start, end, docid;
	private boolean stillPossible=true;
	
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	/**
	 * Each sub-span is advanced once so it has a current document, and an IOException here is only
	 * logged. With no sub-spans, next returns false at once.
	 */
	public IntersectSpans(TagSpans[] spans) {
		this.spans=spans;
		spanOccurrencesPool=new LinkedList<SpanOccurrence>();
		myNextSpanOccurrences=new LinkedList<SpanOccurrence>();
		openSpanOccurrences=new LinkedList[this.spans.length];
		nextOccurrences=new SpanOccurrence[this.spans.length];
		for (int i=0; i<this.spans.length; i++) {
			try {
				this.spans[i].next();
			} catch (IOException ioe) { 
			   Logging.getLogger().log(Level.WARNING,
					   "Warning: IntersectSpans(TagSpans) cannot advance subspan"+i+"."); 
			}
			openSpanOccurrences[i]=new LinkedList<SpanOccurrence>();
			nextOccurrences[i]=new SpanOccurrence();
		}
		needToRefreshOnDoc=true;
		stillPossible=true;
		docid=0;
		if (spans.length==0) stillPossible=false;
	}
	
	public boolean next() throws IOException {
		nextLoop: while (true) {
		if (!stillPossible) {
			docid=Integer.MAX_VALUE;
			return false;
		}
		int maxDocId, s;
		// Takes the largest current document and skips every sub-span that is behind it. A skip
		// can overshoot and raise the target, so this repeats until a pass finds all equal.
		// Example: documents 3, 5, 5 give target 5; if the first lands on 7, the others move to 7
		// on the next pass.
		if (needToRefreshOnDoc) {
			maxDocId=docid;
			while (needToRefreshOnDoc) {
				needToRefreshOnDoc=false;
				for (int i=0; i<spans.length; i++) {
					if (spans[i].doc()>maxDocId) {
						maxDocId=spans[i].doc();
						needToRefreshOnDoc=true;
					} else if (spans[i].doc()<maxDocId) {
						needToRefreshOnDoc=true;
					}
				}
				if (maxDocId==Integer.MAX_VALUE) {
					stillPossible=false;
					docid=Integer.MAX_VALUE;
					return false;
				}
				if (needToRefreshOnDoc) {
					for (int i=0; i<spans.length; i++) {
						if (spans[i].doc()<maxDocId) {
							if (!spans[i].skipTo(maxDocId)) {
								stillPossible=false;
								docid=Integer.MAX_VALUE;
								return false;
							}
							if (spans[i].doc()>maxDocId) 
								maxDocId=spans[i].doc();
						}
					}				
				}
			}
			docid=maxDocId;
			// Results still queued for the old document, which skipTo can leave behind, and all
			// open occurrences go back to the pool before the new document starts.
			if (myNextSpanOccurrences.size()>0) {
				spanOccurrencesPool.addAll(myNextSpanOccurrences);
				myNextSpanOccurrences.clear();
			}
			for (int i=0; i<spans.length; i++) {
				if (openSpanOccurrences[i].size()>0) {
					spanOccurrencesPool.addAll(openSpanOccurrences[i]);
					openSpanOccurrences[i].clear();
				}
				nextOccurrences[i].set(spans[i].start(),spans[i].end());
			}
		}
		if (myNextSpanOccurrences.size()>0) {
			start=myNextSpanOccurrences.getFirst().start();
			end=myNextSpanOccurrences.getFirst().end();
			myNextSpanOccurrences.removeFirst();
			return true;
		} 
		
		// s is the smallest next start among the sub-spans. Integer.MAX_VALUE means all are past
		// this document, so alignment runs again.
		s=Integer.MAX_VALUE;
		for (int i=0; i<spans.length; i++) {
			if (nextOccurrences[i].start()<s) s=nextOccurrences[i].start();
		}
		if (s==Integer.MAX_VALUE) {
			needToRefreshOnDoc=true;
			continue nextLoop;
		}
		// An occurrence that ends at or before s cannot cover s, so it leaves the open list.
		for (int i=0; i<spans.length; i++) {
			while (openSpanOccurrences[i].size()>0 && 
				   openSpanOccurrences[i].getFirst().end()<=s) 
				spanOccurrencesPool.add(openSpanOccurrences[i].removeFirst());
		}
		
		for (int i=0; i<spans.length; i++) {
			while (nextOccurrences[i].start()==s) {
				// Empty occurrences are never opened, so they take no part in any intersection.
				if (nextOccurrences[i].start()<nextOccurrences[i].end()) {
					SpanOccurrence occ=getEmptySpanOccurrence();
					occ.set(s,nextOccurrences[i].end());
					
					if (openSpanOccurrences[i].size()==0) {
						openSpanOccurrences[i].add(occ);
					} else { // sort the occurrences by end.
						ListIterator<SpanOccurrence> li=openSpanOccurrences[i].listIterator();
						int numOfOccsThatEndBefore=0;
						while (li.hasNext()) {
							SpanOccurrence otherOcc=li.next();
							if (otherOcc.end()<occ.end())
								numOfOccsThatEndBefore++;
							else break;
						}
						openSpanOccurrences[i].add(numOfOccsThatEndBefore,occ);
					}
				}
				// At the end, or on a later document, the sub-span is parked at Integer.MAX_VALUE
				// until the next alignment.
				if (!spans[i].next() || (spans[i].doc()>docid))
				    nextOccurrences[i].set(Integer.MAX_VALUE,Integer.MAX_VALUE);
				else {
					nextOccurrences[i].set(spans[i].start(),spans[i].end());
				}
			}
		}
		// Without an open occurrence in every sub-span nothing covers s, so the sweep moves on to
		// the next start.
		for (int i=0; i<spans.length; i++) {
			if (openSpanOccurrences[i].size()==0) continue nextLoop;
		}
		produceAllInts(s, Integer.MAX_VALUE, 0);
		if (myNextSpanOccurrences.size()>0) {
			start=myNextSpanOccurrences.getFirst().start();
			end=myNextSpanOccurrences.getFirst().end();
			myNextSpanOccurrences.removeFirst();
			return true;
		} else throw new IOException("IntersectSpans myNext is surprisingly empty");
		}
	}
	
	public boolean skipTo(int target) throws IOException {
		// A target ahead of the current document forces alignment from that target. Otherwise this
		// behaves like next and may return another range in the current document.
		if (docid<target) {
			docid=target;
			needToRefreshOnDoc=true;
			return next();
		} else return next();
	}
 	
	public int doc(){ return docid; }
	
	public int start(){ return start; }
	
	public int end(){ return end; }
	
	public String toString() {
		String s="";
		for (int i=0; i<spans.length; i++)
			s+=spans[i].toString();
		return "IntersectSpans@"+s;
	}
	
	private SpanOccurrence getEmptySpanOccurrence() {
		if (spanOccurrencesPool.size()==0) 
			return new SpanOccurrence();
		else return spanOccurrencesPool.removeLast();
	}
	
	/**
	 * Works depth-first over the sub-spans, each level narrowing the range to the larger start and
	 * the smaller end. Example: at s 2, with [2,8) open in the first sub-span and [2,5) and [1,9)
	 * in the second, it yields [2,5) and [2,8). Every open occurrence starts at or before s, so
	 * every result starts at s.
	 */
	private void produceAllInts(int tempStart, int tempEnd, int spansIndex) {
		ListIterator<SpanOccurrence> li=openSpanOccurrences[spansIndex].listIterator();
		SpanOccurrence occ;
		int start, end;
		while (li.hasNext()) {
			occ=li.next();
			start=tempStart<occ.start() ? occ.start() : tempStart;
			end  =tempEnd  <occ.end()   ? tempEnd    : occ.end();
			if (tempStart<occ.start()) Logging.getLogger().log(Level.WARNING,
					"Warning: produceAllInts discovered a new open.");
			if (end<=start) Logging.getLogger().log(Level.WARNING,
					"Warning: produceAllInts: end <= start.");
			if (spansIndex==(spans.length-1)) {
				SpanOccurrence newOcc=getEmptySpanOccurrence();
				newOcc.set(start,end);
				addNoDupToMyNextSpanOccurrences(newOcc);
			} else produceAllInts(start, end, spansIndex+1);
		}
	}

	/**
	 * Results are deduplicated by end alone because they all share start s. A duplicate goes back
	 * to the pool.
	 */
	private void addNoDupToMyNextSpanOccurrences(SpanOccurrence newOcc) {
		if (myNextSpanOccurrences.size()==0) {
			myNextSpanOccurrences.add(newOcc);
			return;
		}
		ListIterator<SpanOccurrence> li=myNextSpanOccurrences.listIterator();
		while (li.hasNext()) {
			SpanOccurrence occ=li.next();
			if (occ.start()!=newOcc.start()) Logging.getLogger().log(Level.WARNING,
					"Warning: two occs in myNext do not start the same.");
			if (occ.end()==newOcc.end()) {
				spanOccurrencesPool.add(newOcc);
				return;
			}
		}
		myNextSpanOccurrences.add(newOcc);
	}
	
	private static class SpanOccurrence {
		
		private int start, end;
		
		public SpanOccurrence() {}
		
		public int start() {
			return start;
		}
		public int end() {
			return end;
		}
		
		public void set(int start_, int end_) {
			start=start_;
			end=end_;
		}
	}

	public Collection<byte[]> getPayload() throws IOException {
		return null;
	}

	public boolean isPayloadAvailable() {
		return false;
	}
	
}
