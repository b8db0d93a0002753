/*
 * Writes a ParserServiceConfig as XML through an XMLTagger, in an element order that
 * XMLConfigLoader can read back. publish(OutputStream) builds the whole document in the tagger and
 * then writes it as UTF-8 bytes. publish(XMLTagger) emits the root, the service parameters, each
 * parser with its rules, then the MIME type mappings, the default parser and the field mappings.
 * writeRule, writeFieldNameRule, writeParameters and writeText only append to the tagger.
 */
package com.ibm.es.nuvo.parser.config.xml;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.parser.ParserConfigException;
import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AbstractAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeCondition;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.ElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.FieldNameRule;
import com.ibm.es.nuvo.parser.config.ParserConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfigPublisher;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Writes a Parser Service configuration as XML, in the form {@link XMLConfigLoader} reads.
 */
public class XMLConfigPublisher implements ParserServiceConfigPublisher, Constants {

	private static final String copyright = "Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Software 2006, 2012." +
		"   US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Acme Software.";

	public void publish(OutputStream os, ParserServiceConfig config) throws ExtendedException {
		XMLTagger tagger = new XMLTagger(true);
		// The document is built in memory and encoded as UTF-8 in a single write; the stream is
		// flushed but not closed, so the caller keeps ownership of it.
		tagger.writeXMLFragment(XML_PROLOGUE);
		publish(tagger, config);
		tagger.writeEndline();
		try {
			os.write(tagger.getXML().getBytes("UTF-8"));
			os.flush();
		} catch (IOException e) {
			throw new ParserConfigException(e);
		}
	}

	public void publish(XMLTagger tagger, ParserServiceConfig config) throws ExtendedException {
		tagger.openStartElement(ELEM_ROOT);
		tagger.writeAttr(ATTR_VERSION, "1.0");
		tagger.writeAttr(ATTR_NAMESPACE, NAMESPACE_VALUE);
		tagger.closeTag();
		writeParameters(tagger, config.getProperties(), null);
		for (Map.Entry<String, ParserConfig> entry : config.getParserConfigurations().entrySet()) {
			ParserConfig parser = entry.getValue();
			tagger.openStartElement(ELEM_PARSER);
			// Every parser is written as enabled; the loader treats only the value false as
			// disabled.
			tagger.writeAttr(ATTR_ENABLED, "true");
			tagger.closeTag();
			writeText(tagger, ELEM_PARSER_NAME, entry.getKey());
			writeText(tagger, ELEM_PARSER_CLASS, parser.getClassName());
			// parser.name is skipped because the name is already written as ParserName and the
			// loader sets that property from it.
			writeParameters(tagger, parser.getProperties(), "parser.name");
			// With null rules no MapRules element is written, so the loader gives the parser the
			// default rules of its name; an empty list writes an empty MapRules, which reads back
			// as no rules.
			if (parser.getFieldMappingRules() != null) {
				tagger.startElement(ELEM_MAP_RULES);
				for (FieldMappingRule rule : parser.getFieldMappingRules()) {
					writeRule(tagger, rule);
				}
				tagger.endElement(ELEM_MAP_RULES);
			}
			tagger.endElement(ELEM_PARSER);
		}
		// Mappings are written in a second pass after all Parser elements, because the loader
		// keeps a mapping only if its parser has already been read.
		for (Map.Entry<String, ParserConfig> entry : config.getParserConfigurations().entrySet()) {
			if (entry.getValue().getMimeTypes() != null && !entry.getValue().getMimeTypes().isEmpty()) {
				tagger.openStartElement(ELEM_PARSER_MAPPING);
				tagger.writeAttr(ATTR_NAME, entry.getKey());
				tagger.closeTag();
				for (String mimeType : entry.getValue().getMimeTypes()) {
					writeText(tagger, ELEM_MIMETYPE, mimeType);
				}
				tagger.endElement(ELEM_PARSER_MAPPING);
			}
		}
		if (config.getDefaultParserName() != null) {
			// An empty element that carries only the Name attribute.
			tagger.openStartElement(ELEM_DEFAULT_PARSER);
			tagger.writeAttr(ATTR_NAME, config.getDefaultParserName());
			tagger.closeEndElementTag();
		}
		// The FieldMappings element is left out entirely when there are no mappings.
		if (!config.getFieldMappings().isEmpty()) {
			tagger.startElement(ELEM_FIELD_MAPPINGS);
			for (Map.Entry<String, String> mapping : config.getFieldMappings().entrySet()) {
				tagger.openStartElement(ELEM_FIELD_MAPPING);
				tagger.writeAttr(ATTR_SOURCE, mapping.getKey());
				tagger.writeAttr(ATTR_DEST, mapping.getValue());
				tagger.closeEndElementTag();
			}
			tagger.endElement(ELEM_FIELD_MAPPINGS);
		}
		tagger.endElement(ELEM_ROOT);
	}

	private static void writeRule(XMLTagger tagger, FieldMappingRule rule) {
		tagger.startElement(ELEM_MAP_RULE);
		// The conditions element is written even when the rule has no conditions, giving the
		// structure the loader walks.
		tagger.startElement(ELEM_MAP_RULE_COND);
		if (rule.getElementName() != null) {
			tagger.openStartElement(ELEM_MAP_RULE_ELEM);
			tagger.writeAttr(ATTR_NAME, rule.getElementName());
			tagger.closeEndElementTag();
		}
		if (rule.getAttributeConditions() != null) {
			for (AttributeCondition condition : rule.getAttributeConditions()) {
				tagger.openStartElement(ELEM_MAP_RULE_ATTR);
				tagger.writeAttr(ATTR_NAME, condition.getName());
				tagger.writeAttr(ATTR_MATCH_RULE, condition.getRule().name());
				if (condition.getValue() != null) {
					tagger.writeAttr(ATTR_IF_VALUE, condition.getValue());
				}
				tagger.closeEndElementTag();
			}
		}
		tagger.endElement(ELEM_MAP_RULE_COND);
		tagger.startElement(ELEM_MAP_RULE_ACTIONS);
		ElementAction action = rule.getElementAction();
		if (action != null) {
			tagger.openStartElement(ELEM_MAP_RULE_ACTION_ELEM);
			tagger.writeAttr(ATTR_TYPE, action.getType().name());
			// IsSpace is written only for INLINE actions, while the paragraph and field end flags
			// are written for every type; the loader reads each flag only for the types that use
			// it.
			if (action.getType() == AbstractAction.Type.INLINE) {
				tagger.writeAttr(ATTR_IS_SPACE, String.valueOf(action.isSpace()));
			}
			tagger.writeAttr(ATTR_IS_PARAGRAPH_END, String.valueOf(action.isParagraphEnd()));
			tagger.writeAttr(ATTR_IS_FIELD_END, String.valueOf(action.isFieldEnd()));
			// The field name attributes go onto the same open start tag, so this call must come
			// before closeEndElementTag.
			writeFieldNameRule(tagger, action.getFieldNameRule());
			tagger.closeEndElementTag();
		}
		if (rule.getAttributeActions() != null) {
			for (AttributeAction attrAction : rule.getAttributeActions()) {
				tagger.openStartElement(ELEM_MAP_RULE_ACTION_ATTR);
				writeFieldNameRule(tagger, attrAction.getFieldNameRule());
				tagger.writeAttr(ATTR_VALUE_FROM, attrAction.getAttributeNameForValue());
				tagger.closeEndElementTag();
			}
		}
		tagger.endElement(ELEM_MAP_RULE_ACTIONS);
		tagger.endElement(ELEM_MAP_RULE);
	}

	private static void writeFieldNameRule(XMLTagger tagger, FieldNameRule rule) {
		// A null rule writes nothing; PLAIN writes only its type, FIXED adds the name in
		// FieldName, and ATTRIBUTE adds the source attribute in TargetFrom.
		if (rule != null) {
			tagger.writeAttr(ATTR_FIELD_NAME_TYPE, rule.getType().name());
			if (rule.getType() == FieldNameRule.Type.FIXED) {
				tagger.writeAttr(ATTR_FIELD_NAME, rule.getValue());
			} else if (rule.getType() == FieldNameRule.Type.ATTRIBUTE) {
				tagger.writeAttr(ATTR_TARGET_FROM, rule.getValue());
			}
		}
	}

	private static void writeParameters(XMLTagger tagger, Properties properties, String skip) {
		if (properties != null) {
			// stringPropertyNames also returns names from the defaults of the Properties, and its
			// set has no defined order, so parameters are not written in insertion order.
			for (String name : properties.stringPropertyNames()) {
				// A null skip matches no name, so every parameter is written.
				if (!name.equals(skip)) {
					tagger.openStartElement(ELEM_PARAMETER);
					tagger.writeAttr(ATTR_NAME, name);
					tagger.closeTag();
					tagger.writeText(properties.getProperty(name));
					tagger.endElement(ELEM_PARAMETER);
				}
			}
		}
	}

	private static void writeText(XMLTagger tagger, String tag, String text) {
		tagger.startElement(tag);
		tagger.writeText(text);
		tagger.endElement(tag);
	}
}
