/*
 * Listens on a loopback port for one HTTP request, the OAuth redirect, and passes its request
 * target to OAuthHandler.handleToken. The constructor binds right away, so a port already in use
 * fails before the thread starts. run then accepts one connection, reads only the request line and
 * answers 200 to a GET. It closes both sockets at the end, so each instance serves exactly one
 * request.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CallbackServer extends Thread {
    private ServerSocket serverSocket;
    private Socket socket;
    private OAuthHandler handler;
    private int port;

    public CallbackServer(OAuthHandler handler, int port) throws IOException {
        this.handler = handler;
        this.port = port;
        this.bind();
    }

    private void bind() throws IOException {
        // getByName(null) yields the loopback address, so only local clients can connect; backlog
        // 0 lets the platform choose its default.
        InetAddress localAddress = InetAddress.getByName(null);
        this.serverSocket = new ServerSocket(port, 0, localAddress);
    }

    @Override
    public void run() {
        try {
            int b = 0;
            try (ByteArrayOutputStream request = new ByteArrayOutputStream()) {
                this.socket = this.serverSocket.accept();
                InputStream is = this.socket.getInputStream();
                // Collects the first line only: CR is dropped, LF sets b to -2 and falls through
                // so the loop ends, and -1 at end of stream also ends it. E.g. "GET /cb?code=x
                // HTTP/1.1\r\n" leaves "GET /cb?code=x HTTP/1.1", whose second space-separated
                // token "/cb?code=x" becomes uri.
                while (b >= 0) {
                    switch (b = is.read()) {
                        case -1:
                            break;
                        case '\n':
                            b = -2;
                        case '\r':
                            break;
                        default:
                            request.write((byte) b);
                    }
                }
                String uri = request.toString("UTF-8");
                if (uri.startsWith("GET")) {
                    String[] header = uri.split(" ");
                    uri = header[1];
                    // The browser is answered and output is shut down before handleToken runs, so
                    // the page it gets does not wait on the token exchange; the HttpResult that
                    // handleToken returns is discarded here.
                    writeResponse(socket.getOutputStream(), "HTTP/1.1 200 OK\r\n\r\n", "Fetching OAuth Tokens...");
                    this.socket.shutdownOutput();
                    Thread.sleep(1000);
                    handler.handleToken(uri);
                }
            }
        }
        catch (Exception e) {
            try {
                writeResponse(socket.getOutputStream(), "HTTP/1.1 400 Bad Request\r\n\r\n", e.getMessage());
                this.socket.shutdownOutput();
            }
            catch (IOException ex) {
                ex.printStackTrace(System.err);
            }
        }
        finally {
            this.close();
        }
    }

    /**
     * Closes the accepted socket, then the server socket; either may still be null, and close
     * errors are ignored.
     */
    public void close() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        }
        catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Writes each argument in order, a byte[] as is and anything else as the UTF-8 bytes of its
     * toString, here the status head and then the body text.
     */
    private void writeResponse(OutputStream os, Object... args) throws IOException {
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                os.write((byte[]) arg);
            } else {
                os.write(arg.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
