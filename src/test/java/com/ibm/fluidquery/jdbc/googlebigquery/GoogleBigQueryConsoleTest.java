package com.ibm.fluidquery.jdbc.googlebigquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.fluidquery.googlebigqueryphoenix.portal.ConnectionConfig;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.HttpResult;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.OAuthHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.PortalServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * GoogleBigQueryDriver.main runs the SQL console,
 * which connects (the console's connection clears the licence lock with the driver's own
 * isolation level 2112), runs the driver's default query, listing the user tables of the dataset,
 * and runs the SQL typed into it: in the engine (tables of the service by their schema names) or
 * passed to the service (BigQuery names in back quotes). GoogleBigQueryPortal serves its page on
 * the loopback address and runs the query of its form.
 */
public class GoogleBigQueryConsoleTest
{
    /**
     * The console connects and lists the tables, and its SHOW TABLES (a prepared statement with
     * parameters) tells the table made of an array; a later console reads the schema map that the
     * first one stored (copied here to a new place, which no session holds yet).
     */
    @Test
    public void consoleConnectsAndListsTheUserTables() throws Exception
    {
        Path map = StandInServer.file("schemamap-stored");
        String text = StandInServer.console("SchemaMap=" + map + "/", "connect", "SHOW TABLES");
        assertTrue(text, text.contains("Connected") && text.contains("\"TESTPROJECTSHOP\"|\"CUSTOMERS\""));
        assertTrue(text, Pattern.compile("\\|TESTPROJECTSHOP *\\|ARR *\\|TABLE *\\|NORMALIZE *\\|").matcher(text).find()
                && Pattern.compile("\\|TESTPROJECTSHOP *\\|CUSTOMERS *\\|TABLE *\\|\\u00abnull\\u00bb *\\|").matcher(text).find());
        Path copy = Files.createDirectories(StandInServer.file("schemamap-copy"));
        try (Stream<Path> files = Files.list(map))
        {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, copy.resolve(file.getFileName()));
        }
        text = StandInServer.console("SchemaMap=" + copy + "/", "connect", "SELECT * FROM TESTPROJECTSHOP.ARR ORDER BY POSITION;");
        assertTrue(text, text.contains("\"TESTPROJECTSHOP\"|\"CUSTOMERS\"") && text.contains("ALL_TYPES_I|POSITION|ARR\n1|0|7\n"));
    }

    /**
     * Joins, WHERE, ORDER BY and aggregates in the engine and at the service; every column type
     * (records in the engine as columns, arrays as a table, both as JSON from the service); results
     * of several pages of 40 rows (the numbers table in the engine, 99 of them at the service: below
     * the Storage Read API's threshold; a fetch size is an option of the schema map, hence a map of
     * its own). A statement with '=' goes on a second line: the console takes a first line with '='
     * for a setting.
     */
    @Test
    public void queriesReadEveryColumnTypeOverSeveralPages() throws Exception
    {
        String text = StandInServer.console("WSFetchSize=40", "SchemaMap=" + StandInServer.file("schemamap-40") + "/", "maxrows 1000", "connect",
                "SELECT c.name, o.id, o.amount FROM `test-project.shop.customers` c JOIN `test-project.shop.orders` o",
                "ON o.customer_id = c.id WHERE o.paid ORDER BY o.id;",
                "SELECT c.NAME, COUNT(*), SUM(o.AMOUNT) FROM TESTPROJECTSHOP.CUSTOMERS c JOIN TESTPROJECTSHOP.ORDERS o",
                "ON o.CUSTOMER_ID = c.ID GROUP BY c.NAME ORDER BY c.NAME;",
                "SELECT * FROM TESTPROJECTSHOP.ALL_TYPES ORDER BY I;",
                "SELECT * FROM TESTPROJECTSHOP.ARR ORDER BY POSITION;",
                "SELECT arr, rec FROM `test-project.shop.all_types` WHERE i < 2;",
                "SELECT COUNT(*), SUM(N) FROM TESTPROJECTSHOP.NUMBERS;",
                "SELECT n FROM `test-project.shop.numbers` WHERE n < 100 ORDER BY n;",
                "SELECT name, city FROM `test-project.shop.customers` WHERE id > 100;");
        assertTrue(text, text.contains("name|id|amount\n\"Ada\"|10|120.5\n\"Ada\"|11|15\n\"Grace\"|13|250\n\"Grace\"|14|4.5\n\"Alan\"|15|30\n"));
        assertTrue(text, text.contains("\"Ada\"|2|135.5\n\"Alan\"|2|129.99\n\"Grace\"|2|254.5\n"));
        assertTrue(text, text.contains("I|F|N|B|S|BY|D|T|DT|TS|REC_X|REC_Y\n1|2.5|12345.678900001|\"true\"|\"text\"|$`\\ucafe`|"
                + "\"2024-02-29\"|\"13:14:15.000\"|\"2024-02-29 13:14:15.123456\"|\"2024-02-29 13:14:15.500000\"|5|\"five\"\n"
                + "2|NULL|NULL|NULL|NULL|NULL|NULL|NULL|NULL|NULL|NULL|NULL\n"));
        assertTrue(text, text.contains("1|0|7\n1|1|8\n1|2|9\n"));
        assertTrue(text, text.contains("[{\"v\":\"7\"},{\"v\":\"8\"},{\"v\":\"9\"}]|{\"f\":[{\"v\":\"5\"},{\"v\":\"five\"}]}"));
        assertTrue(text, text.contains("500|125250\n"));
        assertEquals(text, 99, text.lines().filter(line -> line.matches("\\d+")).count());
        // a query with no rows: its column names and no row
        assertTrue(text, text.contains("WHERE id > 100;\nname|city\nISQL: Elapsed"));
    }

    /**
     * A result of 500 rows in pages of 100 reaches the console through the Storage Read API, and
     * so does one of every column type (200 rows in pages of 25), read as through REST.
     */
    @Test
    public void largeResultReadsThroughTheStorageReadApi() throws Exception
    {
        long sent = StandInServer.get().getStorageRowsSent();
        String text = StandInServer.console("WSFetchSize=100", "SchemaMap=" + StandInServer.file("schemamap-100") + "/", "maxrows 1000", "connect",
                "SELECT n FROM `test-project.shop.numbers` ORDER BY n;");
        assertEquals(text, 500, StandInServer.get().getStorageRowsSent() - sent);
        assertEquals(text, 500, text.lines().filter(line -> line.matches("\\d+")).count());
        assertEquals(text, 125250, text.lines().filter(line -> line.matches("\\d+")).mapToLong(Long::parseLong).sum());
        sent = StandInServer.get().getStorageRowsSent();
        text = StandInServer.console("WSFetchSize=25", "SchemaMap=" + StandInServer.file("schemamap-25") + "/", "maxrows 1000", "connect",
                "SELECT x.n AS k, a.* FROM `test-project.shop.numbers` x CROSS JOIN `test-project.shop.all_types` a",
                "WHERE x.n <= 100 ORDER BY x.n, a.i;");
        assertEquals(text, 200, StandInServer.get().getStorageRowsSent() - sent);
        assertTrue(text, text.contains("\n100|1|2.5|12345.678900001|\"true\"|\"text\"|$`\\ucafe`|\"2024-02-29\"|\"13:14:15.000\"|"
                + "\"2024-02-29 13:14:15.123456\"|\"2024-02-29 13:14:15.500000\"|[{\"v\":\"7\"},{\"v\":\"8\"},{\"v\":\"9\"}]|"
                + "{\"f\":[{\"v\":\"5\"},{\"v\":\"five\"}]}\n100|2|NULL|"));
    }

    /**
     * A statement on one line with '=' in its condition runs as SQL; only a line whose text before
     * '=' is one word is a setting.
     */
    @Test
    public void oneLineStatementWithEqualsRuns() throws Exception
    {
        String text = StandInServer.console("connect", "SELECT name FROM `test-project.shop.customers` WHERE id = 2;");
        assertTrue(text, text.contains("WHERE id = 2;\nname\n\"Alan\"\n"));
    }

    /** A large DOUBLE prints in exponent form with its whole exponent: 2.5E10 is not 2.5E+1. */
    @Test
    public void largeDoubleKeepsItsExponent() throws Exception
    {
        String text = StandInServer.console("connect", "SELECT F * 10000000000 AS BIG FROM TESTPROJECTSHOP.ALL_TYPES WHERE I = 1;");
        assertTrue(text, Pattern.compile("BIG\n\"?2\\.5E\\+10\"?\n").matcher(text).find());
    }

    /** NUMERIC and BYTES values in arrays come through the Storage Read API as through REST. */
    @Test
    public void storageReadApiDecodesNumericAndBytesInArrays() throws Exception
    {
        long sent = StandInServer.get().getStorageRowsSent();
        String text = StandInServer.console("WSFetchSize=25", "SchemaMap=" + StandInServer.file("schemamap-25") + "/", "maxrows 1000", "connect",
                "SELECT x.n AS k, ARRAY(SELECT o.amount) AS amounts, ARRAY(SELECT a.by) AS bytes FROM `test-project.shop.numbers` x",
                "CROSS JOIN `test-project.shop.orders` o CROSS JOIN `test-project.shop.all_types` a WHERE x.n <= 200 AND o.id = 10 AND a.i = 1 ORDER BY k;");
        assertEquals(text, 200, StandInServer.get().getStorageRowsSent() - sent);
        assertTrue(text, text.contains("\n200|[{\"v\":\"120.5\"}]|[{\"v\":\"yv4=\"}]\n"));
    }

    /**
     * An engine query whose job is not complete at its first answer is polled; a poll that fails
     * (the job is not found) ends the query with its error. A proxy before the stand-in gives both
     * answers and passes every other request on (a schema map of its own: the port is an option of
     * the map).
     */
    @Test
    public void failedPollOfAnUnfinishedJobEndsTheQuery() throws Exception
    {
        String target = "http://127.0.0.1:" + StandInServer.get().getPort();
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = uri.contains("/queries/unfinished") ? 404 : 200;
            byte[] answer = (status == 404 ? "{\"error\":{\"code\":404,\"message\":\"Not found: Job unfinished\"}}"
                    : "{\"jobReference\":{\"jobId\":\"unfinished\"},\"jobComplete\":false}").getBytes(StandardCharsets.UTF_8);
            if (status == 200 && !(uri.contains("/queries?") && exchange.getRequestMethod().equals("POST")))
            {
                HttpURLConnection forward = (HttpURLConnection) new URL(target + uri).openConnection();
                forward.setRequestMethod(exchange.getRequestMethod());
                exchange.getRequestHeaders().forEach((name, values) -> {
                    if (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Content-Type"))
                        forward.setRequestProperty(name, values.get(0));
                });
                if (body.length > 0)
                {
                    forward.setDoOutput(true);
                    forward.getOutputStream().write(body);
                }
                status = forward.getResponseCode();
                answer = (status < 400 ? forward.getInputStream() : forward.getErrorStream()).readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        try
        {
            Future<String> run = Executors.newSingleThreadExecutor().submit(() -> StandInServer.console("portnumber=" + proxy.getAddress().getPort(),
                    "SchemaMap=" + StandInServer.file("schemamap-proxy") + "/", "connect", "SELECT NAME FROM TESTPROJECTSHOP.CUSTOMERS;"));
            String text = run.get(60, TimeUnit.SECONDS);
            assertTrue(text, text.contains("Not found: Job unfinished"));
        }
        finally
        {
            proxy.stop(0);
        }
    }

    @Test
    public void portalServesItsPageOnLoopback() throws Exception
    {
        int port = new PortalServer(new GoogleBigQueryDriver(), false, GoogleBigQueryPortal.defaultQuery).startDefault();
        try (InputStream in = new GZIPInputStream(new URL("http://127.0.0.1:" + port + "/jdbc.html").openStream()))
        {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.toLowerCase().contains("<html") && page.contains("<form method=\"post\" action=\"/quit\">"));
        }
        // the page's icon, one of the images the driver names
        port = new PortalServer(new GoogleBigQueryDriver(), false, GoogleBigQueryPortal.defaultQuery).startDefault();
        try (InputStream in = new GZIPInputStream(new URL("http://127.0.0.1:" + port + "/favicon.ico").openStream()))
        {
            assertEquals(1, in.readAllBytes()[2]);
        }
        // The page's form: connect and run a query (with no desktop a portal serves one request).
        port = new PortalServer(new GoogleBigQueryDriver(), false, GoogleBigQueryPortal.defaultQuery).startDefault();
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/connect").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("dv=" + URLEncoder.encode(StandInServer.url(""), StandardCharsets.UTF_8) + "&sql="
                + URLEncoder.encode("SELECT name FROM `test-project.shop.customers` WHERE id < 3 ORDER BY id", StandardCharsets.UTF_8)
                + "&top=100").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new GZIPInputStream(post.getInputStream()))
        {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"rows\":[[\"Ada\"],[\"Alan\"]]"));
        }
    }

    /**
     * A sign-in whose token exchange fails (nothing listens at the token endpoint) ends the
     * portal's waiting authorize() with the error.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void failedTokenExchangeEndsTheWaitingSignIn() throws Exception
    {
        String closed;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // A pending sign-in as authorize() leaves it (the driver's OAuth2 method names no AuthURI,
        // so the portal's authorize() refuses to start one for it).
        ConnectionConfig request = new ConnectionConfig();
        request.tokenUri = closed + "/token";
        request.redirectUri = "http://localhost:1/oauth-test";
        request.waiting = true;
        Field pending = OAuthHandler.class.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((Map<String, ConnectionConfig>) pending.get(null)).put("/oauth-test", request);
        OAuthHandler oauth = new OAuthHandler("GoogleBigQuery", 1);
        try
        {
            oauth.handleToken("/oauth-test?code=abc");
            fail();
        }
        catch (IOException expected)
        {
        }
        Future<HttpResult> done = Executors.newSingleThreadExecutor().submit(() -> oauth.authorize(Map.of("oAuthID", "/oauth-test")));
        String answer = new String(done.get(30, TimeUnit.SECONDS).getBody(), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"err\""));
    }

    /** The portal's readFile reads a file of the working folder, and no file outside it. */
    @Test
    public void portalReadsFilesOfTheWorkingFolderOnly() throws Exception
    {
        Path inside = Files.createTempFile(Path.of(""), "portal", ".txt");
        Path outside = Files.writeString(StandInServer.file("portal-outside.txt"), "outside");
        try
        {
            Files.writeString(inside, "inside");
            assertEquals("{\"file\":\"inside\"}", portalReadFile(inside.toString()));
            String answer = portalReadFile(outside.toString());
            assertTrue(answer, answer.contains("\"error\"") && !answer.contains("\"file\""));
        }
        finally
        {
            Files.delete(inside);
        }
    }

    private static String portalReadFile(String path) throws Exception
    {
        int port = new PortalServer(new GoogleBigQueryDriver(), false, GoogleBigQueryPortal.defaultQuery).startDefault();
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/readFile").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = "gzip".equals(post.getContentEncoding()) ? new GZIPInputStream(post.getInputStream()) : post.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
