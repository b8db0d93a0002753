package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.infra.ConnectionParameters;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.SSLSocketFactoryWrapper;
import com.ibm.es.nuvo.common.Message;

/*
 * <b>This is the class through which a text search client connects securely to 
 * the Text Search server through Java API.</b><br>
 * This class allows the client to establish a secured connection to the server with SSL.  
 * Client must then set TrustStore for the client JVM. <p><br>
 * */
public class SecureTextSearchServer extends TextSearchServer {
	
	/**
	 * The logger is named after Configuration, not this class.
	 */
	private static final String className = com.ibm.ecmts.client.api.Configuration.class.getName();
    private static final ECMTSClientLogger s_logger =
        new ECMTSClientLogger(className);	

	private boolean serverAuthentication;
	private boolean hostVerification;
	
	public SecureTextSearchServer(String host, int port, String locale, String authenticationToken) throws GeneralClientException {
		// By default both server authentication and host verification are turned on.
		this(host, port, locale, authenticationToken, true, true);
	}

	public SecureTextSearchServer(String host, int port, String locale, String authenticationToken, boolean serverAuthentication, boolean hostVerification) throws GeneralClientException {
		super(host, port, locale, authenticationToken);
		this.serverAuthentication = serverAuthentication;
		this.hostVerification = hostVerification;
		// The secure setup runs after super, whose own variableInitialization is an empty override
		// here, so fields set up for the plain probe are replaced by the SSL parameters.
		variableInitializationSecure();
	}

	// Initialization over a non-secure channel is not done; see variableInitializationSecure
	protected void variableInitialization() throws GeneralClientException {
	}

	protected void variableInitializationSecure() throws GeneralClientException {
		verifySecuredChannel();
		// The connection parameters from the plain probe are replaced by the SSL parameters, which
		// carry the two verification flags.
		m_connectionParameters = new ConnectionParameters(host, port, locale, serverAuthentication, hostVerification);
		m_connectionStr = m_connectionParameters.getConnectionString();		isConnectedToServerForFirstTime(host, port);
	}

	public boolean isServerAuthentication() {
		return serverAuthentication;
	}
	
	public boolean isHostVerificationRequired() {
		return hostVerification;
	}
	
	/*
	 * This method can be used to initialize ssl truststore. Passing null as trust store name, trust store password and trust store type,  
	 * would result in fallback to system properties trustStore, trustStorePassword and trustStoreType, in the same fashion as it is in other java connection objects.    
	 * */
	public static void initializeSSLTrustStore(String trustStoreName, String trustStorePassword, String trustStoreType) {
		// Null arguments fall back to the JVM trustStore, trustStorePassword and trustStoreType
		// system properties.
		SSLSocketFactoryWrapper.initializeSSLTrustStore(trustStoreName, trustStorePassword, trustStoreType);
	}
	
	/* verifySecuredChannel()
	 * 
	 * Sends a simple request through an unsecured channel. If it fails with a D0111E error, the 
	 * server port is secured. If the request succeeds, the port is not secured and an error is thrown.
	 */
	private void verifySecuredChannel() throws GeneralClientException {
		boolean securedServerPort = false;
		try {
			// do a simple request (isServerUp) through unsecured channel. 
			m_connectionParameters = new ConnectionParameters(host, port, locale);
			m_connectionStr = m_connectionParameters.getConnectionString();
			// Probe over a plain connection: a secured port rejects it with D0111E, which is the
			// only outcome that lets construction go on.
			isServerUp(false);
		} catch (GeneralClientException x) {
			// Any other error, such as an unreachable host, is passed to the caller unchanged.
			if(x.getMainErrorCode().contains("D0111E"))
				securedServerPort = true;
			else	// All other errors are thrown to client.
				throw x;
		}
	
		// The plain request succeeded, so the port does not require SSL and a secure client is
		// refused.
		if(!securedServerPort) {
			GeneralClientException ex = new GeneralClientException(new Message("G0341E.SECURE_REQUEST_THROUGH_NON_SECURE_CHANNEL"), locale);
			s_logger.severe(ex.getFormattedText(true));
			throw ex;
		}
	}
}
