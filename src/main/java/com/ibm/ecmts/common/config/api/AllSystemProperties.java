/*
 * Declares the system-wide configuration contract as one interface that joins annotated getters
 * with plain setters. Each getter carries a CFGAnnotation giving SYSTEM scope, the advanced flag
 * and a description, and some also set editable, restart, hidden, subSystem or a list of validator
 * classes. The setters form a second block and declare the checked exceptions that a change can
 * raise. Every setter declares RestartRequiredException and this package family's own
 * ConcurrentModificationException, and a few add ValidationException or IOException. Values use
 * boxed Integer, Long, Boolean or String, so null is a value that callers can meet.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;
import com.ibm.ecmts.common.config.validation.AcceptorThreadsRangeValidator;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.DocumentQueueSizeRangeValidator;
import com.ibm.ecmts.common.config.validation.FlushToDiskValidator;
import com.ibm.ecmts.common.config.validation.NullableValidator;
import com.ibm.ecmts.common.config.validation.PathListValidator;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.TimeValidator;
import com.ibm.ecmts.common.config.validation.TypeValidator;
import com.ibm.ecmts.common.config.validation.TypeValidatorNegativeValueAllowed;
import com.ibm.ecmts.common.config.validation.TypeValidatorZeroValueAllowed;
import com.ibm.ecmts.common.config.validation.ValidationException;

import java.io.IOException;

/**
 * Inherits AllCollectionProperties and BaseSystemProperties, so an implementation must satisfy
 * those contracts as well as this one. Only the getters carry CFGAnnotation, so all metadata for a
 * property, including its validator list, sits on the getter and not on the matching setter.
 */
public interface AllSystemProperties extends AllCollectionProperties, BaseSystemProperties {
	
	/**
	 * Lists four validators: StateValidator, AcceptorThreadsRangeValidator, TypeValidator and
	 * NullableValidator. It is one of five properties here whose list includes NullableValidator.
	 * No restart attribute is given, so the annotation's default applies.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of acceptor threads", validators = {
		StateValidator.class, AcceptorThreadsRangeValidator.class, TypeValidator.class, NullableValidator.class })
	public Integer getAcceptorThreads();

	/**
	 * editable = false sets the read-only flag in the metadata and no validators are listed. A
	 * setter, setBackLog, is still declared in the setter block.
	 */
	@CFGAnnotation(editable = false, scope = Scope.SYSTEM, advanced = true, description = "Back log of Socket")
	public Integer getBackLog();

	/**
	 * restart is explicitly false. The validator list holds StateValidator, FlushToDiskValidator
	 * and TypeValidator, and unlike the acceptor-thread list it has no NullableValidator.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Flush to disk threshold", validators = {
		StateValidator.class, FlushToDiskValidator.class, TypeValidator.class })
	public Integer getFlushToDiskThreshold();

	/**
	 * Carries no validators and no restart attribute, so only the annotation's defaults govern it.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of tokenizer")
	public Integer getNumberOfTokenizers();

	/**
	 * The value is in milliseconds per its description, so 30000 means a check every 30 seconds.
	 * Its validators are TypeValidatorZeroValueAllowed, StateValidator and NullableValidator,
	 * listed in that order, and restart is false.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = false, description = "Time period (in milliseconds) for checking whether the index has changed and the searchable must be reopened.", validators = {
		TypeValidatorZeroValueAllowed.class, StateValidator.class, NullableValidator.class })
	public Integer getSearchableRefreshRateMS();

	/**
	 * The timeout is in milliseconds, so 600000 means ten minutes of inactivity. restart is
	 * explicitly true.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, description = "Specifies the time (in milliseconds) to wait for new activity before removing an idle commit point from the disk.")
	public Integer getIdleCommitPointTimeoutMS();

	/**
	 * Unlike its millisecond neighbours, this value is in seconds: 300 means five minutes before
	 * an idle collection is closed. restart is true.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, description = "Specifies the time (in seconds) to wait for new activity before closing an idle collection. ")
	public Integer getWaitOnIdleCollectionSec();
	
	/**
	 * The interval between searchable cache maintenance runs is in milliseconds, and restart is
	 * true.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, description = "Specifies the time (in milliseconds) between searchable cache maintenance runs.")
	public Integer getSearchablesMaintenancePulseMS();

	/**
	 * Its description ties it to getMaxConcurrentIndexingCollections and to the priority-strategy
	 * flag from getEnablePriorityStrategy. The value is in milliseconds, so 60000 caps one
	 * collection's turn at a minute.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, description = "When the server handles indexing for more collections than are specified by the maxConcurrentIndexingCollections parameter, the queuePriorityCollectionTimeoutMS parameter specifies the maximum time (in milliseconds) for processing indexing requests for a specific collection. ")
	public Integer getQueuePriorityCollectionTimeoutMS();

	/**
	 * The value is in minutes, so 30 means half an hour without indexing progress before the
	 * warning and core dump that the description names.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, description = " When indexing has not progressed for the specified amount of time (in minutes), the server issues a warning and a Java core dump for debugging purposes.")
	public Integer getIndexingProgressWarningTimeMin();

	/**
	 * Sized in megabytes. There are no validators and no restart attribute.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Specifies the size (in MB) of the query cache.")
	public Integer getQueryCacheSizeMB();

	/**
	 * Spells out restart, editable and hidden explicitly rather than relying on defaults. The
	 * value is in minutes and is validated by StateValidator and TimeValidator.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, editable = true, hidden = false, description = "Maximum time in minutes to wait for content to be extracted from a container file (such as a zip file) before stopping processing on the file.", validators = {
		StateValidator.class, TimeValidator.class })
	public Integer getContainerFileTimeoutMin();
	
	/**
	 * The validators element names a single class without braces, which Java accepts as a
	 * one-element array. restart is false and the value is in minutes.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = false, hidden = false, editable = true, description = "Specifies the maximum time (in minutes) to wait for an idle batch of documents to continue indexing. If the value is exceeded, the batch is cancelled.", validators = TimeValidator.class)
	public Integer getIdleBatchTimeoutMin();
	
	/**
	 * A thread count with no validators and no restart attribute.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of preprocessor threads")
	public Integer getNumberOfPreprocessingThreads();

	/**
	 * A thread count with no validators. A separate setter, setNumberOfIndexers, is declared
	 * alongside setNumberOfIndexerThreads.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of indexing threads")
	public Integer getNumberOfIndexerThreads();

	/**
	 * Referenced by name in the descriptions of the queue-priority timeout and the
	 * priority-strategy flag, which only apply when more collections are indexing than this limit.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Max concurrent Number of indexrs")
	public Integer getMaxConcurrentIndexingCollections();

	/**
	 * A count of background merges, with no validators.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Max merges running on backgroung to allow purging deletions")
	public Integer getMaxMergeLoadForPurgingDeletions();

	/**
	 * The count of searchable instances, with no validators or restart attribute.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of searchable instances")
	public Integer getNumberOfSearchables();
	
	/**
	 * Sizes the pool used for concurrent search. Its description says the pool applies only when
	 * that optimization is enabled.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of threads allocated to concurrent search optimization when enabled.")
	public Integer getConcurrentSearchPoolSize();
	
	/**
	 * The value is in milliseconds, so 50 allows up to 50 ms for concurrent search tasks to be
	 * allocated.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Maximum delay (in milliseconds) to allow for concurrent search task allocation.")
	public Integer getMaxConcurrentSearchTaskAllocationDelayMS();
	
	/**
	 * The value is in milliseconds and restart is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Idle timeout (in ms) for searchables.")
	public Integer getIdleSearchableTimeoutMS();

	/**
	 * restart is false and no validators are listed.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Maximum sorted results allowed")
	public Integer getMaxSortedResultsAllowed();

	/**
	 * Typed as String and marked editable. No validators are attached, and setKeyStorePassword
	 * takes the new value.
	 */
	@CFGAnnotation(editable = true, scope = Scope.SYSTEM, advanced = true, description = "Key store password")
	public String getKeyStorePassword();

	/**
	 * Typed as String and editable. The paired setter is setKeyStoreType.
	 */
	@CFGAnnotation(editable = true, scope = Scope.SYSTEM, advanced = true, description = "Key store type")
	public String getKeyStoreType();

	/**
	 * The general query expansion limit. Range queries have their own limit in
	 * getRangeQueryExpansionLimit.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Query expansion limit")
	public Integer getQueryExpansionLimit();

	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Range query expansion limit")
	public Integer getRangeQueryExpansionLimit();

	/**
	 * Typed as String rather than a number, and setIndexingChunkSize also takes a String. restart
	 * is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Indexing chunk size")
	public String getIndexingChunkSize();

	/**
	 * restart is false. Its description ties it to detailed low-level logging on indexing objects.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Enables detailed low-level logging on indexing objects.", restart = false)
	public Boolean getEnableIndexerLogging();

	/**
	 * Boolean flag with restart true. Its description links it to
	 * getMaxConcurrentIndexingCollections.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Enables indexing optimization when the server handles indexing for more collections than are specified by the maxConcurrentIndexingCollections parameter.", restart = true)
	public Boolean getEnablePriorityStrategy();

	/**
	 * editable = false, and this interface declares no setter for the path.
	 */
	@CFGAnnotation(editable = false, scope = Scope.SYSTEM, advanced = true, description = "Path to the INSO installation")
	public String getStellentPath();

	/**
	 * Unlike the path and version entries beside it, this flag has no editable = false, and
	 * setStellentEnabled is declared among the setters.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "If INSO enabled")
	public Boolean getStellentEnabled();

	/**
	 * editable = false. As with the installation path, no setter for the version is declared in
	 * this interface.
	 */
	@CFGAnnotation(editable = false, scope = Scope.SYSTEM, advanced = true, description = "INSO version")
	public String getStellentVersion();

	/**
	 * The value is in milliseconds per its name, and restart is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Document queue draining time.")
	public Integer getDocQueueDrainTimeInMillis();

	/**
	 * Boolean flag with restart false. It is changed through setStoreErrorInIndex.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Store error in index")
	public Boolean getStoreErrorInIndex();

	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Emmit error on client version validation")
	public Boolean getErrorOnClientVersionValidation();

	/**
	 * restart is false. It caps snippet length for debugging, and setDebugMaxDocSnippetLength
	 * changes it.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Debug maximum document snippet length")
	public Integer getDebugMaxDocSnippetLength();

	/**
	 * The name says trace but the description says copies of indexed content are stored in the
	 * server. restart is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Store copies of the content that is indexed in the server")
	public Boolean getIndexingTrace();

	/**
	 * The validators are StateValidator, DocumentQueueSizeRangeValidator,
	 * TypeValidatorNegativeValueAllowed and NullableValidator. The same negative-allowed type
	 * validator also appears on getMonitorQueuesFrequency and getTextExtractorMaxPoolSize.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Document queue size", validators = {
		StateValidator.class, DocumentQueueSizeRangeValidator.class, TypeValidatorNegativeValueAllowed.class, NullableValidator.class })
	public Integer getDocumentQueueSize();

	/**
	 * restart is false. Validation runs through StateValidator and
	 * TypeValidatorNegativeValueAllowed only.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Monitor Queues frequency", validators = {
		StateValidator.class, TypeValidatorNegativeValueAllowed.class })
	public Integer getMonitorQueuesFrequency();

	/**
	 * Editable with restart false. setIPV6 opens the setter block.
	 */
	@CFGAnnotation(editable = true, restart = false, scope = Scope.SYSTEM, advanced = true, description = "IP version 6 set")
	public Boolean getIPV6();

	// Hidden Configuration
	@CFGAnnotation(editable = true, restart = false, hidden = true, scope = Scope.SYSTEM, advanced = true, description = "Open REST API")
	public Boolean getRest();

	// Hidden Configuration
	@CFGAnnotation(editable = true, restart = false, hidden = true, scope = Scope.SYSTEM, advanced = true, description = "Time out in ms for query estimation")
	public Integer getEstimationQueryTimeoutMS();

	/**
	 * Expressed in gigabytes of collection size. It has no validators.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Term Infos Index Divisor Collection Size in GB")
	public Integer getTermInfosIndexDivisorCollectionSizeGB();
 
	/**
	 * Its description counts documents before the extraction component is restarted, which ties it
	 * to the INSO entries above.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of documents that will be processed before Stellent is restarted")
	public Integer getOutsideInMaxProcessableDocuments();

	/**
	 * Shares its validator pair with getMonitorQueuesFrequency. The pool's starting size comes
	 * separately from getTextExtractorInitPoolSize.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Maximum size of the textExtractor pool", validators = {
		StateValidator.class, TypeValidatorNegativeValueAllowed.class })
	public Integer getTextExtractorMaxPoolSize();

	/**
	 * A retry count with no validators.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Number of transformation retries")
	public Integer getTransformationRetries();

	/**
	 * The pool's starting size, paired with the maximum from getTextExtractorMaxPoolSize. Neither
	 * annotation relates the two values.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Initial size of the textExtractor pool")
	public Integer getTextExtractorInitPoolSize();

	/**
	 * The value is in milliseconds, so 120000 allows two minutes of text extraction.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Maximum time (in milliseconds) that is allowed for text extraction")
	public Integer getTextExtractorTimeoutMS();
	
	/**
	 * restart is false. Its setter is one of the group that also declares ValidationException.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Use concatenation of small files functionality")
	public Boolean getConcatenateSmallFiles();

	/**
	 * The description's own example, "the AND cat", shows a boolean query whose stopword would be
	 * removed when this flag is true.
	 */
	@CFGAnnotation(restart = false , scope = Scope.SYSTEM, advanced = true, description = "Remove stopwords from queries that contain boolean operators, ex. the AND cat")
	public Boolean getRemoveStopwordsFromBooleanQuery();

	
	/**
	 * A Boolean with no restart attribute, so the default applies.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Use parsing optimization for highlighted queries")
	public Boolean getOptimizeHighlightedQueryParsing();
		
	/**
	 * Its description says stored query history serves paged queries. The size of that history is
	 * set by getQueryHistoryMaxItems.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Enables the search server to store query history that can be used to optimize paged queries.")
	public Boolean getEnableContinuationQueryOptimization();
	
	/**
	 * One of only two properties here that set subSystem, both to QUERY. restart is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, subSystem = SubSystem.QUERY, advanced = true, description = "On estimated search accurancy less than threashould will be treated as exact count")
	public Integer getEstimateAccuracyThreshold();
	
	/**
	 * The second QUERY-subsystem property, and unlike the first it sets restart true.
	 */
	@CFGAnnotation(restart = true, scope = Scope.SYSTEM, subSystem = SubSystem.QUERY, advanced = true, description = "Treats query string in case-insensitive manner for estimate search.")
	public Boolean getEnableCaseInsensitiveEstimate();
	
	/**
	 * The name speaks of XML tags while the description speaks of terms per megabyte of document.
	 * restart is false.
	 */
	@CFGAnnotation(restart = false, scope = Scope.SYSTEM, advanced = true, description = "Maximum terms allowed for each MB of document")
	public Integer getMaxXmlTagsPerMB();

	/**
	 * The value is a semicolon-separated list, so "a;b" names two base folders, while a single '*'
	 * allows any location. PathListValidator checks it after StateValidator and NullableValidator.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, editable = true, advanced = true, description = "Specifies the list of semicolon-separated base folders where collection can be read and written. A value of '*' means that collections can be read and written from any location.", validators = {StateValidator.class, NullableValidator.class, PathListValidator.class})
	public String getCollectionBaseFolders();
	
	/**
	 * hidden is true, so it is flagged out of the normal listing, yet editable is true. A null
	 * value is handled by NullableValidator.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, editable = true, hidden = true, advanced = true, description = "Specifies the mapping of message IDs to TASK_ERROR type messages", validators = {StateValidator.class, NullableValidator.class})
	public String getMsgKey2TaskErrorTypeMap();

	/**
	 * Hidden and editable. Its single validator, StateValidator, is given without braces.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, editable = true, hidden = true, advanced = true, description = "Specifies the client version used with that server", validators = StateValidator.class )
	public String getClientVersion();
	
	/**
	 * Typed as Long, and setBlockCacheSizeMB takes a Long to match.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Specifies the maximum size (in MB) of the block cache.")
	public Long getBlockCacheSizeMB();
	
	/**
	 * A Long item count that bounds the query history used by the continuation-query optimization
	 * flag.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Specifies the max number of items in query history.")
	public Long getQueryHistoryMaxItems();
	
	/**
	 * Blocks are sized in kilobytes while the cache total is in megabytes. With 512 MB and 64 KB
	 * blocks, that gives 512 * 1024 / 64 = 8192 blocks.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, description = "Specifies the size (in KB) of each individual block in the cache.")
	public Integer getBlockCacheBlockSizeKB();
	
	/**
	 * Explicitly editable, not hidden, and restart is false.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = false, hidden = false, editable = true, description = "Specify whether Lucene AsciiFoldingFilter should be applied during indexing and searching.")
	public Boolean getEnableAsciiFoldingFilter();

	/**
	 * Per the description the check interval is fixed at 15 minutes, and this flag only switches
	 * it on or off.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = false, hidden = false, editable = true, description = "Specify if regular (15 minute) communication checks between the server and text extractors should be done.")
	public Boolean getTextExtractorCommCheck();
	
	/**
	 * A Long holds a byte limit such as 4294967296 (4 GiB), which is larger than Integer.MAX_VALUE
	 * (2147483647). Only TypeValidatorZeroValueAllowed is attached, and restart is true.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, hidden = false, editable = true, description = "Specifies the memory limit (in bytes) for the textExtractor process.",
			validators = TypeValidatorZeroValueAllowed.class)
	public Long getTextExtractorMemoryLimit();
	
	/**
	 * restart is true, and there are no validators.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, hidden = false, editable = true, description = "Specifies the result output queue capacity.")
	public Integer getResultQueueCapacity();

	/**
	 * Boolean with restart true. Its setter is setWarnNoIndexableContent.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, hidden = false, editable = true, description = "Log a warning message if document has no indexable content or property value.")
	public Boolean getWarnNoIndexableContent();
	
	/**
	 * The value is in seconds, so 60 means one low-heap check per minute. restart is false.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = false, hidden = false, editable = true, description = "The frequency (seconds) at which the server checks for a low heap memory condition that could require the server to shut down.")
	public Integer getHeapMemCheckIntervalSec();
	
	/**
	 * The value is in seconds, and restart is true.
	 */
	@CFGAnnotation(scope = Scope.SYSTEM, advanced = true, restart = true, hidden = false, editable = true, description = "The number of seconds to wait before timeing out and pushing a document into the inputQueue.")
	public Integer getPushIntoQueueTimeoutSec();
	
	/**
	 * The setters start here and carry no annotations. The getter's metadata is what marks this
	 * value as restart = false.
	 */
	public void setIPV6(Boolean ipv6) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setRest(Boolean rest) throws RestartRequiredException, ConcurrentModificationException;
	
	/**
	 * Validation rules for this value live on getAcceptorThreads, and this declaration does not
	 * list ValidationException.
	 */
	public void setAcceptorThreads(Integer acceptorThreads) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Takes a String path. It is one of several path setters, along with the temp, install and
	 * plugins paths, that have no annotated getter in this interface.
	 */
	public void setConfigPath(String configPath) throws RestartRequiredException, ConcurrentModificationException;

	public void setFlushToDiskThreshold(Integer flushToDiskThreshold) throws RestartRequiredException, ConcurrentModificationException;

	public void setNumberOfTokenizers(Integer numberOfTokenizers) throws RestartRequiredException, ConcurrentModificationException;

	public void setSearchableRefreshRateMS(Integer searchableRefreshRateMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setIdleCommitPointTimeoutMS(Integer idleCommitPointTimeoutMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setWaitOnIdleCollectionSec(Integer waitOnIdleCollectionSec) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setSearchablesMaintenancePulseMS(Integer searchablesMaintenancePulseMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setQueuePriorityCollectionTimeoutMS(Integer queuePriorityCollectionTimeoutMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setIndexingProgressWarningTimeMin(Integer indexingProgressWarningTimeMin) throws RestartRequiredException, ConcurrentModificationException;

	public void setQueryCacheSizeMB(Integer queryCacheSizeMB) throws RestartRequiredException, ConcurrentModificationException;

	public void setContainerFileTimeoutMin(Integer containerFileTimeoutMin) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setIdleBatchTimeoutMin(Integer idleBatchTimeoutMin) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Grouped with the indexer-thread and tokenizer counts. Each takes a boxed Integer, so null
	 * can be passed.
	 */
	public void setNumberOfPreprocessingThreads(Integer numberOfPreprocessingThreads) throws RestartRequiredException, ConcurrentModificationException;

	public void setNumberOfIndexerThreads(Integer numberOfIndexerThreads) throws RestartRequiredException, ConcurrentModificationException;

	public void setMaxConcurrentIndexingCollections(Integer maxConcurrentIndexingCollections) throws RestartRequiredException, ConcurrentModificationException;

	public void setMaxMergeLoadForPurgingDeletions(Integer maxMergeLoadForPurgingDeletions) throws RestartRequiredException, ConcurrentModificationException;

	public void setNumberOfSearchables(Integer numberOfSearchables) throws RestartRequiredException, ConcurrentModificationException;

	public void setConcurrentSearchPoolSize(Integer concurrentSearchPoolSize) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setMaxConcurrentSearchTaskAllocationDelayMS(Integer maxConcurrentSearchTaskAllocationDelayMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setMaxSortedResultsAllowed(Integer maxSortedResultsAllowed) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Takes the password as a plain String, matching the String type that getKeyStorePassword
	 * returns.
	 */
	public void setKeyStorePassword(String keyStorePassword) throws RestartRequiredException, ConcurrentModificationException;

	public void setKeyStoreType(String keyStoreType) throws RestartRequiredException, ConcurrentModificationException;

	public void setKeyStoreName(String keyStoreName) throws RestartRequiredException, ConcurrentModificationException;

	public void setDebugMaxDocSnippetLength(Integer debugMaxDocSnippetLength) throws RestartRequiredException, ConcurrentModificationException;

	public void setIndexingTrace(Boolean indexingTrace) throws RestartRequiredException, ConcurrentModificationException;

	public void setTermInfosIndexDivisorCollectionSizeGB(Integer termInfosIndexDivisorCollectionSizeGB) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setOutsideInMaxProcessableDocuments(Integer outsideInMaxProcessableDocuments) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * The maximum pool size pairs with setTextExtractorInitPoolSize. Neither declaration checks
	 * one value against the other.
	 */
	public void setTextExtractorMaxPoolSize(Integer textExtractorMaxPoolSize) throws RestartRequiredException, ConcurrentModificationException;

	public void setTextExtractorInitPoolSize(Integer textExtractorInitPoolSize) throws RestartRequiredException, ConcurrentModificationException;

	public void setTextExtractorTimeoutMS(Integer textExtractorTimeoutMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setEstimationQueryTimeoutMS(Integer estimationQueryTimeoutMS) throws RestartRequiredException, ConcurrentModificationException;

	public void setTransformationRetries(Integer transformationRetries) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * The getter's validator list, including the range and nullable validators, governs this
	 * value. This declaration does not list ValidationException.
	 */
	public void setDocumentQueueSize(Integer documentQueueSize) throws RestartRequiredException, ConcurrentModificationException;

	public void setMonitorQueuesFrequency(Integer monitorQueuesFrequency) throws RestartRequiredException, ConcurrentModificationException;

	public void setStoreErrorInIndex(Boolean storeErrorInIndex) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Declared separately from setNumberOfIndexerThreads, and the two take distinct values.
	 */
	public void setNumberOfIndexers(Integer numberOfIndexers) throws RestartRequiredException, ConcurrentModificationException;

	public void setEnableIndexerLogging(Boolean enableIndexerLogging) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setEnablePriorityStrategy(Boolean enablePriorityStrategy) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * The only setter for the three INSO entries; the path and version have none here.
	 */
	public void setStellentEnabled(Boolean stellentEnabled) throws RestartRequiredException, ConcurrentModificationException;

	public void setErrorOnClientVersionValidation(Boolean errorOnClientVersionValidation) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Takes a String to match the String returned by getIndexingChunkSize.
	 */
	public void setIndexingChunkSize(String indexingChunkSize) throws RestartRequiredException, ConcurrentModificationException;

	public void setQueryExpansionLimit(Integer queryExpansionLimit) throws RestartRequiredException, ConcurrentModificationException;

	public void setRangeQueryExpansionLimit(Integer rangeQueryExpansionLimit) throws RestartRequiredException, ConcurrentModificationException;

	public void setDocQueueDrainTimeInMillis(Integer docQueueDrainTimeInMillis) throws RestartRequiredException, ConcurrentModificationException;

	public void setTempDirectory(String tempDirectory) throws RestartRequiredException, ConcurrentModificationException;

	public void setInstallPath(String installPath) throws RestartRequiredException, ConcurrentModificationException;

	public void setPluginsPath(String pluginsPath) throws RestartRequiredException, ConcurrentModificationException;
	
	/**
	 * From here through setCollectionBaseFolders, each setter also declares ValidationException,
	 * so callers must handle three checked exceptions.
	 */
	public void setConcatenateSmallFiles(Boolean concatenateSmallFiles) throws RestartRequiredException, ConcurrentModificationException, ValidationException;
	
	public void setRemoveStopwordsFromBooleanQuery(Boolean removeStopwordsFromBooleanQuery) throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public void setOptimizeHighlightedQueryParsing(Boolean optimizeHighlightedQueryParsing) throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public void setEnableContinuationQueryOptimization(Boolean enableContinuationQueryOptimization) throws RestartRequiredException, ConcurrentModificationException, ValidationException ;		
	
	/**
	 * Belongs to the QUERY subsystem through the getter's metadata, and the getter marks it
	 * restart = false.
	 */
	public void setEstimateAccuracyThreshold(Integer estimateAccuracyThreshold) throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public void setEnableCaseInsensitiveEstimate(Boolean enableCaseInsensitiveEstimate) throws RestartRequiredException, ConcurrentModificationException, ValidationException;
	
	public void setMaxXmlTagsPerMB(Integer maxXmlTagsPerMB) throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Paired with the getter that lists PathListValidator, and declares ValidationException so
	 * that a badly formed folder list can be reported.
	 */
	public void setCollectionBaseFolders(String collectionBaseFolders) throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Unlike the setters just before it, this one does not declare ValidationException, even
	 * though its getter lists validators.
	 */
	public void setMsgKey2TaskErrorTypeMap(String msgKey2TaskErrorTypeMap) throws RestartRequiredException, ConcurrentModificationException;

	public void setClientVersion(String clientVersion) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Lists ValidationException first. The order of a throws clause has no effect in Java, so
	 * callers catch the same three exceptions as in setSecurePort.
	 */
	public void setPort(Integer port) throws ValidationException, ConcurrentModificationException, RestartRequiredException;
	
	/**
	 * Declares only the two exceptions that every setter shares, listed in reverse order. The
	 * getter is flagged editable = false.
	 */
	public void setBackLog(Integer backLog) throws ConcurrentModificationException, RestartRequiredException;
	
	public void setDocumentRetryNumber(Integer documentRetryNumber) throws RestartRequiredException, ConcurrentModificationException; 

	public void setSecurePort(Integer securePort) throws ValidationException, RestartRequiredException, ConcurrentModificationException;

	public void setMaxHeapSize(String maxHeapSize) throws RestartRequiredException, ConcurrentModificationException;

	public void setDefaultDataDirectory(String defaultDataDirectory) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Adds IOException, a checked exception, so callers must catch or declare it alongside the
	 * configuration exceptions.
	 */
	public void setLogFolder(String logFolder) throws RestartRequiredException, ConcurrentModificationException, IOException;

	/**
	 * Also declares IOException, like setLogFolder. The level is passed as a String.
	 */
	public void setLogLevel(String logLevel) throws RestartRequiredException, ConcurrentModificationException, IOException;

	/**
	 * Takes an Integer byte count, which is limited to 2147483647 bytes.
	 */
	public void setMaxDocumentSizeBytes(Integer maxDocumentSizeBytes) throws RestartRequiredException, ConcurrentModificationException;

	public void setMaxExtractedDocumentSizeBytes(Integer maxExtractedDocumentSizeBytes) throws RestartRequiredException, ConcurrentModificationException;

	public void setMaxIndexWriteLockMin(Integer maxIndexWriteLockMin) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Takes a Long to match getBlockCacheSizeMB, while the block size setter below takes an
	 * Integer.
	 */
	public void setBlockCacheSizeMB(Long blockCacheSizeMB) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setQueryHistoryMaxItems(Long queryHistoryMaxItems) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setBlockCacheBlockSizeKB(Integer blockCacheBlockSizeKB) throws RestartRequiredException, ConcurrentModificationException;

	public void setEnableAsciiFoldingFilter(Boolean enableAsciiFoldingFilter) throws RestartRequiredException, ConcurrentModificationException;

	public void setTextExtractorCommCheck(Boolean textExtractorCommCheck) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * Takes a Long byte limit, matching the getter's type.
	 */
	public void setTextExtractorMemoryLimit(Long textExtractorMemoryLimit) throws RestartRequiredException, ConcurrentModificationException;
	
	public void setResultQueueCapacity(Integer resultQueueCapacity) throws RestartRequiredException, ConcurrentModificationException;

	public void setWarnNoIndexableContent(Boolean warnNoIndexableContent) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * The value is in seconds, and the getter marks it restart = false.
	 */
	public void setHeapMemCheckIntervalSec(Integer heapMemCheckIntervalSec) throws RestartRequiredException, ConcurrentModificationException;

	/**
	 * The last setter, paired with getPushIntoQueueTimeoutSec. The value is in seconds and the
	 * getter marks it restart = true.
	 */
	public void setPushIntoQueueTimeoutSec(Integer pushIntoQueueTimeoutSec) throws RestartRequiredException, ConcurrentModificationException;

}
