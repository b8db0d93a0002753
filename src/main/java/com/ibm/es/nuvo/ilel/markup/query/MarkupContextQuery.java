package com.ibm.es.nuvo.ilel.markup.query;

import java.io.IOException;

import org.apache.lucene.search.spans.SpanQuery;

/**
 * A MarkupContextQuery is a MarkupLeafQuery which represents
 * either a tag name or an attribute-value pair.  Subclasses of
 * MarkupContextQuery represent different possible types of mappings
 * (exact, partial, etc.) from searches of these keywords to the SpanTermQueries
 * needed to produce the corresponding Spans, or additional transformations of those
 * Spans.
 *
 */

public abstract class MarkupContextQuery extends MarkupLeafQuery {

	private static final long serialVersionUID = 1L;

	public MarkupContextQuery(final SpanQuery query) {
		super(query, query);
	}

	/**
	 * The field must be the tag or attribute field for defaultField, for example "_xmltags" plus
	 * the field name; otherwise construction fails with an IOException.
	 */
	public MarkupContextQuery(final SpanQuery query, final String defaultField) throws IOException {
		super(query, query);
		final String field = this.getField();
		if ((field != null)
				&& (field.equals("_xmltags" + defaultField) ||
						field.equals("_xmlatts" + defaultField))) {
			return;
		} else {
			throw new IOException("Context SpanQuery must be over Tag or Attribute field");
		}
	}

	/**
	 * By default this is never a target element, and setTargetElement does nothing; subclasses may
	 * override both.
	 */
	public boolean isTargetElement() {
		return false;
	}

	protected void setTargetElement(final boolean targetElement) {
	}

	@Override
	public abstract String toString();

	@Override
	public boolean equals(final Object other) {
		// Equality requires both sides to be context queries before the leaf comparison is made.
		if (other instanceof MarkupContextQuery) {
			return super.equals(other);
		}
		return false;
	}

	public abstract String getName();
}
