package com.ibm.es.nuvo.ilel.markup.query;

/**
 * A SpanTermDefinition contains the information needed to establish a link to the
 * kind of nodes in the Markup Tree a span is attached to. 
 *
 */
public class SpanTermDefinition {
	
	/**
	 * Prefixes joined with a suffix to form the field names holding tags and attributes.
	 */
	public static final String DEFAULT_TAG_FIELDNAME_PREFIX = "_xmltags";
	public static final String DEFAULT_ATTRIBUTE_FIELDNAME_PREFIX = "_xmlatts";

	private final String termText;
	private final String fieldName;
	private final String fieldNamePrefix;
	private final String fieldNameSuffix;
	
	private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	/**
	 * Constructor key points to the attribute name or TagName linking the span to
	 * the Markup Tree. Field identifies the fieldName containing the attributes
	 * or nodes at which these markups are added to the Markup Tree and used in 
	 * indexing.
	 * @param termText
	 * @param fieldName
	 */
	public SpanTermDefinition(String termText, String fieldName) {
		// With an explicit field name, prefix and suffix stay null.
		this.termText = termText;
		this.fieldName = fieldName;
		this.fieldNameSuffix = null;
		this.fieldNamePrefix = null;
	}
	
	/**
	 * Constructor key points to the attribute name or TagName linking the span to
	 * the Markup Tree. The field name is the concatenation of the given prefix
	 * and suffix.
	 * @param termText
	 * @param fieldNamePrefix
	 * @param fieldNameSuffix
	 */
	public SpanTermDefinition(String termText, String fieldNamePrefix, String fieldNameSuffix) {
		this.termText = termText;
		this.fieldNamePrefix = fieldNamePrefix;
		this.fieldNameSuffix = fieldNameSuffix;
		// Plain string join, e.g. "_xmltags" and "body" give "_xmltagsbody"; a null suffix yields
		// the text "null" on the end.
		this.fieldName = fieldNamePrefix+fieldNameSuffix;
	}
	/**
	 * @return TermText, the attribute name or tag name linking the span to the
	 * Markup Tree
	 */
	public String getTermText() {
		return termText;
	}
	
	/**
	 * @return FieldName, the field used to identify the key, may be combination of
	 * prefix and suffix
	 */
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * @return Prefix used to identify the key,
	 */
	public String getFieldNamePrefix() {
		return fieldNamePrefix;
	}
	
	
	/**
	 * @return Suffix used to identify the key
	 */
	public String getFieldNameSuffix() {
		return fieldNameSuffix;
	}
}
