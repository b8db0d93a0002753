/*
 * Opens TLS client sockets and checks that the server certificate names the expected host. connect
 * optionally goes through a proxy tunnel and builds each socket with createSocket. It applies
 * protocol, cipher-suite and handshake-timeout settings from the connection properties, runs the
 * handshake, and verifies the peer name through verifySession, matchCertificate, matchHostname and
 * matchWildcard. createSocket gets its factory from createSocketFactory, which returns the
 * platform default factory when FIPS mode or a BCFKS store is detected. Otherwise
 * createSocketFactory builds an SSLContext in createSslContext from key and trust stores resolved
 * by the path and type helpers. A static initializer registers PkiProvider when BouncyCastle is
 * available.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslConnector {
	
	/**
	 * System property that, when Boolean.getBoolean reads it as true, makes openKeyStore ignore a
	 * provider name equal to PkiProvider's name.
	 */
	private static final String SKIP_DDPKI_PROVIDER_PROPERTY = "skipDDPKIProvider";

    /**
     * Default handshake timeout in seconds, used by connect when LOGINTIMEOUT is absent or not an
     * integer.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT = 10;
	
	private static String footprint = "$Revision$";

	/**
	 * Tags that getSubjectAlternativeNames reports for dNSName and iPAddress entries;
	 * matchCertificate compares only these two kinds.
	 */
	static private final int SAN_DNS_TYPE = 2;
	static private final int SAN_IP_TYPE = 7;
		
	/**
	 * Its check methods return without throwing, so every certificate chain is accepted;
	 * createSslContext installs it only when validateServer is false.
	 */
	static TrustManager[] trustAllManagers = new TrustManager[] {   
		new X509TrustManager() {   
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] certs, String authType) { }
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] certs, String authType) { }
		}
	};
	
    static final String PKCS12_TYPE = "PKCS12";
    static final String SSO_TYPE = "SSO";
    static final String JKS_TYPE = "JKS";
    static final String BCFKS_TYPE = "BCFKS";
	/**
	 * Substring that createSocketFactory looks for in the info text of the default SSLContext
	 * provider to detect FIPS mode.
	 */
	static final String FIPS_PROVIDER_MARKER = "(FIPS mode, crypto provider BCFIPS)";
	
	/**
	 * Connection properties that must stay unset when createSocketFactory falls back to the
	 * platform default factory; any non-empty one raises code 1073 there.
	 */
	static final String[] SENSITIVE_PROPERTY_NAMES = new String[] {
		"KEYSTORE",
		"KEYSTOREPASSWORD",
		"KEYPASSWORD",
		"TRUSTSTORE",
		"TRUSTSTOREPASSWORD"
	};

    static {
    	// Registration runs once at class load, and any failure is swallowed so that loading the
    	// class does not fail because of it.
    	if (PkiProvider.isBouncyCastleAvailable()) {
			try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                    	Security.addProvider(new PkiProvider());
                        return null;
                    }
                });
			} catch (Exception e) {
			}
        }
    }

	public final static Socket connect(String host, int port, Socket socket,
			boolean autoClose, final String[] protocols,
			final Properties properties, ConnectionContext connectionContext)
			throws ConversionException {

		Socket tempSocket = null;
		ConversionException lastError = null;

		// A null tunnel means a direct connection; otherwise sockets are opened to the tunnel's
		// host and port.
		ProxyTunnel proxyTunnel = ProxyTunnel.create(host, port, properties);

		try {
			final String connectHost = (proxyTunnel == null) ? host
					: proxyTunnel.getHost();
			final int connectPort = (proxyTunnel == null) ? port
					: proxyTunnel.getPort();
			final Socket socketForCreate = socket;
			final boolean autoCloseForCreate = autoClose;
			final Properties propsForCreate = properties;

			// Validation stays on unless VALIDATESERVERCERTIFICATE is present and
			// StringUtils.isFalseValue accepts it; the flag is passed to createSocket and also
			// gates verifySession.
			boolean validateServerTemp = true;
			String vsc = properties
					.getProperty("VALIDATESERVERCERTIFICATE");
			if (vsc != null) {
				if (StringUtils.isFalseValue(vsc)) {
					validateServerTemp = false;
				}
			}
			final boolean validateServerForCreate = validateServerTemp;

			String cryptoProtocolVersions = properties
					.getProperty("CRYPTOPROTOCOLVERSION");

			String[] supportedProtocols = null;

			// A retry happens only after the first IOException and only when no protocols were
			// requested. The retry assigns supportedProtocols once it reaches the SSLv2 filter, so
			// a later IOException ends the loop by throwing.
			while (true) {
				// Each pass builds a new socket inside a privileged action; a ConversionException
				// from createSocket arrives wrapped in PrivilegedActionException and is unwrapped
				// further down.
				tempSocket = (Socket) AccessController
						.doPrivileged(new PrivilegedExceptionAction() {
							public Object run() throws ConversionException {
								return createSocket(connectHost,
										connectPort, socketForCreate,
										autoCloseForCreate,
										validateServerForCreate,
										propsForCreate);
							}
						});

				try {

					SSLSocket ssl = (SSLSocket) tempSocket;

					if (connectionContext != null) {
						connectionContext.configureSocket(ssl);
					}

					ssl.setUseClientMode(true);
					
					if (null != lastError) {
						
						// If there has been a prior error, then make sure
						// not to allow SSLv2.
						
						supportedProtocols = ssl.getSupportedProtocols();
						// Joins with commas every supported protocol whose upper-cased name does
						// not start with SSLV2. For example, SSLv2Hello, TLSv1.2 and TLSv1.3
						// become "TLSv1.2,TLSv1.3", which then goes through the request matching
						// below.
						StringBuilder buf = new StringBuilder(128);
						
						for(int i=0; i < supportedProtocols.length; ++i) {
							String aProtocol = supportedProtocols[i];
							if (!aProtocol.toUpperCase().startsWith("SSLV2")) {
								if (buf.length() > 0) {
									buf.append(',');
								}
								buf.append(aProtocol);
							}
						}
						cryptoProtocolVersions = buf.toString();
					}
					
					boolean protocolSet = false;
					if (cryptoProtocolVersions != null
							&& cryptoProtocolVersions.length() > 0) {
						String[] requestedProtocols = cryptoProtocolVersions
								.split(",");
						// A value made only of commas splits into an empty array, which leaves
						// protocolSet false so the caller's protocols apply.
						if (requestedProtocols.length > 0) {

							// Check each requested protocol against the
							// supported ones (ignoring case) and enable the
							// supported spelling of every match.
							
							supportedProtocols = ssl.getSupportedProtocols();
							// Requested entries are trimmed but not de-duplicated. For example, "
							// tlsv1.2 ,TLSv1.3" enables "TLSv1.2" and "TLSv1.3" when both are
							// supported. Unsupported entries are dropped, and the call fails with
							// code 1071 only when nothing matches.
							ArrayList<String> foundProtocols = new ArrayList<String>();
							
							for (int i = 0; i < requestedProtocols.length; ++i) {
								String requestedProtocol = requestedProtocols[i].trim();
								
								for (int j=0; j < supportedProtocols.length; ++j) {
									String supportedProtocol = supportedProtocols[j];
									
									if (requestedProtocol.equalsIgnoreCase(supportedProtocol)) {
										foundProtocols.add(supportedProtocol);
										break;
									}
								}
							}
							
							if (foundProtocols.size() > 0) {
								ssl
										.setEnabledProtocols(foundProtocols
												.toArray(new String[foundProtocols
														.size()]));
								protocolSet = true;
							}
							else {
								// None of the requested protocols is supported.
								
								throw new ConversionException(1071,
										cryptoProtocolVersions);
							}
						}
					}

					// Protocols from CRYPTOPROTOCOLVERSION take precedence over the protocols
					// argument. When neither applies, the list left by createSocket stays in
					// force.
					if (!protocolSet && protocols != null) {
						// Fall back to the protocols given by the caller.
						ssl.setEnabledProtocols(protocols);
					}

					String enableCipherSuites = null;

					enableCipherSuites = properties
							.getProperty("ENABLECIPHERSUITES");

					String[] supportedCipherSuites = null;

					// "all" in any case enables every supported suite; any other value is split on
					// commas without trimming.
					if(enableCipherSuites != null && enableCipherSuites.length() > 0){
						if(enableCipherSuites.equalsIgnoreCase("all")){
							supportedCipherSuites = ssl.getSupportedCipherSuites();
	} else {
							supportedCipherSuites = enableCipherSuites.split(",");						
						}
					}

					if (supportedCipherSuites != null
							&& supportedCipherSuites.length > 0) {
						try {
							ssl.setEnabledCipherSuites(supportedCipherSuites);
						} catch (Exception ignored) {
							// Invalid cipher suites are ignored; the handshake
							// may still succeed with the defaults.
						}
					}

					String stimeout = properties
							.getProperty("LOGINTIMEOUT");

					// LOGINTIMEOUT is in seconds: "30" becomes 30000 ms, a negative value is
					// treated as 0, and 0 turns into Integer.MAX_VALUE ms.
					int itimeout = DEFAULT_LOGIN_TIMEOUT;

					try {
						if (stimeout != null) {
							itimeout = Integer.parseInt(stimeout);
						}
					} catch (NumberFormatException nfe) {

					}

					if (itimeout < 0) {
						itimeout = 0;
					}

					// Convert to milliseconds.
					
					itimeout = itimeout * 1000;
					
					// If the timeout is 0, then we really want infinite, so set
					// the timeout as the maximum integer.
					
					ssl.setSoTimeout((itimeout > 0)?itimeout:Integer.MAX_VALUE);

					// An IOException here, including a read timeout during the handshake, leads to
					// the retry logic in the catch block below.
					ssl.startHandshake();

					// Verification compares against the original host argument, not the tunnel
					// address used for the connection.
					if (validateServerTemp) {
						verifySession(ssl.getSession(), host, properties);
					}

					// Set the SO timeout to the default of 0 (infinite) now
					// that the handshake is complete.
					
					ssl.setSoTimeout(0);

					break;
				}

				catch (IOException e) {
					// Only the first failure is kept, so a failed retry is still reported with
					// code 1039 and the first message.
					if (null == lastError) {
						lastError = new ConversionException(1039, e
								.getMessage());
					}
					
					if (null == supportedProtocols
							&& (null == cryptoProtocolVersions
									|| cryptoProtocolVersions.length() <= 0)) {
						// No protocols were requested: try once more without
						// SSLv2, unless the original socket has been closed.
						if (socket != null && socket.isClosed()) {
							// A retry would layer a new SSL socket over the caller's socket, so it
							// is skipped once that socket is closed.
							throw lastError;
						}
						continue;
					}

					throw lastError;
				}
			}

			// Tracing wraps the socket only after a successful handshake and verification.
			if (com.ibm.fluidquery.jdbcsnoopgooglebigquery.TracingSocket.isTraceEnabled(properties)) {
				tempSocket = SocketHelper.createSocket(tempSocket, properties);
			}
		}

		catch (PrivilegedActionException e) {
			// run declares only ConversionException as a checked exception, so the cast recovers
			// the original error.
			throw (ConversionException) e.getException();
		}
		
		try {
			// Disabling Nagle's algorithm is best effort; a failure leaves the socket as it is.
			tempSocket.setTcpNoDelay(true);
		}
		catch(Exception e) {
			// Ignored; the socket may not support this option.
		}

		return tempSocket;
	}

	
	/**
	 * Same as the full overload with no ConnectionContext, so no socket configuration hook runs.
	 */
	public final static Socket connect(String serverName, int serverPort,
			Socket socket, boolean autoClose, String[] protocols,
			Properties properties) throws ConversionException {
		return connect(serverName, serverPort, socket, autoClose, protocols,
				properties, null);
	}

	/**
	 * Uses HOSTNAMEINCERTIFICATE when it is set; an empty or absent value, or "#SERVERNAME#" in
	 * any case, falls back to serverName. If that is null too, no check is made. Only the first
	 * peer certificate is examined, and getPeerCertificates throws SSLPeerUnverifiedException when
	 * the peer was not authenticated.
	 */
	public static void verifySession(SSLSession psession, String serverName,
			Properties properties) throws SSLPeerUnverifiedException,
			ConversionException {
		// Compare server name to certificate CN element
		String comparisonName = properties
				.getProperty("HOSTNAMEINCERTIFICATE");

		if (comparisonName == null || comparisonName.length() == 0
				|| comparisonName.equalsIgnoreCase("#SERVERNAME#")) {
			comparisonName = serverName;
		}

		if (comparisonName != null) {
			X509Certificate certificate = (X509Certificate) psession
					.getPeerCertificates()[0];
			matchCertificate(comparisonName, certificate);
		}
	}

	/**
	 * Returns normally only with true; every mismatch, including an empty alternative-name list,
	 * surfaces as code 1045. When alternative names exist, the subject CN is never consulted. A
	 * failure to parse those names is treated as if there were none.
	 */
	private static boolean matchCertificate(String serverName,
			X509Certificate certificate) throws ConversionException {
		boolean foundMatch = false;
		Collection sans = null;

		try {
			sans = certificate.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			// instead of throwing error, we don't use subject alternative names
		}

		if (sans != null) {
			for (Iterator i = sans.iterator(); i.hasNext();) {
				// First check the subject alternative names if they match
				List altNameEntry = (List) i.next();
				// Each entry is a two-element list of type tag and value; other tags leave
				// foundMatch false and the scan moves on to the next entry.
				int typeAsInt = ((Integer) altNameEntry.get(0)).intValue();
				String nameString = (String) altNameEntry.get(1);
				switch (typeAsInt) {
				case SAN_DNS_TYPE:
					// Compare DNS names
					foundMatch = matchHostname(serverName, nameString);
					break;
				case SAN_IP_TYPE:
					// Compare IP addresses
					foundMatch = serverName.equalsIgnoreCase(nameString);
					break;
				default:
					// We don't accept any other name types
				}
				if (foundMatch)
					break;
			}

			if (!foundMatch) {
				String[] lsParams = new String[] { sans.toString(),
						serverName };
				throw new ConversionException(1045, lsParams);
			}
		} else {
			// Alternative name entries don't exist so check the subjectName
			// Extract CN directly from the X500Principal without using a regexp
			String dn = extractCommonName(certificate);
			// extractCommonName throws code 1044 rather than returning null, so this test always
			// passes.
			if (dn != null) {
				foundMatch = matchHostname(serverName, dn);
				if (!foundMatch) {
					String[] lsParams = new String[] { dn, serverName };
					throw new ConversionException(1045, lsParams);
				}
			}
		}
		return foundMatch;
	}

	/**
	 * Splits each name at its first dot, and the parts from the dot onward must be equal ignoring
	 * case. The leading labels then go to matchWildcard. For example, "db1.example.com" against
	 * "*.example.com" compares ".example.com" on both sides, then "db1" with "*".
	 * "a.b.example.com" fails because ".b.example.com" differs, so a wildcard covers only the
	 * first label. A name without a dot has an empty suffix.
	 */
	static boolean matchHostname(String serverName, String commonName) {
		int serverDot = commonName.indexOf(".");
		if (serverDot == -1)
			serverDot = commonName.length();
		String serverNamePostFix = commonName.substring(serverDot);

		int urlServerDot = serverName.indexOf(".");
		if (urlServerDot == -1)
			urlServerDot = serverName.length();

		// As soon as we get a match with the postfixes we know
		// we will be comparing the prefixes
		if (serverNamePostFix.equalsIgnoreCase(serverName
				.substring(urlServerDot))) {
			return matchWildcard(serverName.substring(0, urlServerDot),
					commonName.substring(0, serverDot));
		}
		// No match
		return false;
	}

	/**
	 * Both sides are lower-cased, and the pattern is consumed piece by piece. The text before each
	 * '*' must occur in the remaining server name, the first piece at position 0, and matching
	 * resumes after it. The text after the last '*' must end the remainder. For example, "db1"
	 * against "d*1" finds "d" at 0, leaves "b1", which ends with "1", so the result is true. A
	 * lone "*" matches any label, including an empty one.
	 */
	static boolean matchWildcard(String serverName, String commonName) {

		boolean coreMatch = true;
		boolean isFirstMatch = true;
		String lowerPList = commonName.toLowerCase();
		int next = lowerPList.indexOf("*");

		if (next == -1)
			return serverName.toLowerCase().equals(
					lowerPList.toLowerCase());
		String currentServerName = serverName.toLowerCase();

		while (coreMatch && next != -1) {
			String keyWord = lowerPList.substring(0, next);

			lowerPList = lowerPList.substring(next + 1);
			int idx = currentServerName.indexOf(keyWord);

			if (idx == -1)
				coreMatch = false;
			else if (isFirstMatch) {
				if (idx > 0)
					coreMatch = false;
				isFirstMatch = false;
			}

			currentServerName = currentServerName.substring(idx
					+ keyWord.length());
			next = lowerPList.indexOf("*");
		}
		if (coreMatch)
			return (currentServerName.endsWith(lowerPList));

		return false;
	}

	/**
	 * Extracts the common name from the subject of a X509 certificate.
	 * 
	 * @param certificate
	 *            certificate to extract the name from
	 * @return the common name
	 */
	private static String extractCommonName(X509Certificate certificate)
			throws ConversionException {
		String dn = null;
		String principal = certificate.getSubjectX500Principal().getName();
		// Searches the RFC 2253 form of the subject for "CN=", then "cn=", and takes the text up
		// to the next comma; for example, "CN=db.example.com,O=Example" yields "db.example.com".
		int startIndex = principal.indexOf("CN=");
		if (startIndex == -1)
			startIndex = principal.indexOf("cn=");
		if (startIndex != -1) {
			int endIndex = principal.indexOf(',', startIndex);
			if (endIndex == -1)
				endIndex = principal.length();
			dn = principal.substring(startIndex + 3, endIndex);
		} else {
			throw new ConversionException(1044);
		}
		return dn;
	}

    /**
     * Creates the underlying SSL socket. An unknown host becomes code 1021, and any other failure,
     * including the connect timeout, becomes code 1020 with host and port.
     */
    protected static final Socket createSocket(String host, int port,
            Socket socket, boolean autoClose, boolean validateServer,
            Properties properties) throws ConversionException {

        Socket sslSocket = null;
        SSLSocketFactory sslFactory = null;

        try {
        	
        	sslFactory = createSocketFactory(validateServer, properties);
            
            // Read with get rather than getProperty, so only a String stored directly in
            // properties counts. An unparsable value keeps 0, which Socket.connect treats as no
            // limit, and any other number is passed to it as milliseconds.
            String stimeout = (String) properties.get("CREATESOCKETTIMEOUT");

            int itimeout = 0;

            if(stimeout != null) {
            	try{
            		itimeout = Integer.parseInt(stimeout);
            	} catch (NumberFormatException nfe) {
            	}
            }
            
            // With no caller socket and MULTISUBNETFAILOVER equal to "true", SSL is layered over a
            // socket from MultiSubnetConnector. Otherwise an unconnected SSL socket gets its
            // buffer sizes before connecting with the timeout. A caller socket is layered over
            // directly, honoring autoClose.
            if (socket == null) {
            	// Check if MultisubnetFailover is enabled. If so,
            	// layer the SSL socket over a multi-subnet connection
            	String mscf = (String) properties.get("MULTISUBNETFAILOVER");
           	 	if ("true".equalsIgnoreCase(mscf)) {
           	 		//Get the socket to the resolved address
           	 		socket = MultiSubnetConnector.connect(host, port, properties);
           	 		sslSocket = sslFactory.createSocket(socket, host, port, autoClose);
           	 	}
           	 	else {
            		sslSocket = sslFactory.createSocket();
                    SocketUtils.applyBufferSizes(sslSocket, properties, 
                    		SocketUtils.getDefaultReceiveBufferSize(properties), 
                    		SocketUtils.getDefaultSendBufferSize(properties));
            		sslSocket.connect(new InetSocketAddress(host, port), itimeout);
           	 	}
            } else {
                sslSocket = sslFactory.createSocket(socket, host, port, autoClose);
            }
        } catch (UnknownHostException e) {
        	String[] lsParams = new String[1];
        	lsParams[0] = host;
            throw new ConversionException(1021, lsParams);
        } catch (SocketTimeoutException ste) {
        	String[] lsParams = new String[3];
        	lsParams[0] = host;
        	lsParams[1] = String.valueOf(port);
        	lsParams[2] = "the time designated by the CreateSocketTimeout connect option has elapsed";
            throw new ConversionException(1020, lsParams);
        } catch (Exception e) {

        	String[] lsParams = new String[3];
        	lsParams[0] = host;
        	lsParams[1] = String.valueOf(port);
        	lsParams[2] = e.getMessage();
            throw new ConversionException(1020, lsParams);
        } 
        
        SSLSocket ssl = (SSLSocket) sslSocket;

        // Only runtimes that support SSLv2Hello are touched. On specification version exactly 1.7,
        // SSLv2Hello is appended when it is not enabled, so [TLSv1, TLSv1.1, TLSv1.2] grows to
        // four entries ending in SSLv2Hello. connect may later replace this list.
        boolean foundSupportedSSLv2 = false;
        
        String[] supportedProtocols = ssl.getSupportedProtocols();
        for (int i = 0; i < supportedProtocols.length; i++) {
        	if (supportedProtocols[i].equalsIgnoreCase("SSLv2Hello")) {
        		foundSupportedSSLv2 = true;
        		break;
        	}
        }
        
        if (foundSupportedSSLv2) {

        	boolean foundEnabledSSLv2 = false;
        	
        	String[] enabledProtocols = ssl.getEnabledProtocols();
        	for (int i = 0; i < enabledProtocols.length; i++)
        		if (enabledProtocols[i].equalsIgnoreCase("SSLv2Hello")) {
        			foundEnabledSSLv2 = true;
        			break;
        		}
	
        	if (JavaVersion.getSpecVersion() == 1.7 && !foundEnabledSSLv2) {

        		// On Java 7, add SSLv2Hello to the enabled protocols.
        		
        		int current = enabledProtocols.length;
        		String[] newEnabledProtocols = Arrays.copyOf(enabledProtocols, current + 1);
        		newEnabledProtocols[current] = "SSLv2Hello";
        		enabledProtocols = newEnabledProtocols;
        	}

        	ssl.setEnabledProtocols(enabledProtocols);
        }

        return sslSocket;
    }

    /**
     * Returns an unloaded KeyStore of the type getKeyStoreType picks for the path, which the
     * caller then loads. A provider name equal to PkiProvider's is dropped when skipDDPKIProvider
     * is true. If lookup through the named provider throws, the default provider lookup is used
     * instead.
     */
    protected static KeyStore openKeyStore(String keyStorePath,
            String nonDefaultProviderName) throws KeyStoreException,
            NoSuchProviderException {
        String keyStoreType = getKeyStoreType(keyStorePath);

        if (PkiProvider.getProviderName().equals(nonDefaultProviderName) && Boolean.getBoolean(SKIP_DDPKI_PROVIDER_PROPERTY)) {
            nonDefaultProviderName = null;
        }
        
        KeyStore keyStore;

        if (nonDefaultProviderName != null) {
            try {
                keyStore = KeyStore.getInstance(keyStoreType, nonDefaultProviderName);
            } catch (Exception e) {
                keyStore = KeyStore.getInstance(keyStoreType);
            }
        }
        else {
            keyStore = KeyStore.getInstance(keyStoreType);
        }
        return keyStore;
    }

    /**
     * Builds a TLS context from optional key and trust stores. Each store is read from the
     * MemoryStoreRegistry under "__MEMORYSTORE" when one is present, otherwise from the file
     * system, and its stream is closed after loading. Null key or trust managers let
     * SSLContext.init fall back to its defaults.
     */
    public static SSLContext createSslContext(boolean validateServer, Properties properties) throws KeyStoreException,
    		IOException, NoSuchAlgorithmException, CertificateException,
    		UnrecoverableKeyException, NoSuchProviderException,
    		KeyManagementException {

        String keyStorePath = getKeyStorePath(properties);

        // Both stores are opened through this provider, and an empty value counts as unset.
        String keyNonDefaultProviderName = properties.getProperty("NONDEFAULTKEYSTOREPROVIDER");

        if ("".equals(keyNonDefaultProviderName)) {
            keyNonDefaultProviderName = null;
        }

        KeyManager[] keyManagers = null;

    	MemoryStoreRegistry memoryStore = (MemoryStoreRegistry) properties.get("__MEMORYSTORE");    	

    	if (keyStorePath != null) {

    		// Store password order is KEYSTOREPASSWORD, then TRUSTSTOREPASSWORD, then
    		// javax.net.ssl.keyStorePassword, skipping empty strings; a null result is passed to
    		// KeyStore.load as a null array.
    		String password = properties.getProperty("KEYSTOREPASSWORD");
    		if (password == null || password.length() == 0) {
    			password = properties.getProperty("TRUSTSTOREPASSWORD");
    			if (password == null || password.length() == 0) {
    				password = System.getProperty("javax.net.ssl.keyStorePassword");
    			}
    		}

    		char[] pwArray;
    		if (password == null) {
    			pwArray = null;
    		}
    		else {
    			pwArray = password.toCharArray();
    		}

    		KeyStore ks = openKeyStore(keyStorePath, keyNonDefaultProviderName);

    	    InputStream fileIS = null;
    	    
    	    try {
    	        if (memoryStore != null) {
                    fileIS = memoryStore.openStream(keyStorePath);
    	        }
    	        else {
    	        	File f = FileUtil.newFile(keyStorePath);
    	        	fileIS = new FileInputStream(f);
    	        }
    	        
    	        ks.load(fileIS, pwArray);
    	    }
    	    finally {

    	    	if (fileIS != null) {
    	    		fileIS.close();
    	    	}
    	    }

    		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
    				.getDefaultAlgorithm());

    		// Individual keys use KEYPASSWORD when it is non-empty, otherwise the store password.
    		String keyPassword = properties.getProperty("KEYPASSWORD");

    		char[] keyPasswordArray;
    		if (keyPassword == null || keyPassword.length() == 0) {
    			keyPasswordArray = pwArray;
    		} else {
    			keyPasswordArray = keyPassword.toCharArray();
    		}

    		kmf.init(ks, keyPasswordArray);
    		keyManagers = kmf.getKeyManagers();
    	}

        String trustStorePath = getTrustStorePath(properties);
        
    	TrustManager[] trustManagers = null;

    	// With validation off, the trust-all managers replace any configured trust store. With
    	// validation on but no trust store path, trustManagers stays null.
    	if (!validateServer) {

    		// Server certificate validation is disabled.
    		trustManagers = trustAllManagers;

    	} else if (trustStorePath != null) {

    		// The trust store password comes only from TRUSTSTOREPASSWORD or
    		// javax.net.ssl.trustStorePassword, never from KEYSTOREPASSWORD.
    		String password = properties.getProperty("TRUSTSTOREPASSWORD");
    		if (password == null || password.length() == 0) {
    			password = System.getProperty("javax.net.ssl.trustStorePassword");
    		}
    		char[] pwArray;
    		if (password == null) {
    			pwArray = null;
    		}
    		else {
    			pwArray = password.toCharArray();
    		}

    		// The type is chosen by getKeyStoreType, not getTrustStoreType, because openKeyStore
    		// resolves it from the path.
    		KeyStore ks = openKeyStore(trustStorePath, keyNonDefaultProviderName);

    		InputStream fileIS = null;
    	    
    	    try {
    	        if (memoryStore != null) {
                    fileIS = memoryStore
                            .openStream(trustStorePath);
            	}
    	        else {
                    File f = FileUtil.newFile(trustStorePath);
                    fileIS = new FileInputStream(f);
    	        }

                ks.load(fileIS, pwArray);
			} finally {
				if (fileIS != null) {
					fileIS.close();
				}
			}

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());

			tmf.init(ks);
			trustManagers = tmf.getTrustManagers();
		}

        SSLContext sslContext = SSLContext.getInstance("TLS");
        
        // A SECURERANDOMALGORITHM value selects the random source through RandomFactory; without
        // one, passing null lets SSLContext use its default.
        String secureRandomAlgorithm = (String) properties
    	.get("SECURERANDOMALGORITHM");
        if(secureRandomAlgorithm != null){
    	SecureRandom sr = (SecureRandom) RandomFactory
    			.createRandom("SECURERANDOM", secureRandomAlgorithm);
    	
        sslContext.init(keyManagers, trustManagers, sr);
        }else{
        	sslContext.init(keyManagers, trustManagers, null);
        }
        return sslContext;
    }

    /**
     * Chooses the platform default SSLSocketFactory when the default SSLContext provider reports
     * FIPS mode, or when the resolved key or trust store type is exactly BCFKS. Otherwise it
     * builds a factory with createSslContext. On the default path validateServer is not used, and
     * any non-empty name in SENSITIVE_PROPERTY_NAMES raises code 1073.
     */
    protected static final SSLSocketFactory createSocketFactory(boolean validateServer, Properties properties)
            throws UnrecoverableKeyException, KeyManagementException,
                   KeyStoreException, NoSuchAlgorithmException,
                   CertificateException, FileNotFoundException, IOException,
                   ConversionException, NoSuchProviderException {

    	boolean nativeFactory = false;
    	
    	Provider p;
    	
        try {
        	// A missing "Default" context, or any error while reading the provider info, leaves
        	// FIPS detection off.
        	p = SSLContext.getInstance("Default").getProvider();
        } catch (NoSuchAlgorithmException e) {
        	p = null;
        	
        }
        
        if (null != p){
        	try {
        		String s = p.getInfo();
        		
        		if (null != s && s.contains(FIPS_PROVIDER_MARKER)) {
        			nativeFactory = true;
        		}
        	} catch (Exception e) {
        		// If any error occurs, then we assume FIPS is not active.
        	}
        }
        
        if (!nativeFactory) {
            String keyStorePath = getKeyStorePath(properties);
            if (null != keyStorePath) {
            	String type = getKeyStoreType(keyStorePath);
            	// The store paths checked here may come from the javax.net.ssl system properties,
            	// which the sensitive-property check below does not look at.
            	if (type.equals(BCFKS_TYPE)) {
            		nativeFactory = true;
            	}
            }
            
            if (!nativeFactory) { 
                String trustStorePath = getTrustStorePath(properties);
                if (null != trustStorePath) {
                	String type = getTrustStoreType(trustStorePath);
                	if (type.equals(BCFKS_TYPE)) {
                		nativeFactory = true;
                	}
                }
            }
        }
        
        if (nativeFactory) {
        	// Look to see if any keystores are specified
        	// if so, then we can't use the default factory.

        	for (String name : SENSITIVE_PROPERTY_NAMES) {
        		String value = properties.getProperty(name);
        		
        		if (null != value && value.length() != 0) {
        			throw new ConversionException(1073); 
        		}
        	}
        	
        	// If we made it this far, then we can use the default factory.
        	
        	return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        
        return createSslContext(validateServer, properties).getSocketFactory();
    }

    /**
     * Key store path order is KEYSTORE, then TRUSTSTORE, then javax.net.ssl.keyStore, skipping
     * empty values, so a trust store alone also serves as the key store; the result may be null.
     */
    protected static final String getKeyStorePath(Properties properties) {
    	String result = properties.getProperty("KEYSTORE");
    	if (result == null || result.length() == 0) {
    		result = properties.getProperty("TRUSTSTORE");
    		if (result == null || result.length() == 0) {
    			result = System.getProperty("javax.net.ssl.keyStore");
    		}	
    	}
    	
		return result;
    }
    
    /**
     * Uses TRUSTSTORE when it is non-empty, else javax.net.ssl.trustStore; the result may be null.
     */
    protected static final String getTrustStorePath(Properties properties) {
    	String result = properties.getProperty("TRUSTSTORE");
		if (result == null || result.length() == 0) {
			result = System.getProperty("javax.net.ssl.trustStore");
		}
		return result;
    }
    
    /**
     * javax.net.ssl.keyStoreType wins when it is set. Otherwise the platform default type is used,
     * unless the path ends, ignoring case, in .jks, .pfx, .p12 or .sso; for example, "client.P12"
     * gives PKCS12. When the default type is BCFKS, the extension is ignored. Callers in this
     * class pass only non-null paths.
     */
    protected static final String getKeyStoreType(String keyStorePath) {
        String result = System.getProperty("javax.net.ssl.keyStoreType");

        if (result == null) {
        	result = KeyStore.getDefaultType();
        	
        	if (!BCFKS_TYPE.equalsIgnoreCase(result)) {
				String name = keyStorePath.toLowerCase();
				if (name.endsWith(".jks")) {
					result = JKS_TYPE;
				} else if (name.endsWith(".pfx") || name.endsWith(".p12")) {
					result = PKCS12_TYPE;
				} else if (name.endsWith(".sso")) {
					result = SSO_TYPE;
				}
        	}
        }
        return result;
    }

    /**
     * Follows the same rules as getKeyStoreType with the trust store system property, applied to
     * the text from the last dot; a path without a dot keeps the default type.
     */
    protected static final String getTrustStoreType(String trustStorePath) {
        String result = System.getProperty("javax.net.ssl.trustStoreType");

        if (result == null) {
        	result = KeyStore.getDefaultType();
            
        	if (!BCFKS_TYPE.equalsIgnoreCase(result)) {
	        	
	        	int lastDot = trustStorePath.lastIndexOf('.');
	            if (lastDot != -1) {
	            	String n = trustStorePath.substring(lastDot).toLowerCase();
	            	
	            	
	            	if (n.equals(".jks")) {
	            		result = SslConnector.JKS_TYPE;
	            	} else if (n.equals(".pfx") || n.equals(".p12")) {
	            		result = SslConnector.PKCS12_TYPE;
	            	} else if (n.equals(".sso")) {
	            		result = SslConnector.SSO_TYPE;
	            	}
	            }
        	}
        }

        return result;
    }
}
