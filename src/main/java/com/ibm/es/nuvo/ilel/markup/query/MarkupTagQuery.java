/*
 * Wraps a span query for one tag or attribute name as a markup context query. Every constructor
 * funnels into the private one, which reads the name from the span query's term and records
 * whether it is an attribute and whether it is the target element. Attribute queries use the
 * attribute field prefix, and tag queries use the tag prefix. Equality requires the same name and
 * both flags to match before deferring to the superclass.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.spans.SpanTagQuery;

import java.io.IOException;

public class MarkupTagQuery extends MarkupContextQuery {
	private String tagName;
	private boolean isAttribute;
	private boolean isTargetElement;
	
	private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	private static final long serialVersionUID = 1L;
	
	/**
	 * With a target flag the definition is treated as a tag, while the single-argument form below
	 * treats it as an attribute that is never the target.
	 */
	public MarkupTagQuery(SpanTermDefinition std, boolean isTargetElement) {
		this(new SpanTagQuery(std), false, isTargetElement);
	}

	public MarkupTagQuery(SpanTermDefinition std) {
		this(new SpanTagQuery(std), true, false);
	}
	
	public MarkupTagQuery(String tagName, String fieldNameSuffix, boolean isTargetElement) {
		this(new SpanTagQuery(new SpanTermDefinition(tagName, SpanTermDefinition.DEFAULT_TAG_FIELDNAME_PREFIX, fieldNameSuffix)), false, isTargetElement);
	}
	
	/**
	 * Builds the field from the attribute prefix, e.g. suffix "body" gives "_xmlatts" + "body".
	 */
	MarkupTagQuery(String attributeName, String fieldNameSuffix) throws IOException {
		this(new SpanTagQuery(new SpanTermDefinition(attributeName, SpanTermDefinition.DEFAULT_ATTRIBUTE_FIELDNAME_PREFIX, fieldNameSuffix)), true, false);
	}
	
	private MarkupTagQuery(SpanTagQuery spanTagQuery, boolean isAttribute, boolean isTargetElement) {
		super(spanTagQuery);
		// The name is whatever term text the SpanTermDefinition carried into the span query.
		this.tagName = spanTagQuery.getTerm().text();
		this.isAttribute = isAttribute;
		this.isTargetElement = isTargetElement;
	}
	
	public boolean isAttribute()
	{
		return isAttribute;
	}

	/**
	 * @return whether this tag is the target element
	 */
	public boolean isTargetElement() {
		return isTargetElement;
	}
	
	/**
	 * Changing the flag after construction also changes equals and the printed form.
	 */
	protected void setTargetElement(boolean targetElement) {
		this.isTargetElement = targetElement;
	}

	/** Prints a user-readable version of this query. */
	public String toString() {
			// For example, target tag "title" prints "Tag Name : title (Target Element)".
			String result = "";
			if (isAttribute)
				result += "AttributeName : ";
			else
				result += "Tag Name : ";
				
			result += tagName;
			if (isTargetElement)
				result += " (Target Element)";
			return result;
  }

	/** Returns true iff <code>o</code> is equal to this. */
	public boolean equals(Object o) {
		if (o instanceof MarkupTagQuery) {
			MarkupTagQuery otherTag = (MarkupTagQuery) o;
			// All three must agree, so a tag and an attribute with the same name are never equal.
			if (otherTag.getName().equals(getName()) && 
				      (otherTag.isAttribute() == this.isAttribute()) &&
				      (otherTag.isTargetElement() == this.isTargetElement()))				  
			  return super.equals(o);
		}
		return false;
	}

	@Override
	public String getName() {
		return tagName;
	}
}
