package com.ibm.fluidquery.googlebigqueryutil;

import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Connecting to a server's port within the login timeout.
 */
public class SocketConnectorTest
{
    /**
     * A server that takes one more connection and then stops answering: the connector gives up
     * within the login timeout instead of waiting on it.
     */
    @Test(timeout = 10000)
    public void serverThatStopsAnsweringEndsWithinTheLoginTimeout() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        List<Socket> waiting = new ArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 1, loopback))
        {
            // Fill the server's queue of connections it has not accepted, then free one place.
            try
            {
                while (waiting.size() < 100)
                {
                    Socket s = new Socket();
                    waiting.add(s);
                    s.connect(new InetSocketAddress(loopback, server.getLocalPort()), 300);
                }
            }
            catch (SocketTimeoutException full)
            {
            }
            server.accept().close();

            Properties props = new Properties();
            props.setProperty("LOGINTIMEOUT", "1");
            assertThrows(ConversionException.class,
                    () -> SocketConnector.connect(loopback.getHostAddress(), server.getLocalPort(), props));
        }
        finally
        {
            for (Socket s : waiting)
            {
                s.close();
            }
        }
    }
}
