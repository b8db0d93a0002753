/*
 * Builds and caches SSLSocketFactory instances for client connections, choosing how server
 * certificates are checked for each host and flag pair. A one-time static step loads a trust store
 * into a shared X509TrustManager, or records a message key and parameters that say why it could
 * not; the store comes from arguments, system properties, or the JDK's jssecacerts or cacerts.
 * getInstance runs that step, then looks up or creates a wrapper keyed by host name and two flags.
 * Each wrapper's SSLContext either accepts any chain, delegates to the shared manager after date
 * checks, or also requires the leaf subject CN to equal the host name. Build failures are cached
 * and rethrown for the same key, and initializeSSLTrustStore must run before any getInstance call.
 */
package com.ibm.ecmts.client.infra;

import com.ibm.ecmts.client.exceptions.UnsupportedSSLConfigurationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactoryWrapper
{
	private final static ECMTSClientLogger s_logger = new ECMTSClientLogger(SSLSocketFactoryWrapper.class.getName());

    /**
     * Prefix for this client's own system properties, such as ".trustStore" and
     * ".useDefaultSSLSocketFactory"; its values are consulted before the JAVAX_NET_SSL ones.
     */
    public final static String COM_IBM_ECMTS_SSL =  "com.ibm.ecmts.ssl";

    public final static String JAVAX_NET_SSL = "javax.net.ssl";

    /**
     * Stays null when initialization is skipped or fails, and isAuthMode reads null as "no
     * authenticated SSL possible"; every factory built afterwards shares this one instance.
     */
    private static X509TrustManager s_x509TrustManager = null;

    /**
     * Volatile so the early-return check in initSSL sees the flag once any thread has set it.
     */
    private static volatile boolean s_initialized = false;

    /**
     * Message key telling why s_x509TrustManager is null; createFactory throws it inside
     * UnsupportedSSLConfigurationException when authentication is requested.
     */
    private static String s_initializationError;

    /**
     * Arguments for the message key: usually the trust store path, plus the formatted exception
     * text when loading throws; nothing is added when no default store is found.
     */
    private static ArrayList<Object> s_initializationErrorParams = new ArrayList<Object>();

    /**
     * Resolves name, password and type separately, each in the order argument, then
     * COM_IBM_ECMTS_SSL property, then JAVAX_NET_SSL property, with an empty string counted as
     * missing. It does its work at most once per JVM, and a failed load is never retried, so the
     * recorded error stays for every later factory.
     */
    private static void initSSL(
            String p_trustStoreName,
            String p_trustStorePassword,
            String p_trustStoreType)
    {
        if (s_initialized)
        {
            return;
        }

        // Set before any check below, so every early return and every failure still marks
        // initialization as done.
        s_initialized = true;

        // this setting, if true, will bypass SSL TrustStore initialization
        // leaving default SSLSocketFactory in place

        if (Boolean.getBoolean(COM_IBM_ECMTS_SSL+".useDefaultSSLSocketFactory"))
        {
        	s_logger.info("SSLSocketFactoryWrapper: Skipping custom SSL initialization when using default SSLSocketFactory");
        	return;
        }

        FileInputStream tstore = null;
        String trustStoreName = p_trustStoreName;
        String trustStorePassword = p_trustStorePassword;
        String trustStoreType = p_trustStoreType;
        File storeFile = null;

        // For example, an empty argument with the COM_IBM_ECMTS_SSL trust store property unset and
        // javax.net.ssl.trustStore set to /x resolves to /x.
        if (trustStoreName == null || trustStoreName.length() == 0) // If null get the System Property value
        {
            trustStoreName = System.getProperty(COM_IBM_ECMTS_SSL + ".trustStore");
            if (trustStoreName == null || trustStoreName.length() == 0)
            {
            	trustStoreName = System.getProperty(JAVAX_NET_SSL + ".trustStore");
            }
        }

        if (trustStorePassword == null || trustStorePassword.length() == 0)  // If null get the System Property value
        {
        	trustStorePassword = System.getProperty(COM_IBM_ECMTS_SSL + ".trustStorePassword");
            if (trustStorePassword == null || trustStorePassword.length() == 0)
            {
            	trustStorePassword = System.getProperty(JAVAX_NET_SSL + ".trustStorePassword");
            }
        }

        if (trustStoreType == null || trustStoreType.length() == 0)  // If null get the System Property value
        {
        	trustStoreType = System.getProperty(COM_IBM_ECMTS_SSL + ".trustStoreType");
            if (trustStoreType == null || trustStoreType.length() == 0)
            {
            	trustStoreType = System.getProperty(JAVAX_NET_SSL +  ".trustStoreType");
            }
        }

        // Only null triggers the JDK default; an empty javax.net.ssl.trustStore value leaves an
        // empty name, which the exists check below rejects with G0371I.
        if (trustStoreName == null)
        {
            // try to default to the JDK trust store
        	FileInputStream fis = null;
            String javaHome = System.getProperty("java.home");
            String sep = File.separator;

            storeFile = new File(javaHome + sep + "lib" + sep + "security" + sep + "jssecacerts");
            // jssecacerts is tried first and cacerts only if that cannot be opened; a missing file
            // or failed open returns null and moves on.
            if ((fis = getFileInputStream(storeFile)) == null)
            {
                storeFile = new File(javaHome + sep + "lib" + sep + "security" + sep + "cacerts");
                fis = getFileInputStream(storeFile);
            }

            if (fis != null)
            {
                // Only the path is kept; the file is opened again below for loading.
                trustStoreName = storeFile.getPath();
            }
            else  // there's no default trust store
            {
                // This key is recorded with no parameters, and s_x509TrustManager stays null.
                s_initializationError = "G0370I.SSL_TRUST_STORE_UNDEFINED";
                return;
            }
        }

        try
        {
            File trustStoreFile = new File (trustStoreName);
            // The three checks run in order exists, readable, regular file; each logs, records its
            // own key with the path, and returns without a trust manager.
            if (!trustStoreFile.exists())
            {
                s_logger.info( "Trust store file doesn't exist: " + trustStoreName +
                        ". Only unauthenticated SSL access will be possible.");
                s_initializationError = "G0371I.SSL_TRUST_STORE_NOT_EXIST";
                s_initializationErrorParams.add(trustStoreName);
                return;
            }

            if (!trustStoreFile.canRead()) {
            	s_logger.info( "Trust store file not readable: " + trustStoreName +
                        ". Only unauthenticated SSL access will be possible.");
            	s_initializationError = "G0372I.SSL_TRUST_STORE_NOT_READABLE";
                s_initializationErrorParams.add(trustStoreName);
                return;
            }

            if (!trustStoreFile.isFile()) {
            	s_logger.info( "Trust store not a file: " + trustStoreName +
                        ". Only unauthenticated SSL access will be possible.");
            	s_initializationError = "G0373I.SSL_TRUST_STORE_NOT_FILE";
                s_initializationErrorParams.add(trustStoreName);
                return;
            }

            // finally, things all seem OK to read the file
            char[] passPhrase = null;
            // A null password is passed straight to KeyStore.load, which then loads without
            // checking the store's integrity.
            if (trustStorePassword != null)
            {
                passPhrase = trustStorePassword.toCharArray();
            }

            KeyStore trustStore = null;
            // An empty or null type falls back to KeyStore.getDefaultType().
            if ((trustStoreType != null) && !trustStoreType.equals(""))
            {
                trustStore = KeyStore.getInstance(trustStoreType);
            }
            else
            {
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            }

            tstore = new FileInputStream (trustStoreFile);
            trustStore.load(tstore, passPhrase);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();

            // If the factory yields several X509TrustManager entries, the last one replaces the
            // earlier ones.
            for (TrustManager trustManager : trustManagers)
            {
                if (trustManager instanceof X509TrustManager)
                {
                    s_x509TrustManager = (X509TrustManager) trustManager;
                    s_logger.info("Found x509TrustManager in trust store "
                            + trustStoreName + ", number of issuers: "
                            + s_x509TrustManager.getAcceptedIssuers().length);
                }
            }

            // Recorded when the factory yields no X509TrustManager at all.
            if (s_x509TrustManager == null)
            {
            	s_initializationError = "G0374I.SSL_TRUST_MANAGER_NOT_INITIALIZED";
                s_initializationErrorParams.add(trustStoreName);
            }

        }
        catch (Exception e)
        {
        	// Any exception from KeyStore.getInstance, load or the factory lands here, and two
        	// parameters are recorded: the path and the formatted exception text.
        	s_logger.info( "x509TrustManager was not initialized from trust store " + trustStoreName +
                    ". Only unauthenticated SSL access will be possible."
                    + " Exception: " + ExtendedException.getFormattedText(e));
        	s_initializationError = "G0375I.SSL_TRUST_MANAGER_ERROR";
            s_initializationErrorParams.add(trustStoreName);
            s_initializationErrorParams.add(ExtendedException.getFormattedText(e));
        }
        finally
        {
            try
            {
                // Only the stream opened for loading is closed here, and a failure to close is
                // logged at finest level and otherwise ignored.
                if (tstore != null)
                {
                    tstore.close();
                }
            }
            catch (IOException e)
            {
            	s_logger.finest("Failed to close trustStore file!");
            }
        }
    }

    /**
     * Opens the file inside AccessController.doPrivileged, so a security manager checks this
     * class's permissions rather than those of its callers. It returns null when the file is
     * missing, opening it fails or the privileged action throws, and the caller treats null as
     * "try the next location".
     */
    private static FileInputStream getFileInputStream(final File file)
    {
    	try {
			return AccessController.doPrivileged(
			        new PrivilegedExceptionAction<FileInputStream>() {
			    public FileInputStream run() {
			        try{
			            if (!file.exists()) {return null;}
			            return new FileInputStream(file);
			        }catch (FileNotFoundException e) {
			        	return null;
			        }
			}});
		} catch (PrivilegedActionException e) {
			return null;
		}

    }

    /**
     * Lets a caller supply explicit trust store settings, but only before the first getInstance,
     * because getInstance runs initSSL with nulls and that sets the flag. A later call, or a
     * second call, throws IllegalStateException, and being synchronized like getInstance keeps the
     * two from interleaving.
     */
    public static synchronized void initializeSSLTrustStore(
            String trustStoreName,
            String trustStorePassword,
            String trustStoreType)
    {
        if (s_initialized)
        {
            throw new IllegalStateException("SSL TrustStore already initialized");
        }

        initSSL(trustStoreName, trustStorePassword, trustStoreType);
    }

    /**
     * Key for s_factoryMap: two ids are equal when host names match (null matches null) and both
     * flags match, and hashCode uses the same three fields so equal keys hash alike.
     */
    static class SSLFactoryId
    {
        String hostName = null;
        boolean serverAuthentication = false;
        boolean hostValidation = false;

        public SSLFactoryId(String hostName, boolean serverAuthentication, boolean hostValidation)
        {
            this.hostName = hostName;
            this.serverAuthentication = serverAuthentication;
            this.hostValidation = hostValidation;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (hostValidation ? 1231 : 1237);
            result = prime * result + (serverAuthentication ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (!(obj instanceof SSLFactoryId))
            {
                return false;
            }
            SSLFactoryId other = (SSLFactoryId) obj;
            if (hostName == null)
            {
                if (other.hostName != null)
                {
                    return false;
                }
            }
            else if (!hostName.equals(other.hostName))
            {
                return false;
            }
            if (hostValidation != other.hostValidation)
            {
                return false;
            }
            if (serverAuthentication != other.serverAuthentication)
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "SSLFactoryId [hostName=" + hostName + ", serverAuthentication=" + serverAuthentication + ", hostValidation=" + hostValidation + "]";
        }
    }

    /**
     * Exactly one field is set: the factory when construction succeeds, or the exception when it
     * throws, since the assignment to factory never happens then.
     */
    static class SSLFactoryAllocationResult
    {
        SSLSocketFactoryWrapper factory = null;
        UnsupportedSSLConfigurationException error = null;
    }

    /**
     * Entries are only added, never removed, and all access goes through the synchronized
     * getInstance.
     */
    private static Map<SSLFactoryId, SSLFactoryAllocationResult> s_factoryMap = new HashMap<SSLFactoryId, SSLFactoryAllocationResult>();

    /**
     * Returns the cached SSLSocketFactory for the host and flag combination, building it on the
     * first request. It runs initSSL with nulls first, so the first call triggers default trust
     * store loading. For example, if (true, false, "h") fails because no trust store loaded, the
     * error is cached and thrown, and a repeat call rethrows the same exception object without
     * retrying.
     */
    public static synchronized SSLSocketFactory getInstance (
            boolean serverAuthentication,
            boolean hostValidation,
            String hostName ) throws UnsupportedSSLConfigurationException
    {
        initSSL(null, null, null);

        SSLFactoryId factoryId = new SSLFactoryId(hostName, serverAuthentication, hostValidation);
        SSLFactoryAllocationResult allocationResult = s_factoryMap.get(factoryId);

        if (allocationResult == null)
        {
            allocationResult = new SSLFactoryAllocationResult();
            try
            {
                allocationResult.factory = new SSLSocketFactoryWrapper(hostName, serverAuthentication, hostValidation);
            }
            catch (UnsupportedSSLConfigurationException e)
            {
            	s_logger.info("Failed to create SSLSocketFactoryWrapper with serverAuthentication=" + serverAuthentication +
                        ", hostValidation=" + hostValidation + ": " + ExtendedException.getFormattedText(e));
                allocationResult.error = e;
            }

            s_factoryMap.put(factoryId, allocationResult);
        }

        if (allocationResult.error != null)
        {
            throw allocationResult.error;
        }

        return allocationResult.factory.m_sslsocketfactory;
    }

    /**
     * True only when initSSL produced an X509TrustManager.
     */
    private static boolean isAuthMode()
    {
        return s_x509TrustManager != null;
    }

    /**
     * The factory handed out by getInstance; stays null only if createFactory returned null.
     */
    private SSLSocketFactory m_sslsocketfactory = null;

    /**
     * Compared with the leaf certificate's subject CN when host validation is on.
     */
    private String m_hostName;

	/**
	 * When the default-factory property is true, the JVM default factory is used and both flags
	 * are ignored. Any other Throwable, Errors included, is wrapped in
	 * UnsupportedSSLConfigurationException so getInstance can cache it, while that exception type
	 * is rethrown as is to keep its message key.
	 */
	private SSLSocketFactoryWrapper(String hostName, boolean auth, boolean hostValidation) throws UnsupportedSSLConfigurationException
    {
        m_hostName = hostName;

        try
        {
            //
            // this setting, if true, will bypass ECMTS SSLSocketFactory allocation
            // and use the default implementation instead
            //

            if (Boolean.getBoolean(COM_IBM_ECMTS_SSL+".useDefaultSSLSocketFactory"))
            {
            	s_logger.info("SSLSocketFactoryWrapper: Using default SSLSocketFactory");
                m_sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            else
            {
                SSLContext context = createFactory(auth, hostValidation);

            	s_logger.info("SSLSocketFactoryWrapper: Using ECMTS SSLContext");

                if (context != null)
                {
                	s_logger.info("SSLSocketFactoryWrapper: Using ECMTS SSLSocketFactory");
                    m_sslsocketfactory = context.getSocketFactory();
                }
            }
        }
        catch (UnsupportedSSLConfigurationException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new UnsupportedSSLConfigurationException(t);
        }
    }

    /**
     * Picks the protocol name for SSLContext.getInstance, then installs one of three trust
     * managers chosen by auth and hostValidation. The protocol is the
     * filenet.cbr.client.ssl.protocol property if set, else the highest "TLSv" version above 1.1
     * the default context supports, else TLSv1.2.
     */
    private SSLContext createFactory(boolean auth, boolean hostValidation) throws UnsupportedSSLConfigurationException, NoSuchAlgorithmException, KeyManagementException
    {
        SSLContext sc = null;
        TrustManager[] trustManager = null;

        // override default of TLSv1.2
        String sslp = System.getProperty("filenet.cbr.client.ssl.protocol", null);
        // check if override set, then look for the max protocol available
        if(sslp != null){
            if(s_logger.isLoggable(Level.FINE)) {
                s_logger.fine("createFactory using TLS version from JVM: "+sslp);
            }
        } else {
            long sslStartTm = System.nanoTime();
	        // check for maximum TLS supported by the current JVM SSLContext
            String[] jvmProtocols = null;
            try {
            	jvmProtocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
            } catch(Exception e) {
            	// catch the case when SSLContext is not available or initialized. should not prevent
            	// communication from working, just default to 1.2
            	s_logger.severe("createFactory SSLContext.getDefault().getSupportedSSLParameters().getProtocols() failed, using default: " +
            					e.getLocalizedMessage());
            	jvmProtocols = null;
			}
            // have to examine them and put into a our TreeMap for compare
            if(jvmProtocols != null && jvmProtocols.length > 0){
            	TreeMap<Double, String> jvmmap = new TreeMap<Double, String>();
	            for(int ii = 0; ii < jvmProtocols.length; ii++){
	            	String protocol = jvmProtocols[ii];
	            	if(protocol !=null && protocol.startsWith("TLSv")){
	            		try {
		            		// The text after "TLSv" is parsed as a number: "TLSv1.3" gives 1.3 and
		            		// "TLSv1.2" gives 1.2, while "TLSv1" (1.0) and "TLSv1.1" (1.1) fail
		            		// the check and are dropped.
		            		double v = Double.valueOf(protocol.substring(4));
		            		if(v > 1.1) {
		            			jvmmap.put(v, protocol);
		            			if(s_logger.isLoggable(Level.FINE)){
		            				s_logger.fine("createFactory SSLContext supported protocol["+ii+"] " + protocol);
		            			}
		            		}
	            		} catch(Exception e) {
	            			// protect from corrupt protocol in set of supported
	            			// shouldn't really happen
	            			s_logger.severe("createFactory SSLContext invalid TSL protocol string: " + protocol +
		            						" : " + e.getLocalizedMessage());
	            		}
	            	}
	            }
	            if(jvmmap.size() > 0) {
	            	// The TreeMap sorts by version number, so with keys 1.2 and 1.3 the last entry
	            	// is "TLSv1.3".
	            	sslp = jvmmap.lastEntry().getValue();
	            }
            }
            // default to TLS 1.2 if not override set or SSLContext.getDefault().getSupportedSSLParameters() call
            // etc failed which really should not happen
            boolean defaultTLS = false;
	        if(sslp == null){
	        	sslp = "TLSv1.2";
	        	defaultTLS = true;
	        }
            if(s_logger.isLoggable(Level.FINE)) {
            	s_logger.fine("createFactory TLS version: "+sslp+", defaulted: "+defaultTLS+" (took "+(System.nanoTime() - sslStartTm)+" ns)");
            }
        }
        sc = SSLContext.getInstance(sslp);
        // Create all-trusting trust manager for unauthenticated SSL access
        if(!auth){
	        trustManager = new TrustManager[] {
	        	new X509TrustManager() {
	        		// getAcceptedIssuers returns null and both checks return without throwing, so
	        		// every certificate chain passes.
	        		public X509Certificate[] getAcceptedIssuers(){return null;}
			    	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
			    	public void checkServerTrusted(X509Certificate[] certs, String authType) {}
			    }
			};
        } else if(!hostValidation) {
            // Authentication was asked for but no trust manager loaded, so the recorded key and
            // parameters become the exception that getInstance caches.
            if (!isAuthMode())
            {
                throw new UnsupportedSSLConfigurationException(new Message(s_initializationError,
                        s_initializationErrorParams.toArray()));
            }

            trustManager = new TrustManager[] {
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers(){return s_x509TrustManager.getAcceptedIssuers();}
                        public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                        	s_x509TrustManager.checkClientTrusted(chain, authType);
                        }
                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // Every certificate in the chain must be inside its validity dates;
                            // checkValidity throws a CertificateException subclass, which fails
                            // the handshake before the shared manager is consulted.
                            for (int i = 0; i < chain.length; i++) {
                                X509Certificate x509Certificate = chain[i];
                                x509Certificate.checkValidity();
                            }

                            s_x509TrustManager.checkServerTrusted(chain, authType);
                        }
                    }
            };
         } else {
            // The same guard as the no-host-validation branch: without a loaded trust manager this
            // mode cannot be built either.
            if (!isAuthMode())
            {
                throw new UnsupportedSSLConfigurationException(new Message(s_initializationError,
                        s_initializationErrorParams.toArray()));
            }

            trustManager = new TrustManager[] {
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers(){return s_x509TrustManager.getAcceptedIssuers();}
                        public void checkClientTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                        	s_x509TrustManager.checkClientTrusted(chain, authType);
                        }
                        public void checkServerTrusted(X509Certificate[] chain, String authType)
                                throws CertificateException {
                            // Only the first chain entry, the leaf, can set trusted, and only when
                            // its subject CN equals m_hostName exactly, case included. For
                            // example, leaf subject "CN=server.example.com, O=X" with host
                            // "server.example.com" is trusted, and "SERVER.example.com" is not;
                            // validity is still checked for every entry.
                            boolean trusted = false;

                            try
                            {
                                for (int i = 0; i < chain.length; i++) {
                                    X509Certificate x509Certificate = chain[i];
                                    x509Certificate.checkValidity();

                                    // A DN that LdapName cannot parse throws InvalidNameException,
                                    // which the catch below turns into a CertificateException.
                                    LdapName issuerLdapName = new LdapName(x509Certificate.getIssuerDN().getName());
                                    String issuerCN = "";
                                    // Takes the first RDN of type CN in getRdns order and compares
                                    // the type without regard to case.
                                    for (Rdn rdn: issuerLdapName.getRdns()) {
                                        if (rdn.getType().equalsIgnoreCase("CN"))
                                        {
                                            issuerCN = rdn.getValue().toString();
                                            break;
                                        }
                                    }

                                    LdapName subjectLdapName = new LdapName(x509Certificate.getSubjectDN().getName());
                                    String subjectCN = "";
                                    for (Rdn rdn: subjectLdapName.getRdns()) {
                                        if (rdn.getType().equalsIgnoreCase("CN"))
                                        {
                                            subjectCN = rdn.getValue().toString();
                                            break;
                                        }
                                    }

                                    // A null m_hostName never equals a CN, so with host validation
                                    // on and no host name every chain is rejected.
                                    if (i == 0 &&
                                        subjectCN.equals(m_hostName))
                                    {
                                        trusted = true;
                                    }
                                }
                            }
                            catch (InvalidNameException e)
                            {
                                throw new CertificateException("Host name verification failed.", e);
                            }

                            // The shared manager's path and signature checks run only after the
                            // host name check has passed.
                            if (!trusted)
                            {
                            	throw new CertificateException("Host name verification failed.");
                            }
                            else
                            {
                            	s_x509TrustManager.checkServerTrusted(chain, authType);
                            }
                        }
                    }
            };
        }
        // Passes null for key managers and the random source, so only the trust manager chosen
        // above is set explicitly.
        sc.init(null, trustManager, null);
        return sc;
    }
}
