/*
 * Configures the JVM-wide java.util.logging LogManager from one of three sources. The first is a
 * properties file found in a config folder. The second is a built-in default table with its log
 * paths moved under a log folder beside that config folder. The third is the same default table
 * writing to the JVM temp directory. Callers obtain the single instance through getInstance and
 * then call one of the load methods, which picks the source. Each source is converted to a
 * Properties table, serialized to bytes and handed to LogManager.readConfiguration. The two static
 * default tables are shared and rewritten in place when the log folder is relocated, so later
 * default loads reuse the relocated paths.
 */
package com.ibm.es.nuvo.logging;

import com.ibm.es.nuvo.indexer.PrintStreamWrapper;
import com.ibm.es.nuvo.util.UTF8Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.LogManager;

public class LogManagerLoader {
	public static final String ECMTS_LOGGING 	= "ecmts_logging.properties";
	private static final String ECMTS_CONFIG_LOGGING = "ecmts_config_logging.properties";
	private static final String DEFAULT_APP_TRACE_FILE_PATERN = "trace%g.log";
	private static final String DEFAULT_APP_ERROR_FILE_PATERN = "default%g.log";
	private static final String DEFAULT_DOCUMENT_ERRORS_FILE_PATERN = "documentErrors%g.log";
	private static final String DEFAULT_APP_AUDIT_FILE_PATERN = "admin_audit%g.csv";
	public static final String DEFAULT_APP_MONITOR_FILE_PATERN = "monitor%g.csv";
	private static final String DEFAULT_COMMAND_LINE_TOOL_PATERN = "commandLineTools%g.log";
	/**
	 * The app trace handler and the tool handler are both the standard FileHandler, so this key
	 * and COMMAND_LINE_TOOL_FILE are the same property name.
	 */
	private static final String TRACE_FILE = "java.util.logging.FileHandler.pattern";
	private static final String ERROR_FILE = "com.ibm.es.nuvo.logging.FileHandlerForErrors.pattern";
	private static final String DOCUMENT_ERRORS_FILE = "com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.pattern";
	private static final String COMMAND_LINE_TOOL_FILE = "java.util.logging.FileHandler.pattern";
	/**
	 * Set only by processAppConfigArgument, as an absolute folder path; it stays null until a
	 * config argument that exists has been processed.
	 */
	private String appConfigDir 				= null;
	/**
	 * Set only by load(String, boolean): ecmts_config_logging.properties for tools and
	 * ecmts_logging.properties otherwise.
	 */
	private String loggerConfigName			= null;
	/**
	 * Defaults for the application, filled once by the static block and shared by every call;
	 * loadDefaultConfigurationWithLogUnderConfigDir overwrites its pattern entries.
	 */
	private static Properties APP_LOGGING_DEFAULT_CONFIG 	= new Properties();
	private static Properties TOOL_LOGGING_DEFAULT_CONFIG 	= new Properties();
	/**
	 * Selects which default table the default loaders serialize.
	 */
	private boolean isTool					= false;
	static {
		// Init the properties
		APP_LOGGING_DEFAULT_CONFIG.setProperty("handlers", "java.util.logging.FileHandler, com.ibm.es.nuvo.logging.FileHandlerForErrors, com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors");
		APP_LOGGING_DEFAULT_CONFIG.setProperty(".level","INFO");
		// FileHandler replaces %g with the generation number, so with limit 10000000 bytes and
		// count 10 the trace output rotates through trace0.log to trace9.log in the temp
		// directory.
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.pattern", System.getProperty("java.io.tmpdir")+File.separator+DEFAULT_APP_TRACE_FILE_PATERN);
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.limit","10000000");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.count","10");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.formatter", "com.ibm.es.nuvo.logging.XMLLogRecordFormatter");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.encoding", "utf8");	
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.filter", "com.ibm.es.nuvo.logging.DefaultFilter");	
		APP_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.level", "ALL");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.pattern", System.getProperty("java.io.tmpdir")+File.separator+DEFAULT_APP_ERROR_FILE_PATERN);
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.limit", "10000000");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.count", "20");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.formatter", "com.ibm.es.nuvo.logging.XMLLogRecordFormatter");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.encoding", "utf8");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.tokenizer.annotators.FrostWrapperAnnotator.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForErrors.filter", "com.ibm.es.nuvo.logging.DefaultFilter");	
		APP_LOGGING_DEFAULT_CONFIG.setProperty("org.apache.pdfbox.util.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.pattern", System.getProperty("java.io.tmpdir")+File.separator+DEFAULT_DOCUMENT_ERRORS_FILE_PATERN);
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.limit", "10000000");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.count", "10");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.formatter", "com.ibm.es.nuvo.logging.XMLLogRecordFormatter");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.encoding", "utf8");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.level", "ALL");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.level", "ALL");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForDocumentErrors.filter", "com.ibm.es.nuvo.logging.DocumentLevelFilter");	
		// FileHandlerForAudit and FileHandlerForMonitor are not named in the handlers entry, so
		// the root logger does not get them from this table; their entries are only available to
		// code that reads them from LogManager by name.
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.pattern", System.getProperty("java.io.tmpdir")+File.separator+DEFAULT_APP_AUDIT_FILE_PATERN);
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.limit", "10000000");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.count", "20");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.formatter", "com.ibm.es.nuvo.logging.AuditFormatter");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.encoding", "utf8");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.level", "CONFIG");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForAudit.filter", "com.ibm.es.nuvo.logging.AuditFilter");	
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.ecmts.common.config.api.level", "CONFIG");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("org.apache.pdfbox.util.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.pattern", System.getProperty("java.io.tmpdir")+File.separator + DEFAULT_APP_MONITOR_FILE_PATERN);
		// The monitor limit is ten times the other handlers' limit, giving up to 20 files of
		// 100000000 bytes each.
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.limit", "100000000");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.count", "20");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.formatter", "com.ibm.es.nuvo.logging.MonitorFormatter");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.encoding", "utf8");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.level", "CONFIG");
		// Properties keeps one value per key, so com.ibm.es.nuvo.level, set four times in this
		// block, ends as INFO, the last value written.
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.level", "INFO");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.filter", "com.ibm.es.nuvo.logging.MonitorFilter");	
		APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.documentqueue.level", "CONFIG");
		APP_LOGGING_DEFAULT_CONFIG.setProperty("org.apache.pdfbox.util.level", "INFO");
		
		// Tools log only to one FileHandler that appends to an existing file instead of starting a
		// new one. No limit or count is given, so FileHandler's defaults of no size limit and a
		// single file apply. The ConsoleHandler entries are stored, but that handler is not in the
		// handlers list.
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("handlers", "java.util.logging.FileHandler");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty(".level","INFO");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.pattern", System.getProperty("java.io.tmpdir")+File.separator+DEFAULT_COMMAND_LINE_TOOL_PATERN);
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.formatter", "java.util.logging.SimpleFormatter");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.append","true");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.encoding", "utf8");	
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.FileHandler.level", "ALL");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.ConsoleHandler.level","INFO");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("java.util.logging.ConsoleHandler.formatter","java.util.logging.SimpleFormatter");
		TOOL_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.level", "INFO");
	}
	private static LogManagerLoader loader = null;
	/**
	 * Lazy creation is guarded by the class lock; the load methods themselves are not
	 * synchronized.
	 */
	public static synchronized LogManagerLoader getInstance(){
		if (loader == null){
			loader = new LogManagerLoader();
		}
		return loader;
	}
	
	private LogManagerLoader(){}
	/**
	 * Uses only the static defaults and never looks for a file, so the logs go to the temp
	 * directory unless an earlier relocation rewrote the table.
	 */
	public void load (boolean isTool){
		this.isTool = isTool;
		this.loadDefaultConfiguration();
	}
	/**
	 * Example: appConfig "/opt/x/config/app.xml" exists as a file, so appConfigDir becomes
	 * "/opt/x/config". With isTool false, the code looks for
	 * /opt/x/config/ecmts_logging.properties. If that file is missing, the defaults are loaded
	 * with logs in /opt/x/config/../log. If appConfig is null or missing, the plain defaults are
	 * loaded.
	 */
	public void load(String appConfig, boolean isTool) {
		this.isTool = isTool;
		loggerConfigName = isTool? ECMTS_CONFIG_LOGGING:ECMTS_LOGGING;
		if (processAppConfigArgument(appConfig) == false) { // Application config argument could not be processed.
			loadDefaultConfiguration();
			return;
		}
		if (validateLoggerConfigurationFile(loggerConfigName) == false) {
			// Could not read logger configuration file
			loadDefaultConfigurationWithLogUnderConfigDir();
			return;
		}

		loadCustomConfiguration();
	}
		
	
	/**
	 * Checks existence only; readability and parse errors surface later in
	 * loadCustomConfiguration, which then falls back to defaults.
	 */
	private boolean validateLoggerConfigurationFile(String loggerConfig) {
		// The logger config name must be given and the file must exist in the config folder
		if (loggerConfig == null) {
			return false;
		}
		File loggerConfigFile = new File(appConfigDir+File.separator+loggerConfig);
		if (!loggerConfigFile.exists()) {
			return false;
		}
		
		return true;
	}

	/**
	 * A null or nonexistent path returns false and leaves appConfigDir as it was; an existing
	 * directory is used directly as the config folder.
	 */
	private boolean processAppConfigArgument(String appConfig) {
		if (appConfig == null) {
			return false;
		}
		File appConfigFile = new File(appConfig);
		if(!appConfigFile.exists()) {
			// configFile does not exist
			return false;
		} else if (appConfigFile.isFile()) {
			// A config file was given, use its folder as the config folder
			appConfigDir = appConfigFile.getAbsoluteFile().getParentFile().getAbsolutePath();
		} else {
			appConfigDir = appConfigFile.getAbsolutePath();
		}
		return true;
	}
	
	/**
	 * The log folder is the sibling "log" of the config folder. mkdir creates only that last
	 * level, and its result is not checked. Any exception is swallowed, so load returns normally.
	 */
	private void loadDefaultConfigurationWithLogUnderConfigDir() {
		try {
			// Create the log folder if it's not been created yet.
			File logFolder = new File(appConfigDir + File.separator + ".." +  File.separator + "log");
			if (!logFolder.exists()) {
				logFolder.mkdir();
			}
			// Properties.store writes the escaped form that LogManager.readConfiguration parses,
			// so the table round-trips through a byte array because readConfiguration accepts only
			// a stream.
			ByteArrayOutputStream defaultConfigOut = new ByteArrayOutputStream();
			String prefix = appConfigDir+File.separator + ".." +  File.separator + "log"+File.separator;

			if(isTool){
				// Only the tool table's single pattern is relocated.
				TOOL_LOGGING_DEFAULT_CONFIG.setProperty(COMMAND_LINE_TOOL_FILE,prefix+ DEFAULT_COMMAND_LINE_TOOL_PATERN);
				TOOL_LOGGING_DEFAULT_CONFIG.store(defaultConfigOut, "");
			}else{
				APP_LOGGING_DEFAULT_CONFIG.setProperty(TRACE_FILE, prefix+DEFAULT_APP_TRACE_FILE_PATERN);
				APP_LOGGING_DEFAULT_CONFIG.setProperty(ERROR_FILE, prefix+DEFAULT_APP_ERROR_FILE_PATERN);
				APP_LOGGING_DEFAULT_CONFIG.setProperty(DOCUMENT_ERRORS_FILE, prefix+DEFAULT_DOCUMENT_ERRORS_FILE_PATERN);
				// The trace, error, document-error and monitor patterns move under the log folder,
				// while the audit pattern keeps its temp-directory path.
				APP_LOGGING_DEFAULT_CONFIG.setProperty("com.ibm.es.nuvo.logging.FileHandlerForMonitor.pattern",prefix+ DEFAULT_APP_MONITOR_FILE_PATERN);
				APP_LOGGING_DEFAULT_CONFIG.store(defaultConfigOut, "");
			}

			// Init the file properties
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(defaultConfigOut.toByteArray()));

		} catch (Exception e) {
			
		}		
	}
		
	/**
	 * readConfiguration resets the LogManager and replaces its whole configuration with the
	 * selected default table; exceptions are swallowed.
	 */
	private void loadDefaultConfiguration() {
		try {						
			// Init the file properties
			ByteArrayOutputStream defaultConfigOut = new ByteArrayOutputStream();
			if(isTool){
				TOOL_LOGGING_DEFAULT_CONFIG.store(defaultConfigOut, "");
			}else{
				APP_LOGGING_DEFAULT_CONFIG.store(defaultConfigOut, "");
			}		
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(defaultConfigOut.toByteArray()));

		} catch (Exception e) {
			
		}
	}
	
	
	// Is using by both application and commandline tools.
	private void loadCustomConfiguration() {
		// Built the same way validateLoggerConfigurationFile built the path it checked, so it
		// names a file known to exist.
		String loggerConfigFileName = appConfigDir+File.separator+loggerConfigName;
		
		// Init the file hook properties
		try {
			// The file is not read raw but rewritten by wrapVerifyLoggerConfig first. Only after
			// it loads are the Lucene sizes applied and java.util.logging.config.file set, so a
			// later no-argument readConfiguration rereads this file. Any failure falls back to the
			// temp-directory defaults, not the log-folder ones.
			LogManager.getLogManager().readConfiguration(wrapVerifyLoggerConfig(loggerConfigFileName));
						
			// Inits Lucene Logging
			initLuceneLoggingDefaults();
			
			// Update the system property for future logger inits.
			System.setProperty("java.util.logging.config.file",loggerConfigFileName);
		} catch (Exception e) {
			// In case we failed to init the configured properties, resort to the default ones
			loadDefaultConfiguration();
		} 
	}

	/**
	 * Must run after readConfiguration because it reads the values from LogManager. Only positive
	 * int strings are applied: "5" calls setMaxNumberOfLogs(5). A value of "0", "abc" or
	 * "3000000000" is ignored, the last because parseInt throws on int overflow.
	 */
	private void initLuceneLoggingDefaults() {
		String maxNumberOfLogs = LogManager.getLogManager().getProperty("luceneLogging.maxNumberOfLogsPerCollection");
		if (maxNumberOfLogs != null) {
			try {
				int numOfLogs = Integer.parseInt(maxNumberOfLogs);
				if (numOfLogs > 0) {
					PrintStreamWrapper.setMaxNumberOfLogs(numOfLogs);
				}
			} catch (Exception e) {
				// Do nothing, resort to defaults
			}
		}
		String maxLogSizeBytes = LogManager.getLogManager().getProperty("luceneLogging.maxSizeOfLogInBytes");
		if (maxLogSizeBytes != null) {
			try {
				int logSize = Integer.parseInt(maxLogSizeBytes);
				if (logSize > 0) {
					PrintStreamWrapper.setMaxLogSize(logSize);
				}
			} catch (Exception e) {
				// Do nothing, resort to defaults
			}
		}
	}
	
	/**
	 * Returns a stream for readConfiguration built from the annotated file. Each of the listed
	 * pattern keys whose path fails the write probe is replaced by a default file name under the
	 * log folder. Every other entry, including patterns that pass the probe, is copied with
	 * surrounding whitespace trimmed. Example: a pattern of "/ro/trace%g.log" in an unwritable
	 * folder becomes "<configDir>/../log/trace%g.log".
	 */
	private InputStream wrapVerifyLoggerConfig(String loggerConfigFileName) throws IOException {
		UTF8Properties loggerProperties = new UTF8Properties();
		loggerProperties.readAnnotated(loggerConfigFileName);
		
		Properties trimedLoggerProperties = new Properties();
		Enumeration propNames = loggerProperties.keys();
		while ( propNames.hasMoreElements() ) {
			// The cast requires every key to be a String.
			String name = (String) propNames.nextElement();
			if ( ((name.equals(TRACE_FILE) ) ||
				(name.equals(ERROR_FILE)) ||
				(name.equals(DOCUMENT_ERRORS_FILE)) ||
				(name.equals(TRACE_FILE))
				)
				&& !isWritableDirectory(loggerProperties.getProperty(name)) ) {
				// The log folder is created only when some pattern has to be replaced.
				File logFolder = new File(appConfigDir + File.separator + ".." +  File.separator + "log");
				if (!logFolder.exists()) {
					logFolder.mkdir();
				}
				String prefix = appConfigDir+File.separator + ".." +  File.separator + "log"+File.separator;
				
				if(name.equals(TRACE_FILE)){
					trimedLoggerProperties.setProperty(name, prefix+DEFAULT_APP_TRACE_FILE_PATERN);
				}
				else if(name.equals(ERROR_FILE)){
					trimedLoggerProperties.setProperty(name, prefix+DEFAULT_APP_ERROR_FILE_PATERN);
				}
				else if(name.equals(DOCUMENT_ERRORS_FILE)){
					trimedLoggerProperties.setProperty(name, prefix+DEFAULT_DOCUMENT_ERRORS_FILE_PATERN);
				}
				else if(name.equals(TRACE_FILE))	{
					trimedLoggerProperties.setProperty(name, prefix+DEFAULT_COMMAND_LINE_TOOL_PATERN);
				}
			} else {
				// Properties.load keeps trailing spaces, so trimming stops values such as "INFO "
				// from reaching LogManager with the space attached.
				trimedLoggerProperties.setProperty(name, loggerProperties.getProperty(name).trim());
			}
		}
		ByteArrayOutputStream trimLoggerConfigOut = new ByteArrayOutputStream();			
		trimedLoggerProperties.store(trimLoggerConfigOut, "");
		return new ByteArrayInputStream(trimLoggerConfigOut.toByteArray());
		
	}
	
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private boolean isWritableDirectory(String fileName) throws IOException {
		if (fileName == null) {
			return false;
		}
		
		if ((fileName.indexOf("%t") != -1 ) || (fileName.indexOf("%h") != -1 )) {
			// Assume it is writable path
			return true;
		}
		
		fileName = fileName.replace("%u","").replace("%g","").replace("%%","%");
		File file = new File(fileName);
		// An existing file at the probe path is deleted and accepted without a write test.
		if (file.exists()) {
			// File already exists, remove the file
			file.delete();
			return true;
		} else if (file.getParentFile() != null) {
			// Parent might not exist, create the parent
			File parent = file.getParentFile();

			// Missing parent folders are created as a side effect and stay even when the probe
			// later fails; a bare file name has no parent and skips this step.
			if ((!parent.exists()) && (!parent.mkdirs()))	{
				return false;
			}
		}
		
		// Finally lets try creating the file and see if it works
		try {
			// isFile also accepts a file that already existed by the time createNewFile ran; the
			// probe file is deleted before returning true.
			if (file.createNewFile() || file.isFile()) {
				// File created successfully, remove the file
				file.delete();
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
	}
}
