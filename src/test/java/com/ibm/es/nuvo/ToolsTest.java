/*
 * Starts one test server shared by every test, gives it a secure port next to its plain one, and
 * creates the collection tools_0 holding two indexed documents. Each test then runs a command-line
 * tool as a separate java process against that server or its configuration directory, and checks
 * the exit code and printed text. Tools are launched through TestServer.run via run, or through
 * runWithInput when a tool reads standard input. The static fields are set once in startServer and
 * read by every test, so each test relies on the documents "first" and "second" being in tools_0.
 */
package com.ibm.es.nuvo;

import static com.ibm.es.nuvo.IndexingTest.assertFound;
import static com.ibm.es.nuvo.IndexingTest.await;
import static com.ibm.es.nuvo.IndexingTest.document;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ecmts.client.api.Collection;
import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.IndexableDocument;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.internalClient.InternalTextSearchServerUtils;
import com.ibm.ecmts.client.util.SearchCollection;
import com.ibm.ecmts.client.util.SearchMultiCollection;
import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.checkindex.CheckIndex;
import com.ibm.es.nuvo.configuration.tool.AdministrationTool;
import com.ibm.es.nuvo.configuration.tool.StopwordTool;
import com.ibm.es.nuvo.configuration.tool.SynonymTool;
import com.ibm.es.nuvo.dumpindex.DumpIndex;
import com.ibm.es.nuvo.ilel.markup.xmlpath.XMLPathQueryParser;
import com.ibm.es.nuvo.parser.binary.BinaryRecognizer;
import com.ibm.es.nuvo.synonym.index.SynonymIndexSearcher;
import com.ibm.es.nuvo.testsupport.TestServer;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line tools, each run from its main in a JVM of its own, as its users run it.
 */
public class ToolsTest
{
    /**
     * Shared by all tests; created in startServer and closed in stopServer.
     */
    private static TestServer server;
    private static TextSearchServer client;
    /**
     * Token returned by IndexingTest.launch; the client uses it, and the search tools receive it
     * as an argument.
     */
    private static String token;
    private static CollectionConfiguration configuration;
    /**
     * Path of the server's configuration directory, passed to most tools as -configPath or as
     * their first argument.
     */
    private static String config;
    /**
     * Chosen before launch and written into configuration.xml; later used to reach the server
     * through its secure listener.
     */
    private static int securePort;

    /**
     * The server listens on its plain port and on a secure port, with a key store made here.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.createWithoutToken();
        String keyStore = new File(server.getInstallDir(), "server.p12").getPath();
        // Runs the JDK's keytool to create a PKCS12 key store with one RSA key pair for
        // CN=localhost; inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keyStore, "-storepass",
            "changeit").inheritIO().start();
        // A nonzero exit means there is no key store, and the server's secure listener would have
        // nothing to use.
        assertEquals(0, keytool.waitFor());
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0))
        {
            securePort = socket.getLocalPort();
        }
        Path settings = server.getConfigDir().toPath().resolve("configuration.xml");
        // Adds a securePort element after each closing port tag, before the server reads the file
        // at launch.
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
            .replace("</port>", "</port><securePort>" + securePort + "</securePort>").getBytes(StandardCharsets.UTF_8));
        // The key store properties go to the server's JVM, so its secure listener uses the key
        // store made above.
        token = IndexingTest.launch(server, "-Djavax.net.ssl.keyStore=" + keyStore, "-Djavax.net.ssl.keyStorePassword=changeit",
            "-Djavax.net.ssl.keyStoreType=PKCS12");
        client = new TextSearchServer("localhost", server.getPort(), "en", token);
        config = server.getConfigDir().getPath();
        // named as SearchMultiCollection names the collections of a plan line: <name>_<number>
        configuration = IndexingTest.collection(server, "tools_0");
        client.createCollection(configuration);
        Collection collection = client.getIndexInstance(configuration);
        collection.subscribeToMessages(message -> { }, IMessage.MessageType.ERROR);
        IndexableDocument first = document("first");
        first.setTextualData("The quick brown fox jumps over the lazy dog.");
        IndexableDocument second = document("second");
        second.setTextualData("A quick car passes the sleeping cat.");
        collection.addOrReplaceDocuments(new IndexableDocument[] { first, second });
        // assertFound below expects both documents to be searchable, so the indexing is waited on
        // first.
        await(collection);
        // Both documents contain "quick", and searchAndIndexToolsReadTheCollection expects the
        // same two hits.
        assertFound(client, configuration, "quick", "first", "second");
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    /**
     * Runs the tool's main class through TestServer.run, whose result carries the exit code and
     * the output text checked by assertOutput.
     */
    private static TestServer.Result run(Class<?> tool, String... args) throws Exception
    {
        return server.run(tool.getName(), args);
    }

    /**
     * Runs a tool with the given standard input, otherwise as TestServer.run does.
     */
    private static String runWithInput(String input, Class<?> tool, String... args) throws Exception
    {
        // Standard input comes from a temporary file under the install directory holding the UTF-8
        // bytes of input, so the tool sees end of input after the last line.
        Path in = Files.write(Files.createTempFile(server.getInstallDir().toPath(), "input", ".txt"), input.getBytes(StandardCharsets.UTF_8));
        // Builds "java -cp <test class path> <tool class>" followed by args, so the tool runs in a
        // new JVM with the same classes as the test.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), tool.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so the returned text holds both streams.
        Process process = new ProcessBuilder(command).redirectInput(in.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot stall on a full pipe; the exit
        // code is not checked, only the text is returned.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static void assertOutput(TestServer.Result result, int exitCode, String... texts)
    {
        // The whole result is the failure message, so a failing assertion shows the tool's full
        // output.
        assertEquals(result.toString(), exitCode, result.exitCode);
        for (String text : texts)
        {
            // Each expected text is a plain substring match anywhere in the output.
            assertTrue(result.toString(), result.output.contains(text));
        }
    }

    @Test
    public void administrationToolAnswersEachCommand() throws Exception
    {
        // A second collection is made so that the delete command at the end removes it without
        // touching tools_0.
        CollectionConfiguration doomed = IndexingTest.collection(server, "doomed");
        client.createCollection(doomed);
        // The collection id is used as a file path: its last element is passed as the collection
        // name and its parent as the collection path.
        File dir = new File(doomed.getId());
        String[] collection = { "-collectionName", dir.getName(), "-collectionPath", dir.getParent() };
        // status is given only the collection path and must list tools_0's id, which is expected
        // to live under the same parent directory.
        assertOutput(run(AdministrationTool.class, "status", "-configPath", config, "-collectionPath", dir.getParent()), 0,
            configuration.getId(), "Documents");
        assertOutput(run(AdministrationTool.class, "version", "-configPath", config), 0, "1.0.0.0");
        assertOutput(run(AdministrationTool.class, "supportedClientVersions", "-configPath", config), 0, "[1.0.0.0]");
        assertOutput(run(AdministrationTool.class, "serverStatus", "-configPath", config), 0, "serverStatus_");
        assertOutput(run(AdministrationTool.class, "optimizeIndex", "-configPath", config, collection[0], collection[1], collection[2], collection[3]), 0);
        assertOutput(run(AdministrationTool.class, "optimizeIndexStatus", "-configPath", config, collection[0], collection[1], collection[2],
            collection[3]), 0, "IQQI0053I");
        assertOutput(run(AdministrationTool.class, "logLevel", "-configPath", config, "-trace", "FINE"), 0);
        assertOutput(run(AdministrationTool.class, "printLogLevel", "-configPath", config), 0, "IQQR0040I", "FINE");
        assertOutput(run(AdministrationTool.class, "setTraceFlags", "-configPath", config, "-trace", "com.ibm.es.nuvo.search,FINEST"), 0);
        assertOutput(run(AdministrationTool.class, "configureTrace", "-configPath", config, "-trace", "on"), 0);
        assertOutput(run(AdministrationTool.class, "printTrace", "-configPath", config), 0, "IQQR0038I");
        // The tool is expected to report a failed heap dump and still exit with 0.
        assertOutput(run(AdministrationTool.class, "getHeapDump", "-configPath", config), 0, "HeapDump generation failed");
        assertOutput(run(AdministrationTool.class, "help", "-configPath", config), 0, "Usage");
        // An unknown command must exit with 3 and print the usage; a command without -configPath
        // must exit with 9.
        assertOutput(run(AdministrationTool.class, "nonsense", "-configPath", config), 3, "IQQD0029E", "Usage");
        assertOutput(run(AdministrationTool.class, "status"), 9, "IQQD0030E");
        assertOutput(run(AdministrationTool.class, "delete", "-configPath", config, collection[0], collection[1], collection[2], collection[3]), 0);
        // Checked through the client, so the tool's deletion must be visible to the running
        // server.
        assertFalse(client.getServerInspection().collectionExists(doomed));
    }

    /**
     * A configuration without a plain port sends the tools to the secure port; the client API's
     * plain connection on the secure port falls back to a secure one.
     */
    @Test
    public void toolsAndClientsReachTheSecurePort() throws Exception
    {
        // The configuration directory is copied to secureconfig, skipping .lock files, so the
        // running server's own configuration stays unchanged.
        Path secureConfig = server.getInstallDir().toPath().resolve("secureconfig");
        try (Stream<Path> files = Files.walk(server.getConfigDir().toPath()))
        {
            // Files.walk yields the start directory first, which relativizes to an empty path and
            // so creates secureconfig itself; each directory comes before the files inside it.
            for (Path file : (Iterable<Path>) files::iterator)
            {
                Path target = secureConfig.resolve(server.getConfigDir().toPath().relativize(file).toString());
                if (Files.isDirectory(file))
                {
                    Files.createDirectories(target);
                }
                else if (!file.getFileName().toString().endsWith(".lock"))
                {
                    Files.copy(file, target);
                }
            }
        }
        Path settings = secureConfig.resolve("configuration.xml");
        // In the copy only, the plain port becomes 0, which the tools must treat as having no
        // plain port.
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
            .replace("<port>" + server.getPort() + "</port>", "<port>0</port>").getBytes(StandardCharsets.UTF_8));
        assertOutput(run(AdministrationTool.class, "status", "-configPath", secureConfig.toString(), "-collectionPath",
            new File(configuration.getId()).getParent()), 0, configuration.getId(), "Documents");
        // Asks for a client on the secure port; the assertion requires the secure subclass to come
        // back.
        TextSearchServer secure = InternalTextSearchServerUtils.getTextSearchServer("localhost", securePort, "en", token);
        assertTrue(secure instanceof SecureTextSearchServer);
        assertTrue(secure.getServerInspection().collectionExists(configuration));
    }

    @Test
    public void searchAndIndexToolsReadTheCollection() throws Exception
    {
        String port = String.valueOf(server.getPort());
        // Both documents contain "quick", so two hits are expected, listed as first then second.
        assertOutput(run(SearchCollection.class, "-p", port, "-a", token, "-c", configuration.getId(), "quick"), 0,
            "Query returned 2 results", "1) first", "2) second");
        // The "_0" suffix is stripped from the collection id because SearchMultiCollection adds
        // _<number> itself, as noted in startServer.
        Path plan = Files.write(server.getInstallDir().toPath().resolve("plan.csv"),
            (configuration.getId().replace("_0", "") + ",1,1,2,fox,en,false,true,10,false\n").getBytes(StandardCharsets.UTF_8));
        Path times = server.getInstallDir().toPath().resolve("times.csv");
        assertOutput(run(SearchMultiCollection.class, "localhost", port, token, plan.toString(), times.toString()), 0);
        // Only checks that timings were written; their content is not checked.
        assertTrue(Files.size(times) > 0);
        assertOutput(run(CheckIndex.class, "x", configuration.getId(), "-summary", "-terms", "-listids", "-deleted"), 0,
            "Checking 2 documents (0 deleted docs)", "Id=first", "Id=second");
        assertOutput(run(DumpIndex.class, config, configuration.getId(), "numDocs"), 0, "Documents: 2");
        // Only "first" contains "fox", so exactly one document is expected.
        assertOutput(run(DumpIndex.class, config, configuration.getId(), "search", "fox"), 0, "first", "1 documents");
        // An unknown command is reported but still exits with 0.
        assertOutput(run(DumpIndex.class, config, configuration.getId(), "nothing"), 0, "Command 'nothing' not available");
        // a command that takes a uri finds the document by it
        assertOutput(run(DumpIndex.class, config, configuration.getId(), "storedFields", "first"), 0, "_binary_id: [S] Zmlyc3Q=");
        // the end of the input ends the prompt
        String prompt = runWithInput("help\ninfo\n", DumpIndex.class, config, configuration.getId());
        // help must list numDocs, info must report the counts, and the index must close once the
        // input runs out.
        assertTrue(prompt, prompt.contains("numDocs") && prompt.contains("Documents: 2, deleted: 0") && prompt.contains("Index closed"));
    }

    @Test
    public void dumpIndexExitsWithAnErrorWhenTheCommandFails() throws Exception
    {
        // The "missing" directory is never created, so writing the dump fails with
        // FileNotFoundException and exit code 1.
        String missing = new File(server.getInstallDir(), "missing/out.txt").getPath();
        assertOutput(run(DumpIndex.class, config, configuration.getId(), "dumpToFile", missing), 1, "FileNotFoundException");
    }

    @Test
    public void synonymToolExitsWithAnErrorWhenTheSynonymFileIsMissing() throws Exception
    {
        // This file is never written, so the import must fail with exit code 1.
        String missing = new File(server.getInstallDir(), "missing.xml").getPath();
        assertOutput(run(SynonymTool.class, "importSynonym", "-configPath", config, "-collectionName", configuration.getId(), "-synonymFile",
            missing, "-replace", "true"), 1, "IQQD0009E");
    }

    @Test
    public void offlineToolsRecognizeParseAndCompile() throws Exception
    {
        Path dir = Files.createDirectories(server.getInstallDir().toPath().resolve("files"));
        // a.pdf starts with the PDF magic bytes and b.txt is plain text, so a directory scan
        // expects one binary file and one textual file.
        Files.write(dir.resolve("a.pdf"), "%PDF-1.4 something".getBytes(StandardCharsets.US_ASCII));
        Files.write(dir.resolve("b.txt"), "plain words".getBytes(StandardCharsets.US_ASCII));
        Path signatures = server.getInstallDir().toPath().resolve("signatures.xml");
        // The signature definitions are copied from the class path to a real file because the tool
        // takes a file path.
        try (InputStream in = ToolsTest.class.getResourceAsStream("/com/ibm/es/nuvo/parser/binary/signatures.xml"))
        {
            Files.copy(in, signatures);
        }
        assertOutput(run(BinaryRecognizer.class, "-dir", dir.toString(), "-config", signatures.toString()), 0,
            "Magic number found PDF", "Found 1  binary files", "Found 1  textual files");
        assertOutput(run(BinaryRecognizer.class, "-file", dir.resolve("b.txt").toString(), "-config", signatures.toString()), 0,
            "Found 0  binary files");
        Path queries = Files.write(server.getInstallDir().toPath().resolve("queries.txt"),
            "# queries\n/doc[price = 10]\n".getBytes(StandardCharsets.UTF_8));
        assertOutput(run(XMLPathQueryParser.class, queries.toString()), 0, "Tag Name : doc (Target Element)");
        Path work = Files.createDirectories(server.getInstallDir().toPath().resolve("stopwords"));
        // Copies the English stopword source and its schema from the server's dictionaries, so the
        // tool can write en-Stw.dic into the work directory.
        for (String name : new String[] { "en-Stw.xml", "stopwordsJFrost.xsd" })
        {
            Files.copy(server.getConfigDir().toPath().resolve("dictionaries/" + name), work.resolve(name));
        }
        assertOutput(run(StopwordTool.class, "-locale", "en", "-configpath", config, work.toString()), 0);
        assertTrue(Files.size(work.resolve("en-Stw.dic")) > 0);
    }

    @Test
    public void synonymToolImportsAndRemovesSynonyms() throws Exception
    {
        // A single synonym group makes fox and car synonyms of each other.
        Path synonyms = Files.write(server.getInstallDir().toPath().resolve("synonyms.xml"),
            ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<synonymgroups><synonymgroup><synonym>fox</synonym><synonym>car</synonym>"
                + "</synonymgroup></synonymgroups>\n").getBytes(StandardCharsets.UTF_8));
        assertOutput(run(SynonymTool.class, "importSynonym", "-configPath", config, "-collectionName", configuration.getId(), "-synonymFile",
            synonyms.toString(), "-replace", "true"), 0, "IQQD0084I");
        // The collection id doubles as its directory; the synonym index lives under data/synonym.
        String synonymIndex = new File(configuration.getId(), "data/synonym").getPath();
        // The searcher reads the word "fox" from standard input and prints its synonyms.
        String found = runWithInput("fox\n", SynonymIndexSearcher.class, synonymIndex);
        assertTrue(found, found.contains("synonyms for \"fox\"") && found.contains("car"));
        assertOutput(run(SynonymTool.class, "removeSynonym", "-configPath", config, "-collectionName", configuration.getId()), 0, "IQQD0084I");
        found = runWithInput("fox\n", SynonymIndexSearcher.class, synonymIndex);
        // After removeSynonym, looking up fox must no longer list car.
        assertFalse(found, found.contains("car"));
    }
}
