package com.ibm.fluidquery.googlebigqueryutil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

/**
 * Utility for creating and configuring client sockets.
 */
public class SocketUtils
{
  private static final String RECEIVE_BUFFER_SIZE_KEY = "SOCKETRECEIVEBUFFERSIZE";
  public static final String SEND_BUFFER_SIZE_KEY = "SOCKETSENDBUFFERSIZE";
  public static final String DEFAULT_RECEIVE_BUFFER_SIZE_KEY = "SOCKETDEFAULTRECEIVEBUFFERSIZE";
  public static final String DEFAULT_SEND_BUFFER_SIZE_KEY = "SOCKETDEFAULTSENDBUFFERSIZE";

  private static String footprint = "$Revision$";

  /**
   * Creates a connected socket, going through a proxy tunnel or a TLS tunnel when configured.
   */
  public static final Socket connect(String host, int port, Properties connProperties) throws ConversionException
  {    
    Socket s = null;

    // create a proxy tunnel if necessary
    ProxyTunnel proxyTunnel = ProxyTunnel.create(host, port, connProperties);
    if (proxyTunnel != null) {
      // From here on host and port name the proxy, not the final target; the tunnel is opened over
      // this socket afterwards.
      host = proxyTunnel.getHost();
      port = proxyTunnel.getPort();
      // proxyTunnel.connect(socket) will be called later
    }

    // TLS socket tunneling, creates a socket w/o doing a connect
    if(Boolean.parseBoolean(connProperties.getProperty("isTLSTunnel")))
    {     
      // if ssl tunnel, do not do any socket connection against
      // the local host.
      return createTunnelSocket(host, port, s, false, null, connProperties);    
    }

    //create a normal socket
    try
    {
      final String hostFinal = host;
      final int portFinal = port;
      // Missing or unparsable CREATESOCKETTIMEOUT yields 0, which Socket.connect treats as no
      // timeout.
      final int connectTimeout = parseIntOrDefault(((String)connProperties.get("CREATESOCKETTIMEOUT")), 0);

      if ("true".equalsIgnoreCase((String)connProperties.get("MULTISUBNETFAILOVER"))){
    	  // MSF is turned on - just call SocketConnector.connect to try the IP address list
          s = SocketConnector.connect(host, port, connProperties);
      } else {
    	  // It is not running with MSF - call a simple socket connection
          s = (Socket)AccessController.doPrivileged(new PrivilegedExceptionAction()
          {
            @Override
            public Object run() throws ConversionException
            {
              return SocketUtils.connectWithTimeout(hostFinal, portFinal, connectTimeout, connProperties);
            }
          });    	  
      }

      //If in debug mode, then hook in our own tracing socket class
      if (com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket.isTraceEnabled(connProperties))
      {
        // Tracing wraps the socket before the options below are set, so they go to the wrapper.
        s = SocketHelper.createSocket(s, connProperties);
      }     
    }
    catch (PrivilegedActionException pae)
    {
      // Only connectWithTimeout runs inside the privileged block and it throws only
      // ConversionException, so this cast holds.
      throw (ConversionException)pae.getException();
    }

    try
    {
      // Disables Nagle so small request messages go out at once; failure here leaves the
      // connection usable.
      s.setTcpNoDelay(true);
    }
    catch (Exception e) {
      // Unexpected so don't fail?
    }

    try
    {
      String soLingerStr = (String)connProperties.get("TCPSOCKETLINGER");
      if (soLingerStr != null)
      {
        // A negative TCPSOCKETLINGER turns linger off; 0 or more enables it with that many
        // seconds. A non-numeric value is ignored.
        int linger = Integer.parseInt(soLingerStr);
        if (linger >= 0)
          s.setSoLinger(true, linger);
        else
          s.setSoLinger(false, 0);
      }
    }
    catch (Exception e) {
      // Unexpected so don't fail?
    }

    // open the proxy tunnel over the connected socket
    if (proxyTunnel != null) {
      // Runs last so the proxy handshake uses the fully configured socket; the returned socket
      // then carries traffic to the original host.
      proxyTunnel.connect(s);
    }

    return s;
  }

  /**
   * A NoClassDefFoundError from SslConnector is reported as ConversionException 1043 rather than
   * left as an Error.
   */
  public final static Socket createConnectedSocket(String host, int port, Properties connProperties, ConnectionContext context)  throws ConversionException
    {
      Socket socket;
      try {
        socket = SslConnector.connect(host, port, null, false,  null, connProperties, context);
      } catch (NoClassDefFoundError ncdfe) {
        throw new ConversionException(1043);
      }
      return socket;
    }

    public final static Socket createSocket(String host, int port, Properties connProperties)  throws ConversionException
    {
      return createConnectedSocket(host, port, connProperties, null); 
    }
  
   /**
    * Creates a tunnel socket for the given host and port using the
    * tunnel settings in connProperties.
    */
    public final static Socket createTunnelSocket(String tunnelHost, int tunnelPort, Socket s,
    		boolean isMuxPreference, String[] preferences, Properties connProperties) throws ConversionException
    {
      // Same NoClassDefFoundError mapping as createConnectedSocket.
      Socket socket = null;
      try {
        socket = SslConnector.connect(tunnelHost, tunnelPort, s, isMuxPreference,  preferences, connProperties);
      } catch (NoClassDefFoundError ncdfe) {
        throw new ConversionException(1043);
      }      
      return socket;
    }

  public static final Socket connectWithTimeout(String host, int port, int timeout, Properties connProperties) throws ConversionException
  {
    Socket s = null;
    try
    {
      // Buffer sizes and keep-alive are applied before connect, since the receive buffer size must
      // be set before connecting to affect the TCP window.
      s = new Socket();
      int defaultReceiveBufferSize = getDefaultReceiveBufferSize(connProperties);
      int defaultSendBufferSize = getDefaultSendBufferSize(connProperties);
      applyBufferSizes(s, connProperties, defaultReceiveBufferSize, defaultSendBufferSize);

      //Check to see if we need to turn keep alive on for the socket
      applyKeepAlive(s, connProperties);
           
      s.connect(new InetSocketAddress(host, port), timeout);
    }
    catch(UnknownHostException uhe)
    {
      // An unresolvable host surfaces as 1021 with the host name; every other connect failure
      // becomes 1020.
      throw new ConversionException(1021, new String[] {host});
    }
    catch (SocketTimeoutException ste)
    {
      throw new ConversionException(1020, 
                                    new String[] {host, String.valueOf(port), "the time designated by the CreateSocketTimeout connect option has elapsed"});
    }
    catch (Exception e)
    {
      throw new ConversionException(1020, 
                                    new String[] {host, String.valueOf(port), e.getMessage()});
    }

    return s;
  }

  /**
   * Value rules per direction: -1 leaves the OS default untouched, 0 or missing falls back to the
   * default argument, a positive value is applied; values below -1 are treated as 0. Example: send
   * "0" with default 65536 sets 65536; send "-1" sets nothing.
   */
  public static void applyBufferSizes(Socket s, Properties connProperties, int defaultReceiveBufferSize, int defaultSendBufferSize)
  {
    int sendBufferSize = 0;
    int val = parseIntOrDefault(((String)connProperties.get(SEND_BUFFER_SIZE_KEY)), 0);
    if (val >= -1) { // -1 can be used to *not* set the buffer size
      sendBufferSize = val;
    }
    if (sendBufferSize == 0 && defaultSendBufferSize > 0) { // 0 (not set) returns the default
      sendBufferSize = defaultSendBufferSize;
    }
    if (sendBufferSize > 0) {
      try {
        // The OS may round or cap the size; a rejection is ignored so the connection still
        // proceeds.
        s.setSendBufferSize(sendBufferSize);
      }
      catch (Exception e) {
      } 
    }
            
    int receiveBufferSize = 0;
    val = parseIntOrDefault(((String)connProperties.get(RECEIVE_BUFFER_SIZE_KEY)), 0);
    if (val >= -1) {
      receiveBufferSize = val;
    }
    if (receiveBufferSize == 0 && defaultReceiveBufferSize > 0) {
      receiveBufferSize = defaultReceiveBufferSize;
    }
    if (receiveBufferSize > 0) {
      try {
        s.setReceiveBufferSize(receiveBufferSize);
      }
      catch (Exception e) {
      } 
    }
  }

  public static int getDefaultSendBufferSize(Properties connProperties)
  {
    return parseIntOrDefault(connProperties.getProperty(DEFAULT_SEND_BUFFER_SIZE_KEY), 0);
  }

  /**
   * Check to see if we need to turn keep alive on for the socket
   */
  public static void applyKeepAlive(Socket s, Properties connProperties)
  {
    Object ka = connProperties.get("KEEPALIVE");
    // Only a value whose text is "true" (any case) enables keep-alive; absent or other values
    // leave the OS default.
    Boolean useKeepAlive = false;
    if (ka != null) 
    {

      try
      {
        useKeepAlive = Boolean.parseBoolean(ka.toString());
      }
      catch(NumberFormatException e) {
        //Ignore any conversion error, keep alive will not be turned on unless set to true
      }
      
    }

    if (useKeepAlive == true)
    {
	  try
	  {
	    s.setKeepAlive(useKeepAlive);
	  }
	  catch (Exception e) {
        // Unexpected so don't fail?
      }
    }
  }

  public static int getDefaultReceiveBufferSize(Properties connProperties)
  {
    return parseIntOrDefault(connProperties.getProperty(DEFAULT_RECEIVE_BUFFER_SIZE_KEY), 0);
  }

  /**
   * Any parse failure, including null, returns dflt, so callers never see a NumberFormatException.
   */
  public static int parseIntOrDefault(String val, int dflt)
  {
    int result = dflt;
    if (val != null) {
      try {
        result = Integer.parseInt(val);
      } catch (Exception e) {}
    }
    return result;
  }
}
