package com.ibm.ecmts.constructor;

import com.ibm.ecmts.constructor.ConstructorsList.ConstructorConfig;
import com.ibm.ecmts.constructor.exceptions.ConstructorConfigurationException;
import com.ibm.ecmts.constructor.exceptions.ConstructorInitException;
import com.ibm.ecmts.constructor.exceptions.ConstructorNotFoundException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.util.FileExtensionFilter;
import com.ibm.es.nuvo.util.FileUtils;
import com.ibm.es.nuvo.util.classloader.ClasspathBuilder;
import com.ibm.es.nuvo.util.parser.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class ConstructorsRepository {

	private static String s_className = ConstructorsRepository.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	private static Semaphore lock = new Semaphore(1);
	public static final String SCHEMA_LANG = "http://www.w3.org/2001/XMLSchema";

	/**The values of the enum - IS_READY and NOT_INITIALIZED- refer to next statuses for Constructor
     returned by {@link getConstructorStatus()} method.
     <ul>
     <li>IS_READY refers to the status that was specified in the the configuration
     file that defines all the Constructors.</li>
     <li>NOT_INITIALIZED status is the consequence if an error occurred during Constructor
     initialization. This could be some runtime error, or a failure to load the Construtor's
     plug-in, configuration failure, any other issue that has caused to constructor not to be
     initialized properly.</li>
     </ul>
     */
	public static final int IS_READY = 0;

	/**The values of the enum - IS_READY and NOT_INITIALIZED- refer to next statuses for Constructor
     returned by {@link getConstructorStatus()} method.
     <ul>
     <li>IS_READY refers to the status that was specified in the the configuration
     file that defines all the Constructors.</li>
     <li>NOT_INITIALIZED status is the consequence if an error occurred during Constructor
     initialization. This could be some runtime error, or a failure to load the Construtor's
     plug-in, configuration failure, any other issue that has caused to constructor not to be
     initialized properly.</li>
     </ul>
     */
	public static final int NOT_INITIALIZED = 1;

	private static String rootCtorConfiguration;
	private static String xsdSchema;
	private static String plugins;

	public static void setRootCtorConfiguration(String rootCtorConfigurationPava) {
		rootCtorConfiguration = rootCtorConfigurationPava;
	}

	public static void setXsdSchema(String xsdSchemaPava) {
		xsdSchema = xsdSchemaPava;
	}

	public static void setPlugins(String pluginsPava) {
		plugins = pluginsPava;
	}

	/***
	 * Status of a Constructor.
	 *
	 */
	public enum ConstructorStatus {
		IS_READY, NOT_INITIALIZED
	}

	private static Hashtable<String, IConstructor> repository = new Hashtable<String, IConstructor>();
	private static Hashtable<String, ConstructorConfig> configuration = new Hashtable<String, ConstructorConfig>();
	private static ConstructorsList constructorsConfiguratioList = new ConstructorsList();
	private static Hashtable<String, ConstructorStatus> statuses = new Hashtable<String, ConstructorStatus>();

	/**
	 * <p>A composite Hashtable to maintain collection Id level information about run-time Constructor configuration</p>
	 * <p>Structure of the Hashtable is as follows:<br/>
	 * The key is a collection Id<br/>
	 * the value is a hashtable of collection's Constructors<br/>
	 * Elements of the Hashtable are the Constructor configurations.</p>
	 */
	private static Hashtable<String, Hashtable<String, ConstructorConfiguration>> registry = new Hashtable<String, Hashtable<String,ConstructorConfiguration>>();

	private static Hashtable<String, Hashtable<String, Date>> constructorsConfigTimestamps = new Hashtable<String, Hashtable<String,Date>>();


	/**
	 * Load xml configuration data and add it to the constructors configuration list.
	 * @param  in  - input stream of the file that contains
	 * configuration of the constructors.
	 * @param libraries - path to the constructor plug-in, for the case when
	 * plug-in's classes are missing in the configuration file.
	 * @throws ParseException - if an error occurs while parsing constructor's
	 * configuration
	 */
	public static void loadConfiguration(InputStream in,String libraries)throws ParseException {
		constructorsConfiguratioList.addConstructorConfigurations(ConstructorsList.loadConfiguration(in,libraries));
	}

	public static void cleanupConstructorConfigurations(){
		constructorsConfiguratioList.cleanupConstructorConfigurations();
	}

	public static void loadConfiguration(String pluginsPava, String xsdSchemaPava)throws ParseException {

		Vector<File> ctorConfigCandidates = FileUtils.readDirectoryFiles(new File(pluginsPava), new FileExtensionFilter(".xml"));
		// An empty plug-in directory is not an error: nothing is added and the schema is never
		// read.
		if (ctorConfigCandidates.size() == 0)//no candidates for constructor configuration
        {
            return;
        }

		 // load a WXS schema, represented by a Schema instance
        SchemaFactory factory = SchemaFactory.newInstance(SCHEMA_LANG);
        Schema schema = null;
        try
        {
        	// If the schema cannot be loaded the error is only logged, schema stays null and the
        	// next line throws NullPointerException out of this method.
        	schema = factory.newSchema(new StreamSource(xsdSchemaPava));
        }catch(SAXException e){
            Message msg = new Message("G0361E.CONSTRUCTOR_CONFIGURATION_VALIDATION_XSD_NOT_FOUND", e.getLocalizedMessage());
            s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
        }
        // create a Validator instance, which can be used to validate an instance document
        Validator validator = schema.newValidator();
        // Each candidate is validated and loaded on its own; a file that fails is logged as a
        // warning and skipped so the other plug-ins still load.
        for(File file:ctorConfigCandidates)
        {
        	try{
        		validator.validate(new StreamSource(file.getAbsolutePath()));
        		constructorsConfiguratioList.addConstructorConfigurations(
        				ConstructorsList.loadConfiguration(new FileInputStream(file),file.getParentFile().getAbsolutePath()));
        	}catch(Exception ex){
        		 Message msg = new Message("G0360W.CONSTRUCTOR_CONFIGURATION_CANDIDATE_VALIDATION_FAILED", file.getAbsolutePath(),ex.getMessage());
        		 s_logger.log(Level.WARNING, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
        	}
        }
	}

	public static ConstructorsList getConstructorsConfiguratioList(){
		return constructorsConfiguratioList;
	}

	/**
	 * Clear the repository
	 */
	public static void unregisterAllConstructors() {
		// Each table is replaced with a new instance rather than cleared, so callers holding a
		// reference to an old table keep seeing the old contents.
		repository = new Hashtable<String, IConstructor>();
		configuration = new Hashtable<String, ConstructorConfig>();
		constructorsConfiguratioList = new ConstructorsList();
		statuses = new Hashtable<String, ConstructorStatus>();
		registry = new Hashtable<String, Hashtable<String, ConstructorConfiguration>>();
		constructorsConfigTimestamps = new Hashtable<String, Hashtable<String, Date>>();

	}

	public boolean registerConstructor(String ctorName)
	{
		return lookAndRegisterConstructor(ctorName);
	}

	public void unRegisterConstructor(String ctorName)
	{
		// The registry and timestamp tables are keyed by collection Id, not by Constructor name,
		// so the removals on those two tables only match when a collection Id equals ctorName.
		repository.remove(ctorName);
		configuration.remove(ctorName);
		statuses.remove(ctorName);
		registry.remove(ctorName);
		constructorsConfigTimestamps.remove(ctorName);

	}

	public static synchronized boolean lookAndRegisterConstructor(String ctorName) {
		// The configuration list is rebuilt from scratch on every call, so entries loaded by
		// earlier calls or by the static loadConfiguration methods are dropped first.
		constructorsConfiguratioList = new ConstructorsList();
		try
		{
			// Order matters: the root file is read first, then every plug-in XML, and only then
			// are the merged configurations cleaned up; a failure in any step logs and skips the
			// remaining load steps but still runs the search below.
			loadConfiguration(new FileInputStream(rootCtorConfiguration), plugins);
			loadConfiguration(plugins,xsdSchema);
			cleanupConstructorConfigurations();
		}catch(Exception e){
			Message msg = null;
            if (e instanceof ExtendedException)
            {
            	msg = new Message("G0183E.FAILED_LOAD_CONSTRUCTORS_CONFIGURATION", rootCtorConfiguration, ((ExtendedException) e).getFormattedText(true));
            }else{
            	msg = new Message("G0183E.FAILED_LOAD_CONSTRUCTORS_CONFIGURATION", rootCtorConfiguration, e.getMessage());
            }

            s_logger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));

		}


		for (ConstructorConfig ctorConfig: constructorsConfiguratioList.getConstructorsConfigurations()) {
			if(ctorConfig==null){
				continue;
			}
			// Names are matched without regard to case, but the repository is keyed by the
			// configured name, so the check below fails when ctorName differs from it only in
			// case.
			if(ctorConfig.getName().toLowerCase().equals(ctorName.toLowerCase())){
				initConstructor(ctorConfig);
			}
		}

		// The result reflects only whether an instance is stored, not whether it reached IS_READY.
		if(!repository.containsKey(ctorName)){
			Message msg = new Message("G0363W.RUN_TIME_CONSTRUCTOR_LOADIND_FAILED", ctorName);
            s_logger.log(Level.WARNING, msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            return false;
		}
		return true;
	}

	/**
	 * Initializes all the constructors defined in the Constructor
	 * configuration file. If an error occurs during initialization, the status
	 * for Constructor will be set to
	 * {@link ConstructorStatus#NOT_INITIALIZED} .
	 *
	 * @throws ExtendedException
	 */
	public static void init() throws ExtendedException {

		// With no loaded configurations there is nothing to initialize.
		if(constructorsConfiguratioList.getConstructorsConfigurations()==null){
			return;
		}
		for (ConstructorConfig ctorConfig: constructorsConfiguratioList.getConstructorsConfigurations()) {
			if(ctorConfig==null){
				continue;
			}
			initConstructor(ctorConfig);
		}
	}

	/**
	 * Initializes the Constructor instance
	 *
	 * @param ctorConfig
	 */
	private static void initConstructor(ConstructorConfig ctorConfig) {

		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.log(Level.FINE, "Try to init Constructor");
		}
		String name = ctorConfig.getName();
		String className = ctorConfig.getClassName();
		Map<String, String> customConfigs = ctorConfig.getCustomConfigs();
		String libraries = ctorConfig.getLibraries();
		int batchSize = ctorConfig.getBatchSize();
		if(s_logger.isLoggable(Level.FINE)){
			s_logger.log(Level.FINE, "name=["+name+"] className=["+className+"] customConfig=["+customConfigs+"] batchSize=["+batchSize+"]");
		}
		// if trace is on, log the initialization
		if (s_logger.isLoggable(Level.FINE)) {
			Message msg = new Message("G0002I.TRACE_MESSAGE");
			msg.addArgument("Try to init constructor with the following configuration [name="
					+ name + " className=" + className + " customConfig="
					+ customConfigs + "]");
			s_logger.log(Level.FINE, msg
					.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
		}

		// check if constructor name is not empty
		if ((name == null) || (name.equals(""))) {
			// A configuration without a name is skipped entirely, with no status or configuration
			// entry recorded.
			Message msg = new Message("G0186E.CONSTRUCTOR_NAME_NOT_SPECIFIED");
			s_logger.log(Level.SEVERE, msg
					.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			return;
		}

		// check if class is not empty
		if ((className == null) || (className.equals(""))) {
			Message msg = new Message(
					"G0187E.CONSTRUCTOR_CLASS_NAME_NOT_SPECIFIED");
			s_logger.log(Level.SEVERE, msg
					.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			return;
		}

		statuses.remove(name);

		// class loader for the constructor's plug-in libraries
		ClassLoader cl = null;

		// constructor instance
		IConstructor ctor = null;

		// try to load constructor libraries
		try {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.log(Level.FINE, "Try to load Constructors plugins jar files for [" + name + "] Constructor");
			}
			// use CasspathBuilder to have the constructors jar files loaded.
			ClasspathBuilder classpathBuilder = new ClasspathBuilder();
			// The second argument is false; every entry under the libraries directory is put on a
			// fresh class loader per Constructor, so plug-ins do not share classes loaded from
			// their jars.
			classpathBuilder.addEverythingInDir(libraries, false);
			cl = classpathBuilder.apply();
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.log(Level.FINE, "Constructors plugins jar files are loaded successfully");
			}
		} catch (IOException e) {
			statuses.put(name, ConstructorStatus.NOT_INITIALIZED);
			Message msg = new Message(
					"G0182E.FAILED_LOAD_CONSTRUCTOR_CLASS_PATH", name, e
							.getLocalizedMessage());
			ExtendedException ee = new ExtendedException(msg, e);
			s_logger.log(Level.SEVERE, ee.getFormattedText(true));
		}

		// try to load the constructor class
		try {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.log(Level.FINE, "Try  to create new class instance for [" + name + "] Constructor");
			}
			// If the class path step failed, cl is still null and this line throws; the Throwable
			// catch below absorbs that and marks the Constructor NOT_INITIALIZED.
			ctor = (IConstructor) cl.loadClass(className).newInstance();
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.log(Level.FINE, "Class instance for ["+name+"] Constructor is created");
			}
		} catch (Throwable e) {
			statuses.put(name, ConstructorStatus.NOT_INITIALIZED);
			Message msg = new Message("G0180E.FAILED_LOAD_CONSTRUCTOR_CLASS",
					className, e.getLocalizedMessage());
			ExtendedException ee = new ExtendedException(msg, e);
			s_logger.log(Level.SEVERE, ee.getFormattedText(true));
		}

		if (ctor != null) {
			// trying to invoke constructor's initialization method
			try {
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, "Try  to run  [" + name + "] Constructor initializtion method");
				}
				try{
					ctor.initialize(name, customConfigs);
				}catch(AbstractMethodError e){
					s_logger.log(Level.INFO,"Method IConstructor.initialize(String name,Map<String,String> customConfig)" +
							" is not implemented, invoking method initialize(String name,String customConfig) instead.");
					// Fallback for plug-ins built against the older single-string initialize: the
					// one value stored under "<default_ctor_config_name>" is passed, or null when
					// the map has no such key.
					ctor.initialize(name, customConfigs.get("<default_ctor_config_name>"));
				}
				if (s_logger.isLoggable(Level.FINE)) {
					s_logger.log(Level.FINE, "["+name+"] Constructor is initialized successfully");
				}
			} catch (ConstructorInitException e) {
				// The Constructor is still put into the repository below even when initialization
				// failed, so getConstructor can return an instance whose status is
				// NOT_INITIALIZED.
				statuses.put(name, ConstructorStatus.NOT_INITIALIZED);
				Message msg = new Message(
						"G0181E.FAILED_INIT_CONSTRUCTOR", name, e
								.getLocalizedMessage());
				ExtendedException ee = new ExtendedException(msg, e);
				s_logger.log(Level.SEVERE, ee.getFormattedText(true));
			}
			// store the Constructor in the list of constructors
			repository.put(name, ctor);
		}


		// store the constructor configuration
		// derive the name from the constructors tag in the xml file
		configuration.put(name, ctorConfig);

		// The status is left as NOT_INITIALIZED only if an earlier step in this call set it; a
		// status left by an earlier call is cleared before the class path step runs.
		if (statuses.get(name) == ConstructorStatus.NOT_INITIALIZED) {
			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("G0002I.TRACE_MESSAGE");
				msg.addArgument("Constructor [" + name
						+ "] not initialized properly.");
				s_logger.log(Level.FINE, msg
						.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			}
		} else {
			// set status as initialized and ready to use
			statuses.put(name, ConstructorStatus.IS_READY);

			if (s_logger.isLoggable(Level.FINE)) {
				Message msg = new Message("G0002I.TRACE_MESSAGE");
				msg.addArgument("Constructor [" + name
						+ "] is initialized and ready for usage.");
				s_logger.log(Level.FINE, msg
						.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			}
		}
	}

	/**
	 * Un-initialize all Constructors defined in the Constructor configuration
	 * file
	 *
	 * @throws ExtendedException
	 *
	 */
	public static void uninitialize() throws ExtendedException {
		// A failure in one Constructor is logged and the loop goes on to the rest;
		// AbstractMethodError marks a plug-in compiled without this method.
		for (String ctorName : repository.keySet()) {
			IConstructor ctor = null;
			try {
				ctor = repository.get(ctorName);
				ctor.uninitialize();
			} catch(AbstractMethodError e){
				if(ctor!=null){
					s_logger.log(Level.WARNING,"uninitialize() method is not implemented for Constructor class ["+
							ctor.getClass().getName()+"]. Details:"+e.getLocalizedMessage());
				}
			}catch (Throwable e) {
				Message msg = new Message("G0352E.CONSTRUCTOR_UNINITIALIZE_FAILED",ctorName,e.getLocalizedMessage());
				s_logger.log(Level.SEVERE, msg
						.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			}
		}

	}

	/**
	 * Send shutdown signal for all Constructors defined in the Constructor
	 * configuration file.
	 *
	 * @throws ExtendedException
	 *
	 */
	public static void shutdown() throws ExtendedException {
		// Like uninitialize, each Constructor is signalled on its own so one failure does not stop
		// the others.
		for (String ctorName : repository.keySet()) {
			IConstructor ctor = null;
			try {
				ctor = repository.get(ctorName);
				ctor.notifyShutdown();
			} catch(AbstractMethodError e){
				if(ctor!=null){
					s_logger.log(Level.WARNING,"notifyShutdown() method is not implemented for Constructor class ["+
							ctor.getClass().getName()+"]. Details:"+e.getLocalizedMessage());
				}
			}catch (Throwable e) {
				Message msg = new Message(
						"G0350E.SENDING_SHUTDOWN_SINGNAL_TO_CONSTRUCTOR_FAILED",ctorName,e.getLocalizedMessage());
				s_logger.log(Level.SEVERE, msg
								.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			}
		}
	}

	/**
	 * updates the constructor runtime configuration per collection, using the current time as timestamp.<br/>
	 * The collection Id is converted to the configuration's directory name id before it is used.
	 *
	 * @param collId	collection Id
	 * @param config    a ConstructorConfiguration instance that is comprised of Constructor name and run-time configuration
	 *
	 * @throws ExtendedException
	 * @throws ConstructorNotFoundException
	 */
	public static void setConstructorRTConfiguratin(String collId, ConstructorConfiguration config) throws ExtendedException, ConstructorNotFoundException {
		setConstructorRTConfiguratin(collId, config, new Date());
	}

	/**
	 * updates the constructor runtime configuration per collection.<br/>
	 * The collection Id is converted to the configuration's directory name id before it is used.
	 *
	 * @param collId	collection Id
	 * @param config    a ConstructorConfiguration instance that is comprised of Constructor name and run-time configuration
	 * @param timestamp a timestamp associated with the configuration
	 *
	 * @throws ExtendedException
	 * @throws ConstructorNotFoundException
	 */
	public static void setConstructorRTConfiguratin(String collId, ConstructorConfiguration config, Date timestamp) throws ExtendedException, ConstructorNotFoundException {
		try{
			if(s_logger.isLoggable(Level.FINE)){
				s_logger.log(Level.FINE, "Try to set for ["+config.getName()+"] Constructor and collection ["+collId+"] run-time configuration");
			}
			IConstructor ctor = repository.get(config.getName());
			if(ctor==null){
				throw new ConstructorNotFoundException(new Message("G0189E.CONSTRUCTOR_NOT_FOUND", config.getName()));
			}
			// The Id is converted before use, so the registry and timestamp tables are keyed by
			// directory-name Ids; lookups through the getters must pass the converted form.
			collId = ConfigurationManager.getConfigurationManager().buildIdDirectoryName(collId);
			// The Constructor is given the configuration first; if it throws, neither the registry
			// nor the timestamp is updated.
			ctor.setConfiguration(collId, config.getConfig());
			setCostructorRTConfigInRegistry(collId, config);
			setConstructorRTConfigTimestamp(collId, config.getName(), timestamp);
			if(s_logger.isLoggable(Level.FINE)){
				s_logger.log(Level.FINE, "run-time configuration for ["+config.getName()+
						"] Constructor and collection ["+collId+"] is set successfully");
			}
		}catch(ConstructorConfigurationException e){
			// ConstructorConfigurationException is wrapped; ConstructorNotFoundException from
			// above passes through unchanged.
			throw new ExtendedException(e.getFormattedMessage().getFormattedText(), e);
		}
	}

	/**
	 * Updates the Hashtable that holds collection Id timestamp of run-time Constructor configuration
	 * @param collectionId		collection Id
	 * @param constructorName	name of the Constructor
	 * @param timestamp			timestamp associated with the configuration data
	 */
	private static void setConstructorRTConfigTimestamp(String collectionId, String constructorName, Date timestamp) {
		// Get or create the per-collection table and always put it back, so a new collection gets
		// its own entry.
		Hashtable<String, Date> collectionConstructorsTS = constructorsConfigTimestamps.get(collectionId);
		if(collectionConstructorsTS==null){
			collectionConstructorsTS = new Hashtable<String, Date>();
		}
		collectionConstructorsTS.put(constructorName, timestamp);
		constructorsConfigTimestamps.put(collectionId, collectionConstructorsTS);
	}

	/**
	 * set the given Constructor configuration in the run-time configuration registry
	 * @param collectionId		collection Id
	 * @param config			ConstructorConfiguration instance
	 */
	private static void setCostructorRTConfigInRegistry(String collectionId, ConstructorConfiguration config) {
		// Same get-or-create pattern as the timestamps; a second call for the same Constructor and
		// collection replaces its earlier configuration.
		Hashtable<String, ConstructorConfiguration> collectionConstructors = registry.get(collectionId);
		if(collectionConstructors==null){
			collectionConstructors = new Hashtable<String, ConstructorConfiguration>();
		}
		collectionConstructors.put(config.getName(), config);
		registry.put(collectionId, collectionConstructors);
	}

	/**
	 * Gets the timestamps associated with Constructors configuration data per collection
	 * @param collectionId	collection Id
	 * @return a hashtable of timestamps, where the key of the hashtable is the Constructor name
	 */
	public static Hashtable<String, Date> getConstructorTimestampPerCollection(String collectionId){
		return constructorsConfigTimestamps.get(collectionId);
	}

	/**
	 * Gets the current Constructor configuration per Constructor and collection Id
	 * @param collectionId  The collection id that the Constructor instance applies to
	 * @param constructorName name of the Constructor
	 * @return the run-time configuration registered for the Constructor and collection, or null if none is registered
	 */
	public static ConstructorConfiguration getConstructorRTConfig(String collectionId, String constructorName){
		Hashtable<String, ConstructorConfiguration> collConstructorsConfig = registry.get(collectionId);
		if(collConstructorsConfig==null){
			return null;
		}
		return collConstructorsConfig.get(constructorName);
	}

	/**
	 * Gets the list of current Constructor configuration per and collection Id
	 * @param collectionId The collection id that the Constructor instance applies to
	 * @return the list of run-time configurations registered for the collection, or null if none is registered
	 */
	public static LinkedList<ConstructorConfiguration> getConstructorRTConfigPerCollection(String collectionId){
		Hashtable<String, ConstructorConfiguration> collConstructorsConfig = registry.get(collectionId);
		if(collConstructorsConfig==null){
			return null;
		}
		LinkedList<ConstructorConfiguration> constructorConfList = new LinkedList<ConstructorConfiguration>();
		// The order of the returned list follows Hashtable key iteration, not insertion order.
		Iterator<String> iter = collConstructorsConfig.keySet().iterator();
		while(iter.hasNext()){
			String constructorName = iter.next();
			constructorConfList.add(collConstructorsConfig.get(constructorName));
		}
		return constructorConfList;
	}

	public static void persistCollectionDefaultConstructor(){

	}


	/**
	 * Get the instance of the specified Constructor.
	 *
	 * @param ctorName
	 * @return a Constructor or null if Constructor does
	 * not exist in the repository
	 */
	public static IConstructor getConstructor(String ctorName) {
		return repository.get(ctorName);
	}

	/**
	 * Get the status of the specified Constructor.
	 *
	 * @param ctorName
	 * @return the status of the specified Constructor, or null if Constructor
	 *         does not exist in the repository
	 */
	public static ConstructorStatus getConstructorStatus(String ctorName) {
		return statuses.get(ctorName);
	}

	/**
	 * Get the custom configuration of the specified Constructor.
	 * @param ctorName
	 */
	public static ConstructorConfig getConstructorConfiguration(String ctorName) {
		return configuration.get(ctorName);
	}

	public static void lock() {
		try {
			// Process-wide single permit shared by all callers; each lock must be matched by one
			// release.
			lock.acquire();
		} catch (InterruptedException e) {

		}
	}

	public static void release() {
		// Releasing without a prior acquire adds a permit, after which two callers can hold the
		// lock at once.
		lock.release();
	}
}
