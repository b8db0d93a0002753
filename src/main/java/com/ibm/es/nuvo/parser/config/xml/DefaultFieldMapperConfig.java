/*
 * Builds fresh lists of FieldMappingRule objects that serve as the built-in mapping for two
 * content kinds, chosen by a key in createDefaultRule. Two private helpers build the repeated
 * shapes: an inline rule that only lets text flow into the current field, and a paragraph rule
 * that writes an element's text to a fixed-named or plain field and ends the paragraph. Rules are
 * added in a fixed order, with attribute-conditioned rules ahead of plain rules for the same
 * element. Nothing is shared between calls, and each call returns a new ArrayList.
 */
package com.ibm.es.nuvo.parser.config.xml;

import com.ibm.es.nuvo.parser.config.FieldMappingRule;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.AttributeCondition;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.FieldElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.FieldNameRule;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.IgnoreElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.InlineElementAction;
import com.ibm.es.nuvo.parser.config.FieldMappingRule.MatchRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the default FieldMappingRule lists for the HTML and SearchML parsers.
 */
public class DefaultFieldMapperConfig {
	private static final String copyright = "Acme Confidential OCO Source Materials " +
		"\u00a9 Copyright Acme Software 2006, 2012." +
		"   US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
		"by GSA ADP Schedule Contract with Acme Software.";
	/**
	 * Fixed field name that both builders use for a content type: the HTML meta content value and
	 * the SearchML document type attribute.
	 */
	private static final String CONTENT_TYPE = "contenttype";

	/**
	 * The key is compared with equals called on the literal, which is case-sensitive and
	 * null-safe, so null or "HTML" returns null; ParserConfig treats null as the parser's own
	 * default rule.
	 */
	static List<FieldMappingRule> createDefaultRule(String mimetype) {
		if ( "html".equals(mimetype))
          return createDefaultHtmlMappingRule();
        else if ( "stellent".equals(mimetype))
     	  return createDefaultSearchMLMappingRule();
        return null;
	}

	/**
	 * The inline action gets only the space flag; paragraph end and field end stay false.
	 */
	private static FieldMappingRule createInlineRule(String elemName, boolean isSpace) {
		FieldMappingRule rule = new FieldMappingRule();
		rule.setElementName(elemName);
		rule.setElementAction(new InlineElementAction(isSpace));
		return rule;
	}

	private static FieldMappingRule createParagraphRule(String elemName, String fieldName, boolean isEnd) {
		FieldMappingRule rule = new FieldMappingRule();
		rule.setElementName(elemName);
		// Paragraph end is always true and isEnd sets the field-end flag. For example, ("h1",
		// "head", true) gives a FIXED field named head that ends both paragraph and field, while
		// ("html", null, false) gives a PLAIN field that ends only the paragraph.
		if ( fieldName != null )
			rule.setElementAction(new FieldElementAction(
					new FieldNameRule(FieldNameRule.Type.FIXED, fieldName), true, isEnd));
		else
			rule.setElementAction(new FieldElementAction(
					new FieldNameRule(FieldNameRule.Type.PLAIN), true, isEnd));
		return rule;
	}

	/**
	 * Creates the default Rule.
	 * Note: these are contents related.
	 * @return the default Rule.
	 */
	private static List<FieldMappingRule> createDefaultHtmlMappingRule() {
		ArrayList<FieldMappingRule> list = new ArrayList<FieldMappingRule>();
		FieldMappingRule rule;
		// There are conditional rules at the top. build them at first.

		// For conditional rules
		rule = new FieldMappingRule();
		// This rule requires an href attribute and sits ahead of the unconditional a rule added
		// next, which keeps conditional rules at the top of the ordered list.
		rule.setElementName("a");
		rule.addAttributeCondition(new AttributeCondition("href", MatchRule.EXIST));
		rule.setElementAction(new InlineElementAction(true));
		list.add(rule);
		
		// In-line
		list.add(createInlineRule("a", true));
		list.add(createInlineRule("abbr", true));
		list.add(createInlineRule("acronym", true));
		list.add(createInlineRule("b", false));
		list.add(createInlineRule("br", true));
		list.add(createInlineRule("big", false));
		list.add(createInlineRule("cite", true));
		list.add(createInlineRule("code", true));
		list.add(createInlineRule("dfn", true));
		list.add(createInlineRule("em", false));
		list.add(createInlineRule("font", false));
		list.add(createInlineRule("i", false));
		list.add(createInlineRule("nobr", true));
		list.add(createInlineRule("q", true));
		list.add(createInlineRule("s", false));
		list.add(createInlineRule("small", false));
		list.add(createInlineRule("strike", false));
		list.add(createInlineRule("strong", false));
		list.add(createInlineRule("sub", false));
		list.add(createInlineRule("super", false));
		list.add(createInlineRule("tt", false));
		list.add(createInlineRule("u", false));
		list.add(createInlineRule("var", true));
		
		list.add(createParagraphRule("title", "title", true));
		// End of paragraph
		list.add(createParagraphRule("h1", "head", true));
		list.add(createParagraphRule("html", null, false));
		list.add(createParagraphRule("body", null, false));
		list.add(createParagraphRule("hr", null, false));

		// if class has a "access" skip it.
		rule = new FieldMappingRule();
		// No element name is set, so getElementName stays null and the rule covers any element
		// whose class attribute is exactly access.
		rule.addAttributeCondition(new AttributeCondition("class", MatchRule.EXACT, "access"));
		rule.setElementAction(new IgnoreElementAction());
		list.add(rule);
		
		rule = new FieldMappingRule();
		rule.setElementName("script");
		rule.setElementAction(new IgnoreElementAction());
		list.add(rule);

		rule = new FieldMappingRule();
		rule.setElementName("noscript");
		rule.setElementAction(new IgnoreElementAction());
		list.add(rule);

		rule = new FieldMappingRule();
		rule.setElementName("style");
		rule.setElementAction(new IgnoreElementAction());
		list.add(rule);
		
		// set the content charset to meta data
		rule = new FieldMappingRule();
		rule.setElementName("meta");
		rule.addAttributeCondition(new AttributeCondition("http-equiv", MatchRule.EXACT, "content-type"));
		rule.addAttributeAction(new AttributeAction(
				new FieldNameRule(FieldNameRule.Type.FIXED, CONTENT_TYPE),
				"content"));
		list.add(rule);

		// This meta rule has no condition and comes after the content-type one. It writes the
		// content attribute into a field whose name is taken from the element's name attribute.
		rule = new FieldMappingRule();
		rule.setElementName("meta");
		rule.addAttributeAction(new AttributeAction(
				new FieldNameRule(FieldNameRule.Type.ATTRIBUTE, "name"),
				"content"));
		list.add(rule);
		
		// <base href="URI">
		rule = new FieldMappingRule();
		rule.setElementName("base");
		rule.addAttributeAction(new AttributeAction(
				new FieldNameRule(FieldNameRule.Type.FIXED, "base"),
				"href"));
		list.add(rule);

		return list;
	}

	/**
	 * Creates the default SearchML Rule.
	 * @return the default SearchML Rule.
	 */
	private static List<FieldMappingRule> createDefaultSearchMLMappingRule(){
		ArrayList<FieldMappingRule> list = new ArrayList<FieldMappingRule>();
		FieldMappingRule rule;
		
		rule = new FieldMappingRule();
		rule.setElementName("doc_content");
		rule.setElementAction(new FieldElementAction(new FieldNameRule(FieldNameRule.Type.PLAIN), true, false));
		list.add(rule);
		
		rule = new FieldMappingRule();
		rule.setElementName("doc_property");
		// An exact type of title goes to the fixed field title. This rule comes before the broader
		// doc_property rule below, which only requires type to exist and names the field from the
		// type value.
		rule.addAttributeCondition(new AttributeCondition("type", MatchRule.EXACT, "title"));
		rule.setElementAction(new FieldElementAction(new FieldNameRule(FieldNameRule.Type.FIXED, "title"), true, true));
		list.add(rule);
		
		rule = new FieldMappingRule();
		rule.setElementName("document");
		rule.addAttributeCondition(new AttributeCondition("type", MatchRule.EXIST));
		rule.addAttributeAction(new AttributeAction(new FieldNameRule(FieldNameRule.Type.FIXED, CONTENT_TYPE), "type"));
		list.add(rule);
		
		rule = new FieldMappingRule();
		rule.setElementName("doc_property");
		rule.addAttributeCondition(new AttributeCondition("type", MatchRule.EXIST));
		rule.setElementAction(new FieldElementAction(new FieldNameRule(FieldNameRule.Type.ATTRIBUTE, "type"), true, true));
		list.add(rule);
		
		rule = new FieldMappingRule();
		rule.setElementName("target");
		rule.setElementAction(new IgnoreElementAction());
		list.add(rule);

		rule = new FieldMappingRule();
		rule.setElementName("p");
		rule.setElementAction(new FieldElementAction(new FieldNameRule(FieldNameRule.Type.PLAIN), true, false));
		list.add(rule);

		// The r element is inline with a space, so its text joins the current field, such as the
		// PLAIN field opened by p.
		list.add(createInlineRule("r", true));
		
		return list;
	}
}
