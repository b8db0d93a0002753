package com.ibm.es.nuvo.normalizer;

import java.util.Locale;

/**
 * Gives field names their canonical form, so that a field is found under the name a document
 * and a query spell in any case: trimmed and in lower case.
 */
public final class FieldNormalizer {

	private FieldNormalizer() {
	}

	/**
	 * @return the canonical name, or null for null
	 */
	public static String normalize(String fieldName) {
		// Locale.ENGLISH keeps lower-casing the same on every platform; under a Turkish default
		// locale, for example, "TITLE" would lose its dotted i.
		return (fieldName == null) ? null : fieldName.trim().toLowerCase(Locale.ENGLISH);
	}
}
