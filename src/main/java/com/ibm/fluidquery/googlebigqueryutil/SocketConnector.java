package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class provides connection mechanism to the server on the specified host, port
 * number.
 * 
 *
 * Note: It uses an internal Threadpool to execute the connection threads. This threadpool is static
 * and multiple connection attempts are added as runnable threads in the internal work queue.
 * 
 * If a connect request succeeds, the result socket reference is saved. Further connection attempts
 * are no-ops.
 * 
 * As soon as a done result is obtained, the calling thread is signalled and closes every socket
 * that did not win.
 * 
 */
public class SocketConnector {

    /**
     * No core threads and a hand-off queue: each task gets a thread at once, and idle threads exit
     * after 5 seconds.
     */
    private static final ThreadPoolExecutor connectExecutor = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    
    /**
     * More resolved addresses than this are rejected instead of attempted.
     */
    private static final int MAX_ADDRESSES = 64;
    // Connection timeout below which the same timeout is attempted a second time.
    static final int RETRY_THRESHOLD_MS = 1000;

    private final Object stateLock = new Object();
    private final Object resultLock = new Object();
    private volatile ConnectState state = ConnectState.UNKNOWN;
    private int totalAttempts = 0;
    private int completedCount = 0;
    private volatile Socket winningSocket = null;

    /**
     * Connection entry point which first resolves addresses, and then attempts IPv4 connections
     * followed by IPv6 connections, if necessary.
     * 
     * In every connection scenario, the first successful connection results in an immediate return.
     * In the case of multiple Inet6Address, the successful connection is determined by the parallel
     * connection attempt threads.
     * 
     * 
     * @param host The server host
     * @param port The server port
     * @param props Connection properties; LOGINTIMEOUT holds the login timeout in seconds
     * @return a Socket connected to the server host, port
     * @throws ConversionException if the host cannot be resolved or no address could be connected
     *         to within the login timeout
     */
    @SuppressWarnings("unchecked")
    public static Socket connect(String host, int port,Properties props)
            throws ConversionException {

        Socket s = null;
        SocketConnector sc = null;
        StringBuilder causes = new StringBuilder();
        InetAddress[] addresses;

        String strLoginTimeOut = (String) props.get("LOGINTIMEOUT");
        long loginTimeOutSeconds = 15; // default login timeout in seconds

        try {
            // An unparsable value keeps the 15 second default; a non-positive one is also
            // rewritten into props.
            loginTimeOutSeconds = strLoginTimeOut != null ? Long.parseLong(strLoginTimeOut):15;
            if (loginTimeOutSeconds <= 0) {
                loginTimeOutSeconds = 15;
                props.setProperty("LOGINTIMEOUT", "15");
            }
        } catch (NumberFormatException e) {
        }

        final long timeoutMs = (loginTimeOutSeconds * 1000);

        // The code below tries addresses with timeouts as follows:
        // - The first attempt uses the timeout halved until it is below RETRY_THRESHOLD_MS.
        // - That smallest timeout is attempted a second time.
        // - Each further attempt doubles the timeout, up to half of the full timeout.
        long currentTimeout;
        // Halves until below the threshold: 15000 ms gives 7500, 3750, 1875, then 937.
        for (currentTimeout = timeoutMs; currentTimeout >= RETRY_THRESHOLD_MS; currentTimeout /= 2) {
        }

        boolean retriedConnect = false;
        // Timeout run for 15000 ms: 937, 937 again, 1874, 3748, 7496; the next, 14992, passes 7500
        // and ends the loop.
        while (currentTimeout <= timeoutMs / 2) {

            try {
                // Names are resolved again on every pass, so DNS changes between passes are picked
                // up.
                addresses = InetAddress.getAllByName(host);
                if (addresses.length == 0) {
                    String[] details = new String[] {host, String.valueOf(port),
                            "DNS servers didn't return any IP address corresponding to designated server host."};
                    throw new ConversionException(1020, details);
                }

                if (addresses.length > MAX_ADDRESSES) {
                    String[] details = new String[] {
                            host,
                            String.valueOf(port),
                            "DNS servers returned more than "
                                    + MAX_ADDRESSES
                                    + " IP addresses corresponding to designated server host. It is not supported."};
                    throw new ConversionException(1020, details);
                }
            } catch (UnknownHostException e) {
                throw new ConversionException(1021, host);
            } catch (Exception e) {
                String[] details = new String[] {host, String.valueOf(port), e.getMessage()};
                throw new ConversionException(1020, details);
            }

            try {
                // When NIO is used every address is tried at once regardless of family; otherwise
                // IPv4 goes first, then IPv6.
                if (shouldUseNioConnect()) {
                    s = connectAllNonBlocking(addresses, port, currentTimeout, host, causes);
                } else {
                    // Used where non-blocking connect is not suitable, e.g. JRE 1.6 on Windows.
            
                    LinkedList<Inet4Address> addrListIPv4 = new LinkedList<Inet4Address>();
                    LinkedList<Inet6Address> addrListIPv6 = new LinkedList<Inet6Address>();
                    for (InetAddress inetAddress : addresses) {
                        if (inetAddress instanceof Inet4Address) {
                            addrListIPv4.add((Inet4Address) inetAddress);
                        } else if (inetAddress instanceof Inet6Address) {
                            addrListIPv6.add((Inet6Address) inetAddress);
                        }
                        // Do nothing - unknown type of address
                    }

                    // Try connecting to all of the IPv4 addresses at once
                    if (!addrListIPv4.isEmpty()) {
                        s = connectAllNonBlocking(addrListIPv4.toArray(new InetAddress[0]), port,
                                    currentTimeout, host, causes);
                    }

                    // Either there were no IPv4 addresses or none of the IPv4 connect attempts
                    // succeeded.
                    // Try connecting to each of the IPv6 addresses in parallel
                    if (null == s && !addrListIPv6.isEmpty()) {
                        // If there is only one ipv6 address, skip the thread overhead
                        if (addrListIPv6.size() == 1) {
                            final Socket creationSocket = new Socket();
                            final InetSocketAddress ipv6Address = new InetSocketAddress(
                                    addrListIPv6.get(0), port);
                            final int ct = (int)currentTimeout;
                            try {
                                java.security.AccessController
                                        .doPrivileged(new java.security.PrivilegedExceptionAction<Object>() {
                                            public Object run() throws Exception {
                                                creationSocket.connect(ipv6Address, ct);
                                                return null;
                                            }
                                        });
                                s = creationSocket;
                            } catch (Exception e) {
                                try {
                                    creationSocket.close();
                                } catch (IOException ioe) {
                                    // Ignore errors while closing.
                                }
                            }
                        } else {// attempt all connections from parallel threads
                            s = connectAllThreaded(addrListIPv6, port, currentTimeout, host, causes);
                        }
                    }
                }
            } catch (Exception e) {
                // Causes build up over all passes, so the final error lists every failure seen.
                causes.append(" : " + e.getMessage());
            }

            // If a connection attempt succeeded, return the Socket.
            if (null != s) {
                // The read timeout comes from the same LOGINTIMEOUT seconds as the connect budget.
                setSocketTimeout(s,props);
                return s;
            }

            // Below the threshold, the first failure retries with the same timeout;
            // otherwise the timeout is doubled for the next attempt.
            if (currentTimeout < RETRY_THRESHOLD_MS) {
                if (retriedConnect)
                    currentTimeout *= 2;
                else
                    retriedConnect = true;
            } else
                currentTimeout *= 2;
        } 

        String errMsg = "No active server instance found listening on the specified port number within the time designated in AlwaysOn Availability Group.";
        if (causes.length() > 0) {
            errMsg += " Root cause " + causes.toString();
        }

        String[] details = new String[] {host, String.valueOf(port), errMsg};
        throw new ConversionException(1020, details);
    }

    /**
     * Returns null when nothing connects within timeout; failures are appended to causes.
     */
    private static Socket connectAllNonBlocking(InetAddress[] addrList, int portNumber,
            long timeout, String host, StringBuilder causes) {

        Socket socketFromChannel = null;
        SocketChannel winningChannel = null;
        Selector sel = null;
        LinkedList<SocketChannel> channelList = new LinkedList<SocketChannel>();
        try {
            // Create a selector to handle multiplexing channel IO
            sel = Selector.open();
            // Open a non-blocking channel for each IP address and connect to them
            for (final InetAddress addr : addrList) {
                final SocketChannel channel = SocketChannel.open();
                channelList.add(channel);

                channel.configureBlocking(false);
                channel.register(sel, SelectionKey.OP_CONNECT);

                // A non-blocking connect may finish at once or stay pending; an immediate finish
                // wins directly, a pending one is read through OP_CONNECT and finishConnect.
                Boolean connected = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                    public Object run() throws Exception {
                        return channel.connect(new InetSocketAddress(addr, portNumber));
                    }
                });
                if (connected) {
                    winningChannel = channel;
                    break;
                }
            }

            // Wait in the selector until either the select returns (i.e. one or more channels are
            // ready for processing)
            // or the timeout expires.
            // Measure how much time has elapsed since
            // the start of the connection attempts, to know how much more time we should set the
            // selection to wait.
            long startTime = System.currentTimeMillis();
            long timeoutExpirationTime = startTime + timeout;
            int numberOfAddressesToConnectTo = addrList.length;
            long currentTimeRemaining = timeoutExpirationTime - startTime;

            // Ends on a winner, on timeout, or when every address has failed, so no wait is spent
            // once nothing is pending.
            while (currentTimeRemaining > 0 && null == winningChannel && numberOfAddressesToConnectTo > 0) {
                int events = sel.select(currentTimeRemaining);

                // When the time expires, exit the loop; otherwise process any addresses which have
                // selected for connect
                if (events != 0) {
                    // for all channels in selected state
                    for (Iterator<SelectionKey> it = sel.selectedKeys().iterator(); it.hasNext();) {
                        SelectionKey selKey = it.next();
                        SocketChannel selChannel = (SocketChannel) selKey.channel();

                        // determine if a connection has completed successfully
                        try {
                            selChannel.finishConnect();
                            winningChannel = selChannel;
                            // Breaking leaves the rest of the selected keys unchecked; those
                            // channels are closed in the finally block.
                            break;
                        } catch (IOException ex) {
                            // finishConnect returned an error. Close this channel and keep
                            // enumerating the other selected keys for a channel that connected.
                            selChannel.close();
                            selKey.cancel();
                            it.remove();
                            // count of the addresses to attempt connections to decreases by one as
                            // one of the connection attempt has errored out
                            numberOfAddressesToConnectTo--;
                        }
                    }
                }

                // Determine how much longer to wait, based on the time elapsed so far.
                currentTimeRemaining = timeoutExpirationTime - System.currentTimeMillis();
            } // while
        } catch (Exception e) {
            causes.append(" : " + e.getMessage());
            if (winningChannel != null) {
                try {
                    if (winningChannel.socket() != null)
                        winningChannel.socket().close();
                } catch (IOException ioex) {
                    // Ignore errors while closing.
                }
                try {
                    winningChannel.close();
                } catch (IOException ioex) {
                    // Ignore errors while closing.
                }
            }
        } finally {
            // Release resources: close the selector and any channels that aren't
            // returned to the user.
            try {
                sel.close();
            } catch (IOException ioex) {
                // Ignore errors while closing.
            }

            for (SocketChannel chan : channelList) {
                // close any channel which is not winning channel
                if (chan == winningChannel) {
                    continue;
                }
                try {
                    if (chan.socket() != null)
                        chan.socket().close();
                } catch (IOException ioex) {
                    // Ignore errors while closing.
                }
                try {
                    chan.close();
                } catch (IOException ioex) {
                    // Ignore errors while closing.
                }
            }
        }

        // Return a new blocking socket connected to the endpoint of the winning
        // (non-blocking) channel, and close the channel itself.

        if (null != winningChannel && null != winningChannel.socket()) {
            // The channel only confirms that the endpoint answers; a fresh blocking Socket is
            // connected to the same address within the same timeout and returned.
            InetSocketAddress addr = (InetSocketAddress) winningChannel.socket()
                    .getRemoteSocketAddress();

            try {
                socketFromChannel = new Socket();
                socketFromChannel.connect(addr, (int) timeout);
            } catch (Exception e) {
                socketFromChannel = null;
                causes.append(" : " + e.getMessage());
            }

            try {
                winningChannel.socket().close();
            } catch (IOException ioex) {
                // Ignore errors while closing.
            }

            try {
                winningChannel.close();
            } catch (IOException ioex) {
                // Ignore errors while closing.
            }
        }
        return socketFromChannel;
    }

    /**
     * Each address gets its own socket and pooled task; the first to connect wins and all others
     * are closed.
     */
    @SuppressWarnings("unchecked")
    private static Socket connectAllThreaded(final LinkedList<Inet6Address> addrList,
            final int portNumber,
            final long timeout,
            final String host,
            StringBuilder causes) {
        final LinkedList<Socket> socketList = new LinkedList<Socket>();
        @SuppressWarnings("rawtypes")
		final LinkedList<ConnectTask> runnableList = new LinkedList();

        final SocketConnector parent = new SocketConnector();

        try {
            parent.totalAttempts = addrList.size();
            // Build a ConnectTask for each address.
            for (InetAddress addr : addrList) {
                Socket s1 = new Socket();
                socketList.add(s1);

                final InetSocketAddress sockaddr = new InetSocketAddress(addr, portNumber);
                ConnectTask connectTask = parent.new ConnectTask(s1, sockaddr, timeout, parent);
                runnableList.add(connectTask);
            }

            // Hold the resultLock while we're starting the threads
            // and while we wait.
            synchronized (parent.resultLock) {
                for (@SuppressWarnings("rawtypes")
				ConnectTask runnable : runnableList) {
                    connectExecutor.execute(runnable);
                }

                long start = System.currentTimeMillis();
                long timeRemaining = timeout;

                while (timeRemaining > 0 && parent.state.equals(ConnectState.UNKNOWN)) {
                    parent.resultLock.wait(timeRemaining);
                    // Elapsed time is taken from start, so spurious wakeups do not extend the
                    // total wait.
                    timeRemaining = timeout - (System.currentTimeMillis() - start);
                }
            }
        } catch (InterruptedException ex) {
            java.lang.Thread.currentThread().interrupt(); // Restore the current thread's interrupt
                                                          // status.
            causes.append(" : " + ex.getMessage());
        } catch (Exception ex) {
            causes.append(" : " + ex.getMessage());
        } finally {
            // If we timed out - grab the state lock and make sure
            // that the state is no longer unknown.
            if (parent.state.equals(ConnectState.UNKNOWN)) {
                // Forcing FAILURE under stateLock means a task finishing late cannot set itself as
                // winner once the caller has moved on.
                synchronized (parent.stateLock) {
                    if (parent.state.equals(ConnectState.UNKNOWN))
                        parent.state = ConnectState.FAILURE;
                }
            }

            for (Socket s1 : socketList) {
                try {
                    // Only the winner stays open; a task still connecting when its socket closes
                    // fails and reports a harmless result.
                    if (s1 != parent.winningSocket)
                        s1.close();
                } catch (IOException ex) {
                    // Ignore errors while cleaning up.
                }
            }
        }
        return parent.winningSocket;
    }

    /**
     * A <code>ConnectTask</code> represents a single request to a single host and port number.
     * <code>ConnectTask</code> is instantiated and then invoked by run in it's own separately
     * executing Thread.
     */
    private final class ConnectTask implements Runnable {
        private final Socket socket;
        private final SocketConnector owner;
        private final InetSocketAddress remoteAddress;
        private final long timeoutMillis;

        /**
         * Constructs a new <code>ConnectTask</code> specifying <code>Socket</code> instance that
         * has been created, but not connected. The <code>InetSocketAddress</code> that the
         * <code>Socket</code> is to be connected to. The timeout value to be used in milliseconds.
         * The parent <code>SocketConnector</code> instance for communicating between concurrently
         * executing <code>ConnectTask</code>s.
         * 
         * @param s The <code>Socket</code> object used by this <code>ConnectTask</code> to
         *        establish a connection to the <code>InetSocketAddress</code>.
         * @param sockaddr A <code>InetSocketAddress</code> specifying the endpoint for the
         *        connection attempt to the host.
         * @param timeout A <code>long</code> specifying the timeout value used for this connection
         *        attempt.
         * @param owner SocketConnector that spawned this thread to connect
         */
        ConnectTask(Socket s, InetSocketAddress sockaddr, long timeout, SocketConnector owner) {
            socket = s;
            remoteAddress = sockaddr;
            timeoutMillis = timeout;
            this.owner = owner;
        }

        public void run() {
            // Attempt to connect to the host and port number specified in
            // the constructor.
            // If a connection has already been established by some other thread,
            // then don't try and connect.
            // If the connection attempt is to fail it could do so by raising
            // an Exception.
            Exception exThrown = null;

            // Tasks that start after the result is known skip the connect attempt and report
            // nothing.
            if (owner.state.equals(ConnectState.UNKNOWN)) {
                try {
                    java.security.AccessController
                            .doPrivileged(new java.security.PrivilegedExceptionAction<Object>() {
                                public Object run() throws Exception {
                                    socket.connect(remoteAddress, (int) timeoutMillis);
                                    return null;
                                }
                            });
                } catch (Exception ex) {
                    exThrown = ex;
                    try {
                        socket.close();
                    } catch (IOException io_ex) {
                        // Ignore errors while cleaning up.
                    }
                }

                // Report the result.
                owner.onConnectResult(socket, exThrown);
            }
        }
    } // End ConnectTask

    /**
     * Callback method used by <code>ConnectTask</code>s to report the result of a connection
     * attempt.
     *
     * @param s The <code>Socket</code> used by the reporting <code>ConnectTask</code>
     * @param exThrown The <code>Exception</code> that was thrown (if any) during the connection
     *        attempt for this <code>ConnectTask</code> object
     */
    private void onConnectResult(Socket s, Exception exThrown) {

        // Success results are set and signalled if no other thread
        // has already won the connect race.
        if (state.equals(ConnectState.UNKNOWN)) {
            synchronized (stateLock) {
                if (state.equals(ConnectState.UNKNOWN)) {
                    // Only the first successful report becomes the winner; later successes keep
                    // their sockets, which the caller closes.
                    if (exThrown == null && null == winningSocket) {
                        // Don't worry about closing this socket
                        winningSocket = s;
                        state = ConnectState.SUCCESS;
                    }
                }

                // If we have all results now and there is no winner, then there is failure.
                ++completedCount;
                // Every report counts, success or failure, so all-failed is detected without
                // waiting out the timeout.
                if (completedCount >= totalAttempts && state.equals(ConnectState.UNKNOWN))
                    state = ConnectState.FAILURE;

                // If the result is known, signal the waiting connect thread
                if (!state.equals(ConnectState.UNKNOWN)) {
                    // stateLock is taken before resultLock here and nowhere in reverse, so the two
                    // locks cannot deadlock.
                    synchronized (resultLock) {
                        resultLock.notify();
                    }
                }
            }
        }
    }

    /**
     * Values that represent the result of a parallel connection attempt
     */
    private static enum ConnectState {
        UNKNOWN, // We don't know yet... not finished with all ConnectTasks
        SUCCESS, // The first result has completed and was successful.
        FAILURE; // No results have completed successfully and all results have been received.
    }


    private static void setSocketTimeout(Socket socket,Properties props) {
        // Get the connection timeout property.
        String strLoginTimeOut = (String) props.get("LOGINTIMEOUT");
        int timeoutSeconds = 15; // default if not specified

        try {
            // Same parsing as connect: missing, unparsable or non-positive values give 15 seconds.
            timeoutSeconds =strLoginTimeOut !=null  ? Integer.parseInt(strLoginTimeOut):15;
            if (timeoutSeconds <= 0) {
                timeoutSeconds = 15; // default when the value is not positive
            }
        } catch (NumberFormatException e) {
        }

        try {
            final int timeout = timeoutSeconds * 1000;
            socket.setSoTimeout(timeout);
        } catch (Exception e) {
            // in any case if this code causes an error - we are ok if we can't set actual socket
            // timeout.
        }
    }

    /**
     * Returns whether or not this JVM should use non-blocking Socket connect or parallel socket
     * connect.
     */
    private static boolean shouldUseNioConnect() {

        String vendor = getSystemProperty("java.vendor");
        // An unknown vendor takes the per-address-family path instead of NIO.
        if (vendor == null || vendor.trim().equals(""))
            return false;

        if (vendor.contains("Oracle") || vendor.contains("Sun")) {
            return isNioSupported(getSystemProperty("os.name"), getSystemProperty("java.version"));
        }
        // Other vendors use non-blocking connect
        else
            return true;
    }

    /**
     * Checks whether the current OS is supported for NIO.
     */
    private static boolean isNioSupported(String os, String jvmVersion) {
        if (os == null)
            return false;
        if (jvmVersion == null)
            return false;

        // Windows JVM 1.6 Version check
        if ((jvmVersion.contains("1.6") && (os.indexOf("Windows")) != -1)) {

            return false;
        }

        return true;
    }

    /**
     * Safely retrieves system properties to ensure there
     * are no errors while executing in a security manager
     *
     * @param propName The system property to retrieve
     * @return The value of the specified system property
     */
    private static String getSystemProperty(final String propName) {
        
		String ret = null;
        try {
            // A failure while reading the property is reported as null, which callers treat as
            // unknown.
            ret = AccessController.doPrivileged(new PrivilegedAction<String>() {
               
				public String run() {
                    return System.getProperty(propName);
                }
            });
        } catch (Throwable e) {
            ret = null;
        }
        return ret;

    }

}
