/*
 * Starts one server for the class and drives backup and restore as admin requests. The server is
 * launched with its temporary folder inside the install and with a JDBC data source setting that
 * names the Derby client driver. transfer sends a request and then polls getStatus until the
 * status leaves WORKING, and send turns a FAILED reply into the server's exception. One test backs
 * up a collection, checks the metadata file, deletes and restores the collection, and searches it
 * again. Another aims a backup at a closed port and expects the collection still to work, and two
 * more test BackupManager and DeflatingSegmentingInputStreamIterator without the server.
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
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.backup.BackupAgent;
import com.ibm.es.nuvo.backup.BackupConfiguration;
import com.ibm.es.nuvo.backup.BackupManager;
import com.ibm.es.nuvo.backup.BackupMetadataFile;
import com.ibm.es.nuvo.backup.DeflatingSegmentingInputStreamIterator;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.testsupport.TestServer;
import com.ibm.es.nuvo.util.Encryption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Adler32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Backup of a collection to a JDBC database (embedded Derby) and restore from it, through the
 * admin requests of the client against a started server.
 */
public class BackupRestoreTest
{
    /**
     * Shared by all tests in the class; it is started once in startServer and closed in
     * stopServer.
     */
    private static TestServer server;
    private static TextSearchServer client;
    /**
     * The API token returned by launch, which is sent with each raw request in send.
     */
    private static String token;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.createWithoutToken();
        // the test database lies beside the temporary folder; the network client reaches other databases
        File temp = new File(server.getInstallDir(), "temp");
        temp.mkdirs();
        // Passes java.io.tmpdir pointing at the folder made just above, and BRJDBCDS holding the
        // Derby client driver class and the jdbc:derby: URL prefix joined by a semicolon.
        token = IndexingTest.launch(server, "-Djava.io.tmpdir=" + temp, "-DBRJDBCDS=org.apache.derby.jdbc.ClientDriver;jdbc:derby:");
        client = new TextSearchServer("localhost", server.getPort(), "en", token);
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.close();
    }

    /**
     * Sends an admin request on the collection, then asks for its outcome until it is done.
     *
     * @return the final status; a failure's message is in the exception thrown
     */
    static StatusStructure.StatusCode transfer(CollectionConfiguration configuration, String action, String... parameters) throws Exception
    {
        // The reply to the admin request itself is only checked for FAILED, which send turns into
        // an exception.
        send(configuration, action, "admin", new ArrayList<String>(Arrays.asList(parameters)));
        StatusStructure.StatusCode status;
        do
        {
            // The wait comes before each poll, so even a job that has already finished costs one
            // 200 ms sleep.
            Thread.sleep(200);
            // The loop stops at the first status other than WORKING. FAILED never reaches the
            // loop, because send throws on it.
            status = send(configuration, "getStatus", "monitor", new ArrayList<String>(Arrays.asList("opcode:16")));
        }
        while (status == StatusStructure.StatusCode.WORKING);
        return status;
    }

    /**
     * Sends one request on a pooled connection and reads a single response. The connection goes
     * back to the pool in the finally block, even when the request fails or the status is FAILED.
     */
    private static StatusStructure.StatusCode send(CollectionConfiguration configuration, String action, String actionType, List<String> parameters) throws Exception
    {
        InyoClient connection = ConnectionPool.getInstance().acquire(client);
        try
        {
            RequestParams request = new RequestParams(action, actionType, configuration.getId(), token, "en", "localhost");
            request.setSpecialParms(parameters);
            Request req = new Request(connection, request);
            req.send();
            Response response = new Response(connection);
            response.setResponseType(Response.Response_Type.Single);
            StatusStructure.StatusCode status = response.getStatusCode(req);
            if (status == StatusStructure.StatusCode.FAILED)
            {
                // A failed job surfaces as the server's exception, and the unreachable-database
                // test reads its message code from it.
                throw response.getException();
            }
            return status;
        }
        finally
        {
            ConnectionPool.getInstance().release(connection);
        }
    }

    @Test
    public void collectionIsBackedUpDeletedAndRestored() throws Exception
    {
        CollectionConfiguration configuration = IndexingTest.collection(server, "saved");
        client.createCollection(configuration);
        Collection collection = client.getIndexInstance(configuration);
        // Subscribes to error messages only, and the empty handler drops them.
        collection.subscribeToMessages(message -> { }, IMessage.MessageType.ERROR);
        IndexableDocument first = document("first");
        first.setTextualData("Backups keep the lighthouse safe.");
        IndexableDocument second = document("second");
        second.setTextualData("The lighthouse keeper restores old clocks.");
        collection.addOrReplaceDocuments(new IndexableDocument[] { first, second });
        // await waits until no documents are pending. assertFound then retries until the search
        // shows both documents.
        await(collection);
        assertFound(client, configuration, "lighthouse", "first", "second");

        // The backup must end DONE. Unlike the failing test below, it passes no dbHost or dbPort.
        assertEquals(StatusStructure.StatusCode.DONE, transfer(configuration, "backup", "testing:true", "tabName:backuptable"));
        // Runs BackupMetadataFile through the server's run helper on backup.dat in the collection
        // folder. Its printed output must name the configuration file, a segments file and the
        // backup version.
        TestServer.Result metadata = server.run(BackupMetadataFile.class.getName(), new File(configuration.getId(), "backup.dat").getPath());
        assertTrue(metadata.output, metadata.output.contains("collectionConfiguration.xml"));
        assertTrue(metadata.output, metadata.output.contains("segments_"));
        assertTrue(metadata.output, metadata.output.contains("BackupVersion"));

        collection.close();
        client.deleteCollection(configuration);
        // The collection is closed and deleted first, so the restore has to recreate it from the
        // backup.
        assertFalse(client.getServerInspection().collectionExists(configuration));
        assertEquals(StatusStructure.StatusCode.DONE, transfer(configuration, "restore", "testing:true", "tabName:backuptable"));
        assertTrue(client.getServerInspection().collectionExists(configuration));
        assertFound(client, configuration, "lighthouse", "first", "second");
        // clocks is found only in second, which shows that document content came back and not just
        // an empty collection.
        assertFound(client, configuration, "clocks", "second");
    }

    @Test
    public void backupToADatabaseThatCannotBeReachedFailsAndLeavesTheCollectionUsable() throws Exception
    {
        CollectionConfiguration configuration = IndexingTest.collection(server, "kept");
        client.createCollection(configuration);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            // Binds a free port and closes it at once, leaving a port number with nothing
            // listening on it.
            closedPort = socket.getLocalPort();
        }
        // Loads the key file from the server's config folder, so the password is encrypted with
        // that key.
        Encryption.loadDefaultKey(new File(server.getConfigDir(), "key.txt").getPath());
        try
        {
            transfer(configuration, "backup", "dbHost:localhost", "dbPort:" + closedPort, "dbName:backups", "tabName:backuptable",
                "tabUID:searcher", "tabPassword:" + Encryption.encrypt("secret"));
            // This is thrown inside the try, but it is an Error and not an Exception, so the catch
            // below does not swallow it.
            throw new AssertionError("the backup succeeded");
        }
        catch (Exception e)
        {
            // The failure's message must contain the code X0050E, and it reaches here through the
            // throw in send.
            assertTrue(e.getMessage(), e.getMessage().contains("X0050E"));
        }

        // After the failed backup the collection must still accept a document and index it.
        Collection collection = client.getIndexInstance(configuration);
        collection.subscribeToMessages(message -> { }, IMessage.MessageType.ERROR);
        IndexableDocument document = document("after");
        document.setTextualData("Still searchable after the failed backup.");
        collection.addOrReplaceDocuments(new IndexableDocument[] { document });
        await(collection);
        assertFound(client, configuration, "searchable", "after");
    }

    @Test
    public void agentsOfCollectionsWithoutOwnConfigurationKeepTheirCollectionIds() throws Exception
    {
        List<BackupConfiguration> configurations = new ArrayList<BackupConfiguration>();
        // Overrides createBackupAgent to record each configuration it is given and return null, so
        // no agent is built and no database is used.
        BackupManager manager = new BackupManager()
        {
            @Override
            protected BackupAgent createBackupAgent(BackupConfiguration configuration, TransferDirection transferDirection)
            {
                configurations.add(configuration);
                return null;
            }
        };
        // Stores one configuration with no collection id before agents are requested for two
        // collections.
        manager.storeBackupConfiguration(new BackupConfiguration());
        manager.createBackupAgentForCollection("first", BackupManager.TransferDirection.Backup);
        manager.createBackupAgentForCollection("second", BackupManager.TransferDirection.Backup);
        // Each recorded configuration carries its own collection id, so the second request did not
        // overwrite the id seen by the first.
        assertEquals("first", configurations.get(0).getProperty(BackupConfiguration.BC_COLLECTION_ID));
        assertEquals("second", configurations.get(1).getProperty(BackupConfiguration.BC_COLLECTION_ID));
    }

    @Test
    public void checksumOfTheSegmentsIsThatOfTheWholeStream() throws Exception
    {
        byte[] data = "The lighthouse keeper restores old clocks.".getBytes("UTF-8");
        DeflatingSegmentingInputStreamIterator segments = new DeflatingSegmentingInputStreamIterator(new ByteArrayInputStream(data), 10);
        while (segments.hasNext())
        {
            InputStream segment = segments.next();
            // Each segment is drained to its end before getChecksum is called, so the whole input
            // has passed through the iterator.
            while (segment.read() >= 0)
            {
            }
        }
        Adler32 expected = new Adler32();
        expected.update(data);
        // The checksum must equal Adler32 over the whole uncompressed input.
        assertEquals(expected.getValue(), segments.getChecksum());
    }
}
