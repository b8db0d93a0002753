/*
 * Builds a fresh in-memory Lucene index on each call from token strings and returns the sorted
 * numbers of the documents a span query matches. Document numbers follow the order of the strings,
 * starting at 0. The tests check that SpanMultiPhraseQuery keeps a MultiPhraseQuery's exact
 * position offsets and its several terms per position, and that SpanMultiTermQuery turns wildcard,
 * fuzzy and prefix queries into span queries.
 */
package com.ibm.es.nuvo.ilel.markup.search.spans;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

/**
 * Phrases with holes and with several terms at one position, and multi-term queries, as span queries
 * on a small index.
 */
public class SpanMultiPhraseQueryTest {

	/** Documents of space-separated tokens; "a|b" puts b at the same position as a. */
	private static List<Integer> search(MultiPhraseQuery phrase, String... docs) throws Exception {
		return search(new SpanMultiPhraseQuery(phrase), docs);
	}

	private static List<Integer> search(SpanQuery query, String... docs) throws Exception {
		RAMDirectory dir = new RAMDirectory();
		// No analyzer is given because each field supplies its own TokenStream.
		IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_30, null));
		for (String text : docs) {
			Document doc = new Document();
			doc.add(new Field("f", new Tokens(text)));
			writer.addDocument(doc);
		}
		writer.close();
		IndexSearcher searcher = new IndexSearcher(dir);
		List<Integer> found = new ArrayList<Integer>();
		// Only the top 10 hits are collected; every test indexes at most four documents.
		for (ScoreDoc hit : searcher.search(query, 10).scoreDocs) {
			found.add(hit.doc);
		}
		// Sorting makes the result independent of score order.
		Collections.sort(found);
		searcher.close();
		return found;
	}

	private static Term[] t(String... texts) {
		Term[] terms = new Term[texts.length];
		for (int i = 0; i < texts.length; i++) {
			terms[i] = new Term("f", texts[i]);
		}
		return terms;
	}

	@Test
	public void gapsBetweenPositionsMustBeExact() throws Exception {
		MultiPhraseQuery phrase = new MultiPhraseQuery();
		phrase.add(t("red"), 0);
		phrase.add(t("car", "bus"), 2);
		phrase.add(t("stops"), 5);
		// Offsets 0, 2 and 5 must hold exactly: doc 0 has red at 0, car at 2 and stops at 5; doc 3
		// has red at 1, bus at 3 and stops at 6; doc 1 has car one step too early, and doc 2 has
		// stops at offset 4.
		assertEquals(Arrays.asList(0, 3),
				search(phrase, "red big car x y stops", "red car x x stops", "red big car x stops", "red red big bus a b stops red"));
	}

	@Test
	public void termsAtOnePositionMustAllMatchThere() throws Exception {
		MultiPhraseQuery phrase = new MultiPhraseQuery();
		phrase.add(t("running"), 0);
		phrase.add(t("run"), 0);
		phrase.add(t("fast"), 1);
		// Doc 1 stacks running and run at position 1 with fast at 2, and doc 2 does the same at 2
		// and 3; doc 0 has them apart, and doc 3 has slow between them.
		assertEquals(Arrays.asList(1, 2),
				search(phrase, "running fast run", "x running|run fast", "run running running|run fast", "running|run slow fast"));
	}

	@Test
	public void wildcardAndFuzzyTermsJoinASpanNearQuery() throws Exception {
		SpanQuery[] clauses = { new SpanMultiTermQuery(new WildcardQuery(new Term("f", "r?d"))),
				new SpanMultiTermQuery(new FuzzyQuery(new Term("f", "car"))) };
		// With slop 0 and in order, doc 1 matches through rod for r?d and cat as a fuzzy match for
		// car; doc 2 has a gap and doc 3 has the wrong order.
		assertEquals(Arrays.asList(0, 1),
				search(new SpanNearQuery(clauses, 0, true), "red car", "big rod cat", "red x car", "car red"));
	}

	@Test
	public void prefixSpanQueryIsSearchedOnItsOwn() throws Exception {
		assertEquals(Arrays.asList(0, 1),
				search(new SpanMultiTermQuery(new PrefixQuery(new Term("f", "re"))), "red car", "big rod|ref cat", "car"));
	}

	private static final class Tokens extends TokenStream {
		private final String[] tokens;
		private int next;
		private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
		private final PositionIncrementAttribute increment = addAttribute(PositionIncrementAttribute.class);

		Tokens(String text) {
			// A space is put before each "|", so "a|b" splits into "a" and "|b".
			tokens = text.replace("|", " |").split(" ");
		}

		@Override
		public boolean incrementToken() {
			if (next == tokens.length) {
				return false;
			}
			String token = tokens[next++];
			clearAttributes();
			// A token marked with "|" gets increment 0, so it shares the previous token's
			// position.
			increment.setPositionIncrement(token.startsWith("|") ? 0 : 1);
			term.setEmpty().append(token.replace("|", ""));
			return true;
		}
	}
}
