/*
 * Answers monitoring and administration requests: execute reads the "action" header and hands the
 * request to one handler, which writes the reply to the DataOutputStream. Many handlers write a
 * short status of 1 followed by a UTF-8 payload, others send a StatusStructure or a bare int, and
 * the constructor-config map sends only a payload, so the client must read the form its action
 * uses. Handlers cover reports, version checks, trace and log levels, collection existence and
 * statistics, constructor and language settings, heap dumps, shutdown and reflective configuration
 * calls. Static fields shared by all instances keep logged build numbers, a once-only warning flag
 * and the report section timer.
 */
package com.ibm.es.nuvo.inyo.monitor;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CFGCollection;
import com.ibm.ecmts.common.config.api.CFGSystem;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyFactory;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.constructor.ConstructorsList;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.ecmts.constructor.service.ConstructorFilterService;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.bufferCache.BlockCache;
import com.ibm.es.nuvo.cache.IndexerCache;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.ConfigurationManagerException;
import com.ibm.es.nuvo.configuration.ConfigurationRuntimeException;
import com.ibm.es.nuvo.documentqueue.DocumentQueueMonitor;
import com.ibm.es.nuvo.indexer.IndexStatistics;
import com.ibm.es.nuvo.indexer.IndexerMonitor;
import com.ibm.es.nuvo.inyo.admin.InyoAdminFactory;
import com.ibm.es.nuvo.inyo.common.InyoServer;
import com.ibm.es.nuvo.inyo.ingest.DocIngestHandler;
import com.ibm.es.nuvo.inyo.search.parallel.ConcurrentSearchExecutionManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoSocketUtil;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.jvm.JvmSupportManager;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;
import com.ibm.es.nuvo.parser.ParserRegistry;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.parser.transform.oi.fenced.FencedOITransformationManager;
import com.ibm.es.nuvo.search.query.history.ContinuationQueryHistoryDataProvider;
import com.ibm.es.nuvo.util.UTF8Properties;
import com.ibm.es.nuvo.util.VersionUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InyoMonitor implements InyoHandler {
	private static final String copyright = 
        "Example Vendor Confidential "
        + "OCO Source Materials "
        + "\u00a9 Copyright Example Vendor Corp. 2006, 2012.  " 
        + " US Government Users Restricted Rights - Use, duplication or disclosure "
        + "restricted by GSA ADP Schedule Contract with Example Vendor Corp.";
		
	private final static String s_className = InyoMonitor.class.getName();
	private final static Logger s_logger = Logger.getLogger(s_className);
	/**
	 * Logger name that the trace commands read and change; in java.util.logging, a logger beneath
	 * this name that has no level of its own inherits the level set here.
	 */
	private final static String s_inyoPackage = "com.ibm.es.nuvo";
	
    /**
     * Value of the "action" header that execute routes to handleConfig.
     */
    private final static String ACTION_CONFIG = "ACTION_CONFIG";
    /**
     * Process-wide flag so the incompatible-versions warning is logged once rather than on each
     * validation request; this class sets it to true and never resets it.
     */
    private static boolean warningOnClientVersionValidationIsPrinted = false;
	/**
	 * Build numbers already logged by clientServerValidation, shared by all instances so each
	 * distinct client build is logged once per process.
	 */
	private static Set<String> s_clientBuildNumbers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Zero means no section has been timed yet; printSectionTime sets it on first use and then
     * moves it to the end of each timed section, so the value carries over from one report to the
     * next.
     */
    private static long stepStartTime = 0; // start time of the current report section
    	
	/**
	 * Connection the current request arrived on, once setCurrentSocket has been called;
	 * getServerIdentification prefers its local port and address over configured values.
	 */
	private Socket currentSocket;
	private String colID;
	private boolean debug;
	private boolean profile;
		
	/*
	 * The Inyo Monitor's constructor.
	 * <br>
	 * @param col - colection identifier
	 */        
	public InyoMonitor(String col) {
		InyoTracer.entering(s_className, "InyoMonitor");
		// Only the collection id is kept; debug and profile start as false and are changed through
		// the setters.
		colID = col;
		debug = false;
		profile = false;
		InyoTracer.exiting(s_className, "InyoMonitor");
	}

	/**
	 * Handles document size request for collections
	 * 
	 * @param collectionId
	 * @param contentType
	 * @param out
	 * @throws InyoException
	 */
	public void getMaxExtractedDocumentSize(String collectionId, ContentTypes.ContentType contentType, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
		ConstructorFilterService cfs = null;
		try {
			// Loads the collection configuration, builds a parser registry from its id and parser
			// settings, and asks a ConstructorFilterService for the size limit of the given
			// content type.
			AllCollectionProperties collectionConfig = ConfigurationManager
					.getConfigurationManager().getCollection(collectionId);
			if (collectionConfig == null) {
				throw new ConfigurationManagerException(new Message("P5001E.NO_COLLECTION_CONFIG", collectionId));
			}
			ParserRegistry pr = new ParserRegistry(((CollectionOnly) collectionConfig).getId(),
					        							collectionConfig.getParserConfig());
			cfs = new ConstructorFilterService(collectionId, pr, null);
			// The limit is narrowed to int before it is sent as the response.
			InyoSocketUtil.sendResponse((int) cfs.getMaxExtractedDocumentSize(contentType), out);
		} catch(ConfigurationManagerException e) {
			// Both catch branches keep just the first chained message of the failure, log a fixed
			// SEVERE line and rethrow it as an InyoException; the finally block closes the trace.
			InyoException ex = new InyoException(e.getChainedMessages().get(0));
			s_logger.severe("Failed to get max extracted doc size.");
			throw ex;
		} catch (ExtendedException e) {
			InyoException ex = new InyoException(e.getChainedMessages().get(0));
			s_logger.severe("Failed to get max extracted doc size.");
			throw ex;
		} finally {
			InyoTracer.exiting();
		}
	}

	/*
	 * Dispatches a monitor request to the handler of its action.
	 * @param headers
	 * 	          used to deduce the action to perform and its arguments
	 */
	public void execute(Hashtable headers, DataInputStream in, DataOutputStream out) throws InyoException {
		InyoTracer.entering(s_className, "execute");
		
		// The action header selects the handler; the locale header is passed on here only to
		// handleConfig and to the unsupported-action error, while other handlers read it from
		// headers themselves.
		String act = (String) headers.get("action");
		String locale = (String) headers.get("locale");
		
		// getStatus splits on scope: "system" goes to handleSystemStatus, and any other value or a
		// missing scope goes to the per-collection status.
		if (act.equals("getStatus")) {
			String scope = (String)headers.get("scope");
			if (scope != null && scope.equals("system")) {
				handleSystemStatus(headers, out);
			} else {
				handleCollectionStatus(headers, out);
			}
		} else if (act.equals("shutdown")) {
			handleShutdown(headers, out);
		} else if (act.equals("collectionStatus")) {
			handleGeneralCollectionStatus(headers, out);
		} else if (act.equals("collectionExists")) {
			handleColExists(headers, out);
		} else if (act.equals("collectionExistsWithStatus")) {
			handleColExistsWithStatus(headers, out);
		} else if (act.equals("configureTrace")) {
			handleConfigureTrace(headers, out);
		} else if (act.equals("setTraceFlags")) {
			handleSetTraceFlags(headers, out);
		} else if (act.equals("logMessage")) {
			handleLogMessage(headers, out);
		} else if (act.equals("printTrace")) {
			handlePrintTrace(out);
		} else if (act.equals("logLevel")) {
			handleLogLevel(headers, out);
		} else if (act.equals("getHeapDump")) {
			handleHeapDump(out);
		} else if (act.equals("getMaxExtracedDocumentSize")) {
			final String collectionID = (String) headers.get("index");
			final String docType = (String) headers.get("docType");
			getMaxExtractedDocumentSize(collectionID, ContentTypes.getContentType(docType), out);
		} else if (act.equals("getServerVersion")) {
			handleServerVersion(headers, out);
		} else if (act.equals("getPingServer")) {
			handlePingServer(headers, out);			
		} else if(act.equals(ACTION_CONFIG)) {	   
			handleConfig(headers, out, locale);
		} else if(act.equals("getConstructorsList")) {	   
			handleConstructorsList(headers, out);
		} else if(act.equals("getConstructorConfiguration")) {	   
			handleConstructorConfig(headers, out);
		} else if(act.equals("getConstructorConfigurationsMap")) {	   
			handleConstructorConfigAsMap(headers, out);
		} else if (act.equals("supportedClientVersions")) {
			getSupportedClientVersions(headers, out);
		} else if (act.equals("versionsValidation")) {
			clientServerValidation(headers, out);
		} else if(act.equals("getSupportedLanguages")) {	   
			handleSupportedLanguages(headers, out);
		} else if(act.equals("AddSupportedLanguage")) {	   
			handleAddSupportedLanguage(headers, out);
		}		
		else if(act.equals("serverStatus")) {	   
			handleServerStatus(headers, out);
		}
		else {
			// Unknown actions are logged at SEVERE and rejected with D0027E in the request locale;
			// this method writes no reply bytes for them.
			s_logger.log(Level.SEVERE, "action: " + act);
			throw new InyoException(new Message("D0027E.UNSUPORTED_ACTION", act), locale);
		}
			
		// Marks the request as answered; it is set only after the handler returned without
		// throwing, so a handler exception leaves the flag unset.
		headers.put("ResponseSent", "true");			
		
		InyoTracer.exiting(s_className, "execute");
	}
	
	
	/*
	 * Getting the client version and compare to the server version.
	 * If neither side supports the other, either fail or log a warning,
	 * depending on the configuration; otherwise send OK to the client.
	 */
	private void clientServerValidation(Hashtable headers, DataOutputStream out) throws InyoException {
	    
	    if(s_logger.isLoggable(Level.FINE)) 
	        s_logger.logp(Level.FINE, s_className, "clientServerValidation" , "Start client server validation");
        
	    String locale = (String) headers.get("locale");

        
        // Versions this server accepts come from the Supported-Client-Versions manifest attribute
        // as a comma list; a read error and a missing attribute both end in G0200E before anything
        // is written.
        String[] supportedClientVersions = null;
        try {
            String attributeValue = VersionUtils.getManifestAttributeValue("Supported-Client-Versions");
            supportedClientVersions = attributeValue == null ? null : attributeValue.split(",");
    
        } catch (IOException e) {
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0200E.FAILS_GET_SUPPORTED_CLIENT_VERSIONS", 
                                                 e.getMessage()));
            ae.setLocale(locale);
            ae.initCause(e);
            throw ae;
        }

        if(supportedClientVersions == null) {
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0200E.FAILS_GET_SUPPORTED_CLIENT_VERSIONS"));
            ae.setLocale(locale);
            throw ae;
        }
        
        if(s_logger.isLoggable(Level.FINE)) 
            s_logger.logp(Level.FINE, s_className, "clientServerValidation" , 
                                                      "Supported Client Versions [" + Arrays.toString(supportedClientVersions) +"]");
       
        
        String serverVersion = null;
        try {
            serverVersion = VersionUtils.getServerVersion().trim();
        } catch (IOException e) {
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0301E.FAILS_GET_SERVER_VERSION"), e);
            ae.setLocale(locale);
            throw ae;
        }
        if(serverVersion == null) {
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0301E.FAILS_GET_SERVER_VERSION", "null"));
            ae.setLocale(locale);
            throw ae;
        }
        if(s_logger.isLoggable(Level.FINE)) 
            s_logger.logp(Level.FINE, s_className, "clientServerValidation" , 
                                                   "Full Server version [" + serverVersion + "]");
        //Remove FP and build number - for FP server compatible with non-Fp server
        String serverVersionWithoutBuild      = serverVersion.split("-")[0].trim();
        // Server version reduction, traced: "2.1.0 FP3-0457" splits at the first "-" to "2.1.0
        // FP3", and stripFPSuffix then cuts at "FP" to "2.1.0"; only that reduced form is compared
        // with the client's list.
        String serverVersionWithoutBuildAndFP = stripFPSuffix(serverVersionWithoutBuild);
        if(s_logger.isLoggable(Level.FINE)) 
            s_logger.logp(Level.FINE, s_className, "clientServerValidation" , 
                                                   "Server version [" + serverVersionWithoutBuild + "]");

        // The client's version header goes through the same FP stripping, but no "-" suffix is
        // removed from it; a missing header leaves it null and ends in G0008E.
        String clientVersion = (String) headers.get("Implementation-Version");        
        String clientVersionWithoutFP = stripFPSuffix(clientVersion);
        
        if(clientVersionWithoutFP == null) {
            s_logger.logp(Level.SEVERE, s_className, "clientServerValidation" , "Implementation-Version paramter is missed");
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0008E.MISSING_ARGUMENT", "Implementation-Version"));
            ae.setLocale(locale);
            throw ae;
        }
        clientVersion = clientVersion.trim();
        if(s_logger.isLoggable(Level.FINE)) 
            s_logger.logp(Level.FINE, s_className, "clientServerValidation" , 
                                                   "Client request version [" + clientVersion + "]");
		
		// Logs each new non-empty build number once: the first contains check avoids taking the
		// lock for numbers already seen, and the second check inside the lock stops two threads
		// from logging the same number.
		String buildNumber = (String) headers.get("BuildNumber");
		if (buildNumber != null && buildNumber.length() > 0 && !s_clientBuildNumbers.contains(buildNumber))
		{
			synchronized (s_clientBuildNumbers) {
				if (!s_clientBuildNumbers.contains(buildNumber)) {
					s_clientBuildNumbers.add(buildNumber);
					s_logger.info("Client version: " + clientVersion + " - Build number: " + buildNumber);
				}
			}
		}

        //if ether client or server run in the dev env the validation is skipped.
		if (clientVersionWithoutFP.equals("@build" + ".version" + "@@build" + ".version" + ".suffix@") || 
            serverVersionWithoutBuildAndFP.equals("@build" + ".version" + "@@build" + ".version" + ".suffix@") ||
            clientVersionWithoutFP.equals("@build" + ".version" + "@") || 
            serverVersionWithoutBuildAndFP.equals("@build" + ".version" + "@")) {
            
            if(s_logger.isLoggable(Level.FINE)) 
                s_logger.logp(Level.FINE, s_className, "clientServerValidation" , 
                                                       "Either client or server run in the dev env.The validation is skipped");
            
	        // Placeholder versions bypass both support lists and the Supported-Server-Versions
	        // header check; the reply is the same flushed status 1 as a successful validation.
	        short status = 1;
	        try {
	            out.writeShort(status);
	            out.flush();
	        } catch (IOException e) {
	            InyoException ie = new InyoException(new Message(e.getMessage()), locale);
	            ie.initCause(e);
	            throw ie;
	        }
			return;
		}

        
        // The client sends the server versions it accepts as a comma list, and a missing header is
        // G0008E. Entries are trimmed before comparison, so "2.0, 2.1" matches a server reduced to
        // "2.1".
        String supportedServerVersions = (String) headers.get("Supported-Server-Versions");
        if(supportedServerVersions == null) {
            s_logger.logp(Level.SEVERE, s_className, "clientServerValidation" , 
                                                       "Supported-Server-Versions paramter is missed");
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0008E.MISSING_ARGUMENT", "Supported-Server-Versions"));
            ae.setLocale(locale);
            throw ae;
            
        }
        
        String[] p_clinetSupportedServerVersions = supportedServerVersions.split(",");
        

        // Compatibility holds if either side lists the other. Example: the client lists
        // "2.1.0,2.2.0" and the server reduces to "2.2.0", so serverIsSupportedByClient is true
        // and the reply is OK even when the manifest list lacks the client's version.
        boolean serverIsSupportedByClient = false;
        for(int i = 0; i < p_clinetSupportedServerVersions.length; i++) {
            if(p_clinetSupportedServerVersions[i].trim().equals(serverVersionWithoutBuildAndFP)) {
                serverIsSupportedByClient = true;
                break;
            }
        }

        boolean clientIsSupportedByServer = false;
        for(int i = 0; i < supportedClientVersions.length; i++) {
            if(supportedClientVersions[i].trim().equals(clientVersionWithoutFP)) {
                clientIsSupportedByServer = true;
                break;
            }
        }
        // Only when neither side lists the other does the configured
        // ErrorOnClientVersionValidation choose the outcome: true throws G0205E carrying both
        // versions, both lists and the server's host and port; false logs a WARNING once per
        // process and falls through to the OK reply.
        if(!clientIsSupportedByServer && !serverIsSupportedByClient) {
            boolean errorOnClientVersionValidation = CFG.System().getErrorOnClientVersionValidation();
            String [] serverIdent = getServerIdentification();
            Message msg = new Message("G0205E.CLIENT_SERVER_NOT_COMPATIBALE_VERSIONS",
                    clientVersion, serverVersion, 
                    Arrays.toString(p_clinetSupportedServerVersions),Arrays.toString(supportedClientVersions),
                    serverIdent[0], serverIdent[1]);
            
            if(errorOnClientVersionValidation){
                InyoException ae = new InyoException(Level.SEVERE,msg); 
                ae.setLocale(locale);
                throw ae;
            }else{
                if(!warningOnClientVersionValidationIsPrinted){
                    s_logger.logp(Level.WARNING, s_className, "clientServerValidation", msg.getFormattedText(InyoConstants.LOG_LOCALE));
                    warningOnClientVersionValidationIsPrinted = true;
                }
            }
        }

        // The status is flushed so the client sees it at once; this handler sends no payload after
        // it.
        short status = 1;
        if(s_logger.isLoggable(Level.FINE)) 
            s_logger.logp(Level.FINE, s_className, "clientServerValidation", "Validation is done");
        try {
            out.writeShort(status);
            out.flush();
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
    }
	/**
	 * Cuts the string at the first "FP" found case-insensitively and trims what is left, so
	 * "2.1.0fp2" and "2.1.0 FP2" both give "2.1.0"; a string without FP is returned untouched,
	 * spaces included, and null stays null.
	 */
	private String stripFPSuffix(String orig) {
	    String result = orig;
	    if(orig != null) {
	        int fpPos = orig.toUpperCase().indexOf("FP");
	        if(fpPos != -1) {
	            result = orig.substring(0, fpPos).trim();
	        }
	    }
	    return result;
	}

    /*
	 * Get the supported client versions and send it back to the client
	 */
    private void getSupportedClientVersions(Hashtable headers, DataOutputStream out) throws InyoException {
            
        String locale = (String)headers.get("locale");

        // Each manifest entry is followed by a comma, so "2.1.0,2.2.0" is sent back as
        // "2.1.0,2.2.0,"; entries are not trimmed.
        StringBuilder sb = new StringBuilder();

        try {
            String attributeValue = VersionUtils.getManifestAttributeValue("Supported-Client-Versions");
            String[] supportedClientVersions = attributeValue == null ? null : attributeValue.split(",");

            // A missing attribute is turned into an exception so it shares the G0200E path with
            // read failures, with the original text kept as the cause.
            if(supportedClientVersions == null) {
                throw new Exception("Supported Client Versions not found in the manifest file");
            }
            
            for(int i = 0; i < supportedClientVersions.length; i++) {
                sb.append(supportedClientVersions[i] + "" + ",");
            }
                
        } catch (Exception e) {
            InyoException ae = new InyoException(Level.SEVERE, 
                                                 new Message("G0200E.FAILS_GET_SUPPORTED_CLIENT_VERSIONS", 
                                                               e.getMessage()));
            ae.setLocale((String)headers.get("locale"));
            ae.initCause(e);
            throw ae;
        }
        
        byte[] buf = null;
        try {
            // UTF-8 support is required of every Java platform, so this empty catch is not reached
            // and buf is set before it is sent.
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Always send the OK, so the client letting know.
        short status = 1;
        try {
            // Status 1 goes out before the payload; unlike clientServerValidation, the stream is
            // not flushed here.
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
    
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);
    }
    
    /*
     * @param socket
     * 			Sets the current socket.
     */
    public void setCurrentSocket(Socket socket) {
        currentSocket = socket;
    }
    
    /**
     * Returns {host name, port} for the incompatible-versions message, each defaulting to
     * "Unknown". With a socket, both come from its local end; without one the port is built from
     * configuration, e.g. open 9081 and secure 9443 give "9081/9443", and the host is the local
     * machine's canonical name.
     */
    private String [] getServerIdentification() {
        String[] results = {"Unknown","Unknown"};
        String serverPort = null;
        String serverName = null;
        
        try {
            //get server port number:
            InetAddress inetAdr = null;
            if(currentSocket != null){
                serverPort = Integer.toString(currentSocket.getLocalPort());
                inetAdr = currentSocket.getLocalAddress();
            } else {
                Integer openPort     = CFG.System().getPort();
                Integer securePort   = CFG.System().getSecurePort();
                
                if(openPort != null){
                    serverPort = openPort.toString();
                    if(securePort != null)
                        serverPort = serverPort + "/" + securePort.toString();
                } else if(securePort != null){
                    serverPort = securePort.toString();
                }
                inetAdr = InetAddress.getLocalHost();
            }
            if(inetAdr != null)
                serverName = inetAdr.getCanonicalHostName();
            
        } catch(Exception e) {
            // On an exception, the finally block runs before this early return completes, so any
            // host or port found before the failure is still copied into the returned array; blank
            // values keep "Unknown".
            return results;
        } finally {
            if ((serverName != null) && (serverName.trim().length() > 0))
                results[0] = serverName.trim();
            
            if ((serverPort != null) && (serverPort.trim().length() > 0))
                results[1] = serverPort.trim();
        }
        
        return results;
    }
    
    /**
     * Builds the plain-text server status report section by section, each followed by a timing
     * line from printSectionTime, then sends status 1 and the report as a chunked UTF-8 payload.
     * Any exception while building becomes an InyoException before a status is written.
     */
    private void handleServerStatus(Hashtable headers, DataOutputStream out) throws InyoException {
        String locale = (String)headers.get("locale");

        final GlobalSystem globalSystem = GlobalSystem.getSingleInstance();
        
        // separator between report sections
        String seperateLines = "\n\n"; 
        short status = 0;
        
        // Report start, used for the header timestamp and for the total time in the closing block.
        long pingServerStartTime = System.currentTimeMillis();
        
        StringBuilder ss = new StringBuilder();
                
        try {
        	
            ss.append("**************** ECM Text Search Server - Server Status Report ****************\n\n");
            ss.append("Report time = "+XMLLogRecordFormatter.getISO8601Date(pingServerStartTime)+"");
            ss.append("\nServer start time = "+globalSystem.getServerStartTime()+"");
            ss.append("\nServer uptime = "+InyoUtil.printTimePeriod(globalSystem.getStartTime())+"");
            ss.append(seperateLines + "\rSERVER MEMORY STATUS\n--------------------");
            // Heap figures are integer-divided down to MB, so 1,572,864 bytes of free heap shows
            // as 1; the max heap line uses maxMemory and the others use the current heap.
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();
            ss.append("\r\nMax Heap Size (-Xmx value) = ").append(Runtime.getRuntime().maxMemory() / 1024 / 1024);
            ss.append("\r\nCurrent Heap Size (MB) = ");ss.append(totalMemory / 1024 / 1024); 
            ss.append("\r\nUsed heap memory (MB) = ");ss.append((totalMemory - freeMemory) / 1024 / 1024);
            ss.append("\r\nUnused heap memory (MB) = ");ss.append(freeMemory / 1024 / 1024);
            // The thread line prints the InyoServer.getCountNewListener counter as it stands.
            ss.append("\r\nTotal number of open threads = ");ss.append(InyoServer.getCountNewListener());
            
            // Timing lines measure from the previous mark, so within one report each line covers
            // the sections appended since the last call.
            ss.append(printSectionTime("SERVER MEMORY STATUS"));
            
            ss.append(seperateLines);
            
            //Handle properties -  Configuration variables status
            ss.append("ECMTS CONFIGURATION VARIABLES\n-----------------------------\n");
            
            ss.append(ConfigurationManager.printAllConfigParameters());
                        
            ss.append(printSectionTime("ECMTS CONFIGURATION VARIABLES"));
            
            ss.append(seperateLines + globalSystem.getQueueMonitorThread().getQueuesCurrentState());
            
            ss.append(printSectionTime("ECMTS MONITOR INFORMATION"));
            
            ss.append(seperateLines + DocIngestHandler.getBatchInformation());
                        
            ss.append(printSectionTime("ECMTS CURRENT OPEN BATCHES"));

            ss.append(seperateLines + IndexerCache.getCacheState());
                        
            ss.append(printSectionTime("ECMTS INDEXER CACHE STATUS"));
            
            ss.append(seperateLines + ConcurrentSearchExecutionManager.printStatus());
                        
            ss.append(printSectionTime("ECMTS ONGOING SEARCH STATUS"));
            
            ss.append(seperateLines + SearchableCache.getInstance().printCache());
                        
            ss.append(printSectionTime("ECMTS SEARCHABLE CACHE STATUS"));

            ss.append(seperateLines + globalSystem.getQueryManager().getQueryCacheState());
                        
            ss.append(printSectionTime("ECMTS QUERY CACHE STATUS"));
            // The block cache section and its timing line appear only when a BlockCache instance
            // exists.
            if(BlockCache.getInstance() != null) {
                ss.append(seperateLines + BlockCache.getInstance().getBlockCacheState());
                
                ss.append(printSectionTime("ECMTS BLOCK CACHE STATUS"));
            }
            
            ss.append(seperateLines + ContinuationQueryHistoryDataProvider.getStatus());
                        
            ss.append(printSectionTime("ECMTS CONTINUATION QUERY HISTORY STATUS"));

            ss.append(seperateLines + GlobalSystem.getSingleInstance().getIndexManager().indexerThreadsStatus());
                        
            ss.append(printSectionTime("ECMTS INDEXER THREAD STATUS"));            
            
            // Preparation thread status follows the indexer thread status after a single newline
            // instead of the section separator.
            ss.append("\n" + GlobalSystem.getSingleInstance().getDocumentPreparationManager().preparationThreadsStatus());
            			
            ss.append(printSectionTime("ECMTS PREPARATION THREAD STATUS"));
             
            String workerState = null;
            // Text extractor worker state is read only when OIT transformation is enabled;
            // otherwise a fixed notice takes its place.
            if(TransformationService.getUseOIT()) {
                workerState = FencedOITransformationManager.getInstance().getManager().workersState();
            } else {
                workerState = "Unavailable, OIT is not enabled on this server";
            }
            ss.append (seperateLines + "TEXT EXTRACTOR PROCESS STATUS\n-----------------------------" +" "+ workerState);
            
            ss.append(printSectionTime("TEXT EXTRACTOR PROCESS STATUS"));
            
            //Add environment variables status
            ss.append(seperateLines + "MACHINE ENVIRONMENT VARIABLES\n-----------------------------");
            // Environment variables and JVM properties are printed by getVars with sorted keys;
            // the properties are copied into a HashMap through a raw cast, since Properties is
            // keyed by Object.
            ss.append(getVars(System.getenv()));
            ss.append(printSectionTime("MACHINE ENVIRONMENT VARIABLES"));
            
            // Add jvm properties
            ss.append(seperateLines + "JVM PROPERTIES:\n---------------");
            ss.append(getVars(new HashMap<String,Object>((Map) System.getProperties())));
            ss.append(printSectionTime("JVM PROPERTIES"));              
            
            ss.append(seperateLines + "---------------------------------------\nReport generation time:\n");
            long lastTime = System.currentTimeMillis();
            // The closing block repeats the start and end times with millisecond precision and
            // their difference, e.g. an end 2,250 ms after the start prints "Total - 2250ms".
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ss.append("Server:\r\n    Start time - " + dateFormat.format(pingServerStartTime));
            ss.append("\r\n    End time   - " + dateFormat.format(lastTime));
            ss.append("\r\n    Total      - " + (lastTime - pingServerStartTime) + "ms");
            
            // status becomes 1 only once the whole report is built; a failure throws before this
            // point, so no status is written.
            status = 1;  
        } catch (Exception e) {
            throw new InyoException(e);
        }
        
        try {
            out.writeShort(status); // send OK to client
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()),locale);
            ae.initCause(e);
            throw ae;
        }
        
        byte[] buf = null;
        try {
            buf = ss.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        // send the report
        InyoSocketUtil.sendChunkedPayLoad( out, buf, buf.length);  
        s_logger.log(Level.INFO, "AdminTool-'severStatus' action request was successfully executed");
    }


   /**
    * Formats a map as lines of "\r    key = value" in sorted key order; String sorting is
    * case-sensitive, so "PATH" comes before "java.home". An empty map gives an empty string.
    */
   private String getVars(Map<String,?> m) {
        List<String> keys = new ArrayList<String>(m.keySet());
        String res = "";
        Collections.sort(keys);
        for (String k : keys) { res += "\r    " + k + " = " + m.get(k); }
        return res;
    }

    /**
     * Replies with the default custom configuration text of the constructor named by the ctor.name
     * header: status 1, then the text as UTF-8.
     */
    private void handleConstructorConfig(Hashtable headers, DataOutputStream out) throws InyoException {

       String locale = (String)headers.get("locale");
       
       String constructorName = (String)headers.get("ctor.name");
        
        StringBuilder sb = new StringBuilder();
        // The first config whose name equals ctor.name wins; its entry under the default config
        // key is sent, or a single space when that entry is absent or the constructor list is
        // null.
        Collection<ConstructorsList.ConstructorConfig> constructorVec = ConstructorsRepository.getConstructorsConfiguratioList().getConstructorsConfigurations();             

        // buf is replaced by the encoded builder before sending, so a name that matches nothing
        // yields an empty payload rather than this space.
        byte []buf = new byte[] {' '}; //default value is a space
        if(constructorVec != null) {
            Iterator<ConstructorsList.ConstructorConfig> it = constructorVec.iterator();
            while(it.hasNext()) {
                ConstructorsList.ConstructorConfig config = it.next();
                if(config != null && constructorName.equals(config.getName())) {
                    String customConfig = config.getCustomConfigs().get("<default_ctor_config_name>");
					if (customConfig == null) {
						sb.append(" ");//default value is a space
					} else {
						sb.append(customConfig);
					}
					
                    break;
                }
            }
        } else {
        	sb.append(" ");//default value is a space
        }
        
        // The limit is 65535, the largest unsigned 16-bit value, checked against the text's
        // character count before the status is written, so an over-long config sends nothing and
        // raises G0384I.
        final int MAX_UNSIGNED_SHORT = (int) Math.pow(2, 16) - 1;
        if (sb.length() > MAX_UNSIGNED_SHORT) {
        	throw new InyoException(Level.SEVERE,new Message("G0384I.CONSTRUCTOR_CONFIGURATION_TOO_LONG"), locale);
        }
		
        // Always send the OK, so the client letting know.
        short status = 1;
        try {
            
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
        try {
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);       
    }
	
	/*
     * Return the constructors configurations(custom configs) as map.
     */
    private void handleConstructorConfigAsMap(Hashtable headers, DataOutputStream out) throws InyoException {
        String constructorName = (String)headers.get("ctor.name");
        Map<String, String> customConfigs = new HashMap<String, String>();
        Collection<ConstructorsList.ConstructorConfig> constructorVec = ConstructorsRepository.getConstructorsConfiguratioList().getConstructorsConfigurations();             

        if(constructorVec != null) {
            Iterator<ConstructorsList.ConstructorConfig> it = constructorVec.iterator();
            while(it.hasNext()) {
                ConstructorsList.ConstructorConfig config = it.next();
                if(config != null && constructorName.equals(config.getName())) {
                    customConfigs = config.getCustomConfigs();
                    break;
                }
            }
        } 
        // No match, a null list or an empty map all serialize a zero-length array; row order
        // follows the map's key iteration order.
        String [] [] customConfigsAsStringArray = new String[0][0];
        
        String [] keys = customConfigs.keySet().toArray(new String[0]);
        if(keys.length > 0 ) {
            customConfigsAsStringArray = new String[keys.length] [2];
            for(int i = 0; i < keys.length; i++) {
                customConfigsAsStringArray[i][0] = keys[i];
                customConfigsAsStringArray[i][1] = customConfigs.get(keys[i]);
            }
        }
        byte [] customConfigsAsByteArray = InyoUtil.serializeStringMultiArray(customConfigsAsStringArray);
        InyoSocketUtil.sendPayLoad( out, customConfigsAsByteArray, customConfigsAsByteArray.length); 
    }
	
    
    
    
	/**
	 * Replies with status 1 and the names of the non-null constructor configs, each followed by a
	 * space, e.g. "a b "; a null list gives a single space.
	 */
	private void handleConstructorsList(Hashtable headers, DataOutputStream out) throws InyoException {

	    String locale = (String)headers.get("locale");
	    
	    StringBuilder sb = new StringBuilder();
		Collection<ConstructorsList.ConstructorConfig> constructorVec = ConstructorsRepository.getConstructorsConfiguratioList().getConstructorsConfigurations();
		if(constructorVec == null) {
			sb.append( ' ');
		} else {
			Iterator<ConstructorsList.ConstructorConfig> it = constructorVec.iterator();
			while(it.hasNext()) {
				ConstructorsList.ConstructorConfig config = it.next();
				if(config != null) {
					sb.append(config.getName() + ' ');
				}
			}
		}
        byte []buf = null;
        try {
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Always send the OK, so the client letting know.
        short status = 1;
        try {
			
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);       
    }
	
	
	/**
	 * Replies with status 1 and the configured supported languages, re-joined with ";" after each
	 * entry and leaving out entries whose text contains "unknown" in any case; e.g.
	 * "en=English,xx=Unknown,fr=French" gives "en=English;fr=French;".
	 */
	private void handleSupportedLanguages(Hashtable headers, DataOutputStream out) throws InyoException {

        String locale = (String)headers.get("locale");
        
        StringBuilder sb = new StringBuilder();
        String[] supportedLanguages = null;
        try {
            supportedLanguages = CFG.System().getSupportedLanguages().split(",");
        } catch (com.ibm.ecmts.common.config.validation.ValidationException e) {
        }
        for (int i = 0; i < supportedLanguages.length; i++)
        {
        	if (!supportedLanguages[i].toLowerCase().contains("unknown"))
        		sb.append(supportedLanguages[i] + ";");
        }

        byte []buf = null;
        try {
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Always send the OK, so the client letting know.
        short status = 1;
        try {
            
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);       
    }
	
	
	/**
	 * Appends languageCode=language to the supportedLanguages system property when ",code=" is not
	 * already in it, e.g. "en=English,fr=French" with de and German becomes
	 * "en=English,fr=French,de=German". Read and write failures are swallowed, and the reply is
	 * DONE in either case.
	 */
	private void handleAddSupportedLanguage(Hashtable headers, DataOutputStream out) throws InyoException {

        String language = (String)headers.get("language");
        String languageCode = (String)headers.get("languageCode");
        
        String supportedLanguages = "";
        try {
            supportedLanguages = CFG.System().getSupportedLanguages();
        } catch (com.ibm.ecmts.common.config.validation.ValidationException e) {
        }
        //if the given language wasn't added yet
        if (!supportedLanguages.contains("," + languageCode + "="))
        {
        	supportedLanguages = supportedLanguages + "," + languageCode + "=" + language;
        	try
        	{
        		// The property is looked up by name and cast to SystemProperty so that setProperty
        		// stores the new full string.
        		Property sl = CFG.System().getPropertyByName("supportedLanguages", true);
        		CFG.System().setProperty((SystemProperty)sl,supportedLanguages);
        	}
        	catch (Exception e)
        	{
        	}
        }
        
        // Always send the OK, so the client letting know.
        InyoSocketUtil.sendResponse(out, getStatus());
    }
	
    /**
     * Plain success reply used by several handlers; it carries DONE and no error.
     */
    public StatusStructure getStatus() throws InyoException {
        InyoTracer.entering(s_className, "getStatus");
        
        return new StatusStructure(StatusStructure.StatusCode.DONE);
    }

	/*
	 * Return the server version to the client
	 */
    protected void handleServerVersion(Hashtable headers, DataOutputStream out) throws InyoException{
        String locale = (String)headers.get("locale");
        
        // The version string is sent as read, without the trimming or "-" splitting that
        // clientServerValidation applies.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(VersionUtils.getServerVersion());		   
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
		
        byte []buf = null;
        try {
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Always send the OK, so the client letting know.
        short status = 1;
        try {
            
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);       
    }
    
	/*
	 * Return pinging status
	 */
    private void handlePingServer(Hashtable headers, DataOutputStream out) throws InyoException {

        String locale = (String)headers.get("locale");
        
        StringBuilder sb = new StringBuilder();
        
		try {
			
			// Gathers the ping text: date, host name and address, config path, heap figures in
			// whole MB, the CPU benchmark, and input and output queue counters; any failure while
			// gathering is rethrown with the exception's own message.
			long time = System.currentTimeMillis();
			Date date = new Date(time);

			InetAddress localHost = InetAddress.getLocalHost();
		
			final long oneMB = 1024L * 1024L;
			long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
		
			sb.append("\nDate: ");sb.append(date);
			sb.append("\nHost Name: "); sb.append(localHost.getHostName());
			sb.append("\nHost Address: ");sb.append(localHost.getHostAddress());
			sb.append("\nConfiguration directory:");sb.append(CFG.System().getConfigPath());			
			sb.append("\nTotal memory (MB): "); sb.append(totalMemory/oneMB);
			sb.append("\nFree memory (MB): ");sb.append(freeMemory/oneMB);
			sb.append("\nUsed memory (MB): ");sb.append((totalMemory - freeMemory)/oneMB);
			// cpuUsage returns milliseconds, shown here as seconds, so 2350 ms prints 2.35. The
			// benchmark runs on the request thread, so the ping reply waits for it.
			sb.append("\nCPU Benchmark (seconds): "); sb.append(cpuUsage()/1000.0);
			
			// The input monitor reads the document queue and the output monitor the
			// prepared-document queue; the processed-document total is taken from the input
			// monitor.
			DocumentQueueMonitor inQmonitor = new DocumentQueueMonitor(GlobalSystem.getSingleInstance().getDocumentQueue());
			DocumentQueueMonitor outQmonitor = new DocumentQueueMonitor(GlobalSystem.getSingleInstance().getPreparedDocumentQueue());

			sb.append("\nNumber of processed documents: ");sb.append(inQmonitor.getTotalDocsProcessed());
			sb.append("\nInput queue - Number of documents: ");sb.append(inQmonitor.getNumbetOfDocumentsInQueue());
			sb.append("\nInput queue - Number of checked out docs: ");sb.append(inQmonitor.getNumberOfCheckedOutDocs());
			sb.append("\nInput queue - Memory size: ");sb.append(inQmonitor.getQueueMemorySize());
			sb.append("\nOutput queue - Number of documents: ");sb.append(outQmonitor.getNumbetOfDocumentsInQueue());
			sb.append("\nOutput queue - Number of checked out docs: ");sb.append(outQmonitor.getNumberOfCheckedOutDocs());
			sb.append("\nOutput queue - Memory size: ");sb.append(outQmonitor.getQueueMemorySize());
			
		} catch (Exception e) {
			InyoException ae = new InyoException(new Message(e.getMessage()), locale);
			ae.initCause(e);
			throw ae;
		}

        byte []buf = null;
        try {
            buf = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}

        // Always send the OK, so the client letting know.
        short status = 1;
        try {
			
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()), locale);
            ae.initCause(e);
            throw ae;
        }
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);       
    }

    
	/*
	 * Invokes a configuration method, by reflection, on the system or a collection configuration
	 */
	 private void handleConfig(Hashtable headers, DataOutputStream out, String locale)  throws InyoException {
         
         // Calls one method, chosen by the PARAM_CONFIG_CLASS and PARAM_CONFIG_METHOD headers, on
         // the system configuration or on a collection configuration, with arguments parsed from
         // PARAM_CONFIG_ARGS, then replies with status 1 and the result text as UTF-8.
         StringBuffer sb = new StringBuffer();
         byte[] buf = null;

         try {
        
             // The class header acts as a selector: it must load, and its name is compared with
             // CFGSystem and CFGCollection further down; any other class leaves the result text
             // empty.
             Class clazz = Class.forName(headers.get("PARAM_CONFIG_CLASS").toString());

             String method = headers.get("PARAM_CONFIG_METHOD").toString();

             Class[] classes = new Class[0];            
             Object[] objects = new Object[0];
          
             String args = headers.get("PARAM_CONFIG_ARGS").toString();
         
             // The request locale is handed to the configuration layer first, so its messages,
             // including P0054E below, use it.
             CFG.setLocale(locale);

             ArrayList params = new ArrayList();
             ArrayList paramTypes = new ArrayList();
             int tokensCounter = 0;
         
             // PARAM_CONFIG_ARGS holds whitespace-separated value/type pairs. Trace: "name
             // java.lang.String hello world java.lang.String" has 5 tokens; at the third token the
             // count exceeds 4, so tokens three and four join as "hello world" and the last token
             // is its type, giving two String arguments. Only the second value can hold spaces; an
             // odd count runs out of tokens and ends in D0113E.
             if (args != null && !args.equals("")){
                 StringTokenizer stringTokenizer = new StringTokenizer(args);
                 int numberOfTokens = stringTokenizer.countTokens();
                 int tokenCounter = 0;

				 while(stringTokenizer.hasMoreTokens()){
				 
				 String param = stringTokenizer.nextToken();
				 
				 // The third token may be a value containing spaces; join it up to the last (type) token
				 if (++tokenCounter == 3 && numberOfTokens > 4) {
					for (; tokenCounter < numberOfTokens - 1; tokenCounter++) {
						param += " " + stringTokenizer.nextToken();
					}
				 }
             
                 params.add(param);
                 
                 param = stringTokenizer.nextToken();
                 tokenCounter++;

                 paramTypes.add(param);                 
                 tokensCounter++;
             }
             
             // classes and objects are parallel arrays for getMethod and invoke; each slot starts
             // as the named type with the raw string and is then converted by type below.
             classes = new Class[tokensCounter];
             objects = new Object[tokensCounter];
         
             for(int i = 0 ; i < tokensCounter; i++){
                 classes[i] = Class.forName(paramTypes.get(i).toString()); 
                 objects[i] = params.get(i);
             
                 // Type matching uses indexOf, so a type string containing java.lang.Integer,
                 // Float, Long or Boolean selects valueOf parsing; an unparseable number throws
                 // and becomes D0113E.
                 if(paramTypes.get(i).toString().indexOf(Integer.class.getName()) >= 0){
                     objects[i] = Integer.valueOf(params.get(i).toString());
                    }
                 else if (paramTypes.get(i).toString().indexOf(Float.class.getName()) >=0){
                     objects[i] = Float.valueOf(params.get(i).toString());
                   }
                 else if (paramTypes.get(i).toString().indexOf(Long.class.getName()) >=0){
                     objects[i] = Long.valueOf(params.get(i).toString());
                   }                     
                 else if (paramTypes.get(i).toString().indexOf(Boolean.class.getName()) >=0){

                     // This is a workaround since the configuration interface
                     // is not using 'Boolean' but using 'boolean' for some of the methods the values.
                     if (method.equals("list") || method.equals("getMetadata") || method.equals("getValue")|| method.equals("getValueByName")|| method.equals("getPropertyByName")){
                         // For these method names the lookup uses primitive boolean, since
                         // getMethod matches parameter types exactly and would not find the method
                         // with Boolean.
                         classes[i]= boolean.class;
                     }
                     
                     objects[i]  =  Boolean.valueOf(params.get(i).toString());
                   }       
                 else if(paramTypes.get(i).toString().indexOf(SystemProperty.class.getName()) >= 0){
                     classes[i] = SystemProperty.class;
                     // Property arguments are declared with the interface type and built by
                     // PropertyFactory from the argument string.
                     objects[i]  = PropertyFactory.systemProperty(params.get(i).toString());
                 }
                 else if(paramTypes.get(i).toString().indexOf(CollectionProperty.class.getName()) >= 0){
                     classes[i] = CollectionProperty.class;
                     objects[i]  = PropertyFactory.collectionProperty(params.get(i).toString());
                 }
                 else if(paramTypes.get(i).toString().indexOf(SearchCriteria.class.getName()) >= 0){
                     // SearchCriteria is built from the string plus a flag that is true when the
                     // target class is CFGSystem.
                     objects[i]  = new SearchCriteria(params.get(i).toString(),
                                                      clazz.getName().equals(CFGSystem.class.getName()));
                 }
             }

             // For any method name ending in setProperty with at least two arguments, the second
             // parameter type becomes Object, so getMethod finds the signature whatever type
             // string was sent.
             if (method.endsWith("setProperty") && classes.length> 1){
                 // The second parameter of 'setProperty' is declared as Object,
                 // so it is passed to the method without any conversion.
                 classes[1] = 	java.lang.Object.class;                                 
             }
             
		 }
		 
         
         // System calls run on CFG.System(); for listProperties and list, the List result is
         // flattened to each element's text followed by ";", and other results are appended as
         // they are, a null result as "null".
         if(clazz.getName().equals(CFGSystem.class.getName())) {
             Object resp = CFG.System().getClass().getMethod(method, classes).invoke(CFG.System(), objects);
             
             if (resp instanceof List && method.equals("listProperties")){
                 for(int i = 0 ; i < ((List)resp).size(); i++){            
                        Property property = ((Property)((List)resp).get(i));
                      sb.append(property);
                      sb.append(";");                         
                     }
             }               
             else if (resp instanceof List && method.equals("list")){
                 for(int i = 0 ; i < ((List)resp).size(); i++){            
                     PropertyMetadata property = ((PropertyMetadata)((List)resp).get(i));
                     sb.append(property.toString());
                     sb.append(";");                         
                 }
             }
             else {
                 sb.append(resp);
             }
             
         } else if(clazz.getName().equals(CFGCollection.class.getName())) {
	        // A repository value without "/" or "\\" is taken as a collection name under the
	        // default data directory; otherwise it is used as the path to the collection
	        // directory.
	        String rep = headers.get("PARAM_CONFIG_REP").toString();
            AllCollectionProperties coll = null;
            if (rep != null){
                if (!rep.contains("/") && !rep.contains("\\")) {
                      coll = CFG.Collection(new File(CFG.System().getDefaultDataDirectory() + File.separator + rep));
                } else {
                      coll = CFG.Collection(new File(rep));                                                       
                }
            }

            Object resp = null;
                 // A NullPointerException from this lookup or call, such as from a null coll, is
                 // reported as P0054E at WARNING in the configuration locale.
                 try {
                     resp = coll.getClass().getMethod(method, classes ).invoke(coll, objects);
                 } catch (NullPointerException e){
                       // the collection configuration could not be accessed
                       throw new InyoException(Level.WARNING, new Message("P0054E.FAILED_TO_ACCESS_CONFIGURATION"),CFG.getLocale());
                }
 				if (resp instanceof List && method.equals("listProperties")){
                     for(int i = 0 ; i < ((List)resp).size(); i++){            
                            Property property = ((Property)((List)resp).get(i));
                          sb.append(property);
                          sb.append(";");                         
                     }
                 }               
                 else if (resp instanceof List && method.equals("list")){
                     for(int i = 0 ; i < ((List)resp).size(); i++){            
                         PropertyMetadata property = ((PropertyMetadata)((List)resp).get(i));
                         sb.append(property.toString());
                         sb.append(";");                         
                     }
                 }
                 else if (resp instanceof List && method.equals("getLanguages")){
                 	for(int i = 0 ; i < ((List)resp).size(); i++){
                 		String theLang = ((String)((List)resp).get(i));
                         sb.append(theLang);
                         if ((i+1) < ((List)resp).size())
                        	 sb.append(",");                 
                 	}
                 }
                 else {
                     sb.append(resp);
                 }
             }
             
          // Status 1 is written inside the try, so a failure before this point leaves the stream
          // untouched; the payload follows after the catch blocks.
          buf = sb.toString().getBytes("UTF-8");
          // Always send the OK, so the client letting know.
          short status = 1;
          out.writeShort(status);
          } catch (InyoException e){
               throw e;
         } catch (Exception e) {
             InyoException ae = new InyoException(Level.WARNING, new Message("D0113E.METHOD_NOT_SUPPORTED_VAL"), "en");
             
             // If the target exception exists, it is result of the invoke command
             // so finding the root of the exception and return it.
             Throwable root = null;
             // The cast succeeds only for the InvocationTargetException thrown by invoke, whose
             // target is the exception raised by the configuration method; for other exceptions
             // the ClassCastException is swallowed and the original exception becomes the cause.
             try {
                  root =((InvocationTargetException) e).getTargetException();             
              } catch  (Exception e1) {}
                         
              if(root != null) {
                  ae.initCause(root);
             } else {
                  ae.initCause(e);
             }
             throw ae;
         }
          
         InyoSocketUtil.sendPayLoad( out, buf, buf.length);              
     }


    /*This method measures the cpu speed by timing a fixed function
     */
    private long cpuUsage(){
		// Times one call of fib(44) in wall-clock milliseconds; the result is discarded, and the
		// work serves as a fixed load.
		long startTime = System.currentTimeMillis();
		int fiboniiNumber = 44;
		fib(fiboniiNumber);			
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
    }
	
    /**
     * Naive recursive Fibonacci with fib(1) = fib(2) = 1; fib(44) is 701,408,733, and the call
     * count is 2*fib(n)-1, about 1.4 billion calls.
     */
    private long fib(int n) {
		if(n <= 2) return 1;
			return fib(n-1) + fib(n-2);
	}
    


    //trace commands

	/*
	 *	Sets the NuvoLogging level.
	 */
    @SuppressWarnings("unchecked")
	private void handleConfigureTrace(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering();

        Logger.getLogger(s_inyoPackage);
        
        // Get the trace level and if it is not valid set the level to INFO.
        String trace = headers.get("trace");
        Level newLevel;
        // An unrecognised level name falls back to INFO instead of failing the request;
        // Level.parse also accepts numeric values such as "500".
        try {
            newLevel = Level.parse(trace.toUpperCase());
        } catch (IllegalArgumentException e) {
            newLevel = Level.INFO;
        }
        

        // The new level is applied to the package logger and written to the logging config file
        // together; when no config file is set or it cannot be read, neither happens, yet DONE is
        // still sent.
        final UTF8Properties props = getLoggingConfig();
        if (props != null) {
        	setLoggingLevel(props, s_inyoPackage, newLevel);
        	saveLoggingConfig(props);
        }
        
        InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.DONE));
        InyoTracer.exiting();
    }
    
    /*
     * Sets the Nuvo/InyoLogging level
     */
    @SuppressWarnings("unchecked")
    private void handleSetTraceFlags(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
        // The trace header is a comma list of logger-name, level pairs, e.g.
        // "com.a,FINE,com.b.level,bogus" sets com.a to FINE and com.b to INFO with a trace note.
        // Names may carry the ".level" suffix, and the value "off" in any case skips all changes.
        InyoTracer.entering(s_className, "handleSetTraceFlags");

        String trace = headers.get("trace");
        // Changes go to the live loggers and to the in-memory props, which are not saved here;
        // without a readable logging config file, no level is changed at all.
        UTF8Properties props = getLoggingConfig();
        if (props != null && !trace.equalsIgnoreCase("off")) {            
                // The trace flags come as logger name, level pairs
                String[] traceFlags = trace.split(",");
                for (int i = 0; i < traceFlags.length; i+=2) {
                    Level newLevel = Level.INFO;
                    try {
                        newLevel = Level.parse(traceFlags[i+1].toUpperCase());
                    } catch (IllegalArgumentException e) {
                        InyoTracer.trace("Trace level: '" + traceFlags[i+1] +
                                         "' not recognized, setting '" + traceFlags[i] + "' to INFO.");
                    }
                    setLoggingLevel(props, traceFlags[i], newLevel);
                }
        }

        
        InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.DONE));
        InyoTracer.exiting(s_className, "handleSetTraceFlags");
    }
	
    /*
	 * Gets the configuration of the logging.properties file, if one is set
	 */
    private UTF8Properties getLoggingConfig() {
        // The file is the one named by the standard java.util.logging.config.file property, loaded
        // with readAnnotated. A read failure is logged as a WARNING with D0047E and null is
        // returned, which callers treat as having no config.
        final String loggingConfigFileName = System.getProperty("java.util.logging.config.file");

        if (loggingConfigFileName != null && loggingConfigFileName.length() > 0) {	
            try {
                final UTF8Properties props = new UTF8Properties();
                props.readAnnotated(loggingConfigFileName);	
                return props;
            } catch (final IOException ie) {
                final Message msg = new Message("D0047E.RUNTIME_EXCEPTION");
                msg.addArgument(ie.getMessage());
                final ExtendedException ee = new ExtendedException(msg, ie);
                s_logger.log(Level.WARNING, ee.getFormattedText(true));
            }
        }
	    
	    return null;
	}
	
    /*
	 * Saves the configuration to the logging.properties file.
	 */
    private void saveLoggingConfig(UTF8Properties props) {
        String loggingConfigFileName = System.getProperty("java.util.logging.config.file");

        if (loggingConfigFileName != null && loggingConfigFileName.length() > 0) {
            try {
                // Writes back to the same file getLoggingConfig read; a write failure is logged as
                // a WARNING and otherwise ignored, so logger levels already changed in memory stay
                // changed.
                props.writeAnnotated(loggingConfigFileName);
            } catch (IOException ie) {
                final Message msg = new Message("D0047E.RUNTIME_EXCEPTION");
                msg.addArgument(ie.getMessage());
                final ExtendedException ee = new ExtendedException(msg, ie);
                s_logger.log(Level.WARNING, ee.getFormattedText(true));
            }
        }
    }
    
    private void turnOffLogging(UTF8Properties props) {
        Object[] testObj = props.getAnnotatedArray().toArray();
        
        for (Object prop : testObj) {
            UTF8Properties.UTF8Property utf8Prop = (UTF8Properties.UTF8Property) prop;
            if (utf8Prop.key != null && utf8Prop.key.endsWith(".level")) {
                setLoggingLevel(props, utf8Prop.key, Level.OFF);
            }
        }
    }

    /**
     * Accepts either a logger name or its properties key: "com.a.level" sets logger com.a and
     * keeps the key, while "com.a" sets logger com.a and writes the key "com.a.level". The stored
     * value is the level name, e.g. "FINE".
     */
    private void setLoggingLevel(UTF8Properties props, String traceFlag, Level level) {
        if (traceFlag.endsWith(".level")) {
            Logger.getLogger(traceFlag.substring(0,traceFlag.lastIndexOf('.'))).setLevel(level);
        } else {
            Logger.getLogger(traceFlag).setLevel(level);
            traceFlag += ".level";
        }
        props.setValue(traceFlag, level.getName());
    }

    /*
     * Logs user trace message.
     */
    private void handleLogMessage(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering();
        
        String level = headers.get("trace");
        String message = headers.get("message");
        
        // Check missing arguments.
        if (level == null || level.length() == 0) {
            throw new InyoException(new Message("G0008E.MISSING_ARGUMENT", "level"));
        } else if (message == null) {
            throw new InyoException(new Message("G0008E.MISSING_ARGUMENT", "message"));
        }
        
        // The level comes from the trace header; a null or empty level is G0008E, a null message
        // is G0008E, and an empty message is allowed. An unparseable level is G0009E rather than
        // defaulting as in the trace handlers, and the message appears only if this class's logger
        // passes that level.
        Level logLevel;
        try {
            logLevel = Level.parse(level.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InyoException(new Message("G0009E.ARGUMENT_INVALID_VALUE", "level", level));
        }

        s_logger.log(logLevel, message);

        InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.DONE));
        InyoTracer.exiting();
    }
    
    /*
     * Returns the status of trace.
     */
    private void handlePrintTrace(DataOutputStream out) throws InyoException {
        InyoTracer.entering(s_className, "handlePrintTrace");
        
        Logger logger = Logger.getLogger(s_inyoPackage);
        
        // Trace is reported as on when the package logger passes FINEST, the finest standard
        // level; otherwise the reply is TRACEOFF.
        if (logger.isLoggable(Level.FINEST) || logger.isLoggable(Level.ALL)) {
            InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.TRACEON));
        } else {
            InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.TRACEOFF));
        }
        InyoTracer.exiting(s_className, "handlePrintTrace");
    }

    
    /**
     * Replies with status 1, then the name of the package logger's effective level: if it has
     * none, its parents are walked until one has a level, e.g. an unset package logger under a
     * root at INFO sends "INFO".
     */
    private void handleLogLevel(Hashtable headers, DataOutputStream out) throws InyoException {
        
        Logger logger = Logger.getLogger(s_inyoPackage);
        //       Always send the OK, so the client letting know.
        String locale = (String)headers.get("locale");

       short status = 1;
       try {
           
           out.writeShort(status);
       } catch (IOException e) {
           InyoException ae = new InyoException(new Message(e.getMessage()), locale);
           ae.initCause(e);
           throw ae;
       }
            
       Level level = logger.getLevel();
       for (Logger parent = logger.getParent(); level == null && parent != null; parent = parent.getParent()) {
           level = parent.getLevel();
       }
       byte []buf = null;
       try {
           buf = level.getName().getBytes("UTF-8");
       } catch (UnsupportedEncodingException e) {}

       InyoSocketUtil.sendPayLoad( out, buf, buf.length);
    }
    /*
     * Tab separated fields:
     * collection name, size, number of documents, creation date,
     * committed size, number of deleted documents and the errors, if any
     */
    private static void serializeCollectionStatus(StringBuffer sb, IndexStatistics statistics,
    		boolean hasCollectionId) {
        // Example line: "coll1\t1024\t15\t<ISO-8601 date>\t900\t2"; errors, when present, add a
        // seventh field. No newline is added here, because the caller adds one when listing
        // several collections.
        String delim = "\t";
        sb.append(statistics.getPrintableCollectionName());
        sb.append(delim);
        sb.append(String.valueOf(statistics.getSize()));
        sb.append(delim);
        sb.append(String.valueOf(statistics.getNumberOfDocuments()));
        sb.append(delim);
        sb.append(XMLLogRecordFormatter.getISO8601Date(statistics.getCreationDate()));
        sb.append(delim);
        sb.append(statistics.getCommittedSize());
        sb.append(delim);
        sb.append(statistics.getNumberOfDeletedDocuments());
        
        if (statistics.errorsExist()) {
            sb.append(delim);
            sb.append(statistics.getErrors());
        }
        
    }

    /**
     * Orders statistics by printable collection name using String.compareTo, which is
     * case-sensitive.
     */
    class IndexStatisticsComparer implements Comparator<IndexStatistics> {
        public int compare (IndexStatistics object1, IndexStatistics object2) {
            return object1.getPrintableCollectionName().compareTo(object2.getPrintableCollectionName());
        }
    }

	/*
	 * Returns the status of the requested collection, or of all the
	 * collections when no collection ID is given.
	 */
	private void handleGeneralCollectionStatus(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering();
        StringBuffer sb = new StringBuffer();
		
        String collectionsPath = headers.get("colConfDir");
        String collectionId = headers.get("index");
        String locale = headers.get("locale");
        // Empty strings count as absent for both index and colConfDir; a colConfDir that is given
        // must be an existing directory, or D0006E is thrown.
        boolean hasCollectionId = collectionId != null && collectionId.length() > 0;
        boolean hasCollectionsPath = collectionsPath != null && collectionsPath.length() > 0;
        if (hasCollectionsPath){
        	if (!new File(collectionsPath).isDirectory()) {
        		Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
        		msg.addArgument(collectionsPath);
        		InyoException ae = new InyoException(Level.SEVERE, msg);
        		throw ae;
        	}
        }

		// The indexer monitor supplies the statistics; without one the request fails with R0002E.
		IndexerMonitor mon = GlobalSystem.getSingleInstance().getIndexerMonitor();
		
		if (mon == null) {
			InyoException e = new InyoException(new Message("R0002E.ADMIN_ACTION_ERROR", "collectionStatus"));
            s_logger.severe(e.getFormattedText(true));
			throw e;
		}

		//Return only the status of that collection if the collection ID is set
		String collectionFolder = null; 
		ConfigurationManager configurationManager = null;
		// A bare collection id is resolved under colConfDir when given, otherwise under the
		// default data directory, and an id containing a separator is used as a path. Example: id
		// "c1" with colConfDir "/data" gives "/data/c1" before buildIdDirectoryName, and the
		// result must be a directory.
		if (hasCollectionId) { 
		    collectionFolder = collectionId;
			/* We convert the id given from coll path to id .
			 * The id can start with a path in the name when we are actually talking about the tar
			 */
			if (!collectionFolder.contains("/") && !collectionFolder.contains("\\")) {
				if (hasCollectionsPath ) {
				    collectionFolder = collectionsPath + File.separator + collectionId;
				} else {
				    // If the default data directory cannot be read, the bare id stays as the
				    // folder name.
				    try {
				        collectionFolder = CFG.System().getDefaultDataDirectory() + File.separator + collectionId;
				    } catch (com.ibm.ecmts.common.config.validation.ValidationException e) {}
				}
			}
			collectionFolder = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(collectionFolder);
			
			if (!new File(collectionFolder).isDirectory()) {
        		Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
        		msg.addArgument(collectionId);
        		InyoException ae = new InyoException(Level.SEVERE, msg, locale);
				throw ae;
			}
		} else {
			configurationManager = ConfigurationManager.getConfigurationManager();
			if (configurationManager == null ) {
				InyoException e = new InyoException(new Message("R0002E.ADMIN_ACTION_ERROR", "collectionStatus"), locale);
		        s_logger.severe(e.getFormattedText(true));
				throw e;
			}
		}

        List<IndexStatistics> statisticsList = new ArrayList();

        try {

			// Listing mode: every id found under colConfDir is queried, named "colConfDir/id" when
			// the path header is non-null. A collection whose status fails to load still gets an
			// entry, marked as existing and carrying the error text, so one bad collection does
			// not abort the list; the result is sorted by name.
			if (!hasCollectionId) {
				// Get the collection IDs under the collections path.
                Vector<String> collIds = configurationManager.getCollectionIds(collectionsPath);

			    Iterator<String> iter = collIds.iterator();
                String printableCollectionName;
                while (iter.hasNext()) {
                    collectionId = iter.next();
                    printableCollectionName = collectionId;
                    if (collectionsPath != null) {
                        printableCollectionName = collectionsPath + File.separator + collectionId;
                    }
                    try {
                        statisticsList.add(mon.getIndexStatistics(collectionId, collectionsPath, printableCollectionName));
                    } catch (ConfigurationRuntimeException ce) {
                        //in case of faild to load the collection status
                        IndexStatistics is = new IndexStatistics(printableCollectionName);
                        is.addErrorMessage(ce.getErrorMessage().getFormattedText());
                        is.setExists(true);
                        statisticsList.add(is);
                    }
                }
                Collections.sort(statisticsList, new IndexStatisticsComparer());
			}
			else
			{
                // Where the file separator is "\\", an id written with "/" is replaced by the
                // resolved folder for display; the statistics are read from the resolved folder
                // with no collections path.
                if (File.separator.equals("\\") && collectionId.contains("/")) {
                    collectionId = collectionFolder;
                }
                statisticsList.add(mon.getIndexStatistics(collectionFolder, null, collectionId));
			}

        } catch (com.thoughtworks.xstream.converters.ConversionException ce) {
			
			// An XStream ConversionException means the collection XML could not be read; the
			// message includes the exception's "path" context value.
			final InyoException e = new InyoException("failed to read xml , tar not regognized:"
					+ ce.get("path"));
            s_logger.severe(e.getFormattedText(true));
			e.setLocale(locale);
			throw e;
        } catch (ConfigurationRuntimeException ce) {
            final InyoException e = new InyoException(ce.getErrorMessage());
            s_logger.severe(e.getFormattedText(true));
            e.setLocale(locale);
            throw e;
        } catch (Exception ce) {
            final InyoException e = new InyoException(new Message("R0002E.ADMIN_ACTION_ERROR", "collectionStatus"), ce);
            s_logger.severe(e.getFormattedText(true));
            e.setLocale(locale);
            throw e;
        }

        // Listing mode ends each line with a newline; a single collection is sent as one line
        // without it.
        for (IndexStatistics statistics : statisticsList)
        {
            serializeCollectionStatus(sb, statistics, hasCollectionId);
            if (!hasCollectionId)
            {
                sb.append("\n");
            }
        }

        // convert string buffer to byte array
        byte []buf = null;
		try {
			buf = sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {}
			
		// Always send the OK, so the client letting know.
		
		try {
			
			// The status here is STATUS_OK from InyoConstants rather than a literal 1, and the
			// text goes out chunked, as in the server report.
			out.writeShort(InyoConstants.STATUS_OK);

		} catch (IOException e) {
			InyoException ex = new InyoException(new Message(e.getMessage()), e);
            ex.setLocale(locale);
			throw ex;
		}
		
		InyoSocketUtil.sendChunkedPayLoad( out, buf, buf.length);		
		
		InyoTracer.exiting();
	}
    
    private void handleColExists(Hashtable<String, String> headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering(s_className, "handleColExists");
        
        // Replies with a bare int, 1 if the collection exists and 0 if not, with no payload.
        boolean exists = checkCollectionExist(headers); 
        
        int status = 0;

        if (exists) status = 1; 
        
        InyoSocketUtil.sendResponse(status, out);
    }

    private  boolean checkCollectionExist (Hashtable<String, String> headers) {
        // The request's collection id is used both for ConfigurationManager's physical check and
        // as a directory path; existence also requires collection.xml or
        // collectionConfiguration.xml in that directory, and a relative id resolves against the
        // working directory.
        String collectionId = InyoUtil.getCollectionIdFromRequest(headers);
        
        boolean exists = ConfigurationManager.getConfigurationManager()
                                             .collectionPhysicalExists(collectionId);
        // need to check for two file types
        if (exists) {
            File collectionXML = new File(collectionId + File.separator + "collection.xml");
            File collectionConfig = new File(collectionId + File.separator + "collectionConfiguration.xml");
            if(!collectionXML.exists() && ! collectionConfig.exists()) {
                exists = false;
            }
        }
		return exists;
	}
    
    private void handleColExistsWithStatus(Hashtable<String, String> headers, DataOutputStream out) throws InyoException {
        InyoTracer.entering(s_className, "handleColExists");
        
        boolean exists = checkCollectionExist(headers);
        byte []buf = null;
        // Status 1 is sent whether or not the collection exists; the answer is the payload text
        // "true" or "false".
        short status = 1;
        
        // send OK to client
        try {
            out.writeShort(status);
        } catch (IOException e) {
            InyoException ae = new InyoException(new Message(e.getMessage()));
            ae.initCause(e);
            throw ae;
        }
        
        try {
            buf = ((Boolean)exists).toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        // send whether the collection exists
        InyoSocketUtil.sendPayLoad( out, buf, buf.length);
    }
    
	/*
	 * Returns the status of an operation on a defined collection
	 * to the client.
	 */
	private void handleCollectionStatus(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering(s_className, "handleCollectionStatus");
		
		// Requests without a ver header are rejected before any reply is written.
		checkProtocolCompatibility(headers);
		
		String opcode = headers.get("opcode");
		// Backup and restore run through their own handler, so their progress and any error come
		// from that handler's status, with the error relocalised to the request locale; other
		// opcodes get DONE.
		if (opcode.equals(InyoConstants.OP_BACKUP) || opcode.equals(InyoConstants.OP_RESTORE)) {
			InyoFactory adminFactory = InyoAdminFactory.getInstance();
			
			//Send back to the client the status of the action
			StatusStructure stats = adminFactory.getHandler(headers).getStatus();
			String locale = headers.get("locale");
			InyoException ex = null;
			ex = stats.getError();
			if (ex != null) {
				ex.setLocale(locale);
			}
			
			InyoSocketUtil.sendResponse(out, stats);
		}
		else {
			//Send back to the client the status of the action
			InyoSocketUtil.sendResponse(out, getStatus());
		}
		InyoTracer.exiting(s_className, "handleCollectionStatus");
	}

	/*
	 * Shuts down the server.
	 */
	private void handleShutdown(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering(s_className, "handleShutdown");

    	// Log it if the shutdown was caused by an OutOfMemoryError
    	if (headers.containsKey("-oom")) 
            s_logger.severe("JVM OutOfMemoryError was thrown by the server. The server will shutdown itself!");

        String locale = headers.get("locale");

    	// Shutdown the server using the GlobalSystem
    	try {
			// The shutdown call runs before the reply, so the client hears back only after it
			// returns; an interrupt instead logs D0053E and throws it without a reply.
			GlobalSystem.getSingleInstance().shutdown(true, true, null, Locale.getDefault(), true, true);
		} catch (InterruptedException e) {
			InyoException ex = new InyoException(new Message("D0053E.SHUTDOWN_FAILED"), locale);
			s_logger.logp(Level.SEVERE, s_className, "handleShutdown", ex.getFormattedText(true));
			ex.initCause(e);
			throw ex;
		}

		// Send back to the client the status of the action
		InyoSocketUtil.sendResponse(out);
		
		InyoTracer.exiting(s_className, "handleShutdown");
	}
	
	/*
	 * Handles an operation applied to the entire system
	 * 
	 * currently only supports 'getStatus'
	 */
	private void handleSystemStatus(Hashtable<String,String> headers, DataOutputStream out) throws InyoException {
		InyoTracer.entering(s_className, "");
		
		// Same version-header check as the collection status; the reply is DONE.
		checkProtocolCompatibility(headers);
		
		//Send back to the client the status of the action
		InyoSocketUtil.sendResponse(out, getStatus());
		
		InyoTracer.exiting(s_className, "");
	}
	

	/*
	 * Make sure the version is part of the header.
	 */
	private void checkProtocolCompatibility(Hashtable<String,String> headers) throws InyoException {
		
		// Check to see if the ver field is part of the headers.
		String ver = headers.get("ver");
		String locale = headers.get("locale");
		
		// Only the presence of ver is checked; its value is not compared.
		if (ver == null) {
				throw new InyoException(new Message("D0087E.INCOMPATIBLE_CLIENT_VERSION"), locale);
		}
	}

	/*
	 * Nothing to do for the monitor.
	 */
	public void shutdown(Hashtable headers, OutputStream out)throws InyoException {
	}

    private void handleHeapDump(DataOutputStream out) throws InyoException{
		InyoTracer.entering(s_className, "handleHeapDump");

    	try {
			// The heap dump is taken on the request thread before DONE is sent; a failure still
			// produces a reply, FAILED with the wrapped error, instead of throwing.
			JvmSupportManager.getJvmSupportInterface().takeHeapDump();
			InyoSocketUtil.sendResponse(out, new StatusStructure(StatusStructure.StatusCode.DONE));
			
    	} catch (Exception e) {
    		// a failure carries its error record, which the client reads after the status
    		StatusStructure stats = new StatusStructure(StatusStructure.StatusCode.FAILED);
    		stats.setError(new InyoException(e));
    		InyoSocketUtil.sendResponse(out, stats);
    	}

		InyoTracer.exiting(s_className, "handleHeapDump");    
    }

	/*
	 * Nothing to do for the monitor.
	 */
	public void shutdown() throws InyoException {		
	}


	/*
	 * Not used by the monitor.
	 */
	public void register(InyoHandler handler) {
	}

	/*
	 * Sets the debug flag.
	 */
	public void setDebugState(boolean val) { 
		debug=val;
	}   

	/*
	 * Sets the profile flag.
	 */
	public void setProfileState(boolean val) {
		InyoTracer.entering(s_className,"");    	
		profile=val;
    }

    /**
     * Returns true without any check, so callers polling it see the monitor as finished at once.
     */
    public boolean done() {
		InyoTracer.entering(s_className,"");
                
		return true;
	}

	/* 
	 * not used at this time
	 */
	public void setTimeOut(int timeinMillis) {
	}


    /**
     * Returns a line "\n <name> section took Nms", with N the ms since the previous mark, and then
     * moves the mark to now. Example: marks at 1000 and 1250 give 250ms. The very first call sets
     * the mark to now and so reports about 0ms.
     */
    private static String printSectionTime(String sectionName) {
        boolean printSectionTime = true; // flag to enable printing sections time
        if(!printSectionTime) return "";
        if(stepStartTime == 0) stepStartTime = System.currentTimeMillis();
        long tempTime = System.currentTimeMillis();
        String mem = "\n " + sectionName + " section took " + (tempTime - stepStartTime) + "ms";
        stepStartTime = tempTime;

        return mem;
    }

}
