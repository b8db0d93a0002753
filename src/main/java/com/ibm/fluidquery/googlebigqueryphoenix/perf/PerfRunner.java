/*
 * Runs a suite of timed SQL test cases, read from a JSON config, against a JDBC connection string
 * and prints a report plus a CSV row for each test. main parses the options, loadConfig fills the
 * shared static tests array and the connection string, and if the config asks for mocking,
 * setUpMockRest starts a MockRestClient service and registers its endpoints before any test runs.
 * runTests then calls runTest for each selected 1-based test number. runTest opens a connection,
 * runs the SQL for the requested number of iterations, and fills a QueryStats with timings, CPU
 * time, memory peak and GC deltas, plus REST and session counters from the driver's system tables
 * when the -d flag is set.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.perf;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.core.JsonParseException;
import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.JsonNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.portal.MemoryMonitorThread;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

/**
 * Test numbers are 1-based on the command line and in reports; tests[n - 1] holds test n.
 */
public class PerfRunner {
    /**
     * Set only by setUpMockRest, so it is null unless the config enables mocking.
     */
    private MockRestClient mockRest;
    /**
     * The JDBC connect string to the service on which the test is executed
     */
    private String connectionString;
    /**
     * If true, the JDBC connect string references the mock REST service, otherwise false
     */
    private boolean mocking;
    /**
     * Both streams default to the console; the -o= option replaces them with a report file and a
     * matching .csv file.
     */
    private static PrintStream out = System.out;
    private static PrintStream csvOut = System.out;

    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    /**
     * Set by -m; it is passed to QueryStats.printReport and also gates the stop call in
     * tearDownMockRest.
     */
    private static boolean reportMemory = false;

    /**
     * Set by -r; echoes each REST event row to the console while the debug statistics are
     * gathered.
     */
    private static boolean reportRestEvents = false;

    /**
     * Defaults when a key is absent: name is the zero-based array index as text, comment and
     * options are empty, iterations is 1, showData is false and delay is 0 ms.
     */
    private static class TestCase {
        private String name;
        private String comment;
        private String options;
        private String sql;
        private int iterations;
        private boolean showData;
        private int delayMs;

        /**
         * config is the "tests" JSON array, not the whole document, and index picks the element.
         */
        private TestCase(JsonNode config, int index) {
            JsonNode test = config.get(index);

            this.name = test.path("name").asText(Integer.toString(index));
            this.comment = test.path("comment").asText("");
            this.options = test.path("options").asText("");
            // With no default given, a missing "sql" key yields an empty string.
            this.sql = test.path("sql").asText();
            this.iterations = test.path("iterations").asInt(1);
            this.showData = test.path("showData").asBoolean(false);
            this.delayMs = test.path("delay").asInt(0);
        }
    }

    /**
     * Static and replaced on each loadConfig call, so only one config is active per process.
     */
    private static TestCase[] tests;

    PerfRunner() {
    }

    /**
     * @param fileName the name of the file containing the test cases and information about the service to use
     * @return true if the file could be read and the test cases are valid, otherwise false
     */
    private boolean loadConfig(String fileName) throws IOException {
        // The options null check below is the only thing that can make this false.
        boolean valid = true;

        File file = new File(fileName);
        // A file at the given path is preferred; otherwise the name is looked up as a classpath
        // resource next to this class.
        try (InputStream in = file.exists() ? new FileInputStream(file) : PerfRunner.class.getResourceAsStream(fileName)) {
            JsonNode config = TextUtils.JSON_MAPPER.readValue(in, JsonNode.class);

            this.connectionString = config.get("connectionString").asText("");
            out.println("Connection String: " + this.connectionString);

            // Takes everything after the first "/epd/" in the connection string, for display only.
            String restFile = this.connectionString.substring(this.connectionString.indexOf("/epd/") + 5);
            out.println("Rest File: " + restFile);
            out.println();

            this.mocking = config.path("mocking").asBoolean(false);

            JsonNode jsonTests = config.get("tests");
            tests = new TestCase[jsonTests.size()];
            for (int ii = 0; ii < jsonTests.size(); ++ii) {
                tests[ii] = new TestCase(jsonTests, ii);

                if (tests[ii].options == null) {
                    out.println("Connection String cannot be null for SQL statement: " + tests[ii].sql);
                    valid = false;
                }
            }
        } catch (JsonParseException jpe) {
            // Any failure while reading the config ends the process with exit code -1 instead of
            // returning false.
            logException(jpe);
            System.exit(-1);
        } catch (IOException ioe) {
            out.println(String.format("Unable to open file '%s'. The file should be located in the process working directory.", fileName));
            logException(ioe);
            System.exit(-1);
        } catch (Exception ex) {
            logException(ex);
            System.exit(-1);
        }
        return valid;
    }

    private void setUpMockRest() throws IOException {
        // Reads the port from the text between "localhost:" and the next "/epd"; for
        // "...localhost:8443/epd/x" portStr becomes "8443".
        int start = this.connectionString.indexOf("localhost:") + 10;
        int end = this.connectionString.indexOf("/epd", start);

        this.mockRest = new MockRestClient(true);

        int port = 0;
        String portStr = this.connectionString.substring(start, end);
        // The placeholder asks the service for port 0, and the port it reports is written back
        // into the connection string so every test connects to it.
        if ("${mockrest.port}".equals(portStr)) {
            port = this.mockRest.startService(0);
            this.connectionString = this.connectionString.replace("${mockrest.port}", Integer.toString(port));
        } else {
            port = Integer.parseInt(portStr);
            this.mockRest.startService(port);
        }


        // Each script endpoint lists the shared perfutil.js before its own script, and all
        // endpoints must be registered before the first test connects.
        this.mockRest.addScriptEndpoint("parent", "/perf/perfutil.js", "/perf/parent.js");
        this.mockRest.addScriptEndpoint("child", "/perf/perfutil.js", "/perf/child.js");
        this.mockRest.addScriptEndpoint("complex", "/perf/perfutil.js", "/perf/complex.js");
        this.mockRest.addResourceEndpoint("rest", "perf");
    }

    /**
     * Stops the service only when -m was given.
     */
    private void tearDownMockRest() {
        if (reportMemory) {
            this.mockRest.stopService();
        }
    }

    /**
     * test is the 1-based test number; iterations must be at least 1, since rows and resp are
     * divided by it.
     */
    private QueryStats runTest(int test, int iterations) throws SQLException {

        int testIndex = test - 1;

        StringBuilder sb = new StringBuilder(256);

        QueryStats m = new QueryStats();

        // et1 is taken before connecting, rt1 once the statement is ready and rt2 after the last
        // iteration, so connection time and query time are measured separately.
        long rt1 = 0, rt2 = 0, ct1 = 0, ct2 = 0, et1 = 0;

        Connection con = null;
        Statement stmt = null;

        boolean pin = true;
        // One time-to-first-result per iteration, averaged later.
        long[] resp = new long[iterations];

        System.gc();

        String cs = buildConnectionUrl(testIndex);

        String sql = tests[testIndex].sql;

        m.setQueryIndex(test);
        m.setSql(sql);
        m.setComment(tests[testIndex].comment);
        // Start and finish stamps use local time with millisecond precision.
        m.setStartTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(System.currentTimeMillis()));
        m.setConnectionOptions(tests[testIndex].options);

        m.setIterations(iterations);

        boolean showData = tests[testIndex].showData;

        // The delay is recorded only when nonzero; buildConnectionUrl applies it to the URL only
        // when mocking.
        if (tests[testIndex].delayMs != 0) {
            m.setDelay(tests[testIndex].delayMs);
        }

        // A new monitor per test; the finally block stops it and records its peak, even when the
        // test throws.
        profiler = new MemoryMonitorThread();
        profiler.startMonitor();

        // Each slot first gets the negated cumulative GC count and time, and the finally block
        // adds the current values, leaving the change during this test; e.g. -40 + 43 gives 3
        // collections.
        long[] gcTime = new long[ManagementFactory.getGarbageCollectorMXBeans().size()];
        long[] gcCount = new long[gcTime.length];

        int ii = 0;
        for (GarbageCollectorMXBean gcInfo : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcTime[ii] -= gcInfo.getCollectionTime();
            gcCount[ii] -= gcInfo.getCollectionCount();
            ++ii;
        }

        et1 = System.nanoTime();
        try (Connection conn = DriverManager.getConnection(cs)) {
            m.setDriverName(conn.getMetaData().getDriverName());
            m.setDriverVersion(conn.getMetaData().getDriverVersion());

            try (Statement stmt2 = conn.createStatement()) {

                int rows = 0;

                // Resetting here keeps the memory used while connecting out of the reported peak.
                profiler.reset();

                rt1 = System.nanoTime();

                ct1 = threadBean.getCurrentThreadCpuTime();

                for (int i = 0; i < iterations; i++) {

                    // Sent before every iteration, not just once.
                    stmt2.execute("PIN HTTP CACHE");

                    // pin is never cleared, so hot is true in every iteration and each one records
                    // its time until executeQuery returns.
                    boolean hot = pin;

                    long t1 = System.nanoTime();

                    try (ResultSet rs = stmt2.executeQuery(sql)) {
                        if (hot) {
                            resp[i] = System.nanoTime() - t1;
                            hot = false;
                        }
                        // showData rows go to the console, not to the -o report file.
                        while (rs.next()) {
                            if (showData) ResultPrinter.writeRecord(System.out, rs, true);
                            rows++;
                        }
                    }

                }
                // Thread CPU time covers only this thread; the parse and fetch-ahead threads are
                // read from the system timing table below.
                ct2 = threadBean.getCurrentThreadCpuTime();

                rt2 = System.nanoTime();

                // Average rows per iteration; 3 iterations that return 300 rows in total report
                // 100.
                m.setRowCount(rows / iterations);

                long respAvg = 0;
                for (int j = 0; j < iterations; j++) respAvg += resp[j];
                // Sum of per-iteration response times divided by the iteration count, e.g. 30 ms +
                // 50 ms over 2 iterations gives 40 ms.
                respAvg = iterations > 1 ? (respAvg / (long) iterations) : respAvg;
                // Nanoseconds are cut to whole milliseconds, then turned into seconds:
                // 1,234,567,890 ns gives 1234 ms, then 1.234.
                m.setConnectionTime((float) ((int) ((rt1 - et1) / 1000000) / 1000.0));
                m.setElapsedTime((float) ((int) ((rt2 - rt1) / 1000000) / 1000.0));

                m.setFirstResponseTime(respAvg / 1000000000.);
                m.setMainThreadCpuTime((ct2 - ct1) / 1000000000.);

                // The first two rows, ordered by slot, are read as parse-thread CPU nanos and
                // fetch-ahead CPU nanos, in that order.
                try (ResultSet rs = stmt2.executeQuery("SELECT NANOS FROM information_schema.system_timing ORDER BY slot ASC")) {
                    rs.next();
                    m.setParseThreadCpuTime(rs.getLong(1) / 1000000000.);

                    rs.next();
                    m.setFetchAheadCpuTime(rs.getLong(1) / 1000000000.);
                }

                // Set by -d; without it the REST and session counters stay unset in QueryStats.
                if (debug) {
                    int hits = 0;

                    String query = "SELECT sequence, skip, take, columns, rows, bytes, duration, status, format, start_fetch, finish_fetch, start_parse, finish_parse, thread, cache FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE ASC";

                    try (ResultSet rs = stmt2.executeQuery(query)) {
                        int count = 0;
                        int total = 0;
                        int duration = 0;
                        int byteCount = 0;
                        int totalDuration = 0;
                        boolean any = false;

                        // A cached event only adds to hits; a non-cached one adds its bytes and
                        // counts toward total, and adds to the duration average only if it
                        // returned rows.
                        while (rs.next()) {
                            duration = rs.getInt("duration");
                            boolean cache = rs.getString("cache").equals("true");
                            int cmpltSize = rs.getInt("rows");
                            if (reportRestEvents) ResultPrinter.writeRecord(System.out, rs, true);
                            if (cache) {
                                hits++;
                            } else {
                                byteCount += (rs.getInt("bytes"));
                                if (cmpltSize > 0) {
                                    totalDuration += duration;
                                    count++;
                                }
                                total++;
                            }
                            any = true;
                        }


                        if (any) {
                            m.setTotalServiceRequests(total);
                            m.setCachedServiceResponses(hits);
                            // Divides total duration by the events with rows, then by 1000;
                            // durations summing to 4500 over 3 events give 1.5.
                            m.setAvgServiceResponse(count > 0 ? totalDuration / (double) count / 1000.0D : 0.0D);
                            m.setTotalPayloadBytes(byteCount);

                            query = "SELECT thread, cache, COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS GROUP BY thread, cache ORDER BY thread, cache";

                            try (ResultSet rs2 = stmt2.executeQuery(query)) {
                                while (rs2.next()) {
                                    String thread = rs2.getString(1);
                                    // Thread names are grouped by their text before the last '-',
                                    // so "worker-3" and "worker-7" add to one "worker" entry.
                                    m.addRestEvent(thread.substring(0, thread.lastIndexOf('-')), rs2.getBoolean(2), rs2.getInt(3));
                                }
                            }

                            // Counts non-cached requests that returned no rows; if several rows
                            // came back, the loop would keep only the last.
                            query = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE (rows = 0 OR rows IS NULL) AND cache = false";

                            try (ResultSet rs2 = stmt2.executeQuery(query)) {
                                while (rs2.next()) {
                                    m.setNoRowsRestRequests(rs2.getInt(1));
                                }
                            }
                        }
                    }


                    query = "SELECT WS_CALL_COUNT,WS_AGGREGATE_CALL_COUNT,REST_AGGREGATE_CALL_COUNT,WS_FETCH_COUNT,WS_ORDER_BY_COUNT,WS_SKIP_COUNT,WS_LIMIT_COUNT from INFORMATION_SCHEMA.SYSTEM_REMOTE_SESSIONS";

                    try (ResultSet rs = stmt2.executeQuery(query)) {
                        int call_count = 0;
                        int fetch_count = 0;
                        int orderby_count = 0;
                        int skip_count = 0;
                        int limit_count = 0;

                        // Sums over every remote session row; columns 2 and 3 are selected but not
                        // read.
                        while (rs.next()) {
                            call_count += rs.getInt(1);
                            fetch_count += rs.getInt(4);
                            orderby_count += rs.getInt(5);
                            skip_count += rs.getInt(6);
                            limit_count += rs.getInt(7);
                        }

                        // Totals are reported per iteration, e.g. 12 calls over 4 iterations give
                        // 3; counts of zero are stored as 0 for the first two, while the last
                        // three are set only when positive.
                        m.setTotalWebRequests(call_count > 0 ? call_count / iterations : call_count);
                        m.setFetchRequests(fetch_count > 0 ? fetch_count / iterations : fetch_count);
                        if (orderby_count > 0) m.setOrderbyRequests(orderby_count / iterations);
                        if (skip_count > 0) m.setSkipRequests(skip_count / iterations);
                        if (limit_count > 0) m.setLimitRequests(limit_count / iterations);
                    }
                }
            }
        } finally {
            // Runs even when the connection or a query fails, so partial stats still get a memory
            // peak, GC lines and a finish time.
            m.setMemoryHighWaterMark(profiler.stopAndGetPeak());
            ii = 0;

            sb.setLength(0);

            for (GarbageCollectorMXBean gcInfo : ManagementFactory.getGarbageCollectorMXBeans()) {
                gcTime[ii] += gcInfo.getCollectionTime();
                gcCount[ii] += gcInfo.getCollectionCount();

                // Drops the first three characters of each collector name and pool name when
                // building the GC line.
                sb.append(gcInfo.getName().substring(3)).append('(');

                boolean first = true;
                for (String name : gcInfo.getMemoryPoolNames()) {
                    if (!first) sb.append(", ");
                    first = false;
                    sb.append(name.substring(3));
                }

                sb.append(')');

                // The GC counters are cumulative per process; the values taken before the test were subtracted above.

                sb.append(String.format(" - Collections: %s, Time: %ss", gcCount[ii], gcTime[ii] / 1000.0));
                m.addExtraLine(sb.toString());
                sb.setLength(0);
                ++ii;
            }

            m.setFinishTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(System.currentTimeMillis()));
        }
        return m;
    }

    /**
     * Appends the test's options after a ';'; for example, connection "...epd/a", options "A=1"
     * and a 200 ms delay with mocking on give "...epd/a;A=1;DebugPageLatency=200".
     */
    private String buildConnectionUrl(int testIndex) {
        String cs = this.connectionString + ";" + tests[testIndex].options;

        if (this.mocking) {
            int debugDelayMs = tests[testIndex].delayMs;
            if (debugDelayMs > 0) {
                cs += ";DebugPageLatency=" + debugDelayMs;
            }
        }
        return cs;
    }

    /**
     * A negative or zero iterations value means each test uses its own configured count; a failing
     * test is logged and the loop moves on to the next.
     */
    private void runTests(int firstTest, int lastTest, int iterations) {
        csvOut.println(QueryStats.csvHeader());
        for (int test = firstTest; test <= lastTest; ++test) {
            try {
                collectGarbage();
                QueryStats m = runTest(test, iterations < 1 ? tests[test - 1].iterations : iterations);
                m.printReport(out, reportMemory);
                csvOut.println(m.toCsvRow());
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * Asks for a collection and waits one second before each test; if interrupted, it restores the
     * interrupt flag and returns early.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (java.lang.InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    private static void printUsage() {
        System.out.println(
                "Usage: java <driver jar> --perf <.json file> [options]\n" +
                        "<.json>      Is the file name of the JSON file that includes the tests and connection information\n" +
                        "             for the driver. This file should be located in the working directory.\n" +
                        "Where options include:\n" +
                        "-t=<number>  Which test to run. The default is all tests\n" +
                        "-n=<number>  Only used in conjunction with the '-t' option. It indicates the number of iterations the\n" +
                        "             specified test is to run.\n" +
                        "-m           Specify that the total system memory (KB) used by the driver should be reported. The\n" +
                        "             default is false. This is accomplished by a separate thread executing a Windows command\n" +
                        "             'tasklist /NH /FI \"PID eq <pid>\"'\n" +
                        "-r           Specifies that the REST events details should be reported. The default is false."
        );
    }

    /**
     * args[0] must be the config file; options start at args[1], and unknown options are ignored.
     */
    public static void main(String[] args) {
        int iterations = -1;
        String testId = null;

        // With no arguments, or a single argument that contains "help" or "?", the usage text is
        // printed and nothing runs.
        if (args.length == 0 || (args.length == 1 && (args[0].toLowerCase().contains("help") || args[0].contains("?")))) {
            PerfRunner.printUsage();
        } else {
            // Options are matched by prefix in this order, so any argument beginning with "-m"
            // sets the memory flag.
            for (int i = 1; i < args.length; i++) {
                if (args[i].startsWith("-t=")) {
                    testId = args[i].substring(3);
                } else if (args[i].startsWith("-n=")) {
                    iterations = Integer.parseInt(args[i].substring(3));
                } else if (args[i].startsWith("-m")) {
                    reportMemory = true;
                } else if (args[i].startsWith("-r")) {
                    reportRestEvents = true;
                } else if(args[i].startsWith("-d")) {
                    debug = true;
                } else if (args[i].startsWith("-o=")) {
                    try {
                        // The report goes to the given file and the CSV to the same name plus
                        // ".csv"; if either cannot be opened, the error is logged and the
                        // remaining streams keep their values.
                        out = new PrintStream(new FileOutputStream(args[i].substring(3)));
                        csvOut = new PrintStream(new FileOutputStream(args[i].substring(3) + ".csv"));
                    } catch (FileNotFoundException ioObe) {
                        logException(ioObe);
                    }
                }
            }

            // -n is dropped unless -t was given, so a full run uses each test's own iteration
            // count.
            if (testId == null) {
                iterations = -1;
            }

            PerfRunner runner = new PerfRunner();

            try {
                if (!runner.loadConfig(args[0])) return;
            } catch (IOException ioe) {
                logException(ioe);
                return;
            }
            if (runner.mocking) {
                try {
                    // The mock service must be running, with its port filled into the connection
                    // string, before any test connects.
                    runner.setUpMockRest();
                } catch (Exception ex) {
                    logException(ex);
                    return;
                }
            }
            Integer testNumber = null;
            if (testId != null) {
                try {
                    testNumber = Integer.parseInt(testId);
                } catch (java.lang.NumberFormatException nfe) {
                    // A non-numeric -t value is matched against test names; if nothing matches,
                    // testNumber stays null and all tests run.
                    for (int ii = 0; ii < tests.length; ++ii) {
                        if (testId.equals(tests[ii].name)) {
                            testNumber = ii + 1;
                            break;
                        }
                    }
                }
            }
            // A test number of 0 is treated as "all tests".
            if (testNumber != null) testNumber = testNumber == 0 ? null : testNumber;

            if (testNumber == null) {
                runner.runTests(1, tests.length, iterations);
            } else {
                if (testNumber < 0) {
                    // A negative number counts from the end and runs through to the last test;
                    // with 10 tests, -2 gives 9 and runs tests 9 and 10.
                    testNumber = tests.length + testNumber + 1;
                    runner.runTests(testNumber, tests.length, iterations);
                } else {
                    runner.runTests(testNumber, testNumber, iterations);
                }
            }

            out.println("\n\n");

            if (runner.mocking) {
                runner.tearDownMockRest();
            }
        }
    }

    /**
     * The stack trace always goes to stderr, and also to the report file when -o= has redirected
     * out.
     */
    private static void logException(Exception ex) {
        if (System.out != out) {
            ex.printStackTrace(out);
        }
        ex.printStackTrace(System.err);
    }

    /**
     * Replaced with a new monitor at the start of each runTest call.
     */
    private MemoryMonitorThread profiler = null;

    /**
     * Set by -d; enables the extra system-table queries in runTest.
     */
    private static boolean debug = false;
}
