/*
 * Runs a TCP server on its own thread: it binds a port with a set backlog, wraps each accepted
 * socket in an inner listener, and submits that listener to a fixed-size thread pool. Each
 * listener reads header tables from its socket in a loop. For each table it gets a handler from a
 * shared factory and runs it on the data streams. It sends a default response unless the headers
 * say one was sent, and keeps the connection only while the headers ask for it. Callers start the
 * thread, then call getStatus, which blocks until run has bound the socket or failed, and throws
 * any error run recorded. The shutdown method, accept errors and a static flag that stops
 * listeners taking new requests all end the work; a static counter tracks accepted listeners.
 */
package com.ibm.es.nuvo.inyo.common;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationRuntimeException;
import com.ibm.es.nuvo.documentqueue.QueueSizeMonitorThread;
import com.ibm.es.nuvo.inyo.NamedDefaultThreadFactory;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandlerMulti;
import com.ibm.es.nuvo.inyo.monitor.InyoMonitor;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Socket server that accepts INYO client requests and hands each
 * connection to a worker thread pool.
 */ 
public class InyoServer extends Thread
{
	private static final String copyright	=
		"Sample Company Confidential OCO Source Materials " +
		                "\u00a9 Copyright Sample Company 2006, 2012.   "
		             + "US Government Users Restricted Rights - Use, duplication or disclosure "
		            + "restricted by GSA ADP Schedule Contract with Sample Company."	;

	private static final String s_className = InyoServer.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	protected final int port;
	/**
	 * Read from InyoUtil when run starts; the inner listeners use this same field for console
	 * output.
	 */
	protected boolean debug;
	/**
	 * When set, each listener times itself and prints elapsed milliseconds.
	 */
	protected boolean profile;
	protected final ExecutorService servicePool;
	
	protected static final int poolSize = 10;

	/**
	 * Passed straight to the ServerSocket constructor, where a value of 0 or less means the
	 * platform default; it must be set before the thread starts, because run reads it only once.
	 */
	protected int backlog;
	/**
	 * Set only by run's outer catch blocks when binding or setting up the socket fails; getStatus
	 * throws it to the caller.
	 */
	protected ExtendedException except;

	protected int timeout;

	protected ServerSocket servSock = null;

	/**
	 * Set after a successful bind and again in run's finally block, so getStatus stops waiting on
	 * both success and failure.
	 */
	protected boolean serverStarted;
	/**
	 * Loop condition of the accept loop; cleared by shutdown or by accept errors.
	 */
	protected boolean isRunning;

	/**
	 * Static, so it is shared by all server instances: the accept loop increments it per
	 * connection and each listener decrements it when its run ends.
	 */
	private static AtomicInteger countNewListener = new AtomicInteger(0);
	
	/**
	 * Volatile so that pool threads see the change; nothing shown sets it back to true.
	 */
	private static volatile boolean acceptNewRequests = true;

	/**
	 * Listeners check the flag before reading each request, so a persistent connection ends after
	 * its current request; a request read while the flag was cleared still runs if its actionType
	 * is admin.
	 */
	public static void stopAcceptingNewRequests() {
		acceptNewRequests = false;
	}

	// ================================================================
	// InyoServer constructor
	// ================================================================
	/**
	 * Creates the socket server with the given port and number of worker threads.
	 * 
	 * @param port The port number to be used to set up a socket server.
	 * @param threads Number of threads this object will spawn to handle INYO client requests at runtime.
	 * @param timeout the time out value stored for the socket server.
	 */
	public InyoServer(int port, int threads, int timeout)
	{
		//assign the fields
		this.port = port;
		// Each accepted connection holds one pool thread for its whole persistent life, so at most
		// threads connections are served at once; further ones wait in the fixed pool's unbounded
		// queue.
		servicePool = Executors.newFixedThreadPool(threads, new NamedDefaultThreadFactory("Socket Request Handler Thread"));
		debug = false;
		except = null;
		this.timeout = timeout;
		this.backlog = 0;
		serverStarted = false;
		isRunning = true;
	}

	/**
	 * Sets the number of requests that can wait in queue 
	 * 
	 * @param val is size of the queue
	 */
	public void setBackLogSize(int val)
	{
		backlog = val;
	}

	private void init()
	{
		
	}

	/**
	 * Return the status the last operation
	 */
	public boolean getStatus() throws ExtendedException
	{
		// If the server is not started, wait for it to start
		while (!serverStarted)
		{
			// Polls once a second; the interrupt is swallowed, so only serverStarted ends the
			// wait.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException IGNORE)
			{
			}
		}

		// Check for any exceptions reported
		if (except != null)
		{
			// For example, a port already in use gives the D0034E message wrapping the
			// BindException.
			throw except;
		}

		return true;
	}

	public boolean isRunning(){
		return isRunning;
	}

	/**
	 * This method is invoked by the thread to listen and process INYO requests from client.
	 * 
	 */
	public void run()
	{
		InyoTracer.entering();

		QueueSizeMonitorThread.initRest();

		// Read here rather than in the constructor, so the settings in force when the thread
		// starts apply to this run and its listeners.
		debug = InyoUtil.checkDebugOn();
		profile = InyoUtil.checkProfileOn();

		try
		{
			init();

			// Create the server socket
			servSock = new ServerSocket(port, backlog);
			servSock.setReuseAddress(true);
			// At this point except is still null, so a waiting getStatus returns true.
			serverStarted = true;
			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine("Listening on port " + port);

			while(isRunning)
			{
				// accept blocks until a client connects; the listener's read timeout comes from
				// the configured max idle time.
				try
				{
					// Create a listener to handle this request
					InyoListener handler = new InyoListener(servSock.accept(),
							CFG.System().getMaxIdleTimeMs());

					increaseCountNewListener();
					if (s_logger.isLoggable(Level.FINE)) {
						String socketClass;
						try {
						// Logs the server socket's class, which shows which socket implementation
						// took the plain request.
						socketClass = ((Object)servSock).getClass().toString();
						}
						catch(Exception e) {
							socketClass = "<Failed getting socket, exception: " + e + ">";
						}
						s_logger.fine("Got plain (non SSL) request on port " + port + " using plain socket: " + socketClass
								+ "\nAllocating new listener, countNewListener=" + countNewListener + " handler=" + handler.hashCode());
					}
					servicePool.execute(handler);
				}
				catch (SocketException ex){
					// Closing servSock from shutdown makes the blocked accept throw
					// SocketException; this ends the loop without a SEVERE log. It must come
					// before the IOException catch, since SocketException is a subclass.
					isRunning = false;
					if(debug)
						ex.printStackTrace();
				}

				catch (IOException ex)
				{
					// Any other accept error also stops the loop, but is logged as SEVERE.
					isRunning = false;
					if(debug)
						ex.printStackTrace();
					s_logger.log(Level.SEVERE, "IOException while running listener: " + ExtendedException.getFormattedText(ex));
					InyoTracer.trace(ex.getMessage());
				}
				catch (RejectedExecutionException ex){
					// The loop keeps running after a rejection; the message only differs by
					// whether shutdown has already cleared isRunning.
					if(isRunning) {
						s_logger.log(Level.SEVERE, "RejectedExecutionException while running listener: " + ExtendedException.getFormattedText(ex));
					} else {
						s_logger.log(Level.SEVERE, "RejectedExecutionException was thrown while running the listener because the server is shutting down: " 
								+ ExtendedException.getFormattedText(ex));
					}
					if (debug) {
						ex.printStackTrace();
					}
					InyoTracer.trace(ex.getMessage());
				}
				catch (Throwable t)
				{
					// Unexpected errors stop the loop and also shut down the whole global system
					// through doShutdown.
					isRunning = false;
					s_logger.log(Level.SEVERE, "Throwable while running listener: " + ExtendedException.getFormattedText(t));

					if(debug)
						t.printStackTrace();
					InyoTracer.trace(t.getMessage());
					doShutdown();
				}
			}

		} catch (BindException ex)
		{
			// BindException is a subclass of IOException, so it must be caught first to report the
			// port-in-use message rather than the general connect error.
			except = new ExtendedException(new Message("D0034E.PORT_IN_USE",port), ex);
			s_logger.log(Level.SEVERE, except.getFormattedText(true));
			String displayMessage = except.getExtendedMessage().getFormattedTextWithDisplayKey();

			// Print to console also
			System.out.println(displayMessage);
			System.out.flush();

		} catch (IOException ex)
		{
			except = new ExtendedException(new Message("D0056E.CONNECT_ERROR" ,port), ex);
			s_logger.log(Level.SEVERE, except.getFormattedText(true));

			// Log also to the console 
			String displayMessage = except.getExtendedMessage().getFormattedTextWithDisplayKey();

			System.out.println(displayMessage);
			System.out.flush();

		}
		catch (Throwable t)
		{
			if(debug)
				t.printStackTrace();
			try {
				// Wrapped in its own try so that a failure while logging or shutting down cannot
				// escape run.
				except = new ExtendedException(new Message("D0056E.CONNECT_ERROR" ,port), t);
				s_logger.log(Level.SEVERE, except.getFormattedText(true));
				
				doShutdown();
			}
			catch (Throwable IGNORE){
				//Not much we can do!
			}
		}
		finally
		{
			// Guarantees getStatus is released even when binding failed; it then finds except set.
			serverStarted = true;
			// close the socket
			try
			{
				// servSock is still null if the ServerSocket constructor threw.
				if(servSock != null)
					servSock.close();
			}
			catch (Exception ex)
			{
				if(debug)
					ex.printStackTrace();
				try {
					s_logger.log(Level.SEVERE, "Exception while closing socket: " + ExtendedException.getFormattedText(ex));
				}
				catch (Throwable IGNORE){
					//Not much we can do!
				}
			}
		}
		InyoTracer.exiting(s_className, "run()" );
	}

	protected static void increaseCountNewListener(){
		countNewListener.incrementAndGet();
	}

	public static int getCountNewListener(){
		return countNewListener.get();
	}

	
	protected void doShutdown() {
		try {
			// Any InterruptedException from the global shutdown is logged as a D0053E failure and
			// not rethrown.
			GlobalSystem.getSingleInstance().shutdown(true, true, null, Locale.getDefault(), true, true);
		} catch (InterruptedException ex) {
			InyoException inyoEx = new InyoException(new Message("D0053E.SHUTDOWN_FAILED"));
			s_logger.logp(Level.SEVERE, s_className, "doShutdown", inyoEx.getFormattedText(true));
		}
	}


	/**
	* This method shuts down the socket server.
	* 
	* @throws ExtendedException
	*/
	public void  shutdown() throws ExtendedException
	{
		 // shutdownNow interrupts pool threads, which the listener loop sees through
		 // Thread.interrupted; closing the socket unblocks accept in run, which then exits through
		 // the SocketException catch.
		 isRunning = false;
		 servicePool.shutdownNow();
		 try
			{
				if(servSock != null)
					servSock.close();
			}
			catch (Throwable ex)
			{
				if(debug)
					ex.printStackTrace();
				try {
					s_logger.log(Level.SEVERE, "Throwable while closing socket: " + ExtendedException.getFormattedText(ex));
				}
				catch (Throwable IGNORE){
					//Not much we can do!
				}
			}
	}

	public static void main(String args[])
	{
	}


	/**
	 * Handles the INYO requests received on one accepted socket connection.
	 */
	class InyoListener implements Runnable
	{
		private Socket sock;
		private int timeOut;
		InyoListener(Socket s, int timeInMillis)
		{
			sock = s;
			timeOut = timeInMillis;
			try
			{
				// TCP_NODELAY sends small responses at once; SO_TIMEOUT makes idle reads fail
				// after timeInMillis. A SocketException here is ignored and the listener runs with
				// the socket's default settings.
				sock.setTcpNoDelay(true);
				sock.setSoTimeout(timeOut);
			}catch(SocketException e){/* ignore */}
		}
		
		public void run()
		{
			long t0 = 0;
			if(profile)
				t0 = System.currentTimeMillis();

			// The factory is shared by all listeners; a handler that is not done stays in it and
			// can serve later requests with matching headers.
			InyoFactoryWrapper factory = InyoFactoryWrapper.getInstance();
			DataOutputStream dout = null;
			DataInputStream din = null;

			//parameters
			Hashtable<String, String> params = null;

			boolean done = false;
			InyoHandler handler = null;
			// Passed to getHeaders so it can treat the first request on a connection differently
			// from later ones.
			boolean firstTime = true;

			try {
				//getting iostream and parameters from the socket input stream
				String persistCon = null;
				BufferedInputStream bin = new BufferedInputStream(sock.getInputStream());
				din = new DataInputStream(bin);
				dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

				if (s_logger.isLoggable(Level.FINEST))
					s_logger.finest("Starting listener, handler=" + hashCode() + " thread=" + Thread.currentThread().getId());

				//get the parameters
				while(!done && !Thread.interrupted() && acceptNewRequests)
				{
					try{
					// Only the initial capacity; the Hashtable grows if more headers arrive.
					final int MAX_HEADER_LINES = 10;
					Hashtable<String, String> headers = new Hashtable<String, String>(MAX_HEADER_LINES);
					int ret = 0;
					if (s_logger.isLoggable(Level.FINER))
						traceSocket();
					// A negative result ends the connection; per the debug output, -1 means the
					// read timed out and other negative values mean the client closed its side.
					if((ret = InyoSocketUtil.getHeaders(din, headers, firstTime)) < 0){
						if(debug) {
							if(ret == -1)
								InyoLogger.println("current thread timed out id" + Thread.currentThread().getId());
							else
								InyoLogger.println("current thread got FIN " + Thread.currentThread().getId());
						}
						done = true;
						break;
					}

					// Kept after the loop so the cleanup code can look up this connection's last
					// handler.
					params = headers;
					firstTime = false;
					
					if(profile)
						InyoLogger.println("time till header done avil" + (System.currentTimeMillis()-t0));
					if(debug){
						InyoLogger.println(" Current Thread id " + Thread.currentThread().getId());
						print(headers);
					}

					if (s_logger.isLoggable(Level.FINE))
						trace(headers);

					// The flag may have been cleared while getHeaders was blocked, so it is
					// checked again here.
					if (!acceptNewRequests && !"admin".equals(params.get("actionType"))) {
						// done with the requests, shutting down is under progress.
						done = true;
					} else {
						handler = factory.getHandler(headers);
						if( handler instanceof InyoMonitor )
							((InyoMonitor)handler).setCurrentSocket(sock);
						handler.execute(headers, din, dout);
						// A finished handler is removed from the factory and this reference is
						// cleared, so the cleanup below does not shut it down a second time.
						if(handler.done()){
							factory.removeHandler(headers);
							handler = null;
							if(debug)
								InyoLogger.println("done with the request");
						}
					}
					

					// Handlers that write their own reply put ResponseSent into the headers;
					// otherwise a default response is sent.
					String respSent = headers.get("ResponseSent");
					if (respSent == null) {
						InyoSocketUtil.sendResponse(dout);
					}
					
					// Any value of conPersist keeps the connection open for another request;
					// without it the loop ends after this one.
					persistCon = headers.get("conPersist");
					if(persistCon == null)
						done = true;
					
				}
				catch (InyoException ex)
				{
					// The error is reported to the client and the connection is closed.
					handleErrorOnExecute(ex, dout, sock);
					done = true;
				}catch(ConfigurationRuntimeException cre) {
					// Turned into an InyoException in the configured locale so it gets the same
					// error reply.
					InyoException ex = new InyoException(cre.getErrorMessage(), CFG.getLocale());
					handleErrorOnExecute(ex, dout, sock);
					done = true;
				}
				
			}
		
			}catch (IOException e){
				// IOExceptions from opening the streams or from a handler are not caught inside
				// the loop, so they end the connection here.
				ExtendedException excep = new ExtendedException(e);
				s_logger.log(Level.SEVERE, excep.getFormattedText(true));
				done = true;
			}
			catch (Exception e){
				ExtendedException excep = new ExtendedException(e);
				s_logger.log(Level.SEVERE, excep.getFormattedText(true));
				done = true;
			}

			if(done){
				
				try
				{
					// Close failures are ignored; the rest of the cleanup still runs.
					dout.close();
					din.close();
					sock.close();
					if(debug)
						InyoLogger.println("closed the socket in thred id " + Thread.currentThread().getId());
				}
				catch (IOException ex1)
				{
					// ignore
				}
				// Batch cleanup runs on each closing connection, then a DocIngestHandlerMulti
				// handler also cleans up the open batch of the current thread.
				DocIngestHandler.cleanupOldOpenBatchIds();
				if (handler != null && handler instanceof DocIngestHandlerMulti) {
					DocIngestHandlerMulti handlerMulti = (DocIngestHandlerMulti)handler;
					handlerMulti.cleanupCurrentThreadOpenBatch();
				}
				// A handler is still set here only if it was not done after its last run or an
				// exception cut the request short.
				if(handler != null) 
					if(handler.done()){
						if(debug){
							InyoLogger.println("calling shutdown since thread timedout id" 
									+ Thread.currentThread().getId() + " hashcode "+ handler.hashCode());
							print(params);
						}
						try{
							handler.shutdown();
							// Removes the factory entry only if it still maps these headers to
							// this same handler, compared by hashCode.
							if(params != null && handler.hashCode() == factory.getHandler(params).hashCode())
								factory.removeHandler(params);
						} catch (InyoException e){/* ignore */}
					}
			}

			

			if(profile){
				t0 =(System.currentTimeMillis()-t0);
				InyoLogger.println("Time spent in milliseconds for this req" + t0);

			}
			if(debug)
				InyoLogger.println("Exited thread run");
			
			// Matches the increment made in the accept loop for this connection.
			countNewListener.decrementAndGet();
			if (s_logger.isLoggable(Level.FINE))
				s_logger.fine("Listener done, countNewListener=" + countNewListener + " handler=" + hashCode() + " thread=" + Thread.currentThread().getId());
		}

		/**
		 * Prints each header as name:value on its own line through InyoLogger when debug is on.
		 */
		private void print(Hashtable headers){
			Enumeration paramsEnum = headers.keys();
			while(paramsEnum.hasMoreElements())
			{
				String name = (String)paramsEnum.nextElement();
				InyoLogger.println(name + ":" + (String)headers.get(name));
			}
		}
		
		/**
		 * Joins headers into one FINE line; for example, headers a=1 and b=2 give "a:1, b:2", in
		 * the Hashtable's enumeration order.
		 */
		private void trace(Hashtable headers){
			String str = "";
			
			boolean first = true;
			Enumeration paramsEnum = headers.keys();
			while(paramsEnum.hasMoreElements())
			{
				if (first) {
					first = false;
				} else {
					str += ", ";
				}
				String name = (String)paramsEnum.nextElement();
				str += name + ":" + headers.get(name);
			}
			s_logger.fine(str);
		}
		
		private void sendResponse(Hashtable params, DataOutputStream dout)
		{
			try {
				InyoSocketUtil.sendResponse(dout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void handleErrorOnExecute(InyoException ex, DataOutputStream dout, Socket sock){

			// SSL causes come from failed handshakes or non-SSL calls, so they are logged only at
			// FINE; all other errors are SEVERE. The client gets an error reply in both cases.
			if(ex.getCause() != null && ex.getCause() instanceof SSLException){
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, "SSL handshake or non SSL call (" + ex.getCause().getMessage() + ")");
				}
			}else
				s_logger.log(Level.SEVERE, ex.getFormattedText(true));

			sendError(dout, ex);
		}
		/**
		 * Returns the throwable's printed stack trace as a string.
		 */
		public String getStackTrace(Throwable thrown){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);
			thrown.printStackTrace(pw);
			pw.flush();
			sw.flush();
			return sw.toString();
		}
		
		private void sendError(DataOutputStream dout, InyoException e){
			/*
			 * Send the exception message 
			 */
			try
			{
				// If the error reply cannot be sent, the failure is logged at INFO, except when
				// the original error came from SSL.
				InyoSocketUtil.sendResponse(dout, e);
			}
			catch (Exception ex)
			{
				ExtendedException excep = new ExtendedException(ex);
				// Failures caused by SSL errors are not logged here
				if(e.getCause() == null || !(e.getCause() instanceof SSLException)){
					s_logger.logp(Level.INFO, s_className, "sendError", excep.getFormattedText(true));
				}
			}
		}
		
		/**
		 * Each part sits in its own try so that one failure still lets the other socket details be
		 * logged.
		 */
		private void traceSocket(){
			StringBuffer bufStr = new StringBuffer();
			try {
				bufStr.append("Socket class = ");
				bufStr.append(((Object)servSock).getClass().toString());
			}
			catch(Exception e) {
				bufStr.append("<failed>: " + e);
			}
			try {
				bufStr.append(", Remote address = ");
				bufStr.append(sock.getInetAddress().toString());
			}
			catch(Throwable e) {
				bufStr.append("<failed>: " + e);
			}
			try {
				bufStr.append(", Remote port = ");
				bufStr.append(sock.getPort());
			}
			catch(Throwable e) {
				bufStr.append("<failed>: " + e);
			}
			try {
				bufStr.append(", Local address = ");
				bufStr.append(sock.getLocalAddress());
			}
			catch(Throwable e) {
				bufStr.append("<failed>: " + e);
			}
			try {
				bufStr.append(", Local port = ");
				bufStr.append(sock.getLocalPort());
			}
			catch(Throwable e) {
				bufStr.append("<failed>: " + e);
			}
			s_logger.finer(bufStr.toString());
		}
	}
}
