/*
 * Client-side handle to one text search server, fixed by host, port, locale and authentication
 * token, that sends server-wide monitor and admin requests. Each operation follows the same steps.
 * It builds RequestParams with an action name and "key:value" special parameters, borrows an
 * InyoClient from the shared ConnectionPool, sends a Request and reads the Response status. A
 * FAILED status becomes the server's exception, and the client goes back to the pool in a finally
 * block. The constructor validates its arguments and builds the connection parameters. For the
 * first instance per host:port in the JVM, it also checks the channel and the client/server
 * version compatibility. The client version and supported server versions are loaded once into
 * static fields, and factory methods return Query, Collection, ServerInspection and Configuration
 * objects bound to this server.
 */
package com.ibm.ecmts.client.api;

import com.ibm.ecmts.client.exceptions.ClientVersionNotFoundException;
import com.ibm.ecmts.client.exceptions.SupportedServerVersionsNotFoundException;
import com.ibm.ecmts.client.infra.ConnectionParameters;
import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.InyoClientUtil;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.common.SupportedLanguage;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.inyo.util.StatusStructure.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The TextSearchServer instance contains the logic to get services relevant to
 * the entire server
 */

public class TextSearchServer {
	private final static String copyright = "Acme Confidential OCO Source Materials "
		+ "© Copyright Acme Corp. 2006, 2012. "
		+ "  US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Corp.";

	private final static String className = Configuration.class.getName();
    private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(TextSearchServer.className);
    /**
     * Limit of 20 000 milliseconds above which isServerUp logs its elapsed time at WARNING instead
     * of FINE.
     */
    private final static long BASIC_ACTION_TIMEOUT = 20 * 1000;	// (in milliseconds)

	//local fields that construct the server
	protected String host; 				//server host
	protected int port;					//server port number
	protected String locale;			//locale of the server
	/**
	 * Sent with every request built here; validate rejects null or empty values before any request
	 * can be made.
	 */
	private String authToken = null;	//authentication token for current client app
	/**
	 * Filled lazily by getClientVersion and then shared by every instance in the JVM.
	 */
	private static String clientVersion = null; //client version
	/**
	 * Filled lazily by getSupportedServerVersions and shared like the client version.
	 */
	private static String[] supportedServerVersions;
	/**
	 * Held only through setNumRetries and getNumRetries.
	 */
	private int retries;				//number of connection retries
	/**
	 * Held only through setTimeout and getTimeout.
	 */
	private int connectionTimeOut;		//connection timeout

	/**
	 * Stays empty until variableInitialization runs; verifyUnSecuredChannel rebuilds it from the
	 * same host, port and locale.
	 */
	protected String m_connectionStr = "";
	protected ConnectionParameters m_connectionParameters;
	
	/**
	 * Switches to false on the first version check in the JVM, so the client version is logged at
	 * INFO only once, even when constructors run concurrently.
	 */
	private static AtomicBoolean firstConnection = new AtomicBoolean(true);
	/**
	 * host:port keys of servers whose first-connection checks have started or passed; a
	 * synchronized set so concurrent constructors see each other's additions.
	 */
	private static Set<String> serversThatHaveBeenConnectedTo = Collections.synchronizedSet(new HashSet<String>());
	
	/*
	 * Constructor
	 */
	public TextSearchServer(String host, int port, String locale,
			String authenticationToken) throws GeneralClientException {
		
		// initialize parameters
		this.host = host;
		this.port = port;

		this.authToken = authenticationToken;
		this.locale = locale;

		// validate turns a null, empty or one-character locale into en, so "d" becomes en while
		// "de" is kept. It then throws for an empty host, a zero port or a missing token, checked
		// in that order, so only the first problem is reported.
		validate();
		variableInitialization(); // overridable so that subclasses (such as SecureTextSearchServer)
								  // can build their own connection string
	}

	

	/**
	 * Builds the connection parameters and string from host, port and locale, then runs the
	 * once-per-server checks, which send requests and may throw out of the constructor.
	 */
	protected void variableInitialization() throws GeneralClientException {
		m_connectionParameters = new ConnectionParameters(this.host, this.port, this.locale);
		m_connectionStr = m_connectionParameters.getConnectionString();
		isConnectedToServerForFirstTime(this.host, this.port);
	}

	public String getConnectionStr() {
		return m_connectionStr;
	}
	
    /**
     * Sends a versionsValidation monitor request carrying the client version, its build number and
     * the comma-joined supported server versions. A FAILED status is rethrown as the server's
     * exception, which isConnectedToServerForFirstTime logs and passes out of the constructor.
     */
    private void validateClientServerVersionsCompatibility() throws GeneralClientException {
        s_logger.entering();
        
        
    	String p_clientVersion = getClientVersion();
    	
    	// compareAndSet succeeds for exactly one caller, so only the first check in the JVM logs
    	// the client version.
    	if (firstConnection.compareAndSet(true, false))
    		s_logger.info("Client version:\t" + p_clientVersion);
    	
    	String[] p_clinetSupportedServerVersions = getSupportedServerVersions();

        //get client version without the build number and the build number itself
        String[] clientVersion = p_clientVersion.split("-");
        String clientVersionWithoutBuild = "";
        String clientVersionBuildNumber = "";
        if(clientVersion.length > 0) {
            clientVersionWithoutBuild = p_clientVersion.split("-")[0];
            if(clientVersion.length > 2) {
                clientVersionBuildNumber = p_clientVersion.split("-")[2];
            }
        }
        
        String clinetSupportedServerVersions = "";        
	    // Joins the versions with commas and no trailing comma, so {5.0, 5.1} becomes "5.0,5.1";
	    // an empty array leaves an empty string.
	    for(int i=0 ; i<p_clinetSupportedServerVersions.length ; i++) {
	        String separator = (i+1 < p_clinetSupportedServerVersions.length)? ",":"";
	        clinetSupportedServerVersions += p_clinetSupportedServerVersions[i] + separator;
    	}

	    // issue static validation request
	    RequestParams parameters =
	        new RequestParams("versionsValidation",
	                "monitor", null, authToken, this.locale, this.host);
		ArrayList<String> specificParams = new ArrayList<String>(3); 
		specificParams.add("Implementation-Version:" + clientVersionWithoutBuild);
		specificParams.add("BuildNumber:" + clientVersionBuildNumber);
		specificParams.add("Supported-Server-Versions:" + clinetSupportedServerVersions);
		// The conPersist flag is sent with every request in this class except shutdown.
		specificParams.add("conPersist:" +  String.valueOf(true));
		parameters.setSpecialParms(specificParams);

        InyoClient client = null;
        
        try
        {
            // The pooled client is released in finally whether the request succeeds, returns
            // FAILED or throws, so a failed check does not keep the connection out of the pool.
            client = ConnectionPool.getInstance().acquire(this);
            Request req = new Request(client, parameters);
            req.send();
            Response resp = new Response(client);
            resp.setResponseType(Response.Response_Type.Single);
            StatusCode stats = resp.getStatusCode(req);
            if (stats == StatusCode.FAILED) {
                throw resp.getException();
            }
            if (s_logger.isLoggable(Level.FINEST))
                s_logger.finest("RETURN status=" + stats.toString());
        }
        finally
        {
            if (client != null)
            {
                ConnectionPool.getInstance().release(client);
            }
        }
    }

	protected void isConnectedToServerForFirstTime(String host, int port) throws GeneralClientException {
        String currentServer = host + ":" + port;
        // Set.add returns false when the "host:port" key is already present, so the
        // unsecured-channel check and the version check run only once per server for the lifetime
        // of the JVM, across all instances. The key is added before the checks run and removed
        // again if either check throws, so later instances for the same server repeat them.
        if (serversThatHaveBeenConnectedTo.add(currentServer)) {
            try {
                // The channel check runs before the version check; if it throws, the key is
                // removed and the version check is never attempted.
                verifyUnSecuredChannel();
            } catch (GeneralClientException e) {
                serversThatHaveBeenConnectedTo.remove(currentServer);
                throw e;
            }
        	try {
        		// A version failure is logged at SEVERE with its stack trace, then the key is
        		// removed and the exception rethrown.
        		validateClientServerVersionsCompatibility();
            } catch (GeneralClientException e) {
           		StringBuilder sb = new StringBuilder();
           		sb.append(e.getLocalizedMessage());
           		com.ibm.es.nuvo.common.ExtendedException.appendStackTrace(sb, e, false);
           		s_logger.severe("GeneralClientException while validating client-server version compatibility: " + sb.toString());
           		serversThatHaveBeenConnectedTo.remove(currentServer);
        		throw e;
            }
        	try {
               	// A failure to read the server version is only logged: construction still succeeds
               	// and the key stays in the set, so it is not retried.
               	s_logger.info("Server version:\t" + getServerInspection().getServerVersion());
            } catch (GeneralClientException e) {
            	s_logger.severe("Failed retrieving the server's version: " + e.getFormattedText(true));
            }
        }
    }
	
	/**
	 * Non-secure instances probe the server with exception logging off. A failure whose main error
	 * code contains D0111E is replaced by the non-secure-request-through-secure-channel message,
	 * logged and thrown. Any other failure passes through unchanged, and SecureTextSearchServer
	 * instances return at once.
	 */
	private void verifyUnSecuredChannel() throws GeneralClientException {
		if (this instanceof SecureTextSearchServer)
			return;

		try {
			// Rebuilds the connection parameters before the probe, from the same host, port and
			// locale that variableInitialization used.
			m_connectionParameters = new ConnectionParameters(this.host, this.port, this.locale);
			m_connectionStr = m_connectionParameters.getConnectionString();
			// false turns off exception logging for this probe, so the error code can be examined
			// and reported once above.
			isServerUp(false);
		} catch (GeneralClientException x) {
			if (x.getMainErrorCode().contains("D0111E")) {
				GeneralClientException ex = new GeneralClientException(new Message("G0377E.NON_SECURE_REQUEST_THROUGH_SECURE_CHANNEL"), this.locale);
				s_logger.severe(ex.getFormattedText(true));
				throw ex;
			} else {
				throw x;
			}
		}
	}
	
	/**
	 * Check if the server is up and return a boolean value
	 * @return true - server is up
	 *         false - server is down
	 * @throws GeneralClientException
	 */

	public boolean isServerUp() throws GeneralClientException {
		// The public check logs exceptions; the first-connection probe calls the protected
		// overload with false instead.
		return isServerUp(true);		
	}
	
	/**
	 * Borrows a pooled client, delegates with the timing log enabled, and returns the client to
	 * the pool in finally, even when the status check throws.
	 */
	protected boolean isServerUp(boolean logException) throws GeneralClientException {
		InyoClient client = null;

	    try
	    {
	        client = ConnectionPool.getInstance().acquire(this);
    		return isServerUp(client, logException, true);
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	    }
	}

	
	/**
	 * Check if the server is up and return a boolean value
	 * @return true - server is up
	 *         false - server is down
	 * @throws GeneralClientException
	 */

	protected boolean isServerUp(InyoClient client, boolean logException, boolean logWarning) throws GeneralClientException {
		// Sends a getStatus monitor request with system scope and reports whether the server
		// answered DONE.
		s_logger.entering();
		long startTime = System.currentTimeMillis();

		// issue static status request
		RequestParams parameters =
			new RequestParams("getStatus",
					"monitor", null, this.authToken, this.locale, this.host);
			ArrayList<String> specificParams = new ArrayList<String>(2); 
			specificParams.add("scope:system");
			specificParams.add("conPersist:" +  String.valueOf(true));
			parameters.setSpecialParms(specificParams);

		Request req = new Request(client, parameters);
		// The client's own exception-logging flag is saved and restored around send, so the
		// per-call choice does not stay on the pooled client.
		boolean currentLogException = client.isDoLogException();
		
		client.setDoLogException(logException);
        req.send();
        client.setDoLogException(currentLogException);		
		
		Response resp = new Response(client);
		// The response gets the same logging choice as the request, so a quiet probe stays quiet
		// on both sides.
		resp.setLogException(logException);
		resp.setResponseType(Response.Response_Type.Single);
        StatusCode stats = resp.getStatusCode(req);
		// Only DONE counts as up. Any other status that is not FAILED returns false, and FAILED
		// throws after the timing line.
		boolean ret = (stats == StatusCode.DONE);
		
		long totalTime = System.currentTimeMillis() - startTime;
		// The timing line is written when the call was slow or when FINE is on. For example, 25
		// 000 ms exceeds the 20 000 ms limit and logs at WARNING, while 300 ms logs at FINE only
		// if FINE is enabled.
		if (logWarning && (totalTime > BASIC_ACTION_TIMEOUT || s_logger.isLoggable(Level.FINE)))
			s_logger.log(totalTime > BASIC_ACTION_TIMEOUT ? Level.WARNING : Level.FINE,
						"RETURN isServerUp returning " + ret + ", status=" + stats + ", took " + totalTime + " milliseconds");

        // The throw comes after the timing log, so a slow failure still leaves a warning.
        if (stats == StatusCode.FAILED) {
        	throw resp.getException();
        }
		return ret;
	}


	/**
	 * Shutdown the server
	 * @throws GeneralClientException
	 */
	public void shutdown(String... args) throws GeneralClientException {
		// Sends a shutdown monitor request; a FAILED status is thrown as the server's exception.
		s_logger.entering();
		InyoClient client = null;

	    try
	    {
	        client = ConnectionPool.getInstance().acquire(this);

	        // issue static shutdown request
	        RequestParams parameters =
	            new RequestParams("shutdown",
	                    "monitor", null, this.authToken, this.locale, this.host);

			ArrayList<String> sparams = new ArrayList<String>();
			// A special parameter is attached only when exactly two arguments are given and the
			// second equals -oom; any other argument list, including none, sends a plain shutdown.
			if (args != null && args.length == 2 && args[1].equals("-oom"))  {
				sparams.add("-oom:" + args[1]);
				parameters.setSpecialParms(sparams);						
			}

	        Request req = new Request(client, parameters);
	        req.send();
	        Response resp = new Response(client);
	        resp.setResponseType(Response.Response_Type.Single);
	        StatusCode stats = resp.getStatusCode(req);
	        if (stats == StatusCode.FAILED) {
	        	throw resp.getException();
	        }
	        if (s_logger.isLoggable(Level.FINEST))
	        	s_logger.finest(resp.getStatusMessage());

	        // exiting is logged only on success; a thrown failure skips it but still releases the
	        // client in finally.
	        s_logger.exiting();
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	    }
	}


	/**
	 * Gets the client version
	 * @return client version
	 */
	public static String getClientVersion() throws ClientVersionNotFoundException {
		// Lazy load from the client library; once set, the value is not read again and is shared
		// across instances.
		if (clientVersion == null) {
			try {
				// Any exception while reading is wrapped in ClientVersionNotFoundException with
				// the JVM default locale, because this static method has no instance locale to
				// use.
				clientVersion = InyoClientUtil.getVersion(InyoClient.class);
			}
			catch(Exception e) {
				Message msg = new Message("G0201E.FAILS_LOAD_CLIENT_VERSION", e.getMessage());
				throw new ClientVersionNotFoundException(msg, Locale.getDefault().toString(), e);
			}

			// A null result is also reported as an error, so callers never receive null.
			if(clientVersion == null) {
				Message msg = new Message("G0201E.FAILS_LOAD_CLIENT_VERSION");
				throw new ClientVersionNotFoundException(msg, Locale.getDefault().toString());
			}
		}

		return clientVersion;
	}


	public List<SupportedLanguage> getSupportedLanguages() throws GeneralClientException {
		// Requests the language list as a Stream response, whose status message is then parsed
		// into SupportedLanguage objects.
		s_logger.entering();
		InyoClient client = null;

	    try
	    {
	        client = ConnectionPool.getInstance().acquire(this);

	        // issue static supported languages request
	        RequestParams parameters =
	            new RequestParams("getSupportedLanguages",
	                    "monitor", null, getAuthToken(), getLocale(), getHost());
			ArrayList<String> specificParams = new ArrayList<String>(); 
			specificParams.add("conPersist:" +  String.valueOf(true));		
			parameters.setSpecialParms(specificParams);
			Request req = new Request(client, parameters);
	        req.send();
	        Response resp = new Response(client);
	        resp.setResponseType(Response.Response_Type.Stream);
	        StatusCode stats = resp.getStatusCode(req);
	        if (stats == StatusCode.FAILED) {
	        	throw resp.getException();
	        }
	        s_logger.exiting();

	        // The status message is a ';'-separated list of entries, each split on '=' into the
	        // two SupportedLanguage arguments; for example, "a=b;c=d" gives (a, b) and (c, d).
	        String[] supportedLanguages = resp.getStatusMessage().split(";");
	        ArrayList<SupportedLanguage> supportedLanguagesList = new ArrayList<SupportedLanguage>();
	        for(int i = 0; i < supportedLanguages.length; i++) {
	            String[] singleLang = supportedLanguages[i].split("=");
	            supportedLanguagesList.add(new SupportedLanguage(singleLang[0], singleLang[1]));
	        }
	        return supportedLanguagesList;
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	    }
	}


    /**
     * Gets the server supported versions according to each client version
     * @return server supported versions
     */
    public static String[] getSupportedServerVersions() throws SupportedServerVersionsNotFoundException {
        // Same lazy static caching and error wrapping as getClientVersion, with the
        // supported-versions message.
        if(supportedServerVersions==null) {
            try {
                supportedServerVersions = InyoClientUtil.getSupportedServerVersions(InyoClient.class);
            }
            catch(Exception e) {
                Message msg = new Message("G0202E.FAILS_LOAD_SUPPORTED_SERVER_VERSIONS", e.getMessage());
                throw new SupportedServerVersionsNotFoundException(msg, Locale.getDefault().toString(), e);
            }

            if(supportedServerVersions==null) {
                Message msg = new Message("G0202E.FAILS_LOAD_SUPPORTED_SERVER_VERSIONS");
                throw new SupportedServerVersionsNotFoundException(msg, Locale.getDefault().toString());
            }
        }
        return supportedServerVersions;
    }

    /**
	 * validate all the construct params.
	 */
	private void validate() throws GeneralClientException {
		//fall back to English when no usable locale is given.
		if (this.locale == null || this.locale.equals("") || this.locale.length() < 2)
			this.locale = "en";

		// host, port and authentication token are mandatory.
		if (this.host == null || this.host.equals("")) {
			// A null host is replaced by the text null before building the message, so the error
			// can display it.
			if (this.host == null)
				this.host = "null";
			// Errors are created with the already-defaulted locale, so even a missing locale
			// yields a formatted message.
			GeneralClientException exToThrow = new GeneralClientException(new Message("A0134E.INVALID.HOST.PORT", (Object)this.host, (Object)this.port), this.locale);
			s_logger.severe("The given host is empty" + System.getProperty("line.separator") + exToThrow.getFormattedText(true));
			throw exToThrow;
		} else if (this.port == 0) {
			GeneralClientException exToThrow = new GeneralClientException(new Message("A0134E.INVALID.HOST.PORT", (Object)this.host, (Object)this.port), this.locale);
			s_logger.severe("The given port is 0" + System.getProperty("line.separator") + exToThrow.getFormattedText(true));
			throw exToThrow;
		} else if (this.authToken == null || this.authToken.equals("")) {
			GeneralClientException exToThrow = new GeneralClientException(new Message("D0040E.INVALID_AUTH_TOKEN", authToken), this.locale);
			s_logger.severe("The given authentication token is empty" + System.getProperty("line.separator") + exToThrow.getFormattedText(true));
			throw exToThrow;
		}
	}

	/**
	 * Create and get the query instance
	 * @param collectionConf The target index which will be queried
	 * @param queryLanguage The query language.
	 * @return Query instance
	 * @throws GeneralClientException
	 */
	public Query getQueryInstance(CollectionConfiguration collectionConf, String queryLanguage, String query)
	throws GeneralClientException{

	    // A null configuration, or one without an id, throws NullPointerException rather than
	    // GeneralClientException; the other collection methods below use the same check.
	    if (collectionConf==null || collectionConf.getId()==null) {
            throw new NullPointerException("CollectionConfiguration");
	    }

		// The query language and query text are passed through unchecked.
		return new Query(this, collectionConf, queryLanguage, query);
	}  

	/**
	 * Create and get the query instance
	 * @param collectionConf The target index which will be queried
	 * @return Query instance
	 */
	public Query getQueryInstance(CollectionConfiguration collectionConf) {

	    if (collectionConf==null || collectionConf.getId()==null) {
	        throw new NullPointerException("CollectionConfiguration");
	    }

	    return new Query(this, collectionConf);
	}

	/**
	 * Get the index instance
	 * @param config The target index
	 * @return Collection instance
	 */
	public Collection getIndexInstance(CollectionConfiguration config)
		throws GeneralClientException {

	    if (config==null || config.getId()==null) {
            throw new NullPointerException("CollectionConfiguration");
	    }


		// The Collection is bound to this server and the given configuration.
		return new Collection(this, config);
	}

	/**
	 * Gets the ServerInspection instance
	 * @return ServerInspection instance
	 * @throws GeneralClientException
	 */
	public ServerInspection getServerInspection()
		throws GeneralClientException{

		// A new ServerInspection is created on every call; isConnectedToServerForFirstTime uses
		// one to read the server version.
		return new ServerInspection(this);
	}


	/**
	 * Create a new collection.
	 */
	public void createCollection(CollectionConfiguration config)
		throws GeneralClientException {

		s_logger.entering();
        
		// Timing starts before validation and parameter building, so the logged duration includes
		// them.
		long startTime = System.currentTimeMillis();

		if (config==null || config.getId()==null) {
            throw new NullPointerException("CollectionConfiguration");
        }

		// issue createCollection request
		RequestParams parameters = 
			new RequestParams("createCollection", "admin",config.getCollectionName(),
					this.authToken, this.locale, this.host);
		
		// Each optional setting becomes a key:value special parameter only when present and
		// non-empty; the constructor name is added whenever it is non-null, even when empty.
		ArrayList<String> specificParams = new ArrayList<String>(); 
		String physicalPath = config.getPhysicalPath();
		if(physicalPath != null && !physicalPath.equals(""))
			specificParams.add("dataDir:"+physicalPath);
		
		String constructorName = config.getDefaultConstructorName();
		if(constructorName != null)
			specificParams.add("ctor.name:"+ constructorName);
		
		String comment = config.getComment();
		if(comment != null && !comment.equals(""))
			specificParams.add("desc:"+comment);
		
		String configurationPath = config.getConfigurationFullPath();
		if(configurationPath != null && !configurationPath.equals(""))
           specificParams.add("colConfDir:"+configurationPath);

        specificParams.add("conPersist:" +  String.valueOf(true));

		if(!specificParams.isEmpty())
			parameters.setSpecialParms(specificParams);

		InyoClient client = null;
        if (s_logger.isLoggable(Level.FINE))
            s_logger.fine("Creating collection \"" + config.getId() + "\"");
        
	    try
	    {
	        // The client is borrowed only after all parameters are built, so a
	        // NullPointerException from the configuration check never takes a connection from the
	        // pool.
	        client = ConnectionPool.getInstance().acquire(this);
	        Request req = new Request(client, parameters);
	        req.send();
	        Response resp = new Response(client);
	        resp.setResponseType(Response.Response_Type.Single);
	        StatusCode stats = resp.getStatusCode(req);
	        if (stats == StatusCode.FAILED) {
	        	throw resp.getException();
	        }
	        // Only successful creations are timed and logged at INFO; a FAILED status throws
	        // before this point.
	        long totalTime = System.currentTimeMillis() - startTime;
	        if (s_logger.isLoggable(Level.INFO))
	            s_logger.info("Collection \"" + config.getId() + "\" has been created (operation took " + totalTime + " milliseconds)");
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	    }

	    s_logger.exiting();
	}

	/**
	 * delete a collection.
	 */
	public void deleteCollection(CollectionConfiguration config)
		throws GeneralClientException {

		if (config==null || config.getId()==null) {
            throw new NullPointerException("CollectionConfiguration");
		}

		s_logger.entering();

		// wait until no batches are active for this collection
		InyoClientUtil.addCollectionBeingDeleted(config.getId());
		while (InyoClientUtil.hasActiveBatchesPerCollection(config.getId())) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				
			}
		}

		// issue deleteCollection request
		RequestParams parameters = 
			new RequestParams("deleteCollection", "admin",config.getCollectionName(),
					this.authToken, this.locale, this.host);

        ArrayList<String> specificParams = new ArrayList<String>(); 
        // Unlike createCollection, only the configuration directory is sent as an optional
        // parameter.
        String configurationPath = config.getConfigurationFullPath();
        if(configurationPath != null && !configurationPath.equals(""))
           specificParams.add("colConfDir:"+configurationPath);

		specificParams.add("conPersist:" +  String.valueOf(true));
        
        if(!specificParams.isEmpty())
            parameters.setSpecialParms(specificParams);

        InyoClient client = null;
        if (s_logger.isLoggable(Level.FINE))
            s_logger.fine("Deleting collection \"" + config.getId() + "\"");

	    try	
	    {
	        client = ConnectionPool.getInstance().acquire(this);
	        Request req = new Request(client, parameters);
	        req.send();
	        Response resp = new Response(client);
	        resp.setResponseType(Response.Response_Type.Single);
	        StatusCode stats = resp.getStatusCode(req);
	        if (stats == StatusCode.FAILED) {
	        	throw resp.getException();
	        }
	        if (s_logger.isLoggable(Level.INFO))
	        	s_logger.info("Collection \"" + config.getId() + "\" has been deleted");
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	        // The being-deleted mark is cleared in finally, whether the delete request succeeds or
	        // throws.
	        InyoClientUtil.removeCollectionBeingDeleted(config.getId());
	    }

	    s_logger.exiting();
	}

	/**
	 * optimize index.
	 */
	public void optimizeCollection(CollectionConfiguration config)
		throws GeneralClientException {

		if (config==null || config.getId()==null) 
            throw new NullPointerException("CollectionConfiguration");

		s_logger.entering();

		// issue indexOptimize request
		RequestParams parameters = 
			new RequestParams("indexOptimize", "admin",config.getId(),
					this.authToken, this.locale, this.host);
		
        ArrayList<String> specificParams = new ArrayList<String>(); 
        String configurationPath = config.getConfigurationFullPath();
        if(configurationPath != null && !configurationPath.equals(""))
           specificParams.add("colConfDir:"+configurationPath);
		specificParams.add("conPersist:" +  String.valueOf(true));
        if(!specificParams.isEmpty())
            parameters.setSpecialParms(specificParams);

        InyoClient client = null;

	    try
	    {
	        // Sends indexOptimize, addressed by the configuration id; a FAILED status is thrown.
	        client = ConnectionPool.getInstance().acquire(this);
	        Request req = new Request(client, parameters);
	        req.send();
	        Response resp = new Response(client);
	        resp.setResponseType(Response.Response_Type.Single);
	        StatusCode stats = resp.getStatusCode(req);
	        if (stats == StatusCode.FAILED) {
	        	throw resp.getException();
	        }
	    }
	    finally
	    {
	        if (client != null)
	        {
	            ConnectionPool.getInstance().release(client);
	        }
	    }

	    s_logger.exiting();
	}


    /**
     * optimize index status.
     */
    public StatusResponse optimizeCollectionStatus(CollectionConfiguration config)
        throws GeneralClientException {

        // Unlike the other requests, a FAILED status is not thrown here. It is returned inside the
        // StatusResponse with the server's exception attached, so callers must inspect the result.
        s_logger.entering();
        if (config==null || config.getId()==null) 
            throw new NullPointerException("CollectionConfiguration");

        // issue isIndexOptimizeRunning request
        RequestParams parameters =
            new RequestParams("isIndexOptimizeRunning", "admin",config.getId(),
                    this.authToken, this.locale, this.host);
        
        ArrayList<String> specificParams = new ArrayList<String>(); 
        String configurationPath = config.getConfigurationFullPath();
        if(configurationPath != null && !configurationPath.equals(""))
           specificParams.add("colConfDir:"+configurationPath);
        specificParams.add("conPersist:" +  String.valueOf(true));
        if(!specificParams.isEmpty())
            parameters.setSpecialParms(specificParams);

        InyoClient client = null;

        StatusStructure.StatusCode stats = null;
        StatusResponse response = null;
        try
        {
            client = ConnectionPool.getInstance().acquire(this);
            Request req = new Request(client, parameters);
            req.send();
            Response resp = new Response(client);
            resp.setResponseType(Response.Response_Type.Single);
            stats = resp.getStatusCode(req);
            // The StatusResponse is built before the FAILED check, so every status, including
            // FAILED, is returned the same way.
            response = new StatusResponse(stats);
            if (stats == StatusCode.FAILED) {
                response.setError(resp.getException());
            }
        }
        finally
        {
            if (client != null)
            {
                ConnectionPool.getInstance().release(client);
            }
        }

        s_logger.exiting();
        return response;
    }   
	
	/**
	 * Gets the Configuration instance
	 * @return Configuration instance
	 */
	public Configuration configuration(){

		// A new Configuration bound to this server is created on each call.
		return new Configuration(this);
	}

	/**
	 * Sets the timeout for the connection.
	 */
	public void setTimeout(int value) throws GeneralClientException {
		s_logger.entering();
		// Stored only; getTimeout returns it unchanged.
		this.connectionTimeOut = value;
		s_logger.exiting();
	}

	/**
	 * Gets the timeout for the connection.
	 */
	public int getTimeout() throws GeneralClientException {
		return connectionTimeOut;
	}

	/**
	 * set the number of retries.
	 */
	public void setNumRetries(int value) throws GeneralClientException {
		s_logger.entering();
		// Stored only; getNumRetries returns it unchanged.
		this.retries = value;
		s_logger.exiting();
	}

	/**
	 * Get the number of retries.
	 */
	public int getNumRetries() throws GeneralClientException {
		return this.retries;
	}

	/**
	 * returns the host name of the server
	 * @return host name
	 */
	public String getHost() {
		return host;
	}

	/**
	 * returns the port number of the server
	 * @return port number
	 */
	public int getPort() {
		return port;
	}

	/**
	 * returns the locale of the server
	 * @return locale
	 */
	public String getLocale() {
		// Holds the locale after validate, so it is never null or shorter than two characters.
		return locale;
	}
	
	public String getAuthToken() {
		return authToken;
	}
	public void close() throws GeneralClientException {
		
	}
	
	public ConnectionParameters getConnectionParameters() {
		// Holds the parameters built during construction, or the ones verifyUnSecuredChannel
		// rebuilt from the same values.
		return m_connectionParameters;
	}
	
	
	
	public static void setClientLogger(ILogger logger){
		// Sets the logger on ECMTSClientLogger as a static call, so the change applies beyond this
		// instance.
		ECMTSClientLogger.setLogger(logger);
	}
}
