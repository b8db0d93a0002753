/*
 * Imports, removes or exports synonym definitions for a search collection or a language on a
 * server running on the local machine. processRequest(String[]) parses the command word and its
 * -name value parameters, resolves the configuration directory, initializes CFG, checks that the
 * server is running by probing a lock file, and reads an authentication token. It then dispatches
 * through processRequest(String[], String) to a command handler, which reaches the server through
 * a TextSearchServer built from the configured HTTP or secure port. The fields mode, cmdArgs,
 * configPath, configFile and locale are filled in that order and read by every later step, so the
 * handlers assume the first processRequest has already run. Failures print localized messages and
 * go through exit, which either ends the JVM with a code or returns false.
 */
package com.ibm.es.nuvo.configuration.tool;

import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.api.SynonymGroup;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.infra.ConnectionPool;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.logging.LogManagerLoader;
import com.ibm.es.nuvo.util.CommandLineArguments;
import com.ibm.es.nuvo.util.Encryption;
import com.ibm.es.nuvo.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class SynonymTool {

	private static final String copyright = "Example Confidential OCO Source Materials " +
		"© Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - " +
		"Use, duplication or disclosure restricted by GSA ADP Schedule Contract with " +
		"Example Corp.";

	/**
	 * Status-line prefix that sendRequest requires at the start of the raw server reply; any other
	 * reply is reported as a failure.
	 */
	private final static String OKResponse = "HTTP/1.1 200 OK";
	/**
	 * Command words are compared case-insensitively against args[0]; getSynonyms is accepted by
	 * the code although the usage text does not list it.
	 */
	private static String ImportSynonymCmd = "importSynonym";
	private static String RemoveSynonymCmd = "removeSynonym";
	private static String GetSynonymsCmd = "getSynonyms";
	private static String HelpCmd = "help";

	/**
	 * Parameter names as CommandLineArguments stores them, without the leading dash; the static
	 * sets below hold these exact strings for validation.
	 */
	private static String SynonymFileArg = "synonymFile";
	private static String CollectionNameArg = "collectionName";
	private static String LanguageArg = "language";
	private static final String LocaleCmd = "locale";
	private static String ReplaceArg = "replace";
	private static String ConfigPath = "configPath";

	/**
	 * getToken looks up both files directly inside configPath.
	 */
	private static final String AuthenticationFileName = "authentication.xml";
	private static final String KeyFileName = "key.txt";
	/**
	 * Appended to the absolute path of configuration.xml to name the file that isServerUp tries to
	 * lock.
	 */
	private static final String globalConfigFileLockExtension = ".lock";

	/**
	 * When true, exit ends the JVM with the given code; when false, exit only returns false so the
	 * tool can be driven from other code. main sets it to true.
	 */
	private boolean useSystemExit = false;

	/**
	 * Fallback usage text that printUsage prints when the message catalogue has no text for the
	 * usage key in the current locale.
	 */
	private static final String USAGE =
    		" Usage:\n synonymTool synonym_command -configPath value [-locale value] -command_specific_arguments\n\n" +
    		" Where:\n synonym_command:\n" +
    		"     importSynonym: Update synonyms for the specified collection\n" +
    		"     removeSynonym: Delete all the synonyms for the specified collection\n" +
    		"     help:          Print this help message\n\n" +
    		" -configPath value\n" +
    		"     The fully qualified path to the configuration directory such as /opt/ibm/search/config\n" +
    		" -locale value\n" +
    		"     The 2- or 5-character locale code, such as en, de, or zh_TW. If omitted, the server locale is used (optional).\n\n" +
    		" command_specific_arguments:\n\n" +
    		" synonymTool importSynonym\n" +
    		"     -synonymFile value\n" +
    		"         The fully qualified path to the synonym file that contains the updated synonyms.\n" +
    		"     -replace value\n" +
    		"         true:  Replace the existing synonyms with the updated synonyms.\n" +
    		"         false: Append the updated synonyms to the existing synonyms.\n" +
    		"     -collectionName value\n" +
    		"         Specifies the name of the collection for which synonyms are defined. You can specify the full path to the collection.\n" +
    		"          If you specify the collection name only, the default collection path is used: ECMTS_Home/config/collections.\n\n" +
    		" synonymTool removeSynonym\n" +
    		"     -collectionName value\n" +
    		"         Specifies the name of the collection for which synonyms are to be removed. You can specify the full path to the collection.\n" +
    		"          If you specify the collection name only, the default collection path is used: ECMTS_Home/config/collections.\n\n" +
    		" Example to append updated synonyms in the Default collection:\n" +
    		" synonymTool importSynonym -configPath /opt/ibm/search/config -synonymFile /opt/ibm/data/synonym.xml -collectionName Base -replace false\n\n" +
    		" Example to remove all synonyms from the Default collection:\n" +
    		" synonymTool removeSynonym -configPath /opt/ibm/search/config -collectionName Default";

	/**
	 * The first command-line token; it is set before any check, so checkMode,
	 * checkForInvalidArguments and the dispatch all read it.
	 */
	private String mode;
	/**
	 * Parameters after the command word; null until processRequest parses them.
	 */
	private CommandLineArguments cmdArgs = null;
	private String configPath;
	/**
	 * configuration.xml inside configPath; processRequest checks that it exists, and its path also
	 * names the lock file.
	 */
	private File configFile;

	private static String s_className = SynonymTool.class.getName();

	private static final Logger synonymLogger = Logger.getLogger(s_className);

	/**
	 * Allowed parameter names per mode; checkForInvalidArguments rejects any parsed parameter that
	 * is not in the set for the current mode.
	 */
	private static HashSet<String> importSynonymArgumentList = null;
	private static HashSet<String> removeSynonymArgumentList = null;

	/**
	 * Locale for console messages; starts as the JVM default and is replaced when -locale is
	 * given. Log messages always use InyoConstants.LOG_LOCALE instead.
	 */
	private Locale locale = Locale.getDefault();

	static {
		importSynonymArgumentList = new HashSet<String>();
		importSynonymArgumentList.add(SynonymFileArg);
		importSynonymArgumentList.add(ReplaceArg);
		importSynonymArgumentList.add(CollectionNameArg);
		importSynonymArgumentList.add(LanguageArg);
		importSynonymArgumentList.add(ConfigPath);
		importSynonymArgumentList.add(LocaleCmd);

		// removeSynonym has no synonymFile or replace, so passing either with it is reported as an
		// invalid argument.
		removeSynonymArgumentList = new HashSet<String>();
		removeSynonymArgumentList.add(CollectionNameArg);
		removeSynonymArgumentList.add(ConfigPath);
		removeSynonymArgumentList.add(LocaleCmd);
		removeSynonymArgumentList.add(LanguageArg);
	}

	/**
	 * Leaves useSystemExit false; main uses this constructor and sets the flag before calling
	 * processRequest.
	 */
	public SynonymTool() {

	}

	/**
	 * Runs the whole request at once with useSystemExit false, so the outcome is visible only
	 * through the printed messages; the boolean result is discarded.
	 */
	public SynonymTool(String[] args) {
        processRequest(args);
    }

	/**
	 * Checks arguments and environment in a fixed order, each failing step returning early: help
	 * and locale-only forms, command word, allowed parameters, stray tokens, configuration path,
	 * CFG initialization, server-running check, token, and finally the command itself. Returns
	 * true only when the handler succeeds, after printing the completion message.
	 */
	public boolean processRequest(String[] args) {
		// With no arguments, usage is printed and the exit code is 0.
		if (args.length < 1) {
        	printUsage();
            return exit(0);
        }
		mode = args[0];
		// Accepts help, -help and --help in any case, plus -h and ?.
		if (mode.equalsIgnoreCase(HelpCmd) || mode.equalsIgnoreCase("-" + HelpCmd)
				|| mode.equalsIgnoreCase("--" + HelpCmd) || mode.equalsIgnoreCase("-h")
				|| mode.equals("?")) {
			// help/?
			if (args.length >= 3) {
				// For the help forms the locale is honoured only when at least two tokens follow,
				// e.g. help -locale de is three tokens, so usage is printed in that locale.
				String[] arguments = new String[args.length-1];
				System.arraycopy(args, 1, arguments, 0, args.length-1);
				cmdArgs = new CommandLineArguments(arguments);
				if (cmdArgs.doesParamExist(LocaleCmd)) {
	                String localeString = cmdArgs.getParam(LocaleCmd);
	                locale = ConfigurationTool.getLocale(localeString);
	            }
			}

			printUsage();
			return exit(0);
		}

		// A bare -locale xx as the whole command prints usage in that locale; this is tested
		// before the command word is validated, so it is not reported as an unknown command.
		if (args[0].equals("-" + LocaleCmd) && args.length > 1) {
			// locale
			locale = ConfigurationTool.getLocale(args[1]);
			printUsage();
			return exit(0);
		}

		// Everything after the command word goes to CommandLineArguments; the command word itself
		// is never parsed as a parameter.
		String[] arguments = new String[args.length-1];
		System.arraycopy(args, 1, arguments, 0, args.length-1);
		cmdArgs = new CommandLineArguments(arguments);

		// The locale is applied before any validation, so the error messages below are already
		// localized.
		if (cmdArgs.doesParamExist(LocaleCmd)) {
            String localeString = cmdArgs.getParam(LocaleCmd);
            locale = ConfigurationTool.getLocale(localeString);
        }

		// Unknown command words fail here with exit code 1.
		if (!checkMode()) {
			Message msg = new Message("D0029E.COMMAND_ARG_MISSING");
			msg.addArgument(mode);
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			printUsage();
			return exit(1);
		}

		// Only the first disallowed parameter is reported.
		String invalidArgument = checkForInvalidArguments();
		if (null != invalidArgument) {
			Message msg = new Message("G0007E.INVALID_ARGUMENT", invalidArgument);
    		System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			return exit(1);
		}
		// Tokens that CommandLineArguments could not attach to a -name parameter are each reported
		// on standard output; this path returns false without an exit code, so main then exits
		// with 1.
		if (cmdArgs.getArgumentsNotprocessed().size() > 0) {
			Iterator iterator = cmdArgs.getArgumentsNotprocessed().iterator();
			while (iterator.hasNext()) {
				Message msg = new Message("D0118E.CONFIGURATION_ARGUMENT_MISSING_PREFIX", iterator.next());
				msg.addArgument(mode);
				System.out.println(msg.getFormattedTextWithDisplayKey(locale));
			}
			return false;
		}
		// An explicit -configPath wins; otherwise two locations relative to the working directory
		// are tried: first config beside it, under its parent, then package/config beneath it. For
		// example, running from /opt/ibm/search/bin selects /opt/ibm/search/config when that
		// exists.
		if (cmdArgs.doesParamExist(ConfigPath)) {
			configPath = cmdArgs.getParam(ConfigPath);
			configFile = new File(
					configPath + File.separator + "configuration.xml");
		} else {
			// do a search for configuration.xml
			String runningPath = System.getProperty("user.dir");

			String installPath = new File(runningPath).getParent() + File.separator + "config";
			if (new File(installPath).exists()) {
				configPath = installPath;
				configFile = new File(
						configPath + File.separator + "configuration.xml");
			}
			else {
				String devPath = runningPath + File.separator + "package"
						+ File.separator + "config";
				if (new File(devPath).exists()) {
					configPath = devPath;
					configFile = new File(
							configPath + File.separator + "configuration.xml");
				}
			}

			// configPath stays null only when neither candidate directory exists.
			if (configPath == null) {
				Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");
				msg.addArgument(ConfigPath);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}
		}

		// The directory can exist without configuration.xml; this case returns false without an
		// exit code.
		if (!configFile.exists()) {
			Message msg = new Message(
					"G0045E.GLOBAL_CONFIG_FILE_MISSING", configFile.getAbsolutePath());
			System.err.println(
					msg.getFormattedTextWithDisplayKey(locale));
			return false;
		}

		// Initialize the log manager
		LogManagerLoader.getInstance().load(cmdArgs.getParam(ConfigPath), true);

		// CFG must be initialized before any handler runs, because the port lookup, the
		// supported-language check and collection path resolution all read CFG.System(). init
		// exits with code 2 on failure.
		if (!init()) return false;

		initLogger();

		// Every command talks to a running server, so a lock that is free means nothing is
		// listening and the request stops here.
		if (!isServerUp()) {
			Message msg =
					new Message("D0055E.SERVER_SHUTDOWN_REQUIRE_RUNNING");
			synonymLogger.warning(msg.getFormattedTextWithDisplayKey(
					InyoConstants.LOG_LOCALE));
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			return false;
		}
		// A null token ends with exit code 5; getToken has already printed or logged the reason.
		String token = getToken();
		if (token == null) {
			return exit(5);
		}

		// Process the command specific argument now
		if (processRequest(args, token)) {
			// Handlers print nothing on success, so this message is the only success output.
			Message msg = new Message("D0084I.SUCCESSFULLY_COMPLETED");
			System.out.println(msg.getFormattedTextWithDisplayKey(locale));
			return true;
		}

		return false;
	}

	/**
	 * Lets callers write return exit(n): with useSystemExit set the JVM stops and nothing returns;
	 * otherwise false is returned and the code is not used.
	 */
	private boolean exit(int exitCode) {
		if (useSystemExit) {
			System.exit(exitCode);
		}

		return false;
	}

	/**
	 * Also accepts help, although processRequest intercepts the help forms before this is called.
	 */
	private boolean checkMode() {
		return mode.equalsIgnoreCase(ImportSynonymCmd) ||
			mode.equalsIgnoreCase(RemoveSynonymCmd) ||
			mode.equalsIgnoreCase(GetSynonymsCmd) ||
			mode.equalsIgnoreCase(HelpCmd);
	}

	/**
	 * Returns the first parsed parameter name not allowed for the mode, or null. The mode
	 * comparison here is case-sensitive while checkMode ignores case, so for getSynonyms or a
	 * differently cased command word no parameter is rejected.
	 */
	private String checkForInvalidArguments() {
		HashSet allowedArguments = null;

		if (mode.equals(ImportSynonymCmd)) {
			allowedArguments = importSynonymArgumentList;
		} else if (mode.equals(RemoveSynonymCmd)) {
			allowedArguments = removeSynonymArgumentList;
		} else {
			return null;
		}

		Enumeration paramList = null;
		if (cmdArgs.getParamsCount() > 0) {
			paramList = cmdArgs.getParamsList();
			while(paramList.hasMoreElements()) {
				String arg = (String)paramList.nextElement();
				if (!allowedArguments.contains(arg)) {
					return arg;
				}
			}

			return null;
		}
		else {
			return null;
		}
	}

    /**
	 * This method will check whether server is up or not.
	 *
	 * @return boolean
	 */
	private boolean isServerUp() {
		// The running server is taken to hold a lock on configuration.xml.lock. The lock file is
		// opened, and created if absent, and a non-blocking lock is tried: if it is acquired it is
		// released and false is returned; if tryLock returns null because another process holds
		// it, the method falls through to true; a lock already held in this JVM or an I/O error
		// also gives true.
		File globalConfigLockFile = new File(
				configFile.getAbsolutePath() + globalConfigFileLockExtension);
		FileChannel globalConfigChannel = null;
		try {
			globalConfigChannel =
				new RandomAccessFile(globalConfigLockFile, "rw").getChannel();
			FileLock configFileLock = null;
			try {
				// tryLock does not wait; it returns null when another process holds an overlapping
				// lock.
				configFileLock = globalConfigChannel.tryLock();
			} catch (OverlappingFileLockException e) {
				return true;
			} catch (IOException e) {
				return true;
			}

			// If lock is available, release it and return false
			if (configFileLock != null) {
				try {
					// The lock is released at once, so the probe leaves the file unlocked.
					configFileLock.release();
				} catch (IOException e) {
				}

				configFileLock = null;
				return false;
			}
		} catch (FileNotFoundException e) {
			// Opening in rw mode throws FileNotFoundException when the lock file can be neither
			// opened nor created, e.g. when the directory is read-only; this exits with code 19.
			Message msg = new Message("D0047E.RUNTIME_EXCEPTION");
			msg.addArgument(e.getMessage());
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			return exit(19);
		} finally {
			// Closing the channel also releases any lock still held through it.
			if (globalConfigChannel != null) {
				try {
					globalConfigChannel.close();
				} catch (IOException ignore) {
				}

				globalConfigChannel = null;
			}
		}

		return true;
	}

	/**
	 * This method will determine whether path name is absolute pathname or not
	 *
	 * @param path
	 * @return boolean
	 */
	private static boolean isPathNameAbsolute(String path) {
		// On Windows a drive-letter prefix such as C: counts as absolute; elsewhere a leading
		// slash does.
		return InyoUtil.isWindows() ? path.matches("[a-zA-Z]:.*") : path
				.startsWith("/");
	}

	/**
	 * Checks the parameters each command needs and calls its handler: import needs synonymFile,
	 * replace and one of collectionName or language, while getSynonyms and removeSynonym need only
	 * one of collectionName or language. Unknown modes print usage and exit with code 1.
	 */
	public boolean processRequest(String[] args, String token) {
		if (mode.equalsIgnoreCase(ImportSynonymCmd)) {
			if (! cmdArgs.doesParamExist(SynonymFileArg)) {
				Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");
				msg.addArgument(SynonymFileArg);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}

			if (! cmdArgs.doesParamExist(ReplaceArg)) {
				Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");
				msg.addArgument(ReplaceArg);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}

			// Either target is enough here; importSynonyms later prefers language when it is
			// non-empty.
			if (! (cmdArgs.doesParamExist(CollectionNameArg) || cmdArgs.doesParamExist(LanguageArg))) {
				Message msg = new Message("D0032E.COMMAND_SPECIFIC_ARGS_MISSING");
				msg.addArgument(CollectionNameArg);
				msg.addArgument(LanguageArg);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}

			return importSynonyms(token);
		} else if (mode.equalsIgnoreCase(GetSynonymsCmd)) {
			if (! (cmdArgs.doesParamExist(CollectionNameArg) || cmdArgs.doesParamExist(LanguageArg))) {
				Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");
				msg.addArgument(CollectionNameArg + " / " + LanguageArg);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}

			return getSynonyms(token);
		} else if (mode.equalsIgnoreCase(RemoveSynonymCmd)) {
			if (! (cmdArgs.doesParamExist(CollectionNameArg) || cmdArgs.doesParamExist(LanguageArg))) {
				Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");
				msg.addArgument(CollectionNameArg + " / " + LanguageArg);
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
				return exit(1);
			}

			return removeSynonyms(token);
		}

		Message msg = new Message("D0029E.COMMAND_ARG_MISSING");
		msg.addArgument(mode);
		System.err.println(msg.getFormattedTextWithDisplayKey(locale));
		printUsage();
		return exit(1);
    }

	/**
	 * This method will initialize all required classes
	 *
	 * @return boolean
	 */
	private boolean init() {
		try {
			// Initialize CFG
			CFG.init(new File(new File(configPath).getAbsolutePath()), CFG.RuntimeMode.CLI);

			// CFG receives only the language code of the locale, e.g. zh for a Locale with
			// language zh and country TW.
			CFG.setLocale(locale.getLanguage());
		} catch (Exception ex) {
			// Any failure, including a configuration.xml that fails validation, exits with code 2.
			Message msg = new Message("G0026E.CONFIG_FILE_ERROR");
			msg.addArgument(configFile.getAbsolutePath());
			System.err.println(msg.getFormattedText(locale));

			// Exit
			return exit(2);
		}

		return true;
	}

	/**
	 * This method will initialize logger for the tool.
	 */
	private void initLogger() {
	}

	/**
	 * This method will return the port number of inyoAdmin.
	 *
	 * @return int
	 */
	private int getAdminHTTPPort() {
		try {
			// Any error reading the port yields 0, which getTextSearchServer treats as no HTTP
			// port, falling back to the secure port.
			return CFG.System().getPort();
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * This method will return admin host name
	 *
	 * @return host name on which inyo admin is running
	 */
	private String getHostName() {
		// Every connection goes to the local machine, so the server must run where the tool runs.
		return "localhost";
	}

	/**
	 * This method will import synonyms to either to a
	 * specific collection or specific language
	 *
	 * @param token
	 * @return boolean
	 */
	private boolean importSynonyms(String token) {
		// language wins when it is non-null and non-empty, so when both parameters are given the
		// collection name is ignored.
		String index = cmdArgs.getParam(CollectionNameArg);
		String language = cmdArgs.getParam(LanguageArg);
		String fileName = cmdArgs.getParam(SynonymFileArg);

		String replace = cmdArgs.getParam(ReplaceArg);
		// Only the exact lowercase strings true and false are accepted; True or yes fail with exit
		// code 1.
		if (! (replace.equals("true") || replace.equals("false"))) {
			Message msg = new Message("D0048E.INVALID_ARGUMENT_VALUE");
			msg.addArgument(replace);
			synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			return exit(1);
		}
		// The synonym file must exist locally, but its name is sent to the server as typed; a
		// relative name is not made absolute before sending.
		File synonymXML = new File(fileName);
		if (! synonymXML.exists()) {
			Message msg = new Message("D0009E.FILE_NOT_FOUND");
			msg.addArgument(synonymXML.getAbsolutePath());
			synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			return false;
		}

		boolean status;
		if (language != null && !language.equals("")) {
			status = importLanguageLevelSynonyms(language, fileName, replace, token);
		} else {
			status = importCollectionLevelSynonyms(index, fileName, replace, token);
		}

		return status;
	}

	/**
	 * This method will get synonyms to either to a
	 * specific collection or specific language
	 *
	 * @param token
	 * @return boolean
	 */
	private boolean getSynonyms(String token) {
		// Reads synonyms for the collection when collectionName is given, otherwise for the
		// language, and writes them as XML to synonyms.xml. Nothing is written when the server
		// returns no groups, and a GeneralClientException returns false without any message.
		List<SynonymGroup> serverSynonyms = null;
		try {
			if (cmdArgs.doesParamExist(CollectionNameArg)) {
				CollectionConfiguration config = new CollectionConfiguration(
						cmdArgs.getParam(CollectionNameArg));
				serverSynonyms = getTextSearchServer(token).configuration().getSynonyms(config);
			}
			else {
				String language = cmdArgs.getParam(LanguageArg);
				serverSynonyms = getTextSearchServer(token).configuration().getSynonyms(language);
			}
		} catch (GeneralClientException e) {
			return false;
		}

		if (serverSynonyms.size() == 0) {
			return (true);
		}
		// Builds the document on one line with no whitespace: one synonymgroup element per group
		// and one synonym element per value, e.g. a group of car and auto becomes
		// <synonymgroup><synonym>car</synonym><synonym>auto</synonym></synonymgroup>.
		Iterator<SynonymGroup> iterator = serverSynonyms.iterator();
		StringBuffer sb = new StringBuffer();
		// Append xml declaration
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		// Append synonymgroups start tag
		sb.append("<synonymgroups version=\"1.0\">");

		// Loop through all synonym groups and build the XML written to synonyms.xml
		while(iterator.hasNext()) {
			// Append synonymgroup start tag
			sb.append("<synonymgroup>");

			Iterator<String> valuesIterator = iterator.next().iterator();
			while (valuesIterator.hasNext()) {
				// Append synonym start tag
				sb.append("<synonym>");
				sb.append(valuesIterator.next());
				// Append synonym end tag
				sb.append("</synonym>");
			}

			// Append synonymgroup end tag
			sb.append("</synonymgroup>");
		}

		// Append synonymgroups end tag
		sb.append("</synonymgroups>");
		boolean status = true;
		try {
			// The relative name resolves against the process working directory.
			FileUtils.stringToFile(sb.toString(), "synonyms.xml", "UTF-8");
		} catch (IOException e) {
			status = false;
		}
		return(status);
	}

	/**
	 * This method will import synonyms to language level
	 *
	 * @param language
	 * @param fileName
	 * @param replace
	 * @param token
	 * @return boolean
	 */
	private boolean importLanguageLevelSynonyms(String language, String fileName,
			String replace, String token) {
		// Check whether language is valid or not
		try {
			// The supported-languages value must contain the language followed by =, e.g. for de
			// it is checked for de=. An unsupported language returns false without printing
			// anything; a ValidationException skips the check and the import goes ahead.
			if (! CFG.System().getSupportedLanguages().contains(language + "=")) {
				return false;
			}
		} catch (ValidationException e) {
		}

		try {
			// The language-level request carries no collection id; see the language overload of
			// updateSynonyms.
			TextSearchServer connection = getTextSearchServer(token);
			// Send request to server to import the synonyms
			updateSynonyms(language, fileName, Boolean.valueOf(replace).booleanValue(), connection);
		} catch (GeneralClientException e) {
			// A GeneralClientException caused by an IOException is reported as a connection
			// problem naming localhost and the HTTP port; anything else is logged and printed as
			// an import failure for the file and language.
			if (e.getCause() instanceof IOException) {
				Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");
				msg.addArgument(getHostName());
				msg.addArgument(getAdminHTTPPort());
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
    		} else {
				Message msg = new Message("D0073E.IMPORT_SYNONYM_FAILED");
				msg.addArgument(new File(fileName).getAbsolutePath());
				msg.addArgument(language);
				synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
    		}
			return false;
		}
		return true;
	}

	/**
	 * This method will import synonyms to collection level
	 *
	 * @param index
	 * @param fileName
	 * @param replace
	 * @param token
	 * @return boolean
	 */
	private boolean importCollectionLevelSynonyms(String index, String fileName,
			String replace, String token) {
		File collection = null;

		// isCollectionExist replaces its File argument internally, so collection here stays null;
		// only the boolean result is used.
		if (!isCollectionExist(collection, index)) {
			return false;
		}
		try {
			TextSearchServer connection = getTextSearchServer(token);
			// The collection is identified by the name or path exactly as typed, not by the
			// directory that isCollectionExist resolved.
			CollectionConfiguration collConfig = new CollectionConfiguration(index);
			// Send request to server to import the synonyms
			updateSynonyms(collConfig, fileName, replace.equals("true"), connection);
		} catch (GeneralClientException e) {
			if (e.getCause() instanceof IOException)
			{
				Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");
				msg.addArgument(getHostName());
				msg.addArgument(getAdminHTTPPort());
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			} else {
				Message msg = new Message("D0073E.IMPORT_SYNONYM_FAILED");
				msg.addArgument(new File(fileName).getAbsolutePath());
				msg.addArgument(index);
				synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			}

			return false;
		}

		return true;
	}

	/**
	 * This method will remove synonyms for either specific language
	 * or specific collection
	 *
	 * @param token
	 * @return boolean
	 */
	private boolean removeSynonyms(String token) {
		// collectionName takes precedence over language here, the reverse of importSynonyms, so
		// when both are given only the collection's synonyms are removed. The language branch does
		// not check the supported languages.
		String index;
		// Holds the collection name or language, so the failure message can name what was
		// targeted.
		String commandParam= null;
		try {
			if (cmdArgs.doesParamExist(CollectionNameArg)) {
				index = cmdArgs.getParam(CollectionNameArg);
				commandParam= index;
				File coll = null;
				if (isCollectionExist(coll, index))
				{
					CollectionConfiguration config = new CollectionConfiguration(index);
					getTextSearchServer(token).configuration().removeSynonyms(config);
				} else {
					return false;
				}
			}
			else {
				String language = cmdArgs.getParam(LanguageArg);
				commandParam = language;
				getTextSearchServer(token).configuration().removeSynonyms(language);
			}
			return(true);
		} catch (GeneralClientException e) {
			if (e.getCause() instanceof IOException) {
				Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");
				msg.addArgument(getHostName());
				msg.addArgument(getAdminHTTPPort());
	    		System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			} else {
				// For errors other than connection failures, the raw exception text is printed and
				// logged before the localized failure message.
				System.err.println(e.getLocalizedMessage());
				synonymLogger.severe(e.getMessage());
				Message msg = new Message("D0074E.REMOVE_SYNONYM_FAILED");
				msg.addArgument(commandParam);
				synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
			}
			return false;
		}
	}

	/**
	 * This method will remove synonyms for specific language
	 *
	 * @param token
	 * @return boolean
	 */
	private boolean removeLanguageSynonyms(String token) {
		// Same as the language branch of removeSynonyms, but the language is first checked against
		// the supported list, and false is returned silently when it is absent.
		String language = cmdArgs.getParam(LanguageArg);

		// Check to see if the language is valid
		try {
			if (! CFG.System().getSupportedLanguages().contains(language + "=")) {
				return false;
			}
		} catch (ValidationException e) {
		}

		try {
			TextSearchServer connection = getTextSearchServer(token);
			// Send request to server to remove the synonyms
			connection.configuration().removeSynonyms(language);
			return(true);
		} catch (GeneralClientException e) {
			if (e.getCause() instanceof IOException)
    		{
				Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");
				msg.addArgument(getHostName());
				msg.addArgument(getAdminHTTPPort());
	    		System.err.println(msg.getFormattedTextWithDisplayKey(locale));
    		} else {
    			System.err.println(e.getLocalizedMessage());
    			synonymLogger.severe(e.getMessage());

				Message msg = new Message("D0074E.REMOVE_SYNONYM_FAILED");
				msg.addArgument(language);
				synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
				System.err.println(msg.getFormattedTextWithDisplayKey(locale));
    		}
			return false;
		}
	}

	/**
	 * This method will make socket connection to server and sends
	 * request to inyoAdmin
	 *
	 * @param requestHeader
	 * @return true if command executes successfully, false otherwise
	 */

	private boolean sendRequest(String requestHeader) throws IOException {
		// Sends a raw HTTP request over a plain socket to localhost on the HTTP admin port; the
		// result is false when the reply does not start with HTTP/1.1 200 OK. An empty reply
		// leaves the result true.
		boolean rc = true;
		Socket socket = null;
		OutputStreamWriter osw = null;

		try {
			socket = new Socket(getHostName(), getAdminHTTPPort());
			osw = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	        osw.write(requestHeader);
	        osw.flush();
	        socket.getOutputStream().flush();

	        // Fetch response
	        InputStream is = socket.getInputStream();
	        byte[] ba = new byte[256];
	        int ncr;
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // Reads until the server closes the connection, which the Connection: close header
	        // built by httpRequestHeader asks for; read then returns -1 and the loop ends.
	        while ((ncr = is.read(ba)) > 0) { baos.write(ba, 0, ncr); }

	        String response = null;
	        if (baos.size() > 0)
	        	response = new String(baos.toString("UTF-8"));

	        // Check whether response is valid or not
	        if (response != null) {
				// Only the status-line prefix is checked, so a reply such as HTTP/1.0 200 OK
				// counts as a failure.
				if (response.startsWith(OKResponse) == false) {
					Message msg = new Message("D0049E.NO_OK_SERVER_RESPONSE");
					msg.addArgument(response);
					synonymLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
					System.err.println(msg.getFormattedTextWithDisplayKey(locale));
					rc = false;
				}
	        }
		} finally {
			// A close failure returns false from the finally block, which replaces the normal
			// result and any exception still propagating from the try block.
			if (osw != null) {
				try {
					osw.close();
				} catch (Exception e) {
					Message msg = new Message("D0047E.RUNTIME_EXCEPTION", e);
					synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
					System.err.println(msg.getFormattedTextWithDisplayKey(locale));

					return false;
				}
	        }
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					Message msg = new Message("D0047E.RUNTIME_EXCEPTION", e);
					synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
					System.err.println(msg.getFormattedTextWithDisplayKey(locale));
					return false;
				}
	        }
		}

		return rc;
	}

	/**
	 * This method form http request for import synonym
	 *
	 * @param index
	 * @param fileName
	 * @param replace
	 * @param token
	 * @return request header
	 */
	private String httpRequestHeader(String index, String fileName, String replace,
			String token) {
		// Builds a header-only POST for an import: the parameters travel as custom headers and the
		// token as Basic authorization, and the final blank CRLF line ends the header with no
		// body.
		StringBuffer sb = new StringBuffer();

		// Create the request headers
		sb.append("POST /api/admin HTTP/1.1").append("\r\n");
		sb.append("Host: " + getHostName() + ":" + getAdminHTTPPort()).append("\r\n");
		sb.append("action: importSynonym").append("\r\n");
		sb.append("index: " + index).append("\r\n");
		sb.append("replace: " + replace).append("\r\n");
		sb.append("fileName: " + fileName).append("\r\n");
		sb.append("Authorization: Basic ").append(token).append("\r\n");
		sb.append("Connection: close\r\n");
		sb.append("\r\n");

		return sb.toString();
	}

	/**
	 * This method form http request for remove synonym
	 *
	 * @param index
	 * @param token
	 * @return request header
	 */
	private String httpRequestHeader(String index, String token) {
		// Same layout as the import header, but with DELETE, action removeSynonym and no replace
		// or fileName headers.
		StringBuffer sb = new StringBuffer();

		// Create the request headers
		sb.append("DELETE /api/admin HTTP/1.1").append("\r\n");
		sb.append("Host: " + getHostName() + ":" + getAdminHTTPPort()).append("\r\n");
		sb.append("action: removeSynonym").append("\r\n");
		sb.append("index: " + index).append("\r\n");
        sb.append("Authorization: Basic ").append(token).append("\r\n");
		sb.append("Connection: close\r\n");
		sb.append("\r\n");

		return sb.toString();
	}

	/**
	 * This method will get token used to authenticate with the inyoAdmin
	 *
	 * @return token
	 */
	private String getToken() {
    	try {
    		// Both key.txt and authentication.xml must exist in configPath; the key from key.txt
    		// is loaded as the default key before authentication.xml is read, and the API password
    		// stored there is returned.
    		String keyFileName = this.configPath + File.separator + KeyFileName;
    		String authFileName = this.configPath + File.separator + AuthenticationFileName;

    		File keyFile = new File(keyFileName);
    		File authFile = new File(authFileName);

    		if (!(authFile.exists() && keyFile.exists())) {
    			Message msg = new Message("D0062E.NO_TOKEN_FOUND");
            	System.err.println(msg.getFormattedTextWithDisplayKey(locale));

            	return null;
    	    }

			Encryption.loadDefaultKey(keyFileName);

			AuthenticationData authData = new AuthenticationData();
			authData.loadFrom(new FileInputStream(new File(authFileName)));

			return authData.getApiPassword();
		} catch (Exception e) {
			// Failures here are only logged, not printed, and null is returned, so processRequest
			// exits with code 5.
			Message msg = new Message("D0047E.RUNTIME_EXCEPTION", e);
			synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
		}
		return null;
    }

	/**
	 * Print usage of this SynonymTool
	 */
	private void printUsage() {
		// Uses the localized usage text when the message catalogue has it for the locale;
		// otherwise the built-in USAGE string is printed. Both go to standard error after a blank
		// line.
		Message msg = new Message("D0059I.SYNONYM_TOOL_USAGE");
		System.err.println();
		if (null == msg.getText(locale)) {
			System.err.println(USAGE);
			return;
		}

		System.err.println(msg.getFormattedText(locale));
	}

	/**
	 * Checks to see if collection exists
	 *
	 * @param collection
	 * @param index
	 */
	private boolean isCollectionExist(File collection, String index) {
		// Tries index as a path first, with a relative name resolving against the working
		// directory; if that is not a directory, index is resolved under the default data
		// directory, e.g. Default becomes that directory plus /Default. If the data directory
		// cannot be read, the first candidate stays and the check below fails.
		collection = new File(index);
		// Check whether absolute path or not
		if (collection == null || !collection.isDirectory()) {
			try {
				collection = new File(CFG.System().getDefaultDataDirectory()
						+ File.separator + index);
			} catch (ValidationException e) {
			}
		}

		// A missing collection is both logged and printed, and false is returned without an exit
		// code.
		if (!collection.isDirectory()) {
			Message msg = new Message("D0006E.NONEXISTANT_COLLECTION");
			msg.addArgument(index);
			synonymLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
			System.err.println(msg.getFormattedTextWithDisplayKey(locale));

			return false;
		}
		return true;
	}

	/**
	 * With useSystemExit set, every exit code ends the process; a false result that did not
	 * already exit ends with code 1, and success returns normally with status 0.
	 */
	public static void main(final String[] args) {


		SynonymTool synTool = new SynonymTool();
		synTool.useSystemExit = true;

		// When the first argument is test, a fixed importSynonym command line with built-in paths
		// runs instead of the given arguments.
		if (args.length > 0 && args[0].equals("test")) {
			String importRequest = "importSynonym -collectionName Default -replace true -configPath  C:\\Projects\\whitneyr3\\package\\config\\ -synonymFile C:\\Projects\\whitneyr3\\qa\\package\\resource\\unittest\\api\\synonym1.xml";
			// The \s+ pattern treats the double space after -configPath as one separator, giving
			// exactly nine tokens, so the limit of 9 leaves each token whole.
			synTool.processRequest(importRequest.split("\\s+",9));
		}
		else {
			if (!synTool.processRequest(args)) {
				synTool.exit(1);
			}
		}
	}

	/**
	 * Uses the plain HTTP port when one is configured, otherwise the secure port; if both are 0,
	 * G0330E is thrown. The secure branch reads the token again through getToken instead of using
	 * the token argument.
	 */
	private TextSearchServer getTextSearchServer(String token)
			throws GeneralClientException{
        TextSearchServer connection = null;
        int port = getAdminHTTPPort();
        if (port != 0) {

          connection = new TextSearchServer(getHostName(),
                                            port,
                                            locale.toString(),
                                            token);

        } else {

          int securePort = CFG.System().getSecurePort();
          if (securePort == 0) {
              throw new GeneralClientException(new Message("G0330E.MISSING_PORT"),
                                               locale.toString());
          }
          connection = new SecureTextSearchServer(getHostName(),
                                                  securePort,
                                                  locale.toString(),
                                                  getToken(),
                                                  false,
                                                  false);
        }
        return connection;
	}
	/**
	 * Update Synonyms
	 *
	 * @param collectionConfig The collection configuration
	 * @param file The synonym file
	 * @param replace will the new synonyms replace all existing in the collection
	 * @param server The server to send the request to
	 *
	 * @exception com.ibm.ecmts.client.api.GeneralClientException
	 */
	public void updateSynonyms(CollectionConfiguration collectionConfig, String file, boolean replace, TextSearchServer server)
			throws GeneralClientException  {
		// Sends one importSynonym admin request for a collection: the collection id goes in the
		// request parameters, and the file name and replace flag go as name:value special
		// parameters, e.g. replace:false.
		InyoTracer.entering();

		// A null configuration fails before any client is taken from the pool.
		if (collectionConfig == null) {
			throw new NullPointerException("CollectionConfiguration");
		}

		RequestParams parameters = new RequestParams("importSynonym", "admin",
				collectionConfig.getId(), server.getAuthToken(), server.getLocale(), server.getHost());
		ArrayList<String> specialParms = new ArrayList<String>();
		specialParms.add("fileName:" + file);
		specialParms.add("replace:" + Boolean.toString(replace) );
		parameters.setSpecialParms(specialParms);

		InyoClient client = null;
		try {
			// The pooled client is released in finally, including when send throws or the server
			// reports failure.
			client = ConnectionPool.getInstance().acquire(server);
			Request req = new Request(client, parameters);
			req.send();

			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);

			// Only FAILED counts as an error; the exception built from the server reply is thrown
			// to the caller, which reports it.
			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED) {
				// If status code is not OK, throw exception
				throw resp.getException();
			}
			// exiting is traced only on the success path.
			InyoTracer.exiting();
		} finally {
			if (client != null) {
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
	/**
	 * Update Synonyms
	 *
	 * @param language The language level
	 * @param file The synonym file
	 * @param replace will the new synonyms replace all existing for the language
	 * @param server The server to send the request to
	 *
	 * @exception com.ibm.ecmts.client.api.GeneralClientException
	 */
	private void updateSynonyms(String language, String file, boolean replace, TextSearchServer server)
			throws GeneralClientException  {
		// Language variant: the request has no collection id, and language:<code> is added before
		// fileName and replace.
		InyoTracer.entering();

		if (language == null) {
			throw new NullPointerException("language");
		}

		RequestParams parameters = new RequestParams("importSynonym", "admin",
				null, server.getAuthToken(), server.getLocale(), server.getHost());
		ArrayList<String> specialParms = new ArrayList<String>();
		specialParms.add("language:" + language);
		specialParms.add("fileName:" + file);
		specialParms.add("replace:" + Boolean.toString(replace) );
		parameters.setSpecialParms(specialParms);

		InyoClient client = null;
		try {
			client = ConnectionPool.getInstance().acquire(server);
			Request req = new Request(client, parameters);
			req.send();

			Response resp = new Response(client);
			resp.setResponseType(Response.Response_Type.Single);

			StatusStructure.StatusCode stats = resp.getStatusCode(req);
			if (stats == StatusStructure.StatusCode.FAILED) {
				// If status code is not OK, throw exception
				throw resp.getException();
			}
			InyoTracer.exiting();
		} finally {
			if (client != null) {
				ConnectionPool.getInstance().release(client);
			}
		}
	}
	
}
