/*
 * Holds a parser service's configuration as it is built up by the package-private mutators: parser
 * configurations keyed by name, a default parser name, a Properties set and source-to-destination
 * field mappings. Callers get unmodifiable views of the parser and field-mapping maps, but
 * getProperties returns the live Properties object. addParserMappings looks up a configuration
 * that addParserConfig must already have registered under that name, and adds each MIME type to
 * it.
 */
package com.ibm.es.nuvo.parser.config.xml;

import com.ibm.es.nuvo.parser.config.ParserConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class XMLParserServiceConfig implements ParserServiceConfig, Serializable {
	
	private static final long serialVersionUID = 2152061244723684039L;
	private static final String copyright = "Example Co. Confidential OCO Source Materials "
			+ "© Copyright Example Co. 2006, 2012.   "
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Co.";

	/**
	 * TreeMap keeps the parser names sorted, so iterating getParserConfigurations visits them in
	 * key order.
	 */
	private Map<String, ParserConfig> parsers = 
		new TreeMap<String, ParserConfig>();

	private String defaultParserName;

	private Properties prop = new Properties();
	
	private Map<String, String> fieldMappings = new TreeMap<String, String>();

	/* (non-Javadoc)
	 * @see ParserServiceConfig#getParserConfigurations()
	 */
	public Map<String, ParserConfig> getParserConfigurations() {
		return Collections.unmodifiableMap(parsers);
	}
	
	/* (non-Javadoc)
	 * @see ParserServiceConfig#getProperties()
	 */
	public Properties getProperties() {
		return prop;
	}
	
	/* (non-Javadoc)
	 * @see ParserServiceConfig#getDefaultParserName()
	 */
	public String getDefaultParserName() {
		return defaultParserName;
	}	

	void addParserMappings(String parserName, List<String> mimeTypes) {
		ParserConfig config = parsers.get(parserName);
		for(String mimeType : mimeTypes)
			config.addMimeType(mimeType);
	}	
	
	void setDefaultParserName(String defaultParserName) {
		this.defaultParserName = defaultParserName;
	}
	
	void setProperty(String key, String value) {
		prop.setProperty(key, value);
	}
	
	void addParserConfig(String name, ParserConfig config) {
		parsers.put(name, config);
	}

	public String addFieldMapping(String srcName, String destName) {
		// A duplicate srcName replaces the earlier destination, and that earlier destination is
		// returned; null means there was no mapping before.
		return fieldMappings.put(srcName, destName);
	}
	
	public Map<String, String> getFieldMappings() {
		return Collections.unmodifiableMap(fieldMappings);
	}
	
	public String removeFieldMapping(String srcName) {
		// Returns the removed destination name, or null when srcName had no mapping.
		return fieldMappings.remove(srcName);
	}
}
