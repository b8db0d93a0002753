/*
 * Maps code points to CodePoint records through a four-level sparse trie. A 32-slot plane array is
 * indexed by the top 16 bits. Each plane has 32 blocks of 2048 values, each of those has 8 blocks
 * of 256, and each of those has a 256-slot leaf array. Levels are allocated only when put or
 * safeGet first writes into them, and get follows the same path, returning null at the first
 * missing level. PlaneEntry and BmpEntry track their lowest and highest used slot so that lookups
 * outside that range stop early. CodePointIterator walks the trie in ascending code point order,
 * and size counts by iterating.
 */
package com.ibm.es.nuvo.normalizer.unicode;

public class CodePointMap {
	private static final String copyright =
		"Examplesoft Confidential " +
		"OCO Source Materials " +
		"\u00A9 Copyright Examplesoft Ltd. 2006, 2012.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Examplesoft Ltd.";
	
	private static final int PLAIN_MASK_SHIFT = 16;
	private static final int PLAIN_INDEX_SHIFT = 16;
	private static final int PLANE_INDEX_LENGTH = 32;

	
	/**
	 * Subtraction binds tighter than the shift, so this is 0xFFFF << 16 = 0xFFFF0000, the plane
	 * bits. ~PLANE_MASK leaves the low 16 bits that index inside a plane.
	 */
	private static final int PLANE_MASK = (1 << (32 - PLAIN_MASK_SHIFT)) - 1 << PLAIN_MASK_SHIFT;
	
	private static final int BMP_MASK_SHIFT = 5;
	private static final int BMP_INDEX_SHIFT = 11;
	private static final int BMP_MASK = 0x7ff;
	private static final int BASE_MASK_SHIFT = 8;
	private static final int BASE_INDEX_SHIFT = 8;
	private static final int BASE_MASK = 0xff;
	private static final int BMP_INDEX_LENGTH = 32;
	private static final int BASE_INDEX_LENGTH = 8;
	private static final int LEAF_ENTRY_LENGTH = 256;



	private final PlaneEntry[] planes;

	{
		this.planes = new PlaneEntry[PLANE_INDEX_LENGTH];
	}
	
	public CodePoint get(int codepoint) {
		// Trace for 0x1D15E: the plane is 1 and the low bits are 0xD15E. The PlaneEntry slot is
		// 0xD15E >>> 11 = 26. Then 0xD15E & 0x7FF = 0x15E, which picks BmpEntry slot 1 and leaf
		// slot 0x5E.
		int plane = ((codepoint & PLANE_MASK) >>> PLAIN_MASK_SHIFT);
		char bmp = (char)(codepoint & ~PLANE_MASK);

		// Values from 0x200000 up return null instead of indexing past the array. So do negative
		// ints, whose top bits give plane 0xFFFF.
		if (plane >= PLANE_INDEX_LENGTH) {
			return null;
		}
		
		PlaneEntry entry = this.planes[plane];
		if (entry == null) {
			return null;
		}
		return entry.get(bmp);
	}

	/**
	 * Get-or-create: returns the stored record, or makes a blank CodePoint for this value, stores
	 * it and returns it. Repeated calls therefore hand back the same object.
	 */
	public CodePoint safeGet(int codepoint) {
		int plane = ((codepoint & PLANE_MASK) >>> PLAIN_MASK_SHIFT);
		char bmp = (char)(codepoint & ~PLANE_MASK);

		if (plane > PLANE_INDEX_LENGTH) {
			throw new IllegalArgumentException();
		}
		
		PlaneEntry entry = this.planes[plane];
		if (entry == null) {
			entry = new PlaneEntry();
			this.planes[plane] = entry;
		}

		CodePoint cp = entry.get(bmp);
		if (cp != null) {
			return cp;
		}
		
		cp = new CodePoint(codepoint);
		entry.put(bmp, cp);
		return cp;
	}
	
	/**
	 * Replaces any record already at this code point. Passing null empties the leaf slot but keeps
	 * the levels that were created.
	 */
	public void put(int codepoint, CodePoint cp) {
		int plane = ((codepoint & PLANE_MASK) >>> PLAIN_MASK_SHIFT);
		char bmp = (char)(codepoint & ~PLANE_MASK);

		if (plane > PLANE_INDEX_LENGTH) {
			throw new IllegalArgumentException();
		}
		
		PlaneEntry entry = this.planes[plane];
		if (entry == null) {
			entry = new PlaneEntry();
			this.planes[plane] = entry;
		}

		entry.put(bmp, cp);
	}
	
	public CodePointIterator values() {
		return new CodePointIterator();
	}

	/**
	 * Cost grows with the trie, since the count comes from walking every leaf slot rather than
	 * from a kept tally.
	 */
	public int size() {
		int count = 0;
		CodePointIterator cps = values();
		while (cps.hasNext()) {
			count++;
		}
		return count;
	}
	
	/**
	 * hasNext does the advancing and next only returns the record it found. So call hasNext
	 * exactly once before each next; calling it twice skips a record.
	 */
	public class CodePointIterator {
		private PlaneEntry planeEntry;
		private int planeIndex;
		
		private BmpEntry bmpEntry;
		private int bmpIndex;
		private IndexEntry baseEntry;
		private int baseIndex;
		
		private CodePoint codepoint;
		private int index;
		
		{
			planeEntry = null;
			planeIndex = -1;
			bmpEntry = null;
			bmpIndex = -1;
			baseEntry = null;
			baseIndex = -1;
			codepoint = null;
			index = -1;
			
			moveToNextPlane();
		}

		private CodePointIterator() {
		}
		
		/**
		 * Each pass first looks for a further record in the current 256-block. If there is none,
		 * it moves to the next 256-block, then the next 2048-block, then the next plane. Only a
		 * leaf hit sets found and returns true. A successful move to a new block loops back so the
		 * leaf scan runs inside it, and when every step fails the walk ends.
		 */
		public boolean hasNext() {
			while (true) {
				boolean found = false;
				
				if ((found = moveToNextLeafInBaseIndex())
					|| moveToNextBaseEntryInBmp()
					|| moveToNextBmpInPlane() 
					|| moveToNextPlane()) {
					if (found) {
						return true;
					}
				} else {
					break;
				}
			}
			return false;
		}

		public CodePoint next() {
			return codepoint;
		}

		// internal use only
		private boolean searchFirstBaseEntryInPlane() {
			for (bmpIndex = 0; bmpIndex < planeEntry.bmps.length; bmpIndex++) {
				bmpEntry = planeEntry.bmps[bmpIndex];
				if (bmpEntry == null) {
					continue;
				}

				if (searchFirstBaseEntryInBmp()) {
					return true;
				}
			}
			
			return false;
		}

		private boolean searchFirstBaseEntryInBmp() {
			for (baseIndex = 0; baseIndex < bmpEntry.indexes.length; baseIndex++) {
				baseEntry = bmpEntry.indexes[baseIndex];
				if (baseEntry != null) {
					return true;
				}
			}
			
			return false;
		}

		/**
		 * Exhausting the block resets index to -1, so the scan in the next block starts from slot
		 * 0.
		 */
		private boolean moveToNextLeafInBaseIndex() {
			if (baseEntry == null) {
				return false;
			}
			
			for (index++; index < baseEntry.codepoints.length; index++) {
				if (baseEntry.codepoints[index] != null) {
					codepoint = baseEntry.codepoints[index];
					return true;
				}
			}

			index = -1;
			return false;
		}

		private boolean moveToNextBaseEntryInBmp() {
			if (bmpEntry == null) {
				return false;
			}

			for (baseIndex++; baseIndex < bmpEntry.indexes.length; baseIndex++) {
				if (bmpEntry.indexes[baseIndex] != null) {
					baseEntry = bmpEntry.indexes[baseIndex];
					return true;
				}
			}
			
			// Reset to -1 so the search in the next 2048-block starts from its first slot.
			baseIndex = -1;
			return false;
		}

		private boolean moveToNextBmpInPlane() {
			if (planeEntry == null) {
				return false;
			}

			for (bmpIndex++; bmpIndex < planeEntry.bmps.length; bmpIndex++) {
				if (planeEntry.bmps[bmpIndex] != null) {
					bmpEntry = planeEntry.bmps[bmpIndex];
					return searchFirstBaseEntryInBmp();
				}
			}
			
			bmpIndex = -1;
			return false;
		}

		/**
		 * planeEntry is cleared first, so when no plane remains, moveToNextBmpInPlane has nothing
		 * left to scan.
		 */
		private boolean moveToNextPlane() {
			planeEntry = null;
			
			for (planeIndex++; planeIndex < planes.length; planeIndex++) {
				if (planes[planeIndex] != null) {
					planeEntry = planes[planeIndex];
					return searchFirstBaseEntryInPlane();
				}
			}

			planeIndex = -1;
			return false;
		}
	}
	
	/**
	 * minKey starts at 32, above any slot, and maxKey at 0, so an empty entry rejects every index
	 * in get until put widens the range.
	 */
	private static final class PlaneEntry {
		private int minKey;
		private int maxKey;
		private BmpEntry[] bmps;
		
		{
			minKey = PLANE_INDEX_LENGTH;
			maxKey = 0;
			bmps = new BmpEntry[BMP_INDEX_LENGTH];
		}
		
		private CodePoint get(char ch) {
			// A char shifted right by 11 always lands in 0..31, one slot per 2048 values.
			int index = ch >>> BMP_INDEX_SHIFT;
			if (index < minKey || index > maxKey) {
				return null;
			}
			
			BmpEntry entry = this.bmps[index];
			if (entry == null) {
				return null;
			}
			
			return entry.get((char)(ch & BMP_MASK));
		}
		
		private void put(char bmp, CodePoint cp) {
			int index = bmp >>> BMP_INDEX_SHIFT;
			BmpEntry entry = this.bmps[index];
			if (entry == null) {
				entry = new BmpEntry();
				this.bmps[index] = entry;
				if (index < minKey) {
					minKey = index;
				}
				if (index > maxKey) {
					maxKey = index;
				}
			}
			
			entry.put((char)(bmp & BMP_MASK), cp);
		}
	}

	private static final class BmpEntry {
		private int minKey;
		private int maxKey;
		private IndexEntry[] indexes;

		{
			minKey = BASE_INDEX_LENGTH;
			maxKey = 0;
			indexes = new IndexEntry[BASE_INDEX_LENGTH];
		}
		
		private CodePoint get(char ch) {
			int index = ch >>> BASE_INDEX_SHIFT;
			if (index < minKey || index > maxKey) {
				return null;
			}
			
			IndexEntry entry = this.indexes[index];
			if (entry == null) {
				return null;
			}
			
			return entry.get((char)(ch & BASE_MASK));
		}
		
		private void put(char ch, CodePoint cp) {
			int index = ch >>> BASE_INDEX_SHIFT;
			IndexEntry entry = this.indexes[index];
			if (entry == null) {
				entry = new IndexEntry();
				this.indexes[index] = entry;
				if (index < minKey) {
					minKey = index;
				}
				if (index > maxKey) {
					maxKey = index;
				}
			}
			
			entry.put((char)(ch & BASE_MASK), cp);
		}
	}

	/**
	 * Leaf level: the low 8 bits pick the slot directly.
	 */
	private static final class IndexEntry {
		private CodePoint[] codepoints;

		{
			codepoints = new CodePoint[LEAF_ENTRY_LENGTH];
		}
		
		private CodePoint get(char ch) {
			return this.codepoints[ch];
		}
		
		private void put(char ch, CodePoint cp) {
			this.codepoints[ch] = cp;
		}
	}
}
