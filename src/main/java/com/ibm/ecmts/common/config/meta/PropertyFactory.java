/*
 * Static entry point for the configuration meta types. It creates SystemProperty,
 * CollectionProperty and PropertyMetadata objects, whose constructors are package-private. It also
 * forwards to CFGProperty's package-private reset and inherited-scope methods so code in other
 * packages can change metadata after creation. Two enums live here: Properties, whose constants
 * serve as Property keys, and LuceneDirectoryForSearch.
 */
package com.ibm.ecmts.common.config.meta;

import com.ibm.ecmts.common.config.meta.CFGAnnotation.PropertyType;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.Scope;
import com.ibm.ecmts.common.config.meta.CFGAnnotation.SubSystem;

public class PropertyFactory {

    /**
     * Makes a new key on every call. Keys built from the same text share a hashCode and compare
     * equal, so they act as the same map key.
     */
    public static SystemProperty systemProperty(String property) {
        return new SystemProperty(property);
    }

    /**
     * Same for collection keys. CollectionProperty.equals returns false for null or any other
     * type.
     */
    public static CollectionProperty collectionProperty(String property) {
        return new CollectionProperty(property);
    }

    /**
     * Builds metadata by parsing the text form, with system selecting the key class. For example,
     * propertyMetadata("Name#QueryTimeout^Value#30", false) gives a CollectionProperty key named
     * queryTimeout and the String value 30. Every other field is null except inherited.
     */
    public static PropertyMetadata propertyMetadata(String property, boolean system) {
        return new PropertyMetadata(property, system);
    }

    /**
     * Sets the default before the value. Unlike resetPropertyMetadataValue, meta is not checked
     * for null here, so a null meta throws NullPointerException.
     */
    public static void resetPropertyMetadata(Object value, Object defaultValue, PropertyMetadata meta) {
        meta.resetDefaultValue(defaultValue);
        meta.resetValue(value);
    }

    /**
     * Does nothing when meta is null.
     */
    public static void resetPropertyMetadataValue(Object value, PropertyMetadata meta) {
        if (meta != null) {
            meta.resetValue(value);
        }
    }

    /**
     * Returns SYSTEM unless markInheritedPropertyMetadata has set another scope on this object.
     */
    public static Scope getInheritedPropertyMetadata(PropertyMetadata meta) {
        return meta.getInherited();
    }

    /**
     * Accepts any CFGProperty, including SearchCriteria, not only PropertyMetadata.
     */
    public static void markInheritedPropertyMetadata(CFGProperty meta, Scope inherited) {
        meta.markInherited(inherited);
    }
    
    /**
     * Builds metadata from explicit values, including hidden and the default value. internal
     * becomes the advanced flag.
     */
    public static PropertyMetadata propertyMetadata(Property property, Object value, boolean editable, boolean restart, boolean cascading, boolean internal,
                                                    boolean hidden, PropertyType type, Scope scope, SubSystem subSystem, String description, Object defaultVal) {
        return new PropertyMetadata(property, value, editable, restart, cascading, internal, hidden, type, scope, subSystem, description, defaultVal);
    }

    /**
     * name() here is Enum.name(), the constant's identifier, such as queryTimeout. Enum equality
     * is identity, so an enum key is not equal to a CollectionProperty key with the same name.
     * CFGProperty.equals still matches the two, since it compares toString text.
     */
    public enum Properties implements Property {

        maxBinaryTextSize,
        maxXmlTextSize,
        defaultConstructorName,
        queryTimeout,
        forceNgramForCJK,
        enablePunctuationSearch,
        indexAllLemmas,
        bufferSize,
        mergeFactor,
        maxTextSize,
        maxMergeMB,
        useCompoundFile,
        maxMergeDocs,
        maxMergeThreadCount,
        maxMergeCount,
        sweetSpotMinValue,
        sweetSpotLength,
        minMergeMB,
        maxBufferedDocs,
        sweetSpotMaxValue,

        // for stellent
        parserConfig,

        // hebrew morphological dictionary
        enableHebrewMorphologicalDictionary,

        // lucene optimization settings
        minDeletePercentageForMergeDeletes, criticlaIndexingMaxMergeMB, outsideInMaxProcessableDocuments, directoryTypeForSearch, useQueryCache,

        // block cache
        blockCacheBlockSizeKB, blockCacheSizeMB,

        // query history
        queryHistoryMaxItems,

        // doc queue drain time
        docQueueDrainTimeInMillis,

        concatenateSmallFiles,
        removeStopwordsFromBooleanQuery,
        optimizeHighlightedQueryParsing,
        enableContinuationQueryOptimization,
        storeErrorInIndex,
                        stellentVersion,
                        stellentEnabled,
                        version,
                        monitorQueuesFrequency,
                        debugMaxDocSnippetLength,
                        indexingTrace,
                        errorOnClientVersionValidation,
                        stellentPath,
                        indexingChunkSize,
                        queryExpansionLimit,
                        numberOfIndexers,
                        logPath,
                        documentQueueSize,
                        outputQueueMemorySize,
                        keyStorePassword,
                        keyStoreName,
                        securePort,
                        preprocessingServerBatchSize,
                        indexingServerToken,
                        indexingServerPort,
                        indexingServerHost,
                        pluginsPath,
                        maxSortedResultsAllowed,
                        numberOfSearchables,
                        idleSearchableTimeoutMS,
                        numberOfPreprocessingThreads,
                        numberOfTokenizers,
                        documentRetryNumber,
                        maxHeapSize,
                        documentTimeout,
                        documentBatchMemorySize,
                        documentDeleteBatchSize,
                        flushToDiskThreshold,
                        inputQueueMemorySize,
                        tempDirectory,
                        defaultDataDirectory,
                        configPath,
                        installPath,
                        backLog,
                        acceptorThreads,
                        maxIdleTimeMs,
                        port,
                        IPV6,
                        rest,
                        supportedLanguages,
                        numberOfIndexerThreads,
                        textExtractorMaxPoolSize,
                        textExtractorInitPoolSize,
                        textExtractorTimeoutMS,
                        transformationRetries,
                        estimationQueryTimeoutMS,
                        enableIndexerLogging,
                        searchableRefreshRateMS,
                        idleCommitPointTimeoutMS,
                        waitOnIdleCollectionSec,
                        queryCacheSizeMB,
                        containerFileTimeoutMin,
                        idleBatchTimeoutMin,
                        searchablesMaintenancePulseMS,
                        collectionBaseFolders,
                        indexingProgressWarningTimeMin,
                        queuePriorityCollectionTimeoutMS,
                        enablePriorityStrategy,
                        maxDocumentSizeBytes,
                        enableAsciiFoldingFilter,
                        maxExtractedDocumentSizeBytes,
                        maxIndexWriteLockMin,
                        textExtractorCommCheck,
                        textExtractorMemoryLimit,
                        resultQueueCapacity,
                        warnNoIndexableContent,
                        heapMemCheckIntervalSec,
                        pushIntoQueueTimeoutSec
    }
    
    /**
     * valueOf accepts only the exact constant names, such as niofswithcache and not NIOFS.
     */
    public enum LuceneDirectoryForSearch {
        simple,
        simplewithcache,
        niofs,
        niofswithcache,
        mmap
    }
}
