/*
 * Maps XML elements to indexing behaviour. Each configured FieldMappingRule is wrapped in a Rule,
 * and match walks those Rules in the order they were added, returning the first whose element name
 * and attribute conditions accept the element. When none accepts it, match returns a shared
 * default Rule that is built once at class load. A Rule computes a flag mask and an element rule
 * type from its element action. On request it resolves the element's field name and builds
 * FieldEntry objects from attribute actions, using one static helper that reads a constant, a
 * configured value or an attribute of the element.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.parser.config.FieldMappingRule;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Field mapper (internal).
 */
public class ParserFieldMapper {
    private static final String copyright = "Northwind Labs Confidential OCO Source Materials \u00a9 Copyright Northwind Labs 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Labs." ; 

    //
    // Definitions
    //

    public enum ElementRuleType { IGNORE, INLINE, FIELD };


    //
    // Data
    //

    private List<Rule> rules = new ArrayList<Rule>();

    /**
     * Set by the static block below; match returns it when no added rule accepts an element.
     */
    private static Rule defaultRule = null;    
    /**
     * Must stay declared before the static block, because static initialisers run in text order;
     * this action then exists when the default Rule is built and when any Rule falls back to it.
     */
    private static FieldMappingRule.ElementAction defaultElementAction = new FieldMappingRule.InlineElementAction(false, true);
    
    //
    // Methods
    //

    /**
     *	Constructor
     */
    public ParserFieldMapper() {
    }

    /**
     *  Match rules
     */
    public Rule match(String element, Attributes atts) {
        // The first match wins, so a general rule added early hides a narrower rule added later.
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            if (rule.matches(element, atts))
                return rule;
        }
        return defaultRule;
    }

    /**
     *  Add a rule.
     */
    public void addRule(FieldMappingRule rule) {
        // Flags and element type are computed now from the rule's current element action, while
        // element name and attribute conditions are read from the wrapped rule on every match.
        rules.add(new Rule(rule));
    }

    /**
     * Utility method to get field name from action
     */
    private static String getFieldName(FieldMappingRule.AbstractAction action, Attributes atts) {
        // PLAIN yields the constant name _plain and FIXED the configured value. ATTRIBUTE yields
        // the value of the element attribute named by the configured value, which is null when
        // that attribute is absent; any other type gives null.
        switch (action.getFieldNameRule().getType()) {
        case PLAIN:
            return "_plain";

        case FIXED:
            return action.getFieldNameRule().getValue();
            
        case ATTRIBUTE:
            return atts.getValue(action.getFieldNameRule().getValue());
            
        default:
            break;
        }
        return null;
    }

    //
    // Classes
    //


    static {
        // Builds the fallback Rule from a new FieldMappingRule that carries the default inline
        // action.
        FieldMappingRule rule = new FieldMappingRule();
        rule.setElementAction(defaultElementAction);
        defaultRule = new Rule(rule);
    }
    
    
    /**
     * Field entry.
     */
    public static class FieldEntry {
        private String name;
        private String value;
        private int flags;

        /**
         *	Constructor
         */
        FieldEntry(String name, String value, int flags) {
            this.name = name;
            this.value = value;
            this.flags = flags;
        }

        String getName() {
            return this.name;
        }

        String getValue() {
            return this.value;
        }

        int getFlags() {
            return this.flags;
        }

        /**
         * Formats as name: [flags] "value", with the flag bits rendered by Flags.toString.
         */
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(this.name);
            buffer.append(": [");
            buffer.append(Flags.toString(this.flags));
            buffer.append("] \"");
            buffer.append(this.value);
            buffer.append("\"");
            return buffer.toString();
        }

    } // class FieldEntry
    
    /**
     * Rules
     */
    public static class Rule {
        private FieldMappingRule rule;
        private int flags = 0;
        private List<FieldEntry> fields;
        /**
         * Keeps IGNORE if the action type matches none of the constructor's switch cases.
         */
        private ElementRuleType elementRuleType = ElementRuleType.IGNORE;

        private FieldMappingRule.ElementAction elementAction;
        
        /**
         *	Constructor
         */
        private Rule(FieldMappingRule rule) {
            this.rule = rule;
            
            // A rule without its own element action falls back to the shared default inline
            // action.
            this.elementAction = rule.getElementAction();
            if (this.elementAction == null) {
                this.elementAction = defaultElementAction;
            }
            
            // Each boolean property of the action sets its own bit, separate from the type bits
            // set below.
            this.flags = 0;
            if (this.elementAction.isSpace())
                this.flags |= 0x20000;
            if (this.elementAction.isParagraphEnd())
                this.flags |= 0x10000;
            if (this.elementAction.isFieldEnd())
                this.flags |= 0x40000;
                    
            // IGNORE adds bit 0x100 and INLINE adds 0x200. FIELD adds no type bit, so a FIELD
            // rule's flags hold only the bits set above.
            switch (this.elementAction.getType()) {
            case IGNORE:
                this.elementRuleType = ElementRuleType.IGNORE;
                this.flags |= 0x100;
                break;
                
            case INLINE:
                this.elementRuleType = ElementRuleType.INLINE;    
                this.flags |= 0x200;
                break;

            case FIELD:
                this.elementRuleType = ElementRuleType.FIELD;
                break;
                
            default:
                break;
            }
        }

        /**
         *	Return associated flags if element matches.
         */
        public int getFlags() {
            return this.flags;
        }

        public ElementRuleType getElementRuleType() {
            return this.elementRuleType;
        }

        /**
         * Match element.
         */
        public boolean matches(String elementName, Attributes atts) {
            // compare indicated elementName with elementName of produced event
            // if rule applies to a particular element/tag name, then match
            if (rule.getElementName() != null && !rule.getElementName().equalsIgnoreCase(elementName))
                return false;

            // Every condition must hold. A missing attribute fails even an EXIST condition, and
            // the loop returns false at the first condition that fails.
            if (rule.getAttributeConditions() != null) {
                for (FieldMappingRule.AttributeCondition entry: rule.getAttributeConditions()) {
                    String attributeValue = atts.getValue(entry.getName());
                    if (attributeValue == null) {
                        return false;
                    }

                    // perform actual attribute "comparison"
                    boolean matches = false;
                    // Only EXACT ignores case. PREFIX, SUFFIX and the default substring test are
                    // case-sensitive, so PREFIX doc rejects the value Document, while EXACT
                    // document accepts it.
                    switch (entry.getRule()) {
                    case EXIST:
                        matches = true;
                        break;

                    case EXACT:
                        matches = entry.getValue().equalsIgnoreCase(attributeValue);
                        break;

                    case PREFIX:
                        matches = attributeValue.startsWith(entry.getValue());
                        break;

                    case SUFFIX:
                        matches = attributeValue.endsWith(entry.getValue());
                        break;

                    default:
                        matches = attributeValue.indexOf(entry.getValue()) >= 0;
                        break;
                    }

                    // stop matching if one attribute fails
                    if (!matches) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         *	Get associated field name
         */
        public String getFieldNameForElement(Attributes atts) {
            // The name follows the element action's field name rule; an ATTRIBUTE rule gives null
            // when the element lacks that attribute.
            return getFieldName(this.elementAction, atts);
        }

        /**
         *	Get associated field entries
         */
        public List<FieldEntry> getFields(Attributes atts) {
            // Without attribute actions, null is returned and any list from an earlier call is
            // left untouched.
            List<FieldMappingRule.AttributeAction> aas = rule.getAttributeActions();
            if (aas == null || aas.size() <= 0)
                return null;
            // The same list object is cleared and refilled on each call, so a caller that keeps a
            // returned list sees it change on the next call for this Rule.
            if (fields == null)
                fields = new ArrayList<FieldEntry>();				
            else
                fields.clear();
            // An action adds an entry only when both its field name and its value attribute
            // resolve to non-null; each entry gets flags 0.
            for (FieldMappingRule.AttributeAction aa: aas) {
                String name = getFieldName(aa, atts);
                if (name != null) {
                    String value = atts.getValue(aa.getAttributeNameForValue());
                    if (value != null)
                        fields.add(new FieldEntry(name, value, 0));
                }
            }
            // An empty result is returned as null, not as an empty list.
            return fields.size() > 0 ? fields : null;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(32);
            sb.append("Rule=").append(rule)
                .append(", Flags=[").append(Flags.toString(flags)).append("]");
            // Shows the list left by the latest getFields call that got past its early return.
            if (fields != null)
                sb.append(", Fields=").append(fields);
            sb.append(", ElementRuleType=").append(elementRuleType);
            sb.append(", ElementAction=").append(elementAction);
            return sb.toString();
        }

    } // class Rule

} // class ParserFieldMapper
