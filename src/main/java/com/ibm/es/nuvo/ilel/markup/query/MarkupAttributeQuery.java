/*
 * MarkupContainsQuery tests for this type to flag a contains query over it as an attribute query;
 * both constructors only forward to MarkupTagQuery.
 */
package com.ibm.es.nuvo.ilel.markup.query;

import java.io.IOException;

/**
 * Tag query over an attribute.
 */
public class MarkupAttributeQuery extends MarkupTagQuery {
	private static final long serialVersionUID = 1L;

	public MarkupAttributeQuery(final SpanTermDefinition std) {
		super(std);
	}

	public MarkupAttributeQuery(final String attributeName, final String defaultField) throws IOException {
		super(attributeName, defaultField);
	}
}
