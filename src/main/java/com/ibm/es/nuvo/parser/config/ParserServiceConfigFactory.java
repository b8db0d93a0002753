package com.ibm.es.nuvo.parser.config;

import com.ibm.es.nuvo.parser.config.xml.XMLConfigLoader;
import com.ibm.es.nuvo.parser.config.xml.XMLConfigPublisher;

/**
 * Returns a processor for Parser Service configurations.
 */
public class ParserServiceConfigFactory {
	private static final String copyright = "Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Software 2006, 2012." +
		"   US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Acme Software.";
	/**
	 * Returns the loader for a Parser Service configuration.
	 * @return the loader.
	 */
	public static final ParserServiceConfigLoader getLoader() {
		// Each call returns a new loader and a new publisher, so callers do not share state
		// through this factory.
		return new XMLConfigLoader();
	}
	/**
	 * Returns the publisher for a Parser Service configuration.
	 * @return the publisher.
	 */
	public static final ParserServiceConfigPublisher getPublisher() {
		return new XMLConfigPublisher();
	}

}
