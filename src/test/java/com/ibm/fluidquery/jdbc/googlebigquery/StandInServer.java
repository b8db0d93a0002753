package com.ibm.fluidquery.jdbc.googlebigquery;

import com.ibm.fluidquery.stubs.bigquery.BigQueryStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

/**
 * The BigQuery stand-in of the driver's tests: started once per test JVM on a free loopback
 * port with the data of standin-test.sql (dataset "shop" of project "test-project"), with a
 * service account whose key file the tests connect with. The JVM trusts the stand-in's TLS
 * certificate, which the Storage Read API needs.
 */
public final class StandInServer
{
    public static final String PROJECT = "test-project";
    public static final String EMAIL = "driver-test@test-project.iam.gserviceaccount.com";

    private static BigQueryStandIn standIn;
    private static Path folder;

    private StandInServer()
    {
    }

    public static synchronized BigQueryStandIn get() throws Exception
    {
        if (standIn == null)
        {
            // The temporary folder holds the TLS keystore, the key file and the files tests ask
            // for.
            folder = Files.createTempDirectory("bigquery-standin");
            String script = Paths.get(StandInServer.class.getResource("standin-test.sql").toURI()).toString();
            // Port 0 lets the system choose a free port; getPort() gives the real one.
            standIn = new BigQueryStandIn(0, PROJECT, script, folder.resolve("tls.p12"));
            standIn.createServiceAccount(keyFile(), EMAIL);
            // These must be set before the first TLS connection, because JSSE reads them when it
            // builds the default SSL context.
            System.setProperty("javax.net.ssl.trustStore", standIn.getKeystore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", BigQueryStandIn.KEYSTORE_PASSWORD);
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
            // Loading the driver class registers it with DriverManager, so any test that called
            // get() can use DriverManager.getConnection.
            Class.forName("com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryDriver");
        }
        return standIn;
    }

    /** The service account's key file. */
    public static Path keyFile() throws Exception
    {
        get();
        // get() runs first so the folder exists and the key has been written.
        return folder.resolve("key.json");
    }

    /** A new file in the stand-in's temporary folder. */
    public static Path file(String name) throws Exception
    {
        get();
        return folder.resolve(name);
    }

    /** The connection options without the service account's, after the server part of the URL. */
    public static String options() throws Exception
    {
        return "Project=" + PROJECT + ";Dataset=shop;SchemaMap=" + file("schemamap") + "/";
    }

    /** The URL of a connection to the stand-in with the service account key file, plus options. */
    public static String url(String options) throws Exception
    {
        // Order: server part, common options, service account sign-in, then the caller's options;
        // an empty options string adds no trailing ";".
        return "jdbc:ibm:googlebigquery:http://127.0.0.1:" + get().getPort() + ';' + options()
                + ";authenticationMethod=ServiceAccount;ServiceAccountEmail=" + EMAIL + ";ServiceAccountPrivateKey=" + keyFile()
                + (options.isEmpty() ? "" : ";" + options);
    }

    public static Connection connect(String options) throws Exception
    {
        return DriverManager.getConnection(url(options));
    }

    /**
     * What the driver's SQL console (GoogleBigQueryDriver.main) prints when the settings of a
     * connection to the stand-in and then the lines (settings, commands, SQL) are piped into it.
     */
    public static String console(String... lines) throws Exception
    {
        Path script = file("console.sql");
        List<String> all = new ArrayList<>(List.of("servername=127.0.0.1", "portnumber=" + get().getPort(),
                "encryptionMethod=noEncryption", "authenticationMethod=ServiceAccount", "ServiceAccountEmail=" + EMAIL,
                "ServiceAccountPrivateKey=" + keyFile()));
        // Splitting on ";" turns the URL options into one setting per line.
        all.addAll(List.of(options().split(";")));
        all.addAll(List.of(lines));
        Files.write(script, all);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, with one stream for both out and err, keeps everything printed in the order
        // printed.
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
        return printed.toString(StandardCharsets.UTF_8);
    }
}
