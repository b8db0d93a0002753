/*
 * Holds the element names, attribute names, XML prologue and namespace string of the Parser
 * Service configuration XML as shared String constants. Interface fields are implicitly public,
 * static and final, so classes in this package can read them by name. Each Javadoc quotes the
 * literal its constant holds. The last declaration chains several names after ATTR_ENABLED with
 * commas, so ELEM_FIELD_MAPPINGS through ATTR_DEST share its modifiers and type even though some
 * have only a line comment.
 */
package com.ibm.es.nuvo.parser.config.xml;

/**
 * XML Constants for the configuration file.
 */
public interface Constants {
	/**
	 * "&lt;?xml version=\"1.0\" encoding=\"utf-8\"?&gt;"
	 */
	public final static String XML_PROLOGUE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * "ParserService"
	 */
	public final static String ELEM_ROOT = "ParserService";
	/**
	 * "Version"
	 */
	public final static String ATTR_VERSION = "Version";
	/**
	 * "xmlns"
	 */
	public final static String ATTR_NAMESPACE = "xmlns";
	
	/**
	 * Namespace string meant to go with ATTR_NAMESPACE. Like every constant here it is a
	 * compile-time constant, so Java copies its value into any class that reads it, and changing
	 * it means recompiling those classes too.
	 */
	public final static String NAMESPACE_VALUE = "http://www.ibm.com/es/nuvo/parser/configuration";
	/**
	 * "Parser"
	 */
	public final static String ELEM_PARSER = "Parser";
	/**
	 * "Parameter"
	 */
	public final static String ELEM_PARAMETER = "Parameter";
	/**
	 * "ParserName"
	 */
	public final static String ELEM_PARSER_NAME = "ParserName";
	/**
	 * "ParserClass"
	 */
	public final static String ELEM_PARSER_CLASS = "ParserClass";
	/**
	 * "Rules"
	 */
	public final static String ELEM_MAP_RULES = "Rules";
	/**
	 * "Rule"
	 */
	public final static String ELEM_MAP_RULE = "Rule";
	/**
	 * "Conditions"
	 */
	public final static String ELEM_MAP_RULE_COND = "Conditions";
	/**
	 * "Element"
	 */
	public final static String ELEM_MAP_RULE_ELEM = "Element";
	/**
	 * "Attribute"
	 */
	public final static String ELEM_MAP_RULE_ATTR = "Attribute";
	/**
	 * "IfValue"
	 */
	public final static String ATTR_IF_VALUE = "IfValue";
	/**
	 * "Match"
	 */
	public final static String ATTR_MATCH_RULE = "Match";
	/**
	 * "Actions"
	 */
	public final static String ELEM_MAP_RULE_ACTIONS = "Actions";
	/**
	 * "ElementAction"
	 */
	public final static String ELEM_MAP_RULE_ACTION_ELEM = "ElementAction";
	/**
	 * "AttributeAction"
	 */
	public final static String ELEM_MAP_RULE_ACTION_ATTR = "AttributeAction";
	/**
	 * "Type"
	 */
	public final static String ATTR_TYPE = "Type";
	/**
	 * "IsSpace"
	 */
	public final static String ATTR_IS_SPACE = "IsSpace";
	/**
	 * "IsParagraphEnd"
	 */
	public final static String ATTR_IS_PARAGRAPH_END = "IsParagraphEnd";
	/**
	 * "IsFieldEnd"
	 */
	public final static String ATTR_IS_FIELD_END = "IsFieldEnd";
	/**
	 * "FieldName"
	 */
	public final static String ATTR_FIELD_NAME = "FieldName";
	/**
	 * "FieldNameType"
	 */
	public final static String ATTR_FIELD_NAME_TYPE = "FieldNameType";
	/**
	 * "ValueFrom"
	 */
	public final static String ATTR_VALUE_FROM = "ValueFrom";
	/**
	 * "TargetFrom"
	 */
	public final static String ATTR_TARGET_FROM = "TargetFrom";
	/**
	 * "ParserMapping"
	 */
	public final static String ELEM_PARSER_MAPPING = "ParserMapping";
	/**
	 * "Mimetype"
	 */
	public final static String ELEM_MIMETYPE = "Mimetype";
	/**
	 * "DefaultParserMapping"
	 */
	public final static String ELEM_DEFAULT_PARSER = "DefaultParserMapping";
	/**
	 * "Name"
	 */
	public final static String ATTR_NAME = "Name";
	/**
	 * "Enabled"
	 */
	public final static String ATTR_ENABLED = "Enabled",
	//Index Mapping
	ELEM_FIELD_MAPPINGS = "FieldMappings",
	/**
	 * "FieldMapping"
	 */
	ELEM_FIELD_MAPPING = "FieldMapping",
	/**
	 * "SrcName"
	 */
	ATTR_SOURCE="SrcName",
	/**
	 * "DestName"
	 */
	ATTR_DEST="DestName";
}
