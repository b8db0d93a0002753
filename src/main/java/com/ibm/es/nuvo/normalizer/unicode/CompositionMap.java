/*
 * Stores compositions as (first, second) → composed code point in a two-level IntMap, keyed first
 * by the second code point and then by the first. put keeps the earliest composition registered
 * for a pair, and get answers NO_COMP when either level lacks its key. MapIterator yields every
 * triple grouped by ascending second code point, with ascending first code points inside each
 * group. IntMap is a small sorted array searched linearly and bounded by min and max keys.
 */
package com.ibm.es.nuvo.normalizer.unicode;

public class CompositionMap {
	private static final String copyright =
		"Examplesoft Confidential " +
		"OCO Source Materials " +
		"\u00A9 Copyright Examplesoft Ltd. 2006, 2012.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Examplesoft Ltd.";
	
	/**
	 * -1 is not a valid code point, so it cannot clash with a stored composition.
	 */
	public static final int NO_COMP = -1;
	
	/**
	 * Check that next returns true before reading getFirst, getSecond or getComposition; they read
	 * the current entry of both iterators.
	 */
	public class MapIterator {
		private IntMap.MapEntryIterator<IntMap<Integer>> secondEntries;
		private IntMap.MapEntryIterator<Integer> firstEntries;
		
		/**
		 * With an empty outer map, firstEntries stays null and next returns false at once.
		 */
		private MapIterator() {
			this.secondEntries = CompositionMap.this.maps.maps();
			if (this.secondEntries.next()) {
				this.firstEntries = this.secondEntries.value().maps();
			} else {
				this.firstEntries = null;
			}
		}
		
		/**
		 * When the current inner map runs out, steps the outer iterator and retries with the next
		 * inner map. Returns false once the outer map is exhausted.
		 */
		public boolean next() {
			boolean hasNext = false;
			while (this.firstEntries != null && !(hasNext = this.firstEntries.next())) {
				if (this.secondEntries.next()) {
					this.firstEntries = this.secondEntries.value().maps();
				} else {
					return false;
				}
			}

			return hasNext;
		}
		
		public int getFirst() {
			return this.firstEntries.key();
		}
		
		public int getSecond() {
			return this.secondEntries.key();
		}
		
		public int getComposition() {
			return this.firstEntries.value();
		}
	}
	
	@Override
	public String toString() {		
		return maps.toString();
	}

	private IntMap<IntMap<Integer>> maps;
	{
		maps = new IntMap<IntMap<Integer>>();
	}
	
	public CompositionMap() {
		
	}

	/**
	 * Looks up the outer map by the second code point. An existing value for the pair is left as
	 * it is, so the first registration wins.
	 */
	public void put(int first, int second, int codepoint) {
		IntMap<Integer> map = this.maps.get(second);
		if (map == null) {
			map = new IntMap<Integer>();
			this.maps.put(second, map);
		}

		Integer cp = map.get(first);
		if (cp == null) {
			cp = new Integer(codepoint);
			map.put(first, cp);
		}
	}
	
	public int get(int first, int second) {
		IntMap<Integer> map = this.maps.get(second);
		if (map == null) {
			return NO_COMP;
		}
	
		Integer cp = map.get(first);
		if (cp == null) {
			return NO_COMP;
		}
		
		return cp.intValue();
	}

	/**
	 * Adds up the entry counts of all inner maps, read straight from the outer map's array.
	 */
	public int size() {
		int count = 0;
		for (int i = 0; i < this.maps.count; i++) {
			IntMap<Integer> map = this.maps.entries[i].value;
			count = count + map.size();
		}
		return count;
	}
	
	public MapIterator maps() {
		return new MapIterator();
	}
	
	/**
	 * A map with int keys, kept sorted by key.
	 */
	
	private static final class IntMap<V> {
		private static final class MapEntry<V> {
			private final int key;
			private V value;
			
			private MapEntry(int key, V value) {
				this.key = key;
				this.value = value;
			}
		}
		
		/**
		 * Captures the array and count at creation, so entries added later are not reached. index
		 * starts at -1, so the first next moves to entry 0.
		 */
		private static final class MapEntryIterator<V> {
			private int index;
			private int count;
			private MapEntry<V>[] entries;
		
			{
				index = -1;
			}
			
			private MapEntryIterator(MapEntry<V>[] entries, int count) {
				this.count = count;
				this.entries = entries;
			}
			
			public boolean next() {
				return ++this.index < this.count;
			}
			
			public int key() {
				return this.entries[index].key;
			}
			
			public V value() {
				return this.entries[index].value;
			}
		}
		 
		private int count;
		private MapEntry<V>[] entries;

		private int minKey;
		private int maxKey;
	
		{
			count = 0;
			entries = new MapEntry[16];
			minKey = Integer.MAX_VALUE;
			maxKey = Integer.MIN_VALUE;
		}
		
		/**
		 * The linear scan stops at the first key not below the new one, which is either the match
		 * or the insertion point. Example: with keys 3 and 7, key 5 stops at i=1; 7 shifts to slot
		 * 2 and 5 goes into slot 1.
		 */
		private V put(int key, V value) {
			int i = -1;
			MapEntry<V> entry = null;
			do {
				if (++i >= this.count || (entry=this.entries[i]).key >= key) {
					break;
				}
			} while (true);
	
			if (i < this.count && entry.key == key) {
				entry.value = value;
				return entry.value;
			}
			
			// Grows to double plus two, or to exactly the needed size if that is larger; a full
			// 16-slot array becomes 34.
			int min = this.count + 1;
			if (min > this.entries.length) {
				int twice = (this.entries.length << 1) + 2;
				MapEntry<V>[] temp = new MapEntry[(min > twice) ? min : twice];
				System.arraycopy(this.entries, 0, temp, 0, this.count);
				this.entries = temp;
			}
			
			entry = new MapEntry<V>(key, value);
			for (int j = this.count; j > i; j--) {
				this.entries[j] = this.entries[j - 1];
			}
			this.entries[i] = entry;
			this.count++;
	
			// The bounds only ever widen. get uses them to reject out-of-range keys without
			// scanning.
			if (key < this.minKey) {
				this.minKey = key;
			}
			if (key > this.maxKey) {
				this.maxKey = key;
			}
			
			return entry.value;
		}
	
		private V get(int key) {
			if (key > this.maxKey || key < this.minKey) {
				return null;
			}
			
			int i = -1;
			MapEntry<V> entry = null;
			do {
				if (++i >= this.count || (entry=this.entries[i]).key >= key) {
					break;
				}
			} while (true);
	
			if (i < this.count && entry.key == key) {
				return entry.value;
			}
	
			return null;
		}
		
		private int size() {
			return this.count;
		}
		
		private MapEntryIterator<V> maps() {
			return new MapEntryIterator<V>(this.entries, this.count);
		}
		
		/**
		 * Writes one hex key per line with its value in brackets. Integer values are shown in hex
		 * and nested maps through their own toString.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append('(');
			builder.append('\n');
			for (int i = 0; i < this.count; i++) {
				int key = this.entries[i].key;
				V value = this.entries[i].value;
				builder.append(Integer.toHexString(key));
				builder.append('[');
				if (value instanceof Integer) {
					builder.append(Integer.toHexString(((Integer)value).intValue()));
				} else {
					builder.append(value);
				}
				builder.append(']');
				builder.append('\n');
			}
			builder.append(')');
			builder.append('\n');
			return builder.toString();
		}
	}
}
