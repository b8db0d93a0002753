package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.net.SocketFactory;

import com.ibm.fluidquery.googlebigqueryutil.annotation.Metadata;

/**
 * An HTTP CONNECT request that tunnels a connection through a proxy.
 */
public class ProxyTunnel {
    /** Java HTTP Proxy Host property key. */
    public static final String PROXY_HOST_KEY = "proxyHost";
    public static final String PROXY_PORT_KEY = "proxyPort";
    /** Connection property key for Proxy password. */
    public static final String PROXY_PASSWORD_KEY = "proxyPassword";
    /** Connection property key for Proxy user. */
    public static final String PROXY_USER_KEY = "proxyUser";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] EMPTY_CHARS = new char[0];

    private final byte[] request;
    private final String host;
    private final int port;

    public String getHost() { return host; }
    public int getPort() { return port; }

    private ProxyTunnel(String host, int port, CharSequence request) {
        this.host = host;
        this.port = port;
        this.request = request.toString().getBytes(UTF8);
    }

    /**
     * Construct a ProxyTunnel for a connection to the given host.
     *
     * @param host
     *        the host name to connect to through the proxy
     * @param port
     *        the target port, or 0 to leave the port out of the CONNECT request
     * @param props
     *        the connection properties that might be used for proxy host and port resolution.
     *
     * @return the tunnel, or null if no proxy is configured for the host
     */
    static ProxyTunnel create(String host, int port, Properties props) {
            Properties sysProps = new Properties(); // filter out keys we don't care for
            for (String key : new String[] {"http.proxyHost", "http.nonProxyHosts", "http.proxyPort"}) {
                String value = System.getProperty(key);
                if (value != null)
                    sysProps.setProperty(key, value);
            }
            String proxyHost = getProxyHost(host, props, sysProps);
            if (proxyHost == null)
                return null; // no-proxy
            char[] credentials = getProxyCredentials(props);

            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(host);
            // A port of 0 leaves the port out of the CONNECT target.
            if (port != 0)
                req.append(':').append(port);
            req.append(" HTTP/1.1\r\nHost: ").append(host);
            if (credentials != null) {
				req.append("\r\nProxy-authorization: Basic ").append(credentials);
            }
            req.append("\r\n\r\n");
            // The proxy port defaults to 80 when neither the properties nor http.proxyPort give a
            // valid one.
            return new ProxyTunnel(proxyHost, getProxyPort(80, props, sysProps),
                    req);
    }

    /**
     * Establish and validate the connection through a proxy for a specific server.
     *
     * @param socket
     *        a socket already opened to the proxy host on the proxy port or null if a new socket
     *        should be opened
     *
     * @return the specified socket, or a new socket object if the parameter was null, connected
     *         through the proxy to the indicated host.
     *
     * @throws ConversionException
     *         if the connection was rejected by the proxy
     */
    @Metadata(author="devuser", description="2021-07-21", label="80:not-web-page")
	public Socket connect(Socket socket) throws ConversionException
    {
        StringBuilder buf = new StringBuilder();
        try {
            if (socket == null) {
                socket = SocketFactory.getDefault().createSocket(host, port);
            }
            socket.getOutputStream().write(request);
            InputStream in = socket.getInputStream();
            // read the response header up to the empty line, folding CRLF and lone CR into LF
            int c=0, n=-1;
            while(true) {
                int l = c;
                if(n != -1) {
                    c = n;
                    n = -1;
                } 
                else
                {
                    if((c=in.read()) == '\r')
                    {
                        if((c=in.read()) != '\n')
                        {
                            n = c;
                            c = '\n';
                        }
                    }
                }
                if(c == -1 || (c == '\n' && l == '\n'))
                	break;
                buf.append((char)c);
            } 
        }
        catch(IOException e) {
            throw new ConversionException (e, 1076, e.getMessage());
        }
        int first = 0;
        while(first < buf.length() && buf.charAt(first) != ' ')
            first++;
        // The status code is the three characters after the first space, as in "HTTP/1.1 200 OK".
        if(first + 4 >= buf.length())
            throw new ConversionException(1076, "NO STATUS");
        else if(!buf.substring(first+1, first+4).equals("200"))
        {
            int last = 0;
            // The error message is cut at the first control character, so only the status line is
            // reported.
            while(last < buf.length() && buf.charAt(last) >= ' ')
                last++;

            throw new ConversionException(1076, buf.substring(0, last));
        }
        return socket;
    }

    /** @return Base64 encoding or proxy credentials, or <code>null</code> if not configured. */
    static char[] getProxyCredentials(Properties props) {
        // Credentials are only available when the props object itself implements ProxyCredentials.
        if (!(props instanceof ProxyCredentials))
            return null;
        ProxyCredentials credentials = (ProxyCredentials) props;
        char[] user = nullIfEmpty(credentials.getProxyUser());
        if (user == null)
            return null; // Null or empty user implies no proxy authentication
        char[] password = emptyIfNull(credentials.getProxyPassword());
        // Builds "user:password", which is then Base64 encoded for the Basic scheme. A missing
        // password gives "user:".
        char[] userAndPassword = new char[user.length + password.length + 1];
        System.arraycopy(user, 0, userAndPassword, 0, user.length);
        userAndPassword[user.length] = ':';
        System.arraycopy(password, 0, userAndPassword, user.length + 1, password.length);
        return com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec.encode(new String(userAndPassword).getBytes(UTF8)).toCharArray();
    }

    /** @return the explicit port number to use with the proxy */
    static int getProxyPort(int defaultPort, Properties props, Properties sysProps) {
        int port = parsePort(props.getProperty(PROXY_PORT_KEY));
        if (port == 0)
            port = parsePort(sysProps.getProperty("http.proxyPort")); 
        return port == 0? defaultPort: port;
    }

    /**
     * Get the proxy host.
     *
     * @param host
     *        the name of the end-point the caller would like to connect to
     * @param props
     *        properties supplied by the caller - may include proxy-related settings
     * @param sysProps
     *        Java system properties
     *
     * @return null if no proxy configured - otherwise the proxy host.
     */
    static String getProxyHost(String host, Properties props, Properties sysProps) {
        String value = nullIfBlank(props.getProperty(PROXY_HOST_KEY)); 
        if(value != null)
            return value;
        // A value starting with 0, F or N, in any case, turns off the system proxy settings.
        value = nullIfBlank(props.getProperty("useSystemProxyOptions"));
        if(value != null) {
            char charAt0 = Character.toUpperCase(value.charAt(0));
            if (charAt0 == '0' || charAt0 == 'F' || charAt0 == 'N')
                return null;
        }
        value = nullIfBlank(sysProps.getProperty("http.proxyHost")); 
        if(value == null)
            return null;
        String nonProxyHosts = nullIfBlank(sysProps.getProperty("http.nonProxyHosts")); 
        if (nonProxyHosts == null)
            return value;
        
        for(String pattern: split(nonProxyHosts, '|')) {
            // 0 means exact match, 1 means a leading *, 2 means a trailing *, and 3 means * at
            // both ends, which matches anywhere in the host. For example, "*.local" matches any
            // host that ends in ".local".
            switch((pattern.startsWith("*")? 1: 0) + (pattern.endsWith("*")? 2: 0)) {
                case 0: // Simple "=" case
					if (host.equals(pattern))
						return null; // Equal hosts -> no proxy
                    break;
                case 1:
					if (host.endsWith(pattern.substring(1)))
						return null;
                    break;
                case 2:
					if (host.startsWith(pattern.substring(0, pattern.length() - 1)))
						return null; // "starts-with(pattern)" -> no proxy
                    break;
                default:
					if (pattern.length() == 1 || host.contains(pattern.substring(1, pattern.length() - 1)))
						return null;
                    break;
            }
        }
        
        return value; // No match in the non-proxy list
    }

	static String[] split(String src, char delim) {
        // A string of length L holds at most (L+1)/2 non-empty pieces, so this array is always
        // large enough. Empty pieces are skipped.
        String[] tmp = new String[(src.length() + 1) >> 1];
        int count = 0;
        for(int i = 0; i < src.length(); ++i) {
            int j = src.indexOf(delim, i);
            if(j < 0)
                j = src.length();
            if(i < j)
                tmp[count++] = src.substring(i, j);
            i = j;
        }
        if(tmp.length == count)
            return tmp;
        String[] copy = new String[count];
        System.arraycopy(tmp, 0, copy, 0, copy.length);
        return copy;
    }

    static char[] nullIfEmpty(char[] value) {
        return value == null || value.length == 0? null: value;
    }

    static char[] emptyIfNull(char[] value) {
        return value == null? EMPTY_CHARS: value;
    }

    static String nullIfBlank(String value) {
        return value == null || value.length() == 0? null: value;
    }

    /**
     * Returns 0 for null, blank, non-numeric or values above 65535, and 0 is what callers treat as
     * "not set". Only spaces are trimmed.
     */
    static int parsePort(String value) {
        if (value == null)
			return 0;
        int b = 0;
        int e = value.length();
        while (b < e && value.charAt(b) == ' ')
			++b;
        while (b < e && value.charAt(e - 1) == ' ')
			--e;
        if (b == e)
			return 0;
        int port = 0;
        while (b < e) {
            char dig = value.charAt(b++);
            if (dig >= '0' && dig <= '9' && (port = port * 10 + (dig - '0')) <= 65535)
				continue;
            return 0;
        }
        return port;
    }

}
