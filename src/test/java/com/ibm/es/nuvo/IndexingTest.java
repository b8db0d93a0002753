/*
 * Starts one server for the class and a client that holds the token launch reads from ConfigTool's
 * output. Before launch, the text extractor files and two constructor plug-ins are put into the
 * server's install. Static helpers build collection configurations, documents, and PDF and ZIP
 * bytes, wait for pending documents, and search with retries, and BackupRestoreTest reuses launch,
 * collection, document, await and assertFound. The tests create, optimize and delete a collection,
 * index documents of several formats and check the messages, replace and remove documents, build
 * documents through a constructor plug-in, change settings remotely, and use synonyms and
 * stopwords. Each test uses its own collection name, so tests on the shared server keep their
 * documents apart.
 */
package com.ibm.es.nuvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecmts.client.api.Collection;
import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.IndexableDocument;
import com.ibm.ecmts.client.api.IndexingOutputMessage;
import com.ibm.ecmts.client.api.Query;
import com.ibm.ecmts.client.api.SynonymGroup;
import com.ibm.ecmts.client.api.SearchResult;
import com.ibm.ecmts.client.api.StatusResponse;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.Metadata;
import com.ibm.es.nuvo.common.ProcessedContentMetaData;
import com.ibm.es.nuvo.testsupport.SampleConstructor;
import com.ibm.es.nuvo.testsupport.TestServer;
import com.ibm.es.nuvo.util.ConfigTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Collections and indexing through the client API against a started server whose text
 * extractor is the stand-in of stubs/ (textextractor).
 */
public class IndexingTest
{
    private static TestServer server;
    private static TextSearchServer client;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.createWithoutToken();
        // The extractor files and configuration edits must be in place before launch, so that the
        // started server reads them.
        installTextExtractor(server);
        client = new TextSearchServer("localhost", server.getPort(), "en", launch(server));
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    /**
     * Makes the API token with ConfigTool and starts the server (Launcher with the arguments).
     *
     * @return the token
     */
    static String launch(TestServer server, String... launcherArguments) throws Exception
    {
        // Runs ConfigTool on configuration.xml with --genToken and a seed, and its printed output
        // is then scanned for the token.
        TestServer.Result genToken = server.run(ConfigTool.class.getName(),
            new File(server.getConfigDir(), "configuration.xml").getPath(), "--genToken", "a seed");
        // \R matches any line break sequence, so the output splits the same way on every platform.
        String[] lines = genToken.output.split("\\R");
        String token = null;
        // The token is the trimmed line after a line containing authtoken, and the last such match
        // wins. The bound i + 1 < lines.length keeps lines[i + 1] inside the array, and null is
        // returned when no line matches.
        for (int i = 0; i + 1 < lines.length; i++)
        {
            if (lines[i].contains("authtoken"))
            {
                token = lines[i + 1].trim();
            }
        }
        TestServer.Result launch = server.launch(launcherArguments);
        // The launcher must exit with 0, and its Result text becomes the assertion message on
        // failure.
        assertEquals(launch.toString(), 0, launch.exitCode);
        return token;
    }

    /**
     * Puts the text extractor stand-in into the install and turns the extractor on; registers the
     * sample constructor in the plug-ins folder.
     */
    static void installTextExtractor(TestServer server) throws Exception
    {
        Path dir = Files.createDirectories(server.getInstallDir().toPath().resolve("textextractor"));
        for (String name : new String[] { "textExtractor", "TextExtractor.java", "searchexport.cfg", "htmlexport.cfg" })
        {
            // Each file comes from /textextractor on the test classpath. Files.copy without a
            // replace option throws if the target exists, so this runs once per install.
            try (InputStream in = IndexingTest.class.getResourceAsStream("/textextractor/" + name))
            {
                Files.copy(in, dir.resolve(name));
            }
        }
        // Files.copy from a stream creates the file with default permissions, so the executable
        // bit is set here.
        dir.resolve("textExtractor").toFile().setExecutable(true);
        Path plugins = Files.createDirectories(server.getInstallDir().toPath().resolve("plugins"));
        // Two constructors share SampleConstructor: sample has the plain custom config shore, and
        // prefixed has a namespaced element. The constructor test reads both back.
        Files.write(plugins.resolve("sample.xml"), ("<constructors><constructor><name>sample</name><class>" + SampleConstructor.class.getName()
            + "</class><customConfig>shore</customConfig></constructor><constructor><name>prefixed</name><class>" + SampleConstructor.class.getName()
            + "</class><customConfig><x:bird xmlns:x=\"urn:b\">heron</x:bird></customConfig></constructor></constructors>").getBytes(StandardCharsets.UTF_8));
        Path configuration = server.getConfigDir().toPath().resolve("configuration.xml");
        String content = new String(Files.readAllBytes(configuration), StandardCharsets.UTF_8);
        // String.replace inserts the settings after every <server> tag. They turn the extractor on
        // with a pool of one and point pluginsPath at the folder made above.
        Files.write(configuration, content.replace("<server>", "<server><stellentEnabled>true</stellentEnabled><stellentPath>" + dir
            + "</stellentPath><textExtractorInitPoolSize>1</textExtractorInitPoolSize><textExtractorMaxPoolSize>1</textExtractorMaxPoolSize><stellentVersion>1.0.0</stellentVersion><pluginsPath>" + plugins + "</pluginsPath>")
            .getBytes(StandardCharsets.UTF_8));
    }

    static CollectionConfiguration collection(TestServer server, String name)
    {
        File dir = new File(server.getInstallDir(), "collections/" + name);
        // Only the parent folder collections is created, and the collection folder itself is left
        // to createCollection.
        dir.getParentFile().mkdirs();
        return new CollectionConfiguration(dir.getPath());
    }

    static List<String> search(TextSearchServer client, CollectionConfiguration configuration, String query) throws Exception
    {
        List<String> ids = new ArrayList<String>();
        for (SearchResult result : client.getQueryInstance(configuration, "en", query).execute())
        {
            ids.add(new String(result.getDocId(), StandardCharsets.UTF_8));
        }
        // Ids are decoded as UTF-8 and sorted, so callers of assertFound must list the expected
        // ids in sorted order, as html before text.
        Collections.sort(ids);
        return ids;
    }

    /**
     * Asserts that the query finds the documents, once the index shows the last changes.
     */
    static void assertFound(TextSearchServer client, CollectionConfiguration configuration, String query, String... ids) throws Exception
    {
        List<String> found = search(client, configuration, query);
        // Retries up to 60 times, 500 ms apart (about 30 s), while the result differs. The final
        // assertEquals reports the query and the last result, and passing no ids asserts that
        // nothing is found.
        for (int i = 0; i < 60 && !found.equals(Arrays.asList(ids)); i++)
        {
            Thread.sleep(500);
            found = search(client, configuration, query);
        }
        assertEquals(query, Arrays.asList(ids), found);
    }

    static IndexableDocument document(String id)
    {
        return new IndexableDocument(id.getBytes(StandardCharsets.UTF_8), "en");
    }

    static void await(Collection collection) throws Exception
    {
        // Polls up to 120 times, 500 ms apart (about a minute), then fails if documents are still
        // pending.
        for (int i = 0; i < 120 && collection.areDocumentsPending(); i++)
        {
            Thread.sleep(500);
        }
        assertFalse(collection.areDocumentsPending());
    }

    @Test
    public void collectionIsCreatedInspectedOptimizedAndDeleted() throws Exception
    {
        CollectionConfiguration configuration = collection(server, "life");
        client.createCollection(configuration);
        assertTrue(client.getServerInspection().collectionExists(configuration));
        // A new collection holds no documents.
        assertEquals(0, client.getServerInspection().getStructuredCollectionStatus(configuration).getNumberOfDocs());
        client.optimizeCollection(configuration);
        StatusResponse.Status optimization = client.optimizeCollectionStatus(configuration).getStatusCode();
        // Optimization is polled while WORKING, for up to about 30 s, and must end DONE.
        for (int i = 0; i < 60 && optimization == StatusResponse.Status.WORKING; i++)
        {
            Thread.sleep(500);
            optimization = client.optimizeCollectionStatus(configuration).getStatusCode();
        }
        assertEquals(StatusResponse.Status.DONE, optimization);
        client.deleteCollection(configuration);
        assertFalse(client.getServerInspection().collectionExists(configuration));
    }

    @Test
    public void documentsOfEachFormatAreIndexedFoundReplacedAndRemoved() throws Exception
    {
        CollectionConfiguration configuration = collection(server, "formats");
        client.createCollection(configuration);
        Collection collection = client.getIndexInstance(configuration);
        // The handler may be called from another thread, hence the synchronized list.
        final List<IndexingOutputMessage> messages = Collections.synchronizedList(new ArrayList<IndexingOutputMessage>());
        collection.subscribeToMessages(messages::add, IMessage.MessageType.INFO);

        IndexableDocument text = document("text");
        text.setTextualData("A plain text about giraffes.");
        // The author metadata lets the query author:lee find this document below.
        text.setMetadata(Arrays.asList(new Metadata("author", "Ann Lee")));
        IndexableDocument html = document("html");
        // The script body hidden() must not be indexed, and the hidden query below expects no
        // hits.
        html.setBinaryData("<html><head><title>Zebras</title></head><body><p>Zebras and giraffes graze.</p><script>hidden()</script></body></html>"
            .getBytes(StandardCharsets.UTF_8), "text/html", "html");
        IndexableDocument xml = document("xml");
        xml.setXMLData("<animals><animal>elephant</animal></animals>");
        IndexableDocument pdf = document("pdf");
        pdf.setBinaryData(pdf("Penguins swim"), "application/pdf", "pdf");
        IndexableDocument zip = document("zip");
        zip.setBinaryData(zip("a.txt", "Koalas sleep", "b.txt", "Wombats dig", "c.html", "<html><body><p>Quokkas smile</p></body></html>"),
            "application/zip", "zip");
        // Builds about 20000 filler words, so the text spans many chunks of the 8192 size set
        // below. narwhal comes last, so finding it shows that the final chunk was indexed.
        StringBuilder large = new StringBuilder("Octopus ");
        for (int i = 0; i < 20000; i++)
        {
            large.append("filler").append(i % 100).append(' ');
        }
        IndexableDocument chunked = document("large");
        chunked.setTextualData(large.append("narwhal").toString());
        chunked.setDataChunkSize(8192);
        IndexableDocument binary = document("image");
        binary.setBinaryData(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0 }, "image/png", "png");
        collection.addOrReplaceDocuments(new IndexableDocument[] { text, html, xml, pdf, zip, chunked, binary });
        await(collection);

        assertFound(client, configuration, "giraffes", "html", "text");
        assertFound(client, configuration, "zebras", "html");
        assertFound(client, configuration, "hidden");
        assertFound(client, configuration, "elephant", "xml");
        assertFound(client, configuration, "penguins", "pdf");
        assertFound(client, configuration, "wombats", "zip");
        assertFound(client, configuration, "quokkas", "zip");
        assertFound(client, configuration, "narwhal", "large");
        assertFound(client, configuration, "author:lee", "text");
        // one message for each document: indexed, or not (the PNG, which only the text extractor would read)
        for (int i = 0; i < 40 && messages.size() < 7; i++)
        {
            // Waits up to 20 s for seven messages, one for each document added. It goes on even
            // with fewer, and the set check below then fails.
            Thread.sleep(500);
        }
        TreeSet<String> messageIds = new TreeSet<String>();
        // Iterates a copy, since the synchronized list can still grow while it is being read.
        for (IndexingOutputMessage message : new ArrayList<IndexingOutputMessage>(messages))
        {
            // the server sends no message above the level subscribed to
            assertTrue(message.toString(), IndexingOutputMessage.getMessageTypeLevel(message.getMessageType())
                <= IndexingOutputMessage.getMessageTypeLevel(IMessage.MessageType.INFO));
            if (message.getDocId() != null)
            {
                // Doc ids in messages are Base64-encoded. Each is decoded and paired with its
                // message id, and the TreeSet sorts the pairs and drops duplicates.
                messageIds.add(new String(Base64.getDecoder().decode(message.getDocId()), StandardCharsets.UTF_8) + " " + message.getMsgId());
            }
        }
        // Six documents report IQQI0058I and the image reports IQQP0008W.
        assertEquals(new TreeSet<String>(Arrays.asList("html IQQI0058I", "image IQQP0008W", "large IQQI0058I", "pdf IQQI0058I",
            "text IQQI0058I", "xml IQQI0058I", "zip IQQI0058I")), messageIds);

        // Adding a document with an existing id replaces it, so giraffes now finds only html and
        // lions finds text.
        IndexableDocument replacement = document("text");
        replacement.setTextualData("A plain text about lions.");
        collection.addOrReplaceDocuments(new IndexableDocument[] { replacement });
        await(collection);
        assertFound(client, configuration, "giraffes", "html");
        assertFound(client, configuration, "lions", "text");

        collection.removeDocuments(new ArrayList<byte[]>(Arrays.asList("xml".getBytes(StandardCharsets.UTF_8))));
        // One document is removed by id and another by query. koalas still finds zip, which shows
        // that only the two targets went.
        collection.deleteDocumentsByQuery(client.getQueryInstance(configuration, "en", "penguins"));
        await(collection);
        assertFound(client, configuration, "elephant");
        assertFound(client, configuration, "penguins");
        assertFound(client, configuration, "koalas", "zip");
    }

    @Test
    public void contentMetaDataOfAPartStartsWithNoMessages()
    {
        // A part's metadata starts with an empty message list.
        assertTrue(new ProcessedContentMetaData("a.txt", 0, 12).getMessages(Locale.ENGLISH).isEmpty());
    }

    @Test
    public void constructorPlugInBuildsDocumentsWithItsConfiguration() throws Exception
    {
        CollectionConfiguration configuration = collection(server, "constructed");
        client.createCollection(configuration);
        // The constructor list must include sample, from the plug-ins file written by
        // installTextExtractor.
        assertTrue(client.getServerInspection().getConstructorsListElements().toString(), 
            client.getServerInspection().getConstructorsListElements().toString().contains("sample"));
        // an unnamed custom configuration of the plug-in's XML
        assertEquals("shore", client.getServerInspection().getConstructorCustomConfig("sample"));
        // inner markup keeps matching start and end tags
        assertEquals("<bird xmlns:x=\"urn:b\">heron</bird>", client.getServerInspection().getConstructorCustomConfig("prefixed"));
        Collection collection = client.getIndexInstance(configuration);
        collection.subscribeToMessages(message -> { }, IMessage.MessageType.ERROR);
        // Sets this collection's configuration for the sample constructor to Heron. The built
        // document is then found by heron, though its data holds only wading bird.
        collection.setConstructorConfiguration("sample", "Heron".getBytes(StandardCharsets.UTF_8));
        IndexableDocument constructed = document("built");
        constructed.setConstructorName("sample");
        constructed.setConstructedDocumentData("wading bird".getBytes(StandardCharsets.UTF_8));
        collection.addOrReplaceDocuments(new IndexableDocument[] { constructed });
        await(collection);
        assertFound(client, configuration, "heron", "built");
        assertFound(client, configuration, "wading", "built");
    }

    @Test
    public void settingsChangeRemotely() throws Exception
    {
        CollectionConfiguration configuration = collection(server, "settings");
        client.createCollection(configuration);
        // Each change goes through the client to the server and is read back with a fresh getter
        // call.
        client.configuration().system().setMaxQueryCharacterLength(4321);
        assertEquals(Integer.valueOf(4321), client.configuration().system().getMaxQueryCharacterLength());
        client.configuration().collection(configuration).setQueryTimeout(77);
        assertEquals(Integer.valueOf(77), client.configuration().collection(configuration).getQueryTimeout());
    }

    @Test
    public void synonymsWidenASearchAndStopwordsAreListed() throws Exception
    {
        CollectionConfiguration configuration = collection(server, "words");
        client.createCollection(configuration);
        Collection collection = client.getIndexInstance(configuration);
        collection.subscribeToMessages(message -> { }, IMessage.MessageType.ERROR);
        IndexableDocument car = document("car");
        car.setTextualData("An automobile stands in the garage.");
        collection.addOrReplaceDocuments(new IndexableDocument[] { car });
        await(collection);
        assertFound(client, configuration, "automobile", "car");

        SynonymGroup group = new SynonymGroup();
        group.addAll(Arrays.asList("vehicle", "automobile"));
        client.configuration().importSynonyms(configuration, Arrays.asList(group), true);
        List<SynonymGroup> synonyms = client.configuration().getSynonyms(configuration);
        assertEquals(1, synonyms.size());
        assertEquals(new TreeSet<String>(group), new TreeSet<String>(synonyms.get(0)));
        Query query = client.getQueryInstance(configuration, "en", "vehicle");
        // Without synonyms the query vehicle finds nothing, since the document only says
        // automobile. With setUseSynonym it finds one hit.
        assertTrue(query.execute().isEmpty());
        query.setUseSynonym(true);
        assertEquals(1, query.execute().size());
        // a negated word keeps its negation, with its synonyms, after an earlier run of words
        query = client.getQueryInstance(configuration, "en", "\"automobile stands\" garage -vehicle");
        // The phrase and garage match, and the document lacks vehicle, so there is one hit. With
        // synonyms on, -vehicle also excludes automobile, so there are none.
        assertEquals(1, query.execute().size());
        query.setUseSynonym(true);
        assertTrue(query.execute().isEmpty());
        client.configuration().removeSynonyms(configuration);
        assertTrue(client.configuration().getSynonyms(configuration).isEmpty());
        SynonymGroup company = new SynonymGroup();
        company.addAll(Arrays.asList("AT&T", "telco"));
        // Language-level synonyms for en are set and removed apart from the collection ones. AT&T
        // must come back unchanged through the round trip.
        client.configuration().importSynonyms("en", Arrays.asList(company), true);
        assertEquals(new TreeSet<String>(company), new TreeSet<String>(client.configuration().getSynonyms("en").get(0)));
        client.configuration().removeSynonyms("en");

        client.configuration().importStopwords("en", Arrays.asList("garage", "the"));
        assertEquals(new TreeSet<String>(Arrays.asList("garage", "the")), new TreeSet<String>(client.configuration().getStopwords("en")));
        // A second import replaces the list rather than adding to it, so only the is left.
        client.configuration().importStopwords("en", Arrays.asList("the"));
        assertEquals(Arrays.asList("the"), client.configuration().getStopwords("en"));
    }

    static byte[] pdf(String text) throws Exception
    {
        try (PDDocument document = new PDDocument())
        {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                content.beginText();
                // One line of Helvetica text is placed 72 and 700 points from the page's lower
                // left corner, so the PDF carries text that can be extracted.
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Saves while the document is still open, inside the try-with-resources block.
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Takes pairs of entry name and text. An odd count fails on the last name with
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] zip(String... namesAndTexts) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            for (int i = 0; i < namesAndTexts.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are read only after the ZipOutputStream has closed, since closing writes the
        // zip's central directory.
        return out.toByteArray();
    }
}
