package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

/**
 *
 * This class provides a way to disconnect from the server if the
 * caller wishes to abort the connection attempt.
 *
 */
final class ConnectThread extends Thread {
private static String footprint =
    "$Revision$";

    /*
    ** public contants
    */

    public static final int MODE_NONE = 0;
    /**
     * MODE_DEFAULT and MODE_NONE share the value 0, so the MODE_DEFAULT checks also apply to
     * MODE_NONE.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * The connection on which to establish a connection
     */
    private BaseConnection connection;

    /**
     * Set to true if this thread is ever abandoned. If abandoned, any
     * established connection is immediately closed.
     */
    private volatile boolean abandoned;

    /**
     * Set to true if the connection was established
     */
    private boolean connected;

    /**
     * Set to the connection failure if an error occurred
     */
    private SQLException failure;

    static GrowableArray activeThreads = null;
    static Object activeLock = new Object();

    public static void register(ConnectThread ct) {
        synchronized(activeLock) {
            if (activeThreads == null)
                activeThreads = new GrowableArray();
            activeThreads.add(ct);
        }
    }

    public static void unregister(ConnectThread ct) {
        synchronized(activeLock) {
            // Only called from run's finally, after register has created the list.
            activeThreads.remove(ct);
        }
    }

    /***************************************************************************
    ** Connect with an optional timeout; MODE_ONE keeps waiting out the
    ** timeout after an interruption.
    ***************************************************************************/
    public void connect(BaseConnection connection,
			int timeout, int mode,
			BaseExceptions exceptions)
            throws SQLException {
        this.connection = connection;
        this.abandoned = false;
        this.connected = false;
        this.failure = null;
        register(this);

        // Exceptions are wrapped while the connect thread runs.
        exceptions.setWrapExceptions(true);

        start();

	long starttime = System.currentTimeMillis();		// start time in millseconds
	// The multiply is done in long so that large second values cannot overflow int.
	long millitimeout = timeout * 1000L;
        long time = millitimeout;
	int interrupted_count = 0;

        while (true) {
            try {
                // A join time of 0 waits with no limit, so a timeout of 0 means no timeout.
                join(time);

                // The join has returned; tag the thread as abandoned in case
                // the connect has not finished.
                this.abandoned = true;
                break;
            }

            catch (InterruptedException e) {
		long elapsed = System.currentTimeMillis() - starttime;
		if (elapsed < millitimeout) {
		    interrupted_count++;
		    if (mode == MODE_ONE) {
			// MODE_ONE waits again for only the time left, so the total wait stays within the
			// timeout.
			time = millitimeout - elapsed;
			continue;
		    }
		}
		if (interrupted_count > 0) {
		    // Interrupts the connect thread when the wait ends early after an interruption.
		    interrupt();
		}
		break;
            }
        }

        exceptions.setWrapExceptions(false);

        // A connect failure is reported in preference to a timeout.
        if (this.failure != null)
            throw this.failure;

        if (!this.connected) {
	    String sqlState = "HYT00";
	    int errorID;
	    connection.setCancelled();

	    errorID = 6049;
	    // In the default mode, an interrupted wait reports 6201 instead of the timeout error 6049;
	    // both use SQL state HYT00.
	    if (mode == MODE_DEFAULT && interrupted_count > 0)
	    {
		errorID = 6201;
	    }
	    throw exceptions.createExceptionWithText(errorID, sqlState);
        }
    }

    /***************************************************************************
    ** Thread method to do the connect. 
    **
    ***************************************************************************/
    @Override
    public void run() {
        try {
            this.connection.connect();

            if (this.abandoned) {
                this.connection.implConnection.close();
                return;
            }

            this.connected = true;
        }

        catch (SQLException e) {
            this.failure = e;
        }

        catch (Throwable t) {
        }

        finally {
            unregister(this);
        }
    }
}
