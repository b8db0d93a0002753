/*
 * Routes each request, given as a parameter table, to the factory chosen by its "actionType" value
 * and returns the handler that factory produces. Before delegating, each request other than the
 * ping action must carry the configured API password, and its configuration and index paths must
 * be in the allowed list. The wrapper is a lazily created singleton whose constructor gets the
 * sub-factories and loads the authentication settings once. A request whose "action" is "shutdown"
 * sets a flag, and any later shutdown request is refused while that flag is set.
 */
package com.ibm.es.nuvo.inyo.common;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationDeserialisationException;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.configuration.SettingsConfigurationManager;
import com.ibm.es.nuvo.inyo.admin.InyoAdminFactory;
import com.ibm.es.nuvo.inyo.ingest.InyoDocIngestFactory;
import com.ibm.es.nuvo.inyo.monitor.InyoMonitorFactory;
import com.ibm.es.nuvo.inyo.search.InyoSearchFactory;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoFactory;
import com.ibm.es.nuvo.inyo.util.InyoHandler;
import com.ibm.es.nuvo.inyo.util.InyoTracer;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* This Factory class is responsible for management of other Factories of inyo API.
* It represents the high-level wrapper for all factories.
*
*/
public class InyoFactoryWrapper
    implements InyoConstants
{
	
	private static final String copyright =
		"Sample Vendor Confidential OCO Source Materials \u00a9 Copyright Sample Vendor Ltd. 2006, 2012.   " +
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
	private static final String s_className = InyoFactoryWrapper.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private InyoFactory ingestFactory = null;
	private InyoSearchFactory searchFactory = null;
	private InyoFactory adminFactory = null;
	private InyoFactory monitorFactory = null;
	private InyoFactory preparationFactory = null;
	private InyoFactory textExtractionFactory = null;
	
	/**
	 * Loaded once at construction; its API password is compared with each request's Authorization
	 * value.
	 */
	private AuthenticationData authData = null;
	
	private static InyoFactoryWrapper myInstance = null;
	
	/**
	 * Guarded by lockObj; nothing in this class clears it, so only the first shutdown request
	 * passes.
	 */
	private boolean shutdownOn = false;
	private Object lockObj = null;

	private InyoFactoryWrapper() {
		InyoTracer.entering(s_className, "InyoFactoryWrapper");

		ingestFactory = InyoDocIngestFactory.getInstance();
		// The search factory is a new instance per wrapper, while the ingest, admin and monitor
		// factories come from their own getInstance methods.
		searchFactory = new InyoSearchFactory();
		adminFactory = InyoAdminFactory.getInstance();
		monitorFactory = InyoMonitorFactory.getInstance();

        // get an API password
        SettingsConfigurationManager configMgr =
			SettingsConfigurationManager.getConfigurationManager();
		authData = (AuthenticationData) configMgr.getSettings(SettingsConfigurationManager.SettingsType.AuthenticationData);
		
		shutdownOn = false;
		lockObj = new Object();
		InyoTracer.exiting(s_className, "InyoFactoryWrapper");
	}

	public synchronized InyoHandler getHandler(Hashtable params) throws InyoException {
		InyoTracer.entering(s_className, "getHandler");

		InyoHandler handler = null;

		// get action type
		String actionType = (String) params.get("actionType");
		String locale = (String) params.get("locale");

		// Checked before authentication, so a request without an actionType fails with a
		// missing-argument error even when it has no password.
		if ( actionType == null ) {
			InyoException ae = new InyoException( new Message("G0008E.MISSING_ARGUMENT", "action"), locale );
			throw( ae );
		}
		
		String pass = (String) params.get("Authorization");
		
		String paramAction = (String) params.get("action");
		String colConfDir = (String) params.get("colConfDir");
		String indexName = (String) params.get("index");

		if ( paramAction == null ) {
			InyoException ae = new InyoException( new Message("G0008E.MISSING_ARGUMENT", "action"), locale );
			throw( ae );
		}

		// The ping action skips authentication and every path check, so it can be answered without
		// credentials.
		if ( !paramAction.equals( "getPingServer" )) {
			authenticate(pass, locale);
			if (!ConfigurationManager.isPathInWhitelist(colConfDir)) {
				throw new InyoException(new Message("G0368W.ILLEGAL_CONFIGURATION_PATH", colConfDir), locale);
			}

			if (indexName != null) {
				// The index name is first turned into its directory path, so the whitelist check
				// below tests that directory; the collection settings read from it give a text
				// data path that must also be in the allowed list.
				indexName = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(indexName);
				CollectionOnly collectionOnly;
				try {
					collectionOnly = CFG.CollectionOnly(new File(indexName));
				} catch (ConfigurationDeserialisationException e) {
					// Only unrecognized-tag errors are rewrapped as severe InyoExceptions; other
					// deserialisation errors propagate unchanged.
					if (e.getErrorMsg().getKey().contains("CONFIG_UNRECOGNIZED_TAG_ERROR")) {
						throw new InyoException(Level.SEVERE, e.getErrorMsg(), e.getCause());
					} else {
						throw e;
					}
				}
				if (!ConfigurationManager.isPathInWhitelist(indexName)) {
					throw new InyoException(new Message("G0368W.ILLEGAL_CONFIGURATION_PATH", indexName), locale);
				}

				if (collectionOnly != null && !ConfigurationManager.isPathInWhitelist(collectionOnly.getTextDataPath())) {
					throw new InyoException(new Message("G0368W.ILLEGAL_PHYSICAL_PATH", collectionOnly.getTextDataPath()), locale);
				}
			}
		}

        String action = (String)params.get("action");
        
		// delegate operation to appropriate factory
		if (actionType.equals( "update" )) {
			handler = ingestFactory.getHandler (params);
		}
		else if (actionType.equals( "select" )) {
			handler = searchFactory.getHandler(params);
		}
		else if (actionType.equals( "admin" )) {
			handler = adminFactory.getHandler(params);
		}
		else if (actionType.equals( "monitor" )) {
			handler = monitorFactory.getHandler(params);
		}
		else if (actionType.equals( "prepare" )) {
			handler = preparationFactory.getHandler(params);
		}
		else if (actionType.equals( "extract" )) {
			handler = textExtractionFactory.getHandler (params);
		}
		else {
			s_logger.log(Level.SEVERE, "actionType: " + actionType);
			InyoException ae = new InyoException( new Message("D0027E.UNSUPORTED_ACTION", actionType), locale);
			throw(ae);
		}

		// The shutdown flag is checked after the handler is obtained, so a second shutdown request
		// still creates or looks up a handler before it is rejected.
		if(action!=null && action.equals("shutdown")){
			checkAndSetShutdown(locale);
		}

		InyoTracer.exiting(s_className, "getHandler");
		return handler;
	}

	public synchronized void removeHandler(Hashtable params) throws InyoException {
		InyoTracer.entering(s_className, "removeHandler");

		String actionType = (String) params.get("actionType");
		String locale = (String) params.get("locale");

		// Handles the same action types as getHandler except "extract", which falls through to the
		// unsupported-action error.
		if (actionType.equals( "update" )) {
			ingestFactory.removeHandler(params);
		}
		else if (actionType.equals( "select" )) {
			searchFactory.removeHandler (params);
		}
		else if (actionType.equals( "admin" )) {
			adminFactory.removeHandler(params);
		}
		else if (actionType.equals( "monitor" )) {
			monitorFactory.removeHandler(params);
		}
		else if (actionType.equals( "prepare" )) {
			preparationFactory.removeHandler(params);
		}
		else {
			s_logger.log(Level.SEVERE, "actionType: " + actionType);
			InyoException ae = new InyoException( new Message("D0027E.UNSUPORTED_ACTION", "actionType"), locale );
			throw(ae);
		}

		InyoTracer.exiting(s_className, "removeHandler");
	}
	
	public synchronized void shutdown() throws InyoException {
		
	}
	
	private void checkAndSetShutdown(String locale) throws InyoException {
		// The check and the set of shutdownOn happen under lockObj, so they cannot interleave;
		// calls from getHandler already hold the wrapper's monitor as well.
		synchronized(lockObj){
			InyoTracer.entering(s_className, "checkAndSetShutdown");
			
			if(shutdownOn==true){
				throw new InyoException(new Message("D0052W.SHUTDOWN_PENDING"), locale);
			}
			shutdownOn = true;
		}
		InyoTracer.exiting(s_className, "checkAndSetShutdown");
	}

	/** Check if the authentication token is valid.
	 */
	private void authenticate(String pass, String locale) throws InyoException {

		InyoTracer.entering(s_className, "authenticate");

		boolean val = false;
		try {
			// A null password fails without reading the settings; an error while reading the
			// stored password is logged and rethrown as an InyoException with the request's
			// locale.
			val = pass != null && pass.equals(authData.getApiPassword());
		} catch (ExtendedException e) {
			s_logger.log(Level.SEVERE, e.getFormattedText(true));
			InyoException ex = new InyoException(e);
			ex.setLocale(locale);
			throw ex;
		}
		if ( !val ) {
			throw new InyoException(Level.WARNING, new Message("D0040E.INVALID_AUTH_TOKEN"), locale);
		}

		InyoTracer.exiting(s_className, "authenticate");

	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized InyoFactoryWrapper getInstance() {
		InyoTracer.entering(s_className, "getInstance");

		if (myInstance != null) {
			return myInstance;
		}

		myInstance = new InyoFactoryWrapper();
		return myInstance;
	}
	
	public static void main(String[] args){
		// Intentionally left blank.
	}

}
