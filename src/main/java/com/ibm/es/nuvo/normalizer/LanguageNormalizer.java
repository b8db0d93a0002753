package com.ibm.es.nuvo.normalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gives language codes their canonical form, as the language field indexes and searches them:
 * lower case, with '-' between language and region ("EN_us" gives "en-us").
 */
public final class LanguageNormalizer {

	private LanguageNormalizer() {
	}

	/**
	 * @return the canonical code, or null for null
	 */
	public static String normalize(String language) {
		// Only '_' is replaced: " EN_us " gives "en-us", and "de" stays "de".
		return (language == null) ? null : language.trim().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}

	/**
	 * @param languages codes separated by white space, ',' or ';'
	 * @return the canonical codes, in their order
	 */
	public static List<String> list(String languages) {
		List<String> list = new ArrayList<String>();
		if (languages != null) {
			// A leading separator makes an empty first element, which the length check drops: ",
			// en_US;fr  de" gives ["en-us", "fr", "de"].
			for (String language : languages.split("[\\s,;]+")) {
				if (language.length() > 0) {
					list.add(normalize(language));
				}
			}
		}
		return list;
	}
}
