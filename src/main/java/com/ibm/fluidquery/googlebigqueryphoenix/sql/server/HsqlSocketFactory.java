package com.ibm.fluidquery.googlebigqueryphoenix.sql.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the sockets between the driver and the engine's server: plain ones, or TLS ones with the
 * JVM's default TLS settings.
 */
public final class HsqlSocketFactory
{
    /**
     * Only these two instances exist; getInstance hands out one of them and the constructor is
     * private.
     */
    private static final HsqlSocketFactory PLAIN = new HsqlSocketFactory(false);
    private static final HsqlSocketFactory TLS = new HsqlSocketFactory(true);

    private final boolean tls;

    private HsqlSocketFactory(boolean tls) {
        this.tls = tls;
    }

    public static HsqlSocketFactory getInstance(boolean tls) {
        return tls ? TLS : PLAIN;
    }

    public Socket createSocket(String host, int port) throws IOException {
        // TLS sockets take the key and trust settings of the JVM's default SSLContext.
        Socket socket = (tls ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket(host, port);
        if (socket instanceof SSLSocket) {
            SSLParameters params = ((SSLSocket) socket).getSSLParameters();
            // With HTTPS endpoint identification the handshake also checks that the server
            // certificate names the host given; without it a certificate for any host that the
            // trust store accepts would pass.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) socket).setSSLParameters(params);
        }
        return socket;
    }

    /**
     * @param port the port, 0 for any free one
     * @param address the address to listen on, or null for all
     */
    public ServerSocket createServerSocket(int port, String address) throws IOException {
        ServerSocketFactory factory = tls ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
        // 128 is the backlog of connections queued before accept takes them; a null address
        // listens on all local addresses.
        return factory.createServerSocket(port, 128, address == null ? null : InetAddress.getByName(address));
    }
}
