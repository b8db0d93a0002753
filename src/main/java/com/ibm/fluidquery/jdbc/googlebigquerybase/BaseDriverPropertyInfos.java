package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Case-insensitive registry of driver properties, keyed by the upper-cased name.
 */
public class BaseDriverPropertyInfos {
	
	private static String footprint = "$Revision$";

	// [upper-case property name, DriverPropertyInfo]
	private Hashtable infoMap = new Hashtable();

	public int size() {
		return infoMap.size();
	}

	/**
	 * Adds a property description, stored under the upper-case name.
	 */
	public void addInfo(String name, String description, String value,
			String[] choices, boolean required) {
		DriverPropertyInfo newProp = new DriverPropertyInfo(name, value);
		newProp.description = description;
		newProp.choices = choices;
		newProp.required = required;
		String retrievalName = name.toUpperCase();
		try {
			infoMap.put(retrievalName, newProp);
		}
		catch (NullPointerException e) {/* impossible */
		}
	}

	/**
	 * Returns the property description for the name, ignoring case, or null.
	 */
	public DriverPropertyInfo getInfo(String name) {
		String retrievalName = name.toUpperCase();
		DriverPropertyInfo info = (DriverPropertyInfo) infoMap
				.get(retrievalName);
		return info;
	}

	/**
	 * Returns the property description at the given position of the key
	 * enumeration, or null if there is none.
	 */
	public DriverPropertyInfo getInfoAt(int idx) {
		DriverPropertyInfo info = null;
		String name = null;
		Enumeration names = infoMap.keys();
		try {
			// Walks idx+1 keys, so getInfoAt(0) returns the first enumerated key.
			for (int i = 0; i < idx + 1; i++) {
				name = (String) names.nextElement();
			}
			info = getInfo(name);
		}
		catch (java.util.NoSuchElementException e) {
		}
		return info;

	}

	/**
	 * Removes the property description for the name, ignoring case.
	 */
	public DriverPropertyInfo removeInfo(String name) {
		return (DriverPropertyInfo) infoMap.remove(name.toUpperCase());
	}

	/**
	 * Returns all property descriptions as an array.
	 */
	public DriverPropertyInfo[] toArray() {
		int size = infoMap.size();
		DriverPropertyInfo[] infos = new DriverPropertyInfo[size];
		for (int i = 0; i < size; i++) {
			infos[i] = getInfoAt(i);
		}
		return infos;
	}

	/**
	 * <p>
	 * Incorporates a set properties objects into the DriverPropertyInfo. The
	 * non-empty values given will take precedence over values already in the
	 * driver property info objects.
	 * 
	 * @param properties
	 *            The properties to add.
	 */
	public void mergeProperties(java.util.Properties properties) {
		// If nothing passed in, just return object as-is.
		if (properties == null) {
			return;
		}

		String key = null;
		String newValue = null;
		DriverPropertyInfo info = null;
		Enumeration keys = properties.keys();

		// Iterates by size() over keys(), so default properties reached only through getProperty
		// are skipped; non-String keys fail the cast.
		for (int i = 0; i < properties.size(); i++) {
			key = (String) keys.nextElement();
			newValue = properties.getProperty(key);

			// Fetch the entry to update (or null if "key" isn't valid).
			info = (DriverPropertyInfo) infoMap.get(key.toUpperCase());

			if (info != null) {
				// Valid "key": apply the new value to the "value" field if one
				// exists.
				if (newValue != null && newValue.length() > 0) {
					info.value = newValue;
				}
			}
			else {
				// "key" not valid: let's add it as a new property.
				if (newValue != null && newValue.length() > 0) {
					addInfo(key, "", newValue, null, false);
				}
			}
		}
	}
}
