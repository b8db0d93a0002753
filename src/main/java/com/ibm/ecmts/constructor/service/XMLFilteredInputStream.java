package com.ibm.ecmts.constructor.service;

/**
 * Reads a range of a StringBuilder as UTF-8 bytes, writing the replacement character in place of
 * every character that XML 1.0 does not allow (control characters other than tab, line feed and
 * carriage return, lone surrogates, U+FFFE and U+FFFF).
 */
public class XMLFilteredInputStream extends StringBuilderToUTF8FilteredInputStream {

	private final char replacement;

	public XMLFilteredInputStream(StringBuilder content, int start, int length, char replacement) {
		super(content, start, length);
		this.replacement = replacement;
	}

	@Override
	protected int filter(int c) {
		// Surrogate pairs arrive already combined, so supplementary code points pass. For example,
		// U+0001 and U+FFFE become the replacement.
		if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
				|| (c >= 0x10000 && c <= 0x10FFFF)) {
			return c;
		}
		// The replacement is not filtered again. It is encoded as given.
		return replacement;
	}
}
