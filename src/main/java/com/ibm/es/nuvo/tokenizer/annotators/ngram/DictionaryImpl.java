/*
 * Stores dictionary terms in a character trie and finds the longest term that begins at a given
 * position in a char array. load inserts each unique term with a TERM marker and an attribute char
 * appended. build then freezes every node, turning its TreeMap of children into sorted parallel
 * arrays. lookup walks that frozen trie, so it works only after build.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class DictionaryImpl implements Dictionary {

	private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd.";

	/**
	 * A node holds either one unsplit remaining suffix (entry, later singleEntry) or children
	 * keyed by next char (intermediate, later index and dictionaries). hasTerm and termAttr mark a
	 * term that ends exactly at a branch node.
	 */
	private String entry;
	private Map<Character, DictionaryImpl> intermediate;
	private char[] index;
	private DictionaryImpl[] dictionaries;
	private char[] singleEntry;
	private boolean hasTerm = false;
	private char termAttr;

	private static final char TERM = (char) 65535;

	private static final char ALPHA = (char) 1;
	private static final char NGRAM = (char) 2;

	private static final String NL = System.getProperty("line.separator");

	/**
	 * Skips '#' lines and lines without an 'A|' or 'N|' prefix, and drops empty or repeated terms,
	 * so the first prefix seen for a term wins; returns null when nothing was loaded.
	 */
	public static Dictionary load(Reader reader) throws IOException {

		HashSet<String> terms = new HashSet<String>();

		BufferedReader br = new BufferedReader(reader);
		String line;
		DictionaryImpl dict = new DictionaryImpl();

		while ((line = br.readLine()) != null) {
			if (line.startsWith("#")) {
				continue;
			}
			char attr = (char) 0;
			if (line.startsWith("A|")) {
				attr = ALPHA;
			} else if (line.startsWith("N|")) {
				attr = NGRAM;
			} else {
				continue;
			}
			line = line.substring(2).trim();
			if ((line.length() > 0) && !terms.contains(line)) {
				dict.add(line + TERM + attr);
				terms.add(line);
			}
		}

		if (terms.size() > 0) {
			dict.build();
			return dict;
		} else {
			return null;
		}
	}

	public String toString() {
		return toString("");
	}

	public int lookup(char[] term, int start, EnumSet<Flag> flags) {
		flags.clear();
		return lookupEntry(term, start, flags);
	}

	private DictionaryImpl() {
	}

	/**
	 * The first string into a node is kept whole, and a second one splits the node, pushing both
	 * one level down. Adding 'ab'+TERM+ALPHA then 'a'+TERM+NGRAM gives a root whose 'a' child has
	 * hasTerm with NGRAM and a 'b' child holding only TERM+ALPHA.
	 */
	private void add(String entry) {
		if ((intermediate == null) && (this.entry == null)) {
			this.entry = entry;
		} else {
			if (intermediate == null) {
				intermediate = new TreeMap<Character, DictionaryImpl>();
				addSubEntry(this.entry);
				this.entry = null;
			}
			addSubEntry(entry);
		}
	}

	private void addSubEntry(String term) {
		char c = term.charAt(0);
		if (c != TERM) {
			DictionaryImpl child = intermediate.get(c);
			if (child == null) {
				child = new DictionaryImpl();
				intermediate.put(c, child);
			}
			child.add(term.substring(1));
		} else {
			this.hasTerm = true;
			this.termAttr = term.charAt(1);
		}
	}

	/**
	 * TreeMap iteration yields keys in ascending order, which the binary search in lookupEntry
	 * relies on.
	 */
	private void build() {
		if (this.entry != null) {
			singleEntry = this.entry.toCharArray();
		} else if (intermediate != null) {
			index = new char[intermediate.size()];
			dictionaries = new DictionaryImpl[intermediate.size()];

			int cnt = 0;
			for (Map.Entry<Character, DictionaryImpl> entry : intermediate
					.entrySet()) {
				index[cnt] = entry.getKey().charValue();
				dictionaries[cnt] = entry.getValue();
				if (dictionaries[cnt] != null) {
					dictionaries[cnt].build();
				}
				cnt++;
			}
			intermediate = null;
		}
	}

	/**
	 * Returns the length of the longest term starting at start, or -1, preferring a deeper match
	 * over a term ending at this node. With terms 'a' (NGRAM) and 'ab' (ALPHA), text 'abc' from 0
	 * returns 2 with ALPHA, and 'ac' returns 1 with NGRAM.
	 */
	private int lookupEntry(char[] term, int start, EnumSet<Flag> flags) {
		if (singleEntry != null) {
			// singleEntry ends with TERM and the attribute char, hence the -2 to get the suffix
			// length.
			boolean ret = (term.length - start) >= (singleEntry.length - 2);
			if (ret) {
				for (int i = 0; i < (singleEntry.length - 2); i++) {
					if (term[start + i] != singleEntry[i]) {
						return -1;
					}
				}
				setFlags(flags, singleEntry[singleEntry.length - 1]);
				return singleEntry.length - 2;
			}
		} else if (index != null) {
			if (start == term.length) {
				if (hasTerm) {
					setFlags(flags, this.termAttr);
					return 0; // matched current : [a]bc
				}
			} else {
				int location = Arrays.binarySearch(index, term[start]);
				if (location >= 0) {
					// The child's lookup clears flags first, so when it fails this node's own
					// flags are set again.
					int ret = dictionaries[location].lookup(term, start + 1,
							flags);
					if (ret < 0) {
						if (hasTerm) {
							setFlags(flags, this.termAttr);
							return 0; // partially matched [a]bc
						} else {
							return ret;
						}
					} else {
						return ret + 1;
					}
				} else if (hasTerm) {
					setFlags(flags, this.termAttr);
					return 0; // matched current : [a]bc
				}
			}
		}
		return -1;
	}

	private void setFlags(EnumSet<Flag> flags, char attr) {
		if ((attr & ALPHA) == ALPHA) {
			flags.add(Flag.ALPHA);
		}
		if ((attr & NGRAM) == NGRAM) {
			flags.add(Flag.NGRAM);
		}
	}

	private String toString(String indent) {
		StringBuffer sb = new StringBuffer(256);
		if (singleEntry != null) {
			sb.append(indent);
			for (int i = 0; i < singleEntry.length - 2; i++) {
				sb.append(singleEntry[i]);
			}
			char attr = singleEntry[singleEntry.length - 1];
			sb.append('$').append((int) attr).append(NL);
		} else if (index != null) {
			for (int i = 0; i < index.length; i++) {
				sb.append(indent).append('(').append(index[i]).append(')')
						.append(NL);
				DictionaryImpl dict = dictionaries[i];
				if (dict != null) {
					sb.append(dictionaries[i].toString(indent + "--"));
				}
			}
			if (hasTerm) {
				sb.append(indent).append("$").append((int) this.termAttr)
						.append(NL);
			}
		}
		return sb.toString();
	}
}
