package com.ibm.es.nuvo.parser.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * FieldMappingRule defines what parts of a string parsed by the parser should be indexed as a field and how.
 */
public class FieldMappingRule implements Serializable {
	private static final long serialVersionUID = 170124297915992549L;

	/**
	 * The {@link AttributeCondition} defines a condition of attributes.
	 * The parsed string should match a particular attribute(or not) based on the MatchRule.
	 * 
	 */
	public static enum MatchRule {
		/**
		 * requires the attribute exist.
		 */
		EXIST, 
		/**
		 * requires string exactly match the attribute's value.
		 */
		EXACT, 
		/**
		 * requires string be prefix of the attribute's value.
		 */
		PREFIX, 
		/**
		 * requires string be suffix of the attribute's value.
		 */
		SUFFIX, 
		/**
		 * requires string is part of the attribute's value.
		 */
		CONTAIN
	};
	/**
	 * The {@link AttributeCondition} defines an attribute condition of an element and is part
	 * of the {@link FieldMappingRule}.
	 * 
	 */
	public static final class AttributeCondition implements Serializable {
		private static final long serialVersionUID = -8491670705541905181L;
		private String name;
		private MatchRule rule;
		private String value;
		/**
		 * Creates an {@link AttributeCondition} that requires existence of <code>name</code>
		 * @param name the attribute name to apply.
		 * @param rule should be {@link MatchRule#EXIST}
		 */
		public AttributeCondition(String name, MatchRule rule) {
			// The two constructors split on the rule: EXIST takes no value, every other rule needs
			// one, so getValue is null exactly for EXIST. A null rule throws NullPointerException
			// here.
			if (!rule.equals(MatchRule.EXIST))
				throw new IllegalArgumentException("Use the other ctor");
			this.name = name;
			this.rule = rule;
		}
		/**
		 * Creates {@link AttributeCondition}.
		 * @param name the attribute name to apply.
		 * @param rule the rule to require.
		 * @param value the value to apply for condition.
		 */
		public AttributeCondition(String name, MatchRule rule, String value) {
			// Passing EXIST to this constructor is rejected so that a value never sits beside an
			// existence test.
			if (rule.equals(MatchRule.EXIST))
				throw new IllegalArgumentException("Use the other ctor");
			this.name = name;
			this.rule = rule;
			this.value = value;
		}
		/**
		 * Returns the attribute's name.
		 * @return the name.
		 */
		public String getName() {
			return name;
		}
		/**
		 * Returns the rule.
		 * @return the rule.
		 */
		public MatchRule getRule() {
			return rule;
		}
		/**
		 * Returns the value to apply for condition.
		 * @return the value. null if the rule is {@link MatchRule#EXIST}.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Returns this as a string.
		 * @return this as a string.
		 */
		@Override
		public String toString() {
			return "Name=" + this.name + ", MatchRule=" + this.rule + (this.value != null ? ", Value=" + this.value : "");
		}
	}
	/**
	 * Defines a name of field.
	 * 
	 */
	public static final class FieldNameRule implements Serializable {
		private static final long serialVersionUID = 7509947282618864076L;
		/**
		 * The enum of field name type.
		 */
		public static enum Type {
			/**
			 * A plain type of field. The value will be populated by parsed string.
			 */
			PLAIN, 
			/**
			 * A fixed type. the field name is fixed but the value will be populated by parsed string.
			 */
			FIXED, 
			/**
			 * A value in an attribute. The value will be taken from the attribute's value.
			 */
			ATTRIBUTE};

		private Type type;
		private String value;

		/**
		 * Creates {@link FieldNameRule}.
		 * @param type the type. this must not be {@link Type#PLAIN}.
		 * @param value the value to store type.
		 */
		public FieldNameRule(Type type, String value) {
			// PLAIN carries no value; FIXED and ATTRIBUTE go through this constructor and keep the
			// given value, which may still be null.
			if ( type.equals(Type.PLAIN) )
				throw new IllegalArgumentException("Use the other ctor");
			this.type = type;
			this.value = value;
		}
		
		/**
		 * Creates {@link FieldNameRule} when the type is {@link Type#PLAIN}.
		 * @param type the type. this can be only {@link Type#PLAIN}.
		 */
		public FieldNameRule(Type type) {
			// Only PLAIN is accepted here, leaving value null, which equals and hashCode treat as
			// a legal state.
			if ( !type.equals(Type.PLAIN) )
				throw new IllegalArgumentException("Use the other ctor");
			this.type = type;
		}

		/**
		 * Returns the type.
		 * @return the type.
		 */
		public final Type getType() {
			return this.type;
		}
		/**
		 * Returns the value.
		 * @return the value. null if type is {@link Type#PLAIN}.
		 */
		public String getValue() {
			return this.value;
		}

		/**
		 * Returns if this object equals to <code>obj</code> or not.
		 * @param obj the reference object with which to compare.
		 * @return true if this object is the same as the obj argument before. Otherwise, false.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FieldNameRule) {
				FieldNameRule other = (FieldNameRule) obj;
				// Two rules are equal when type and value match, with two null values counting as
				// equal; addAttributeAction and removeAttributeAction depend on this to find
				// duplicates.
				return this.type.equals(other.type) && (this.getValue() == null ? other.getValue() == null : this.getValue().equals(other.getValue()));
			}
			return false;
		}

		/**
		 * Returns the hash value of this string. 
		 * @return the hash value of this string.
		 */
		@Override
		public int hashCode() {
			int hash = 7;
			// Null type or value hashes as 0, in step with equals, so equal rules always give
			// equal hashes.
			hash = 31 * hash + (null == this.type ? 0 : this.type.hashCode());
			hash = 31 * hash + (null == this.value ? 0 : this.value.hashCode());
			return hash;
		}

		/**
		 * Returns this as a string.
		 * @return this as a string.
		 */
		@Override
		public String toString() {
			return "Type=" + this.type + (this.value != null ? ", Value=" + this.value : "");
		}
	}

	/**
	 * {@link AbstractAction} is a abstract action parser can apply against an element and is
	 * part of the {@link FieldMappingRule}.
	 * The parser applies the same action when appearing another element of the same name.
	 * The action consists of a type and a field name rule.
	 * 
	 */
	public static class AbstractAction implements Serializable {
		private static final long serialVersionUID = -2524162004272999241L;
		/**
		 * The enum of action type.
		 */
		public static enum Type {
			/**
			 * stops parsing element of attribute.
			 */
			IGNORE, 
			/**
			 * passes the string to the current field.
			 */
			INLINE, 
			/**
			 * stores the string as a field which name is derived from the field name rule.
			 */
			FIELD};

		private Type type;
		private FieldNameRule rule;

		/**
		 * Creates an action.
		 * @param type the action type.
		 * @param rule the field name rule to store the parsed string.
		 */
		protected AbstractAction(Type type, FieldNameRule rule) {
			// No check ties type to rule: IGNORE and INLINE actions pass null, while FIELD actions
			// pass a rule.
			this.type = type;
			this.rule = rule;
		}
		
		/**
		 * Returns the type of the action.
		 * @return the type of the action.
		 */
		public Type getType() {
			return this.type;
		}

		/**
		 * Returns the field name rule to store the parsed string.
		 * @return the field name rule to store the parsed string. null if the type is not {@link Type#FIELD}.
		 */
		public FieldNameRule getFieldNameRule() {
			return this.rule;
		}

		/**
		 * Returns this as a string.
		 * @return this as a string.
		 */
		@Override
		public String toString() {
			return "Type=" + this.type + (this.rule != null ? ", FieldNameRule=" + this.rule : "");
		}
	}
	/**
	 * The {@link ElementAction} consists of a type(defined at super class) and a field name rule.
	 * The parser applies the same action when appearing another element of the same name.
	 */
	public static class ElementAction extends AbstractAction implements Serializable {
		private static final long serialVersionUID = 4592976229990133288L;
		/**
		 * All three flags default to false; each subclass sets only the ones that apply to it.
		 */
		private boolean isSpace;
		private boolean isParagraphEnd;
		private boolean isFieldEnd;

		/**
		 * Creates an element action.
		 * @param type the action type.
		 * @param rule the field name rule to store the parsed string.
		 */
		protected ElementAction(Type type, FieldNameRule rule) {
			super(type, rule);
		}

		protected void setSpace(boolean isSpace) {
			this.isSpace = isSpace;
		}

		protected void setParagraphEnd(boolean isParagraphEnd) {
			this.isParagraphEnd = isParagraphEnd;
		}

		protected void setFieldEnd(boolean isFieldEnd) {
			this.isFieldEnd = isFieldEnd;
		}

		/**
		 * Returns the indication of part, string to be stored, is ended or not.
		 * If it is true, the index stream ends the part.
		 * @return true if it is END. Otherwise, false.
		 */
		public boolean isFieldEnd() {
			return this.isFieldEnd;
		}

		/**
		 * Returns the indication of paragraph is ended or not.
		 * If it is true, the index stream finishes the current paragraph.
		 * @return true if the paragraph is ended. Otherwise, false.
		 */
		public boolean isParagraphEnd() {
			return this.isParagraphEnd;
		}

		/**
		 * Returns if put a separator between the previous {@link InlineElementAction} and this {@link FieldElementAction}.
		 * @return If it is true, put a separator between the previous {@link InlineElementAction} and this {@link FieldElementAction}.
		 * Otherwise, no separator.
		 */
		public boolean isSpace() {
			return this.isSpace;
		}

		/**
		 * Returns this as a string.
		 * @return this as a string.
		 */
		@Override
		public String toString() {
			return super.toString() + ", IsSpace=" + this.isSpace + 
					", IsParagraphEnd=" + this.isParagraphEnd + ", IsFieldEnd=" + this.isFieldEnd;
		}
	}
	/**
	 * {@link IgnoreElementAction} is a action parser can apply against an element and is
	 * part of the {@link FieldMappingRule}.
	 * The parser applies the same action when appearing another element of the same name.
	 * The action stops parsing element or attribute.
	 * 
	 */
	public static final class IgnoreElementAction extends ElementAction {
		private static final long serialVersionUID = 5734877465351707825L;

		/**
		 * Creates an ignore element action.
		 */
		public IgnoreElementAction() {
			// An ignore action has no field name rule and leaves every flag false.
			super(Type.IGNORE, null);
		}
	}

	/**
	 * {@link InlineElementAction} is a action parser can apply against an element and is
	 * part of the {@link FieldMappingRule}.
	 * The parser applies the same action when appearing another element of the same name.
	 * The action passes the parsed string in the element to the current field.
	 * It is the same as ignoring the current element.
	 * Note: this doesn't have an action at close tag.
	 * 
	 */
	public static final class InlineElementAction extends ElementAction {
		private static final long serialVersionUID = -8802370628763082863L;
		
		/**
		 * Creates an inline element action.
		 * @param isSpace if a space should be inserted between a previous {@link InlineElementAction}.
		 */
		public InlineElementAction(boolean isSpace) {
			// Inline actions have no field name rule, so getFieldNameRule returns null for them.
			super(Type.INLINE, null);
			this.setSpace(isSpace);
		}
		
		/**
		 * Creates an inline element action.
		 * @param isSpace if a space should be inserted between a previous {@link InlineElementAction}.
		 * @param isParagraphEnd If it is true, the index stream finishes the current paragraph.
		 */
		public InlineElementAction(boolean isSpace, boolean isParagraphEnd) {
			// Chained so the space flag is set first and the paragraph-end flag is added on top.
			this(isSpace);
			this.setParagraphEnd(isParagraphEnd);
		}
	}
	
	/**
	 * {@link FieldElementAction} is a action parser can apply against an element and is
	 * part of the {@link FieldMappingRule}.
	 * The parser applies the same action when appearing another element of the same name.
	 * The action stores the parsed string in the element to a specified field with a specified name.
	 *
	 */
	public static final class FieldElementAction extends ElementAction {
		private static final long serialVersionUID = 8421791440171808647L;
		
		/**
		 * Creates a field element action.
		 * @param rule the field name rule to use to store the parsed string.
		 * @param isEnd If it is true, the index stream finishes the current paragraph.
		 * @param isFieldEnd If it is true, the index stream ends the part.
		 */
		public FieldElementAction(FieldNameRule rule, boolean isEnd, boolean isFieldEnd) {
			// Here isEnd becomes the paragraph-end flag and isFieldEnd the field-end flag; isSpace
			// stays false.
			super(Type.FIELD, rule);
			this.setParagraphEnd(isEnd);
			this.setFieldEnd(isFieldEnd);
		}
	}

	/**
	 * {@link AttributeAction} is a action parser can apply against an element and is
	 * part of the {@link FieldMappingRule}.
	 * The parser applies the same action when appearing another element of the same name.
	 * The action stores the value of the attribute to specified field with a specified name.
	 * 
	 */
	public static final class AttributeAction extends AbstractAction implements Serializable {
		private static final long serialVersionUID = -4687346470659283174L;
		private String valueAttr;
		
		/**
		 * Creates an attribute action.
		 * @param rule the field name rule to use to store the parsed string.
		 * @param valueAttr the attribute's name which value should be stored to the field.
		 */
		public AttributeAction(FieldNameRule rule, String valueAttr) {
			// Attribute actions are always of type FIELD, and the rule names the field that gets
			// the value of the attribute valueAttr.
			super(Type.FIELD, rule);
			this.valueAttr = valueAttr;
		}

		/**
		 * Returns the attribute's name which value should be stored to the field.
		 * @return the attribute's name which value should be stored to the field.
		 */
		public String getAttributeNameForValue() {
			return this.valueAttr;
		}

		/**
		 * Returns this as a string.
		 * @return this as a string.
		 */
		@Override
		public String toString() {
			return super.toString() + ", AttrNameForValue=" + this.valueAttr;
		}
	}
	
	/**
	 * Both lists stay null until the first add and go back to null when the last entry is removed,
	 * so null means "no conditions" or "no attribute actions", never an empty list.
	 */
	private List<AttributeCondition> attributeConditions;
	private String elementName;
	private ElementAction elementAction;
	private List<AttributeAction> attributeActions;

	/**
	 * Returns the name of element which this rule applies or null if it applies to any element.
	 * @return the name of element which this rule applies or null if it applies to any element.
	 */
	public String getElementName() {
		return this.elementName;
	}

	/**
	 * Sets the name of element which this rule applies or null if it applies to any element.
	 * @param elementName the name of element which this rule applies for.
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	/**
	 * Returns a list of {@link AttributeCondition} to match. null if AttributeCondition does not matter.
	 * @return the list of {@link AttributeCondition} to match. null if AttributeCondition does not matter.
	 */
	public List<AttributeCondition> getAttributeConditions() {
		return this.attributeConditions != null ? Collections.unmodifiableList(this.attributeConditions) : null;
	}

	/**
	 * Adds an {@link AttributeCondition} to match.
	 * @param attrCond one of {@link AttributeCondition} to match.
	 */
	public void addAttributeCondition(AttributeCondition attrCond) {
		if (null == this.attributeConditions) {
			this.attributeConditions = new ArrayList<AttributeCondition>();
		}
		// Attribute names are unique within a rule: a condition with the same name is swapped for
		// the new one, which moves to the end of the list. Returning right after the change keeps
		// the for-each loop from iterating a modified list. A null name on a stored condition
		// throws here.
		for(AttributeCondition cond : this.attributeConditions) {
			if (cond.getName().equals(attrCond.getName())) {
				this.attributeConditions.remove(cond);
				this.attributeConditions.add(attrCond);
				return;
			}
		}
		this.attributeConditions.add(attrCond);
	}

	/**
	 * Removes an {@link AttributeCondition}.
	 * @param name the name of AttributeCondition to remove.
	 */
	public void removeAttributeCondition(String name) {
		if (null != this.attributeConditions) {
			for(AttributeCondition cond : this.attributeConditions) {
				// Only the first condition with this name is removed; a null name throws
				// NullPointerException.
				if (name.equals(cond.getName())) {
					this.attributeConditions.remove(cond);
					// Dropping the emptied list keeps getAttributeConditions returning null rather
					// than an empty list.
					if (this.attributeConditions.size() == 0)
						this.attributeConditions = null;
					return;
				}
			}
	   }
   }

	/**
	 * Sets the {@link ElementAction}.
	 * @param elementAction the {@link ElementAction}.
	 */
	public void setElementAction(ElementAction elementAction) {
		this.elementAction = elementAction;
	}

	/**
	 * Returns the {@link ElementAction}.
	 * @return the {@link ElementAction}.
	 */
	public ElementAction getElementAction() {
		return this.elementAction;
	}

	/**
	 * Adds {@link AttributeAction}.
	 * If the same field name rule is already there, removes the previous one and appends the action to the list.
	 * @param attrAction the {@link AttributeAction} to add.
	 */
	public void addAttributeAction(AttributeAction attrAction) {
		if (null == this.attributeActions) {
			this.attributeActions = new ArrayList<AttributeAction>();
		}
		for(AttributeAction action : this.attributeActions) {
			// Entries are keyed by field name rule through FieldNameRule.equals; a match is
			// replaced and the new action goes to the end. An action stored with a null rule
			// throws here.
			if (action.getFieldNameRule().equals(attrAction.getFieldNameRule())) {
				this.attributeActions.remove(action);
				this.attributeActions.add(attrAction);
				return;
			}
		}
		this.attributeActions.add(attrAction);
	}

	/**
	 * Removes an {@link AttributeAction}.
	 * @param rule The rule of AttributeAction to remove.
	 */
	public void removeAttributeAction(FieldNameRule rule) {
		if (null != this.attributeActions) {
			for(AttributeAction action : this.attributeActions) {
				if (rule.equals(action.getFieldNameRule())) {
					this.attributeActions.remove(action);
					// Reset to null so getAttributeActions keeps its null-for-none contract.
					if (this.attributeActions.size() == 0)
						this.attributeActions = null;
					return;
				}
			}
		}
	}

	/**
	 * Returns a list of {@link AttributeAction}.
	 * Each attribute value will be stored to the field in the rule.
	 * If it is null, each attribute value will not be stored to any field.
	 * @return the list of {@link AttributeAction}. null if any attribute value is not stored in field.
	 */
	public List<AttributeAction> getAttributeActions() {
		return this.attributeActions != null ? Collections.unmodifiableList(this.attributeActions) : null;
	}
	
	/**
	 * Returns this as a string.
	 * @return this as a string.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		if (this.elementName != null)
			sb.append("Element=").append(this.elementName).append(", ");
		if (this.attributeConditions != null)
			sb.append("AttributeConditions=").append(this.attributeConditions).append(", ");
		if (this.elementAction != null)
			sb.append("ElementAction=").append(this.elementAction).append(", ");
		if (this.attributeActions != null)
			sb.append("AttributeActions=").append(this.attributeActions).append(", ");
		String ret = sb.toString();
		// Every appended part ends with ", ", so the last two characters are dropped; with nothing
		// set the result is an empty string.
		if (ret.length() >= 2)
			ret = ret.substring(0, ret.length()-2);
		return ret;
	}
}
