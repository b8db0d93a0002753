package com.ibm.es.nuvo.ilel.markup.query;

import com.ibm.es.nuvo.ilel.markup.search.spans.SpanConcatQuery;

import java.io.IOException;

/**
 * A MarkupConcatQuery is a MarkupContextQuery over a SpanConcatQuery.
 * The SpanConcatQuery represents a sequence of nested tag names that concatenate to form
 * an annotation, such as in "EU : Germany : [CITY] Berlin".
 */
public class MarkupConcatQuery extends MarkupContextQuery {

	private String[] tagNames;

	private static final long serialVersionUID = 1L;

	/**
	 * The tag names are kept only for getName; the span query itself is built from them.
	 */
	public MarkupConcatQuery(final String[] tagNames, final SpanTermDefinition std) {
		super(new SpanConcatQuery(tagNames, std));
		this.tagNames = tagNames;
	}

	public MarkupConcatQuery(final String[] tagNames, final String defaultField) throws IOException {
		// The field is the tag field "_xmltags" joined with the default field.
		super(new SpanConcatQuery(tagNames, new SpanTermDefinition(null, "_xmltags", defaultField)));
		this.tagNames = tagNames;
	}

	@Override
	public String toString() {
		return "Concatenation : " + this.getName();
	}

	@Override
	public boolean equals(final Object other) {
		if (other instanceof MarkupConcatQuery) {
			return super.equals(other);
		}
		return false;
	}

	@Override
	public String getName() {
		// Names are joined with a trailing space each, so {"a","b"} gives "a b ".
		String result = "";
		for(int i=0; i < this.tagNames.length; i++) {
			result += this.tagNames[i] + " ";
		}
		return result;
	}
}
