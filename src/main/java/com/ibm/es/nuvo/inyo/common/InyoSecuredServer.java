/*
 * Runs a TLS listener loop on an inherited port. It opens an SSL server socket from the default
 * factory, accepts connections one at a time, wraps each in a listener with the configured
 * timeout, and hands it to the inherited service pool. Socket, I/O or unexpected errors end the
 * loop, and unexpected ones also call doShutdown. A failure to open the socket is stored in
 * except. The socket is closed on every exit path.
 */
package com.ibm.es.nuvo.inyo.common;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class InyoSecuredServer extends InyoServer  {
		
	private static final String copyright =  
		"Sample Vendor Confidential OCO Source Materials \u00A9 Copyright Sample Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";
	
	private static final String s_className = InyoServer.class.getName();	
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	protected static final String STACK_TRACE_FILE = "secured_stacks.xml";
		
	/**
	 * The port and timeout passed to the superclass are the values run later binds to and gives to
	 * each listener.
	 */
	public InyoSecuredServer(int port, int threads, int timeout) {
		super(port, threads, timeout);
	}

	@Override
	public void run() {
		InyoTracer.entering();	
		
		InyoSecuredServer.InyoListener handler;
		// The debug and profile flags are read again each time run starts.
		debug = InyoUtil.checkDebugOn();
		profile = InyoUtil.checkProfileOn();
		String listenMesg = "Listening on port "+ port;
		try {
			// The default factory uses the JVM-wide SSL context, so keystore settings come from
			// the standard javax.net.ssl system properties.
			SSLServerSocketFactory sslserversocketfactory =
				(SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
			 servSock =
				(SSLServerSocket)sslserversocketfactory.createServerSocket(port);
			servSock.setReuseAddress(true);
			// This is set only after the socket has been created and bound.
			serverStarted = true;
			while(isRunning) {
				try {
					InyoTracer.trace(listenMesg);
					// accept blocks until a client connects, so the isRunning check runs once per
					// accepted connection.
					handler = new InyoSecuredServer.InyoListener(
							servSock.accept(), timeout);
					increaseCountNewListener();
					// The message is built only when FINE logging is enabled.
					if (s_logger.isLoggable(Level.FINE)) {
						String socketClass = null;
						try {
							socketClass = servSock.getClass().toString();
						} catch (Exception e) {
							socketClass = "<Failed getting socket, exception: " + e + ">";
						}
						s_logger.fine("Got SSL request on port " + port + " using SSL socket: " + socketClass
									  + "\nAllocating new listener, countNewListener=" + getCountNewListener() +
									  " handler=" + handler.hashCode());	
					}
					
					// execute throws RejectedExecutionException when the pool is shut down or
					// cannot take the task.
					servicePool.execute(handler);
				} catch (SocketException e) {
					isRunning = false;
					if (debug) e.printStackTrace();
				} catch (IOException e) {
					isRunning =false;
					if (debug) e.printStackTrace();
					s_logger.log(Level.SEVERE, "IOException while running listener: "+ ExtendedException.getFormattedText(e));	
					InyoTracer.trace(e.getMessage());
				} catch (RejectedExecutionException e) {
					if (isRunning) {
						s_logger.log(Level.SEVERE, "RejectedExecutionException while running listener: "+ ExtendedException.getFormattedText(e));
					} else {
						s_logger.log(Level.SEVERE, "RejectedExecutionException was thrown while running the listener because the server is shutting down: "+ ExtendedException.getFormattedText(e));
					}
					if (debug) e.printStackTrace();
					InyoTracer.trace(e.getMessage());
				} catch (Throwable e) {
					isRunning =false;
					s_logger.log(Level.SEVERE, "Throwable while running listener: "+ ExtendedException.getFormattedText(e));
					if (debug) e.printStackTrace();
					InyoTracer.trace(e.getMessage());
					doShutdown();
				}
			}
		} catch (IOException ioe) {
			except = new ExtendedException(new Message("D0056E.CONNECT_ERROR",
					Integer.valueOf(port)), ioe);
			s_logger.log(Level.SEVERE, except.getFormattedText(true));
		} catch (Throwable e) {
			if (debug) e.printStackTrace();
			try {
				except = new ExtendedException(new Message("D0056E.CONNECT_ERROR",
						Integer.valueOf(port)), e);
				s_logger.log(Level.SEVERE, except.getFormattedText(true));
				doShutdown();
			} catch (Throwable ex) {
			}
		} finally {
			// This is set on every exit path, even when binding failed, so it reads true once run
			// has ended.
			serverStarted = true;
			try {
				if (servSock != null) servSock.close();
			} catch (Exception ne) {
				if (debug) ne.printStackTrace();
				try {
					s_logger.log(Level.SEVERE, "Exception while closing socket: "+ ExtendedException.getFormattedText(ne));
				} catch (Throwable ex) {
				}
			}
		}
		InyoTracer.exiting(s_className, "run()");		
	}

}
