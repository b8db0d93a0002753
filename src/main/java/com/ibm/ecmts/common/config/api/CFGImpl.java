/*
 * Holds one configuration repository's settings and answers lookups over them. Values live in a
 * Config with server, index and query sections. Nearly every getter returns the instance's own
 * field when it is set, and otherwise the same field of defaultConfig, so unset boxed fields fall
 * through to the default. A metadata map of PropertyMetadata backs the search methods, which drop
 * names matching two secret patterns. setProperty maps a property to a setter found by reflection
 * on the runtime class and hands the call to CFGProxy.invokeSetter; cleanProperty and clearAll
 * reuse it with null values. config must be assigned before any getter runs, since getters read
 * its sections without a null check.
 */
package com.ibm.ecmts.common.config.api;

import com.ibm.ecmts.client.infra.ECMTSClientLogger;
import com.ibm.ecmts.common.config.meta.CFGAnnotation;
import com.ibm.ecmts.common.config.meta.CollectionProperty;
import com.ibm.ecmts.common.config.meta.Property;
import com.ibm.ecmts.common.config.meta.PropertyMetadata;
import com.ibm.ecmts.common.config.meta.SearchCriteria;
import com.ibm.ecmts.common.config.meta.SystemProperty;
import com.ibm.ecmts.common.config.validation.RestartRequiredException;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.FileUtils;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Behaviour forks on runtime type: setProperty and getParserConfig test instanceof CFGSystem, and
 * setProperty handles every other instance through the collection property list.
 */
public class CFGImpl 
{
	/**
	 * File name that getParserConfig looks up beside the repository directory, in its defaults
	 * folder and as a classpath resource under com/ibm/ecmts/common/config.
	 */
	public static final String PARSER_CONFIG_NAME = "parser_config.xml";
	private static final ECMTSClientLogger s_logger = new ECMTSClientLogger(CFGImpl.class.getName());
	/**
	 * Only the parent directory of this path is used here: getParserConfig resolves
	 * parser_config.xml and defaults/parser_config.xml against repositoryPath.getParent().
	 */
	protected File repositoryPath;
	/**
	 * Keyed by property name, since getValueByName looks names up directly. Being a
	 * ConcurrentHashMap, it can be iterated while other threads change it, and its iteration order
	 * is unspecified.
	 */
	protected Map<String, PropertyMetadata> metadata = new ConcurrentHashMap<String, PropertyMetadata>();
	/**
	 * Static, so one map is shared by every instance of this class and of its subclasses.
	 */
	protected static final Map<String, PropertyMetadata> defaultMetadata = new ConcurrentHashMap<String, PropertyMetadata>();
	/**
	 * Primary value source; each getter reads its section first, so this must be non-null before
	 * any getter is called.
	 */
	protected Config config;
	/**
	 * Fallback source, consulted only when the matching field in config is null; it may itself be
	 * null, and then most getters return null.
	 */
	protected Config defaultConfig;
	/**
	 * Appended to the install path by getPluginsPath when no plugins path is configured.
	 */
	public static final String DefaultPluginsPath = "plugins";
	/**
	 * Appended to the config path by getDefaultDataDirectory when no data directory is configured.
	 */
	public static final String CollectionSubdirectory = "collections";
	/**
	 * Root name of the directory under the install path that getStellentPath resolves; a platform
	 * suffix may be added to it.
	 */
	private static final String StellentSubdirectory = "stellent";

	public File getRepositoryPath() {
		return repositoryPath;
	}
	/**
	 * The cascading flag is not consulted. The search covers this instance's metadata map through
	 * the private list overload, with its secret and hidden filtering.
	 */
	public List<PropertyMetadata> list(SearchCriteria criteria, boolean cascading) {
		return list(criteria, metadata);
	}
	/**
	 * Runs the private search with a fresh criteria for the property and returns the first hit, or
	 * null when nothing matches. Because ConcurrentHashMap iteration order is unspecified, when
	 * several entries match, the one returned is whichever the map yields first.
	 */
	public PropertyMetadata getMetadata(Property property, boolean cascading) {
		List<PropertyMetadata> list = list(new SearchCriteria(property), metadata);
		if(list!=null && !list.isEmpty())
			return list(new SearchCriteria(property), metadata).get(0);
		return null;
	}
	/**
	 * Same lookup as getMetadata but returns the matched entry's value, so null stands both for no
	 * match and for a stored null value, and callers cannot tell the two apart.
	 */
	public Object getValue(Property property, boolean cascading) {
		List<PropertyMetadata> list = list(new SearchCriteria(property), metadata);
		if(list!=null && !list.isEmpty())
			return list(new SearchCriteria(property), metadata).get(0).getValue();
		return null;
	}
	
	/**
	 * Return the names of the visible properties, excluding secrets.
	 */
	public List<Property> listProperties() {
		// Entries are kept only when PropertyMetadata.equals returns true against this empty
		// criteria object, so what counts as a match is decided by that equals method; the
		// criteria != null test is always true here.
		SearchCriteria criteria= new SearchCriteria();
		List<Property> list = new ArrayList<Property>();
        Collection<PropertyMetadata> set = metadata.values();
        Iterator<PropertyMetadata> iterator = set.iterator();
        while (iterator.hasNext()) {
        	PropertyMetadata next = iterator.next();
        	if (criteria != null && !next.equals(criteria)) {
        		continue;
        	}
        	// The name is lowercased before the substring test, so a property named
        	// KeyStorePassword becomes keystorepassword and is skipped. Hidden entries are skipped
        	// as well, whereas the private list can return them for a named criteria.
        	String str = next.getName().name().toLowerCase();
        	if(str.contains("keystorepassword") || str.contains("indexingservertoken") || next.isHidden()) {
        		continue;
        	}
        	list.add(next.getName());
        }
		return list;
	}
	
	/**
	 * Reads the map directly by key, so the match is exact and case-sensitive and none of the
	 * search filters apply; an absent key raises D0112E.UNDEFINED_PROPERTY in the locale from
	 * CFG.getLocale().
	 */
	public Object getValueByName(String property, boolean cascading) throws ValidationException {
		if(!metadata.containsKey(property))
			throw new ValidationException(new Message("D0112E.UNDEFINED_PROPERTY", new String[] {property}),CFG.getLocale());		
		return metadata.get(property).getValue();
	}
	
	/**
	 * Get a property with the given name. If not a valid property, throws a ValidationException.
	 */
	public Property getPropertyByName(String property, boolean cascading) throws ValidationException {
		// Linear scan over listProperties with an exact comparison on Property.name(). Hidden
		// properties and names matching the secret patterns are therefore reported as undefined
		// even when they are present in metadata.
		List<Property> props = listProperties();
		for(int i=0; i<props.size(); i++) {
			Property candidate = props.get(i);
			if(candidate.name().equals(property)) {
				return candidate;
			}
		}
		throw new ValidationException(new Message("D0112E.UNDEFINED_PROPERTY", new String[] {property}),CFG.getLocale());		
	}

	/**
	 * Shared search behind list, getMetadata and getValue. An entry must equal the criteria when
	 * one is given. Names containing keystorepassword or indexingservertoken, in any case, are
	 * always dropped. With no criteria every remaining entry is kept, hidden ones included. With a
	 * criteria that has no name, only visible entries are kept. With a named criteria, a match is
	 * kept whether hidden or not. The map parameter shadows the field, so the caller chooses which
	 * map is searched.
	 */
	private List<PropertyMetadata> list(SearchCriteria criteria, Map<String,PropertyMetadata> metadata) {
		List<PropertyMetadata> list = new ArrayList<PropertyMetadata>();
        Collection<PropertyMetadata> set = metadata.values();
        Iterator<PropertyMetadata> iterator = set.iterator();
        while (iterator.hasNext()) {
        	PropertyMetadata next = iterator.next();
        	// The match test is PropertyMetadata.equals called with the SearchCriteria object, so
        	// the matching rules live in that class; a null criteria skips this test entirely.
        	if (criteria != null && !next.equals(criteria)) {
        		continue;
        	}
        	
        	String str = next.getName().name().toLowerCase();
        	if(str.contains("keystorepassword") || str.contains("indexingservertoken")) {
        		continue;                			
        	}
        	
            // Example: a criteria with a null name and a hidden match fails this test and reaches
            // the else branch, where getName() is null, so nothing is added.
            if (criteria == null || (criteria.getName() == null && !next.isHidden())) {
            	list.add(next);
            } else {
            	if (criteria.getName() != null) {
            		list.add(next);
            	}
            }

        }
		return list;
	}
	
	
	/**
	 * lists only properties that are hidden and editable
	 */
	public List<PropertyMetadata> listHiddedAndEditableProperties(SearchCriteria criteria) {
		List<PropertyMetadata> list = new ArrayList<PropertyMetadata>();
        Collection<PropertyMetadata> set = metadata.values();
        Iterator<PropertyMetadata> iterator = set.iterator();
        while (iterator.hasNext()) {
        	PropertyMetadata next = iterator.next();
        	// Selects entries that equal the criteria and are both hidden and editable; the match
        	// test is PropertyMetadata.equals, called with criteria as given.
        	if (next.equals(criteria) && next.isHidden() && next.isEditable()) {
        		list.add(next);
        	} 
        }
		return list;
	}
	
	/**
	 * Sets one property, or tries every setter when property is null. A getter named get plus the
	 * property name with its first letter upper-cased selects the target. The setter with the same
	 * stem, taking the getter's return type, is then looked up on the runtime class. Example:
	 * property port matches getPort and leads to setPort(Integer). The value and the getter's
	 * CFGAnnotation are passed to CFGProxy.invokeSetter.
	 */
	public void setProperty(Property property,Object value) throws ValidationException, RestartRequiredException {
		Method m = null;		
		try {
			Method[] methods = AllSystemProperties.class.getMethods();// all properties needed for system and collection
			// Only CFGSystem uses the system property list; any other subclass, collection or not,
			// gets the collection list.
			if(this instanceof CFGSystem) {
				methods = AllSystemProperties.class.getMethods();// all system properties
			} else {
				methods = AllCollectionProperties.class.getMethods(); // all collection specific properties
			}
			// Set by any successful setter call; after the loop it decides whether the
			// undefined-property error is raised.
			boolean found = false;
			for(int i=0;i<methods.length;i++) {
				Method method = methods[i];
				// Only methods whose names start with get are treated as property getters;
				// getMethods also lists inherited public methods.
				if(!method.getName().startsWith("get")) {
					continue;
				}
				// A null property fails this instanceof test, so clearAll's bulk path always goes
				// through the else branch, even on a collection instance.
				if(property instanceof CollectionProperty) {
					if(property==null || method.getName().equals("get"+((CollectionProperty)property).name().substring(0,1).toUpperCase()+((CollectionProperty)property).name().substring(1))){
						

						// Now, invoke the setter for collections properties
						Annotation[] annotations = null;		
						CFGAnnotation cfgAnnotation = null;
						annotations = method.getDeclaredAnnotations();
						// Only the first declared annotation is inspected; if it is not a
						// CFGAnnotation, null is passed on to invokeSetter as the annotation.
						if (annotations!=null && annotations.length > 0 && annotations[0] instanceof CFGAnnotation) {
							cfgAnnotation = (CFGAnnotation)annotations[0];
						}
						if (property != null) {
							try {
								// The parameter type is the getter's return type, so a setter that
								// takes a different type is not found. NoSuchMethodException is
								// swallowed and leaves m as it was.
								m = getClass().getMethod("set"+((CollectionProperty)property).name().substring(0,1).toUpperCase()+((CollectionProperty)property).name().substring(1), new Class[]{method.getReturnType()});
							} catch(NoSuchMethodException ex) {
								
							}
						} 
						if(m!=null) {
							try {
								// ValidationException and RestartRequiredException from the setter
								// keep their type through the outer handlers, while any other
								// failure is wrapped as D0027E.UNSUPORTED_ACTION.
								CFGProxy.invokeSetter(this, m, new Object[] { value }, cfgAnnotation, false);					
								found = true;
							} catch (ValidationException e) {					
								throw e;
							}
						}
					}
				} else {
					// System branch, which also receives every null property.
					if(property==null || method.getName().equals("get"+((SystemProperty)property).name().substring(0,1).toUpperCase()+((SystemProperty)property).name().substring(1))){
						
						Annotation[] annotations = null;		
						CFGAnnotation cfgAnnotation = null;
						annotations = method.getDeclaredAnnotations();
						if (annotations!=null && annotations.length > 0 && annotations[0] instanceof CFGAnnotation) {
							cfgAnnotation = (CFGAnnotation)annotations[0];
						}
						String methodName = "";
						if (property != null) {
							try {
								methodName = "set"+((SystemProperty)property).name().substring(0,1).toUpperCase()+((SystemProperty)property).name().substring(1);
								m = getClass().getMethod(methodName, new Class[]{method.getReturnType()});
							} catch(NoSuchMethodException ex) {
								
							}
						} else {
							// With no property given, getValue, getMetadata and getProperty get no
							// setter lookup; every other getter has a setter name derived from it.
							if(method.getName().equals("getValue") || method.getName().equals("getMetadata") || method.getName().equals("getProperty")) {
								
							} else {
								try {
									// String.replace swaps every occurrence of get, not just the
									// prefix; for getPort this gives setPort.
									methodName = method.getName().replace("get","set");
									m = getClass().getMethod(methodName, new Class[]{method.getReturnType()});
								} catch(NoSuchMethodException ex) {
									
								}
							}
						}
						if(m!=null) {
							try {
								CFGProxy.invokeSetter(this, m, new Object[] { value }, cfgAnnotation, false);					
								found= true;
							} catch (ValidationException e) {					
								// In bulk mode a setter's validation failure is dropped so the
								// loop can go on to the remaining properties; for a named property
								// it ends the call.
								if(property!=null)
									throw e;
							}
						}
					}
				}
			}
			// found stays false when no setter ran, which gives D0112E.UNDEFINED_PROPERTY for a
			// named property. With a null property, property.name() throws instead, and the
			// Throwable handler reports that as D0027E.UNSUPORTED_ACTION.
			if (!found) throw new ValidationException(new Message("D0112E.UNDEFINED_PROPERTY",new String[] {property.name()}),CFG.getLocale());
		} catch (RestartRequiredException e) {
			// These two handlers come before the Throwable handler so that both exceptions keep
			// their own types instead of being wrapped.
			throw e;
		} catch (ValidationException e) {
			throw e;
		} catch (Throwable e) {
			// Reflection errors and other unexpected failures end here and are wrapped with the
			// original as cause. An empty property name fails in substring(0,1) and is one such
			// case.
			throw new ValidationException(new Message("D0027E.UNSUPORTED_ACTION"),CFG.getLocale(), e);
		}
	}
	
	/**
	 * Clears a single property by setting it to null through setProperty, so the same setter
	 * lookup and CFGProxy handling apply.
	 */
	public void cleanProperty(Property property) throws RestartRequiredException {
		try {			
			this.setProperty(property, null);
		} catch (ValidationException e) {
			// report any validation failure as a restart-required exception
			throw new RestartRequiredException(e.getExtendedMessage(), CFG.getLocale());
		}
    }
    
    
    public void clearAll() {    
    	try {    		
    		// Bulk reset: a null property makes setProperty try each setter with null and drop
    		// individual validation failures. Only an exception that escapes setProperty, such as
    		// the one raised when no setter ran at all, reaches this handler and is logged at info
    		// level.
    		setProperty(null,null);
    	} catch (ValidationException e) {
    		// ignore, if property not editable or restart required - it will not be cleaned
    		s_logger.info("Property not cleared, not editable or requires restart: "+e.getFormattedText(true));
    	}
    }
	
	
	
	/**
	 * Read the parser_config.xml for this configuration repository and return its contents (or null).
	 */
	public String getParserConfig() {
		// Returns null when no candidate yields content, when the instance is neither CFGSystem
		// nor CFGCollection, or when an exception occurred before anything was read. A system
		// instance returns an empty string when the bundled resource reads as empty and no
		// defaults file exists.
		String parserConfig = null;
		File pc = null;
		
		// For the system configuration, look next to the repository first, then for the bundled resource,
		// and finally in the 'defaults' folder.
		
		try {
			
			// CFGSystem is tested first, so an instance that is both a CFGSystem and a
			// CFGCollection follows the system search.
			if(this instanceof CFGSystem) {
				
				// Do we have a system specific  parser_config ?
				pc = new File(repositoryPath.getParent(), PARSER_CONFIG_NAME);
				if (!pc.exists()) {					
					try {
						parserConfig = FileUtils.streamToString(this.getClass().getResourceAsStream("/com/ibm/ecmts/common/config/"+PARSER_CONFIG_NAME),"UTF-8");
					} catch (Exception e) {
						// A failure to read the bundled resource is only logged at info level;
						// parserConfig stays null, so the defaults file is still tried below.
						s_logger.info("Failed to read "+PARSER_CONFIG_NAME);		
					}
					// An empty string counts as missing here, so an empty bundled resource still
					// falls through to the defaults copy.
					if(parserConfig==null || parserConfig.length() == 0) {
						
						// fall back to the copy in the 'defaults' folder, if any
						File dpc = new File(repositoryPath.getParent(),"defaults"+File.separator+PARSER_CONFIG_NAME);
						// Existence is checked first, so a missing defaults file leaves the null
						// or empty result from the resource step in place.
						if(dpc.exists()) { 
							parserConfig = FileUtils.fileToString(dpc.getCanonicalPath());
						} 
					}
					
				} else {
					parserConfig = FileUtils.fileToString(pc.getCanonicalPath());
				}
				
				return parserConfig;				
			} else if(this instanceof CFGCollection && !(this instanceof CFGSystem)) {
				// Do we have a collection specific parser_config for this collection?
				pc = new File(repositoryPath.getParent(), PARSER_CONFIG_NAME);
				// Collections have no fallback: without their own file beside the repository, the
				// method returns null.
				if (pc.exists()) {
					parserConfig = FileUtils.fileToString(pc.getCanonicalPath());
				}
			}
		} catch (Exception e) {
			// Any exception, including one from getCanonicalPath or a null repositoryPath, is
			// logged as severe; the method then returns whatever was read before the failure and
			// never throws.
			s_logger.severe("Failed to access "+PARSER_CONFIG_NAME+" at "+this.repositoryPath);
		}
		return parserConfig;
	}

    /**
     * Pattern shared by nearly every getter below: the instance's own value wins when it is
     * non-null, then defaultConfig's value, then null. Example: config.server.port null and
     * defaultConfig.server.port 8080 gives 8080. A null defaultConfig, or one whose field is also
     * null, gives null.
     */
    public Integer getPort() {
        return (config.server.port!=null) ? config.server.port: (defaultConfig!=null)?defaultConfig.server.port:null;
    }

    public Integer getMaxIdleTimeMs() {
        return (config.server.maxIdleTimeMs!=null) ? config.server.maxIdleTimeMs: (defaultConfig!=null)?defaultConfig.server.maxIdleTimeMs:null;
    }

    public Integer getAcceptorThreads() {
        return (config.server.acceptorThreads!=null) ? config.server.acceptorThreads: (defaultConfig!=null)?defaultConfig.server.acceptorThreads:null;
    }

    public Integer getBackLog() {
        return (config.server.backLog!=null) ? config.server.backLog: (defaultConfig!=null)?defaultConfig.server.backLog:null;
    }

    public String getInstallPath() {
        // The install path is resolved in order: config, then the default config, then the config
        // path plus "..", then an empty string when the config path is empty, then null. For
        // example, a config path of "x/config" gives "x/config/..". A null or empty installPath in
        // defaultConfig is skipped.
        return (config.server.installPath!=null &&   !config.server.installPath.equals("")) ? config.server.installPath: (defaultConfig!=null && defaultConfig.server.installPath!=null && !defaultConfig.server.installPath.equals(""))?defaultConfig.server.installPath:(getConfigPath()!=null)? !getConfigPath().equals("")? getConfigPath()+File.separator+"..":"":null;
    }

    /**
     * getInstallPath, getDefaultDataDirectory, getLogFolder and getLogLevel all build on this
     * value; getLogLevel calls equals on it, so it must be non-null there.
     */
    public String getConfigPath() {
        return (config.server.configPath!=null) ? config.server.configPath: (defaultConfig!=null)?defaultConfig.server.configPath:null;
    }

    /**
     * Unlike most getters, a blank result is replaced: null or empty gives getConfigPath() +
     * separator + collections, so config path x/config yields x/config/collections. Only an
     * exactly empty string counts as blank here; whitespace is kept as a path.
     */
    public String getDefaultDataDirectory() {
    	String directory = (config.server.defaultDataDirectory!=null) ? config.server.defaultDataDirectory: (defaultConfig!=null)?defaultConfig.server.defaultDataDirectory:null;
    	if(directory == null || directory.equals("")) {
    		directory = getConfigPath()+File.separator+CollectionSubdirectory;
    	}
        return directory;
    }

    public String getTempDirectory() {
        return (config.server.tempDirectory!=null) ? config.server.tempDirectory: (defaultConfig!=null)?defaultConfig.server.tempDirectory:null;
    }

    /**
     * Memory sizes are stored and returned as the raw string, with no parsing in this class.
     */
    public String getInputQueueMemorySize() throws ValidationException {
        return (config.server.inputQueueMemorySize!=null) ? config.server.inputQueueMemorySize: (defaultConfig!=null)?defaultConfig.server.inputQueueMemorySize:null;
    }

    public Integer getFlushToDiskThreshold() {
        return (config.server.flushToDiskThreshold!=null) ? config.server.flushToDiskThreshold: (defaultConfig!=null)?defaultConfig.server.flushToDiskThreshold:null;
    }

    public String getOutputQueueMemorySize() {
        return (config.server.outputQueueMemorySize!=null) ? config.server.outputQueueMemorySize: (defaultConfig!=null)?defaultConfig.server.outputQueueMemorySize:null;
    }

    public String getDocumentBatchMemorySize() {
        return (config.server.documentBatchMemorySize!=null) ? config.server.documentBatchMemorySize: (defaultConfig!=null)?defaultConfig.server.documentBatchMemorySize:null;
    }

    public Integer getDocumentDeleteBatchSize() {
        return (config.server.documentDeleteBatchSize!=null) ? config.server.documentDeleteBatchSize: (defaultConfig!=null)?defaultConfig.server.documentDeleteBatchSize:null;
    }

    public Integer getDocumentTimeout() {
        return (config.server.documentTimeout!=null) ? config.server.documentTimeout: (defaultConfig!=null)?defaultConfig.server.documentTimeout:null;
    }

    public Integer getDocumentRetryNumber() {
        return (config.server.documentRetryNumber!=null) ? config.server.documentRetryNumber: (defaultConfig!=null)?defaultConfig.server.documentRetryNumber:null;
    }

    public Integer getNumberOfTokenizers() {
        return (config.server.numberOfTokenizers!=null) ? config.server.numberOfTokenizers: (defaultConfig!=null)?defaultConfig.server.numberOfTokenizers:null;
    }

    public Integer getSearchableRefreshRateMS() {
        return (config.server.searchableRefreshRateMS!=null) ? config.server.searchableRefreshRateMS: (defaultConfig!=null)?defaultConfig.server.searchableRefreshRateMS:null;
    }

    public Integer getIdleCommitPointTimeoutMS() {
        return (config.server.idleCommitPointTimeoutMS!=null) ? config.server.idleCommitPointTimeoutMS: (defaultConfig!=null)?defaultConfig.server.idleCommitPointTimeoutMS:null;
    }

    public Integer getWaitOnIdleCollectionSec() {
        return (config.server.waitOnIdleCollectionSec!=null) ? config.server.waitOnIdleCollectionSec: (defaultConfig!=null)?defaultConfig.server.waitOnIdleCollectionSec:null;
    }

    public Integer getSearchablesMaintenancePulseMS() {
        return (config.server.searchablesMaintenancePulseMS!=null) ? config.server.searchablesMaintenancePulseMS: (defaultConfig!=null)?defaultConfig.server.searchablesMaintenancePulseMS:null;
    }

    public Integer getQueuePriorityCollectionTimeoutMS() {
        return (config.server.queuePriorityCollectionTimeoutMS!=null) ? config.server.queuePriorityCollectionTimeoutMS: (defaultConfig!=null)?defaultConfig.server.queuePriorityCollectionTimeoutMS:null;
    }

    public Integer getIndexingProgressWarningTimeMin() {
        return (config.server.indexingProgressWarningTimeMin!=null) ? config.server.indexingProgressWarningTimeMin: (defaultConfig!=null)?defaultConfig.server.indexingProgressWarningTimeMin:null;
    }

    public Integer getQueryCacheSizeMB() {
        return (config.server.queryCacheSizeMB!=null) ? config.server.queryCacheSizeMB: (defaultConfig!=null)?defaultConfig.server.queryCacheSizeMB:null;
    }

    public Integer getContainerFileTimeoutMin() {
        return (config.server.containerFileTimeoutMin!=null) ? config.server.containerFileTimeoutMin: (defaultConfig!=null)?defaultConfig.server.containerFileTimeoutMin:null;
    }

    public Integer getIdleBatchTimeoutMin() {
        return (config.server.idleBatchTimeoutMin!=null) ? config.server.idleBatchTimeoutMin: (defaultConfig!=null)?defaultConfig.server.idleBatchTimeoutMin:null;
    }

    public Integer getNumberOfPreprocessingThreads() {
        return (config.server.numberOfPreprocessingThreads!=null) ? config.server.numberOfPreprocessingThreads: (defaultConfig!=null)?defaultConfig.server.numberOfPreprocessingThreads:null;
    }

    public Integer getNumberOfIndexerThreads() {
        return (config.server.numberOfIndexerThreads!=null) ? config.server.numberOfIndexerThreads: (defaultConfig!=null)?defaultConfig.server.numberOfIndexerThreads:null;
    }

    public Integer getMaxConcurrentIndexingCollections() {
        return (config.server.maxConcurrentIndexingCollections!=null) ? config.server.maxConcurrentIndexingCollections: (defaultConfig!=null)?defaultConfig.server.maxConcurrentIndexingCollections:null;
    }

    public Integer getMaxMergeLoadForPurgingDeletions() {
        return (config.server.maxMergeLoadForPurgingDeletions!=null) ? config.server.maxMergeLoadForPurgingDeletions: (defaultConfig!=null)?defaultConfig.server.maxMergeLoadForPurgingDeletions:null;
    }

    public Integer getNumberOfSearchables() {
        return (config.server.numberOfSearchables!=null) ? config.server.numberOfSearchables: (defaultConfig!=null)?defaultConfig.server.numberOfSearchables:null;
    }

    public Integer getConcurrentSearchPoolSize() {
        return (config.server.concurrentSearchPoolSize!=null) ? config.server.concurrentSearchPoolSize: (defaultConfig!=null)?defaultConfig.server.concurrentSearchPoolSize:null;
    }

    public Integer getMaxConcurrentSearchTaskAllocationDelayMS() {
        return (config.server.maxConcurrentSearchTaskAllocationDelayMS!=null) ? config.server.maxConcurrentSearchTaskAllocationDelayMS: (defaultConfig!=null)?defaultConfig.server.maxConcurrentSearchTaskAllocationDelayMS:null;
    }

    public Integer getIdleSearchableTimeoutMS() {
        return (config.server.idleSearchableTimeoutMS!=null) ? config.server.idleSearchableTimeoutMS: (defaultConfig!=null)?defaultConfig.server.idleSearchableTimeoutMS:null;
    }

    public Integer getMaxSortedResultsAllowed() {
        return (config.server.maxSortedResultsAllowed!=null) ? config.server.maxSortedResultsAllowed: (defaultConfig!=null)?defaultConfig.server.maxSortedResultsAllowed:null;
    }

    /**
     * A null or whitespace-only path, tested after trim, falls back to getInstallPath() +
     * separator + plugins; with install path x/config/.. the result is x/config/../plugins.
     */
    public String getPluginsPath() {
    	String path = (config.server.pluginsPath!=null) ? config.server.pluginsPath: (defaultConfig!=null)?defaultConfig.server.pluginsPath:null;
    	if(path == null || path.trim().equals("")) {
    		path = getInstallPath() + File.separator + DefaultPluginsPath;
    	}
        return path;
    }

    public Integer getSecurePort() {
        return (config.server.securePort!=null) ? config.server.securePort: (defaultConfig!=null)?defaultConfig.server.securePort:null;
    }

    public String getKeyStoreName() {
        return (config.server.keyStoreName!=null) ? config.server.keyStoreName: (defaultConfig!=null)?defaultConfig.server.keyStoreName:null;
    }

    /**
     * Derived, not stored: ConfigurationManager reads the log path from ecmts_logging.properties
     * in the config directory, so the Server fields play no part in it.
     */
    public String getLogFolder() {
       return ConfigurationManager.getLogPathFromLoggingProperties(getConfigPath() + File.separator + "ecmts_logging.properties");
    }

    public Long getLogFileTimestampRefreshInterval() {
        return (config.server.logFileTimestampRefreshInterval!=null) ? config.server.logFileTimestampRefreshInterval: (defaultConfig!=null)?defaultConfig.server.logFileTimestampRefreshInterval:null;
    }

    public Integer getRequiredMinimumFreeHeapSpaceMB() {
        return (config.server.requiredMinimumFreeHeapSpaceMB!=null) ? config.server.requiredMinimumFreeHeapSpaceMB: (defaultConfig!=null)?defaultConfig.server.requiredMinimumFreeHeapSpaceMB:null;
    }

    /**
     * An empty config path short-circuits to the name of Level.INFO, which is INFO; otherwise the
     * level comes from ConfigurationManager for that directory.
     */
    public String getLogLevel() {
    	  if(getConfigPath().equals("")){
    		  return Level.INFO.toString();
    	  }
    	return ConfigurationManager.getLogLevel(getConfigPath());
    }

    public String getKeyStorePassword() {
        return (config.server.keyStorePassword!=null) ? config.server.keyStorePassword: (defaultConfig!=null)?defaultConfig.server.keyStorePassword:null;
    }

    public String getKeyStoreType() {
        return (config.server.keyStoreType!=null) ? config.server.keyStoreType: (defaultConfig!=null)?defaultConfig.server.keyStoreType:null;
    }

    public Integer getNumberOfIndexers() {
        return (config.server.numberOfIndexers!=null) ? config.server.numberOfIndexers: (defaultConfig!=null)?defaultConfig.server.numberOfIndexers:null;
    }

    public Integer getQueryExpansionLimit() {
        return (config.server.queryExpansionLimit!=null) ? config.server.queryExpansionLimit: (defaultConfig!=null)?defaultConfig.server.queryExpansionLimit:null;
    }

    public Integer getRangeQueryExpansionLimit() {
        return (config.server.rangeQueryExpansionLimit!=null) ? config.server.rangeQueryExpansionLimit: (defaultConfig!=null)?defaultConfig.server.rangeQueryExpansionLimit:null;
    }

    public String getIndexingChunkSize() {
        return (config.server.indexingChunkSize!=null) ? config.server.indexingChunkSize: (defaultConfig!=null)?defaultConfig.server.indexingChunkSize:null;
    }

    /**
     * With no stored path, the root is getInstallPath() + separator + stellent, and a platform
     * suffix is chosen by the InyoUtil checks in order, the first true one winning. The suffixed
     * directory is used only if it exists. Example: install path x where isWindows64 is true gives
     * x/stellent.windows64 if that directory is present, else x/stellent.
     */
    public String getStellentPath() {
    	String path = (config.server.stellentPath!=null) ? config.server.stellentPath: (defaultConfig!=null)?defaultConfig.server.stellentPath:null;
    	if(path ==null || path.equals("")) {
    		String stellentDirectory_root = this.getInstallPath() + File.separator + StellentSubdirectory;
    		String known_platformName = "";
    		if(InyoUtil.isWindows64()) {
    			known_platformName = ".windows64";
    		} else if(InyoUtil.isWindows()) {
    			known_platformName = ".windows";
    		} else if(InyoUtil.isAIX()) {
    			known_platformName = ".aix64";
    		} else if(InyoUtil.iszLinux()) {
    			known_platformName = ".zlinux64";
    		} else if(InyoUtil.isPower64()) {
    			known_platformName = ".linuxppc64";
    		} else if(InyoUtil.isLinux64()) {
    			known_platformName = ".linux64";
    		} else if(InyoUtil.isLinux()) {
    			known_platformName = ".linux32";
    		} else if(InyoUtil.isSolaris()) {
    			known_platformName = ".sunos";
    		}
    		// When no platform check matched, the suffix is empty, so the existence test checks
    		// the root itself and either branch returns the root.
    		File known_stellentDirectory = new File(stellentDirectory_root + known_platformName);
    		if(known_stellentDirectory.exists()) {
    			path = stellentDirectory_root + known_platformName;
    		} else {
    			path = stellentDirectory_root;
    		}
    	}
        return path;
    }

    public Boolean getErrorOnClientVersionValidation() {
        return (config.server.errorOnClientVersionValidation!=null) ? config.server.errorOnClientVersionValidation: (defaultConfig!=null)?defaultConfig.server.errorOnClientVersionValidation:null;
    }

    public Integer getDebugMaxDocSnippetLength() {
        return (config.server.debugMaxDocSnippetLength!=null) ? config.server.debugMaxDocSnippetLength: (defaultConfig!=null)?defaultConfig.server.debugMaxDocSnippetLength:null;
    }

    public Boolean getIndexingTrace() {
        return (config.server.indexingTrace!=null) ? config.server.indexingTrace: (defaultConfig!=null)?defaultConfig.server.indexingTrace:null;
    }

    public Integer getDocumentQueueSize() {
        return (config.server.documentQueueSize!=null) ? config.server.documentQueueSize: (defaultConfig!=null)?defaultConfig.server.documentQueueSize:null;
    }

    public Integer getMonitorQueuesFrequency() {
        return (config.server.monitorQueuesFrequency!=null) ? config.server.monitorQueuesFrequency: (defaultConfig!=null)?defaultConfig.server.monitorQueuesFrequency:null;
    }

    public Integer getTermInfosIndexDivisorCollectionSizeGB() {
        return (config.server.termInfosIndexDivisorCollectionSizeGB!=null) ? config.server.termInfosIndexDivisorCollectionSizeGB: (defaultConfig!=null)?defaultConfig.server.termInfosIndexDivisorCollectionSizeGB:null;
    }

    public Integer getOutsideInMaxProcessableDocuments() {
        return (config.server.outsideInMaxProcessableDocuments!=null) ? config.server.outsideInMaxProcessableDocuments: (defaultConfig!=null)?defaultConfig.server.outsideInMaxProcessableDocuments:null;
    }

    public Integer getTextExtractorMaxPoolSize() {
        return (config.server.textExtractorMaxPoolSize!=null) ? config.server.textExtractorMaxPoolSize: (defaultConfig!=null)?defaultConfig.server.textExtractorMaxPoolSize:null;
    }

    public Integer getTextExtractorInitPoolSize() {
        return (config.server.textExtractorInitPoolSize!=null) ? config.server.textExtractorInitPoolSize: (defaultConfig!=null)?defaultConfig.server.textExtractorInitPoolSize:null;
    }

    public Integer getTextExtractorTimeoutMS() {
        return (config.server.textExtractorTimeoutMS!=null) ? config.server.textExtractorTimeoutMS: (defaultConfig!=null)?defaultConfig.server.textExtractorTimeoutMS:null;
    }

    public Integer getEstimationQueryTimeoutMS() {
        return (config.server.estimationQueryTimeoutMS!=null) ? config.server.estimationQueryTimeoutMS: (defaultConfig!=null)?defaultConfig.server.estimationQueryTimeoutMS:null;
    }

    public Integer getTransformationRetries() {
        return (config.server.transformationRetries!=null) ? config.server.transformationRetries: (defaultConfig!=null)?defaultConfig.server.transformationRetries:null;
    }

    public Integer getMaxXmlTagsPerMB() {
        return (config.server.maxXmlTagsPerMB!=null) ? config.server.maxXmlTagsPerMB: (defaultConfig!=null)?defaultConfig.server.maxXmlTagsPerMB:null;
    }

    /**
     * Reads the index section rather than server; the same own-then-default fallback holds.
     */
    public Integer getMaxBinaryTextSize() {
        return (config.index.maxBinaryTextSize!=null) ? config.index.maxBinaryTextSize: (defaultConfig!=null)?defaultConfig.index.maxBinaryTextSize:null;
    }

    public Integer getMaxXmlTextSize() {
        return (config.index.maxXmlTextSize!=null) ? config.index.maxXmlTextSize: (defaultConfig!=null)?defaultConfig.index.maxXmlTextSize:null;
    }

    public Integer getMaxTextSize() {
        return (config.index.maxTextSize!=null) ? config.index.maxTextSize: (defaultConfig!=null)?defaultConfig.index.maxTextSize:null;
    }

    public Boolean getConcatenateSmallFiles() {
        return (config.server.concatenateSmallFiles!=null) ? config.server.concatenateSmallFiles: (defaultConfig!=null)?defaultConfig.server.concatenateSmallFiles:null;
    }

    public Boolean getRemoveStopwordsFromBooleanQuery() {
        return (config.server.removeStopwordsFromBooleanQuery!=null) ? config.server.removeStopwordsFromBooleanQuery: (defaultConfig!=null)?defaultConfig.server.removeStopwordsFromBooleanQuery:null;
    }

    public Boolean getOptimizeHighlightedQueryParsing() {
        return (config.server.optimizeHighlightedQueryParsing!=null) ? config.server.optimizeHighlightedQueryParsing: (defaultConfig!=null)?defaultConfig.server.optimizeHighlightedQueryParsing:null;
    }

    public Boolean getEnableContinuationQueryOptimization() {
        return (config.server.enableContinuationQueryOptimization!=null) ? config.server.enableContinuationQueryOptimization: (defaultConfig!=null)?defaultConfig.server.enableContinuationQueryOptimization:null;
    }

    public String getSupportedLanguages() {
        return (config.server.supportedLanguages!=null) ? config.server.supportedLanguages: (defaultConfig!=null)?defaultConfig.server.supportedLanguages:null;
    }

    /**
     * The comparison is lexicographic String.compareTo, not numeric. A default of 2.1 over a
     * config of 2.0 returns 2.1, but a default of 10.0 against 9.0 compares as smaller, so the
     * config's 9.0 is kept. When both objects exist and config.version is set,
     * defaultConfig.version must be non-null for compareTo.
     */
    public String getVersion() {
    	if(config.version!=null && defaultConfig!=null && defaultConfig.version.compareTo(config.version)>0){
    		return defaultConfig.version;
    	}
        return (config.version!=null) ? config.version: (defaultConfig!=null)?defaultConfig.version:null;
    }

    public String getMaxHeapSize() {
        return (config.server.maxHeapSize!=null) ? config.server.maxHeapSize: (defaultConfig!=null)?defaultConfig.server.maxHeapSize:null;
    }

    public Boolean getIPV6() {
        return (config.server.IPV6!=null) ? config.server.IPV6: (defaultConfig!=null)?defaultConfig.server.IPV6:null;
    }

    public Boolean getRest() {
        return (config.server.rest!=null) ? config.server.rest: (defaultConfig!=null)?defaultConfig.server.rest:null;
    }

    public Integer getMaxDocumentSizeBytes() {
        return (config.server.maxDocumentSizeBytes!=null) ? config.server.maxDocumentSizeBytes: (defaultConfig!=null)?defaultConfig.server.maxDocumentSizeBytes:null;
    }

    public Integer getMaxExtractedDocumentSizeBytes() {
        return (config.server.maxExtractedDocumentSizeBytes!=null) ? config.server.maxExtractedDocumentSizeBytes: (defaultConfig!=null)?defaultConfig.server.maxExtractedDocumentSizeBytes:null;
    }

    public Integer getMaxIndexWriteLockMin() {
        return (config.server.maxIndexWriteLockMin!=null) ? config.server.maxIndexWriteLockMin: (defaultConfig!=null)?defaultConfig.server.maxIndexWriteLockMin:null;
    }

    public Boolean getStellentEnabled() {
        return (config.server.stellentEnabled!=null) ? config.server.stellentEnabled: (defaultConfig!=null)?defaultConfig.server.stellentEnabled:null;
    }

    public Boolean getEnableIndexerLogging() {
        return (config.server.enableIndexerLogging!=null) ? config.server.enableIndexerLogging: (defaultConfig!=null)?defaultConfig.server.enableIndexerLogging:null;
    }

    public Boolean getEnablePriorityStrategy() {
        return (config.server.enablePriorityStrategy!=null) ? config.server.enablePriorityStrategy: (defaultConfig!=null)?defaultConfig.server.enablePriorityStrategy:null;
    }
   
    public String getStellentVersion() {
    	return (config.server.stellentVersion!=null) ? config.server.stellentVersion: (defaultConfig!=null)?defaultConfig.server.stellentVersion:null;
    }
    
    public Integer getDocQueueDrainTimeInMillis() {
        return (config.server.docQueueDrainTimeInMillis!=null) ? config.server.docQueueDrainTimeInMillis: (defaultConfig!=null)?defaultConfig.server.docQueueDrainTimeInMillis:null;
    }

    public Boolean getStoreErrorInIndex() {
        return (config.server.storeErrorInIndex!=null) ? config.server.storeErrorInIndex: (defaultConfig!=null)?defaultConfig.server.storeErrorInIndex:null;
    }

    public Long getBlockCacheSizeMB() {
        return (config.server.blockCacheSizeMB!=null) ? config.server.blockCacheSizeMB: (defaultConfig!=null)?defaultConfig.server.blockCacheSizeMB:null;
    }

    public Integer getBlockCacheBlockSizeKB() {
        return (config.server.blockCacheBlockSizeKB!=null) ? config.server.blockCacheBlockSizeKB: (defaultConfig!=null)?defaultConfig.server.blockCacheBlockSizeKB:null;
    }

    public Long getQueryHistoryMaxItems() {
        return (config.server.queryHistoryMaxItems!=null) ? config.server.queryHistoryMaxItems: (defaultConfig!=null)?defaultConfig.server.queryHistoryMaxItems:null;
    }
    
    /**
     * The fallback differs from getTextExtractorCommCheck: FALSE is used only when defaultConfig
     * is null, so a defaultConfig that leaves the field unset yields null here.
     */
    public Boolean getEnableAsciiFoldingFilter() {
    	return (config.server.enableAsciiFoldingFilter!=null) ? config.server.enableAsciiFoldingFilter: (defaultConfig!=null)?defaultConfig.server.enableAsciiFoldingFilter:Boolean.FALSE;
    }
    
    public Boolean getTextExtractorCommCheck() {
    	// False when neither the config nor the default config sets it.
    	return (config.server.textExtractorCommCheck!=null) ? config.server.textExtractorCommCheck: (defaultConfig!=null && defaultConfig.server.textExtractorCommCheck!=null)?defaultConfig.server.textExtractorCommCheck:Boolean.FALSE;
    }
    
    public Long getTextExtractorMemoryLimit() {
    	return (config.server.textExtractorMemoryLimit!=null) ? config.server.textExtractorMemoryLimit: (defaultConfig!=null)?defaultConfig.server.textExtractorMemoryLimit:null;
    }


    public Integer getResultQueueCapacity() {
        return (config.server.resultQueueCapacity!=null) ? config.server.resultQueueCapacity: (defaultConfig!=null)?defaultConfig.server.resultQueueCapacity:null;
    }

    public Boolean getWarnNoIndexableContent() {
        return (config.server.warnNoIndexableContent!=null) ? config.server.warnNoIndexableContent: (defaultConfig!=null)?defaultConfig.server.warnNoIndexableContent:null;
    }
 
    public Integer getHeapMemCheckIntervalSec() {
        return (config.server.heapMemCheckIntervalSec!=null) ? config.server.heapMemCheckIntervalSec: (defaultConfig!=null)?defaultConfig.server.heapMemCheckIntervalSec:null;
    }
  
    public Integer getPushIntoQueueTimeoutSec() {
        return (config.server.pushIntoQueueTimeoutSec!=null) ? config.server.pushIntoQueueTimeoutSec: (defaultConfig!=null)?defaultConfig.server.pushIntoQueueTimeoutSec:null;
    }
    
    public Boolean getUseSynonyms() {
        return (config.index.useSynonyms!=null) ? config.index.useSynonyms: (defaultConfig!=null)?defaultConfig.index.useSynonyms:null;
    }

    public Boolean getUseQueryCache() {
        return (config.index.useQueryCache!=null) ? config.index.useQueryCache: (defaultConfig!=null)?defaultConfig.index.useQueryCache:null;
    }

    public Boolean getEnableConcurrentSearchOptimization() {
        return (config.index.enableConcurrentSearchOptimization!=null) ? config.index.enableConcurrentSearchOptimization: (defaultConfig!=null)?defaultConfig.index.enableConcurrentSearchOptimization:null;
    }

    public Integer getMaxConcurrentSearchThreadsPerQuery() {
        return (config.index.maxConcurrentSearchThreadsPerQuery!=null) ? config.index.maxConcurrentSearchThreadsPerQuery: (defaultConfig!=null)?defaultConfig.index.maxConcurrentSearchThreadsPerQuery:null;
    }

    public Boolean getEnablePunctuationSearch() {
        return (config.index.enablePunctuationSearch!=null) ? config.index.enablePunctuationSearch: (defaultConfig!=null)?defaultConfig.index.enablePunctuationSearch:null;
    }

    public Boolean getEnableHebrewMorphologicalDictionary() {
        return (config.index.enableHebrewMorphologicalDictionary!=null) ? config.index.enableHebrewMorphologicalDictionary: (defaultConfig!=null)?defaultConfig.index.enableHebrewMorphologicalDictionary:null;
    }

    public Boolean getEnableXMLDateSearch() {
        return (config.index.enableXMLDateSearch!=null) ? config.index.enableXMLDateSearch: (defaultConfig!=null)?defaultConfig.index.enableXMLDateSearch:null;
    }

    public Integer getIndexUpdateBitSizeMB() {
        return (config.index.indexUpdateBitSizeMB!=null) ? config.index.indexUpdateBitSizeMB: (defaultConfig!=null)?defaultConfig.index.indexUpdateBitSizeMB:null;
    }

    public Boolean getEnableXMLNameSpaceSearch() {
        return (config.index.enableXMLNameSpaceSearch!=null) ? config.index.enableXMLNameSpaceSearch: (defaultConfig!=null)?defaultConfig.index.enableXMLNameSpaceSearch:null;
    }

    public String getDirectoryTypeForSearch() {
        return (config.index.directoryTypeForSearch!=null) ? config.index.directoryTypeForSearch: (defaultConfig!=null)?defaultConfig.index.directoryTypeForSearch:null;
    }

    public String getDefaultConstructorName() {
        return (config.index.defaultConstructorName!=null) ? config.index.defaultConstructorName: (defaultConfig!=null)?defaultConfig.index.defaultConstructorName:null;
    }

    public Boolean getForceNgramForCJK() {
        return (config.index.forceNgramForCJK!=null) ? config.index.forceNgramForCJK: (defaultConfig!=null)?defaultConfig.index.forceNgramForCJK:null;
    }

    public Boolean getIndexAllLemmas() {
        return (config.index.indexAllLemmas!=null) ? config.index.indexAllLemmas: (defaultConfig!=null)?defaultConfig.index.indexAllLemmas:null;
    }

    public Integer getBufferSize() {
        return (config.index.bufferSize!=null) ? config.index.bufferSize: (defaultConfig!=null)?defaultConfig.index.bufferSize:null;
    }

    public Integer getMergeFactor() {
        return (config.index.mergeFactor!=null) ? config.index.mergeFactor: (defaultConfig!=null)?defaultConfig.index.mergeFactor:null;
    }

    public Integer getMaxMergeMB() {
        return (config.index.maxMergeMB!=null) ? config.index.maxMergeMB: (defaultConfig!=null)?defaultConfig.index.maxMergeMB:null;
    }

    public Boolean getUseCompoundFile() {
        return (config.index.useCompoundFile!=null) ? config.index.useCompoundFile: (defaultConfig!=null)?defaultConfig.index.useCompoundFile:null;
    }

    public Integer getMaxMergeDocs() {
        return (config.index.maxMergeDocs!=null) ? config.index.maxMergeDocs: (defaultConfig!=null)?defaultConfig.index.maxMergeDocs:null;
    }

    public Integer getCriticalIndexingMaxMergeMB() {
        return (config.index.criticalIndexingMaxMergeMB!=null) ? config.index.criticalIndexingMaxMergeMB: (defaultConfig!=null)?defaultConfig.index.criticalIndexingMaxMergeMB:null;
    }

    public Boolean getCriticalIndexing() {
        return (config.index.criticalIndexing!=null) ? config.index.criticalIndexing: (defaultConfig!=null)?defaultConfig.index.criticalIndexing:null;
    }

    public Integer getMinDeletePercentageForMergeDeletes() {
        return (config.index.minDeletePercentageForMergeDeletes!=null) ? config.index.minDeletePercentageForMergeDeletes: (defaultConfig!=null)?defaultConfig.index.minDeletePercentageForMergeDeletes:null;
    }

    public Integer getMaxMergeThreadCount() {
        return (config.index.maxMergeThreadCount!=null) ? config.index.maxMergeThreadCount: (defaultConfig!=null)?defaultConfig.index.maxMergeThreadCount:null;
    }

    public Integer getMaxMergeCount() {
        return (config.index.maxMergeCount!=null) ? config.index.maxMergeCount: (defaultConfig!=null)?defaultConfig.index.maxMergeCount:null;
    }

    public Float getSweetSpotMinValue() {
        return (config.index.sweetSpotMinValue!=null) ? config.index.sweetSpotMinValue: (defaultConfig!=null)?defaultConfig.index.sweetSpotMinValue:null;
    }

    public Integer getSweetSpotLength() {
        return (config.index.sweetSpotLength!=null) ? config.index.sweetSpotLength: (defaultConfig!=null)?defaultConfig.index.sweetSpotLength:null;
    }

    public Float getMinMergeMB() {
        return (config.index.minMergeMB!=null) ? config.index.minMergeMB: (defaultConfig!=null)?defaultConfig.index.minMergeMB:null;
    }

    public Integer getMaxBufferedDocs() {
        return (config.index.maxBufferedDocs!=null) ? config.index.maxBufferedDocs: (defaultConfig!=null)?defaultConfig.index.maxBufferedDocs:null;
    }

    public Float getSweetSpotMaxValue() {
        return (config.index.sweetSpotMaxValue!=null) ? config.index.sweetSpotMaxValue: (defaultConfig!=null)?defaultConfig.index.sweetSpotMaxValue:null;
    }

    public String getPhysicalPath() {
        return (config.index.physicalPath!=null) ? config.index.physicalPath: (defaultConfig!=null)?defaultConfig.index.physicalPath:null;
    }


    /**
     * Backed by the index field named state.
     */
    public String getCollectionState() {
        return (config.index.state!=null) ? config.index.state: (defaultConfig!=null)?defaultConfig.index.state:null;
    }


    public String getDescription() {
        return (config.index.description!=null) ? config.index.description: (defaultConfig!=null)?defaultConfig.index.description:null;
    }


    public Integer getUpdateCount() {
        return (config.index.updateCount!=null) ? config.index.updateCount: (defaultConfig!=null)?defaultConfig.index.updateCount:null;
    }


    public String getServerCreationVersion() {
        return (config.index.serverCreationVersion!=null) ? config.index.serverCreationVersion: (defaultConfig!=null)?defaultConfig.index.serverCreationVersion:null;
    }


    public Long getCreationDate() {
        return (config.index.creationDate!=null) ? config.index.creationDate: (defaultConfig!=null)?defaultConfig.index.creationDate:null;
    }
    
    public String getCollectionBaseFolders() {
        return (config.server.collectionBaseFolders!=null) ? config.server.collectionBaseFolders: (defaultConfig!=null)?defaultConfig.server.collectionBaseFolders:null;
    }

    public String getMsgKey2TaskErrorTypeMap() {
    	return (config.server.msgKey2TaskErrorTypeMap!=null) ? config.server.msgKey2TaskErrorTypeMap: (defaultConfig!=null)?defaultConfig.server.msgKey2TaskErrorTypeMap:null;
    }
    
	public String getClientVersion() {
        return (config.server.clientVersion!=null) ? config.server.clientVersion: (defaultConfig!=null)?defaultConfig.server.clientVersion:null;
	}
	
	/**
	 * Writes into the instance's own index section only, with no validation; defaultConfig is left
	 * unchanged.
	 */
	public void setServerUpdateVersion(String serverUpdateVersion) {
		config.index.serverUpdateVersion = serverUpdateVersion;		
	}

	/**
	 * Stores the value as given, null included, in config.index.
	 */
	public void setUpdateDate(java.lang.Long updateDate) {
		config.index.updateDate = updateDate;		
	}  
	
    /**
     * Query section getters follow the same own-then-default fallback as the server ones.
     */
    public Integer getQueryTimeout() {
        return (config.query.queryTimeout!=null) ? config.query.queryTimeout: (defaultConfig!=null)?defaultConfig.query.queryTimeout:null;
    }

    public Integer getMaxQueryCharacterLength() {
        return (config.query.maxQueryCharacterLength!=null) ? config.query.maxQueryCharacterLength: (defaultConfig!=null)?defaultConfig.query.maxQueryCharacterLength:null;
    }

    public Boolean getEnableQueryLanguageExpansion() {
        return (config.query.enableQueryLanguageExpansion!=null) ? config.query.enableQueryLanguageExpansion: (defaultConfig!=null)?defaultConfig.query.enableQueryLanguageExpansion:null;
    }
    
    public Integer getEstimateAccuracyThreshold() {
        return (config.query.estimateAccuracyThreshold!=null) ? config.query.estimateAccuracyThreshold: (defaultConfig!=null)?defaultConfig.query.estimateAccuracyThreshold:null;
    }

    public Boolean getEnableCaseInsensitiveEstimate() {
        return (config.query.enableCaseInsensitiveEstimate!=null) ? config.query.enableCaseInsensitiveEstimate: (defaultConfig!=null)?defaultConfig.query.enableCaseInsensitiveEstimate:null;
    }

    /**
     * Root of the stored configuration. Its constructor runs init, so a new Config always has
     * non-null query, server and index sections for the getters to read.
     */
    class Config {
    	Config() {
    		init();
    	}
    	
        /**
         * XStream writes this as an XML attribute of the enclosing element rather than as a child
         * element; getVersion compares it with the default's version.
         */
        @XStreamAsAttribute
        protected String version=null;        
        protected AllSystemProperties system;
        protected Query query;
        protected Server server;
        protected Index index;

        /**
         * Each section is created only when it is still null, so calling this on an already
         * populated object keeps the loaded values and fills only the gaps.
         */
        public void init() {	
        	if(query==null) {
        		query = new Query();
        	}
        	if(server==null) {
        		server = new Server();
        	}
        	if(index==null) {
        		index = new Index();
        	}
        }
    }

    /**
     * Server-wide settings. Every field is a boxed type or String, so null means unset, which is
     * what lets the getters fall back to defaultConfig; a primitive field would always look set.
     */
    class Server {
   
        protected Integer port;
        protected Integer maxIdleTimeMs;
        protected Integer acceptorThreads;
        protected Integer backLog;
        
        protected String installPath; // The product install directory
        protected String configPath; // The config directory
        protected String defaultDataDirectory; //default collection data directory
        protected String tempDirectory; //temp directory
        protected String inputQueueMemorySize;
        protected Integer flushToDiskThreshold;
        protected String outputQueueMemorySize;
        protected String documentBatchMemorySize;
        protected Integer documentDeleteBatchSize;
        protected Integer documentTimeout;
        protected Integer documentRetryNumber;
        
        protected Integer numberOfTokenizers;
        protected Integer searchableRefreshRateMS;
        protected Integer idleCommitPointTimeoutMS;
        protected Integer waitOnIdleCollectionSec;
        protected Integer searchablesMaintenancePulseMS;
        protected Integer queuePriorityCollectionTimeoutMS;
        protected Integer indexingProgressWarningTimeMin;
        protected Integer queryCacheSizeMB;
        protected Integer containerFileTimeoutMin;
        protected Integer idleBatchTimeoutMin;
        protected Integer numberOfPreprocessingThreads;
        protected Integer numberOfIndexerThreads;
        protected Integer maxConcurrentIndexingCollections;
        protected Integer maxMergeLoadForPurgingDeletions;
        protected Integer numberOfSearchables;
        protected Integer concurrentSearchPoolSize;
        protected Integer maxConcurrentSearchTaskAllocationDelayMS;
        protected Integer idleSearchableTimeoutMS;
        protected Integer maxSortedResultsAllowed;
        protected String pluginsPath;
        protected Integer securePort;
        protected String keyStoreName;
        protected String keyStorePassword;
        protected String keyStoreType;
        protected String supportedLanguages;
        
        protected Integer documentQueueSize; // number of documents.
        protected Integer numberOfIndexers;
        protected Integer queryExpansionLimit;
        protected Integer rangeQueryExpansionLimit;
        protected String indexingChunkSize;
        protected String stellentPath;
        protected Boolean errorOnClientVersionValidation;
        protected Integer debugMaxDocSnippetLength;
        protected Boolean indexingTrace; // indexing trace
        
        protected Integer monitorQueuesFrequency;       
        
        // SPI
        protected Boolean concatenateSmallFiles;
        protected Boolean removeStopwordsFromBooleanQuery;
        // Lucene 
        protected Integer termInfosIndexDivisorCollectionSizeGB;
        // Outside in
        protected Integer outsideInMaxProcessableDocuments;
        // Textextractor
        protected Integer textExtractorTimeoutMS;
        protected Integer textExtractorInitPoolSize;
        protected Integer textExtractorMaxPoolSize;
        protected Integer transformationRetries;
        protected Integer estimationQueryTimeoutMS;
        
        // Indexer logging property
        protected Boolean enableIndexerLogging;
        protected Boolean enablePriorityStrategy;
        
        protected String collectionBaseFolders;
        protected String msgKey2TaskErrorTypeMap;
        
        protected String clientVersion;    
        
        protected Boolean optimizeHighlightedQueryParsing;
        
        protected Boolean enableContinuationQueryOptimization;
        
        //Log Properties
        protected String logLevel; 
        protected Long logFileTimestampRefreshInterval; 
        protected Integer requiredMinimumFreeHeapSpaceMB; 
        protected Long queryHistoryMaxItems;
        protected Long blockCacheSizeMB;
        protected Integer blockCacheBlockSizeKB;
        protected Integer maxXmlTagsPerMB;
        protected Integer maxDocumentSizeBytes;
        protected Integer maxExtractedDocumentSizeBytes;
        protected Integer maxIndexWriteLockMin;
        protected Boolean enableAsciiFoldingFilter;
        
        // Enable outside-in comm checking
        protected Boolean textExtractorCommCheck; // outside-in comm checking
        
        // outside-in memory limit
        protected Long textExtractorMemoryLimit;  
        
        // resultQueueCapacity
        protected Integer resultQueueCapacity;
        
        // warnNoIndexableContent
        protected Boolean warnNoIndexableContent;
        
        // heapMemCheckIntervalSec
        protected Integer heapMemCheckIntervalSec;
        
        //pushIntoQueueTimeoutSec
        protected Integer pushIntoQueueTimeoutSec;
        
        protected Boolean stellentEnabled; 
        protected String stellentVersion; 
        protected Integer docQueueDrainTimeInMillis;
        protected Boolean storeErrorInIndex;
        
        // MaxheapSize
        protected String maxHeapSize;
        
        // IPV6
        protected Boolean IPV6;
        
        // Rest
        protected Boolean rest;
    }
    
    
    
    /**
     * Query-time settings, all boxed, so null defers to defaultConfig.
     */
    class Query{
        // Query properties
        protected Integer queryTimeout;
        protected Integer maxQueryCharacterLength;
        protected Boolean enableQueryLanguageExpansion;
        protected Integer estimateAccuracyThreshold;
        protected Boolean enableCaseInsensitiveEstimate;
    }

    /**
     * Per-index settings; most fields are package-private, unlike the protected fields of Server
     * and Query, and null again means unset. updateDate and serverUpdateVersion are written by
     * setUpdateDate and setServerUpdateVersion.
     */
    class Index {
        //Generic properties
    	Integer updateCount;
        String physicalPath;
        Long creationDate;
        String serverCreationVersion;
        Long updateDate;
        String serverUpdateVersion;
        String state;
        String description;
        
        Boolean useSynonyms; 
        Boolean useQueryCache; 
        Boolean enableConcurrentSearchOptimization;
        Integer maxConcurrentSearchThreadsPerQuery;
        String existingLanguages;       
        Boolean enablePunctuationSearch;
        
        String defaultConstructorName;
        Boolean forceNgramForCJK;
        Boolean indexAllLemmas;
        
        // Lucene parameters
        Integer bufferSize;       
        Integer mergeFactor;
        Integer maxMergeMB;
        Integer minDeletePercentageForMergeDeletes;
        Integer criticalIndexingMaxMergeMB;
        Boolean useCompoundFile;
        Integer maxMergeDocs;
        Integer maxMergeThreadCount;
        Integer maxMergeCount;
        Float sweetSpotMinValue;
        Integer sweetSpotLength;
        Float minMergeMB;
        Integer maxBufferedDocs;
        Float sweetSpotMaxValue;
        
        Boolean criticalIndexing;
        Boolean enableHebrewMorphologicalDictionary;
        Boolean enableXMLNameSpaceSearch;
        Boolean enableXMLDateSearch;
        String directoryTypeForSearch;
        
        Integer indexUpdateBitSizeMB;

        protected Integer maxBinaryTextSize;
        protected Integer maxXmlTextSize;
        protected Integer maxTextSize;
        /**
         * Separate from the Server field of the same name, which is the one
         * getMaxDocumentSizeBytes reads.
         */
        protected Integer maxDocumentSizeBytes;
    }
    
}
