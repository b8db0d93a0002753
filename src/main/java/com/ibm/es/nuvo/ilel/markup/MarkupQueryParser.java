/*
 * Turns a query string into a Lucene Query that may carry markup structure. Subclasses do the
 * actual parsing in internalParse, and parse decides how the resulting MarkupBooleanQuery is
 * returned. queryStringToSpanBooleanClauses converts a plain Lucene query string into
 * MarkupLeafQuery clauses that pair each query with an equivalent span query. Two Lucene parsers
 * are kept: the given one for content text, and one over an "_xmlvals"-prefixed field with an
 * AttributeAnalyzer for attribute values.
 */
package com.ibm.es.nuvo.ilel.markup;

import com.ibm.es.nuvo.ilel.markup.index.AttributeAnalyzer;
import com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery;
import com.ibm.es.nuvo.ilel.markup.query.MarkupLeafQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiPhraseQuery;
import com.ibm.es.nuvo.ilel.markup.search.spans.SpanMultiTermQuery;
import com.ibm.es.nuvo.ilel.markup.xmlpath.QueryParserException;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser.Operator;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.Version;

/**
 * Converts a Lucene query string to a Markup Query.
 * 
 * 
 */
public abstract class MarkupQueryParser implements QueryParser
{
	/**
	 * Content parser supplied by the caller; its field and default operator also drive
	 * getDefaultField and getDefaultOccur.
	 */
	private org.apache.lucene.queryParser.QueryParser queryParser;

	/**
	 * Parses attribute values against "_xmlvals" plus the content field name, e.g. content field
	 * "body" gives "_xmlvalsbody".
	 */
	private org.apache.lucene.queryParser.QueryParser attributeQueryParser;

	/**
	 * When true, parse pairs a markup query that has contains sub-nodes with its plain boolean
	 * form; set through setAddFreeTextQuery.
	 */
	private boolean addFreeTextQuery = true;

	/**
	 * Construct a MarkupQueryParser from the given Lucene Query Parser.
	 * 
	 * @param queryParser an instance of org.apache.lucene.queryParser.QueryParser
	 */
	public MarkupQueryParser (org.apache.lucene.queryParser.QueryParser queryParser)
	{
		this.queryParser = queryParser;
		// Multi-term queries from the content parser rewrite into a scoring BooleanQuery of their
		// matching terms. The attribute parser created next keeps its own default rewrite method.
		this.queryParser.setMultiTermRewriteMethod (MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
		this.attributeQueryParser = new org.apache.lucene.queryParser.QueryParser (Version.LUCENE_30,
				"_xmlvals" + queryParser.getField (), new AttributeAnalyzer (true));
	}

	@Override
	/**
	 * Parse a content query string. Note that queries that do not contain
	 * contains sub-queries at the top level will be wrapped in a non-markup
	 * top-level boolean query.
	 */
	public synchronized Query parse (String query) throws QueryParserException
	{
		MarkupBooleanQuery markupQuery = internalParse (query);
		// Without contains sub-nodes, the result is only the non-markup boolean form from
		// getBooleanQuery with SHOULD.
		if (!markupQuery.hasContainsSubNodes ())
		{
			return markupQuery.getBooleanQuery (false, Occur.SHOULD);
		}
		else
		{
			if (addFreeTextQuery)
			{
				// wrap in a non-markup boolean root and add in the
				// free-text query
				BooleanQuery result = new BooleanQuery ();
				// The markup query is required. The plain boolean form, when present, is an
				// optional SHOULD clause beside a MUST clause, so it only adds to the score.
				result.add (markupQuery, Occur.MUST);
				BooleanQuery booleanQuery = markupQuery.getBooleanQuery (false, Occur.MUST);
				if (booleanQuery != null)
				{
					result.add (booleanQuery, Occur.SHOULD);
				}
				return result;
			}
			else
			{
				return markupQuery;
			}
		}
	}

	/**
	 * All implementation specific parsing happens here
	 * 
	 * @param query
	 * @return
	 * @throws QueryParserException
	 */
	protected abstract MarkupBooleanQuery internalParse (String query) throws QueryParserException;

	/**
	 * @param queryString
	 * @param isAttribute - true if attribute query text
	 * @return
	 * @throws QueryParserException
	 * @throws ParseException 
	 */
	public BooleanClause[] queryStringToSpanBooleanClauses (String queryString, boolean isAttribute)
			throws QueryParserException, ParseException
	{
		Query query;
		// isAttribute picks the parser, so the same text is analysed with the attribute analyzer
		// or the content parser's analyzer.
		if (isAttribute)
			query = this.attributeQueryParser.parse (queryString);
		else
			query = this.queryParser.parse (queryString);

		BooleanClause[] result = null;

		// Each supported Lucene query kind is paired with an equivalent span query inside a
		// MarkupLeafQuery; a single query gives a one-element array.
		if (query instanceof TermQuery)
		{
			TermQuery termQuery = (TermQuery) query;
			result = getBooleanClause (isAttribute, query, new SpanTermQuery (termQuery.getTerm ()));

		}
		else if (query instanceof PhraseQuery)
		{
			PhraseQuery phraseQuery = (PhraseQuery) query;
			SpanNearQuery spanNearQuery = phraseQuery2SpanNearQuery (phraseQuery);
			result = getBooleanClause (isAttribute, query, spanNearQuery);

		}
		else if (query instanceof MultiTermQuery || query instanceof PrefixQuery || query instanceof TermRangeQuery)
		{
			SpanMultiTermQuery spanMultiTermQuery = null;
			// PrefixQuery and TermRangeQuery both extend MultiTermQuery in Lucene 3, so the cast
			// holds for all three kinds.
			spanMultiTermQuery = new SpanMultiTermQuery ((MultiTermQuery) query);
			result = getBooleanClause (isAttribute, query, spanMultiTermQuery);

		}
		else if (query instanceof MultiPhraseQuery)
		{
			SpanMultiPhraseQuery spanMultiPhraseQuery = null;
			spanMultiPhraseQuery = new SpanMultiPhraseQuery ((MultiPhraseQuery) query);
			result = getBooleanClause (isAttribute, query, spanMultiPhraseQuery);

		}
		else if (query instanceof BooleanQuery)
		{
			// A top-level boolean query is unpacked one level. Each clause becomes a
			// MarkupLeafQuery that keeps its own occur, and a nested boolean or any other kind
			// fails with QueryParserException.
			BooleanQuery bq = (BooleanQuery) query;
			BooleanClause[] clauses = bq.getClauses ();
			result = new BooleanClause[clauses.length];

			for (int i = 0; i < clauses.length; i++)
			{
				Query internQuery = clauses[i].getQuery ();
				SpanQuery spanQuery = null;
				if (internQuery instanceof TermQuery)
				{
					TermQuery termQuery = (TermQuery) internQuery;
					spanQuery = new SpanTermQuery (termQuery.getTerm ());
				}
				else if (internQuery instanceof PhraseQuery)
				{
					PhraseQuery phraseQuery = (PhraseQuery) internQuery;
					spanQuery = phraseQuery2SpanNearQuery (phraseQuery);
				}
				else if (internQuery instanceof MultiTermQuery || internQuery instanceof PrefixQuery || internQuery instanceof TermRangeQuery)
				{
					spanQuery = new SpanMultiTermQuery ((MultiTermQuery) internQuery);
				}
				else if (internQuery instanceof MultiPhraseQuery)
				{
					spanQuery = new SpanMultiPhraseQuery ((MultiPhraseQuery) internQuery);
				}
				else
				{
					throw new QueryParserException (
							"We matched in content a QueryTerm that is not a Word, a phrase - it was a "
									+ internQuery.getClass ().toString ());
				}
				result[i] = new BooleanClause (new MarkupLeafQuery (internQuery, spanQuery), clauses[i].getOccur ());
			}
		}
		else
		{
			throw new QueryParserException (
					"We matched in content a QueryTerm that is not a Word, a phrase - it was a "
							+ query.getClass ().toString ());
		}
		return result;
	}

	/**
	 * Helper method to return a boolean clause array
	 * @param isAttributeQuery
	 * @param query
	 * @param spanQuery
	 * @return
	 */
	private BooleanClause[] getBooleanClause (boolean isAttributeQuery, Query query, SpanQuery spanQuery)
	{
		BooleanClause[] result = new BooleanClause[1];
		// Attribute clauses are always required; content clauses follow the content parser's
		// default operator.
		Occur occur = isAttributeQuery ? Occur.MUST : getDefaultOccur ();
		result[0] = new BooleanClause (new MarkupLeafQuery (query, spanQuery), occur);
		return result;
	}

	/**
	 * Keeps the terms in order with the phrase slop and inOrder true, e.g. "a b"~2 becomes
	 * SpanNearQuery of [a, b] with slop 2.
	 */
	private SpanNearQuery phraseQuery2SpanNearQuery (PhraseQuery phraseQuery)
	{
		Term[] phraseQueryTerms = phraseQuery.getTerms ();
		SpanQuery[] terms = new SpanQuery[phraseQueryTerms.length];
		for (int termIterator = 0; termIterator < phraseQueryTerms.length; termIterator++)
		{
			terms[termIterator] = new SpanTermQuery (phraseQueryTerms[termIterator]);
		}
		return new SpanNearQuery (terms, phraseQuery.getSlop (), true);
	}

	public String getDefaultField ()
	{
		return this.queryParser.getField ();
	}

	public Occur getDefaultOccur ()
	{
		Operator defaultOperator = this.queryParser.getDefaultOperator ();
		// AND maps to MUST; OR maps to SHOULD.
		if (defaultOperator == Operator.AND)
		{
			return Occur.MUST;
		}
		else
		{
			return Occur.SHOULD;
		}
	}

	/**
	 * Affects only later parse calls whose markup query has contains sub-nodes.
	 */
	public void setAddFreeTextQuery (boolean addFreeTextQuery)
	{
		this.addFreeTextQuery = addFreeTextQuery;
	}
}
