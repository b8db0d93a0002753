package com.ibm.es.nuvo.configuration;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.AllSystemProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CFGCollection;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.cache.CacheException;
import com.ibm.es.nuvo.cache.SearchableCache;
import com.ibm.es.nuvo.common.Constants;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.documentqueue.BaseDocument;
import com.ibm.es.nuvo.documentqueue.DocumentQueue;
import com.ibm.es.nuvo.documentqueue.QueuedDocument;
import com.ibm.es.nuvo.documentqueue.StreamedDocument;
import com.ibm.es.nuvo.indexer.Indexer;
import com.ibm.es.nuvo.indexer.IndexerLockedException;
import com.ibm.es.nuvo.indexer.IndexerMonitor;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.LockFileUpdater;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.search.SearchServiceImpl;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.util.CountingSemaphore;
import com.ibm.es.nuvo.util.FileUtils;
import com.ibm.es.nuvo.util.StringUtils;
import com.ibm.es.nuvo.util.UTF8Properties;
import com.ibm.es.nuvo.util.VersionUtils;
import com.ibm.es.nuvo.util.threadpool.TaskPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

public class ConfigurationManager extends DirectoryBasedConfigurationManager {

	private static String s_className = ConfigurationManager.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

	private final static String copyright = "Sample Vendor Confidential OCO Source Materials " //$NON-NLS-1$
			+ "© Copyright Sample Vendor 2006, 2012.   " //$NON-NLS-1$
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor."; //$NON-NLS-1$

	public static final String SynonymsSubDirectory = "synonyms";
	public static final String ResourceSubdirectory = "resource";
	public static final String UimaSubdirectory = "uima";
	private static final String StopwordsSubdirectory = "dictionaries";
	private static final String BinSubdirectory = "bin";
	public static final String TEMP = "temp";

	private static final String ShutdownFileName = "shutdown.txt";
	private static final String KeyFileName = "key.txt";
	private static final String BuildPropertiesFileName = "build_info.properties";

	public static final String TempSubDirectoryName = "cascades";

	public static final String LoggingPropertiesFileName = "ecmts_logging.properties";
	public static final String ConfigloggingPropertiesFileName = "ecmts_config_logging.properties";

	/**
	 * Ids of collections that are being deleted. An id is added when
	 * removeCollection starts marking the collection and is removed when the
	 * removal has finished, or when the removal failed and the collection can
	 * still be used.
	 */
	private static Set<String> markedForDeletion = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Contains the number of DeleteByQuery activities running for each
	 * collection  
	 */
	private static Map<String,Integer> numberOfDeleteByQueryRunning = new Hashtable<String, Integer>();

	/**
	 * Period of time (60 seconds) after which the system considers that a
	 * collection delete operation has timed out
	 */
	private static final long DELETE_COLECTION_TIMEOUT_MS = 60000;

	/* Global system path settings */

	/* Initial settings */
	// default value of a logPath is null until it is initialized
	private static String logPath = null;
	private static String configPath = null;
	private static String installPath;
	private static String tempDir;
	private static int securePort;
	private static String keyStoreName;
	private static String keyStorePwd;
	private static int port;

	private static boolean allPathsAccessAllowed = false;
	/**
	 * Base folders that collections may be placed in.
	 */
	private static String allowedPaths[];

	/*
	 * These parameters will not be printed by the printAllConfigParameters() method 
	 */
	private static final HashSet<String> hiddenParams = new HashSet<String>(
			Arrays.asList("parserConfig", "keyStorePassword"));

	public static void init()

	{
		// configPath doubles as the initialised flag. If the configuration getter throws before
		// configPath is set, every later call retries; if it throws after, the remaining fields
		// stay at their defaults for good.
		if (configPath != null) {
			return;
		}
		// Initialize static variables from the system configuration
		AllSystemProperties system = CFG.System();

		try {
			configPath = system.getConfigPath();
			installPath = system.getInstallPath();
			port = system.getPort();

			securePort = system.getSecurePort();
			keyStoreName = system.getKeyStoreName();
			keyStorePwd = system.getKeyStorePassword();

			String path = system.getCollectionBaseFolders();
			if (path != null) {
				// Base folders are separated by the platform path separator. Any '*' anywhere in
				// the value allows all paths.
				allowedPaths = path.split(java.io.File.pathSeparator);
				allPathsAccessAllowed = (path.indexOf('*') != -1);
			}
		} catch (ValidationException e) {
			// Don't die on error here
		}
	}
		
	/**
	 * Return the one and only instance of the configuration manager.
	 * 
	 * @return the configuration manager.
	 */
	public static ConfigurationManager getConfigurationManager() {
		return GlobalSystem.getSingleInstance().getConfigurationManager();
	}

	/**
	 * @return The name of the default collection.
	 */
	public static String getDefaultCollectionName() {
		return "Base";
	}

	// *************************************************************
	// Collection Operations Methods
	// *************************************************************

	/**
	 * @return the ids(Strings) of all the collections
	 */
	public Vector<String> getCollectionIds() {
		return getCollectionIds(null);
	}

	public Vector<String> getCollectionIds(String customizeCollectionPath) {
		return getIds(customizeCollectionPath);
	}

	/**
	 * @return the collection with this id
	 */
	public AllCollectionProperties getCollection(String collectionId)
			throws ConfigurationManagerException {
		return getCollection(collectionId, null);
	}

	public AllCollectionProperties getCollection(String collectionId,
			String customizeCollectionPath)
			throws ConfigurationManagerException {
		AllCollectionProperties collection = null;

		String collName = collectionId;
		// With a custom path the id is joined as-is; otherwise it is turned into a directory name
		// under the default location.
		if (customizeCollectionPath != null)
			collName = customizeCollectionPath + File.separator + collectionId;
		else
			collName = this.buildIdDirectoryName(collName);

		collection = CFG.Collection(new File(collName));

		return collection;
	}

	public CollectionOnly getCollectionOnly(String collectionId)
			throws ConfigurationManagerException {
		return getCollectionOnly(collectionId, null);
	}

	public CollectionOnly getCollectionOnly(String collectionId,
			String customizeCollectionPath)
			throws ConfigurationManagerException {
		CollectionOnly collection = null;

		String collName = collectionId;
		if (customizeCollectionPath != null)
			collName = customizeCollectionPath + File.separator + collectionId;
		else
			collName = this.buildIdDirectoryName(collName);

		collection = CFG.CollectionOnly(new File(collName));

		return collection;
	}

	/**
	 * Returns <code>true</code> if the specified Collection id exists;
	 * otherwise returns <code>false</code>.
	 * 
	 * @param collectionId
	 *            the Collection id
	 * @return <code>true</code> if the specified Collection id exists;
	 *         otherwise <code>false</code>
	 */
	public boolean collectionExists(String collectionId) {

		boolean exists = CFG.collectionLoaded(collectionId);
		// Falls back to the file system when the configuration is not loaded, so the id must be a
		// directory path here.
		if (!exists)
			exists = (new File(collectionId)).exists();

		return exists;
	}

	public boolean collectionPhysicalExists(String collectionId) {
		return (new File(collectionId)).exists();
	}

	public void createCollection(CollectionOnly config)
			throws ConfigurationObjectCreateException {
		String collectionId = getConfigurationManager().buildIdDirectoryName(
				config.getId());

		// Lock all configuration modification operations
		// so we would not try to create a collection with the same id.
		synchronized (ConfigurationLock.getLockObj()) {
			// Checked under the configuration lock so a create cannot race with the start of a
			// removal of the same id.
			if (isMarkedForDeletion(collectionId)) {
				Message msg = new Message(
						"D0010E.ACTION_FAILED_COLLECTION_BEING_DELETED",
						"createCollection", collectionId);
				ConfigurationObjectCreateException ae = new ConfigurationObjectCreateException(
						msg);
				s_logger.log(Level.SEVERE, ae.getFormattedText(true));
				throw ae;
			}

			// Only the physical directory is checked here, unlike collectionExists, which also
			// accepts a loaded configuration.
			if (collectionPhysicalExists(collectionId)) {
				Message msg = new Message(
						"G0038E.COLLECTION_ALREADY_EXISTS",
						collectionId);
				throw new ConfigurationObjectCreateException(msg);
			}

			// Any failure after this point removes the id directory again, so a half-created
			// collection does not block a retry with the same id.
			try {
				boolean createOk = false;
				File dataDir = new File(config.getDataPath());
				createOk = dataDir.mkdirs();
				if (!createOk) {
					Message msg = new Message(
							"G0149E.COULD_NOT_CREATE_DIRECTORY", dataDir
									.getAbsolutePath());
					throw new ConfigurationObjectCreateException(msg);
				}

				String[] subCollectionDirectories = config
						.getSubCollectionDirectories();
				for (int i = 0; i < subCollectionDirectories.length; ++i) {
					File indexDirectory = new File(dataDir,
							subCollectionDirectories[i]);
					if (!indexDirectory.exists()) {

						createOk = indexDirectory.mkdirs();
						if (!createOk) {
							Message msg = new Message(
									"G0149E.COULD_NOT_CREATE_DIRECTORY",
									indexDirectory.getAbsolutePath());
							throw new ConfigurationObjectCreateException(msg);
						}
					}
				}
				
				// create the Index files
				createIndexFiles(config);
				writeCollectionConfiguration(config);

				IndexerMonitor mon = GlobalSystem.getSingleInstance()
						.getIndexerMonitor();
				mon.updateIndexExistStatus(config.getId());
			} catch (ConfigurationObjectCreateException e) {
				// had a problem, lets clean up after ourselves.
				removeIdDirectory(collectionId);
				throw e;
			} catch (Exception e) {
				// had a problem, lets clean up after ourselves.
				removeIdDirectory(collectionId);

				Message msg = new Message("G0036E.COLLECTION_CREATE_ERROR",
						collectionId);
				throw new ConfigurationObjectCreateException(msg, e);
			}
		}
	}

	public void updateCollection(CollectionOnly collection)
			throws ConfigurationManagerException,
			ConfigurationObjectNotExistsException {
		UpdateCollectionRequest updateRequest = new UpdateCollectionRequest(
				collection);
		updateCollection(collection.getId(), updateRequest);
	}

	public void updateCollection(String collectionId,
			ConfigurationRequest request)
			throws ConfigurationManagerException,
			ConfigurationObjectNotExistsException {
		boolean checkForCollectionExist = true;
		try {
			// A request may return a follow-up request. Each step runs under the global
			// configuration lock, but the refresh of collection users runs outside it, so the lock
			// is not held while waiting on the refresh tasks.
			while (request != null) {
				ConfigurationRequest processedRequest = request;
				// Lock all configuration modification operations
				// so we would not try to update a collection while another task is modifying it.
				synchronized (ConfigurationLock.getLockObj()) {
					// Existence is checked only on the first step. Follow-up steps may
					// legitimately run after earlier steps changed the collection.
					if (checkForCollectionExist) {
						if (!collectionExists(collectionId)) {
							Message msg = new Message(
									"G0065E.COLLECTION_DOES_NOT_EXIST_ERROR",
									collectionId);
							throw new ConfigurationObjectNotExistsException(msg);
						}
						checkForCollectionExist = false;
					}
					request = request.process(collectionId, true);
				}
				// refresh any users of the collection.
				try {
					// Waits for both the search and the indexer refresh, including merges, before
					// the next step or the change event.
					refreshCollectionUsers(collectionId, true, true);
				} catch (ConfigurationManagerException e) {
					// errors from other kinds of requests are ignored here
					if (processedRequest instanceof UpdateCollectionRequest) {
						// we have too much of a problem, terminate all
						// processing.
						throw e;
					}
				}
			}
		} catch (ConfigurationObjectNotExistsException e) {
			throw e;
		} catch (ConfigurationManagerException e) {
			throw e;
		} catch (Exception e) {
			Message msg = new Message("G0063E.COLLECTION_UPDATE_ERROR",
					collectionId);
			throw new ConfigurationManagerException(msg, e);
		}

		// Fired only after every step and refresh has succeeded; any exception above skips the
		// event.
		firePropertyChangeEvent("ConfigurationObjectUpdated", null,
				collectionId);
	}

	public void updateLanguageSynonyms(String id, ConfigurationRequest request)
			throws ConfigurationManagerException,
			ConfigurationObjectNotExistsException {

		try {
			while (request != null) {
				// Lock all configuration modification operations
				// so we would not try to update a collection while another
				// task is modifying it.
				synchronized (ConfigurationLock.getLockObj()) {
					File languageSettingDirectory;
					languageSettingDirectory = new File(
							getSynonymsDictionaryPath() + File.separator + id);
					if (!languageSettingDirectory.exists())
						languageSettingDirectory.mkdirs();

					request = request.process(languageSettingDirectory
							.getAbsolutePath(), false);
				}
			}
		} catch (ConfigurationObjectNotExistsException e) {
			throw e;
		} catch (ConfigurationManagerException e) {
			throw e;
		} catch (Exception e) {
			Message msg = new Message("G0063E.COLLECTION_UPDATE_ERROR", id);
			throw new ConfigurationManagerException(msg, e);
		}

		// refresh any users of Synonyms
		// I.E. clear the entire Query Cache, since the cache will be out of
		// date, due to the change on the synonyms.
		GlobalSystem.getSingleInstance().getQueryManager().clearQueryCache();
		firePropertyChangeEvent("ConfigurationObjectUpdated", null, id);
	}

	public void removeCollection(String collectionId)
			throws ConfigurationObjectNotExistsException,
			ConfigurationManagerException {
		collectionId = buildIdDirectoryName(collectionId);
		if (!collectionExists(collectionId)) {
			Message msg = new Message("G0037W.REMOVE_COLLECTION_NOT_EXISTS",
					collectionId);
			throw new ConfigurationObjectNotExistsException(msg);
		}

		CollectionOnly collection = null;
		try {
			collection = getCollectionOnly(collectionId);
		} catch (Throwable t) {
			collection = null;
		}
		if (collection == null) {
			throw new ConfigurationManagerException(new Message(
					"P5001E.NO_COLLECTION_CONFIG", collectionId));
		}

		boolean makeCollectionActiveAgain = true;
		// Mark the collection we are about to delete.
		// see markedForDeletion Set's lifetime in its comment
		markedForDeletion.add(collectionId);

		String errComment = null;

		// ******************************************
		// MARK THE COLLECTION
		// ******************************************
		Message msg = new Message(
				"I0073E.TASK_ERROR_COLLECTION_IS_MARKED_FOR_DELETION",
				collectionId);
		// not a real task error - the task error is used here in
		// order to mark the collection for deletion.
		GlobalSystem.getSingleInstance().setTaskError(collectionId, msg, null);
		
		// waits for all in-memory docs to be indexed
		// while there's no guarantee that no more docs would be added to the queue at this point
		// it' as close as we can come to that without locking even more
		long timeout = System.currentTimeMillis() + DELETE_COLECTION_TIMEOUT_MS;
		// Polls every 2 s. An empty queue for the collection lets the loop end at once, while docs
		// still queued at the deadline only end it by timing out.
		while (System.currentTimeMillis() < timeout && GlobalSystem.getSingleInstance()
				.getDocumentQueue().getNumberOfDocsPerCollection(collectionId) > 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// who cares
			}
		}
		
		// waits for all Delete By Query activities on this collection
		// to finish
		while (System.currentTimeMillis() < timeout && getNumberOfDeleteByQueryRunning(collectionId) > 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// who cares
			}
		}
		
		if (System.currentTimeMillis() > timeout) {
			exitRemoveCollectionWithError("Operation timed-out (took over: " + 
					DELETE_COLECTION_TIMEOUT_MS + " ms)", collectionId, 
					makeCollectionActiveAgain);
		}
		
		// ******************************************
		// REFRESH THE COLLECTION USERS
		// ******************************************

		try {
			// Waits for the refresh but not for merges, so the indexer closes the collection
			// without waiting on pending merges.
			refreshCollectionUsers(collectionId, true, false);
		} catch (Exception e) {
			errComment = "Error while refreshing collection";
		}

		if (errComment != null) {
			exitRemoveCollectionWithError(errComment, collectionId,
					makeCollectionActiveAgain);
		}

		// ******************************************
		// TERMINATE ALL SEARCH ON THIS COLLECTION
		// ******************************************

		errComment = "Could not terminate search on collection";
		// if dropping this collection could not terminate searches on the
		// collection then throw exception
		if (SearchableCache.getInstance().isActive(collectionId)) {
			exitRemoveCollectionWithError(errComment, collectionId,
					makeCollectionActiveAgain);
		}

		// ******************************************
		// DELETE THE COLLECTION
		// ******************************************

		synchronized (ConfigurationLock.getLockObj()) {
			try {
				removeCollectionImpl(collection);
			} catch (Exception e) {
				// A locked index means nothing was deleted yet, so the collection is reactivated.
				if (e instanceof IndexerLockedException) {
					errComment = "Could not obtain index lock";
					exitRemoveCollectionWithError(errComment, collectionId,
							makeCollectionActiveAgain);
				} else {
					// makeCollectionActiveAgain = false because we already
					// deleted some collection files
					errComment = "Unable to delete collection's files";
					exitRemoveCollectionWithError(errComment, collectionId,
							!makeCollectionActiveAgain);
				}
			}
		}

		// remove the Collection id from the Set of Collections that are
		// marked for deletion
		// see "markedForDeletion" Set's comment
		markedForDeletion.remove(collectionId);
	}

	/**
	 * Build an error message and throw a ConfigurationManagerException (after
	 * logging the error to a file)
	 * 
	 * @param errorMsg
	 *            the error message
	 * @param collectionId
	 *            the ID of the collection that we could not delete
	 * @param makeCollectionActiveAgain
	 *            flag used to determine if this collection should be active
	 *            again after failing to delete it
	 * @throws ConfigurationManagerException
	 *             the exception thrown with this error message
	 */
	private void exitRemoveCollectionWithError(String errorMsg,
			String collectionId, boolean makeCollectionActiveAgain)
			throws ConfigurationManagerException {
		// collection activation is done by removing the collection id from
		// markedForDeletion Set. Not doing this forces everyone not use this
		// collection again
		if (makeCollectionActiveAgain)
			markedForDeletion.remove(collectionId);

		Message message = new Message("D0011E.DELETE_COLLECTION_FAILED",
				collectionId);
		message.addArgument(errorMsg);
		ConfigurationManagerException e = new ConfigurationManagerException(
				message);
		s_logger.log(Level.SEVERE, e.getFormattedText(true));
		throw e;
	}

	public void refreshCacheForCollection(String collectionId) {
		removeObjectIdFromCache(collectionId);
	}

	@Override
	public Object load(Object name) throws CacheException {
		return null;
	}

	// *************************************************************
	// Directory Related Methods
	// *************************************************************

	/**
	 * @return root directory for all UIMA services
	 */
	public static String getUimaDataPath() {
		return getResourcePath() + File.separator + UimaSubdirectory;
	}

	/**
	 * @return root directory for data files.
	 */
	public static String getResourcePath() {
		init();
		return installPath + File.separator + ResourceSubdirectory;
	}

	/**
	 * @return directory for launch scripts and binaries.
	 */
	public static String getBinPath() {
		init();
		return installPath + File.separator + BinSubdirectory;
	}

	/**
	 * @return root directory for the stopword dictionaries.
	 */
	public static String getStopwordDictionaryPath() {
		init();
		return configPath + File.separator + StopwordsSubdirectory;
	}

	/**
	 * @return root directory for the stanadard synonyms data files for each
	 *         language.
	 */
	public static String getSynonymsDictionaryPath() {
		init();
		return configPath + File.separator + SynonymsSubDirectory;
	}

	/**
	 * @return file name of the config file contains data regarding the build
	 */
	public static String getBuildPropertiesFileName() {
		init();
		return configPath + File.separator + BuildPropertiesFileName;
	}

	/**
	 * @return file name for shutdown file. This may not belong here
	 */
	public static String getShutdownFileName() {
		init();
		return configPath + File.separator + ShutdownFileName;
	}

	/**
	 * @return file name for key file. This may not belong here
	 */
	public static String getKeyPath() {
		init();
		return configPath + File.separator + KeyFileName;
	}

	/**
	 * @return root directory for temp files.
	 */
	public static String getTempDir() {
		String directory = tempDir;
		// Falls back to the JVM temp directory until startup validation has set tempDir.
		if (directory == null || directory.equals("")) {
			directory = System.getProperty("java.io.tmpdir");
		}
		return directory;
	}

	/*
	 * Validates whether the path is in the configured base folders
	 * 
	 * @param path the path to validate
	 * 
	 * @return true if the path is valid, false otherwise
	 */
	public static boolean isPathInWhitelist(String path)
	{
		// A '*' among the configured base folders short-circuits all checks.
		if (ConfigurationManager.allPathsAccessAllowed)
			return true;
		
		if (path == null || path.length()==0)
			return true;
		
		try {
			String defaultDataDirectory = CFG.System().getDefaultDataDirectory();
			// On Windows both sides are lower-cased, so the comparison ignores case there only.
			if (InyoUtil.isWindows())
				defaultDataDirectory = defaultDataDirectory.toLowerCase();
			if (startsWithPlatformDepended(path, defaultDataDirectory))
				return true;
		} catch (ValidationException e) {
			// Do nothing, it is not that important
		}
		
		if (ConfigurationManager.allowedPaths == null)
			return false;
		for (String whitePath : ConfigurationManager.allowedPaths) {
			if (InyoUtil.isWindows())
				whitePath = whitePath.toLowerCase();
			if (startsWithPlatformDepended(path, whitePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether first String starts with second String. On Windows the
	 * first String is lower-cased before checking, so the second String is
	 * expected in lower case.
	 * 
	 * @param first
	 *            String that is checked
	 * @param second
	 *            String that is searched
	 * @return TRUE if first starts with second String, FALSE otherwise
	 */
	private static boolean startsWithPlatformDepended(String first, String second) {
		if (InyoUtil.isWindows())
			first = first.toLowerCase();
    	// Appending a separator lets a folder match itself. For example, "/data/coll" becomes
    	// "/data/coll/" and matches the base "/data/coll/". The base gets the separator too, so
    	// sibling names that merely share its prefix do not match.
    	if (!first.endsWith(File.separator))
    		first = first + File.separator;
    	if (!second.endsWith(File.separator))
    		second = second + File.separator;
		if (first.startsWith(second))
			return true;
		return false;
	}

	/**
	 * Get the log path value from the logging properties file without applying getCanonicalPath to it
	 * 
	 * @param loggingConfigFileName
	 *            the properties file name
	 * @return the logPath
	 */
	public static String getRawLogPathFromLoggingProperties(String loggingConfigFileName) {
		// make sure the ecmts_logging.properties file exist first
		if (loggingConfigFileName != null && loggingConfigFileName.length() > 0) {
			UTF8Properties prop = new UTF8Properties();
			try {
				// read annotated allows us to read the @var string value from
				// the ecmts_logging.properties file
				// that represents the location of the logging.
				prop.readAnnotated(loggingConfigFileName);
				String path = prop.getProperty("java.util.logging.FileHandler.pattern");
				if (path != null && path.length() != 0) {
					// JUST A FOLDER - NO FILE TO CUT OFF
					if (!path.contains(File.separator) && !path.contains("/")) {
						return path;
					}
					
					
					//return path subtring to last file.separator
					int pathIndex;
					// On Windows a pattern written with '/' is cut at the last '/'. For example,
					// "C:/logs/app%u.log" yields "C:/logs".
					if (!"/".equals(File.separator) && path.contains("/")) 
						pathIndex = path.lastIndexOf("/");
					else 
						pathIndex = path.lastIndexOf(File.separator);
					return path.substring(0,pathIndex);
				}
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Get the log path value from the logging properties file 
	 * @param loggingConfigFileName
	 *            the properties file name
	 * @return the logPath
	 */
	public static String getLogPathFromLoggingProperties(String loggingConfigFileName) {
		String path = getRawLogPathFromLoggingProperties(loggingConfigFileName);
		if (path != null) {
			try {
				return (new File(path).getCanonicalPath());
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/*
	 * to read ecmts_logging.properties and provide the log level to logMessage
	 */
	public static String getLogLevel(String configPath) {
		java.util.Properties prop = new java.util.Properties();
		try {
			java.io.FileInputStream infile = new java.io.FileInputStream(configPath + File.separator
					+ LoggingPropertiesFileName);
			prop.load(infile);
			infile.close();
		} catch (FileNotFoundException e) {
			s_logger.severe(ExtendedException.getFormattedText(e));
			return Level.OFF.toString();
		} catch (java.io.IOException e) {
			s_logger.severe(ExtendedException.getFormattedText(e));
			return Level.OFF.toString();
		}

		return prop.getProperty("com.ibm.es.nuvo.level");
	}

	/***
	 * printAllConfigParameters iterates through system properties and outputs
	 * them along with runtime initiated variables that an admin would
	 * need to know.
	 */
	public static String printAllConfigParameters()
	throws Exception 
	{
		AllSystemProperties system = CFG.System();
		// we append this in this order for easier readability
		StringBuilder str = new StringBuilder();
		str.append("The configuration variables are:");
        str.append(getVersionDetails());
		str.append("\r\n    Operating system name = ").append(System.getProperty("os.name"));
		str.append("\r\n    Operating system architecture (JVM) = ").append(System.getProperty("os.arch"));
		str.append("\r\n    Operating system version = ").append(System.getProperty("os.version"));
		str.append("\r\n    Java version = ").append(InyoUtil.getJavaDetails());
		
		// this line is informational; if the local host can't be resolved
		// the machine specific identifier is shown instead.
		try{
			java.net.InetAddress ip =  InetAddress.getLocalHost();
			str.append("\r\n    Host name (canonical) = ").append(ip.getHostName())
				.append(" (").append(ip.getCanonicalHostName()).append(")");
			str.append("\r\n    Host address = ").append(ip.getHostAddress());
		}catch(Exception e){
		    str.append("\r\n    Machine specific identifier = ").append(Constants.MACHINE_SPECIFIC_IDENTIFIER);
		}
		// only display classpath (initial) if it has been changed from when we
		// started.
		if ((GlobalSystem.getSingleInstance().getInitialClasspath() != null)
				&& (!GlobalSystem.getSingleInstance().getInitialClasspath()
						.equalsIgnoreCase(System.getProperty("java.class.path")))){
			str.append("\r\n    classpath (initial) = ").append(GlobalSystem.getSingleInstance().getInitialClasspath());
		}
		
		str.append("\r\n    classpath (after initialization) = ").append(System.getProperty("java.class.path"));
		//The following list of config parameters is printed in order as they appear
    	str.append("\r\n    installPath = ").append(system.getInstallPath());
    	str.append("\r\n    logPath = ").append(getLogPath());
    	str.append("\r\n    configPath = ").append(system.getConfigPath());
    	str.append("\r\n    flushToDiskThreshold = ").append(system.getFlushToDiskThreshold());
        String tempFolderFromConfig = system.getTempDirectory();
    	if (tempFolderFromConfig.equals("")){
    		str.append("\r\n    tempDirectory specified = None specified - using default.");
    	}
    	else{
    		str.append("\r\n    tempDirectory specified = ").append(tempFolderFromConfig);
    	}
    	str.append("\r\n    tempDirectory full path = ").append(getTempDir());
    	// Add all annotated system property getters,
    	// sorted by property name.
    	SortedMap<String,Object> sortedSysProps = new TreeMap<String,Object>();
    	Method[] methods = AllSystemProperties.class.getMethods();
        for (Method method : methods) {
            String methodName = method.getName();
            // Only annotated getters count as configuration properties. Lower-casing the first
            // letter turns "getKeyStoreName" into "keyStoreName", which is the form hiddenParams
            // must use.
            if (methodName.startsWith("get") && method.getAnnotations().length > 0) {
                // Process only getters for properties
            	// Extract property name, e.g. "getKeyStoreName" -> "keyStoreName"
                String propertyName = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                if( !hiddenParams.contains( propertyName ) ){
                    // The TreeMap sorts the output by property name, independent of reflection
                    // order.
                    sortedSysProps.put(propertyName, method.invoke(system));
                }
            }
        }
    	for(SortedMap.Entry<String,Object> entry  : sortedSysProps.entrySet()){
    		str.append("\r\n    "+entry.getKey() + " = " + entry.getValue());
    	}

		str.append("\r\n    useOIT = ").append(TransformationService.getUseOIT());
		str.append("\r\n    OITPath = ").append(TransformationService.getOITPath());
		// prefer the long OIT version format when it is available
		if (TransformationService.getOITVersionLongFormat().length() > 0) {
			str.append("\r\n    OITTextExtractorVersion = ").append(TransformationService.getOITVersionLongFormat());
		} else {
			// if not we use the general version format.
			str.append("\r\n    OITVersion = ").append(TransformationService.getActualServiceVersion());
		}
		str.append("\r\n    OITVersionPatch = ").append(TransformationService.getOITVersionPatch());
		str.append("\r\n    Logging Level = ").append(getLoggingLevels(system.getConfigPath()));
		return str.toString();
	}

	/***
	 * printVersionHistory outputs the current date together with the build,
	 * Java, JVM and OIT version details.
	 */
	public static String printVersionHistory(){
		StringBuilder str = new StringBuilder();
		str.append("\r\n").append(new Date()).append("\r\n");
        String serverVersion = getVersionDetails();
		// grab only version portion because we don't need other information like machine or date
		if (serverVersion.indexOf("    Build version") >= 0)
			str.append(serverVersion.substring(serverVersion.indexOf("    Build version"),serverVersion.length()));
		str.append("\r\n    Java version = ").append(System.getProperty("java.runtime.version"));
		java.util.Scanner scanner = new java.util.Scanner(System.getProperty("java.vm.info"));
		// the following line displays system information and version of the JVM. This information
		// is useful for identifying the cause of possible document parsing problems.
		str.append("\r\n    JVMInfo: " +scanner.nextLine());
		// prefer the long OIT version format when it is available
		if (TransformationService.getOITVersionLongFormat().length() > 0) {
			str.append("\r\n    OITTextExtractorVersion = ").append(TransformationService.getOITVersionLongFormat());
		} else {
			// if not we use the general version format.
			str.append("\r\n    OITVersion = ").append(TransformationService.getActualServiceVersion());
		}
		str.append("\r\n    OITVersionPatch = ").append(TransformationService.getOITVersionPatch());
		str.append("\r\n#######################");
		return str.toString();
	}

	/** 
	 * getLoggingLevels: collects every non-comment line that contains '.level'
	 * @param configPath
	 * @return the matching lines concatenated to a string, separated by semicolons.
	 */
	private static String getLoggingLevels(String configPath)
	{
		StringBuffer sb = new StringBuffer();
		String loggingFileName = null;
		File loggingFile = null;

		if (configPath != null)
		{
			loggingFileName = configPath + File.separator + LoggingPropertiesFileName;
			loggingFile = new File(loggingFileName);

			if (loggingFile.exists() && loggingFile.canRead())
			{
				BufferedReader br = null;
				try 
				{
					br = new BufferedReader(new InputStreamReader(new FileInputStream(loggingFile),"UTF-8"));

					String line;
					while ((line = br.readLine()) != null)
					{
						// Lines starting with '#' are skipped. Only lines that contain ".level"
						// are collected, each followed by "; ".
						if (!line.startsWith("#"))
						{
							if (line.contains(".level"))
							{
								sb.append(line + "; ");
							}
						}
					}
					br.close();
				} 
				catch (Exception e) {
					if (br != null)
					{
						try 
						{
							br.close();
						} 
						catch (IOException e1) 
						{
						}
					}
				}
			}
		}
		return sb.toString();
	}

	private static String getVersionDetails(){
		String results = "";
		String buildProperties = configPath + File.separator + BuildPropertiesFileName;
		java.util.Properties prop = new java.util.Properties();
		try { // load all properties from the build_info.properties file.
			java.io.FileInputStream targetFile = new java.io.FileInputStream(
					buildProperties);
			prop.load(targetFile);
			targetFile.close();
		} catch (FileNotFoundException e) {
			// build_info was not found, in this case return nothing.
			return "";

		} catch (java.io.IOException e) {
			// build_info.properties did not show up good enough to read.
			return "";
		}
		// retrieve Build version,number, and timestamps.
		results = "\r\n    Build version = " + prop.getProperty("build.version");
		results = results + "\r\n    Build number = " + prop.getProperty("build.number");
		results = results + "\r\n    Build timestamp = " + prop.getProperty("build.timestamp");
		
		// Retrieve Implementation version and source trunk name
		String serverVersionFromManifest; 
		try{ 
			// Read Implementation version and trim string 
			serverVersionFromManifest = VersionUtils.getManifestAttributeValue("Implementation-Version").trim(); 
		} catch(IOException e){ 
			serverVersionFromManifest = "Unknown"; 
		}
		
		String sourceTrunkVersion; 
		try{ 
			// Read source trunk name attribute 
			sourceTrunkVersion = VersionUtils.getManifestAttributeValue("Source-Trunk"); 
		} catch(IOException e){ 
			sourceTrunkVersion = "Unknown"; 
		}

		results = results + "\r\n    Jar manifest version = " + serverVersionFromManifest;
		results = results + "\r\n    Source trunk name = " + sourceTrunkVersion;

		// now return the result.
		return results;
	}

	// *************************************************************
	// Inner Class implementation Section
	// *************************************************************

	/**
	 * Check if the directory is of a collection. We are only looking for a
	 * parser configuration now. Maybe more tests we should add here?
	 * 
	 * @param collectionDirectory
	 *            The collection directory.
	 * @return false if it is a directory missing both
	 *         collectionConfiguration.xml and collection.xml, true otherwise
	 */
	@Override
	protected boolean isDirectoryValid(File collectionDirectory) {
		boolean isValid = true;

		// A path that is not a directory counts as valid. Only a directory lacking both
		// configuration files is rejected.
		if (collectionDirectory.isDirectory()) {
			File parserConfig = new File(collectionDirectory,
					"collectionConfiguration.xml");

			if (!parserConfig.exists()) {
				File fileQuarantineFile = new File(collectionDirectory,
						"collection.xml");
				if (!fileQuarantineFile.exists()) {
					isValid = false;
				}
			}
		}
		return isValid;

	}

	private void removeCollectionImpl(CollectionOnly collectionConfig)
			throws IndexerLockedException, ConfigurationManagerException {
		// First check if the Indexer is Locked

		// We can't delete if the Indexer is Locked
		String textPath = collectionConfig.getTextDataPath();
		String dataPath = collectionConfig.getDataPath();
		try {
			FSDirectory directory = SearcherFactory.createDirectory(new File(
					textPath));
			// A stale Lucene write lock is cleared only when LockFileUpdater reports the lock file
			// is not being refreshed. A live indexer keeps updating it, and in that case deletion
			// is refused.
			if (IndexWriter.isLocked(directory)) {
				LockFileUpdater updater = new LockFileUpdater(new File(dataPath)
						.getParent());
				if (updater.isLockUpdated())
					throw new IndexerLockedException(
							"D0102E.INDEXER_IS_LOCKED");
				IndexWriter.unlock(directory);
			}
		} catch (IOException e) {
			throw new IndexerLockedException(e);
		}

		Vector<String> dataFilesCouldNotDelete = new Vector<String>();
		String pysicalPath = collectionConfig.getPhysicalPath();
		if (pysicalPath != null && !pysicalPath.equals("")) {
			// Deletes the parent of the data path when that parent is named after the collection.
			// Otherwise only the data path itself is deleted.
			String pysicalPathDirectory = new File(dataPath).getParentFile()
					.getAbsolutePath();
			if (!pysicalPathDirectory.endsWith(File.separator + collectionConfig.getNameId()))
				pysicalPathDirectory = new File(dataPath).getAbsolutePath();
			deleteFiles(pysicalPathDirectory, true, dataFilesCouldNotDelete);
		}

		// Drops the cached configuration before its directory is removed, so later lookups do not
		// see the removed collection.
		CFG.collectionRemoved(collectionConfig.getId());
		// now delete the configuration directory.
		Vector<String> filesCouldNotDelete = removeIdDirectory(collectionConfig
				.getId());
		filesCouldNotDelete.addAll(dataFilesCouldNotDelete);

		// were there any Files that couldn't be deleted?
		if (!FileUtils.doesFileListOnlyContainDirectories(filesCouldNotDelete)) {
			// empty directories that could not be deleted are not reported,
			// they will not hinder further collection creation
			String fileList = StringUtils.buildFileListString(filesCouldNotDelete);
			Message msg = new Message("G0032E.COLLECTION_FILE_DELETE_ERROR",
					collectionConfig.getId(), fileList);
			ConfigurationManagerException ce = new ConfigurationManagerException(
					msg);
			throw ce;
		}
	}

	private void deleteFiles(String directoryName, boolean removeDirectory,
			Vector<String> filesCouldNotDelete) {

		File fDirectory = new File(directoryName);
		Vector<String> tempFilesCouldNotDelete = null;
		if (removeDirectory)
			tempFilesCouldNotDelete = FileUtils.removeDirectory(fDirectory);
		else
			tempFilesCouldNotDelete = FileUtils.cleanDirectory(fDirectory);

		if (tempFilesCouldNotDelete != null
				&& tempFilesCouldNotDelete.size() > 0) {
			filesCouldNotDelete.addAll(tempFilesCouldNotDelete);
		}

	}

	private void writeCollectionConfiguration(CollectionOnly configuration)
			throws IOException, ExtendedException,
			ConcurrentModificationException {
		String collectionDir = null;

		collectionDir = configuration.getConfigurationPath();
		// Without an explicit configuration path the directory is derived from the name id.
		if (collectionDir == null)
			collectionDir = buildIdDirectoryName(configuration.getNameId());
		createConfigDirctory(configuration.getNameId(), collectionDir);
		configuration.serialize();
	}

	/**
	 * Drops searches on the collection and closes it in the index and query
	 * managers. If waitForRefresh is set, waits for both tasks and rethrows
	 * the first error reported by them.
	 */
	public void refreshCollectionUsers(String collectionId,
			boolean waitForRefresh, boolean waitForMerges)
			throws ConfigurationManagerException, InterruptedException {
		GlobalSystem globalSystem = GlobalSystem.getSingleInstance();
		TaskPool taskPool = globalSystem.getTaskPool();
		CountingSemaphore semaphore = null;
		// Without waitForRefresh both tasks run detached and errors from them are dropped.
		if (waitForRefresh) {
			// one notification from each of the two refresh tasks
			int numNotifiers = 2;
			semaphore = new CountingSemaphore(numNotifiers);
		}
		SearchRefreshTask quiesceSearchRequest = new SearchRefreshTask(
				collectionId, semaphore);
		taskPool.schedule(quiesceSearchRequest);
		IndexerRefreshTask refreshIndexer = new IndexerRefreshTask(
				collectionId, semaphore, waitForMerges);
		taskPool.schedule(refreshIndexer);
		GlobalSystem.getSingleInstance().getTokenizerManager()
				.refreshCollection(collectionId);
		if (semaphore != null) {
			semaphore.waitForAllNotifiers();
			Vector<Object> errors = semaphore.getNotificationObjects();
			// Only the first reported error is rethrown. Non-exception notification objects are
			// ignored.
			if (errors.size() > 0) {
				Object error = errors.firstElement();
				if (error instanceof ConfigurationManagerException) {
					throw (ConfigurationManagerException) error;
				}
				if (error instanceof Exception) {
					throw new ConfigurationManagerException(
							((Exception) error).getMessage());
				}
			}
		}
	}

	private void drainDocQueueForCollection(String collectionId) {
		DocumentQueue docQueue = GlobalSystem.getSingleInstance()
				.getDocumentQueue();
		LinkedList<QueuedDocument> documentList = new LinkedList<QueuedDocument>();
		docQueue.getDocuments(collectionId, documentList);
		if (documentList.size() > 0) {
			for (int i = 0; i < documentList.size(); i++) {
				QueuedDocument queuedDocument = documentList.get(i);
				BaseDocument doc = queuedDocument.getDocument();
				// release the streams held by streamed documents
				if (doc != null && doc instanceof StreamedDocument) {
					StreamedDocument streamedDoc = (StreamedDocument) doc;
					streamedDoc.dispose();
				}
			}
			docQueue.removeDocuments(collectionId, documentList, null);
		}
	}

	private void createIndexFiles(CollectionOnly config)
			throws ExtendedException {
		Indexer.createIndex(config);
	}

	private boolean collectionStateInList(CollectionOnly collection,
			CFGCollection.State[] validStates) {
		boolean valid = false;
		if (validStates != null && validStates.length > 0) {
			String state = collection.getCollectionState();
			// a missing state counts as Normal
			if (state == null || state.equals("")) {
				state = CFGCollection.State.Normal.toString();
			}
			for (int i = 0; i < validStates.length && !valid; i++) {
				valid = state.equals(validStates[i].toString());
			}
		} else {
			// A null or empty state list accepts every collection.
			valid = true;
		}
		return valid;
	}

	/**
	 * This task closes the collection in the index manager and in the query
	 * manager so that their resources for the collection are released.
	 * <p>
	 * If the semaphore is not <code>null</code> then this class will signal
	 * it upon termination (successful or not) so that the caller can wait for
	 * the call to termination.
	 */
	private static class IndexerRefreshTask implements Runnable {
		private String collectionId = null;
		private CountingSemaphore semaphore = null;
		private boolean waitForMerges;

		private IndexerRefreshTask(String collectionId,
				CountingSemaphore semaphore, boolean waitForMerges) {
			this.collectionId = collectionId;
			this.semaphore = semaphore;
			this.waitForMerges = waitForMerges;
		}
		/**
		 * This method closes the passed in collection id in the index manager
		 * and in the query manager.
		 */
		@Override
		public void run() {

			Exception error = null;
			try {
				GlobalSystem.getSingleInstance().getIndexManager()
						.closeCollection(collectionId, waitForMerges);
				GlobalSystem.getSingleInstance().getQueryManager().closeCollection(collectionId);
			} catch (Exception e) {
				error = e;
			} finally {
				// Signalled in finally so the waiting caller is released even when closing fails.
				if (semaphore != null)
					semaphore.notifyFinished(error);
			}
		}

	}

	private static class SearchRefreshTask implements Runnable {
		private String collectionId = null;
		private CountingSemaphore semaphore = null;

		private SearchRefreshTask(String collectionId, CountingSemaphore sempahore) {
			this.collectionId = collectionId;
			this.semaphore = sempahore;
		}
		/**
		 * This method drops the collection from the search service.
		 */
		@Override
		public void run() {

			Object error = null;
			try {
				SearchServiceImpl searchService = SearchServiceImpl.getInstance();
				searchService.drop(collectionId);
			} catch (Exception e) {
				error = e;
			} finally {
				if (semaphore != null)
					semaphore.notifyFinished(error);
			}
		}

	}

	/**
	 * Request to update a collection. This request will synchronously update
	 * the collection object. That is it is assumed that no one is actively
	 * using the collection.
	 */
	private class UpdateCollectionRequest implements ConfigurationRequest {
		private CollectionOnly collection = null;

		/**
		 * Constructor
		 * 
		 * @param newCollection
		 *            the collection with the requested updates already in
		 *            place.
		 */
		private UpdateCollectionRequest(CollectionOnly newCollection) {
			collection = newCollection;
		}

		/**
		 * Check the update against the stored collection and increment the
		 * update count of the new collection.
		 * 
		 * @see com.ibm.es.nuvo.configuration.ConfigurationRequest#process(java.lang.String,
		 *      boolean)
		 */
		@Override
		public ConfigurationRequest process(String collectionId,
				boolean isCollectionLevel) throws ExtendedException,
				IOException, ConcurrentModificationException {

			ConfigurationRequest nextStep = null;
			CollectionOnly originalCollection = getCollectionOnly(collectionId);
			if (originalCollection == null)
				throw new ConfigurationManagerException(new Message(
						"P5001E.NO_COLLECTION_CONFIG", collectionId));
			
			// The update was based on a version of the object that no
			// longer exists. So don't complete the operation - this is
			// to prevent 2 consoles from accidentally modifying the same
			// collection at the same time and having one negate the
			// other
			if (collection.getUpdateCount() != null&& collection.getUpdateCount().intValue() < originalCollection.getUpdateCount().intValue()) {
				Message msg = new Message("G0170E.COLLECTION_UPDATE_FAILED_BECAUSE_CONFLICTING_UPDATE", collectionId);
				throw new ConfigurationManagerException(msg);
			}

			// The count is bumped on the incoming object, so the next save by another console
			// built on the old count will be rejected.
			collection.incrementUpdateCount();

			// Always null, so the loop in updateCollection runs this request exactly once.
			return nextStep;
		}

	}

	public static boolean isMarkedForDeletion(String collectionId) {
		if (collectionId == null)
			return false;
		
		collectionId = getConfigurationManager().buildIdDirectoryName(collectionId);
		return markedForDeletion.contains(collectionId);
	}

	public static void validateCollectionVersion(String collectionId) {
		CFG.CollectionOnly(new File(collectionId));
	}

	/**
	 * load configuration settings and make sure all jars and files are in
	 * place.
	 * 
	 * @param isStartingServer
	 *            whether the server is starting, which enables the full
	 *            validation
	 * @throws GlobalConfigurationException
	 *             if mandatory field is missing and system can not startup
	 */
	public static void validate(boolean isStartingServer)
	throws GlobalConfigurationException
	{
		File installDirectory = new File(installPath);
		// Only logged here so the servlet can still start; validateOnStartServer repeats the check
		// and throws.
		if (!installDirectory.exists()) {
			Message msg = new Message(
					"G0039E.INSTALL_DIRECTORY_DOES_NOT_EXIST",
					installDirectory.getPath());
			// We don't want to throw exception here because we would like the
			// servlet to be able to start
			s_logger.log(Level.SEVERE,msg.getFormattedText(InyoConstants.LOG_LOCALE));
		}

		File configDirectory = new File(configPath);
		if (!configDirectory.exists()) {
			Message msg = new Message(
					"G0040E.CONFIG_DIRECTORY_DOES_NOT_EXIST", configPath);
			// We don't want to throw exception here because we would like the
			// servlet to be able to start
			s_logger.log(Level.SEVERE,msg.getFormattedText(InyoConstants.LOG_LOCALE));
		}

		if (isStartingServer) {
			validateOnStartServer();
		}

	}

	/**
	 * Validation to do when server is starting. Checks that necessary folders
	 * exist and are correct.
	 * 
	 * @throws GlobalConfigurationException
	 */
	private static void validateOnStartServer()
	throws GlobalConfigurationException
	{
		File installDirectory = new File(installPath);
		if (!installDirectory.exists()) {
			Message msg = new Message("G0039E.INSTALL_DIRECTORY_DOES_NOT_EXIST", installDirectory.getPath());
			throw new GlobalConfigurationException(msg);
		}

		File configDirectory = new File(configPath);
		if (!configDirectory.exists()) {
			Message msg = new Message("G0040E.CONFIG_DIRECTORY_DOES_NOT_EXIST", configPath);
			throw new GlobalConfigurationException(msg);
		}

		// now check the install directory contains the lib and resource
		// subdirectories
		String[] installItemsNames = { "lib", ResourceSubdirectory };
		Vector installMissingItems = FileUtils.validateDirectoryContains(
				installPath, installItemsNames);
		// now check the config directory contains defaults and mimetypes.xml
		String[] configItemsNames = { "defaults", "mimetypes.xml" };
		Vector configMissingItems = FileUtils.validateDirectoryContains(
				configPath, configItemsNames);
		if ((installMissingItems == null || (installMissingItems.size() == 0))
				&& (configMissingItems == null || (configMissingItems.size() == 0))) {
			// everything checks out ok!
		} else {
			Message installMsg = null;
			Message configMsg = null;
			if (installMissingItems != null && installMissingItems.size() > 0) {
				StringBuffer sb = new StringBuffer(200);
				for (int i = 0; i < installMissingItems.size(); ++i) {
					if (i != 0) {
						sb.append(",");
					}

					sb.append(installMissingItems.elementAt(i).toString());
				}
				installMsg = new Message(
						"G0041E.INSTALL_DIRECTORY_MISSING_FILES", installPath,
						sb.toString());
			}

			if (configMissingItems != null && configMissingItems.size() > 0) {
				StringBuffer sb = new StringBuffer(200);
				for (int i = 0; i < configMissingItems.size(); ++i) {
					if (i != 0) {
						sb.append(",");
					}

					sb.append(configMissingItems.elementAt(i).toString());
				}
				configMsg = new Message(
						"G0042E.CONFIG_DIRECTORY_MISSING_FILES", configPath,
						sb.toString());
			}

			GlobalConfigurationException exception = null;
			// When both directories lack items, the config message is chained as the cause of the
			// install message.
			if (installMsg != null && configMsg != null) {
				exception = new GlobalConfigurationException(
						installMsg, new GlobalConfigurationException(configMsg));
			} else if (installMsg != null) {
				exception = new GlobalConfigurationException(installMsg);

			} else if (configMsg != null) {
				exception = new GlobalConfigurationException(configMsg);
			}

			throw exception;

		}

		// Now try to make sure the tempDirectory is created and usable.
		// We want to keep these in:
		// <tempDirectory>/cascades_<machine identifier>_<port>_<user name>/
		String tempDirectory = "";
		// A validation error leaves the empty default, which selects <parent of config dir>/temp
		// below.
		try {
			tempDirectory = CFG.System().getTempDirectory();
		} catch (ValidationException e)
		{
			// Do nothing, keep the default below
		}
		File validateTempDir = null;
		if (tempDirectory == null || tempDirectory.equals("")) {
			// Using the parent directory of our config path is a viable way to
			// go in most cases.
			tempDirectory = configDirectory.getParent() + File.separator + TEMP;
			validateTempDir = new File(tempDirectory);
		}
		if (tempDirectory != null && tempDirectory.length() > 0) {
			validateTempDir = new File(tempDirectory);
			// make sure the directory exists
			if (!validateTempDir.exists()) {
				boolean createOk = validateTempDir.mkdirs();
				if (!createOk) {
					// If the directory can't be created then we set our temp
					// directory to the system default
					// and write a warning.
					String oldTemp = tempDirectory;
					// When the configured temp folder cannot be created, the JVM default temp
					// directory is used instead, with a warning on stderr.
					tempDirectory = System.getProperty("java.io.tmpdir");
					Message msg = new Message(
							"G0054W.COULD_NOT_CREATE_TEMP_DIRECTORY", oldTemp,
							oldTemp);

					System.err.println(msg.getFormattedTextWithDisplayKey());
				}
			}

		}

		String baseTempDirectory = tempDirectory;
		if (!baseTempDirectory.endsWith(File.separator)) {
			baseTempDirectory = baseTempDirectory + File.separator;
		}

		String userName = System.getProperty("user.name");
		if (userName == null) {
			userName = "";
		}
		
		// Port 0 means no plain port, so the secure port keeps directory names distinct per server
		// instance.
		int tempDirPort = port;
		if(tempDirPort == 0){
			tempDirPort = securePort;
		}

		// One temp folder per machine, port and user. For example, base "/opt/temp/", port 8390
		// and user "svc" give "/opt/temp/cascades_<id>_8390_svc/".
		String fullTempDirectory = new StringBuilder().append(baseTempDirectory)
		.append(TempSubDirectoryName).append("_").append(Constants.MACHINE_SPECIFIC_IDENTIFIER)
		.append("_").append(tempDirPort)
		.append("_").append(userName)
		.append(File.separator).toString();

		File fullTempDir = new File(fullTempDirectory);
		// now check if this directory exists - and if it doesn't then we need
		// to be
		// able to create it!
		if (!fullTempDir.exists()) {
			boolean createOk = fullTempDir.mkdirs();
			if (!createOk) {
				Message msg = new Message(
						"G0102E.COULD_NOT_CREATE_IQQ_TEMP_DIRECTORY",
						fullTempDirectory);
				throw new GlobalConfigurationException(msg);
			}
		} else {
			// check if we will be able to create a file in that directory
			File tempFile = new File(fullTempDir, "dummy.txt");
			boolean createOk = false;
			try {
				createOk = tempFile.createNewFile();
				tempFile.delete();
			} catch (IOException e) {
				// createOk will be false and we will throw the error below
			}
			if (!createOk) {
				Message msg = new Message(
						"G0139E.COULD_NOT_CREATE_FILE_IN_TEMP_DIR",
						fullTempDirectory);
				throw new GlobalConfigurationException(msg);
			}
		}
		// set here to make sure tempDir is never null
		tempDir = fullTempDir.getAbsolutePath();
		getLogPath();
	}
	public static CollectionOnly createDefaultCollectionObject() {
		String defaultCollectionName = getDefaultCollectionName();
		String configurationDir = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(defaultCollectionName);
		return createCollectionObject(configurationDir);

	}

	public static Iterator<CollectionFile> getFilesForBackup(CollectionOnly collection) 
	{
		LinkedList<CollectionFile> filesForBackup = new LinkedList<CollectionFile>();
		
		File[] collectionDirFiles = new File(collection.getConfigurationPath()).listFiles();
		// listFiles returns null for a missing or unreadable directory, which is treated as empty.
		int numberOfFiles = collectionDirFiles == null? 0: collectionDirFiles.length;
		for (int j=0; j<numberOfFiles; j++) {
			if (!collectionDirFiles[j].isDirectory()) {
				try {
					filesForBackup.add(new CollectionFile(collection.getId(), collectionDirFiles[j].getName()));
				} catch (ExtendedException e) {
					// shouldn't get here
				}
			}
		}
		
		String[] subCollectionDirectories	= collection.getSubCollectionDirectories();
		for (int i=0; i<subCollectionDirectories.length; i++) {
			File indexDirectory = new File(collection.getDataPath(), subCollectionDirectories[i]);
		    
			File configPath		= new File(collection.getConfigurationPath());
			
			int prefixLength	= 0;
			// For absolute index directories the configuration path plus separator is stripped
			// from each file path. Relative ones keep full absolute paths, because prefixLength
			// stays 0.
			if (indexDirectory.isAbsolute()) {
				 String prefix = configPath.getAbsolutePath();
		    	 if (!prefix.endsWith(File.separator))
		    		 prefix += File.separator;
		    	 prefixLength = prefix.length();
		    }
			cumulateFilesRecursively(prefixLength, indexDirectory, filesForBackup, collection.getId());
		}
		return filesForBackup.iterator();
	}
	
	private static void cumulateFilesRecursively(int prefixLength, File file, List<CollectionFile> list, String nameId)
	{
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			int numOfFiles = files == null? 0: files.length;
			for (int j=0; j<numOfFiles; j++) {			
				cumulateFilesRecursively(prefixLength, files[j], list, nameId);
			}
		}
		else {
			String path				= file.getAbsolutePath();
			if (prefixLength > 0)
				path				= path.substring(prefixLength);
			try {
				list.add(new CollectionFile(nameId, path));
			} catch (ExtendedException e) {
				// shouldn't get here
			}
		}
	}

	public static CollectionOnly createCollectionObject(String repositoryPath) {
		CFGCollection cfgColl = new CFGCollection(new File(repositoryPath, 
				"collectionConfiguration.xml"), null, null);
		cfgColl.setCachedDate(new java.util.Date());

		return cfgColl;
	}
	
	/**
	 * Retrieves number of Delete By Query activities currently running for 
	 * given collection
	 * 
	 * @param collectionId the Id of a Collection
	 * @return the number of Delete By Query activities currently running
	 */
	public static synchronized int getNumberOfDeleteByQueryRunning(String collectionId) {
		if (numberOfDeleteByQueryRunning.containsKey(collectionId)) {
			return numberOfDeleteByQueryRunning.get(collectionId).intValue();
		}
		return 0;
	}
	
	
	/**
	 * Increments number of Delete By Query activities currently running for 
	 * given collection
	 * 
	 * @param collectionId the Id of the involved Collection
	 */
	public static synchronized void incrementNumberOfDeleteByQueryRunning(String collectionId) {

		Integer numberOfDeleteByQuery = numberOfDeleteByQueryRunning. get(collectionId);
		if (numberOfDeleteByQuery == null) {
			// The first activity for an id starts at 1; later ones add 1.
			numberOfDeleteByQueryRunning.put(collectionId, 1);
		} else {
			numberOfDeleteByQueryRunning.put(collectionId, numberOfDeleteByQuery.intValue() + 1);
		}
		
	}
	
	/**
	 * Decreases number of Delete By Query activities currently running for 
	 * given collection
	 * 
	 * @param collectionId the Id of the involved Collection
	 */
	public static synchronized void decreaseNumberOfDeleteByQueryRunning(String collectionId) {

		Integer numberOfDeleteByQuery = numberOfDeleteByQueryRunning.get(collectionId);
		if (numberOfDeleteByQuery != null) {
			// A count of 1 or less removes the key, so the map only holds collections with running
			// activity. Decrementing an absent id does nothing.
			if (numberOfDeleteByQuery.intValue() < 2) {
				numberOfDeleteByQueryRunning.remove(collectionId);
			} else {
				numberOfDeleteByQueryRunning.put(collectionId, numberOfDeleteByQuery.intValue() - 1);
			}
		}
		
	}
	
	public static String getLogPath()
	{
		// Computed once and cached. It falls back to <installPath>/log when the logging properties
		// give no usable pattern.
		init();
		if (logPath == null) {
			logPath = getLogPathFromLoggingProperties(configPath + File.separator + LoggingPropertiesFileName);
			if (logPath == null || logPath.length() == 0) {
				logPath = installPath + File.separator + "log";
			}
		}
		return logPath;
	}
}
