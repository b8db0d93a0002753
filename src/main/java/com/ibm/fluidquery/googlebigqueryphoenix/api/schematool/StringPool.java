/*
 * Returns the first instance stored for each string content, so equal names share one object;
 * entries are never removed.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import java.util.HashMap;
import java.util.Map;

public class StringPool {
	private static final Map<String, String> pool = new HashMap<String, String>(100000);
	
	public static String intern(String value) {
		String found = pool.get(value);
		if (null != found) {
			return found;
		}

		pool.put(value, value);
		return value;
	}
}
