/*
 * A record of Unicode properties for one code point: its canonical combining class, three flag
 * bytes, an optional decomposition and two booleans. toString turns the record into one line of
 * semicolon-separated fields.
 */
package com.ibm.es.nuvo.normalizer.unicode;

final class CodePoint {
	private static final String copyright =
		"Examplesoft Confidential " +
		"OCO Source Materials " +
		"\u00A9 Copyright Examplesoft Ltd. 2006, 2012.  " +
		" US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Examplesoft Ltd.";

	int code;
	short canonicalCombiningClass;
	byte quickCheckFlags;
	byte expandsOnFlags;
	byte combiningFlags;
	int[] decomposition;
	boolean compatibility;
	boolean excluded;

	/**
	 * Only the code is set from the argument. The class starts at 0, the flags are clear and there
	 * is no decomposition, so callers fill in the rest.
	 */
	CodePoint(int cp) {
		this.code = cp;
		canonicalCombiningClass = 0;
		quickCheckFlags = 0;
		expandsOnFlags = 0;
		combiningFlags = 0;
		decomposition = null;
		compatibility = false;
		excluded = false;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(canonicalCombiningClass).append(';');
		builder.append(Integer.toHexString(quickCheckFlags)).append(';');
		builder.append(Integer.toHexString(expandsOnFlags)).append(';');
		builder.append(Integer.toHexString(combiningFlags)).append(';');
		if (decomposition != null) {
			for (int i=0;i<decomposition.length;i++) {
				builder.append(hex(decomposition[i]));
				builder.append(' ');
			}
		}	
		builder.append(';');
		builder.append(compatibility).append(';');
		builder.append(excluded).append(';');
		return builder.toString();
	}
	
	/**
	 * Pads with zeros to four hex digits below 0x10000 and to six at or above it. For example,
	 * 0x41 gives "0041" and 0x1D15E gives "01d15e".
	 */
	static final String hex(int codepoint) {
		StringBuilder builder = new StringBuilder();
		String v = Integer.toHexString(codepoint);
		if (codepoint < 0x10000) {
			builder.append("0000".substring(v.length(), 4)).append(v);			
		} else {
			builder.append("000000".substring(v.length(), 6)).append(v);
		}
		return builder.toString();
	}
}
