/*
 * Wraps a span query that matches any of several tag names as a markup context query, and keeps
 * the names for naming and printing. The tag-field definition is either supplied by the caller or
 * built from the default tag prefix plus a field suffix. getName joins the names, and toString
 * puts "OredTag : " in front of them.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.spans.SpanOrTagsQuery;

public class MarkupOredTagQuery extends MarkupContextQuery {
	
	private String[] tagNames;

	private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	private static final long serialVersionUID = 1L;
	
	public MarkupOredTagQuery(String[] tagNames, SpanTermDefinition std) {
		super(new SpanOrTagsQuery(tagNames, std));
		this.tagNames = tagNames;
	}
	
	public MarkupOredTagQuery(String[] tagNames, String defaultField) {
		// No term text is given, and the field becomes "_xmltags" plus defaultField.
		super(new SpanOrTagsQuery(tagNames, new SpanTermDefinition(null, SpanTermDefinition.DEFAULT_TAG_FIELDNAME_PREFIX, defaultField)));
		this.tagNames = tagNames;
	}

	/** Prints a user-readable version of this query. */
	public String toString() {
	    return "OredTag : " + getName();
	  }

	/** Returns true iff <code>o</code> is equal to this. */
	public boolean equals(Object o) {
	    // Type must match exactly this class family before the superclass comparison runs.
	    if (o instanceof MarkupOredTagQuery)
	      return super.equals(o);
	    else
	    	return false;
	  }

	@Override
	public String getName() {
		String result = "";
		// Each name gets a trailing space: {"x"} gives "x " and an empty array gives "".
		for (int i = 0; i < tagNames.length; i++) 
			result += tagNames[i] + " ";
		return result;
	}
}
