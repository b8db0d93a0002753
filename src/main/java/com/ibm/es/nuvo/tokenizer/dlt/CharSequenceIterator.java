package com.ibm.es.nuvo.tokenizer.dlt;

import java.text.CharacterIterator;

/**
 * Wraps a CharSequence in a CharacterIterator
 */
public class CharSequenceIterator implements CharacterIterator {
	/**
	 * Not final so that clone() can assign it; every copy reads the same characters.
	 */
	private CharSequence sequence;
	private int position;
	
	// Begin/end offsets within the sequence, to emulate a substring() operation
	private final int begin;
	private final int end;
	
	// Cache for computing the sub-length.
	private final int length;
	
	@Override
	public Object clone() {
		try {
			CharSequenceIterator clone = (CharSequenceIterator) super.clone();
			// The underlying sequence is shared, not copied, which is ok for the
			// way it is used.
			clone.sequence = this.sequence; 
			// Re-applies the copied position; setIndex does no range check, so the clone may sit
			// past end and return DONE.
			clone.setIndex(position);
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	/**
	 * Wrap a whole sequence of characters in a CharacterIterator.
	 */
	public CharSequenceIterator(CharSequence sequence) {
		this(sequence, 0, sequence.length());
	}
	
	/**
	 * Wrap an indexed subsequence of characters in a CharacterIterator.
	 */
	public CharSequenceIterator(CharSequence sequence, int begin, int end) {
		this.sequence = sequence;
		this.position = begin;
		this.begin = begin;
		this.end = end;
		// Example: begin 2, end 7 gives length 5; zero or negative makes last() return DONE.
		this.length = this.end - this.begin;
	}

	@Override public char first() {
		position = begin;
		return current();
	}

	@Override public char last() {
		if (length > 0) {
			position = end - 1;
			return current();
		} else {
			return DONE;
		}
	}

	@Override public char current() {
		// Only the upper bound is checked; a position set below begin by setIndex reads outside
		// the window.
		if (position < end) {
			return sequence.charAt(position);
		} else {
			return DONE;
		}
	}

	@Override public char next() {
		// Increments even at end, so repeated next() keeps returning DONE while getIndex() grows
		// past end.
		position++;
		return current();
	}

	@Override public char previous() {
		if (position > begin) {
			position--;
			return current();
		} else {
			return DONE;
		}
	}

	@Override public char setIndex(int position) {
		this.position = position;
		return current();
	}

	@Override public int getBeginIndex() {
		return begin;
	}

	@Override public int getEndIndex() {
		return end;
	}

	@Override public int getIndex() {
		return position;
	}
}
