/*
 * Configuration object for server-wide settings that reuses the collection configuration machinery
 * it inherits. The constructor points the superclass at a primary configuration.xml under the
 * given repository folder, at a defaults file one folder deeper, and at a legacy repository.
 * Generic property access by SystemProperty key passes straight to the inherited getter, setter
 * and clean methods. The many typed setters assign into the inherited config object's server,
 * index and query sections with no checks of their own. Three setters keep no state, setLogFolder
 * edits two logging properties files, and setCollectionBaseFolders normalizes a path list before
 * storing it.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.File;
import java.io.IOException;

/**
 * Implements AllSystemProperties, SystemProperties and Repository at once, so one instance can be
 * handed to code expecting any of these views while all of them read and write the same inherited
 * config state.
 */
public class CFGSystem extends CFGCollection implements AllSystemProperties,
		SystemProperties, Repository {

	/**
	 * Fixed so Java serialization accepts streams written by other compilations of this class;
	 * changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 7853225656105341949L;

	/**
	 * File name of the fallback configuration, which the constructor resolves inside the defaults
	 * subfolder of the repository path.
	 */
	public final static String DEFAULT_REPOSITORY_NAME = "default_configuration.xml";

	/**
	 * For repositoryPath /opt/search/cfg the primary file is /opt/search/cfg/configuration.xml and
	 * the defaults file is /opt/search/cfg/defaults/default_configuration.xml. With a null
	 * repositoryPath the primary file is null, and java.io.File with a null parent uses the child
	 * alone, so the defaults file becomes the relative path defaults/default_configuration.xml.
	 */
	public CFGSystem(File repositoryPath, Repository legacy) {
		// default configuration file is located in the defaults folder
		super(repositoryPath == null ? null : new File(repositoryPath,
				"configuration.xml"), new File(repositoryPath, "defaults"
				+ File.separator + DEFAULT_REPOSITORY_NAME), legacy);
	}

	/**
	 * Narrows the inherited setter to SystemProperty keys; any validation and any
	 * RestartRequiredException come from the superclass implementation, not from this method.
	 */
	@Override
	public void setProperty(SystemProperty property, Object value)
			throws ValidationException, RestartRequiredException {
		super.setProperty(property, value);
	}

	/**
	 * The cascading flag is passed through unchanged, so how a cascading lookup differs is decided
	 * entirely by the superclass.
	 */
	@Override
	public PropertyMetadata getMetadata(SystemProperty property,
			boolean cascading) {
		return super.getMetadata(property, cascading);
	}

	/**
	 * Returns the value as Object, exactly as the superclass lookup yields it for the same key and
	 * cascading flag.
	 */
	@Override
	public Object getValue(SystemProperty property, boolean cascading) {
		return super.getValue(property, cascading);
	}

	/**
	 * Delegates to the superclass method named cleanProperty, and any RestartRequiredException
	 * originates there.
	 */
	@Override
	public void clearProperty(SystemProperty property)
			throws RestartRequiredException {
		super.cleanProperty(property);
	}

	/**
	 * The typed setters from here on assign directly into the shared config.server section.
	 * Nothing is validated, no metadata is consulted and nothing is written to disk in this class,
	 * and a null argument is stored as is, replacing the previous value.
	 */
	@Override
	public void setMaxHeapSize(String maxHeapSize) {
		config.server.maxHeapSize = maxHeapSize;
	}

	@Override
	public void setIPV6(Boolean isIPV6) {
		config.server.IPV6 = isIPV6;
	}

	@Override
	public void setRest(Boolean rest) {
		config.server.rest = rest;
	}

	@Override
	public void setPort(Integer port) {
		config.server.port = port;
	}

	@Override
	public void setMaxIdleTimeMs(Integer maxIdleTimeMs) {
		config.server.maxIdleTimeMs = maxIdleTimeMs;
	}

	@Override
	public void setAcceptorThreads(Integer acceptorThreads) {
		config.server.acceptorThreads = acceptorThreads;
	}

	@Override
	public void setBackLog(Integer backLog) {
		config.server.backLog = backLog;
	}

	@Override
	public void setInstallPath(String installPath) {
		config.server.installPath = installPath;
	}

	@Override
	public void setConfigPath(String configPath) {
		config.server.configPath = configPath;
	}

	@Override
	public void setDefaultDataDirectory(String defaultDataDirectory) {
		config.server.defaultDataDirectory = defaultDataDirectory;
	}

	/**
	 * Declares ConcurrentModificationException and ValidationException, yet the body only assigns
	 * the field, so none of them is raised here; callers still must handle them because of the
	 * signature.
	 */
	@Override
	public void setConcatenateSmallFiles(Boolean concatenateSmallFiles)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		config.server.concatenateSmallFiles = concatenateSmallFiles;
	}
	
	@Override
	public void setRemoveStopwordsFromBooleanQuery(
			Boolean removeStopwordsFromBooleanQuery)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		config.server.removeStopwordsFromBooleanQuery = removeStopwordsFromBooleanQuery;
	}

	@Override
	public void setOptimizeHighlightedQueryParsing(
			Boolean highlightedQueryParsingOptimization)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		config.server.optimizeHighlightedQueryParsing = highlightedQueryParsingOptimization;
	}

	@Override
	public void setEnableContinuationQueryOptimization(
			Boolean optimizeContinuationQuery)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		config.server.enableContinuationQueryOptimization = optimizeContinuationQuery;
	}
	
	@Override
	public void setTempDirectory(String tempDirectory) {
		config.server.tempDirectory = tempDirectory;
	}

	@Override
	public void setInputQueueMemorySize(String inputQueueMemorySize) {
		config.server.inputQueueMemorySize = inputQueueMemorySize;
	}

	@Override
	public void setFlushToDiskThreshold(Integer flushToDiskThreshold) {
		config.server.flushToDiskThreshold = flushToDiskThreshold;
	}

	@Override
	public void setOutputQueueMemorySize(String outputQueueMemorySize) {
		config.server.outputQueueMemorySize = outputQueueMemorySize;
	}

	@Override
	public void setDocumentBatchMemorySize(String documentBatchMemorySize) {
		config.server.documentBatchMemorySize = documentBatchMemorySize;
	}

	@Override
	public void setDocumentDeleteBatchSize(Integer documentDeleteBatchSize) {
		config.server.documentDeleteBatchSize = documentDeleteBatchSize;
	}

	@Override
	public void setDocumentTimeout(Integer documentTimeout) {
		config.server.documentTimeout = documentTimeout;
	}

	@Override
	public void setDocumentRetryNumber(Integer documentRetryNumber) {
		config.server.documentRetryNumber = documentRetryNumber;
	}

	@Override
	public void setNumberOfTokenizers(Integer numberOfTokenizers) {
		config.server.numberOfTokenizers = numberOfTokenizers;
	}

	@Override
	public void setSearchableRefreshRateMS(Integer searchableRefreshRateMS) {
		config.server.searchableRefreshRateMS = searchableRefreshRateMS;
	}

	@Override
	public void setIdleCommitPointTimeoutMS(Integer idleCommitPointTimeoutMS) {
		config.server.idleCommitPointTimeoutMS = idleCommitPointTimeoutMS;
	}

	@Override
	public void setWaitOnIdleCollectionSec(Integer waitOnIdleCollectionSec) {
		config.server.waitOnIdleCollectionSec = waitOnIdleCollectionSec;
	}

	@Override
	public void setSearchablesMaintenancePulseMS(
			Integer searchablesMaintenancePulseMS) {
		config.server.searchablesMaintenancePulseMS = searchablesMaintenancePulseMS;
	}

	@Override
	public void setQueuePriorityCollectionTimeoutMS(
			Integer queuePriorityCollectionTimeoutMS) {
		config.server.queuePriorityCollectionTimeoutMS = queuePriorityCollectionTimeoutMS;
	}

	@Override
	public void setIndexingProgressWarningTimeMin(
			Integer indexingProgressWarningTimeMin) {
		config.server.indexingProgressWarningTimeMin = indexingProgressWarningTimeMin;
	}

	@Override
	public void setQueryCacheSizeMB(Integer queryCacheSizeMB) {
		config.server.queryCacheSizeMB = queryCacheSizeMB;
	}

	@Override
	public void setContainerFileTimeoutMin(Integer containerFileTimeoutMin) {
		config.server.containerFileTimeoutMin = containerFileTimeoutMin;
	}

	@Override
	public void setIdleBatchTimeoutMin(Integer idleBatchTimeoutMin) {
		config.server.idleBatchTimeoutMin = idleBatchTimeoutMin;
	}

	@Override
	public void setNumberOfPreprocessingThreads(
			Integer numberOfPreprocessingThreads) {
		config.server.numberOfPreprocessingThreads = numberOfPreprocessingThreads;
	}

	@Override
	public void setMaxConcurrentIndexingCollections(
			Integer maxConcurrentIndexingCollections) {
		config.server.maxConcurrentIndexingCollections = maxConcurrentIndexingCollections;
	}

	@Override
	public void setMaxMergeLoadForPurgingDeletions(
			Integer maxMergeLoadForPurgingDeletions) {
		config.server.maxMergeLoadForPurgingDeletions = maxMergeLoadForPurgingDeletions;
	}

	@Override
	public void setNumberOfIndexerThreads(Integer numberOfIndexerThreads) {
		config.server.numberOfIndexerThreads = numberOfIndexerThreads;
	}

	@Override
	public void setNumberOfSearchables(Integer numberOfSearchables) {
		config.server.numberOfSearchables = numberOfSearchables;
	}

	@Override
	public void setConcurrentSearchPoolSize(Integer concurrentSearchPoolSize) {
		config.server.concurrentSearchPoolSize = concurrentSearchPoolSize;
	}

	@Override
	public void setMaxConcurrentSearchTaskAllocationDelayMS(Integer maxDelayInMS) {
		config.server.maxConcurrentSearchTaskAllocationDelayMS = maxDelayInMS;
	}

	@Override
	public void setMaxSortedResultsAllowed(Integer maxSortedResultsAllowed) {
		config.server.maxSortedResultsAllowed = maxSortedResultsAllowed;
	}

	@Override
	public void setPluginsPath(String pluginsPath) {
		config.server.pluginsPath = pluginsPath;
	}

	@Override
	public void setSecurePort(Integer securePort) {
		config.server.securePort = securePort;
	}

	@Override
	public void setKeyStoreName(String keyStoreName) {
		config.server.keyStoreName = keyStoreName;
	}

	@Override
	public void setKeyStorePassword(String keyStorePassword) {
		config.server.keyStorePassword = keyStorePassword;
	}

	@Override
	public void setKeyStoreType(String keyStoreType) {
		config.server.keyStoreType = keyStoreType;
	}

	@Override
	public void setNumberOfIndexers(Integer numberOfIndexers) {
		config.server.numberOfIndexers = numberOfIndexers;
	}

	@Override
	public void setQueryExpansionLimit(Integer queryExpansionLimit) {
		config.server.queryExpansionLimit = queryExpansionLimit;
	}

	@Override
	public void setRangeQueryExpansionLimit(Integer rangeQueryExpansionLimit) {
		config.server.rangeQueryExpansionLimit = rangeQueryExpansionLimit;
	}

	@Override
	public void setIndexingChunkSize(String indexingChunkSize) {
		config.server.indexingChunkSize = indexingChunkSize;
	}

	public void setStellentPath(String stellentPath) {
		config.server.stellentPath = stellentPath;
	}

	@Override
	public void setErrorOnClientVersionValidation(
			Boolean errorOnClientVersionValidation) {
		config.server.errorOnClientVersionValidation = errorOnClientVersionValidation;
	}

	@Override
	public void setDebugMaxDocSnippetLength(Integer debugMaxDocSnippetLength)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.debugMaxDocSnippetLength = debugMaxDocSnippetLength;
	}

	@Override
	public void setIndexingTrace(Boolean indexingTrace)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.indexingTrace = indexingTrace;
	}

	@Override
	public void setDocumentQueueSize(Integer documentQueueSize)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.documentQueueSize = documentQueueSize;
	}

	@Override
	public void setMonitorQueuesFrequency(Integer monitorQueuesFrequency)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.monitorQueuesFrequency = monitorQueuesFrequency;
	}

	@Override
	public void setTermInfosIndexDivisorCollectionSizeGB(
			Integer termInfosIndexDivisorCollectionSizeGB) {
		config.server.termInfosIndexDivisorCollectionSizeGB = termInfosIndexDivisorCollectionSizeGB;
	}

	@Override
	public void setOutsideInMaxProcessableDocuments(
			Integer outsideInMaxProcessableDocuments)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.outsideInMaxProcessableDocuments = outsideInMaxProcessableDocuments;
	}

	@Override
	public void setTextExtractorMaxPoolSize(Integer textExtractorMaxPoolSize)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.textExtractorMaxPoolSize = textExtractorMaxPoolSize;
	}

	@Override
	public void setTextExtractorInitPoolSize(Integer textExtractorInitPoolSize)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.textExtractorInitPoolSize = textExtractorInitPoolSize;
	}

	@Override
	public void setTextExtractorTimeoutMS(Integer textExtractorTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.textExtractorTimeoutMS = textExtractorTimeoutMS;
	}

	@Override
	public void setEstimationQueryTimeoutMS(Integer estimationQueryTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.estimationQueryTimeoutMS = estimationQueryTimeoutMS;
	}

	public void setIdleSearchableTimeoutMS(Integer idleSearchableTimeoutMS) {
		config.server.idleSearchableTimeoutMS = idleSearchableTimeoutMS;
	}

	@Override
	public void setTransformationRetries(Integer transformationRetries)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.transformationRetries = transformationRetries;
	}

	/**
	 * Unlike most setters here, this one targets config.index rather than config.server, so the
	 * value lands in a different section of the config object.
	 */
	@Override
	public void setMaxBinaryTextSize(Integer maxBinaryTextSize) {
		config.index.maxBinaryTextSize = maxBinaryTextSize;
	}

	@Override
	public void setMaxDocumentSizeBytes(Integer maxDocumentSizeBytes) {
		config.server.maxDocumentSizeBytes = maxDocumentSizeBytes;
	}

	@Override
	public void setMaxExtractedDocumentSizeBytes(
			Integer maxExtractedDocumentSizeBytes) {
		config.server.maxExtractedDocumentSizeBytes = maxExtractedDocumentSizeBytes;
	}

	@Override
	public void setMaxIndexWriteLockMin(Integer maxIndexWriteLockMin) {
		config.server.maxIndexWriteLockMin = maxIndexWriteLockMin;
	}

	/**
	 * Also writes the index section, as do maxBinaryTextSize, maxTextSize, useSynonyms and
	 * useQueryCache, the five index-section setters of this class.
	 */
	@Override
	public void setMaxXmlTextSize(Integer maxXmlTextSize) {
		config.index.maxXmlTextSize = maxXmlTextSize;
	}

	@Override
	public void setMaxTextSize(Integer maxTextSize) {
		config.index.maxTextSize = maxTextSize;
	}

	@Override
	public void setStellentEnabled(Boolean stellentEnabled) {
		config.server.stellentEnabled = stellentEnabled;
	}

	@Override
	public void setEnableIndexerLogging(Boolean enableIndexerLogging) {
		config.server.enableIndexerLogging = enableIndexerLogging;
	}

	@Override
	public void setEnablePriorityStrategy(Boolean enablePriorityStrategy) {
		config.server.enablePriorityStrategy = enablePriorityStrategy;
	}

	public void setStellentVersion(String stellentVersion)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.stellentVersion = stellentVersion;
	}

	@Override
	public void setDocQueueDrainTimeInMillis(Integer docQueueDrainTimeInMillis)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.docQueueDrainTimeInMillis = docQueueDrainTimeInMillis;
	}

	@Override
	public void setStoreErrorInIndex(Boolean storeErrorInIndex)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.storeErrorInIndex = storeErrorInIndex;
	}

	/**
	 * The language list is kept as one unparsed string in the server section; splitting or
	 * checking it is left to whoever reads the field.
	 */
	public void setSupportedLanguages(String languages)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.supportedLanguages = languages;
	}

	/**
	 * Accepts and discards the value, so this call changes nothing a later read of the
	 * configuration could see.
	 */
	public void setServiceName(String serviceName)
			throws RestartRequiredException, ConcurrentModificationException {
		// intentionally does nothing
	}

	@Override
	public void setUseSynonyms(Boolean useSynonyms)
			throws RestartRequiredException, ConcurrentModificationException {
		config.index.useSynonyms = useSynonyms;
	}

	@Override
	public void setUseQueryCache(Boolean useQueryCache)
			throws RestartRequiredException, ConcurrentModificationException {
		config.index.useQueryCache = useQueryCache;
	}

	/**
	 * Writes config.query; this setter, estimateAccuracyThreshold and
	 * enableCaseInsensitiveEstimate are the only setters in this class that touch that section.
	 */
	@Override
	public void setMaxQueryCharacterLength(Integer maxQueryCharacterLength)
			throws RestartRequiredException, ConcurrentModificationException {
		config.query.maxQueryCharacterLength = maxQueryCharacterLength;
	}

	@Override
	public void setEstimateAccuracyThreshold(Integer estimateAccuracyThreshold)
			throws RestartRequiredException, ConcurrentModificationException {
		config.query.estimateAccuracyThreshold = estimateAccuracyThreshold;
	}

	@Override
	public void setEnableCaseInsensitiveEstimate(Boolean enableCaseInsensitiveEstimate)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException {
		config.query.enableCaseInsensitiveEstimate = enableCaseInsensitiveEstimate;
	}
	
	@Override
	public void setMaxXmlTagsPerMB(Integer maxXmlTagsPerMB)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		// intentionally does nothing
	}

	/**
	 * Rewrites the log location inside two properties files in the folder given by getConfigPath()
	 * rather than assigning any field of config.
	 */
	@Override
	public void setLogFolder(String logPath) throws RestartRequiredException,
			ConcurrentModificationException, IOException {
		// Updated first, so if this call throws IOException the second file keeps its old log path
		// and the two files disagree.
		InyoUtil.updateLoggingPath(getConfigPath() + File.separator
				+ "ecmts_logging.properties", logPath);
		// Built the same way as the first path, config path plus File.separator plus file name,
		// for example <configPath>/ecmts_config_logging.properties on Unix.
		InyoUtil.updateLoggingPath(getConfigPath() + File.separator
				+ "ecmts_config_logging.properties", logPath);
	}

	@Override
	public void setLogLevel(String logLevel) throws RestartRequiredException,
			ConcurrentModificationException, IOException {
		// intentionally does nothing
	}

	/**
	 * Stores the paths as one string in a normalized form: each entry unquoted, canonical,
	 * lowercased on Windows and ending in File.separator, joined again with File.pathSeparator. On
	 * Unix, "'/data/a':/data/b" becomes "/data/a/:/data/b/" when neither path involves a symbolic
	 * link.
	 */
	@Override
	public void setCollectionBaseFolders(String paths)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		// A null argument clears the stored value instead of producing an empty string.
		if (paths == null) {
			config.server.collectionBaseFolders = null;
			return;
		}

		// File.pathSeparator is ':' on Unix and ';' on Windows, neither special in the regex that
		// split takes. Trailing empty entries are dropped by split, but a leading or doubled
		// separator yields an empty entry that is still processed below.
		String[] list = paths.split(File.pathSeparator);
		StringBuffer sb = new StringBuffer();
		for (String path : list) {
			// trim enclosing quotes if any
			if (path!=null && path.matches("'.+'|\".+\"")) {
				// The regex needs the same quote at both ends and at least one character between,
				// so 'x' becomes x while '' or a mixed 'x" is left untouched. Stripping must come
				// before canonicalization, or the quotes would become part of the file name.
				path = path.substring(1, path.length() - 1);
			}
			
			// canonical path
			try {
				// Resolves relative entries and . or .. segments, so the same folder written in
				// different spellings is stored as the same string.
				path = new File(path).getCanonicalPath();
			} catch (IOException e) {
				// On failure the stack trace is printed and the loop keeps the unquoted but
				// non-canonical path rather than dropping the entry.
				e.printStackTrace();
			}

			// lowercase for WINDOWS platform
			if (InyoUtil.isWindows()) {
				// Runs after canonicalization, so the stored string is lowercase whatever casing
				// getCanonicalPath returns. The Windows separator is a backslash, which
				// lowercasing leaves alone.
				path = path.toLowerCase();
			}

			// append a slash ending
			if (!path.endsWith(File.separator)) {
				// Canonical paths usually lack a trailing separator, but a root such as / or c:\
				// already ends with one, and this check keeps it from doubling.
				path = path + File.separator;
			}

			// The separator goes only between entries, so a single path yields no leading or
			// trailing pathSeparator.
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			sb.append(path);
		}
		// An empty input string is not treated like null: split returns one empty entry, which
		// still passes through every step above before this assignment.
		config.server.collectionBaseFolders = sb.toString();
	}

	@Override
	public void setMsgKey2TaskErrorTypeMap(String msgKey2TaskErrorTypeMap)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.msgKey2TaskErrorTypeMap = msgKey2TaskErrorTypeMap;
	}

	@Override
	public void setClientVersion(String clientVersion)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.clientVersion = clientVersion;
	}

	/**
	 * The cache size is a Long while the block size in KB is an Integer, matching the types of the
	 * server-section fields they fill.
	 */
	@Override
	public void setBlockCacheSizeMB(Long blockCacheSizeMB)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.blockCacheSizeMB = blockCacheSizeMB;
	}

	@Override
	public void setBlockCacheBlockSizeKB(Integer blockCacheBlockSizeKB)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.blockCacheBlockSizeKB = blockCacheBlockSizeKB;
	}

	@Override
	public void setQueryHistoryMaxItems(Long queryHistoryMaxItems)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.queryHistoryMaxItems = queryHistoryMaxItems;
	}

	@Override
	public void setEnableAsciiFoldingFilter(Boolean enableAsciiFoldingFilter)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.enableAsciiFoldingFilter = enableAsciiFoldingFilter;
	}
	
	@Override
	public void setTextExtractorCommCheck(Boolean textExtractorCommCheck)
			throws RestartRequiredException,
			ConcurrentModificationException {
		config.server.textExtractorCommCheck = textExtractorCommCheck;
	}

	@Override
	public void setTextExtractorMemoryLimit(Long textExtractorMemoryLimit)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.textExtractorMemoryLimit = textExtractorMemoryLimit;
	}

	@Override
	public void setResultQueueCapacity(Integer resultQueueCapacity)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.resultQueueCapacity = resultQueueCapacity;
	}

	@Override
	public void setWarnNoIndexableContent(Boolean warnNoIndexableContent)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.warnNoIndexableContent = warnNoIndexableContent;
	}

	@Override
	public void setHeapMemCheckIntervalSec(Integer heapMemCheckIntervalSec)
			throws RestartRequiredException, ConcurrentModificationException {
		config.server.heapMemCheckIntervalSec = heapMemCheckIntervalSec;
	}

	@Override
	public void setPushIntoQueueTimeoutSec(Integer pushIntoQueueTimeoutSec)
			throws RestartRequiredException, ConcurrentModificationException {
		// Last of the direct server-section assignments; like the others it does nothing beyond
		// setting the field.
		config.server.pushIntoQueueTimeoutSec = pushIntoQueueTimeoutSec;
	}
}
