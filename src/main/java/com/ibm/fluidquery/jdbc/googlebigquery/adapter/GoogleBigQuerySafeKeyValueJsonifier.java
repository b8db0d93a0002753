package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.VarCharData;

/**
 * Key value strings like {@link GoogleBigQueryUnsafeKeyValueJsonifier}, except that string
 * values are quoted, with quotes and backslashes escaped, so commas, '=' and brackets inside a
 * value cannot be mistaken for the structure.
 */
class GoogleBigQuerySafeKeyValueJsonifier extends GoogleBigQueryUnsafeKeyValueJsonifier {

	static final GoogleBigQuerySafeKeyValueJsonifier INSTANCE = new GoogleBigQuerySafeKeyValueJsonifier();

	@Override
	protected void appendString(StringBuilder buffer, VarCharData data) {
		String value = data.getString();
		buffer.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				buffer.append('\\');
			}
			buffer.append(c);
		}
		buffer.append('"');
	}
}
