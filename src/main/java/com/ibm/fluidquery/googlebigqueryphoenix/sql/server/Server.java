/*
 * Listens on a plain or TLS server socket and gives each accepted connection a daemon thread. That
 * thread reads request packets and writes a response to each until the driver disconnects or the
 * stream ends. A connection must CONNECT first; other requests go to its session, except
 * REQUESTDATA, which takes the next block of a result held back for that connection. Held results
 * sit in a per-connection map under ids numbered from 1, and each leaves the map once its last
 * block is sent. start, stop and main synchronize on the server, which lets main wait until stop
 * runs.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.server;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.OutputChannel;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's server: it runs the sessions of drivers that connect with
 * {@code sqlenginemode=server} over a socket. Each connection gets a thread and an engine
 * session; requests and responses are the packets of {@link Result}. A response with more rows
 * than the request's fetch size goes in blocks: the first block with it, the others when the
 * driver asks for them.
 * <p>
 * Run it as {@code java ... Server [-address host] [-port n] [-tls true]}; the port is 9001
 * unless given.
 */
public class Server
{
    public static final int DEFAULT_PORT = 9001;

    private static final Logger LOGGER = Logger.getLogger("datadirect.cloud.server");

    private String address;
    private int port = DEFAULT_PORT;
    private boolean tls;
    private ServerSocket listener;
    /**
     * Runs acceptLoop; start sets it.
     */
    private Thread acceptor;

    public Server() {
    }

    /** The address to listen on; null for all of this machine's addresses. */
    public void setAddress(String address) {
        this.address = address;
    }

    /** The port to listen on; 0 for any free one. */
    public void setPort(int port) {
        this.port = port;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    /** The port the server listens on. */
    public int getPort() {
        // Before start this is the configured port; once listening it is the bound one, which
        // differs when the configured port was 0.
        return listener == null ? port : listener.getLocalPort();
    }

    /** Starts listening; connections are served on their own threads. */
    public synchronized void start() throws IOException {
        // A second start while already listening does nothing.
        if (listener != null) {
            return;
        }
        listener = HsqlSocketFactory.getInstance(tls).createServerSocket(port, address);
        // The name calls getPort after the listener exists, so it shows the bound port.
        acceptor = new Thread(this::acceptLoop, "engine-server-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.log(Level.CONFIG, "engine server listening on port " + getPort());
    }

    /** Stops listening; sessions being served end when their drivers disconnect. */
    public synchronized void stop() {
        if (listener == null) {
            return;
        }
        try {
            listener.close();
        } catch (IOException e) {
            LOGGER.log(Level.CONFIG, "closing the listener failed", e);
        }
        // Nulling the listener lets start open a new one and ends the wait in main, which
        // notifyAll wakes.
        listener = null;
        notifyAll();
    }

    private void acceptLoop() {
        // The local copy keeps the loop on this socket after stop nulls the field; closing the
        // socket makes accept throw and the loop end.
        ServerSocket socket = listener;
        while (socket != null && !socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread t = new Thread(() -> serve(connection), "engine-session-" + connection.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // An accept that fails because stop closed the socket is expected and is not
                // logged.
                if (!socket.isClosed()) {
                    LOGGER.log(Level.WARNING, "accepting a connection failed", e);
                }
            }
        }
    }

    /** Serves the requests of one driver connection until it disconnects. */
    private void serve(Socket socket) {
        AsyncLogBuilder log = new AsyncLogBuilder(LOGGER);
        PhoenixError errors = new PhoenixError(null, log);
        GregorianCalendar calendar = new GregorianCalendar();
        byte[] buffer = new byte[4096];
        Connection2 session = null;
        // Results held back for later blocks, keyed by ids handed out from lastResultId; both live
        // only as long as this connection.
        Map<Long, RowCursor> pending = new HashMap<Long, RowCursor>();
        long lastResultId = 0;
        try (Socket s = socket) {
            BufferedInputStream bufferedInput = new BufferedInputStream(s.getInputStream());
            // in and the request reader read from the same buffered stream, so bytes it has
            // buffered stay visible to both of them.
            DataInputStream in = new DataInputStream(bufferedInput);
            OutputChannel out = new OutputChannel(s.getOutputStream());
            ResponseWriter writer = new ResponseWriter(buffer, calendar);
            RequestReader reader = new RequestReader(writer, calendar);
            reader.setInput(bufferedInput);
            while (true) {
                Result request;
                try {
                    request = Result.readResult(null, in, reader);
                } catch (EOFException e) {
                    break;
                }
                Result response;
                if (request.getResultType() == Result.CONNECT) {
                    response = Connection2.connect(log, errors, request);
                    if (!response.isError()) {
                        session = SessionFactory.getDatabase(response.getDatabaseId(), response.getSessionId());
                    }
                } else if (session == null) {
                    response = Result.fromError(com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory
                            .create(1301, "not connected"));
                } else if (request.getResultType() == Result.REQUESTDATA) {
                    // The statementId is the id sent with the first block; an id not in the map
                    // gives a null cursor, and nextBlock then returns an empty block.
                    RowCursor rows = pending.get(Long.valueOf(request.statementId));
                    response = Result.newDataResult(request.metaDataRef.get(), null);
                    response.navigator = nextBlock(rows, request.fetchSize, request.statementId, pending);
                    response.statementId = request.statementId;
                    response.fetchSize = request.fetchSize;
                } else {
                    response = session.execute(request);
                    // Only result sets with a positive fetch size and more rows than it are split;
                    // with fetch size 100, 250 rows go as 100 now, then 100 and 50 on two
                    // REQUESTDATA requests, and the last block removes the entry.
                    if (response.isResultSet() && request.fetchSize > 0
                            && response.navigator.getRowCount() > request.fetchSize) {
                        // This id replaces the response's statementId, and the driver sends it
                        // back to ask for more rows.
                        long id = ++lastResultId;
                        RowCursor rows = response.navigator;
                        // reset is called before nextBlock takes the first rows with next().
                        rows.reset();
                        pending.put(Long.valueOf(id), rows);
                        response.navigator = nextBlock(rows, request.fetchSize, id, pending);
                        response.statementId = id;
                        response.fetchSize = request.fetchSize;
                    }
                }
                response.write(session, out, writer);
                // The response to DISCONNECT is still written before the loop ends.
                if (request.getResultType() == Result.DISCONNECT) {
                    break;
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.CONFIG, "connection ended", e);
        } finally {
            if (session != null && !session.isClosed()) {
                // A session still open, e.g. when the stream ended without a DISCONNECT, is
                // disconnected here.
                session.execute(new Result(Result.DISCONNECT));
            }
        }
    }

    /** The next rows of a result the server holds; it drops the result after its last rows. */
    private static RowBuffer nextBlock(RowCursor rows, int fetchSize, long id, Map<Long, RowCursor> pending) {
        RowBuffer block = new RowBuffer();
        // Stops at fetchSize rows or when the cursor runs out, whichever comes first.
        while (block.getRowCount() < fetchSize && rows != null && rows.next()) {
            block.addRow(rows.getRow());
        }
        // If rows remain, the block is marked pending with the id and fetch size so that the
        // driver can ask for the rest; otherwise the entry is removed.
        if (rows != null && rows.hasNext()) {
            block.setPending(id, fetchSize, null, true);
        } else {
            pending.remove(Long.valueOf(id));
        }
        return block;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Server server = new Server();
        // Options come in name-value pairs; a trailing name with no value is ignored, and an
        // unknown name throws.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-address":
                    server.setAddress(args[i + 1]);
                    break;
                case "-port":
                    server.setPort(Integer.parseInt(args[i + 1]));
                    break;
                case "-tls":
                    server.setTls(Boolean.parseBoolean(args[i + 1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        server.start();
        // wait releases the server's monitor so stop can run, and the loop checks the listener
        // again on each wake.
        synchronized (server) {
            while (server.listener != null) {
                server.wait();
            }
        }
    }
}
