/*
 * Bit constants for segment flags, plus a helper that renders a flag word as a seven-character
 * string with one position per flag.
 */
package com.ibm.es.nuvo.parser;

public final class Flags {
	/**
	 * Copyright notice.
	 **/
	private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp.";

	/**
	 * The low 16 bits hold a base type and the high 16 bits hold extra flags. FLAG_PARAGRAPH and
	 * the flags above it sit in the high half, while FLAG_IGNORE, FLAG_INLINE and FLAG_IN_SUMMARY
	 * fall inside the base-type mask.
	 */
	public static final int MASK_BASE_TYPE = 0xFFFF;
	public static final int MASK_ADDITIONAL_TYPE = 0xFFFF0000;

	public static final int FLAG_IGNORE = 0x00000100;
	public static final int FLAG_INLINE = 0x00000200;

	public static final int FLAG_IN_SUMMARY = 0x00000800;

	public static final int FLAG_PARAGRAPH = 0x00010000; // the 16th bit
	public static final int FLAG_SPACE = 0x00020000; // the 17th bit
	public static final int FLAG_FIELDEND = 0x00040000; // the 18th bit
	public static final int FLAG_TARGETURL = 0x00080000; // the 19th bit

	/**
	 * Each position shows its letter when that bit is set and '-' otherwise, in the order g l s p
	 * w e u; for example FLAG_PARAGRAPH | FLAG_FIELDEND gives "---p-e-".
	 */
	public static final String toString(int flags) {
		StringBuilder buffer = new StringBuilder(16);
		buffer.append((flags & FLAG_IGNORE) != 0 ? 'g' : '-');
		buffer.append((flags & FLAG_INLINE) != 0 ? 'l' : '-');
		buffer.append((flags & FLAG_IN_SUMMARY) != 0 ? 's' : '-');
		buffer.append((flags & FLAG_PARAGRAPH) != 0 ? 'p' : '-');
		buffer.append((flags & FLAG_SPACE) != 0 ? 'w' : '-');
		buffer.append((flags & FLAG_FIELDEND) != 0 ? 'e' : '-');
		buffer.append((flags & FLAG_TARGETURL) != 0 ? 'u' : '-');
		return buffer.toString();
	}
}
