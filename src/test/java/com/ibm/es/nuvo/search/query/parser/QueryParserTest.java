/*
 * Checks the query syntax through a QueryParser subclass whose hooks append a text record of each
 * call to a list and then build the query. Each test compares two things: the parsed query printed
 * relative to the default field body, and the recorded calls. The default operator is AND, so
 * every clause prints with a leading +.
 */
package com.ibm.es.nuvo.search.query.parser;

import static org.junit.Assert.assertEquals;

import com.ibm.es.nuvo.search.query.CompareOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;
import org.junit.Test;

/**
 * The query syntax, and what each part hands to the methods that a subclass overrides.
 */
public class QueryParserTest {

	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty list.
	 * Within a test the list is cleared by hand between parses.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * The instance initializer sets AND before any parse; body is the default field.
	 */
	private final QueryParser parser = new QueryParser("body", new WhitespaceAnalyzer(Version.LUCENE_30)) {
		{
			setDefaultOperator(Operator.AND);
		}

		@Override
		protected Query getFieldQuery(String field, String text, int start, int end, boolean attached) throws ParseException {
			calls.add(field + ":" + text + "@" + start + "-" + end + (attached ? " attached" : ""));
			return super.getFieldQuery(field, text, start, end, attached);
		}

		@Override
		protected Query getFieldQuery(String field, String text, int slop, int start, int end, boolean attached) throws ParseException {
			// For the phrase in title:"big car"~2, the recorded offsets 7-14 cover the text inside
			// the quotes. attached appears for terms written under an explicit field prefix.
			calls.add(field + ":\"" + text + "\"~" + slop + "@" + start + "-" + end + (attached ? " attached" : ""));
			return super.getFieldQuery(field, text, slop, start, end, attached);
		}

		@Override
		protected Query getParametricQuery(String field, CompareOperator comp, String value) {
			calls.add(field + " " + comp + " " + value);
			// Returns a plain TermQuery, so the printed query shows only field:value. The
			// comparison operator is visible only in the recorded calls.
			return new TermQuery(new Term(field, value));
		}

		@Override
		protected Query getOpaqueQuery(String schema, String value) {
			// The value is recorded after the parser has removed the quote escapes, so \' in the
			// query arrives as '.
			calls.add(schema + " '" + value + "'");
			return new TermQuery(new Term(schema, value));
		}
	};

	private String parse(String query) throws ParseException {
		// Printing relative to body leaves out that field's name, which is why terms such as word
		// and ca* appear bare.
		return parser.parse(query).toString("body");
	}

	@Test
	public void termsPhrasesWildcardsFuzzyAndRanges() throws ParseException {
		assertEquals("+title:\"big car\"~2 +((+a +b)^3.0) +ca* +c?r +car~0.8 +date:[a TO c] +date:{a TO *}",
				parse("title:\"big car\"~2 (a b)^3 ca* c?r car~0.8 date:[a TO c] date:{a TO *}"));
		// Only the first three calls are checked. The phrase, a and b reach the getFieldQuery
		// hooks; the wildcards, fuzzy term and ranges that follow are not checked.
		assertEquals("[title:\"big car\"~2@7-14 attached, body:a@19-20, body:b@21-22]", calls.subList(0, 3).toString());
		calls.clear();
		parse("title:(red car) bus");
		assertEquals("[title:red@7-10 attached, title:car@11-14 attached, body:bus@16-19]", calls.toString());
	}

	@Test
	public void parametricAndOpaqueQueries() throws ParseException {
		assertEquals("+price:10 +price:-3.5 +day:2012-01-01 +xmlxp:/doc[title=\"it's\"] +word",
				parse("price>=10 price<>-3.5 day<\"2012-01-01\" @xmlxp:'/doc[title=\"it\\'s\"]' word"));
		// The offsets count characters in the raw query string, escape backslashes included, so
		// word sits at 68-72.
		assertEquals("[price GREATER_OR_EQUAL 10, price NOT_EQUAL -3.5, day LESS 2012-01-01, xmlxp '/doc[title=\"it's\"]', body:word@68-72]",
				calls.toString());
	}
}
