package com.ibm.es.nuvo.configuration;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements functionality common to directory stores
 */
public abstract class DirectoryBasedConfigurationManager extends
		BaseConfigurationManager {

	private static final String copyright = "IBM Confidential OCO Source Materials \u00a9 Copyright IBM Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	//static definitions for logging
	private static Set<String> failedCanonicalPathCollections  = Collections
			.synchronizedSet(new HashSet<String>());	// trace of which collection canonical path generation failed on
	private static String s_className = DirectoryBasedConfigurationManager.class
			.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	/**
	 * Checks if the specified directory is valid
	 * @param file
	 * @return
	 */
	protected abstract boolean isDirectoryValid(File file);

	/**
	 * Build collection path with specified collection id and config path
	 * @param id -- collection id
	 * @param configPath fulll path where the CollectionDef config file will be put
	 * @return
	 */
	protected String buildIdDirectoryName(String id, String configPath) {
		// The id is not used; the result is the config path ending in a separator, for example
		// "/cfg" becomes "/cfg/".
		String pathName = configPath;
		if (!pathName.endsWith(File.separator)) {
			pathName += File.separator;
		}
		return pathName;
	}
	
	/**
	 * Build collection path with specified collection id, by looking for the
	 * data directory in config.xml
	 * 
	 * @param id
	 *            -- collection id
	 * @return
	 */
	public String buildIdDirectoryName(String id) {
		// directory name is same as collectionID
		String pathName = null;
		// An id that contains a path separator is treated as a path in its own right rather than a
		// name under the data directory.
		if (id.contains("\\")||id.contains("/"))
		{
			pathName = id;
		}
		else
		{
			try{
				// If the data directory cannot be read, pathName stays null and new File(null)
				// below throws a NullPointerException.
				pathName = CFG.System().getDefaultDataDirectory() + File.separator + id;
			}catch(ValidationException e){}
		}
		
		try
		{
			pathName= new File(pathName).getCanonicalPath();
		}
		catch(IOException e)
		{
			// When canonicalisation fails, the absolute path is used as a fallback, so callers
			// still get a usable path.
			pathName= new File(pathName).getAbsolutePath();
			if(!failedCanonicalPathCollections.contains(pathName))
			{ 										// dont keep issuing warning for a collection whose
													// canonical path generation failed.
				failedCanonicalPathCollections.add(pathName); 
        Message msg = new Message("G0020E.EXTERNAL_ERROR_MESSAGE", "Failed getting Canonical path for collection id "+ pathName + "  Error " +e);
        ExtendedException ee = new ExtendedException(msg, e);
        s_logger.log(Level.WARNING, ee.getFormattedText(true));				
			}
		}
		return pathName;
	}
	
	/**
	 * Get collection configuration ids from registered directories. If
	 * root is null, use the data directory in config.xml. 
	 * 
	 * @return
	 */
	protected Vector<String> getIds(String root) {
		Vector<String> idList = new Vector<String>();

		// Without a root, the default data directory is scanned and an empty name is used if it
		// cannot be read. Duplicate ids are skipped only on this branch.
		if (root == null) {
			String pathName = "";
			try{
				pathName = CFG.System().getDefaultDataDirectory();
			}catch(ValidationException e){}
			
			File file = new File(pathName);
			// listFiles returns null for a missing or unreadable directory, which results in an
			// empty list.
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (isDirectoryValid(files[i])) {
						String dirId = generateIdFromFile(files[i]);
						if (!idList.contains(dirId)){
							String fullIdName = null;
							try{
								// The canonical path is worked out only so that failures get
								// logged; the plain directory id is what gets added.
								fullIdName = new File(pathName + File.separator +dirId).getCanonicalPath();
							} catch(IOException e) {
								fullIdName = new File(pathName + File.separator +dirId).getAbsolutePath();
								if(!failedCanonicalPathCollections.contains(fullIdName)){ 										// dont keep issuing warning for a collection whose
									failedCanonicalPathCollections.add(fullIdName); 
					        Message msg = new Message("G0020E.EXTERNAL_ERROR_MESSAGE", "Failed getting Canonical path for collection id "+ fullIdName + "  Error " +e);
					        ExtendedException ee = new ExtendedException(msg, e);
					        s_logger.log(Level.WARNING, ee.getFormattedText(true));				
								}		
							}
							idList.add(dirId);
						}
					}
				}
			}
		} else {
			File file = new File(root);
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (isDirectoryValid(files[i])) {
						String dirId = generateIdFromFile(files[i]);
						idList.add(dirId);
					}
				}
			}
		}
		return idList;
	}
	

	/**
	 * Check if the collection id already exists in the configuration cache
	 * 
	 * @param id
	 * @return
	 */
	protected boolean idExists(String id) {
		boolean found = false;
		
		try {
			// A lookup can trigger the cache loader; a CacheException counts as "not found".
			Object obj = configurationCache.get(id);
			found = obj != null;
		} catch (CacheException e) {
		}
		
		return found;
	}
	
	/**
	 * Remove collection -- delete the configuration directory and remove the
	 * id from the cache
	 * 
	 * @param id
	 * @return list of files that could not be removed
	 */
	protected Vector<String> removeIdDirectory(String id) {
		// Remove configuration properties file and directory
		String pathName = buildIdDirectoryName(id);
		File configurationDirectory = new File(pathName);

		// Files are deleted before the cache entry is destroyed and listeners are notified, and
		// this happens even when some files could not be deleted.
		Vector<String> filesCouldNotDelete = FileUtils.removeDirectory(configurationDirectory);
		
		// clean up the collection Id from cache.
		try {
			configurationCache.destroy(id);
		} catch (CacheException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("G0002I.TRACE_MESSAGE", "Error removing object from cache for id "+id +"  Error " + e);
				ExtendedException ee = new ExtendedException(msg,e);
				s_logger.log(Level.FINE,ee.getFormattedText(true));
			}
		}
		
		// fire event to remove this directory
		firePropertyChangeEvent(ConfigurationObjectRemoved, null, id);
		
		return filesCouldNotDelete;
	}	

	/**
	 * Generate collection directory, if it does not exist
	 * @param id
	 * @param configPath specified by customer
	 * @throws ConfigurationManagerException
	 */
	protected void createConfigDirctory(String id, String configPath) throws ConfigurationManagerException {
		// A null message means the id is a valid directory name.
		Message msg = FileUtils.isValidDirectoryName(id, false);
		if (msg == null) {
			String pathName = buildIdDirectoryName(id, configPath);
			File configDirectory = new File(pathName);
			if (!configDirectory.exists()) {
				File container = configDirectory.getParentFile();
				// A directory with no parent cannot be created; a missing parent is created first.
				if (container==null || !container.exists())
				{
					if (container==null)
					{
						Message errorMsg = new Message(
								"G0040E.CONFIG_DIRECTORY_DOES_NOT_EXIST", pathName);
						throw new ConfigurationManagerException(errorMsg);						
					}
					else
					{//create /data dir if it does not exist, but it may failed
						if (!container.mkdirs()) {
							Message errorMsg = new Message(
									"G0340E.DIRECTORY_CREATE_FAILED_ACCESS_DENIED", container.getAbsoluteFile());
							throw new ConfigurationManagerException(errorMsg);						
						}
					}
				}
				// listFiles returning null means the container cannot be listed, which is treated
				// as access denied.
				if (container.listFiles()==null)
				{
					Message errorMsg = new Message(
							"G0340E.DIRECTORY_CREATE_FAILED_ACCESS_DENIED", container.getAbsoluteFile());
					throw new ConfigurationManagerException(errorMsg);						
				}
				// A temporary file is created and deleted as a check that the container is
				// writable. A false return from createNewFile (the file already exists) is not
				// treated as an error.
				File sample = new File(container,"empty.txt");
				try{
					sample.createNewFile();
					sample.delete();
				}catch (IOException e)
				{//if sample file cannot be created, need to check more info to confirm if permission is denied
					Message errorMsg = new Message("G0340E.DIRECTORY_CREATE_FAILED_ACCESS_DENIED", container.getAbsoluteFile());
					throw new ConfigurationManagerException(errorMsg);
				}
				// mkdirs returns false if the directory cannot be made, which is reported as a
				// creation failure.
				boolean createOk = configDirectory.mkdirs();

				if (!createOk) {
					// failed to create the directory reported error
					Message errorMsg = new Message(
							"G0105E.DIRECTORY_CREATE_FAILED", pathName);
					throw new ConfigurationManagerException(errorMsg);
				}
			}
		} else {
			// invalid directory name, report error
			throw new ConfigurationManagerException(msg);
		}
	}
	
	/**
	 * Remove object for specified ID from configuration Cache
	 * @param objectId
	 */
	protected void removeObjectIdFromCache(String objectId) {
		try {
			configurationCache.destroy(objectId);
		} catch (CacheException e) {
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("G0002I.TRACE_MESSAGE", "Error removing object from cache for id "+objectId+"  Error " + e);
				ExtendedException ee = new ExtendedException(msg,e);
				s_logger.log(Level.FINE,ee.getFormattedText(true));
			}
		}
	}
	
	/**
	 * Notify that there has been a change in the respository, where a sub
	 * directory has been removed.
	 * 
	 * @param subDirectoryName
	 *            - name of the sub directory removed from the root.
	 */
	protected void notifyDirectoryDeleted(String subDirectoryName) {
		// remove object from Cache
		removeObjectIdFromCache(subDirectoryName);
	}
	
	/**
	 * Generate ID, which could be from file path or from deserialized content
	 * @param file
	 * @return
	 */
	protected String generateIdFromFile(File file) {
		// By default the id is the directory's own name without its parent path; subclasses may
		// take it from the content instead.
		return file.getName();
	}
}
