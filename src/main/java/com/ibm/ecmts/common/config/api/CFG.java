package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Entry point to the configuration. After init(configDir, mode), System() gives the system
 * configuration (configDir/configuration.xml over the defaults) and Collection(dir) the
 * configuration of the collection in dir (dir/collectionConfiguration.xml, imported once from an
 * old-format dir/collection.xml). Both are CFGProxy instances: getters are cached and a collection
 * getter without a value falls back to the system value; setters are validated, saved and logged
 * to the audit logger s_logger.
 * A loaded repository is kept and read again from disk when its file was changed by another
 * process (tested at most once every FRESHNESS_TEST_INTERVAL_MS).
 */
public class CFG {

	public enum RuntimeMode {
		/** in the server: properties that need a restart cannot be changed */
		SERVER,
		/** in a command-line tool: properties that need a restart cannot be changed while a server runs on this configuration */
		CLI,
		/** no state checks, properties that are not editable can be set too */
		UNVALIDATED
	}

	/** The audit logger: every change of a setting is logged to it at level CONFIG. */
	public static final Logger s_logger = Logger.getLogger(CFG.class.getName());

	public static RuntimeMode runtimeMode;

	static final long FRESHNESS_TEST_INTERVAL_MS = 1000;

	private static File configDirectory;
	private static volatile AllSystemProperties system;
	/** loaded collection configurations (proxies), by collection directory path */
	private static final Map<String, Object> collections = new ConcurrentHashMap<String, Object>();
	/**
	 * This is the locale used until setLocale is called. init does not reset it.
	 */
	private static String locale = "en";

	/**
	 * Initializes the configuration from a configuration directory, or from the configuration.xml
	 * file in it, and loads the system configuration.
	 */
	public static synchronized void init(File configDirOrXml, RuntimeMode mode) {
		runtimeMode = mode;
		// Taking the absolute file first means a bare file name such as "configuration.xml" still
		// has a parent directory.
		configDirectory = (configDirOrXml.isFile() ? configDirOrXml.getAbsoluteFile().getParentFile() : configDirOrXml.getAbsoluteFile());
		// The loaded system, the collections and the getter cache are all dropped before System()
		// runs. This makes the reload read the new directory and not serve cached values from the
		// old one.
		system = null;
		collections.clear();
		CFGProxy.cache.clear();
		System();
	}

	/**
	 * The system configuration.
	 */
	public static AllSystemProperties System() {
		AllSystemProperties current = system;
		if (current == null || !isFresh(current)) {
			synchronized (CFG.class) {
				// Another thread may have reloaded the configuration while this one waited for the
				// lock. The reload happens only if system is still the instance that was found
				// stale or missing.
				if (current == system) {
					CFGSystem impl = new CFGSystem(configDirectory, new CFG15System(configDirectory));
					// the configuration directory is the one this configuration was read from
					impl.setConfigPath(configDirectory == null ? null : configDirectory.getPath());
					system = (AllSystemProperties) CFGProxy.newInstance(impl);
					// system is assigned first because refresh reads the configuration back
					// through System().
					Preloaded.refresh(null);
				}
				current = system;
			}
		}
		return current;
	}

	/**
	 * The configuration of the collection in the given directory; a property it does not set is
	 * read from the system configuration.
	 * @throws com.ibm.es.nuvo.configuration.ConfigurationDeserialisationException if the file cannot be read
	 */
	public static AllCollectionProperties Collection(File collectionDirectory) {
		return (AllCollectionProperties) collection(collectionDirectory);
	}

	/**
	 * The collection's own settings and facts, of the collection in the given directory.
	 */
	public static CollectionOnly CollectionOnly(File collectionDirectory) {
		return (CollectionOnly) collection(collectionDirectory);
	}

	private static Object collection(File collectionDirectory) {
		// The path is used as it is given, so "a" and "./a" are separate entries. collectionLoaded
		// and collectionRemoved build their keys the same way.
		String id = collectionDirectory.getPath();
		// no configuration for a collection that doesn't exist (e.g. deleted, to be restored)
		if (!collectionDirectory.isDirectory()) {
			collections.remove(id);
			return null;
		}
		Object collection = collections.get(id);
		// This is not under a lock, so two callers may each build a proxy for the same directory.
		// The map keeps whichever is put last.
		if (collection == null || !isFresh(collection)) {
			CFGCollection impl = new CFGCollection(new File(collectionDirectory, CFGCollection.REPOSITORY_NAME), null,
					new CFG15Collection(collectionDirectory));
			collection = CFGProxy.newInstance(impl);
			// a collection without a configuration file yet is not kept, so that it is read
			// again once the collection is created
			if (impl.isLoaded()) {
				collections.put(id, collection);
			} else {
				collections.remove(id);
			}
		}
		return collection;
	}

	/**
	 * True when the configuration of the collection with this id (its directory path) is loaded.
	 */
	public static boolean collectionLoaded(String id) {
		return collections.containsKey(new File(id).getPath());
	}

	/**
	 * Forgets the loaded configuration of the collection with this id (its directory path).
	 */
	public static void collectionRemoved(String id) {
		collections.remove(new File(id).getPath());
		// The whole getter cache is cleared, so no cached value of the removed collection can be
		// returned later.
		CFGProxy.cache.clear();
	}

	public static String getLocale() {
		return locale;
	}

	public static void setLocale(String newLocale) {
		locale = newLocale;
	}

	/**
	 * False when the repository file behind the proxy was changed on disk by someone else since it
	 * was read or written here.
	 */
	private static boolean isFresh(Object proxy) {
		CFGRepository repository = ((CFGProxy) Proxy.getInvocationHandler(proxy)).getImpl();
		long now = java.lang.System.currentTimeMillis();
		// For example, if the last test was at 10 000 ms, a call at 10 500 counts as fresh without
		// touching the file. A call at 11 000 compares the modified times again.
		if (now - repository.getLastFreshnessTestTime() < FRESHNESS_TEST_INTERVAL_MS) {
			return true;
		}
		// The test time is recorded before the comparison, so a stale result is not rechecked
		// within the interval either.
		repository.updateLastFreshnessTestTime();
		// Equality is tested, not order. Any change of the modified time, even to an older one,
		// counts as stale.
		return repository.getCurrentRepositoryFileModifiedTime() == repository.getLastRepositoryFileModifiedTime();
	}

	/**
	 * Copies of system settings read on hot paths, kept in step by refresh, which CFGProxy calls
	 * after each change of a setting.
	 */
	public static class Preloaded {

		/**
		 * Reads again the preloaded setting of the given name without its first letter (as CFGProxy
		 * gives it: "setIndexingTrace".substring(4)), or all of them for null.
		 * maxQueryCharacterLength and documentDeleteBatchSize are only reset: their users read them
		 * when they find them unset.
		 */
		public static void refresh(String nameWithoutFirstLetter) {
			AllSystemProperties s = CFG.System();
			try {
				if (is(nameWithoutFirstLetter, "indexingTrace"))
					System.indexingTrace = s.getIndexingTrace();
				if (is(nameWithoutFirstLetter, "inputQueueMemorySize"))
					System.inputQueueMemorySize = InyoUtil.convertMemorySizeToInt(s.getInputQueueMemorySize());
				if (is(nameWithoutFirstLetter, "indexingChunkSize"))
					System.indexingChunkSize = InyoUtil.convertMemorySizeToInt(s.getIndexingChunkSize());
				if (is(nameWithoutFirstLetter, "documentBatchMemorySize"))
					System.documentBatchMemorySize = InyoUtil.convertMemorySizeToInt(s.getDocumentBatchMemorySize());
				if (is(nameWithoutFirstLetter, "idleBatchTimeoutMin")) {
					Integer minutes = s.getIdleBatchTimeoutMin();
					// For example, 5 minutes becomes 300 000 ms. The product is an int, so values
					// above 35 791 minutes do not fit.
					System.idleBatchTimeoutMillis = (minutes == null) ? null : minutes * 60000;
				}
				if (is(nameWithoutFirstLetter, "concatenateSmallFiles"))
					System.concatenateSmallFiles = Boolean.TRUE.equals(s.getConcatenateSmallFiles());
				if (is(nameWithoutFirstLetter, "removeStopwordsFromBooleanQuery"))
					System.removeStopwordsFromBooleanQuery = Boolean.TRUE.equals(s.getRemoveStopwordsFromBooleanQuery());
				if (is(nameWithoutFirstLetter, "supportedLanguages"))
					System.supportedLanguages = s.getSupportedLanguages();
				if (is(nameWithoutFirstLetter, "maxQueryCharacterLength"))
					System.maxQueryCharacterLength = null;
				if (is(nameWithoutFirstLetter, "documentDeleteBatchSize"))
					System.documentDeleteBatchSize = 0;
			} catch (ValidationException e) {
				s_logger.warning("Failed to read the configuration: " + e.getFormattedText(true));
			}
		}

		private static boolean is(String nameWithoutFirstLetter, String name) {
			// Both sides drop their first letter, so "setIndexingTrace".substring(4) and
			// "indexingTrace".substring(1) are both "ndexingTrace". A null name matches every
			// setting.
			return nameWithoutFirstLetter == null || nameWithoutFirstLetter.equals(name.substring(1));
		}

		public static class System {
			public static Boolean indexingTrace;
			public static Integer inputQueueMemorySize;
			public static Integer indexingChunkSize;
			public static Integer documentBatchMemorySize;
			public static Integer maxQueryCharacterLength;
			public static Integer idleBatchTimeoutMillis;
			public static boolean concatenateSmallFiles;
			public static boolean removeStopwordsFromBooleanQuery;
			public static int documentDeleteBatchSize;
			public static String supportedLanguages;
		}
	}
}
