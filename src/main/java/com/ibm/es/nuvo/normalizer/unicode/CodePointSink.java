/*
 * Buffers code points with their combining classes as a queue, read from rPos and written at wPos.
 * add moves each nonzero-class mark back past earlier marks with a higher class, stopping at a
 * class-0 starter, so poll hands the values out in canonical order. nextCC reports the class of
 * the head, so a caller can peek before polling.
 */
package com.ibm.es.nuvo.normalizer.unicode;

final class CodePointSink {
	private static final String copyright =
		"Examplesoft Confidential " +
		"OCO Source Materials " +
		"\u00A9 Copyright Examplesoft Ltd. 2006, 2012.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Examplesoft Ltd.";

	private int[] codepointList;
	private short[] ccList;
	private short nextCC;
	private int wPos;
	private int rPos;
	
	{
		this.wPos = 0;
		this.rPos = 0;
	}
	
	CodePointSink() {
		this(256);
	}
	
	CodePointSink(int capacity) {
		this.codepointList = new int[capacity];
		this.ccList = new short[capacity];
		this.nextCC = 0;
	}
	
	/**
	 * Discards content without clearing the arrays; nextCC keeps its last value.
	 */
	void reset() {
		this.rPos = 0;
		this.wPos = 0;
	}
	
	int remain() {
		return this.wPos - this.rPos;
	}
	
	/**
	 * Returns -1 when the queue is empty. Otherwise it advances and loads nextCC from the new
	 * head, or 0 once the queue is drained.
	 */
	int poll() {
		if (this.wPos > this.rPos) {
			int cp = this.codepointList[this.rPos];
			
			this.rPos++;
			if (this.wPos > this.rPos) {
				this.nextCC = this.ccList[this.rPos];
			} else {
				this.nextCC = 0;
			}
			
			return cp;
		}
		return -1;
	}

	short nextCC() {
		return this.nextCC;
	}
	
	void add(CodePoint cp) {
		add(cp.code, cp.canonicalCombiningClass);
	}
	
	/**
	 * Makes room only when the write would reach the last slot. If reads have freed space at the
	 * front, it slides the unread part down to index 0; otherwise it doubles both arrays, keeping
	 * them the same length and in step.
	 */
	void add(int codepoint, short cc) {
		if (this.wPos + 1 >= this.codepointList.length) {
			if (this.rPos > 0) {
				int len = this.wPos - this.rPos;
				
				for (int i = 0; i < len; i++) {
					this.codepointList[i] = this.codepointList[this.rPos + i];
					this.ccList[i] = this.ccList[this.rPos + i];
				}
				this.wPos = len;
				this.rPos = 0;
			} else {
				int capacity = this.codepointList.length * 2;
				
				int[] temp = new int[capacity];
				System.arraycopy(this.codepointList, this.rPos, temp, 0, this.wPos - this.rPos);
				this.codepointList = temp;
				
				short[] temp2 = new short[capacity];
				System.arraycopy(this.ccList, this.rPos, temp2, 0, this.wPos - this.rPos);
				this.ccList = temp2;
				
				this.wPos = this.wPos-this.rPos;
				this.rPos = 0;
			}
		} 
		
		this.codepointList[wPos] = codepoint;
		this.ccList[wPos] = cc;

		// move the new combining mark back into canonical order
		if (cc != 0 && this.wPos > this.rPos) {
			for (int j = this.wPos; j > this.rPos; j--) {
				int c1 = this.codepointList[j-1];
				int c2 = this.codepointList[j];
				short cc1 = this.ccList[j-1];
				short cc2 = this.ccList[j];
				
				if (cc1 == 0) {
					break;
				} else if (cc1 > cc2) {
					this.codepointList[j-1] = c2;
					this.codepointList[j] = c1;

					this.ccList[j-1] = cc2;
					this.ccList[j] = cc1;
				}
			}
		}	
		
		// The head may just have been written or reordered, so its class becomes the one nextCC reports.
		this.nextCC = this.ccList[this.rPos];
		this.wPos++;
	}
}
