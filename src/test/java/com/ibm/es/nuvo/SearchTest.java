/*
 * Starts one search server for the whole class, builds a collection of four plain text documents
 * with author and title metadata plus three XML documents, and then runs queries against it
 * through the client. Every test reads the static client and configuration, so startServerAndIndex
 * must finish before any test runs, and the server is closed only after all tests. The search
 * helper turns results into document id strings and sorts them, so most assertions compare sets of
 * matches rather than ranked order. The tests cover free text operators, sorting and paging, XML
 * path comparisons, summaries and highlights, estimates, and error messages.
 */
package com.ibm.es.nuvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecmts.client.api.Collection;
import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.HighlightIndexes;
import com.ibm.ecmts.client.api.HighlightResult;
import com.ibm.ecmts.client.api.IndexableDocument;
import com.ibm.ecmts.client.api.Query;
import com.ibm.ecmts.client.api.SearchResult;
import com.ibm.ecmts.client.api.SelectivityResult;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.common.Metadata;
import com.ibm.es.nuvo.testsupport.TestServer;
import com.ibm.es.nuvo.util.decimal.DecimalTermPositions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries through the client API (Query.execute and the other execute methods) against a started
 * server and an index it built from plain text documents with metadata and from XML documents.
 */
public class SearchTest
{
    /**
     * Set once by the setup method and shared by all tests.
     */
    private static TestServer server;
    private static TextSearchServer client;
    private static CollectionConfiguration configuration;

    @BeforeClass
    public static void startServerAndIndex() throws Exception
    {
        server = TestServer.create();
        // the values of XML elements that are dates are indexed too
        Path settings = server.getConfigDir().toPath().resolve("configuration.xml");
        // Only the exact empty element "<index/>" is replaced; a file without it is written back
        // unchanged.
        String content = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        Files.write(settings, content.replace("<index/>", "<index><enableXMLDateSearch>true</enableXMLDateSearch></index>")
            .getBytes(StandardCharsets.UTF_8));
        // The configuration is rewritten before launch so that the launched server runs with XML
        // date values indexed, which the date comparisons in
        // parametricComparisonsOnNumbersAndDates rely on.
        TestServer.Result launch = server.launch();
        // The launch result's text is the assertion message, so a failed start shows it.
        assertEquals(launch.toString(), 0, launch.exitCode);
        client = new TextSearchServer("localhost", server.getPort(), "en", server.getToken());

        File dir = new File(server.getInstallDir(), "collections/search");
        // Only the parent folder is created here; the collection folder itself is left to
        // createCollection.
        dir.getParentFile().mkdirs();
        configuration = new CollectionConfiguration(dir.getPath());
        configuration.setPhysicalPath(dir.getPath());
        client.createCollection(configuration);
        Collection collection = client.getIndexInstance(configuration);
        // Messages are ignored; the subscription only lasts until indexing is done.
        collection.subscribeToMessages(message -> { });
        // Each row holds the id, the text, the author and the title. The titles b, c, a, d give
        // the order used by the sort tests: d2, d0, d1.
        String[][] texts = {
            { "d0", "the quick brown fox jumps over the lazy dog", "Ann", "b" },
            { "d1", "a lazy brown dog sleeps all day", "Bob", "c" },
            { "d2", "quick thinking saves the day", "Cid", "a" },
            { "d3", "colour and color are spelled differently", "Dan", "d" } };
        List<IndexableDocument> documents = new ArrayList<IndexableDocument>();
        for (String[] text : texts)
        {
            IndexableDocument document = document(text[0]);
            document.setTextualData(text[1]);
            document.setMetadata(Arrays.asList(new Metadata("author", text[2]), new Metadata("title", text[3], true)));
            // A summary length of 20 is enough for the 19-character start "the quick brown fox"
            // that the summary test looks for.
            document.setSummaryLength(20);
            document.setHighlightingSupported(true);
            documents.add(document);
        }
        String[][] xml = {
            { "x0", "<doc type=\"fruit\"><price>5</price><date>2020-01-15</date><name>apple pie</name></doc>" },
            { "x1", "<doc type=\"grain\"><price>20</price><date>2021-06-01</date><name>banana bread</name></doc>" },
            { "x2", "<doc type=\"fruit\"><price>10</price><date>2019-03-03</date><name>cherry tart</name></doc>" } };
        for (String[] text : xml)
        {
            IndexableDocument document = document(text[0]);
            document.setXMLData(text[1]);
            documents.add(document);
        }
        collection.addOrReplaceDocuments(documents.toArray(new IndexableDocument[0]));
        // Waits at most 120 times 500 ms, about 60 seconds, and stops early once no documents are
        // pending.
        for (int i = 0; i < 120 && collection.areDocumentsPending(); i++)
        {
            Thread.sleep(500);
        }
        collection.cancelMessagingSubscription();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    private static IndexableDocument document(String id)
    {
        // Ids are stored as UTF-8 bytes, and ids() decodes them with the same charset, so each id
        // comes back unchanged.
        return new IndexableDocument(id.getBytes(StandardCharsets.UTF_8), "en");
    }

    private static List<String> ids(List<SearchResult> results)
    {
        List<String> ids = new ArrayList<String>();
        for (SearchResult result : results)
        {
            ids.add(new String(result.getDocId(), StandardCharsets.UTF_8));
        }
        return ids;
    }

    private static List<String> search(String text) throws Exception
    {
        List<String> ids = ids(client.getQueryInstance(configuration, "en", text).execute());
        // Sorting drops the server's ranking, so callers that check order use ids() directly.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void freeTextQueriesFindTheRightDocuments() throws Exception
    {
        assertEquals(Arrays.asList("d0", "d1"), search("brown"));
        assertEquals(Arrays.asList("d0"), search("quick AND lazy"));
        assertEquals(Arrays.asList("d0", "d2", "d3"), search("quick OR colour"));
        // d0 and d1 both contain brown, but d0 also contains fox, so only d1 is left; the minus
        // form on the next line gives the same result.
        assertEquals(Arrays.asList("d1"), search("brown NOT fox"));
        assertEquals(Arrays.asList("d1"), search("brown -fox"));
        assertEquals(Arrays.asList("d0"), search("\"lazy dog\""));
        // The phrase only matches words in the given order, so the reversed phrase finds nothing.
        assertEquals(Arrays.asList(), search("\"dog lazy\""));
        assertEquals(Arrays.asList("d0", "d2"), search("qu*"));
        assertEquals(Arrays.asList("d2"), search("sav?s"));
        assertEquals(Arrays.asList("d3"), search("colr~"));
        assertEquals(Arrays.asList("d1"), search("author:bob"));
        // The range takes titles a and b, which are d2 and d0.
        assertEquals(Arrays.asList("d0", "d2"), search("title:[a TO b]"));
    }

    @Test
    public void resultsAreSortedByScoreOrFieldAndPaged() throws Exception
    {
        Query query = client.getQueryInstance(configuration, "en", "quick OR colour");
        List<SearchResult> byScore = query.execute();
        assertEquals("d3", ids(byScore).get(0));
        // Three documents match, so indexes 0 and 2 are the highest and lowest scores.
        assertTrue(byScore.get(0).getScore() > byScore.get(2).getScore());

        query = client.getQueryInstance(configuration, "en", "brown OR day");
        query.setSortbyField("title", 10, 1);
        // By title the matches are d2 (a), d0 (b), d1 (c); the later calls on the same query
        // expect slices of that order: only the third, then the second and third.
        assertEquals(Arrays.asList("d2", "d0", "d1"), ids(query.execute()));
        query.setSortbyField("title", 2, 2);
        assertEquals(Arrays.asList("d1"), ids(query.execute()));
        query.setSortbyFieldWithResultRange("title", 1, 2);
        assertEquals(Arrays.asList("d0", "d1"), ids(query.execute()));
        query.setSortbyScore(2, 2);
        assertEquals(Arrays.asList("d0"), ids(query.execute()));
    }

    @Test
    public void parametricComparisonsOnNumbersAndDates() throws Exception
    {
        // The prices are 5, 20 and 10, so each comparison is traced against those three values.
        assertEquals(Arrays.asList("x2"), search("@xmlxp:'/doc[price = 10]'"));
        assertEquals(Arrays.asList("x0", "x1"), search("@xmlxp:'/doc[price != 10]'"));
        assertEquals(Arrays.asList("x0"), search("@xmlxp:'/doc[price < 10]'"));
        assertEquals(Arrays.asList("x0", "x2"), search("@xmlxp:'/doc[price <= 10]'"));
        assertEquals(Arrays.asList("x1"), search("@xmlxp:'/doc[price > 10]'"));
        assertEquals(Arrays.asList("x1", "x2"), search("@xmlxp:'/doc[price >= 10]'"));
        assertEquals(Arrays.asList("x0", "x1"), search("@xmlxp:'/doc[date > xs:date(\"2020-01-01\")]'"));
        assertEquals(Arrays.asList("x2"), search("@xmlxp:'/doc[date <= xs:date(\"2019-03-03\")]'"));
        // the numeric-field tool compares with the values the index holds
        Path index = Files.walk(new File(configuration.getId()).toPath()).filter(p -> p.endsWith("data/text")).findFirst().get();
        TestServer.Result greater = server.run(DecimalTermPositions.class.getName(), index.toString(), "_numvals", "<!--qibmts_tag_value_price-->", ">", "7");
        // The split keeps trailing empty parts because of -1, so the part count minus one is the
        // number of "doc " matches; prices 20 and 10 are above 7, giving 2.
        assertEquals(greater.output, 2, greater.output.split("doc ", -1).length - 1);
    }

    @Test
    public void xmlPathQueriesOnIndexedXml() throws Exception
    {
        assertEquals(Arrays.asList("x1"), search("@xmlxp:'/doc[name contains(\"bread\")]'"));
        assertEquals(Arrays.asList("x0", "x2"), search("@xmlxp:'/doc[@type = \"fruit\"]'"));
        assertEquals(Arrays.asList("x2"), search("@xmlxp:'/doc[@type = \"fruit\" and price > 7]'"));
        assertEquals(Arrays.asList(), search("@xmlxp:'/other[name contains(\"apple\")]'"));
        // both predicates of a step under "or" must hold
        assertEquals(Arrays.asList("x2"), search("@xmlxp:'/doc[price[. > 7][. < 15] or price > 100]'"));
    }

    @Test
    public void summariesHighlightsSelectivityAndEstimate() throws Exception
    {
        // with and without scores
        for (boolean scores : new boolean[] { true, false })
        {
            Query query = client.getQueryInstance(configuration, "en", "lazy");
            query.setScoreWanted(scores);
            query.setReturnSummary(true);
            query.setReturnHighlight(true);
            query.setSortbyField("title", 10, 1);
            List<SearchResult> results = query.execute();
            assertEquals(Arrays.asList("d0", "d1"), ids(results));
            assertTrue(results.get(0).getSummary(), results.get(0).getSummary().startsWith("the quick brown fox"));
            HighlightResult highlight = results.get(1).getHighlightObject();
            // The marked fragment wraps the term in bold tags, while the indexes point into the
            // unmarked text returned by getTextFragment.
            assertTrue(highlight.getHighlightedTextFragment(), highlight.getHighlightedTextFragment().contains("a <b>lazy</b> brown dog"));
            HighlightIndexes indexes = highlight.getHighlightingIndexes().get(0);
            assertEquals("lazy", highlight.getTextFragment().substring(indexes.getStart(), indexes.getEnd()));
        }

        Query query = client.getQueryInstance(configuration, "en", "brown OR day");
        SelectivityResult exact = query.executeEstimate(100);
        // brown is in d0 and d1 and day in d1 and d2, giving three distinct matches out of seven
        // documents: four text and three XML.
        assertEquals(3, exact.getEstimate());
        assertEquals(7, exact.getTotalDocs());
        SelectivityResult sampled = query.executeSelectivity();
        // The sampled estimate is only checked to lie within the collection size.
        assertTrue(sampled.getEstimate() >= 1 && sampled.getEstimate() <= 7);
        assertEquals(7, sampled.getTotalDocs());
    }

    @Test
    public void malformedQueriesComeBackAsErrors() throws Exception
    {
        // Each query is paired with a piece of text that its error message must contain.
        String[][] queries = {
            { "(brown", "P0036E" },
            { "AND", "Encountered" },
            { "@xmlxp:'/doc[price > \"ten\"]'", "X0033E" },
            { "price > 10", "S0032E" } };
        for (String[] query : queries)
        {
            try
            {
                client.getQueryInstance(configuration, "en", query[0]).execute();
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted query ends the test.
                fail(query[0] + " was accepted");
            }
            catch (GeneralClientException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains(query[1]));
            }
        }
        // A normal query after the errors checks that the server still answers.
        assertEquals(Arrays.asList("d0", "d1"), search("brown"));
    }
}
