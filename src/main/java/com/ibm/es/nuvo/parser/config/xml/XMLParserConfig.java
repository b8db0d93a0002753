/*
 * Holds the configuration of one parser: its class name, a Properties object that callers fill in
 * directly through getProperties, its MIME types and its field mapping rules.
 */
package com.ibm.es.nuvo.parser.config.xml;

import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.ParserConfig;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The configuration of one parser as read from a Parser element of the XML configuration.
 */
class XMLParserConfig implements ParserConfig, Serializable {

	private static final long serialVersionUID = 1L;

	private final String className;

	private final Properties properties = new Properties();

	/**
	 * Keeps MIME types in insertion order and drops duplicates.
	 */
	private final Set<String> mimeTypes = new LinkedHashSet<String>();

	/**
	 * Null until set; the publisher then writes no MapRules element for this parser.
	 */
	private List<FieldMappingRule> rules;

	XMLParserConfig(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public Properties getProperties() {
		return properties;
	}

	public void addMimeType(String mimeType) {
		mimeTypes.add(mimeType);
	}

	public Set<String> getMimeTypes() {
		return mimeTypes;
	}

	public List<FieldMappingRule> getFieldMappingRules() {
		return rules;
	}

	public void setFieldMappingRules(List<FieldMappingRule> rules) {
		this.rules = rules;
	}
}
