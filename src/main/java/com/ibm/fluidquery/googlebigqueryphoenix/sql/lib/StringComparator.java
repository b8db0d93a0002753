/*
 * Orders Strings by String.compareTo, with the same reference equal and null before any non-null
 * value; a non-String argument throws ClassCastException.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.Comparator;

public class StringComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		return ((String) o1).compareTo((String) o2);
	}

}
