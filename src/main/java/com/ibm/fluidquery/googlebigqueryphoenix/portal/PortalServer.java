package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import com.ibm.fluidquery.externals.com.fasterxml.jackson_2_12_2.databind.node.ObjectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RandomSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

/**
 * Local portal thread. It accepts sessions on the loopback address until it is stopped, the
 * deadline passes or accept() fails, and then releases finished.
 */
public class PortalServer extends Thread {

    // generic configuration
    private int timeoutSeconds = 120;
    static final int MAX_LIFETIME_SECONDS = 3600;
    private String portalPage;

    // driver info
    final PhoenixDriver driver;
    final String driverName;
    final boolean odbc;

    // for notification at end of life
    final CountDownLatch finished = new CountDownLatch(1);

    volatile boolean stopped = false;

    // self
    InetAddress localAddress = null;
    ServerSocket serverSocket = null;
    long deadline;

    int sessionId;
    String sessionKey;
    ObjectNode options = TextUtils.JSON_MAPPER.createObjectNode();

    public PortalServer(PhoenixDriver driver, boolean odbc) {
        this.driver = driver;
        this.odbc = odbc;
        this.driverName = DriverFactory.extractSimpleName(driver.toString(), "Driver");
    }

    public PortalServer(PhoenixDriver driver, boolean odbc, String portalPage) {
        this(driver, odbc);
        this.portalPage = portalPage;
    }

    public int startDefault() {
        return startOnPort(0);
    }

    public int startWithTimeout(int port, int timeout) {
        this.timeoutSeconds = timeout;
        return startOnPort(port);
    }

    public int startOnPort(int port) {
        try {
            localAddress = InetAddress.getByName(null);
        } catch (UnknownHostException ex) {
        }
        // With port 0, retries with no limit, each try picking a random port from 49152 to 61000;
        // a fixed port that cannot be bound fails at once.
        while (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(port == 0 ? RandomSource.nextSecureIntInRange(49152, 61000) : port, 0, localAddress);
                // accept() times out after getTimeout() seconds, which makes run() check the
                // deadline again.
                serverSocket.setSoTimeout(getTimeout()*1000);
            } catch (Exception e) {
                if (port != 0) {
                    throw new IllegalStateException("Cannot bind portal server to port " + port, e);
                }
                /* retry until a socket can be bound */
            }
        }
        // server socket is ready; now sart the background thread
        extendDeadline(getTimeout());
        start();
        // launch user's browser
        openBrowser(resolvePage(driver.getPortalStartPage()),
            odbc && System.getProperty("os.name").startsWith("Windows"));
        return serverSocket.getLocalPort();
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // The thread name shows the driver name and the mode.
        Thread.currentThread().setName(driverName+' '+(odbc?"ODBC":"JDBC")+" Portal");
        // The first accept comes before the check: with no desktop, openBrowser marks the server
        // stopped after the current accept, possibly before this thread gets here.
        do {
            // A socket timeout is an IOException, so an idle wait past the deadline also ends the
            // loop.
            if (remainingSeconds() > 0) {
                try {
                    (new PortalRequestHandler(this, serverSocket.accept())).start();
                    continue;
                } catch (IOException ex) {
                    // fall into break statement
                }
            }
            break;
        } while (!stopped);
        finished.countDown(); // notify any waiting threads
    }

    /**
     * Wait for this driver's portal server to die.
     */
    public void awaitFinish() {
        try {
            finished.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Try to open the user's browser (if there is one) and redirect it
     * to the new portal.
     */
    private void openBrowser(String page, boolean suppressBrowser) {
        if (!suppressBrowser) {
            try {
                URI uri = new URI("http://" + localAddress.getHostAddress() + ":" + serverSocket.getLocalPort() + '/' + page);
                Desktop.getDesktop().browse(uri);
            } catch (UnsupportedOperationException ex) {
                // With no desktop support, the server is marked to stop after the current accept.
                stopped = true;
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            } catch (URISyntaxException ex) {
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Returns the number of seconds until the server is not needed
     * and should terminate.
     * 
     * @return the number of seconds
     */
    synchronized private int remainingSeconds() {
        return (int)((deadline - System.currentTimeMillis()) / 1000);
    }

    /**
     * Extend the termination deadline to the given number of seconds from now,
     * but only while it is less than an hour away.
     */
    synchronized void extendDeadline(int seconds) {
        if (remainingSeconds() < MAX_LIFETIME_SECONDS) {
            deadline = Math.max(deadline, System.currentTimeMillis() + (seconds * 1000L));
        }
    }

    /**
     * Set the server socket timeout, retrying on failure.
     */
    synchronized boolean trySetTimeout(int seconds, int tries) {
        boolean chk = false;
        for (; tries >= 0; tries--) {
            try {
                if (seconds*1000 != serverSocket.getSoTimeout()) {
                    serverSocket.setSoTimeout(seconds*1000);
                }
                chk = true;
            } catch (Exception ex) {
                PhoenixDriver.pause(100);
            }
            if (chk) {
                break;
            }
        }
        return chk;
    }

    public int getTimeout() {
        return timeoutSeconds;
    }

    /**
     * options holds key/value pairs, each ended by a '\0', as in "k\0v\0". A key left without a
     * value is dropped.
     */
    public void setOptions(int sessionId, char[] sessionKey, char[] options) {
        this.sessionId = sessionId;
        this.sessionKey = new String(sessionKey);
        StringBuilder key = new StringBuilder();
        String keyString = null;
        for (char ch : options) {
            if (ch == '\0') {
                if (keyString == null) {
                    keyString = key.toString();
                } else {
                    this.options.put(keyString, key.toString());
                    keyString = null;
                }
                key.setLength(0);
            } else {
                key.append(ch);
            }
        }
    }

    public String resolvePage(String page) {
        if (page == null) {
            return odbc ? "odbc.html" : "jdbc.html";
        }
        return page;
    }

    public String getPortalPage() {
        return this.portalPage;
    }
}
