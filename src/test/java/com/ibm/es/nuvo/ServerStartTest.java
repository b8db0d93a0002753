/*
 * Tests one shared server through its life, from start to shutdown. The server is started in the
 * @BeforeClass method from an install made without a token. The first three tests check it by
 * socket, status, clients and token while it runs. Because tests run in name order, test4 shuts
 * that server down only after the others have used it. test5 starts, checks and removes a second
 * install of its own, so it does not depend on the shared server.
 */
package com.ibm.es.nuvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.internalClient.MonitorServer;
import com.ibm.ecmts.common.SupportedLanguage;
import com.ibm.es.nuvo.launcher.Launcher;
import com.ibm.es.nuvo.testsupport.TestServer;
import com.ibm.es.nuvo.util.ConfigTool;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server's jobs, in the order of a server's life: ConfigTool makes the API token, the
 * Launcher starts the server, clients are served, and the client API shuts it down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest
{
    /**
     * Shared by all tests, so each test sees the state the earlier ones left, and test4 ends it
     * for good.
     */
    private static TestServer server;
    private static String token;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = TestServer.createWithoutToken();
        // The token returned here is the one the client tests use and the one test3 compares with
        // what ConfigTool prints.
        token = IndexingTest.launch(server);
    }

    @AfterClass
    public static void removeServer() throws Exception
    {
        // TestServer.close forcibly ends any process of this install still running and deletes the
        // temporary folder, so cleanup also works if test4 failed before the shutdown.
        server.close();
    }

    @Test
    public void test1LauncherStartsTheServerOnce() throws Exception
    {
        assertTrue(server.isRunning());
        // The Socket constructor throws if the connection is refused, so opening and closing it
        // proves the port accepts connections.
        new Socket("localhost", server.getPort()).close();
        // A second launch with -status against the running server must exit with 0 and report the
        // code G0120E.
        TestServer.Result status = server.launch("-status");
        assertEquals(0, status.exitCode);
        assertTrue(status.output, status.output.contains("G0120E"));
        // a configuration folder that does not exist is reported as such
        TestServer.Result missing = server.run(Launcher.class.getName(), new File(server.getInstallDir(), "missing").getPath(), "-status");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output, missing.output.contains("G0040E") && !missing.output.contains("G0120E"));
    }

    @Test
    public void test2ClientsGetStatusVersionAndLanguages() throws Exception
    {
        // MonitorServer is run as a separate program; a server that has just started has nothing
        // queued.
        TestServer.Result ping = server.run(MonitorServer.class.getName(), "ping", "localhost", String.valueOf(server.getPort()));
        assertTrue(ping.output, ping.output.contains("Input queue - Number of documents: 0"));

        // The client authenticates with the token returned at launch.
        TextSearchServer client = new TextSearchServer("localhost", server.getPort(), "en", token);
        assertTrue(client.isServerUp());
        assertTrue(client.getServerInspection().getServerVersion().startsWith("1.0.0.0"));
        List<SupportedLanguage> languages = client.getSupportedLanguages();
        assertTrue(languages.stream().anyMatch(l -> l.getCode().equals("en")));
    }

    @Test
    public void test3TokenOfConfigToolIsRequired() throws Exception
    {
        assertNotNull(token);
        TestServer.Result printToken = server.run(ConfigTool.class.getName(),
            new File(server.getConfigDir(), "configuration.xml").getPath(), "--printToken");
        // ConfigTool is given the full path of configuration.xml and must print the same token the
        // server was launched with.
        assertTrue(printToken.output, printToken.output.contains(token));
        // run in the configuration folder, with the file name alone
        Process inConfigDir = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("java.class.path"), ConfigTool.class.getName(), "configuration.xml", "--printToken")
            .directory(server.getConfigDir()).redirectErrorStream(true).start();
        // readAllBytes returns only when the process closes its output, and the error stream is
        // merged into it, so the check sees everything the tool printed.
        String output = new String(inConfigDir.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output, output.contains(token));

        try
        {
            // Appending one character makes the token wrong; the request for languages is what
            // makes the server check it.
            new TextSearchServer("localhost", server.getPort(), "en", token + "x").getSupportedLanguages();
            fail("a wrong token was accepted");
        }
        catch (GeneralClientException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("D0040E"));
        }
    }

    @Test
    public void test4ShutdownThroughTheClientFreesTheLock() throws Exception
    {
        // Shutdown goes through the client API with the valid token, not through the Launcher.
        new TextSearchServer("localhost", server.getPort(), "en", token).shutdown();
        // awaitStopped polls the configuration lock every 200 ms, for up to 30 seconds.
        assertTrue(server.awaitStopped(30000));
        try
        {
            // Once the server has stopped, the connection must be refused, so ConnectException is
            // the expected way out of this block.
            new Socket("localhost", server.getPort()).close();
            fail("the server still listens");
        }
        catch (java.net.ConnectException e)
        {
            // stopped
        }
    }

    /**
     * The timeout makes the test fail instead of hanging if the launch, or the client shutdown,
     * never returns.
     */
    @Test(timeout = 120000)
    public void test5LauncherStartsAServerThatWritesMuchToItsErrorStream() throws Exception
    {
        // A second install with its own port and folder, so the shared server and its lock are not
        // involved.
        TestServer verbose = TestServer.createWithoutToken();
        try
        {
            // the JVM's class loading log goes to the server's error stream, far more than a pipe holds
            String verboseToken = IndexingTest.launch(verbose, "-Xlog:class+load=info:stderr");
            new TextSearchServer("localhost", verbose.getPort(), "en", verboseToken).shutdown();
            assertTrue(verbose.awaitStopped(30000));
        }
        finally
        {
            // Runs even when the launch or the shutdown fails, so the verbose server is ended and
            // its folder deleted.
            verbose.close();
        }
    }
}
