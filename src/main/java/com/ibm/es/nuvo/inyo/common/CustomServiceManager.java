/*
 * Starts the server on a plain port, a secured port or both. startService must run first: it reads
 * the ports, acceptor thread count, idle timeout and backlog from system configuration into
 * instance fields, and the two private start methods then use those fields. It checks that at
 * least one port is set and that the two differ, starts each configured server, and reports the
 * server version and the ports that came up to the log and standard output. The two stop methods
 * shut down each server separately and drop its reference.
 */
package com.ibm.es.nuvo.inyo.common;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.util.VersionUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CustomServiceManager {

    private static final String sourceClass = CustomServiceManager.class.getName();
    private static final Logger s_logger = Logger.getLogger(sourceClass);

    private static final String copyright =
	"Sample Vendor Confidential OCO Source Materials \u00a9 Copyright Sample Vendor Ltd. 2006, 2012.   " +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

    /**
     * Created lazily by getInstance on its first call.
     */
    private static CustomServiceManager instance;
    /**
     * Set by startService; used for the console message and for the locale of version errors.
     */
    private static Locale locale;

    /** The server object. */
    private InyoServer server;

    private CustomServiceManager() {
        InyoTracer.entering(sourceClass, "CustomServiceManager");
        server = null;
        securedServer = null;
    }

    public static CustomServiceManager getInstance() {
        InyoTracer.entering(sourceClass, "CustomServiceManager");

        if (instance == null) {
            instance = new CustomServiceManager();
        }
        InyoTracer.exiting(sourceClass, "CustomServiceManager");

        return instance;
    }

    public void startService(Locale locale, boolean bCTRFailure) throws ExtendedException {

        setLocal(locale);

        securePort = CFG.System().getSecurePort();
		port = CFG.System().getPort();
		// A "debug_port" system property overrides the configured plain port; e.g.
		// -Ddebug_port=9090 gives 9090, while an empty or non-numeric value keeps the configured
		// port.
		port = getIntegerFromEnv("debug_port", port);
        threads = CFG.System().getAcceptorThreads();
        timeout = CFG.System().getMaxIdleTimeMs();
		backlog = CFG.System().getBackLog();

		// Zero means a port is disabled, so at least one of the two must be non-zero.
		if (port == 0 && securePort == 0) {
			throw new InyoException(new Message("G0330E.MISSING_PORT"));
		}

		// Reached only when at least one port is non-zero, so equality here means both servers
		// would bind the same port.
		if (port == securePort) {
			throw new InyoException(new Message("G0331E.PORTS_ARE_EQUAL"));
		}

		boolean startNonSecured = false;
		boolean startSecured = false;

        // start secured server
		if (securePort != 0) {
			// The secured server is started before the plain one; each flag holds that server's
			// status after start.
			startSecured = startSecuredService();
		}

        // start non-secured server
		if (port != 0) {
			startNonSecured = startNonSecuredService();
		}

        //  get server version
		String serverVersion = null;
		try {
			serverVersion = VersionUtils.getServerVersion().trim();
		} catch (IOException e) {
			InyoException ae = new InyoException(Level.SEVERE, new Message("G0301E.FAILS_GET_SERVER_VERSION"), e );
			ae.setLocale( locale.toString());
			throw(ae);
		}

		if ( serverVersion == null ) {
			InyoException ae = new InyoException(Level.SEVERE,
					  new Message("G0301E.FAILS_GET_SERVER_VERSION", "null") );
			ae.setLocale( locale.toString());
			throw(ae);
		}

		Message msg = null;
		// The message depends on which servers reported a true status; e.g. both up on 8080 and
		// 8443 selects the both-ports message with those two numbers.
		if (startNonSecured && startSecured) {
			msg = new Message("G0336I.SUCESSFULLY_STARTED_ON_BOTH_PORTS", serverVersion, port, securePort);
		} else if (startNonSecured) {
			msg = new Message("G0337I.SUCESSFULLY_STARTED_ON_NON_SECURED_PORT", serverVersion, port);
		} else if (startSecured) {
			msg = new Message("G0338I.SUCESSFULLY_STARTED_ON_SECURED_PORT", serverVersion, securePort);
		}

		// The log copy uses the fixed log locale, while the console copy below uses the caller's
		// locale.
		s_logger.log(Level.INFO, msg.getFormattedTextWithDisplayKey( InyoConstants.LOG_LOCALE) );

            String formattedText = msg.getFormattedTextWithDisplayKey( CustomServiceManager.locale );
            System.out.println( formattedText ); // STDOUT
            System.out.flush();

        // bCTRFailure only adds a warning after the servers have started; it does not stop the
        // service.
        if (bCTRFailure) {
            msg = new Message("G0385I.CONSTRUCTOR_INIT_FAILURE");
            s_logger.log(Level.WARNING, msg.getFormattedTextWithDisplayKey( InyoConstants.LOG_LOCALE) );
            System.out.println(msg.getFormattedTextWithDisplayKey( CustomServiceManager.locale ) );
            System.out.flush();
        }
    }

		private boolean startNonSecuredService() throws ExtendedException {
		InyoTracer.entering(sourceClass, "startService");

		if ( s_logger.isLoggable(Level.FINE) ) {
			Message msg = new Message("D0063I.STARTING_SERVER");
			s_logger.logp(Level.FINE, sourceClass, "startNonSecuredService", msg.getFormattedTextWithDisplayKey( InyoConstants.LOG_LOCALE) );
		}

		// start server
		server = new InyoServer(port, threads, timeout);
		// The backlog comes from the value startService read from configuration and is set before
		// start.
		server.setBackLogSize(backlog);
		server.start();

		// check status
		return server.getStatus();
	}

	private boolean startSecuredService() throws ExtendedException {
		InyoTracer.entering(sourceClass, "startSecuredService");

		if ( s_logger.isLoggable(Level.FINE) ) {
			Message msg = new Message("D0063I.STARTING_SERVER");
			s_logger.logp(Level.FINE, sourceClass, "startSecuredService", msg.getFormattedTextWithDisplayKey( InyoConstants.LOG_LOCALE) );
		}

		// start server
		securedServer = new InyoSecuredServer(securePort, threads, timeout);
		securedServer.setBackLogSize(backlog);
		securedServer.start();

		// check status
		return securedServer.getStatus();
	}

    public void stopService() throws ExtendedException {
        InyoTracer.entering(sourceClass, "stopService");

        if ( server != null ) {
            server.shutdown();
        }

        // Cleared even when already null, so a later isRunning reports false and a second stop
        // call does nothing.
        server = null;

        InyoTracer.exiting(sourceClass, "stopService");
    }

	public void stopSecuredService() throws ExtendedException {
        InyoTracer.entering(sourceClass, "stopSecuredService");

		if ( securedServer != null ) {
			securedServer.shutdown();
		}
		securedServer = null;

        InyoTracer.exiting(sourceClass, "stopSecuredService");
	}

	/** Gets the named system property as an Integer.
	 * @param name the name of system property to get.
	 * @param defaultValue the default value to return if property does not exist, or if parsing error occurs.
	 */
	public static int getIntegerFromEnv(String name, int defaultValue) {

		// E.g. "9090" returns 9090, while "abc", "" or a value outside the int range throws
		// NumberFormatException inside and keeps the default.
		int ret = defaultValue;

		String value = System.getProperty(name);

		if (value != null) {
			if (value.length() > 0) {
				try {
					ret = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					//ignore
				}
			}
		}
		return ret;
	}

	/** The listener port used by the server socket for non-secured service. */
	private int port;
	private int securePort;

	public int getPort() {
		return port;
	}

	public int getSecurePort() {
		return securePort; 
	}

	/** The number of tread for accept socket requests. */
	private int threads;

	/** The max time idle time on thread queue in milliseconds. */
	private int timeout;

	/** back log size */
	private int backlog = 0;

	/**
	 * Set by startSecuredService and cleared by stopSecuredService.
	 */
	private InyoSecuredServer securedServer = null;

    public boolean isRunning() {
        boolean status = false;
        try {
            // Reflects only the non-secured server; if it was never started or has been stopped,
            // the null reference throws, the exception is caught, and the result is false.
            status = server.isRunning();
        } catch (Exception e) {
            // do nothing
        }
        return status;
    }

    private static Locale getLocale() {
        return locale;
    }

    private static void setLocal(Locale value) {
        locale = value;
    }
}
