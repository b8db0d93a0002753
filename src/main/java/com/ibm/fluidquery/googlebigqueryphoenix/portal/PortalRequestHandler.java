/*
 * Serves one connection of the portal's local HTTP server on its own thread. run reads the request
 * line, then hands GET paths to routeGet and POST paths to routePost, with the form body parsed by
 * readParams. Routes answer with embedded pages, a lazily loaded help archive, JSON about the JVM
 * or driver, OAuth results, SQL query results from MetadataHelper connections, or a file from the
 * working folder. Every response is hand-written HTTP through writeParts, mostly gzip-encoded,
 * with an open CORS origin header. Handlers share the PortalServer settings, whose deadline each
 * request extends, and the static help cache.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ArrayNode;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * Handles a single HTTP request of the browser portal UI. The pages are served from resources embedded in the jar.
 */
class PortalRequestHandler extends Thread {

    final static String UTF8_CHARSET = "UTF-8";
    final static String LINE_BREAK = "\r\n";
    final static String OAUTH_ID_KEY = "oAuthID";
    final static String ACCEPT_HEADER = "Accept";
    final static String JSON_MIME = "application/json";
    final static String FORM_MIME = "application/x-www-form-urlencoded";
    final static String SECRET_KEY = "secret";
    final static String STRING_TYPE = "string";
    final static String INFO_PREFIX = " INFO: ";
    final static String ERROR_PREFIX = " ERROR: ";
    final static String WARNING_PREFIX = " WARNING: ";

    private final PortalServer settings;
    private final Socket socket;
    private final AsyncLogBuilder logger;
    private final String adapterName;
    /**
     * Each handler gets its own OAuth router, bound to the driver name and the server's local
     * port. It serves /oauth2 on GET and POST, and token paths in routeGet's fallback.
     */
    private OAuthHandler oauthRouter;
    /**
     * Handlers are numbered in construction order from the static counter, so the first handler
     * gets 1.
     */
    private final int instanceId = ++instanceCount;
    private static int instanceCount = 0;


    /**
     * Default query listing the user tables.
     */
    private static final String LIST_TABLES_SQL = "SELECT t.TABLE_SCHEM,t.TABLE_NAME " + "FROM INFORMATION_SCHEMA" +
            ".SYSTEM_TABLES t " + "WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t" + ".TABLE_NAME " + "<> '_CONFIGURATION' " + "ORDER BY 1,2";

    /**
     * Query for the `ENTITY` recorded for an executed SQL statement.
     */
    static final String FIND_ENTITY_SQL =
            "SELECT TOP 1 ENTITY FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL =?";


    /**
     * Checks whether SYSTEM_REST_EVENTS has an ENTITY column. hasEntityColumn treats any returned
     * row as yes, and only then does connect run FIND_ENTITY_SQL.
     */
    private static final String COLUMN_CHECK_SQL = "SELECT t.COLUMN_NAME " + "FROM INFORMATION_SCHEMA" + ".SYSTEM_COLUMNS t "
                    + "WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' " + "AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' "
                    + "AND t.COLUMN_NAME='ENTITY'";


    private static final String HTML_MIME = "text/html;charset=utf-8";
    private static final String JSON_UTF8_MIME = "application/json;charset=utf-8";
    private static final String PNG_MIME = "image/png";
    private static final String SVG_MIME = "image/svg+xml;charset=utf-8";
    /**
     * Maps a file extension to the Content-Type routeGet uses for portal resources; ico files are
     * sent as image/png.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", HTML_MIME);
        MIME_TYPES.put("json", JSON_UTF8_MIME);
        MIME_TYPES.put("ico", PNG_MIME);
        MIME_TYPES.put("png", PNG_MIME);
        MIME_TYPES.put("svg", SVG_MIME);
    }

    /**
     * Holds help pages keyed by lower-case name without dots. serveHelp fills it once from the
     * help archive, and all handler threads share it.
     */
    private static final Map<String, byte[]> helpResources = new HashMap<>();
    /**
     * Units are decimal, so formatBytes reports 1,000,000,000 bytes as 1.0 gigabytes.
     */
    private static final BigDecimal GIGABYTE = new BigDecimal(1000000000);
    private static final BigDecimal MEGABYTE = new BigDecimal(1000000);


    PortalRequestHandler(PortalServer settings, Socket socket) {
        this.settings = settings;
        this.socket = socket;
        // The driver's simple class name ends the logger name and also heads each buildLogMessage
        // entry.
        this.adapterName = settings.driver.getClass().getSimpleName();
        Logger lg = Logger.getLogger("datadirect.cloud.adapter." + adapterName);
        this.logger = new AsyncLogBuilder(lg);
        this.oauthRouter = new OAuthHandler(settings.driverName, settings.serverSocket.getLocalPort());
    }

    @Override
    public void run() {
        // Any incoming request, even a malformed one, pushes the server deadline out by the
        // timeout in seconds.
        settings.extendDeadline(settings.getTimeout());
        String headerLine = "";
        try {
            // The timeout is kept in seconds but setSoTimeout takes milliseconds, so 30 becomes
            // 30000. A stalled read then throws into the 500 handler.
            socket.setSoTimeout(settings.getTimeout() * 1000);
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            // Collects the request line byte by byte. CR is skipped, LF stores -2 in prev to end
            // the loop, and end of stream ends it through prev = -1. For "GET /about
            // HTTP/1.1\r\n", bb holds "GET /about HTTP/1.1".
            int prev = 0;
            while (prev >= 0) {
                int current = input.read();
                switch (current) {
                    case '\n':
                        prev = -2;
                        continue;
                    case '\r':
                    case -1:
                        break;
                    default:
                        bb.write((byte) current);
                        break;
                }
                prev = current;
            }
            headerLine = bb.toString(UTF8_CHARSET);
            if (headerLine.startsWith("POST")) {
                // The second space-separated token is the path, e.g. "/connect" from "POST
                // /connect HTTP/1.1". A line without a space makes line1[1] throw, and the client
                // gets a 500.
                String line1[] = headerLine.split(" ");
                // readParams must run before routing because it consumes the remaining headers and
                // the body from the same stream.
                Map<String, String> params = readParams(input);
                routePost(line1[1], params);
                // Shutting down output ends the response for the client. This matters where
                // sendResponse sends a short body with no Content-Length.
                socket.shutdownOutput();
            } else if (headerLine.startsWith("GET")) {
                String line1[] = headerLine.split(" ");
                routeGet(line1[1]);
                socket.shutdownOutput();
            } else {
                writeParts(socket.getOutputStream(), "HTTP/1.1 400 Bad Request", LINE_BREAK, LINE_BREAK);
                socket.shutdownOutput();
            }
        } catch (Exception ex) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.log(Level.SEVERE, buildLogMessage(" HANDLER ERROR ", headerLine, ERROR_PREFIX), ex);
                }
                // The exception message is sent as a line after the status. A null message makes
                // writeParts throw, and the nested handler then only logs when debug is enabled.
                writeParts(socket.getOutputStream(), "HTTP/1.1 500 Internal Server Error", LINE_BREAK, ex.getMessage(), LINE_BREAK,
                        LINE_BREAK);
                socket.shutdownOutput();
            } catch (Exception bex) {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.log(Level.SEVERE, buildLogMessage(" HANDLER EXCEPTION HANDLER ERROR ", headerLine, ERROR_PREFIX), bex);
                    }
                } catch (Exception xe) {
                    // ignored
                }
            }
        }

        try {
            // Runs on every path, so the socket closes at least one second after the response
            // output was shut down. An interrupt is re-flagged on the thread rather than lost.
            sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        try {
            socket.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Prefix tests run in order, so "/formX" also matches "/form". Paths that match no prefix fall
     * through to the HTML page, then named resources, then OAuth token handling, and finally 404.
     */
    private void routeGet(String path) throws IOException {
        if (path.startsWith("/form")) {
            // Serves the ODBC or JDBC configuration form description, depending on settings.odbc.
            sendResource(JSON_UTF8_MIME, settings.odbc ? "odbcConfig.json" : "jdbcConfig.json");
            return;

        } else if (path.startsWith("/oauth2")) {
            HttpResult result = oauthRouter.redirect(path);
            writeParts(socket.getOutputStream(), result.getBody());
            return;

        } else if (path.startsWith("/diags")) {
            serveDiagnostics();
            return;

        } else if (path.startsWith("/options")) {
            sendText(JSON_UTF8_MIME, settings.options.toString(), 200);
            return;

        } else if (path.startsWith("/help/")) {
            // Drops the six characters of "/help/", so "/help/Intro.html" looks up "Intro.html".
            serveHelp(path.substring(6));
            return;

        } else if (path.startsWith("/about")) {
            serveAbout();
            return;

        } else if (path.startsWith("/types")) {
            sendText(JSON_UTF8_MIME,
                    PhoenixDriver.describeTypes(settings.driver).toString(), 200);
            return;

        } else if (path.startsWith("/relay") && path.toLowerCase().contains("url=")) {
            relayUrl(path.split("(?i)url=")[1]);
        }
        // Any path containing "html" gets the single gzipped portal page.
        if (path.contains("html")) {
            sendResource(HTML_MIME, "portal-web.html.gz");
        } else {
            // The first portal resource whose name appears anywhere in the path wins. Its
            // Content-Type comes from the text after the last dot, so "logo.svg" is sent as
            // image/svg+xml.
            for (String name : settings.driver.getPortalResources()) {
                int pos = name.lastIndexOf('.');
                String ext = name.substring(pos + 1);
                if (ext.endsWith(".gz")) {
                    ext = name.substring(name.substring(0, pos).lastIndexOf('.') + 1);
                }
                if (path.contains(name)) {
                    sendResource(MIME_TYPES.get(ext), name);
                    return;
                }
            }

            // A null result means the OAuth router did not claim the path.
            HttpResult result = oauthRouter.handleToken(path);
            if (result != null) {
                sendResponse(result.getContentType(), result.getBody(), result.getStatusCode());
                return;
            }

            writeParts(socket.getOutputStream(), "HTTP/1.1 404 Not Found", LINE_BREAK, LINE_BREAK);
        }
    }

    /**
     * Builds a three-line log entry: adapter name, driver kind and port; then the request line;
     * then severity and message. Example: "X:jdbc:portal-ui:8080", " Request : GET /x", " ERROR:
     * HANDLER ERROR ".
     */
    private String buildLogMessage(String logMsg,
                                   String headerLine, String severity) {
        StringBuilder st = new StringBuilder(adapterName);
        st.append(settings.odbc ? ":odbc" : ":jdbc")
                .append(":portal-ui:")
                .append(settings.serverSocket.getLocalPort())
                .append(LINE_BREAK)
                .append(" Request : ")
                .append(headerLine)
                .append(LINE_BREAK)
                .append(severity)
                .append(logMsg);
        return st.toString();
    }

    private void serveHelp(final String name) throws IOException {
        // Loads the whole archive on the first help request only; later requests read the cache.
        // The archive lives under the driver class's package path plus "/portal/".
        if (helpResources.isEmpty()) {
            // help archive: zero-terminated UTF-8 key, 3-byte big-endian length, then that many bytes of content
            byte[] buffer = new byte[100];
            int offset = 0;
            String path = '/' + this.settings.driver
                    .getClass().getPackage()
                    .getName().replace('.', '/') + "/portal/" + (this.settings.odbc ? "odbchelp.bin" : "jdbchelp.bin");
            try (BufferedInputStream stream = new BufferedInputStream(this.settings.driver.getClass().getResourceAsStream(path))) {
                // Bytes go into buffer until a zero byte closes a key. The buffer starts at 100
                // bytes and doubles when full, so long keys grow it to 200, then 400, and so on.
                for (int b = -1; ; ) {
                    b = stream.read();
                    if (b == 0 || b == -1) {
                        if (b == -1) {
                            break;
                        }

                        String key = new String(buffer, 0, offset, StandardCharsets.UTF_8);
                        offset = 0;
                        // Length bytes 0x00 0x01 0x02 give 0*65536 + 1*256 + 2 = 258 content
                        // bytes.
                        b = stream.read() & 0xFF;
                        b = b * 256 * 256;
                        b = b + (stream.read() & 0xFF) * 256;
                        b = b + (stream.read() & 0xFF);
                        byte[] value = new byte[b];
                        // read may return fewer bytes than asked, so the loop advances j until the
                        // entry is complete.
                        for (int j = 0; j < b; ) {
                            j = j + stream.read(value, j, b - j);
                        }
                        helpResources.put(key, value);
                        // Skips the key append below and starts the next key with offset already
                        // reset.
                        continue;
                    }
                    if (offset == buffer.length) {
                        buffer = Arrays.copyOf(buffer, buffer.length << 1);
                    }
                    buffer[offset++] = (byte) b;
                }
            }
        }
        final String name2;
        if (name.endsWith(".html")) {
            name2 = name.substring(0, name.length() - 5);
        } else {
            name2 = name;
        }
        // The lookup key drops a trailing ".html", then all dots, then lower-cases, so
        // "Connection.Props.html" becomes "connectionprops".
        final String path = name2.replace(".", "").toLowerCase();
        final byte[] content = helpResources.get(path);
        final OutputStream out = socket.getOutputStream();
        if (content == null) {
            PortalRequestHandler.this.writeParts(out, "HTTP/1.1 404 Not Found", LINE_BREAK, LINE_BREAK);
        } else {
            // The stored bytes are sent as-is under Content-Encoding gzip, so archive entries must
            // already be gzip data.
            final Object[] parts = new Object[] { "HTTP/1.1 200 OK", LINE_BREAK, "Content-Type:", HTML_MIME, LINE_BREAK,
                    "Content-Encoding:gzip", LINE_BREAK, "Content-Length:", content.length, LINE_BREAK, LINE_BREAK, content };
            PortalRequestHandler.this.writeParts(out, parts);
        }
        out.flush();
    }

    /**
     * Builds JSON with three sections: JVM processors and memory, third-party component names with
     * empty values, and every system property as text.
     */
    private void serveDiagnostics() throws IOException {
        final ObjectNode rootNode = TextUtils.JSON_MAPPER.createObjectNode();
        final ObjectNode jvmNode = TextUtils.JSON_MAPPER.createObjectNode();
        final ObjectNode propertiesNode = TextUtils.JSON_MAPPER.createObjectNode();
        final ObjectNode softwareNode = TextUtils.JSON_MAPPER.createObjectNode();

        rootNode.set("JVM Status", jvmNode);
        rootNode.set("Third-Party Components", softwareNode);
        rootNode.set("System Properties", propertiesNode);

        jvmNode.put("Available Processors", Runtime.getRuntime().availableProcessors());
        jvmNode.put("Free Memory", formatBytes(Runtime.getRuntime().freeMemory()));
        jvmNode.put("Total Memory", formatBytes(Runtime.getRuntime().totalMemory()));
        jvmNode.put("Maximum Memory", formatBytes(Runtime.getRuntime().maxMemory()));

        // Copying into a TreeMap sorts the properties by key before they go into the JSON object.
        final Map<String, Object> properties = new TreeMap<>();
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            properties.put(entry.getKey().toString(), entry.getValue());
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            propertiesNode.put(entry.getKey(), entry.getValue().toString());
        }
        for (String product : settings.driver.getThirdPartyComponents()) {
            softwareNode.put(product, "");
        }
        // ODBC builds also list these native libraries.
        if (settings.odbc) {
            softwareNode.put("ICU", "");
            softwareNode.put("libcurl", "");
            softwareNode.put("minizip", "");
            softwareNode.put("OpenSSL", "");
            softwareNode.put("zlib", "");
        }
        sendText(JSON_UTF8_MIME, rootNode.toString(), 200);
    }

    private void serveAbout() throws IOException {
        // Location is the URL-decoded path of the jar or folder this class was loaded from, so an
        // encoded space shows as a space.
        final String location = new File(URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")).getAbsolutePath();
        // Version joins major, minor and build number with dots, e.g. "8.0.123".
        final String version = settings.driver.getMajorVersion() + "."
                + settings.driver.getMinorVersion() + "."
                + PhoenixDriver.getBuildVersion(settings.driverName);
        final ArrayNode years = TextUtils.JSON_MAPPER.createArrayNode();
        years.add(2019);
        years.add(Calendar.getInstance().get(Calendar.YEAR));
        final ObjectNode rootNode = TextUtils.JSON_MAPPER.createObjectNode();
        rootNode.put("Name", settings.getName());
        rootNode.put("Version", version);
        rootNode.put("Location", location);
        rootNode.set("CopyrightYears", years);
        sendText(JSON_UTF8_MIME, rootNode.toString(), 200);
    }

    /**
     * Dividing by a power of ten always terminates, so BigDecimal.divide needs no MathContext. For
     * example, 2,345,678 becomes 2.345678 and rounds HALF_UP to "2.3 megabytes", while 999,999
     * stays "999,999 bytes" with the default locale's grouping.
     */
    private static String formatBytes(final long bytes) {
        if (bytes >= GIGABYTE.longValue()) {
            return new BigDecimal(bytes).divide(GIGABYTE).setScale(1, RoundingMode.HALF_UP).toPlainString() + " gigabytes";
        } else if (bytes >= MEGABYTE.longValue()) {
            return new BigDecimal(bytes).divide(MEGABYTE).setScale(1, RoundingMode.HALF_UP).toPlainString() + " megabytes";
        } else {
            return String.format("%,d", bytes) + " bytes";
        }
    }

    /**
     * Codes other than 200, 400 and 500 get empty reason text, so a 404 status line reads
     * "HTTP/1.1 404 ".
     */
    private String statusText(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 500:
                return "Server Error";
            default:
                return "";
        }
    }

    private void sendText(String mime, String text, int status) throws IOException {
        sendResponse(mime, text.getBytes(StandardCharsets.UTF_8), status);
    }

    /**
     * Only http and https URLs are fetched; anything else throws, and run reports it as 500. The
     * fetched bytes are labelled as JSON whatever the remote content type.
     */
    private void relayUrl(String url) throws IOException {
        final URL target = new URL(url);
        if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
            throw new IOException("Unsupported protocol: " + target.getProtocol());
        }
        sendResponse(JSON_UTF8_MIME, TextUtils.readBytes(target.openStream(), null), 200);
    }

    @Metadata(description = "2021-07-21", author = "jdoe", label = "80:handles-xss")
    private void sendResponse(String mime, byte[] payLoad, int status)
            throws IOException {
        // The header block ends without a line break after the CORS header. Each branch below
        // opens with LINE_BREAK to finish it.
        final OutputStream outs = socket.getOutputStream();
        writeParts(outs, "HTTP/1.1 ", status, " ", statusText(status), LINE_BREAK, "Content-Type:", mime, LINE_BREAK,
                "Access-Control-Allow-Origin:*");

        // Bodies over 64 bytes are gzipped and sized by Content-Length. Bodies of up to 64 bytes
        // go raw with no length header, and the client sees the body end when run shuts down
        // output.
        if (payLoad.length > 64) {
            try (ByteArrayOutputStream bb = new ByteArrayOutputStream();) {
                // The inner try closes the GZIP stream first, so its trailer is written before
                // bb.size() is taken.
                try (GZIPOutputStream zout = new GZIPOutputStream(bb)) {
                    zout.write(payLoad);
                }
                writeParts(outs, LINE_BREAK, "Content-Encoding:gzip", LINE_BREAK, "Content-Length:", bb.size(), LINE_BREAK,
                        LINE_BREAK);
                bb.writeTo(outs);
            }

        } else {
            writeParts(outs, LINE_BREAK, LINE_BREAK, payLoad);
        }
        outs.flush();
    }

    /**
     * Always answers 200 with a gzip body: a stored .gz resource is sent as read, and anything
     * else is compressed here. The lookup tries the driver package's portal folder before the
     * classpath root.
     */
    private void sendResource(String mime, final String address) throws IOException {
        String resourceAddress = address;
        final OutputStream outs = socket.getOutputStream();
        String root = '/' + settings.driver.getClass().getPackage().getName()
                      .replace('.', '/') + "/portal/";
        final byte[] buffer = new byte[1024];
        InputStream ins = null;
        byte[] payLoad;
        // For "x.gz", if neither location holds it, the suffix is dropped so the plain lookup
        // below searches for "x".
        if (resourceAddress.endsWith(".gz")) {
            ins = settings.driver.getClass().getResourceAsStream(root + resourceAddress);
            if (ins == null) {
                ins = settings.driver.getClass().getResourceAsStream('/' + resourceAddress);
            }
            if (ins == null) {
                resourceAddress = resourceAddress.substring(0, resourceAddress.length() - 3);
            }
        } else {
            // For "bye.html", tries ".../portal/bye.html.gz" and then "/bye.html.gz" first. A hit
            // renames the address, so the branch below treats it as precompressed.
            ins = settings.driver.getClass().getResourceAsStream(root + resourceAddress + ".gz");
            if (ins == null) {
                ins = settings.driver.getClass().getResourceAsStream('/' + resourceAddress + ".gz");
            }
            if (ins != null) {
                resourceAddress = resourceAddress + ".gz";
            }
        }
        // Falls back to the uncompressed name at both locations. If nothing is found, the read
        // below throws and run answers 500.
        if (ins == null) {
            ins = settings.driver.getClass().getResourceAsStream(root + resourceAddress);
            if (ins == null) {
                ins = settings.driver.getClass().getResourceAsStream('/' + resourceAddress);
            }
        }
        if (resourceAddress.endsWith(".gz")) {
            // NOTE : payload is already gzipped at source
            payLoad = TextUtils.readBytes(ins, null);

        } else {
            // NOTE : payload is not gzipped at source, so gzip it now for the wire
            try (ByteArrayOutputStream bb = new ByteArrayOutputStream();) {
                try (GZIPOutputStream zout = new GZIPOutputStream(bb)) {
                    for (int len = -1; (len = ins.read(buffer)) != -1; ) {
                        zout.write(buffer, 0, len);
                    }
                }
                payLoad = bb.toByteArray();
            }
        }
        ins.close();
        // X-Branded-Name carries the subprotocol prefix, and Access-Control-Expose-Headers lets
        // browser scripts from other origins read it.
        writeParts(outs, "HTTP/1.1 200 OK", LINE_BREAK, "Content-Type:", mime,  LINE_BREAK, "X-Branded-Name:",
                BaseDataSource.getSubProtocolPrefix(),
                LINE_BREAK, "Content-Encoding:gzip", LINE_BREAK, "Content-Length:", payLoad.length, LINE_BREAK,
                "Access-Control-Expose-Headers:", "X-Branded-Name", LINE_BREAK,
                "Access-Control-Allow-Origin:*", LINE_BREAK, LINE_BREAK, payLoad);
        outs.flush();
    }

    /**
     * byte[] parts are written raw; every other part goes through toString as UTF-8, so Integer
     * lengths become decimal text. A null part throws.
     */
    private void writeParts(OutputStream outs, Object... parts)
            throws IOException {
        for (Object part : parts) {
            if (part instanceof byte[]) {
                outs.write((byte[]) part);
            } else {
                outs.write(part.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Keeps only digit characters and ignores the rest: "1,000" gives 1000 and "-5" gives 5. A
     * missing value, "abc" or "0" gives defValue.
     */
    private int parseIntParam(Map<String, String> params, String key, int defValue) {
        String value = params.get(key);
        if (value == null) {
            return defValue;
        }
        Integer number = null;
        for (int k = 0; k < value.length(); k++) {
            char cc = value.charAt(k);
            if (cc >= '0' && cc <= '9') {
                number = (number == null) ? 0 : (number * 10);
                number = number + cc - '0';
            }
        }
        if ((number == null) || (number <= 0)) {
            return defValue;
        } else {
            return number;
        }
    }

    /**
     * Requests flagged safari=true get a one-hour deadline or timeout in routePost.
     */
    private boolean isSafari(final Map<String, String> params) {
        return "true".equals(params.get("safari"));
    }

    private void routePost(String path, Map<String, String> params)
            throws IOException {
        // Keeps the server alive: one hour for Safari clients, otherwise the configured timeout.
        if (path.startsWith("/ping")) {
            if (isSafari(params)) {
                settings.extendDeadline(3600);
            } else {
                settings.extendDeadline(settings.getTimeout());
            }
            sendText(JSON_UTF8_MIME, "{\"success\":true}", 200);

        } else if (path.startsWith("/validate")) {
            validate(params);
        } else if (path.startsWith("/connect")) {
            connect(params);
        } else if (path.startsWith("/oauth2")) {
            HttpResult result = oauthRouter.authorize(params);
            sendResponse(result.getContentType(), result.getBody(), result.getStatusCode());
        } else if (path.startsWith("/save")) {
            writeParts(socket.getOutputStream(), "HTTP/1.1 501 Not Implemented", LINE_BREAK, LINE_BREAK);
        } else if (path.startsWith("/changeTimeout")) {
            if (isSafari(params)) {
                // The reply reports success whatever trySetTimeout does with the requested value.
                settings.trySetTimeout(3600, 5);
            } else {
                settings.trySetTimeout(settings.getTimeout(), 5);
            }
            sendText(JSON_UTF8_MIME, "{\"success\":true}", 200);
        } else if (path.startsWith("/sample")) {
            // The three entity routes each build a fresh EntityQueryHelper and differ only in the
            // mode string passed to query.
            sendText(JSON_UTF8_MIME, new EntityQueryHelper(adapterName, settings.driverName).query(params, "SAMPLE"), 200);
        } else if (path.startsWith("/entityDetails")) {
            sendText(JSON_UTF8_MIME, new EntityQueryHelper(adapterName, settings.driverName).query(params,
                    "ENTITYDETAILS"), 200);
        } else if (path.startsWith("/entityRelations")) {
            sendText(JSON_UTF8_MIME, new EntityQueryHelper(adapterName, settings.driverName).query(params,
                    "ENTITYRELATIONS"), 200);
        } else if (path.startsWith("/readFile")) {
            readFile(params);
        } else if (path.startsWith("/quit")) {
            // The goodbye page is written before the stopped flag is raised on the shared
            // settings.
            sendResource(HTML_MIME, "bye.html");
            settings.stopped = true;
        } else {
            writeParts(socket.getOutputStream(), "HTTP/1.1 400 Bad Request", LINE_BREAK, LINE_BREAK);
        }
    }

    /**
     * Loads the property configuration for connection "dv" and returns each property's error state
     * as JSON; LinkedHashMap keeps loading order in the output. URISyntaxException is wrapped as
     * IOException so run answers 500.
     */
    private void validate(Map<String, String> params) throws IOException {
        final String dv = params.get("dv");
        final Map<String, ConnectionProperties2.PropertyError> config = new LinkedHashMap<>();
        try {
            MetadataHelper.loadConfig(settings.driverName, dv, config, null);
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        sendText(JSON_UTF8_MIME, MetadataHelper.toObjectNode(config).toString(), 200);
    }


    /**
     * Always replies 200 with JSON holding connection, sql, and either results or an error. A
     * failed connect stops right after recording the error.
     */
    private void connect(Map<String, String> params) throws IOException {
        final String us = params.get("us");
        final String dv = params.get("dv");
        // The row limit defaults to 100, and parseIntParam never returns less than 1 here.
        final Integer rowCount = parseIntParam(params, "top", 100);
        String sql = params.get("sql");
        Connection conn = null;
        // A blank sql falls back to the configured portal page text, then to LIST_TABLES_SQL.
        if (TextUtils.isBlank(sql)) {
            String txt = settings.getPortalPage();
            if (TextUtils.isBlank(txt)) {
                sql = LIST_TABLES_SQL;
            } else {
                sql = txt;
            }
        }
        final ObjectNode rootNode = TextUtils.JSON_MAPPER.createObjectNode();
        rootNode.put("connection", dv);
        rootNode.put("sql", sql);
        try {
            conn = MetadataHelper.connect(dv, us, params,false);
        } catch (Exception ex) {
            rootNode.put("error", ex.getMessage());
        }
        if (conn == null) {
            sendText(JSON_UTF8_MIME, rootNode.toString(), 200);
            return;
        }
        try {
            // The isolation level is set only when the subprotocol prefix is not "datadirect".
            if (! "datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
                // vendor-specific isolation level
                conn.setTransactionIsolation(2112);
            }
            runQuery(conn, sql, rowCount, rootNode);
            // The entity lookup follows the query and matches on the same SQL text. It runs only
            // when hasEntityColumn finds the column.
            if (hasEntityColumn(conn)) {
                addEntityResponse(conn, sql, rootNode);
            }
        } catch (Exception ex) {
            rootNode.put("error", ex.getMessage());
        } finally {
            // Closes the connection on both success and error paths before the reply is sent.
            TextUtils.closeQuietly(conn);
        }
        sendText(JSON_UTF8_MIME, rootNode.toString(), 200);
    }


    @Metadata(description = "2021-05-01", author = "jdoe", label = "89:portal-sql-injection")
    void runQuery(final Connection conn, final String sql, final Integer rowCount,
                  final ObjectNode rootNode) throws SQLException {
        // "rows" is attached first, so it exists as an empty array for update statements or when
        // execute throws.
        final ArrayNode rowsNode = TextUtils.JSON_MAPPER.createArrayNode();
        rootNode.set("rows", rowsNode);
        String query = "SELECT * FROM NULL";
        // A negative rowCount replaces the statement with a fixed query. From connect the count is
        // always positive, so the caller's SQL runs.
        if (rowCount >= 0) {
            query = sql;
        }
        try (Statement stmt = conn.createStatement()) {
            if (stmt.execute(query)) {
                try (ResultSet rs = stmt.getResultSet()) {
                    final ArrayNode namesNode = TextUtils.JSON_MAPPER.createArrayNode();
                    final ArrayNode typesNode = TextUtils.JSON_MAPPER.createArrayNode();
                    rootNode.set("names", namesNode);
                    rootNode.set("types", typesNode);
                    // Names use column labels, so aliases appear; types come from ResultPrinter.
                    final int columnCount = rs.getMetaData().getColumnCount();
                    for (int j = 1; j <= columnCount; j++) {
                        namesNode.add(rs.getMetaData().getColumnLabel(j));
                        typesNode.add(ResultPrinter.describeColumnType(rs.getMetaData(), j));
                    }
                    // With rowCount 2, the third next() moves rowIndex to 3 and stops the loop. So
                    // at most rowCount rows are returned, each value read as a string.
                    int rowIndex = 0;
                    while (rs.next()) {
                        rowIndex = rowIndex + 1;
                        if (rowIndex > rowCount) {
                            break;
                        }
                        final ArrayNode dataNodes = TextUtils.JSON_MAPPER.createArrayNode();
                        rowsNode.add(dataNodes);
                        for (int j = 1; j <= columnCount; j++) {
                            dataNodes.add(rs.getString(j));
                        }
                    }
                }
            } else {
                // For statements without a result set, the update count goes into "information",
                // e.g. "...affected rows was 3.".
                final int affectedRows = stmt.getUpdateCount();
                rootNode.put("information", String.format(
                        "Statement executed successfully. The number of " + "affected rows was %d.",
                        affectedRows));
            }
        }
    }


    /**
     * Looks up the ENTITY recorded for this exact SQL text and adds the first match as
     * entityResponse. No match leaves rootNode unchanged.
     */
    void addEntityResponse(final Connection conn, final String sql, final ObjectNode rootNode) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(FIND_ENTITY_SQL)) {
            stmt.setString(1, sql);
            try (ResultSet rsEntity = stmt.executeQuery()) {
                if (rsEntity.next()) {
                    rootNode.put("entityResponse", rsEntity.getString("ENTITY"));
                }
            }
        }
    }


    /**
     * Reads header lines, lower-cased with CR dropped, until one starts with "content-length:",
     * leaving the stream just after that line. It does not stop at the blank line ending the
     * headers, so without such a header it reads on until end of stream and returns 0.
     */
    private int readContentLength(InputStream in) throws IOException {
        final StringBuilder xx = new StringBuilder();
        String line = "";
        while (true) {
            int cc = in.read();
            if (cc == -1) {
                return 0;
            }

            if (cc == '\n') {
                line = xx.toString().toLowerCase();
                if (line.startsWith("content-length:")) {
                    break;
                }
                xx.setLength(0);
            } else if (cc != '\r') {
                xx.append((char) cc);
            }
        }

        // Digits after the colon form the length, so "content-length: 42" gives 42.
        int number = 0;
        for (int j = line.indexOf(':') + 1; j < line.length(); j++) {
            final char cc = line.charAt(j);
            if (cc >= '0' && cc <= '9') {
                number = (number * 10) + cc - '0';
            }
        }
        return number;
    }

    /**
     * Must be called right after the request line, since readContentLength and the header skip
     * below consume the stream in order.
     */
    private Map<String, String> readParams(InputStream ins) throws IOException {
        final int postSize = readContentLength(ins);
        // Starts at 1 because the content-length line's newline was already read. Any other
        // character resets the count, so the loop stops at the first empty line; if that header
        // was last, the next "\r\n" ends it at once.
        int crlfCount = 1;
        while (crlfCount != 2) {
            int c = ins.read();
            if (c == -1) {
                throw new IOException("Unexpected end of request headers");
            }
            if (c == '\n') {
                crlfCount++;
            } else if (c != '\r') {
                crlfCount = 0;
            }
        }
        byte[] buffer = new byte[postSize];
        int loadedCount = 0;
        // read may return 0 or fewer bytes than asked, so the loop continues until postSize bytes
        // arrive. End of stream before that throws.
        while (loadedCount < postSize) {
            int read = ins.read(buffer, loadedCount, buffer.length - loadedCount);
            if (read > 0) {
                loadedCount = loadedCount + read;
            } else if (read < 0) {
                throw new IOException("Unexpected end of request body");
            }
        }
        final Map<String, String> params = new HashMap<>();
        // JSON bodies are not parsed, so those requests route with an empty map.
        if ((buffer.length == 0) || (buffer[0] == '{')) { // if JSON or Nothing
            return params;
        }
        // "dv=a%20b&top=5" gives dv "a b" and top "5". A repeated key keeps its last value, and a
        // pair without "=" makes substring throw, which run answers with 500.
        String[] lines = new String(buffer, StandardCharsets.UTF_8).split("\\&");
        for (String line : lines) {
            int order = line.indexOf('=');
            params.put(URLDecoder.decode(line.substring(0, order), UTF8_CHARSET),
                    URLDecoder.decode(line.substring(order + 1), UTF8_CHARSET));
        }
        return params;
    }

    /**
     * Replies with the file's text under "file" or an "error" message, always with status 200. A
     * missing path makes new File throw, which is caught as an error.
     */
    private void readFile(final Map<String, String> params) throws IOException {
        String path = params.get("path");
        final ObjectNode rootNode = TextUtils.JSON_MAPPER.createObjectNode();
        try {
            // Canonical paths resolve ".." and links before the prefix test against the canonical
            // working folder, so "../x" is refused.
            File f = new File(path);
            // Only files within the working folder are read.
            if (!f.getCanonicalFile().toPath().startsWith(new File("").getCanonicalFile().toPath())) {
                rootNode.put("error", "File Path : " + f.getAbsolutePath() + " is outside the working folder");
            } else if (!f.exists() || !f.isFile()) {
                rootNode.put("error", "File Path : " + f.getAbsolutePath() + " Does not exist");
            } else {
                rootNode.put("file", TextUtils.readString(Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8),
                        0));
            }
        } catch (Exception ex) {
            rootNode.put("error", ex.getMessage());
        }
        sendText(JSON_UTF8_MIME, rootNode.toString(), 200);
    }

    /**
     * Any SQL error, such as a missing table, counts as no column, so connect skips the entity
     * lookup instead of failing.
     */
    private boolean hasEntityColumn(final Connection conn) {
        boolean result = false;
        try (PreparedStatement stmt = conn.prepareStatement(COLUMN_CHECK_SQL)) {
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    result = true;
                }
            }
        } catch (SQLException ignore) {
            // ignored
        }
        return result;
    }

}
