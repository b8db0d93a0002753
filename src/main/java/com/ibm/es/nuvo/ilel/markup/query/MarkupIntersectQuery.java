/*
 * Wraps a span intersection query built from a set of tag names as a markup context query, and
 * keeps the names for naming and printing. The span query gets either a caller-supplied
 * SpanTermDefinition or one built from the default tag field prefix and a field suffix. getName
 * joins the names, and toString puts "Intersection : " in front of them.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.spans.SpanIntersectQuery;

public class MarkupIntersectQuery extends MarkupContextQuery {

	private String[] tagNames;

	private static final String copyright = 
        "Northwind Confidential OCO Source Materials \u00A9 Copyright Northwind Labs 2006, 2012. "
        + "  US Government Users Restricted Rights - Use, duplication or disclosure "
        +	 "restricted by GSA ADP Schedule Contract with Northwind Labs.";

	private static final long serialVersionUID = 1L;
	
	public MarkupIntersectQuery(String[] tagNames, SpanTermDefinition std) {
		super(new SpanIntersectQuery(tagNames, std));
		this.tagNames = tagNames;
	}

	
	public MarkupIntersectQuery(String[] tagNames, String defaultField) {
		// The definition has no term text, and its field name is the tag prefix plus defaultField,
		// e.g. "body" gives "_xmltagsbody".
		super(new SpanIntersectQuery(tagNames, new SpanTermDefinition(null, SpanTermDefinition.DEFAULT_TAG_FIELDNAME_PREFIX, defaultField)));
		this.tagNames = tagNames;
	}
	/** Prints a user-readable version of this query. */
	public String toString() {
	    return "Intersection : " + getName();
	  }

	/** Returns true iff <code>o</code> is equal to this. */
	public boolean equals(Object o) {
	    // Only another MarkupIntersectQuery can be equal; the rest of the comparison is left to
	    // the superclass.
	    if (o instanceof MarkupIntersectQuery)
	      return super.equals(o);
	    else
	    	return false;
	  }

	@Override
	public String getName() {
		String result = "";
		// Each name is followed by a space, so {"a","b"} gives "a b " and an empty array gives "".
		for (int i = 0; i < tagNames.length; i++) 
			result += tagNames[i] + " ";
		return result;
	}
}
