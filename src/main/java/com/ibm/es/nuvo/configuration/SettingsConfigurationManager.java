/*
 * Serves settings objects from a lazily created singleton, reading through the inherited
 * configuration cache and from files. Readers call getSettings. Writers must call
 * getSettingsForUpdate, which loads a fresh copy from disk and marks it, then pass that same
 * object to updateStateObject, which writes the file, unmarks it, replaces the cached entry and
 * fires a change event. File reads and writes share fileIOLock, and updates also hold the global
 * configuration lock around it.
 */
package com.ibm.es.nuvo.configuration;

import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.ReliableFileInputStream;
import com.ibm.es.nuvo.util.ReliableFileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SettingsConfigurationManager extends BaseConfigurationManager {

	private static String s_className = SettingsConfigurationManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	public static enum SettingsType {  	
		AuthenticationData  		
	};
	
	/**
	 * Created on the first call to getConfigurationManager and reused afterwards.
	 */
	private static SettingsConfigurationManager configManager = null;

	/**
	 * Shared by load and writeConfiguration so this instance never reads a settings file while it
	 * is rewriting it.
	 */
	private Object fileIOLock = new Object();
		
	public static SettingsConfigurationManager getConfigurationManager() {

		if (configManager == null) {
			
			configManager = new SettingsConfigurationManager();
			
		}
		
		return configManager;
		
	}
	
	private SettingsConfigurationManager() {
		// singleton, use getConfigurationManager()
	}
	
	public SettingsObject getSettings(SettingsType settingsType) {
		
		SettingsObject settingsObject = null;

		try {
			
			settingsObject = (SettingsObject) configurationCache.get(settingsType);

		}
		catch (CacheException e) {
			
			s_logger.log(Level.SEVERE, e.getFormattedText(true));
			// On a cache failure the caller gets a new default object rather than one read from
			// the file.
			settingsObject = loadDefaultStateObject(settingsType);
			
		}

		return settingsObject;
		
	}
	
	public SettingsObject getSettingsForUpdate(SettingsType settingsType) {
		
		SettingsObject stateObject = null;
		// Bypasses the cache and reads the file directly, so the caller edits a private copy
		// rather than the shared cached instance.
		stateObject = (SettingsObject) load(settingsType);
		markAsUpdateable(stateObject);
		return stateObject;
		
	}
		
	public void updateStateObject(SettingsType settingsType, SettingsObject stateObject) throws ConfigurationManagerException {
		
		// Only objects obtained from getSettingsForUpdate pass; any other instance raises an
		// unchecked exception before anything is written.
		if (isUpdateable(stateObject) == false) {
			String msg = "Error!!  Tried to update non updatable stateObject.  You need to get the crawlspace by getStateObjectForUpdate()!!!";
			throw new RuntimeException(msg);
		}
		
		synchronized (ConfigurationLock.getLockObj()) {

			try {
				
				// The file is written first, so if writing throws, the cache keeps the old object
				// and this object stays marked as updateable.
				writeConfiguration(stateObject);
				removeFromUpdateableList(stateObject);
	
				// Now push down into the cache
				configurationCache.replace(settingsType, stateObject, false);
	
				firePropertyChangeEvent("ConfigurationObjectUpdated", null, settingsType);
			} catch (Exception e) {
				Message msg = new Message("G0068E.SETTINGS_UPDATE_ERROR", stateObject.getPersistantFileName());
				throw new ConfigurationManagerException(msg, e);
			}

		}
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.es.nuvo.cache.AbstractLoader#load(java.lang.Object)
	 */
	@Override
	public Object load(Object name) {

		SettingsType settingsType = (SettingsType) name;
		SettingsObject stateObject = createNewStateObject(settingsType);
		
		String fileName = stateObject.getPersistantFileName();

		synchronized (fileIOLock) {

			try {

				ReliableFileInputStream configFileStream = null;
				
				try {
	
					// A missing file raises FileNotFoundException, which replaces the object with
					// fresh defaults; other ExtendedException failures are logged and the partly
					// filled object is returned.
					configFileStream = new ReliableFileInputStream (fileName);
					stateObject.loadFrom(configFileStream);
					
				} catch (FileNotFoundException e) {
					
					stateObject = loadDefaultStateObject(settingsType);
					
				} finally {
					
					try {
						if (configFileStream != null) {
							configFileStream.close();
						}
					}
					catch (IOException e)
					{
						// no-op
					}
					
				}
			} 
			catch (ExtendedException e) {
	
				Message msg = new Message("G0067W.SETTINGS_LOAD_WARNING", fileName);
				s_logger.log(Level.WARNING, msg.getKey());
				s_logger.log(Level.SEVERE, e.getFormattedText(true));			
	
			}
			
		}
		

		return stateObject;
	}
	
	private SettingsObject createNewStateObject(SettingsType settingsType) {
		
		SettingsObject stateObject = null;
		
		if (settingsType == SettingsType.AuthenticationData) {
			stateObject = new AuthenticationData();
		}
		
		return stateObject;
		
	}

	private SettingsObject loadDefaultStateObject(SettingsType settingsType) {

		return createNewStateObject(settingsType);
	}

	private void writeConfiguration(SettingsObject settingsObject) throws IOException, ExtendedException {

		synchronized (fileIOLock) {

			String fileName = settingsObject.getPersistantFileName();
		    ReliableFileOutputStream os = null;
			try {
				os = new ReliableFileOutputStream(fileName);
				settingsObject.writeTo(os);
			}
			finally {
				if (os != null) {
					os.close();
				}
			}

			// restrict read permissions to the owner
			File file = new File(fileName);

			// Clearing read access for everyone and then granting it to the owner only leaves the
			// file readable by its owner alone; the boolean results are ignored.
			file.setReadable(false, false);	// everybody: no read
			file.setReadable(true, true);	// owner: read
			
		}
	}
}
