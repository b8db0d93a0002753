/*
 * Reads a Parser Service configuration from XML into an XMLParserServiceConfig by walking the
 * direct children of the root in document order and dispatching on each tag name. Parser elements
 * go through loadParser, which builds an XMLParserConfig and its field mapping rules with
 * loadRule, loadElementAction and loadFieldNameRule. The helpers children, text and flag do all
 * child lookup and attribute reading. Any failure, including an unknown keyword in a rule, leaves
 * load as a ParserConfigException.
 */
package com.ibm.es.nuvo.parser.config.xml;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.parser.ParserConfigException;
import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AbstractAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeCondition;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.ElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.FieldElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.FieldNameRule;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.IgnoreElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.InlineElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.MatchRule;
import com.ibm.es.nuvo.parser.config.ParserServiceConfig;
import com.ibm.es.nuvo.parser.config.ParserServiceConfigLoader;
import com.ibm.es.nuvo.util.XMLDOMUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a Parser Service configuration (parser_config.xml): the parsers (name, class,
 * parameters, field mapping rules), the MIME types mapped to each parser, the default parser,
 * the service parameters and the field name mappings. A parser without rules gets the default
 * rules of its name, if there are any.
 */
public class XMLConfigLoader implements ParserServiceConfigLoader, Constants {

	private static final String copyright = "Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Software 2006, 2012." +
		"   US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Acme Software.";

	public ParserServiceConfig load(InputStream is) throws ExtendedException {
		XMLParserServiceConfig config = new XMLParserServiceConfig();
		try {
			// The stream is parsed into a non-validating DOM in one go; children with tags the if
			// chain does not name are skipped without error.
			Element root = XMLDOMUtils.readAsNonValidatingDOM(is).getDocumentElement();
			for (Element child : children(root, null)) {
				String tag = child.getTagName();
				if (ELEM_PARSER.equals(tag)) {
					loadParser(config, child);
				} else if (ELEM_PARSER_MAPPING.equals(tag)) {
					List<String> mimeTypes = new ArrayList<String>();
					for (Element mimeType : children(child, ELEM_MIMETYPE)) {
						mimeTypes.add(mimeType.getTextContent().trim());
					}
					// A mapping is kept only when its parser is already in the configuration, so
					// it must come after the Parser element it names; mappings to a disabled
					// parser or to one declared later are dropped without notice.
					if (config.getParserConfigurations().containsKey(child.getAttribute(ATTR_NAME))) {
						config.addParserMappings(child.getAttribute(ATTR_NAME), mimeTypes);
					}
				} else if (ELEM_DEFAULT_PARSER.equals(tag)) {
					// Stored as written, with no check that a parser of that name was loaded.
					config.setDefaultParserName(child.getAttribute(ATTR_NAME));
				} else if (ELEM_PARAMETER.equals(tag)) {
					config.setProperty(child.getAttribute(ATTR_NAME), child.getTextContent().trim());
				} else if (ELEM_FIELD_MAPPINGS.equals(tag)) {
					for (Element mapping : children(child, ELEM_FIELD_MAPPING)) {
						// Source names are lower-cased with the default locale, while destination
						// names keep their case; a missing attribute reads as an empty string, as
						// DOM getAttribute gives.
						config.addFieldMapping(mapping.getAttribute(ATTR_SOURCE).toLowerCase(), mapping.getAttribute(ATTR_DEST));
					}
				}
			}
		} catch (Exception e) {
			// Wraps every failure, including the IllegalArgumentException that an enum valueOf
			// throws for an unknown or missing rule keyword.
			throw new ParserConfigException(e);
		}
		return config;
	}

	/**
	 * A disabled parser is left out, and so are the mappings to it.
	 */
	private static void loadParser(XMLParserServiceConfig config, Element elem) {
		// Only the value false, in any case, disables a parser; a missing Enabled attribute reads
		// as an empty string, so the parser is loaded.
		if ("false".equalsIgnoreCase(elem.getAttribute(ATTR_ENABLED))) {
			return;
		}
		// The name is null when the parser has no ParserName child.
		String name = text(elem, ELEM_PARSER_NAME);
		XMLParserConfig parser = new XMLParserConfig(text(elem, ELEM_PARSER_CLASS));
		// Set before the parameters are read, so a Parameter named parser.name overrides it.
		parser.getProperties().setProperty("parser.name", name);
		for (Element param : children(elem, ELEM_PARAMETER)) {
			parser.getProperties().setProperty(param.getAttribute(ATTR_NAME), param.getTextContent().trim());
		}
		List<Element> rules = children(elem, ELEM_MAP_RULES);
		// Only a missing MapRules element selects the default rules of the name; an empty MapRules
		// gives an empty rule list instead, and only the first MapRules element is read.
		if (rules.isEmpty()) {
			parser.setFieldMappingRules(DefaultFieldMapperConfig.createDefaultRule(name));
		} else {
			List<FieldMappingRule> list = new ArrayList<FieldMappingRule>();
			for (Element rule : children(rules.get(0), ELEM_MAP_RULE)) {
				list.add(loadRule(rule));
			}
			parser.setFieldMappingRules(list);
		}
		config.addParserConfig(name, parser);
	}

	private static FieldMappingRule loadRule(Element elem) {
		FieldMappingRule rule = new FieldMappingRule();
		for (Element conditions : children(elem, ELEM_MAP_RULE_COND)) {
			for (Element element : children(conditions, ELEM_MAP_RULE_ELEM)) {
				rule.setElementName(element.getAttribute(ATTR_NAME));
			}
			for (Element attr : children(conditions, ELEM_MAP_RULE_ATTR)) {
				// A missing or unknown MatchRule value makes valueOf throw; for EXIST the IfValue
				// attribute is not read at all.
				MatchRule match = MatchRule.valueOf(attr.getAttribute(ATTR_MATCH_RULE));
				rule.addAttributeCondition(match == MatchRule.EXIST
						? new AttributeCondition(attr.getAttribute(ATTR_NAME), match)
						: new AttributeCondition(attr.getAttribute(ATTR_NAME), match, attr.getAttribute(ATTR_IF_VALUE)));
			}
		}
		for (Element actions : children(elem, ELEM_MAP_RULE_ACTIONS)) {
			for (Element action : children(actions, ELEM_MAP_RULE_ACTION_ELEM)) {
				rule.setElementAction(loadElementAction(action));
			}
			for (Element action : children(actions, ELEM_MAP_RULE_ACTION_ATTR)) {
				// Attribute actions are added in document order.
				rule.addAttributeAction(new AttributeAction(loadFieldNameRule(action), action.getAttribute(ATTR_VALUE_FROM)));
			}
		}
		return rule;
	}

	private static ElementAction loadElementAction(Element elem) {
		// Every type other than IGNORE and INLINE builds a field action; an unknown type name
		// makes valueOf throw.
		switch (AbstractAction.Type.valueOf(elem.getAttribute(ATTR_TYPE))) {
		case IGNORE:
			return new IgnoreElementAction();
		case INLINE:
			// Inline actions read IsSpace and IsParagraphEnd; IsFieldEnd is read only for field
			// actions.
			return new InlineElementAction(flag(elem, ATTR_IS_SPACE), flag(elem, ATTR_IS_PARAGRAPH_END));
		default:
			return new FieldElementAction(loadFieldNameRule(elem), flag(elem, ATTR_IS_PARAGRAPH_END), flag(elem, ATTR_IS_FIELD_END));
		}
	}

	/**
	 * FieldNameType PLAIN, FIXED (the name in FieldName) or ATTRIBUTE (the name taken from the
	 * attribute named in TargetFrom).
	 */
	private static FieldNameRule loadFieldNameRule(Element elem) {
		FieldNameRule.Type type = FieldNameRule.Type.valueOf(elem.getAttribute(ATTR_FIELD_NAME_TYPE));
		switch (type) {
		case PLAIN:
			return new FieldNameRule(type);
		case FIXED:
			return new FieldNameRule(type, elem.getAttribute(ATTR_FIELD_NAME));
		default:
			// ATTRIBUTE, and any other type name that valueOf accepts, takes the field name from
			// the attribute given in TargetFrom.
			return new FieldNameRule(type, elem.getAttribute(ATTR_TARGET_FROM));
		}
	}

	private static boolean flag(Element elem, String attr) {
		// True only for "true" in any case; a missing attribute gives an empty string and so
		// false.
		return Boolean.parseBoolean(elem.getAttribute(attr));
	}

	private static String text(Element elem, String tag) {
		List<Element> found = children(elem, tag);
		// Only the first matching child counts; its text content includes the text of nested
		// elements and is trimmed.
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	/**
	 * The child elements of the given name (all of them if the name is null).
	 */
	private static List<Element> children(Element elem, String tag) {
		List<Element> list = new ArrayList<Element>();
		// Only direct children are examined, unlike getElementsByTagName, so elements of the same
		// tag nested deeper are not picked up; the tag name is compared in full, prefix included.
		for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}
}
