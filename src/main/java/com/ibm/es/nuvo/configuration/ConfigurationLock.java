/*
 * Provides one shared static monitor object; code that synchronizes on getLockObj() is serialised
 * against all other code that synchronizes on the same object.
 */
package com.ibm.es.nuvo.configuration;

/**
 * Serialising object for configuration objects
 */
public class ConfigurationLock {
	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	private static Object lockObj = new Object();
	
	/**
	 * Get serialisation object
	 * @return
	 */
	public static Object getLockObj() {
		return lockObj;
	}
}
