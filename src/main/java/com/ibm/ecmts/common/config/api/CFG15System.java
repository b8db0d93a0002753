/*
 * Reads a legacy configuration directory made of three XML files and exposes selected values
 * through the AllSystemProperties and Repository getters. The three files are config.xml,
 * jetty.xml beside it, and a release file inside the releaseinfo subdirectory. The constructor
 * fixes only the config.xml location, so deserialize must run next: it fills the three parsed
 * object trees and the jetty and releaseinfo paths that backup, currentDate and the getters read
 * later. A getter either returns a field of the parsed Config15 tree, looks up a named Set entry
 * in the Jetty tree, reads the release tree, or returns a fixed null or false. Apart from
 * setCachedDate, and setProperty for a SystemProperty (which throws a ValidationException), every
 * set method has an empty body, so nothing here ever writes the configuration files.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CFGProperty;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.util.FileUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Implements both the property getters and the repository lifecycle: deserialize, backup and the
 * two dates. The nested classes further down copy the XML element nesting, so XStream can fill
 * them by matching field names to element names.
 */
public class CFG15System implements AllSystemProperties, Repository {

	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(CFG15System.class.getName());
	
	/**
	 * File name inside the directory passed to the constructor; its content is parsed into
	 * Config15 and supplies most of the getters below.
	 */
	static final String LEGACY_REPOSITORY_NAME = "config.xml";
	/**
	 * Sibling file of config.xml that deserialize parses into Jetty15; the port, idle time,
	 * acceptor and backlog getters read their values from it.
	 */
	static final String LEGACY_JETTY_CONFIG = "jetty.xml";
	/**
	 * Prefix of the release file name; deserialize appends the release mode with its first letter
	 * upper-cased, then ".xml".
	 */
	static final String LEGACY_RELEASE_CONFIG = "Release";
	/**
	 * Mode used when release.properties cannot be read, has no release key, or names any mode
	 * other than LEGACY_RELEASE_LUW_MODE; it selects ReleaseSutter.xml.
	 */
	static final String LEGACY_RELEASE_DEFAULT_MODE="sutter";
	/**
	 * The only other mode deserialize accepts, matched without regard to case; it selects
	 * ReleaseSutter_luw.xml.
	 */
	static final String LEGACY_RELEASE_LUW_MODE="sutter_luw";
	/**
	 * Parsed config.xml tree. It stays null when config.xml is not found, and the getters that
	 * dereference it then throw a NullPointerException.
	 */
	private Config15 config15;
	/**
	 * Parsed jetty.xml tree, read only through getValueFromJettyConfig by walking Call, Arg and
	 * New down to the Set entries.
	 */
	private Jetty15 jetty15;
	/**
	 * Parsed release file tree; getStellentEnabled is the only method that reads it.
	 */
	private Release15 release15;
	/**
	 * Location of config.xml, set once in the constructor; the jetty.xml and releaseinfo locations
	 * are both derived from its parent directory.
	 */
	private File legacyRepositoryPath;
	/**
	 * Assigned by deserialize just before jetty.xml is opened, so it is null until deserialize has
	 * run; currentDate dereferences it and backup passes it on.
	 */
	private File legacyJettyPath;
	/**
	 * Points at the releaseinfo directory, not at a file; release.properties is read from it, the
	 * chosen release XML lives in the same directory, and backup receives the directory itself.
	 */
	private File legacyReleasePath;
	/**
	 * Timestamp kept for callers of cachedDate and setCachedDate; it starts at construction time
	 * and this class never derives it from the files.
	 */
	private Date cachedDate;
	
	/**
	 * Takes the legacy configuration directory; only the config.xml path and the starting cached
	 * date are set here, so any getter, backup or currentDate call depends on deserialize having
	 * run first.
	 */
	public CFG15System(final File repository) {
		legacyRepositoryPath =new File(repository, LEGACY_REPOSITORY_NAME);
		cachedDate = new Date();
	}

	/**
	 * Parses the three files in a fixed order, each with its own XStream setup, and returns true
	 * only when all three were found. A missing file sets loaded to false, but the remaining files
	 * are still attempted, so a partial load can leave some trees filled and others null. Only
	 * FileNotFoundException is caught for each file; parse or mapping errors thrown by XStream
	 * leave the method, and the trees read before the error keep their new values.
	 */
	@Override
	public boolean deserialize(){
		boolean loaded = false;
		// The anonymous subclass wraps the mapper so that members declared on Object are never
		// treated as serializable fields; every other member keeps the decision of the wrapped
		// mapper.
		XStream xstream = new XStream(new DomDriver()) {
			@Override 
			protected MapperWrapper wrapMapper(MapperWrapper next) { 
				return new MapperWrapper(next) { 
					@Override 
					public boolean shouldSerializeMember(Class definedIn, String fieldName) {
						if (definedIn == Object.class)
							return false; 
						return super.shouldSerializeMember(definedIn, fieldName); 
					}
				}; 
			}
		};
		
		// Default security limits which types XStream will build while reading. The wildcard adds
		// every type under com.ibm.ecmts, which covers the nested Config15 and Stellent classes
		// that config.xml maps onto.
		xstream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] {	"com.ibm.ecmts.**" });		
		// The root element named config becomes a Config15, and each child element fills the
		// Config15 field of the same name; annotations on those classes are detected as they are
		// met.
		xstream.alias("config", Config15.class);
		xstream.autodetectAnnotations(true);
		// Config15 has no field for these two element names, so they are declared omitted; XStream
		// then skips them instead of failing on an unknown element.
		xstream.omitField(Config15.class, "useMultipleThreadPerCollection");
		xstream.omitField(Config15.class, "documentPipelineExtension");
		
		try {		
			// loaded is set to true before the first read and is only ever cleared afterwards, so
			// any one of the three missing files makes the method return false.
			loaded = true;							
			// If config.xml is absent, the constructor of FileInputStream throws before the
			// assignment, so config15 keeps its earlier value, which is null on the first call.
			config15 = (Config15) xstream.fromXML(new FileInputStream(legacyRepositoryPath));						
		} catch (FileNotFoundException e) {
			loaded = false;
			}
		try
		{						
			// A fresh XStream with default settings reads jetty.xml; the element nesting
			// Configure, Call, Arg, New, Set matches the fields of Jetty15, Call, Arg and NewTag
			// below.
			xstream =  new XStream(new DomDriver());	
			xstream.alias("Configure", Jetty15.class);
			xstream.alias("Set", SetTag.class);
			// Set elements directly under New are collected into NewTag.sets with no wrapping list
			// element; for example, two Set children named port and backLog become a list of two
			// SetTag items in document order.
			xstream.addImplicitCollection(NewTag.class, "sets","Set", SetTag.class );			
			xstream.useAttributeFor(SetTag.class, "name");
			// A null alias disables the class system attribute, so an attribute named class on a
			// jetty.xml element is not read as a type hint for that element.
			xstream.aliasSystemAttribute(null, "class");			
			// NameValueConvertor takes over reading each Set element, taking its name attribute
			// and its text content.
			xstream.registerConverter(new NameValueConvertor());						
			// jetty.xml is looked up next to config.xml. This path is assigned before the file is
			// opened, so it is set even when the file turns out to be missing.
			legacyJettyPath =new File(legacyRepositoryPath.getParent(), LEGACY_JETTY_CONFIG);			
			jetty15 = (Jetty15) xstream.fromXML(new FileInputStream(legacyJettyPath));						
			
			}
		catch(FileNotFoundException e)
		{
			loaded = false;
		}
		try{
			// A third XStream, with the same security setup and wildcard as for config.xml, reads
			// the release file whose root element ReleaseRoot becomes a Release15.
			xstream = new XStream(new DomDriver());
			xstream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] {	"com.ibm.ecmts.**" });	
			xstream.alias("ReleaseRoot", Release15.class);
			// Element names in the release file's all section that All has no field for; omitting
			// them lets XStream skip them rather than reject the file.
			String ommitedFields[] = {"Max.Documents","RunPreloadIndexQuery", "ConfigDirectoryOverride",
					"CrawlerSupport","NodeReplicationSupported","ShowStartupUI","ShowYahooBranding",
					"SecuritySupported", "DatabaseCrawlerSupported", "SharepointCrawlerSupported",
					"CTTSupported","XMLSearchSupported","Max.TransformationPoolsize","Init.TransformationPoolsize",
					"InitialCollectionHasCrawlerMetadata","HttpListenerConfigToolRequiredParams",
					"HttpListenerConfigToolUsageKey","UseCustomServer","QueriesToProcess","MigrationClass"
					};
			for(int i=0; i< ommitedFields.length; i++)
				xstream.omitField(All.class, ommitedFields[i]);
			
			// The ExcludeFields element in the indexer's all section is likewise skipped, because
			// AllIndexer has no field for it.
			xstream.omitField(AllIndexer.class, "ExcludeFields");
			Properties prop = new Properties();
			String releaseMode =null;
			// releaseinfo is a subdirectory of the directory that holds config.xml.
			legacyReleasePath= new File(legacyRepositoryPath.getParent()+ "/releaseinfo");
			try{							
				
				// A missing or unreadable release.properties is caught as IOException, which
				// includes FileNotFoundException, and falls back to the default mode, so it never
				// clears loaded.
				prop.load(new FileInputStream(legacyReleasePath.getPath() + "/release.properties"));
				releaseMode = prop.getProperty("release");				
			}
			catch(IOException e) {
				releaseMode = LEGACY_RELEASE_DEFAULT_MODE;
			}
			
			// Normalises the mode to one of the two constants. For example "SUTTER_LUW" becomes
			// "sutter_luw", while null or any other text becomes "sutter"; this keeps the file
			// name built next limited to two possible values.
			if (releaseMode == null) {
				releaseMode = LEGACY_RELEASE_DEFAULT_MODE;
			} else {
				if (releaseMode.equalsIgnoreCase(LEGACY_RELEASE_LUW_MODE)) {
					releaseMode = LEGACY_RELEASE_LUW_MODE;
				} else {
					releaseMode = LEGACY_RELEASE_DEFAULT_MODE;
				}
			}
			
			// Upper-cases the first letter of the mode and keeps the rest: sutter gives
			// ReleaseSutter.xml and sutter_luw gives ReleaseSutter_luw.xml, both resolved under
			// releaseinfo.
			File releaseFile = new File (legacyRepositoryPath.getParent(),"/releaseinfo/"+LEGACY_RELEASE_CONFIG+releaseMode.substring(0, 1).toUpperCase()+releaseMode.substring(1)+".xml");			
			// Only a missing release XML clears loaded at this stage; a missing properties file
			// was already absorbed above.
			release15=(Release15)xstream.fromXML(new FileInputStream(releaseFile));
		}
		catch(FileNotFoundException e){
			loaded = false;
			}
		return loaded;		
	}
	
	/**
	 * Passes the three recorded locations to CFGRepository.backup: config.xml, jetty.xml and the
	 * releaseinfo directory. It then records the service name. The jetty and releaseinfo locations
	 * are null unless deserialize ran first.
	 */
	@Override
	public void backup(){
		CFGRepository.backup(legacyRepositoryPath);
		CFGRepository.backup(legacyJettyPath);
		CFGRepository.backup(legacyReleasePath);
		// Runs only when config.xml was loaded and carried a non-empty serviceName element.
		if (config15!=null && config15.serviceName!=null && !config15.serviceName.equals("")){
			// An IOException while writing is swallowed, so backup still completes when the
			// properties file cannot be created.
			try {
				// The file is placed next to config.xml.
				File windowsServicePropertyFile = new File(legacyRepositoryPath.getParent() + File.separator + "windowsService.properties");
				// An existing windowsService.properties is left untouched, so repeated backups
				// never overwrite a value that is already recorded.
				if (!windowsServicePropertyFile.exists()){
					// Writes the single line serviceName=<value> in ISO-8859-1, the encoding
					// java.util.Properties uses when loading from a byte stream, so the line can
					// be read back with Properties.load.
					FileUtils.stringToFile("serviceName="+config15.serviceName, windowsServicePropertyFile, "ISO-8859-1");
				}
			} catch (IOException e) {
			}
		} 
	}
	
    /**
     * Rejects every SystemProperty change with a localized ValidationException built from message
     * key D0113E.METHOD_NOT_SUPPORTED_VAL and the locale from CFG.getLocale(); the value is never
     * inspected.
     */
    @Override
    public void setProperty(final SystemProperty property, final Object value) throws ValidationException {
        throw new ValidationException(new Message("D0113E.METHOD_NOT_SUPPORTED_VAL"), CFG.getLocale());
    }
	
	/**
	 * Reports the last-modified time of jetty.xml only; config.xml and the release file are not
	 * consulted. File.lastModified returns 0 for a missing file, which yields the epoch date. It
	 * needs legacyJettyPath, which only deserialize sets.
	 */
	@Override
	public Date currentDate() {
		return new Date(legacyJettyPath.lastModified());
	}
	
	/**
	 * Returns the stored timestamp without looking at any file; it changes only through
	 * setCachedDate.
	 */
	@Override
	public Date cachedDate() {
		return cachedDate;
	}

	/**
	 * Replaces the stored timestamp as given; a null argument is kept and cachedDate then returns
	 * null.
	 */
	@Override
	public void setCachedDate(final Date date) {
		cachedDate = date;		
	}

	/**
	 * No parser configuration is read from the legacy files, so null is returned.
	 */
	@Override
	public String getParserConfig() {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so a caller that iterates the result needs a null
	 * check.
	 */
	@Override
	public List<Property> listProperties() {
		return null;
	}	
			
	/**
	 * Looks up the Set entry named port in jetty.xml and converts its text with Integer.valueOf;
	 * for example <Set name="port">8080</Set> yields 8080. A missing entry gives null, while text
	 * with spaces or non-digit characters throws NumberFormatException.
	 */
	@Override
	public Integer getPort() {
		String value = getValueFromJettyConfig("port");
		if (value!=null)
			return Integer.valueOf(value);	
		else
			return null;			
	}

	/**
	 * Same lookup and conversion as getPort, for the Set entry named maxIdleTimeMs.
	 */
	@Override
	public Integer getMaxIdleTimeMs() {
		String value = getValueFromJettyConfig("maxIdleTimeMs");
		if (value!=null)
			return Integer.valueOf(value);	
		else
			return null;	
	}

	/**
	 * Same lookup and conversion as getPort, for the Set entry named acceptorThreads.
	 */
	@Override
	public Integer getAcceptorThreads() {
		String value = getValueFromJettyConfig("acceptorThreads");
		if (value!=null)
			return Integer.valueOf(value);	
		else
			return null;	
	}

	/**
	 * Same lookup and conversion as getPort, for the Set entry named backLog.
	 */
	@Override
	public Integer getBackLog() {
		String value = getValueFromJettyConfig("backLog");
		if (value!=null)
			return Integer.valueOf(value);	
		else
			return null;	
	}	
		
	/**
	 * Scans the Set entries in document order and returns the text of the first entry whose name
	 * matches ignoring case, so <Set name="Port"> answers a lookup for port. Returns null when no
	 * entry matches. Needs jetty15 to be loaded, because it dereferences the Call, Arg and New
	 * chain directly.
	 */
	public String getValueFromJettyConfig(final String property) {
		Iterator<SetTag> i = jetty15.Call.Arg.New.sets.iterator();
		while(i.hasNext())	{
			SetTag s = i.next();
			if (s.name.equalsIgnoreCase(property)) {
				return s.value;
			}
		}
		return null;
	}

	/**
	 * This getter and the following config.xml getters return the Config15 field as XStream parsed
	 * it, so an element that is absent from config.xml gives null. They all need config15 to be
	 * non-null.
	 */
	@Override
	public String getInstallPath() {
		return config15.installPath;
		
	}

	@Override
	public String getConfigPath() {
		return config15.configPath;		
	}

	@Override
	public String getDefaultDataDirectory() {
		return config15.defaultDataDirectory;		
	}

	@Override
	public String getTempDirectory() {
		return config15.tempDirectory;		
	}

	@Override
	public Integer getTextExtractorTimeoutMS() {
		return config15.textExtractorTimeoutMS;		
	}

	/**
	 * Config15 has no field for this property, so null is returned whatever config.xml contains.
	 */
	@Override
	public Integer getEstimationQueryTimeoutMS() {
		return null;
	}

	@Override
	public Integer getMaxConcurrentIndexingCollections() {
		return config15.maxConcurrentIndexingCollections;		
	}

	@Override
	public Integer getTextExtractorInitPoolSize() {
		return config15.textExtractorInitPoolSize;		
	}

	@Override
	public Integer getTextExtractorMaxPoolSize() {
		return config15.textExtractorMaxPoolSize;		
	}

	@Override
	public Integer getOutsideInMaxProcessableDocuments() {
		return config15.outsideInMaxProcessableDocuments;		
	}

	/**
	 * The size stays the raw string from config.xml; no parsing or validation takes place here,
	 * even though the signature declares ValidationException.
	 */
	@Override
	public String getInputQueueMemorySize() throws ValidationException {
		return config15.inputQueueMemorySize;		
	}

	@Override
	public Integer getFlushToDiskThreshold() {		
		return config15.flushToDiskThreshold;		
	}

	@Override
	public String getOutputQueueMemorySize() {
		return config15.outputQueueMemorySize;		
	}	
	
	public Integer getDocumentBatchSize() {
		return config15.documentBatchSize;		
	}

	/**
	 * Config15 has no field for the batch memory size, so null is returned.
	 */
	@Override
    public String getDocumentBatchMemorySize() {
		return null;
	}

	@Override
	public Integer getDocumentTimeout() {		
		return config15.documentTimeout;		
	}

	@Override
	public Integer getDocumentRetryNumber() {
		return null;	
	}

	@Override
	public Integer getNumberOfTokenizers() {
		return config15.numberOfTokenizers;		
	}


	@Override
	public Integer getSearchableRefreshRateMS() {
		return config15.searchableRefreshRateMS;		
	}

	/**
	 * From here through getIdleBatchTimeoutMin, each getter returns null; none of these properties
	 * is read from the legacy files.
	 */
	@Override
	public Integer getIdleCommitPointTimeoutMS() {
		return null;
	}

	@Override
	public Integer getWaitOnIdleCollectionSec() {
		return null;
	}

	@Override
	public Integer getSearchablesMaintenancePulseMS() {
		return null;
	}

	@Override
	public Integer getQueuePriorityCollectionTimeoutMS() {
		return null;
	}

	@Override
	public Integer getIndexingProgressWarningTimeMin() {
		return null;
	}

	@Override
	public Integer getQueryCacheSizeMB() {
		return null;
	}

	@Override
	public Integer getContainerFileTimeoutMin() {
		return null;
	}

	@Override
	public Integer getIdleBatchTimeoutMin() {
		return null;
	}

	/**
	 * Returns the Config15 field for preprocessing threads unchanged, with no range check.
	 */
	@Override
	public Integer getNumberOfPreprocessingThreads() {
		
		return config15.numberOfPreprocessingThreads;		
	}

	@Override
	public Integer getNumberOfIndexerThreads() {
		return config15.numberOfIndexerThreads;		
	}

	@Override
	public Integer getNumberOfSearchables() {
		return config15.numberOfSearchables;		
	}

	/**
	 * The concurrent search settings here are not read from the legacy files and return null.
	 */
	@Override
	public Integer getConcurrentSearchPoolSize() {
		return null;
	}

	@Override
	public Integer getMaxConcurrentSearchTaskAllocationDelayMS() {
		return null;
	}

	/**
	 * Returns config.xml's startupHeapSize, the same value getMaxHeapSize returns further down.
	 */
	public String getStartupHeapSize() {
		return config15.startupHeapSize;		
	}

	@Override
	public Integer getMaxSortedResultsAllowed() {
		return config15.maxSortedResultsAllowed;		
	}

	@Override
	public String getPluginsPath() {
		return config15.pluginsPath;
	}

	/**
	 * Log folder, log refresh interval, minimum free heap and log level all return null;
	 * Config15's logPath is not used for any of them.
	 */
	@Override
	public String getLogFolder() {
		return null;
	}

	@Override
	public Long getLogFileTimestampRefreshInterval() {
		return null;
	}

	@Override
	public Integer getRequiredMinimumFreeHeapSpaceMB() {
		return null;
	}

	@Override
	public String getLogLevel() {
		return null;
	}

	/**
	 * The secure listener settings come from config.xml, not from jetty.xml, unlike the plain
	 * port.
	 */
	@Override
	public Integer getSecurePort() {		
		return config15.securePort;
	}

	@Override
	public String getKeyStoreName() {
		return config15.keyStoreName;		
	}

	@Override
	public String getKeyStorePassword() {
		// Returns config15.keyStorePassword exactly as XStream read it; no decoding or masking
		// happens here.
		return config15.keyStorePassword;
	}

	@Override
	public String getKeyStoreType() {
		return config15.keyStoreType;		
	}

	@Override
	public Integer getDocumentQueueSize() {
		return config15.documentQueueSize;		
	}

	/**
	 * Returns the Config15 field monitorQueues as parsed; null when config.xml has no element with
	 * that name.
	 */
	@Override
	public Integer getMonitorQueuesFrequency() {
		return config15.monitorQueues;
	}
	
	public Integer getNumberOfIndexers() {		
		return config15.numberOfIndexers;
	}
	
	@Override
	public Integer getQueryExpansionLimit() {
		return config15.queryExpansionLimit;
	}

	@Override
	public Integer getRangeQueryExpansionLimit() {		
		return config15.rangeQueryExpansionLimit;
	}

	@Override
	public String getIndexingChunkSize() {
		return config15.indexingChunkSize;
	}

	/**
	 * Reads the path element nested inside a stellent element of config.xml. If config.xml has no
	 * stellent element, the nested object is null and this call throws NullPointerException.
	 */
	@Override
	public String getStellentPath() {
		return config15.stellent.path;
	}
	
	
	@Override
	public Integer getTermInfosIndexDivisorCollectionSizeGB() {
		return config15.termInfosIndexDivisorCollectionSizeGB;
	}

	@Override
	public Boolean getErrorOnClientVersionValidation() {
		return config15.errorOnClientVersionValidation;
	}
	
	@Override
	public Integer getDebugMaxDocSnippetLength() {
		return config15.debugMaxDocSnippetLength;
	}
	
	/**
	 * No indexing trace value exists in the parsed trees, so null is returned.
	 */
	@Override
	public Boolean getIndexingTrace() {
		return null;
	}

	@Override
	public String getSupportedLanguages() {
		return config15.supportedLanguages;
	}

	/**
	 * The Config15 field is spelled IPv6, and because XStream matches element names to field
	 * names, the config.xml element must be spelled the same way to be picked up.
	 */
	@Override
	public Boolean getIPV6() {
		return config15.IPv6;
	}

	@Override
	public Boolean getEnableIndexerLogging() {
		return config15.enableIndexerLogging;
	}

	@Override
	public Boolean getEnablePriorityStrategy() {
		return null;
	}	
	
	/**
	 * Returns false rather than null, unlike the other getters that have no backing value, so
	 * callers always get a definite answer.
	 */
	@Override
	public Boolean getRest() {
		return false;
	}

	@Override
	public String getVersion() {
		return null;
	}	

	/**
	 * Reuses startupHeapSize, so the maximum and startup heap sizes always read the same from this
	 * repository.
	 */
	@Override
	public String getMaxHeapSize() {
		return config15.startupHeapSize;
	}

	@Override
	public Integer getDocumentDeleteBatchSize() {		
		return null;
	}

	
	/**
	 * Returns null in every case.
	 */
	public String getTest() {
		return null;
	}

	@Override
	public Integer getMaxDocumentSizeBytes() {
		return null;
	}

	@Override
	public Integer getMaxExtractedDocumentSizeBytes() {
		return null;
	}

	@Override
	public Integer getMaxIndexWriteLockMin() {
		return null;
	}
		
	/**
	 * Each field name doubles as an element name under the root config element, since XStream maps
	 * by name; renaming a field stops existing files from filling it. A field whose element is
	 * absent stays null.
	 */
	class Config15 {
		protected String installPath;
		protected String configPath;
		protected String defaultDataDirectory;
		protected String tempDirectory;		
		protected String inputQueueMemorySize;
		protected Integer flushToDiskThreshold;
		protected String outputQueueMemorySize;		
		protected Integer documentBatchSize;
		protected Integer documentTimeout;
		protected Integer monitorQueues;		
		protected Integer documentRetryNumber;
		protected Integer numberOfTokenizers;		
		protected Integer searchableRefreshRateMS;
		protected Integer numberOfPreprocessingThreads;
		protected Integer numberOfIndexerThreads;
		protected Integer numberOfSearchables;
		protected  String startupHeapSize;
		protected Integer maxSortedResultsAllowed;
		protected String  pluginsPath;
		protected Integer debugMaxDocSnippetLength;
		protected Integer securePort;
		protected String keyStoreName;
		protected String keyStorePassword;
		protected String keyStoreType;
		/**
		 * Read only by backup, which copies it into windowsService.properties when that file does
		 * not exist yet.
		 */
		protected String serviceName;
		protected Boolean IPv6;
		protected Boolean enableAsciiFoldingFilter;
		protected Boolean textExtractorCommCheck;
		protected Long textExtractorMemoryLimit;
		protected Integer resultQueueCapacity;
		protected Boolean warnNoIndexableContent;
		protected Integer heapMemCheckIntervalSec;
		protected Integer pushIntoQueueTimeoutSec;
		protected Integer documentQueueSize;		
		protected Integer monitorQueuesFrequency;
		protected String logPath;
		protected Integer numberOfIndexers;
		protected Integer queryExpansionLimit;
		protected Integer rangeQueryExpansionLimit;
		protected String indexingChunkSize;
		/**
		 * Filled from a nested stellent element whose path child supplies getStellentPath.
		 */
		protected Stellent stellent;
		protected Boolean errorOnClientVersionValidation;
		protected String supportedLanguages;
		protected Integer termInfosIndexDivisorCollectionSizeGB;
		protected Integer textExtractorTimeoutMS;
		protected Integer textExtractorInitPoolSize;
		protected Integer textExtractorMaxPoolSize;
		protected Integer outsideInMaxProcessableDocuments;
		protected Integer maxConcurrentIndexingCollections;
		protected Boolean enableIndexerLogging;
		protected String serverMode;
		protected String indexingServerHost;
		protected Integer indexingServerPort;
		protected String indexingServerToken;
		protected Integer preprocessingServerBatchSize;
	}
	
	/**
	 * Root of jetty.xml, aliased as Configure. The field is named Call so that it matches the
	 * child element name, and the chain continues through Arg and New.
	 */
	class Jetty15 {		
		private Call Call;		
	}	
	/**
	 * Holds the Arg child of the Call element; the field name is again the element name.
	 */
	class Call {
		private Arg Arg;		
	}
	/**
	 * Holds the New element; the field name New is the element name, since Java allows a field
	 * named New.
	 */
	class Arg {
		private NewTag New;		
	}
	/**
	 * The raw list is filled through the implicit collection declared in deserialize and holds
	 * only SetTag items, which getValueFromJettyConfig iterates.
	 */
	class NewTag {
		List sets;	
	}
	/**
	 * One Set element: name comes from its name attribute and value from its text.
	 * NameValueConvertor reads and writes it only through these getters and setters.
	 */
	class SetTag {
		String name;	
		String value;
		public String getName() {
			return name;
		}
		public void setName(final String name) {
			this.name = name;
		}
		public String getValue() {
			return value;
		}
		public void setValue(final String value) {
			this.value = value;
		}

	}
	
	/**
	 * Root of the release file, aliased as ReleaseRoot. The fields System and Indexer take child
	 * elements of the same names. Inside CFG15System the simple name System refers to the nested
	 * class below, not to java.lang.System.
	 */
	class Release15 {
		private System System;
		private Indexer Indexer;
		public System getSystem() {
			return System;
		}
		public Indexer getIndexer() {
			return Indexer;
		}
	}
	
	/**
	 * The field all receives the all element under System, which carries the general release
	 * settings read by getStellentEnabled.
	 */
	class System {
		private All all;
		public All getAll() {
			return all;
		}				
	}
	
	/**
	 * Field names keep the capitalised element names of the release file. The names omitted in
	 * deserialize are skipped, and any other element without a matching field would make XStream
	 * fail the read.
	 */
	class All {
		protected String ProductName;
		protected Boolean StellentEnabled; 
		protected String StellentVersion;
		protected Integer DocQueueDrainTimeInMillis;
		protected String MinWindowsServicesWaitToKillServiceTimeout;
	}
	
	/**
	 * The field all receives the all element under Indexer and is typed AllIndexer, separate from
	 * the System section's All.
	 */
	class Indexer {
		private AllIndexer all;

		public AllIndexer getAll() {
			return all;
		}			
	}
	
	/**
	 * Holds the indexer settings kept from the release file; ExcludeFields is dropped at load
	 * time.
	 */
	class AllIndexer {		
		protected String  StoreErrorInIndex;

		public String getStoreErrorInIndex() {
			return StoreErrorInIndex;
		}
	}
	
	/**
	 * Target of config.xml's stellent element; path is read by getStellentPath.
	 */
	class Stellent {
		String path;
	}
	
	/**
	 * Reads and writes a Set element as a name attribute plus text content, so <Set
	 * name="port">8080</Set> becomes a SetTag with name port and value 8080, and marshal writes
	 * that same shape back.
	 */
	class NameValueConvertor implements Converter {		
			public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
			    SetTag test = (SetTag) value;
			    writer.addAttribute("name", test.getName());
			    writer.setValue(test.getValue());
			  }
		 
			  /**
			   * Takes the element text first and the name attribute second; both belong to the
			   * current node, so the order does not change the result, and a missing attribute
			   * leaves name null.
			   */
			  public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			    SetTag test = new SetTag();
			    test.setValue(reader.getValue());
			    test.setName(reader.getAttribute("name"));
			    return test;
			  }

			  /**
			   * Claims only SetTag, so every other type in jetty.xml is handled by the default
			   * XStream converters.
			   */
			  public boolean canConvert(@SuppressWarnings("rawtypes") final Class clazz) {			   
			    return clazz.equals(SetTag.class);
			  }
	}

	/**
	 * Returns null for any criteria and cascading flag; no metadata is kept.
	 */
	@Override
	public List<PropertyMetadata> list(final SearchCriteria criteria,
			final boolean cascading) {
		return null;
	}

	/**
	 * Leaves the parsed trees and the cached date exactly as they were.
	 */
	@Override
	public void clearAll() {
		
	}

	@Override
	public Integer getMaxBinaryTextSize() {
		return null;
	}

	@Override
	public Integer getMaxXmlTextSize() {
		return null;
	}

	@Override
	public Integer getMaxTextSize() {
		return null;
	}

	@Override
	public Boolean getEnablePunctuationSearch() {
		return null;
	}

	public Boolean getEnabledForSearch() {
		return null;
	}

	@Override
	public Boolean getForceNgramForCJK() {
		return null;
	}

	@Override
	public Boolean getIndexAllLemmas() {
		return null;
	}

	@Override
	public Integer getBufferSize() {
		return null;
	}

	

	@Override
	public Integer getMergeFactor() {
		return null;
	}	
	
	@Override
	public Integer getMaxMergeMB() {
		return null;
	}

	@Override
	public Boolean getUseCompoundFile() {
		return null;
	}

	@Override
	public Integer getMaxMergeDocs() {
		return null;
	}

	@Override
	public Integer getMaxMergeThreadCount() {
		return null;
	}

	@Override
	public Integer getMaxMergeCount() {
		return null;
	}

	@Override
	public Float getSweetSpotMinValue() {
		return null;
	}

	@Override
	public Integer getSweetSpotLength() {
		return null;
	}

	@Override
	public Float getMinMergeMB() {
		return null;
	}

	@Override
	public Integer getMaxBufferedDocs() {
		return null;
	}

	@Override
	public Float getSweetSpotMaxValue() {
		return null;
	}
	
	public Float getProximityScoringWeight() {
		return null;
	}

	public Integer getProximityScoringWindowSize() {
		return null;
	}

	public Float getProximityScoringGaussDeviation() {
		return null;
	}

	public Integer getProximityScoringMinNumberOfPositionsToProcess() {
		return null;
	}

	public Float getProximityScoringFractionOfPositionsToProcess() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecmts.common.config.api.Repository#unlock()
	 */
	@Override
	public boolean unlock() {
		// Reports false; no lock is taken anywhere in this class.
		return false;
	}

	/**
	 * Returns null for any criteria.
	 */
	public List<CFGProperty> listDefaults(CFGProperty criteria) {
		return null;
	}

	/**
	 * Like the other typed setters in this class, it has an empty body: the value is dropped,
	 * jetty.xml is not changed, and neither declared exception is ever thrown, so getPort keeps
	 * returning the file value.
	 */
	@Override
	public void setPort(Integer port) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setMaxIdleTimeMs(Integer maxIdleTimeMs)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setAcceptorThreads(Integer acceptorThreads)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setBackLog(Integer backLog) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setInstallPath(String installPath)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setConfigPath(String configPath)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDefaultDataDirectory(String defaultDataDirectory)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setTempDirectory(String tempDirectory)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setInputQueueMemorySize(String inputQueueMemorySize)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setFlushToDiskThreshold(Integer flushToDiskThreshold)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setOutputQueueMemorySize(String outputQueueMemorySize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setDocumentBatchSize(Integer documentBatchSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDocumentBatchMemorySize(String documentBatchMemorySize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDocumentDeleteBatchSize(Integer documentDeleteBatchSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDocumentTimeout(Integer documentTimeout)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDocumentRetryNumber(Integer documentRetryNumber)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setNumberOfTokenizers(Integer numberOfTokenizers)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setSearchableRefreshRateMS(Integer searchableRefreshRateMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIdleCommitPointTimeoutMS(Integer idleCommitPointTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setWaitOnIdleCollectionSec(Integer waitOnIdleCollectionSec)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setSearchablesMaintenancePulseMS(
			Integer searchablesMaintenancePulseMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setQueuePriorityCollectionTimeoutMS(
			Integer queuePriorityCollectionTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIndexingProgressWarningTimeMin(
			Integer indexingProgressWarningTimeMin)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setQueryCacheSizeMB(Integer queryCacheSizeMB)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setContainerFileTimeoutMin(Integer containerFileTimeoutMin)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIdleBatchTimeoutMin(Integer idleBatchTimeoutMin)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setNumberOfPreprocessingThreads(
			Integer numberOfPreprocessingThreads)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setNumberOfIndexerThreads(Integer numberOfIndexerThreads)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setNumberOfSearchables(Integer numberOfSearchables)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setConcurrentSearchPoolSize(Integer concurrentSearchPoolSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxConcurrentSearchTaskAllocationDelayMS(
			Integer maxDelayInMinutes) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	public void setStartupHeapSize(String startupHeapSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxSortedResultsAllowed(Integer maxSortedResultsAllowed)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setPluginsPath(String pluginsPath)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	
	public void setServerMode(String serverMode)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setIndexingServerHost(String indexingServerHost)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setIndexingServerPort(Integer indexingServerPort)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}
	
	public void setIndexingServerToken(String indexingServerToken)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setPreprocessingServerBatchSize(
			Integer preprocessingServerBatchSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	
	@Override
	public void setSecurePort(Integer securePort)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setKeyStoreName(String keyStoreName)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setKeyStorePassword(String keyStorePassword)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setKeyStoreType(String keyStoreType)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	/**
	 * The value is dropped; getMaxHeapSize keeps returning config.xml's startupHeapSize.
	 */
	@Override
	public void setMaxHeapSize(String maxHeapSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxDocumentSizeBytes(Integer maxDocumentSizeBytes)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxExtractedDocumentSizeBytes(
			Integer maxExtractedDocumentSizeBytes)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxIndexWriteLockMin(Integer maxIndexWriteLockMin)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setEnablePunctuationSearch(Boolean enablePunctuationSearch)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setForceNgramForCJK(Boolean forceNgramForCJK)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIndexAllLemmas(Boolean indexAllLemmas)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setBufferSize(Integer bufferSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMergeFactor(Integer mergeFactor)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxMergeMB(Integer maxMergeMB)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setUseCompoundFile(Boolean useCompoundFile)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxMergeDocs(Integer maxMergeDocs)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxMergeThreadCount(Integer maxMergeThreadCount)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxMergeCount(Integer maxMergeCount)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setSweetSpotMinValue(Float sweetSpotMinValue)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setSweetSpotLength(Integer sweetSpotLength)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMinMergeMB(Float minMergeMB)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxBufferedDocs(Integer maxBufferedDocs)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setSweetSpotMaxValue(Float sweetSpotMaxValue)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setParserConfig(String parserConfig)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public String getDefaultConstructorName() {
		return null;
	}

	@Override
	public void setDefaultConstructorName(String defaultConstructorName)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getQueryTimeout() {
		return null;
	}

	@Override
	public void setQueryTimeout(Integer fractionOfPositionsToProcess)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Boolean getUseSynonyms() {
		return null;
	}

	@Override
	public void setUseSynonyms(Boolean useSynonyms)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	

	@Override
	public Boolean getUseQueryCache() {
		return null;
	}

	@Override
	public void setUseQueryCache(Boolean useQueryCache)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Boolean getEnableConcurrentSearchOptimization() {
		return null;
	}

	@Override
	public void setEnableConcurrentSearchOptimization(
			Boolean ConcurrentSearchMode) throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
		
	}

	@Override
	public Integer getMaxConcurrentSearchThreadsPerQuery() {
		return null;
	}

	@Override
	public void setMaxConcurrentSearchThreadsPerQuery(Integer factor)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setDebugMaxDocSnippetLength(Integer debugMaxDocSnippetLength)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIndexingTrace(Boolean indexingTrace)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setDocumentQueueSize(Integer documentQueueSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setEnableIndexerLogging(Boolean enableIndexerLogging)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setEnablePriorityStrategy(Boolean enablePriorityStrategy)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}	

	/**
	 * Reads StellentEnabled from the all section under System in the release file. It needs the
	 * release file to have been loaded and to contain both the System element and its all element,
	 * otherwise a NullPointerException results.
	 */
	@Override
	public Boolean getStellentEnabled() {
		return release15.getSystem().getAll().StellentEnabled;
	}

	@Override
	public void setStellentEnabled(Boolean stellentEnabled)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}	

	/**
	 * Returns null; the release file's StellentVersion is not used by this getter.
	 */
	@Override
	public String getStellentVersion() {
		return null;
	}

	public void setStellentVersion(String stellentVersion)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getDocQueueDrainTimeInMillis() {
		return null;
	}

	@Override
	public void setDocQueueDrainTimeInMillis(Integer DocQueueDrainTimeInMillis)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	/**
	 * Returns null; the indexer section's StoreErrorInIndex string is not consulted by this
	 * getter.
	 */
	@Override
	public Boolean getStoreErrorInIndex() {
		return null;
	}

	@Override
	public void setStoreErrorInIndex(Boolean storeErrorInIndex)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}	
	
	public void setProximityScoringWeight(Float weight)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setProximityScoringWindowSize(Integer windowSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setProximityScoringGaussDeviation(Float gaussDeviation)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}	

	public void setProximityScoringMinNumberOfPositionsToProcess(
			Integer minMumberOfPositionsToProcess)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setProximityScoringFractionOfPositionsToProcess(
			Float fractionOfPositionsToProcess)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	/**
	 * Collection-level metadata is not supported, so null is returned for any property and
	 * cascading flag.
	 */
	@Override
	public PropertyMetadata getMetadata(CollectionProperty property,
			boolean cascading) {
		return null;
	}

	@Override
	public Object getValue(CollectionProperty property, boolean cascading) {
		return null;
	}

	/**
	 * Unlike the SystemProperty overload, which throws, this overload ignores the value silently.
	 */
	@Override
	public void setProperty(CollectionProperty property, Object value)
			throws ValidationException, RestartRequiredException {
		
	}

	@Override
	public void clearProperty(CollectionProperty property)
			throws RestartRequiredException {
		
	}

	@Override
	public void setMaxBinaryTextSize(Integer maxBinaryTextSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxXmlTextSize(Integer maxXmlTextSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxTextSize(Integer maxTextSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public PropertyMetadata getMetadata(SystemProperty property,
			boolean cascading) {
		return null;
	}

	/**
	 * Returns null for any SystemProperty, even one a typed getter such as getPort can answer, so
	 * lookups by property object and by typed getter give different results.
	 */
	@Override
	public Object getValue(SystemProperty property, boolean cascading) {
		return null;
	}

	/**
	 * Name-based lookup also returns null for every name, without raising the declared
	 * ValidationException.
	 */
	@Override
	public Object getValueByName(String property, boolean cascading)
			throws ValidationException {
		return null;
	}

	@Override
	public void clearProperty(SystemProperty property)
			throws RestartRequiredException {
		
	}

	@Override
	public void setIPV6(Boolean isIPV6) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setRest(Boolean rest) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setMonitorQueuesFrequency(Integer monitorQueuesFrequency)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setLogPath(String logPath) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setLogLevel(String logLevel) throws RestartRequiredException,
			ConcurrentModificationException {
		
	}

	@Override
	public void setNumberOfIndexers(Integer numberOfIndexers)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setErrorOnClientVersionValidation(
			Boolean errorOnClientVersionValidation)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setIndexingChunkSize(String indexingChunkSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setQueryExpansionLimit(Integer queryExpansionLimit)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setRangeQueryExpansionLimit(Integer rangeQueryExpansionLimit)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	public void setSupportedLanguages(String supportedLanguages)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public List<String> getLanguages() {

		return null;
	}

	@Override
	public String getServerUpdateVersion() {

		return null;
	}

	@Override
	public Long getUpdateDate() {

		return null;
	}

	@Override
	public String getDescription() {

		return null;
	}

	@Override
	public String getPhysicalPath() {

		return null;
	}

	@Override
	public String getConfigurationPath() {

		return null;
	}

	/**
	 * These query-behaviour getters and the setters after them hold no value: the getters return
	 * null and the setters drop their argument.
	 */
	@Override
	public Boolean getConcatenateSmallFiles() {
		return null;
	}

	@Override
	public Boolean getRemoveStopwordsFromBooleanQuery() {
		return null;
	}

	@Override
	public Boolean getOptimizeHighlightedQueryParsing() {
		return null;
	}

	@Override
	public Boolean getEnableContinuationQueryOptimization() {
		return null;
	}

	@Override
	public void setConcatenateSmallFiles(Boolean concatenateSmallFiles)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setRemoveStopwordsFromBooleanQuery(
			Boolean removeStopwordsFromBooleanQuery)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setOptimizeHighlightedQueryParsing(
			Boolean highlightedQueryParsingOptimization)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setEnableContinuationQueryOptimization(
			Boolean optimizeContinuationQuery)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	public void setDescription(String description)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setMaxQueryCharacterLength(Integer maxQueryCharacterLength)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getMaxQueryCharacterLength() {

		return null;
	}

	@Override
	public Boolean getEnableQueryLanguageExpansion() {

		return null;
	}

	@Override
	public void setEnableQueryLanguageExpansion(
			Boolean enableQueryLanguageExpansion)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Long getCreationDate() {
		
		return null;
	}

	@Override
	public String getServerCreationVersion() {
		
		return null;
	}

	@Override
	public Boolean getEnableHebrewMorphologicalDictionary() {
		
		return null;
	}

	@Override
	public Integer getCriticalIndexingMaxMergeMB() {

		return null;
	}

	@Override
	public Boolean getCriticalIndexing() {

		return null;
	}

	@Override
	public Integer getMinDeletePercentageForMergeDeletes() {

		return null;
	}

	@Override
	public void setCriticalIndexingMaxMergeMB(Integer criticalIndexingMaxMergeMB)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setCriticalIndexing(Boolean criticalIndexing)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setMinDeletePercentageForMergeDeletes(
			Integer minDeletePercentageForMergeDeletes)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setEnableHebrewMorphologicalDictionary(
			Boolean enableHebrewMorphologicalDictionary)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setEnableXMLDateSearch(Boolean enableXMLDateSearch)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setEnableXMLNameSpaceSearch(Boolean enableXMLNameSpaceSearch)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Boolean getEnableXMLDateSearch() throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {

		return null;
	}

	@Override
	public Boolean getEnableXMLNameSpaceSearch()
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {

		return null;
	}

	@Override
	public void setTermInfosIndexDivisorCollectionSizeGB(
			Integer termInfosIndexDivisorCollectionSizeGB)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setOutsideInMaxProcessableDocuments(
			Integer outsideInMaxProcessableDocuments)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setTextExtractorMaxPoolSize(Integer textExtractorMaxPoolSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setTextExtractorInitPoolSize(Integer textExtractorInitPoolSize)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setTextExtractorTimeoutMS(Integer textExtractorTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setEstimationQueryTimeoutMS(Integer estimationQueryTimeoutMS)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getTransformationRetries() {
		return null;
	}

	@Override
	public void setTransformationRetries(Integer transformationRetries)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	/**
	 * Returns null for any name and cascading flag.
	 */
	@Override
	public Property getPropertyByName(String property, boolean cascading)
			throws ValidationException {
		return null;
	}

	@Override
	public void setIndexUpdateBitSizeMB(Integer indexUpdateBitSizeMB)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Integer getIndexUpdateBitSizeMB() throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
		return null;
	}

	@Override
	public Integer getMaxMergeLoadForPurgingDeletions() {
		return null;
	}

	@Override
	public void setMaxConcurrentIndexingCollections(
			Integer maxConcurrentIndexingCollections)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setMaxMergeLoadForPurgingDeletions(
			Integer maxMergeLoadForPurgingDeletions)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getEstimateAccuracyThreshold() {
		return null;
	}

	@Override
	public void setEstimateAccuracyThreshold(Integer estimateAccuracyThreshold)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Boolean getEnableCaseInsensitiveEstimate() {
		return null;
	}

	@Override
	public void setEnableCaseInsensitiveEstimate(
			Boolean enableCaseInsensitiveEstimate)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public Integer getMaxXmlTagsPerMB() {
		return null;
	}

	@Override
	public String getCollectionBaseFolders() {
		return null;
	}

	@Override
	public String getMsgKey2TaskErrorTypeMap() {
		return null;
	}

	@Override
	public String getClientVersion() {
		return null;
	}

	@Override
	public void setMaxXmlTagsPerMB(Integer maxXmlTagsPerMB)
			throws RestartRequiredException, ConcurrentModificationException,
			ValidationException {
		
	}

	@Override
	public void setLogFolder(String defaultDataDirectory)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public Integer getIdleSearchableTimeoutMS() {
		return null;
	}

	public void setIdleSearchableTimeoutMS(Integer idleSearchableTimeoutMS) throws RestartRequiredException,
			ConcurrentModificationException, ValidationException {
	}
	
	@Override
	public String getDirectoryTypeForSearch() throws ValidationException {
		return null;
	}

	@Override
	public void setDirectoryTypeForSearch(String directoryForSearch) throws ValidationException {
		
	}	

	@Override
	public void setCollectionBaseFolders(String paths) throws RestartRequiredException,ConcurrentModificationException,ValidationException {
		
	}

	@Override
	public void setMsgKey2TaskErrorTypeMap(String msgKey2TaskErrorTypeMap)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	@Override
	public void setClientVersion(String clientVersion)
			throws RestartRequiredException, ConcurrentModificationException {
		
	}

	/**
	 * Returns null for any criteria without raising the declared ValidationException.
	 */
	@Override
	public List<PropertyMetadata> listHiddedAndEditableProperties(
			SearchCriteria criteria) throws ValidationException {
		return null;
	}

	@Override
    public Long getBlockCacheSizeMB() {
        return null;
	}
    
	@Override    
	public Integer getBlockCacheBlockSizeKB() {
        return null;
	}

	@Override
    public void setBlockCacheBlockSizeKB(Integer bufferCacheBlockSizeKB) throws RestartRequiredException,ConcurrentModificationException {		
    }

	@Override
    public void setBlockCacheSizeMB(Long bufferCacheSizeMB) throws RestartRequiredException,ConcurrentModificationException {		
    }

    @Override
    public Long getQueryHistoryMaxItems() {
        return null;
    }
    
    @Override
    public void setQueryHistoryMaxItems(Long queryHistoryMaxItems) throws RestartRequiredException,ConcurrentModificationException {		
    }

    @Override
    public Boolean getEnableAsciiFoldingFilter() {
        return null;
    }
    
    @Override
    public void setEnableAsciiFoldingFilter(final Boolean newValue) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public Boolean getTextExtractorCommCheck() {
        return null;
    }

    @Override
    public void setTextExtractorCommCheck(final Boolean newValue) throws RestartRequiredException, ConcurrentModificationException {		
    }
    
    @Override
    public Long getTextExtractorMemoryLimit() {
        return null;
    }
    
    @Override
    public void setTextExtractorMemoryLimit(final Long newValue) throws RestartRequiredException, ConcurrentModificationException {		
    }
    

	@Override
    public Integer getResultQueueCapacity() {
        return null;
    }

    @Override
	public Integer getHeapMemCheckIntervalSec() {
        return null;
	}
    
    @Override
    public void setResultQueueCapacity(final Integer newValue) throws RestartRequiredException, ConcurrentModificationException {
    }

    @Override
    public void setHeapMemCheckIntervalSec(final Integer newValue) throws RestartRequiredException, ConcurrentModificationException {
	}    
    
    @Override
    public Boolean getWarnNoIndexableContent() {
        return null;
    }
    
    @Override
    public void setWarnNoIndexableContent(final Boolean newValue) throws RestartRequiredException, ConcurrentModificationException {
    }
    
    @Override
    public Integer getPushIntoQueueTimeoutSec() {
        return null;
    }

    /**
     * The last setter follows the same rule as the rest: the argument is dropped and
     * getPushIntoQueueTimeoutSec keeps returning null.
     */
    @Override
    public void setPushIntoQueueTimeoutSec(final Integer newValue) throws RestartRequiredException, ConcurrentModificationException {
    }

	
}
