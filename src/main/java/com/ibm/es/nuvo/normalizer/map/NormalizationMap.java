/*
 * Parses text rules that map one char code to zero or more char codes, and indexes them for
 * single-char lookup. load adds every rule to a MapRuleSet and tracks the smallest key in
 * minCodePoint. compile then groups the rules into 256 buckets by the key's low byte, and match
 * scans only that bucket. compile must run before match, because the index is null until then.
 */
package com.ibm.es.nuvo.normalizer.map;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A structure of mapping rules.
 */
final class NormalizationMap {
	
	private static final String copyright =
		"Example Vendor Confidential " + 
		"Source Materials " + 
		"© Copyright Example Vendor 2006, 2012. " +  
		"  Restricted Rights - Use, duplication or disclosure " +
		"restricted by contract with Example Vendor.";

	/**
	 * Line reader that hides comment and blank lines from load, and returns null only at the end
	 * of input.
	 */
	private static class NormalizationMapReader extends BufferedReader {
				
		public NormalizationMapReader(Reader in, int sz) {
			super(in, sz);
		}
		
		@Override
		public String readLine() throws IOException {
			
			String line;
			int comment;
			
			while (true) {
				
				line =  super.readLine();
				
				if (line == null) {
					return line;
				}
				
				// Text from "//" to line end is a comment; lines that are empty or whitespace-only
				// after this are skipped.
				if ((comment = line.indexOf("//")) != -1) {
					line = line.substring(0,comment);
				}
				if (line.trim().length() == 0) {
					continue;
				}
				return line;
			}
		}
	}
		
	int minCodePoint = Character.MAX_VALUE;
	MapRuleSet ruleSet = new MapRuleSet();

	char[] match(char c) {	
		MapRule rule = ruleSet.match(c);
		return (rule != null ? rule.output : null);		
	}
	
	/**
	 * Each rule line has the form "LEFT = HEX HEX ...": the hex code before '=' is the key, and
	 * each space-separated hex code after it becomes one output char. For example, "00E6 = 0061
	 * 0065" maps U+00E6 to "ae", while a line with nothing after '=' maps the key to an empty
	 * output.
	 */
	void load(InputStream in) throws IOException {

		NormalizationMapReader reader = new NormalizationMapReader(new InputStreamReader(in, "UTF-8"), 1024);
		
		String line = null;
		StringBuilder builder = new StringBuilder();
		
		int index;
		int start, end;
		char[] right;	
		char left;
		
		try {
			while ((line = reader.readLine()) != null) {

				// A line without '=' gives index -1, so the right side is parsed from position 0
				// and substring(0, -1) below throws, which is reported as a malformed rule.
				index = line.indexOf('=');

				builder.setLength(0);
				start = index;
				end = line.indexOf(' ', (start = start + 1));

				while (end != -1) {
					String v = line.substring(start, end).trim();
					if (v.length() > 0) {
						builder.append((char) Integer.parseInt(v, 16));
					}
					end = line.indexOf(' ', (start = end + 1));
				}
				String v = line.substring(start).trim();
				if (v.length() > 0) {
					builder.append((char) Integer.parseInt(v, 16));
				}

				left = (char) Integer.parseInt(line.substring(0, index).trim(), 16);

				// Right hand side char codes Processing
				right = new char[builder.length()];
				for (int i = 0; i < right.length; i++) {
					right[i] = builder.charAt(i);
				}

				// Keeps the lowest key so MapNormalizer can skip the lookup for any smaller char.
				if (left < minCodePoint) {
					minCodePoint = left;
				}

				ruleSet.add(left, right);
			}
		} catch (IndexOutOfBoundsException e) {
			IOException ioe = new IOException("Malformed mapping rule: " + line);
			ioe.initCause(e);
			throw ioe;
		} catch (NumberFormatException e) {
			IOException ioe = new IOException("Malformed mapping rule: " + line);
			ioe.initCause(e);
			throw ioe;
		} finally {
			// Runs even when a line is malformed, so rules read before the failure are still
			// indexed and match can be used.
			ruleSet.compile();
			reader.close();
		}
	}
	
	static final class MapRuleSet {

		private List<MapRule> ruleList;
		private IndexEntry[] index = null;
		
		public MapRuleSet() {
			this.ruleList = new ArrayList<MapRule>();
		}
				
		public void add(char key, char[] output) {
			ruleList.add(new MapRule(key, output));
			// Clears the index, so compile must run again after any add.
			index = null;			
		}
		
		/**
		 * Picks the bucket by the key's low byte; for example, key 0x0141 goes to bucket 0x41. The
		 * bucket's key range rejects most misses early, and with duplicate keys the rule loaded
		 * first is returned.
		 */
		public MapRule match(char key) {
			
			IndexEntry e = index[key & 0xff];
			if ((e.maxKey < key) || (e.minKey > key)) {
				return null;
			}
			
			for (int i = 0; i < e.rules.length; i++) {
				if ( e.rules[i].key == key) {
					return e.rules[i];
				}
			}
			return null;
		}
		
		/**
		 * Builds temp as the rules reordered by bucket, keeping load order within each bucket, and
		 * tempIndex as 257 offsets, so bucket i holds temp entries from tempIndex[i] up to
		 * tempIndex[i + 1]. An empty bucket gets minKey MAX_VALUE and maxKey MIN_VALUE, so its
		 * range check in match rejects every key.
		 */
		public void compile() {

			int size = ruleList.size();
			index = new IndexEntry[256];
			int[] tempIndex = new int[index.length + 1];
			List<MapRule> temp = new ArrayList<MapRule>(size);
			int[] values = new int[size];

			MapRule rule;
			for (int i = 0; i < size; i++) {
				rule = ruleList.get(i);
				values[i] = rule.getIndex();
			}
			for (int i = 0; i < tempIndex.length - 1; i++) {
				tempIndex[i] = temp.size();
				for (int j = 0; j < size; j++) {
					if (values[j] >= 0) {
						if (values[j] == i) {
							temp.add(ruleList.get(j));
						}
					} else {
						rule = ruleList.get(j);
						if (rule.getIndex() == i) {
							temp.add(rule);
						}
					}
				}
			}

			tempIndex[tempIndex.length - 1] = temp.size();
			for (int i = 0; i < index.length; i++) {

				IndexEntry entry = new IndexEntry();
				int start = tempIndex[i];
				int end = tempIndex[i + 1];
				int len = end - start;
				entry.rules = new MapRule[len];
				entry.maxKey = Character.MIN_VALUE;
				entry.minKey = Character.MAX_VALUE;

				for (int j = 0; j < len; j++) {

					rule = temp.get(start + j);

					if (rule.key < entry.minKey) {
						entry.minKey = rule.key;
					}
					if (rule.key > entry.maxKey) {
						entry.maxKey = rule.key;
					}
					entry.rules[j] = rule;
				}

				index[i] = entry;
			}
		}
	}
		
	private static final class IndexEntry {
		private char minKey, maxKey;
	    private MapRule[] rules;
	}	

	private static final class MapRule {
		
		private final char key;
		final char[] output;

		MapRule(char key, char[] output) {
			this.key = key;
			this.output = output;
		}
		
		final int getIndex() {
			return (key & 0xff);
		}

		final boolean match(char c) {
			return (this.key == c);
		}
		
	}
	
}
