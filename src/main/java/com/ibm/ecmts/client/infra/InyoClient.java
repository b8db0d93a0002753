/*
 * Keeps one lazily opened TCP or SSL connection to a server, writes length-prefixed requests and
 * chunked request pieces to it, and reads replies back as ints, unsigned shorts, byte blocks or a
 * name-value configuration map. Timeouts, retry count and IOException logging start from defaults,
 * and system properties read once in the constructor can override them. send() and sendChunk()
 * call connect() themselves, so callers need not open the connection first. Any I/O failure in a
 * send or read calls close(), which clears the socket and streams so the next send reconnects.
 * Pool bookkeeping (scope, creation and release times) is only stored here for other classes to
 * read and set.
 */
package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.exceptions.UnsupportedSSLConfigurationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.MaxWriteBufferedOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance holds at most one socket at a time. Its methods share sock, din, dout and
 * connected, and none of them synchronizes on that state.
 */
public class InyoClient {
	private static final String className = InyoClient.class.getName();
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(className);
	
	private static final String copyright = "Example Vendor Confidential OCO Source Materials " +
    		"\u00a9 Copyright Example Vendor Corp. 2006, 2012.   US Government Users Restricted Rights " +
    		"- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " +
    		"with Example Vendor Corp.";
	
    /**
     * Read timeout in milliseconds, applied with setSoTimeout only inside connect(). A new value
     * takes effect on the next connection, and 0 means reads wait without limit.
     */
    private int timeOut;
    /**
     * Connect timeout in milliseconds for the plain-socket path of connect(); like timeOut, it is
     * read only when a connection is opened.
     */
    private int conTimeOut;
    private Socket sock;
    private DataInputStream din;
    private DataOutputStream dout;
    private boolean connected;
    /**
     * Number of extra attempts after the first in send() and sendChunk(). The constructor ignores
     * negative values, but setRetries() stores whatever it is given.
     */
    private int maxRetries;
    private ConnectionPool.ConnectionScope m_connectionScope = ConnectionPool.ConnectionScope.SHORT; 
    /**
     * Set once in the constructor; lastReleasedTime is only stored and returned here.
     */
    private long creationTime = 0;
    private long lastReleasedTime = 0;
    private String m_connectionStr = "";
    
    private ConnectionParameters m_connectionParameters;
    
    /**
     * Gates the severe and warning exception logs in send, sendChunk, connect, close and the read
     * methods; readShort logs its exception at FINE regardless.
     */
    private boolean doLogException = true;
    
    private static final int CONNECTION_TIMEOUT = 120000;
    private static final int READ_TIMEOUT = 3600000;
    
    /**
     * Set on the first IOException in connect() so that only that first failure is logged; nothing
     * in this class clears it.
     */
    private boolean connectionFailed = false;
    
    /**
     * Gates the FAILED lines, with wait duration and timeout, that the read methods log; only the
     * system property sets it.
     */
    private boolean logIOExceptions = true;
    
    /**
     * The constructor reads these properties once. An unparsable or negative number leaves the
     * default in place, and a bad value is logged at SEVERE rather than thrown.
     */
    private final static String readTimeoutParameterName = "com.ibm.ecmts.client.read.timeout.ms";
    private final static String connectTimeoutParameterName = "com.ibm.ecmts.client.connect.timeout.secs";
    private final static String connectRetryParameterName = "com.ibm.ecmts.client.connect.retry.count";
    private final static String logExceptionsParameterName = "com.ibm.ecmts.client.log.ioexceptions";

    
    /**
     * Copies the connection string and parameters, then applies defaults of 120000 ms to connect,
     * 3600000 ms to read and one retry before any property override. No socket is opened here; the
     * first send() or sendChunk() opens it.
     */
    public InyoClient(ConnectionParameters connectionParameters){
    	super();
    	m_connectionStr = connectionParameters.getConnectionString();
    	this.conTimeOut = CONNECTION_TIMEOUT;
    	this.timeOut = READ_TIMEOUT;
    	this.maxRetries = 1; //Default value
    	this.m_connectionParameters = connectionParameters;
    	this.creationTime = System.currentTimeMillis();
    	
        try {
        	String v = System.getProperty(readTimeoutParameterName);
        	if (v != null) {  // Read timeout in msecs
        		if( s_logger.isLoggable(Level.FINE) )
        			s_logger.fine(readTimeoutParameterName + "=" + v);
        		// For a value such as "abc", parseInt throws NumberFormatException, which is
        		// caught below so the 3600000 ms default stays. "1500" gives a 1500 ms read
        		// timeout, and "-5" is ignored.
        		Integer to = Integer.parseInt(v.trim());
        		if (to >= 0) {
        			timeOut = to.intValue();
        			if( s_logger.isLoggable(Level.FINE) )
        				s_logger.fine("InyoClient timeOut set to " + timeOut); 
        		}                  		
        	}
        } catch (Exception e) {
			s_logger.severe(readTimeoutParameterName 
					+ " property contains invalid integer value: " + e.getLocalizedMessage());
        }
        
        try {
        	String v = System.getProperty(connectTimeoutParameterName);
        	if (v != null) {  // Connect timeout, passed to Socket.connect as is
        		if( s_logger.isLoggable(Level.FINE) )
        			s_logger.fine(connectTimeoutParameterName + "=" + v);
        		// The value is given in seconds and converted to milliseconds for Socket.connect.
        		// A value of 30 gives a 30 s connect timeout, and 0 means no connect timeout.
        		Integer cto = Integer.parseInt(v.trim());
        		if (cto >= 0) {
        			// The product is computed in long so large values do not wrap: 3000000 seconds
        			// is 3000000000 ms, which is capped to Integer.MAX_VALUE, 2147483647.
        			conTimeOut = (int) Math.min(Integer.MAX_VALUE, cto.intValue() * 1000L);
        			if( s_logger.isLoggable(Level.FINE) )
        				s_logger.fine("InyoClient conTimeOut set to " + conTimeOut); 
        		}                  		
        	}
		} catch (Exception e) {
			s_logger.severe(connectTimeoutParameterName 
					+ " property contains invalid integer value: " + e.getLocalizedMessage());
		}
        
        try {
        	String v = System.getProperty(connectRetryParameterName);
        	if (v != null) {  // Retry count on failed connections
        		if( s_logger.isLoggable(Level.FINE) )
        			s_logger.fine(connectRetryParameterName + "=" + v);
        		// This counts retries, not attempts: with a value of 2, send() and sendChunk() try
        		// up to 3 times (sendChunk() only to connect). A value of 0 means a single try.
        		Integer retries = Integer.parseInt(v.trim());
        		if (retries >= 0) {
        			maxRetries = retries.intValue();
        			if( s_logger.isLoggable(Level.FINE) )
        				s_logger.fine("InyoClient maxRetries set to " + maxRetries); 
        		}                 
        	}    		              
        } catch (Exception e) {
			s_logger.severe(connectRetryParameterName 
					+ " property contains invalid integer value: " + e.getLocalizedMessage());
        }
          
        try {
        	String v = System.getProperty(logExceptionsParameterName);
        	if( s_logger.isLoggable(Level.FINE) )
        		s_logger.fine(logExceptionsParameterName + "=" + v);
        	// Only "true" or "false", in any letter case and with surrounding spaces, change the
        	// flag; any other text, such as "no", leaves it true.
        	if (v != null) {
        		if (v.trim().compareToIgnoreCase("false") == 0)
        			logIOExceptions = false;
        		else if (v.trim().compareToIgnoreCase("true") == 0)
        			logIOExceptions = true;        
        	}
        	if( s_logger.isLoggable(Level.FINE) )
        		s_logger.fine(logExceptionsParameterName + ": " + logIOExceptions);
        } catch (Exception e) {
			s_logger.severe(logExceptionsParameterName 
					+ " property contains invalid value: " + e.getLocalizedMessage());
        }

    }
    
    		    
    public String getConnectionStr() {
		return m_connectionStr;
	}
	/**
	 * Takes effect only at the next connect(), which calls setSoTimeout; an already open socket
	 * keeps its old timeout.
	 */
	public void setReadTimeout(int timeout){		
        this.timeOut = timeout;
    }

    public int getConnectTimeOut() {
		return conTimeOut;
	}


	/**
	 * Like setReadTimeout, the value is used only when connect() next builds a plain socket.
	 */
	public void setConnectTimeOut(int conTimeOut) {
		this.conTimeOut = conTimeOut;
	}


	/**
	 * Same as the three-argument send with flushing on, so the buffered bytes are pushed to the
	 * socket before the call returns.
	 */
	public void send( Request mesg, boolean sendRaw ) throws GeneralClientException {
    	send(mesg, sendRaw, true);    	
    }
    
    /**
     * Attempts to send the message to the server. If the connection to the server does not exist,
     * the connection is first created and then the message is sent.
     * <br>The message is flushed when doFlush is set.
     */
    public void send( Request mesg, boolean sendRaw, boolean doFlush ) throws GeneralClientException {
    	s_logger.entering();
        boolean successFinish = false;    	
        // Only the error of the most recent failing pass is kept and thrown; earlier ones are
        // overwritten.
        Exception exLastException = null;   
        // Each pass counts as an attempt whether it failed in connect() or in writing; with
        // maxRetries 1 there are at most two passes. A failed write closes the socket, so the next
        // pass opens a fresh connection.
        for (int retriesCounter = 0;(successFinish == false) && (retriesCounter <= this.maxRetries); retriesCounter++) {
        	try {	        	
	            connect();
        	} catch (GeneralClientException ex)  {
        		exLastException = ex; 
        		continue;
        	}      	
	        try {	  
		        // Bytes already waiting to be read before this request is written are treated as
		        // an error: the connection is closed, the error recorded, and the next pass
		        // reconnects. If this happens on the last pass, the recorded exception is thrown.
		        if ((din != null) && (din.available() > 0)) {
		            Message msg = new Message("G0367E.CLOSING_SOCKET");	    
		            String locale = this.getLocale();
		            close();
		            exLastException = new GeneralClientException(msg, locale);	     
		            if (doLogException)
		            	s_logger.warning(ExtendedException.getFormattedText(exLastException)); 
		        } else { 
		        	// Without sendRaw the body gets a length prefix. A 100-byte message gets a
		        	// 2-byte prefix of 100, while 40000, above Short.MAX_VALUE 32767, gets the -3
		        	// marker followed by a 4-byte length, 6 header bytes in all. With sendRaw the
		        	// bytes go out as they are.
		        	int len = mesg.getMessageLength();                 
		            if (!sendRaw) {
		            	if (len > Short.MAX_VALUE) { // modifier CLIENT_SENDS
		            		dout.writeShort(-3);
		            		dout.writeInt(len);
		            	} else { 
		            		dout.writeShort(len);	 	
		            	}
		            }	            
		            // Writes the whole array from getMessage(); the prefix above comes from
		            // getMessageLength(), not from the array's length.
		            dout.write(mesg.getMessage());
		            if (doFlush) {
		            	dout.flush();
		            }
		            // With doFlush off, success means only that the bytes reached the buffered
		            // stream; an error in a later flush is not retried here.
		            successFinish = true;
		        }
	        } catch (IOException ex) {
	        	exLastException = ex;
	        	close();
	        }
        }
        // A GeneralClientException from connect() or from the pending-data check is thrown as is;
        // an IOException from writing is wrapped.
        if (successFinish == false) {
    		GeneralClientException exToThrow;
        	if (exLastException != null && exLastException instanceof GeneralClientException) {
        		exToThrow = (GeneralClientException)exLastException;
        	} else {
        		exToThrow = new GeneralClientException(exLastException);        		
        	}
        	if (doLogException)
        		s_logger.severe("Exception during send: " + exToThrow.getFormattedText(true)); 
        	throw exToThrow;        	
        }
    	s_logger.exiting();
    }

    /**
     * readFully blocks until len bytes arrive, the stream ends (EOFException) or the socket read
     * timeout expires (SocketTimeoutException). Each failure closes the connection before
     * rethrowing, so the next send reconnects.
     */
    public void receiveFully( byte[] buff, int off, int len ) throws IOException {
    	final long startTm = System.currentTimeMillis();
		s_logger.entering();
		try {
			din.readFully( buff, off, len );
		} catch (IOException ex) {
        	this.close();			
        	if (doLogException)
        		s_logger.severe(ExtendedException.getFormattedText(ex, true));
        	if (logIOExceptions)
        		s_logger.severe("receiveFully FAILED: " + ex.getLocalizedMessage() + " (wait duration " + (System.currentTimeMillis() - startTm) + " ms) <timeout " + timeOut + ">" ); 
			throw ex;
		}    	
    	s_logger.exiting();	    	
    }
    
    /**
     * Reads a 4-byte big-endian int; on failure it closes and logs the same way receiveFully does.
     */
    public int readInt() throws IOException {
    	final long startTm = System.currentTimeMillis();
		s_logger.entering();
		try {
			s_logger.exiting();
			int ret = din.readInt();
			if( s_logger.isLoggable(Level.FINEST) )
				s_logger.finest("RETURN readInt returning " + ret); 
			return ret;
		} catch (IOException ex) {
        	this.close();			
        	if (doLogException)
        		s_logger.severe(ExtendedException.getFormattedText(ex, true));
        	if (logIOExceptions)
        		s_logger.severe("readInt FAILED: " + ex.getLocalizedMessage() + " (wait duration " + (System.currentTimeMillis() - startTm) + " ms) <timeout " + timeOut + ">" );
			throw ex;
		}    	
    }


	/**
	 * Reads two bytes and returns them through unsignedShortToInt. On failure the connection is
	 * closed and the exception is logged at FINE, whatever doLogException says.
	 */
	public int readShort() throws IOException {
    	final long startTm = System.currentTimeMillis();		
		s_logger.entering();
		try {
			int ret = InyoClientUtil.unsignedShortToInt(din.readShort());
			
			if( s_logger.isLoggable(Level.FINEST) )
				s_logger.finest("readShort returning " + ret + " (duration " + (System.currentTimeMillis() - startTm) + " ms)" ); 
			
			return ret;
		} catch (IOException ex) {
        	this.close();
        	if( s_logger.isLoggable( Level.FINE ) )
        		s_logger.fine(ExtendedException.getFormattedText(ex, true));
        	if (logIOExceptions)
        		s_logger.severe("readShort FAILED: " + ex.getLocalizedMessage() + " (wait duration " + (System.currentTimeMillis() - startTm) + " ms) <timeout " + timeOut + ">" );
			throw ex;
		}
    }	     

	/**  
	 * This method should be called after connecting to the io server service
	 * to read custom configuration data.
	 *
	 * @return  a hash map containing all custom configuration parameters for the constructor.  
	 */
    public Map<String, String> readCustomConstructorConfigurations() throws GeneralClientException {
		try {			
			// The reply is a 2-byte length followed by that many bytes of encoded string rows,
			// which are read fully before parsing.
			int length = readShort();		
			byte[] customConfigsAsByteArray = new byte[length]; 			 			
	   	 	receiveFully(customConfigsAsByteArray, 0, customConfigsAsByteArray.length); 	
	   	 	// Now parse the custom configs
	   	 	String[][] customConfigsAsMultipleStringArray = InyoUtil.parseStringMultiArray(customConfigsAsByteArray);	   	 	
	   	 	// Each parsed row gives its first element as the name and its second as the value.
	   	 	// Extra elements are ignored, and a repeated name keeps the value from its last row.
	   	 	HashMap<String, String> constructorConfig = new HashMap<String, String>();	   	 	
	   	 	// Custom config items are NV pairs.
	   	 	for (int i=0; i<customConfigsAsMultipleStringArray.length; i++) {	   		 
    		 constructorConfig.put(customConfigsAsMultipleStringArray[i][0],
    		 		customConfigsAsMultipleStringArray[i][1]);	 
	   	 	}	
	   	 	return constructorConfig;
		} catch (IOException ex) {        	
        	this.close();	
        	if ( doLogException )
        		s_logger.severe(ExtendedException.getFormattedText(ex, true));
        	throw new GeneralClientException(ex);
		}
    }
    
    /**
     * Caches the connection (socket and the streams) to the server 
     */
    private void connect() throws GeneralClientException {
    	s_logger.entering();
        // Returns at once when a connection is cached, so send() and sendChunk() can call it on
        // every pass. connected turns false only in close() or after a failed connect.
        if( connected )
            return;    
        
        try {  
        	// The SSL path gets its factory from SSLSocketFactoryWrapper using the authentication,
        	// host-validation and host settings. createSocket(host, port) connects as it creates
        	// the socket.
        	if(m_connectionParameters.isSecured()) { 
        		SSLSocketFactory sslsocketfactory = SSLSocketFactoryWrapper.getInstance(m_connectionParameters.isSSLAuthentication(), m_connectionParameters.isSSLHostValidation(), m_connectionParameters.getHost());        		
        		sock = (SSLSocket)sslsocketfactory.createSocket(m_connectionParameters.getHost(), m_connectionParameters.getPort());
                sock.setKeepAlive( true );
                if( s_logger.isLoggable( Level.FINE ) )
                    s_logger.fine( "Set up a connection to server [" + m_connectionParameters.getHost() + ":" + m_connectionParameters.getPort() + "] using a secure connection");
        	}
        	else {
    	        sock = new Socket();
    	        sock.setKeepAlive( true );
    	        // With conTimeOut 0, Socket.connect waits without a limit; otherwise it throws
    	        // SocketTimeoutException, an IOException handled below.
    	        sock.connect( new InetSocketAddress(m_connectionParameters.getHost(), m_connectionParameters.getPort()), this.conTimeOut );        
    	        if( s_logger.isLoggable( Level.FINE ) )
    	        	s_logger.fine( "Set up a connection to server [" + m_connectionParameters.getHost() + ":" + m_connectionParameters.getPort() + "]" );
        	}
            // The read timeout is fixed here for the life of this socket; keep-alive is set on
            // both paths.
            sock.setSoTimeout( timeOut );
            connected = true;
            // The streams are built once per connection and dropped by close(); every read and
            // write in this class goes through them.
            dout = new DataOutputStream(new MaxWriteBufferedOutputStream(sock.getOutputStream()));
            din = new DataInputStream( new BufferedInputStream( sock.getInputStream() ) );
        } catch (UnknownHostException ex) {
        	GeneralClientException generalClientEx = new GeneralClientException (new Message("D0058E.CONNECT_FAILURE", m_connectionParameters.getHost(), m_connectionParameters.getPort()), m_connectionParameters.getLocale(), ex);
        	if (doLogException)
        		s_logger.severe("Could not find the given host" + System.getProperty("line.separator") + generalClientEx.getFormattedText(true));
        	throw generalClientEx;            
        } catch (UnsupportedSSLConfigurationException ex) {
        	GeneralClientException generalClientEx = new GeneralClientException (new Message("D0058E.CONNECT_FAILURE", m_connectionParameters.getHost(), m_connectionParameters.getPort()), m_connectionParameters.getLocale(), ex);
        	if (doLogException)
        		s_logger.severe("The given SSL configuration is invalid" + System.getProperty("line.separator") + generalClientEx.getFormattedText(true));
        	throw generalClientEx;            
        } catch (IOException ex) {
        	connected = false;
        	// Every failure raises the same connect-failure message with host and port and keeps
        	// the original exception as the cause.
        	GeneralClientException generalClientEx = new GeneralClientException (new Message("D0058E.CONNECT_FAILURE", m_connectionParameters.getHost(), m_connectionParameters.getPort()), m_connectionParameters.getLocale(), ex);
        	if (!connectionFailed) {        		
                if( s_logger.isLoggable( Level.FINE ) )
                	s_logger.fine("There was an error communicating with the server" + System.getProperty("line.separator") + generalClientEx.getFormattedText(true));      		
        	}
        	connectionFailed = true;
        	throw generalClientEx;            
        }       
        s_logger.exiting();
    }    
    
    /**
     * Can be called repeatedly, since the null checks skip parts that are already gone. Closing a
     * socket stream also closes the socket, so sock.close() may find it already closed.
     */
    public void close(){
    	s_logger.entering();
    	try { 

    		if (din != null){
    			din.close();
    		}
    		if (dout != null){
    			dout.close();
    		}
    		if (sock != null) {
    			sock.close();
    			if( s_logger.isLoggable( Level.FINE ) )
    				s_logger.fine("Closed a connection");
    		}
    		
    	} catch (IOException x) {	    		
    		// If closing a stream failed, the socket is still closed on its own so it does not
    		// stay open.
    		try { 
    			if (sock != null) {
    				sock.close();  
    			}
    		} catch (IOException ex) {    				
    			if (doLogException)
    				s_logger.severe("Failed closing the socket on the second try" + System.getProperty("line.separator") + ExtendedException.getFormattedText(ex, true));
    		}            
		} finally {
	        // Runs on every path, so after close() the next connect() builds a new socket and new
	        // streams.
	        connected = false;
	        sock = null;
	        din = null;
	        dout = null;
		}
    	s_logger.exiting();
	}
    
    /**
     * Returns 0 when there is no open connection rather than failing.
     */
    protected int available() throws IOException {
        return din != null ? din.available() : 0;  
    }
    
	public int getRetries()
	{
		return maxRetries;
	}
	
	public void setRetries(int retries)
	{
		this.maxRetries = retries;
	}
	
	public String getLocale()
	{
		return this.m_connectionParameters.getLocale();
	}

	public ConnectionPool.ConnectionScope getConnectionScope() {
		return m_connectionScope;
	}

	/**
	 * The scope defaults to SHORT; this class only stores it.
	 */
	public void setConnectionScope(ConnectionPool.ConnectionScope scope) {
		this.m_connectionScope = scope;
	}


	public long getLastReleasedTime() {
		return lastReleasedTime;
	}


	/**
	 * Stored for callers; nothing in this class reads it.
	 */
	public void setLastReleasedTime(long lastReleasedTime) {
		this.lastReleasedTime = lastReleasedTime;
	}

	/**
	 * Writes one piece of a chunked request: a 2-byte piece marker, the 4-byte len as passed in,
	 * then every byte of getMessage(). len is not derived from the array.
	 */
	public void sendChunk( Request mesg, boolean isLast, int len ) throws GeneralClientException {
		s_logger.entering();
        boolean successFinish = false;
        Exception exLastException = null;        
    	for (int retriesCounter = 0;(successFinish == false) && (retriesCounter <= this.maxRetries); retriesCounter++) {
    		try {	        	
                connect();
    		} catch (GeneralClientException ex)  {
    			// Only the last piece is flushed, so intermediate pieces may stay in the output
    			// buffer. A connect is retried; a failed write is not, as a new connection would get
    			// only the current piece without the earlier ones.
    			exLastException = ex;
    			continue;
    		}  
    		try {	             			
	            if(isLast){
	                dout.writeShort(1); // last piece
	            } else {
	                dout.writeShort(14); // intermediate piece
	            }	            
	            dout.writeInt(len);	            
	            dout.write(mesg.getMessage());	         
	            if(isLast){
	                dout.flush();
	            }
	            successFinish = true;
    		} catch (IOException ex) {
                if( doLogException )
                    s_logger.severe("Failed writing to the socket" + System.getProperty("line.separator") + ExtendedException.getFormattedText(ex, true));	
                exLastException = ex;
                this.close();
                break;
    		}
    	}
    	// A connect failure on the last pass is thrown as is; a write failure, which ended the
    	// loop at once, is wrapped in GeneralClientException.
    	if (successFinish == false) {    		
    		if (exLastException != null && exLastException instanceof GeneralClientException) {
    			throw (GeneralClientException)exLastException;
    		}
    		throw new GeneralClientException (exLastException);    		
    	}
    	s_logger.exiting();
    }

	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Changes the locale on the ConnectionParameters given to the constructor, so getLocale() and
	 * later connect-failure messages use it.
	 */
	public void setLocale(String locale) {
		this.m_connectionParameters.setLocale(locale);
	}
	
	/**
	 * Closes only the socket and leaves connected and the streams set. The next read or send then
	 * hits the closed socket with an IOException that goes through close(), and send() reconnects
	 * on its next pass if retries remain.
	 */
	public void breakConnectionDebug() {
		try {
			this.sock.close();
		} catch (IOException e) {}
	}

	public boolean isDoLogException() {
		return doLogException;
	}

	public void setDoLogException(boolean doLogException) {
		this.doLogException = doLogException;
	}

    
}
