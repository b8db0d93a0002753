package com.ibm.es.nuvo.ilel.markup.util;

import java.util.Arrays;

/**
 * Helpers for arrays of int.
 */
public class IntArrayUtils {

	/**
	 * Returns the values of a sorted array without repeats, e.g. 1,1,2,5,5 gives 1,2,5.
	 */
	public static int[] removeDuplicates(int[] sorted) {
		int length = 0;
		for (int i = 0; i < sorted.length; i++) {
			if (i == 0 || sorted[i] != sorted[length - 1]) {
				// Compacts in place, overwriting the input array. Each value is compared with the
				// last one kept. An empty array gives an empty result.
				sorted[length++] = sorted[i];
			}
		}
		return Arrays.copyOf(sorted, length);
	}
}
