package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Precomputed text of the small integers, so the numeric holders' getString allocates nothing for
 * them: NON_NEGATIVE_STRINGS[n] is n for 0..7000, NEGATIVE_STRINGS[n] is -n for 1..1000.
 */
final class NumericStrings {

	/**
	 * 7001 slots cover 0 through 7000. NON_NEGATIVE_STRINGS[7000] is "7000".
	 */
	static final String[] NON_NEGATIVE_STRINGS = new String[7001];

	static final String[] NEGATIVE_STRINGS = new String[1001];

	static {
		for (int i = 0; i < NON_NEGATIVE_STRINGS.length; i++)
			NON_NEGATIVE_STRINGS[i] = Integer.toString(i);
		// Slot 0 holds "0", so negatives are read from index 1 up. NEGATIVE_STRINGS[42] is "-42".
		for (int i = 0; i < NEGATIVE_STRINGS.length; i++)
			NEGATIVE_STRINGS[i] = Integer.toString(-i);
	}

	private NumericStrings() {
	}
}
