/*
 * Declares the complete set of configurable collection properties on top of CollectionProperties,
 * as typed getters and matching setters. Each getter carries a CFGAnnotation that records its
 * metadata: restart, advanced, hidden, editable and cascading flags, a subsystem, a property type,
 * a description and, for the directory type only, a list of validator classes. Setter argument
 * types match the getter return types. Most setters declare RestartRequiredException,
 * ConcurrentModificationException and ValidationException; setDirectoryTypeForSearch declares only
 * ValidationException. Properties annotated editable = false (the update and creation dates, both
 * server versions and the physical path) have getters but no setters.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.validation.BlockCacheSystemValidator;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.DirectoryTypeForSearchValidator;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.StateValidator;
import com.ibm.ecmts.common.config.validation.TypeValidator;
import com.ibm.ecmts.common.config.validation.ValidationException;

/**
 * All collection properties, contains properties of CollectionProperties and all query properties to configure
 * collection.
 * 
 */
public interface AllCollectionProperties extends CollectionProperties {
	/**
	 * Gets parser configuration.
	 */
	@CFGAnnotation(advanced=true, type = CFGAnnotation.PropertyType.XML, description = "The content of parser configuration file")
	public String getParserConfig();
	
	/**
	 * getUseSynonyms through getIndexAllLemmas are advanced INDEX properties annotated restart =
	 * false; their setters appear further down in a different order.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables synonyms search")
	public Boolean getUseSynonyms();
	
	/**
	 * Annotated restart = false like most properties; only getEnableConcurrentSearchOptimization
	 * and getMaxConcurrentSearchThreadsPerQuery set restart = true.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables query caching.")
	public Boolean getUseQueryCache();

	/**
	 * Getters return wrapper types such as Boolean and Integer, which can hold null in Java, so a
	 * caller that unboxes the result into a primitive must handle null.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables punctuation search")
	public Boolean getEnablePunctuationSearch();

	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables morphological Hebrew")
	public Boolean getEnableHebrewMorphologicalDictionary();
	
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Indexing lemmas or not")
	public Boolean getIndexAllLemmas();
	
	/**
	 * Gets buffer size.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Buffer size")
	public Integer getBufferSize();

	/**
	 * Gets merge factor.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Merge factor")
	public Integer getMergeFactor();

	/**
	 * Gets maximum merge MB.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum merge in MB")
	public Integer getMaxMergeMB();
	
	/**
	 * Gets critical maximum merge MB.
	 */
	@CFGAnnotation(restart = false, hidden = true, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum merge in MB for critical indexing")
	public Integer getCriticalIndexingMaxMergeMB();
	
	/**
	 * Gets defines if is critical indexing
	 */
	@CFGAnnotation(restart = false, hidden = true, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Defines if is critical indexing")
	public Boolean getCriticalIndexing();		

	/**
	 * Gets min delete percentage for merge deletes.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Minumum delete percentage of deletes on segment to perform merge of deletes")
	public Integer getMinDeletePercentageForMergeDeletes();

	/**
	 * Gets use compound file.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Use compound file")
	public Boolean getUseCompoundFile();

	/**
	 * Gets maximum merge documents.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum merge documents")
	public Integer getMaxMergeDocs();

	/**
	 * Gets maximum merge thread count.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum merge threads number")
	public Integer getMaxMergeThreadCount();

	/**
	 * Gets maximum merge count.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum number of merges")
	public Integer getMaxMergeCount();

	/**
	 * Gets sweet spot minimum value.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Sweet spot minimum value")
	public Float getSweetSpotMinValue();

	/**
	 * Gets sweet spot length.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Sweet spot length")
	public Integer getSweetSpotLength();

	/**
	 * Gets minimum merge in MB.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Minimum merge in MB")
	public Float getMinMergeMB();

	/**
	 * Gets maximum buffers documents.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Maximum buffered documents")
	public Integer getMaxBufferedDocs();

	/**
	 * Gets sweet spot maximum value.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Sweet spot maximum value")
	public Float getSweetSpotMaxValue();

	 /**
	 * Gets to enable xml date element search       
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables xml date element search")
	public Boolean getEnableXMLDateSearch()
	throws RestartRequiredException ,
	ConcurrentModificationException,
	ValidationException ;

	  /**
	  * Gets to enable xml name space search      
	  */
	 @CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables xml name space search")
	 public Boolean getEnableXMLNameSpaceSearch()
	 throws RestartRequiredException ,
	 ConcurrentModificationException,
	 ValidationException ;

	/**
	 * Gets direcotry type for search.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Specifies the type of file system to use for search. Possible values: mmap - Stores a shared index by using memory-mapped files(ideal for Solaris and 64-bit Windows)," +
			" simple - Standard file input/output (ideal for 32-bit Windows), " +
			"simpleWithCache - Standard file input/output (ideal for 32-bit Windows) with block cache, " +
			"niofs - Stores a shared index by using NIO (ideal for operating systems other than Solaris and Windows), " +
			"niofsWithCache -  - Stores a shared index by using NIO (ideal for operating systems other than Solaris and Windows) with block cache.", 
			validators = {BlockCacheSystemValidator.class, TypeValidator.class, StateValidator.class, DirectoryTypeForSearchValidator.class})
	public String getDirectoryTypeForSearch()
	throws ValidationException ;
	
	/**
	 * Gets bit set size for index update operations.
	 */
	@CFGAnnotation(restart = false, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Bit set is used for optimizing add/update requests to the index")
	public Integer getIndexUpdateBitSizeMB()
	throws RestartRequiredException ,
	ConcurrentModificationException,
	ValidationException ;
	
	/**
	 * Gets server version on last update done on collection
	 */
	@CFGAnnotation(subSystem = CFGAnnotation.SubSystem.INDEX, editable = false, cascading = false, description = "Servers version on Last update done on collection")
	public String getServerUpdateVersion();
	
	/**
	 * Gets last update date of collection
	 */
	@CFGAnnotation(subSystem = CFGAnnotation.SubSystem.INDEX, editable = false, cascading = false, description = "Last DateTime on Last update done on collection")
	public Long getUpdateDate();	
	
	/**
	 * Gets creation date of collection
	 */
	@CFGAnnotation(subSystem = CFGAnnotation.SubSystem.INDEX, editable = false, cascading = false, description = "Creation date of collection")
	public Long getCreationDate();       

	/**
	 * Gets creation version of collection
	 */
	@CFGAnnotation(subSystem = CFGAnnotation.SubSystem.INDEX, editable = false, cascading = false, description = "Creation server version")
	public String getServerCreationVersion();

	
	/**
	 * Gets Physical Path of collection files
	 */
	@CFGAnnotation(subSystem = CFGAnnotation.SubSystem.INDEX, editable = false, cascading = false, description = "The physical path of collection files")
	public String getPhysicalPath();
	
	/**
	 * Gets flag indicating if search concurrency optimization is enabled or disabled
	 */
	@CFGAnnotation(restart = true, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "Enables a query to run on different segments of the collection concurrently.")
	public Boolean getEnableConcurrentSearchOptimization();
	
	/**
	 * Gets the maximum number of threads used to execute a single query for every collection
	 */
	@CFGAnnotation(restart = true, advanced=true, subSystem = CFGAnnotation.SubSystem.INDEX, description = "When enableConcurrentSearchOptimization is true, specifies the maximum number of  threads for"+
	" each query.")
	public Integer getMaxConcurrentSearchThreadsPerQuery();
	
	
	/*
	 * **************************** Setters *************************************
	 */

	public abstract void setParserConfig(String value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Takes an Integer to match getBufferSize, an advanced INDEX property annotated restart =
	 * false; callers must handle all three checked exceptions.
	 */
	public abstract void setBufferSize(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setMergeFactor(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Takes an Integer, while setMinMergeMB takes a Float to match its getter, so the two merge
	 * size bounds are passed with different types.
	 */
	public abstract void setMaxMergeMB(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * A merge size limit kept separate from setMaxMergeMB; its getter is annotated hidden = true
	 * and described as the maximum merge in MB for critical indexing.
	 */
	public abstract void setCriticalIndexingMaxMergeMB(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Its getter is also annotated hidden = true; the two critical indexing properties are the
	 * only hidden ones in this interface.
	 */
	public abstract void setCriticalIndexing(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	
	/**
	 * Per its getter description, sets the minimum share of deleted documents in a segment, as a
	 * whole-number percentage, before a merge of deletes is performed.
	 */
	public abstract void setMinDeletePercentageForMergeDeletes(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setUseCompoundFile(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Limits merges by document count, alongside the megabyte limit set by setMaxMergeMB.
	 */
	public abstract void setMaxMergeDocs(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Limits the number of merge threads, while setMaxMergeCount below limits the number of
	 * merges; the two are separate Integer properties.
	 */
	public abstract void setMaxMergeThreadCount(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setMaxMergeCount(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Takes a Float, as setSweetSpotMaxValue does, while setSweetSpotLength takes an Integer; each
	 * of the three sweet spot properties is set independently.
	 */
	public abstract void setSweetSpotMinValue(Float value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setSweetSpotLength(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Takes a Float, so a fractional megabyte value can be passed, unlike the Integer upper bound
	 * in setMaxMergeMB.
	 */
	public abstract void setMinMergeMB(Float value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setMaxBufferedDocs(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setSweetSpotMaxValue(Float value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setEnableHebrewMorphologicalDictionary(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Its getter is one of the few that also declare the three checked exceptions, as do
	 * getEnableXMLNameSpaceSearch and getIndexUpdateBitSizeMB, so reading these properties needs
	 * the same handling as writing them.
	 */
	public abstract void setEnableXMLDateSearch(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Per its getter description, sizes the bit set used to optimise add and update requests to
	 * the index.
	 */
	public abstract void setIndexUpdateBitSizeMB(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setEnableXMLNameSpaceSearch(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Declares only ValidationException. Its getter's annotation lists four validator classes and
	 * documents the accepted values mmap, simple, simpleWithCache, niofs and niofsWithCache; the
	 * WithCache forms add a block cache.
	 */
	public abstract void setDirectoryTypeForSearch(String value)
			throws ValidationException;

	public abstract void setEnablePunctuationSearch(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * setEnablePunctuationSearch, setUseSynonyms and setUseQueryCache each switch a search feature
	 * whose getter is annotated restart = false.
	 */
	public abstract void setUseSynonyms(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setUseQueryCache(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * One of the two properties annotated restart = true; per its getter description, it lets a
	 * single query run over different segments of the collection concurrently.
	 */
	public abstract void setEnableConcurrentSearchOptimization(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Per its getter description, this per-query thread limit applies only when
	 * enableConcurrentSearchOptimization is true, so the two are set together; it is also
	 * annotated restart = true.
	 */
	public abstract void setMaxConcurrentSearchThreadsPerQuery(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setIndexAllLemmas(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * This setter and the four after it have no matching getter among the annotated getters above,
	 * so no CFGAnnotation metadata is attached to them in this interface.
	 */
	public abstract void setDefaultConstructorName(String value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;
	
	/**
	 * setMaxBinaryTextSize, setMaxXmlTextSize and setMaxTextSize take three separate Integer
	 * limits that are set independently of each other.
	 */
	public abstract void setMaxBinaryTextSize(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setMaxXmlTextSize(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	public abstract void setMaxTextSize(Integer value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

	/**
	 * Takes a Boolean and declares the same three checked exceptions as the other setters in this
	 * group.
	 */
	public abstract void setEnableQueryLanguageExpansion(Boolean value)
			throws RestartRequiredException, ConcurrentModificationException, ValidationException;

}
