package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.portal.PortalServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * Job 3: GoogleBigQueryDriver.main runs the SQL console, which connects (the console's connection
 * clears the licence lock with the driver's own isolation level 2112) and runs the driver's default
 * query, listing the user tables of the dataset; GoogleBigQueryPortal serves its page on the
 * loopback address.
 */
public class GoogleBigQueryConsoleTest
{
    @Test
    public void consoleConnectsAndListsTheUserTables() throws Exception
    {
        Path script = StandInServer.file("console.sql");
        List<String> lines = new ArrayList<>(List.of("servername=127.0.0.1", "portnumber=" + StandInServer.get().getPort(),
                "encryptionMethod=noEncryption", "authenticationMethod=ServiceAccount", "ServiceAccountEmail=" + StandInServer.EMAIL,
                "ServiceAccountPrivateKey=" + StandInServer.keyFile()));
        lines.addAll(List.of(StandInServer.options().split(";")));
        lines.add("connect");
        Files.write(script, lines);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(console);
        System.setErr(console);
        try
        {
            GoogleBigQueryDriver.main(new String[] { script.toString() });
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Connected") && text.contains("\"TESTPROJECTSHOP\"|\"CUSTOMERS\""));
    }

    @Test
    public void portalServesItsPageOnLoopback() throws Exception
    {
        int port = new PortalServer(new GoogleBigQueryDriver(), false, GoogleBigQueryPortal.defaultQuery).startDefault();
        try (InputStream in = new GZIPInputStream(new URL("http://127.0.0.1:" + port + "/jdbc.html").openStream()))
        {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.toLowerCase().contains("<html"));
        }
    }
}
