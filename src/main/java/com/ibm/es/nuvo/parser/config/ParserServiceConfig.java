package com.ibm.es.nuvo.parser.config;

import java.util.Map;
import java.util.Properties;

/**
 * {@link ParserServiceConfig} is the configuration of the Parser Service.
 */
public interface ParserServiceConfig {
	/**
	 * Returns the map of configurations for Contents Parsers.
	 * @return the map. Key is ParserClassName.
	 */
	public Map<String, ParserConfig> getParserConfigurations();

	/**
	 * Returns the set of properties to control the Parser Service.
	 * @return the Properties.
	 */
	public Properties getProperties();

	/**
	 * Returns the parser class name of the default parser.
	 * @return the parser class name of the default parser.
	 */
	public String getDefaultParserName();

   /**
    * adds a mapping rule.
    * @param destName the name of the field to be stored in the index.
    * @param srcName The name appearing in contents. This is case insensitive.
    * @return If there is the same srcName already, return previous DstName.
    * Or return null.
    */
   public String addFieldMapping(String destName, String srcName);

	/**
	 * removes a mapping rule.
	 * @param destName the name of the field to be stored in the index.
	 * @return The name appearing in contents. If it is not there, return null.
	 */
	public String removeFieldMapping(String destName);

   /**
    * gets mapping rules.
    * @return The map of mapping. Key is the field name to be indexed. Value is the name used in contents. This is case insensitive.
    */
	public Map<String, String> getFieldMappings();

}
