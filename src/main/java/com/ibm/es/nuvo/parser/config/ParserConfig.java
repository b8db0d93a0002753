package com.ibm.es.nuvo.parser.config;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * {@link ParserConfig} is a configuration of contents parser.
 * A parser can handle one or more MIME Types. If it cannot handle some contents, it will report errors.
 */
public interface ParserConfig {
	/**
	 * Returns the full class name of the parser.
	 * @return the full class name of the parser.
	 */
	public String getClassName();

	/**
	 * Returns the static properties of the contents parser.
	 * @return the static properties of the contents parser. null if there is no static property.
	 */
	public Properties getProperties();

	/**
	 * Adds the MIME type for the contents parser.
	 * @param mimeType MIME type.
	 */
	public void addMimeType(String mimeType);

	/**
	 * Returns the MIME types the contents parser supports.
	 * @return the MIME types the contents parser supports. null if all MIME Types are allowed.
	 */
	public Set<String> getMimeTypes();
	
	/**
	 * Returns the ordered {@link List} of {@link FieldMappingRule}, which define how to extract fields from contents.<br>
	 * It is null if it uses the default rule. The default rule is parser specific.
	 * @return the ordered {@link List} of {@link FieldMappingRule}. null if it uses the default rule.
	 */
	public List<FieldMappingRule> getFieldMappingRules();
	/**
	 * Sets the {@link FieldMappingRule}, which defines how to extract fields from contents.
	 * @param rules the {@link List} of {@link FieldMappingRule} to set.
	 */
	public void setFieldMappingRules(List<FieldMappingRule> rules);
}
