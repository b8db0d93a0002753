/*
 * Command-line administration client for a locally running text search server. processRequest
 * parses the arguments, finds the configuration directory, initializes logging and CFG, checks
 * that the server answers, and then runs one command. Commands cover deleting or optimizing a
 * collection, listing collection status, reading or changing trace levels, and writing a server
 * status report to a log file. Collection commands go through a TextSearchServer from
 * getTextSearchServer, while trace and server-status commands send raw monitor requests with
 * InyoClient, and every server call carries the password read by getToken. State set once in
 * processRequest (cmdArgs, configPath, collectionPath, locale) is shared by all command methods,
 * so they only work after it and init have run.
 */
package com.ibm.es.nuvo.configuration.tool;

import com.ibm.ecmts.client.api.CollectionConfiguration;
import com.ibm.ecmts.client.api.CollectionStatus;
import com.ibm.ecmts.client.api.GeneralClientException;
import com.ibm.ecmts.client.api.SecureTextSearchServer;
import com.ibm.ecmts.client.api.StatusResponse;
import com.ibm.ecmts.client.api.TextSearchServer;
import com.ibm.ecmts.client.infra.ConnectionParameters;
import com.ibm.ecmts.client.infra.InyoClient;
import com.ibm.ecmts.client.infra.Request;
import com.ibm.ecmts.client.infra.RequestParams;
import com.ibm.ecmts.client.infra.Response;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.authentication.AuthenticationData;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.inyo.util.StatusStructure;
import com.ibm.es.nuvo.logging.LogManagerLoader;
import com.ibm.es.nuvo.util.CommandLineArguments;
import com.ibm.es.nuvo.util.Encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the state of a single run, so each processRequest call needs its own instance; main builds
 * one and clears isTestMode so that error paths end the process with their status code.
 */
public class AdministrationTool {
    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Built-in usage text. printUsage prints it only when the localized usage message yields no
     * text for the chosen locale.
     */
    private static final String USAGE =
            " Usage: \n"
                    + " adminTool admin_command -configPath value [-locale value] [-collectionName value] [-collectionPath value] [-trace value]\n\n"
                    + " Where:\n"
                    + " admin_command:\n"
                    + "     delete:                  Delete the specified collection\n"
                    + "     optimizeIndex:  \t\t   Optimizes the specified collection for fast search\n"
                    + "     optimizeIndexStatus:\t   Prints the optimization status\n"
                    + "     status:                  Print status of all collections\n"
                    + "     version:                 Print the version number of the search server\n"
                    + "     supportedClientVersions: Prints the list of supported client versions\n"
                    + "     configureTrace:          Turns on or off the search server trace\n"
                    + "     setTraceFlags:           Set specified trace flags\n"
                    + "     printTrace:              Print the current search server trace setting\n"
                    + "     serverStatus:            Prints the status of server threads, pools, cache and configuration\n"
                    + "     help:                    Print this help message\n\n"
                    + " -configPath value\n"
                    + "     The fully qualified path to the configuration directory such as /opt/ibm/search/config\n"
                    + " -locale value\n"
                    + "     The 2- or 5-character locale code, such as en, de, or zh_TW. If omitted, the server locale is used (optional).\n"
                    + " -collectionName value\n"
                    + "     The name of collection that you want to delete or obtain status information about.\n"
                    + " -collectionPath value\n"
                    + "     The full path to the directory where collections are stored (optional).\n"
                    + " -logLevel value\n"
                    + "     The supported log levels are OFF SEVERE WARNING INFO CONFIG FINE FINER FINEST ALL\n\n"
                    + " Example to delete the Default collection:\n"
                    + " adminTool delete -configPath /opt/ibm/search/config -collectionName Default\n\n"
                    + " Example to print the status of all collections:\n"
                    + " adminTool status -configPath /opt/ibm/search/config\n"
                    + " Example to set trace flags:\n"
                    + " adminTool setTraceFlags -configPath /opt/ibm/search/config\n"
                    + " -trace com.ibm.es.nuvo.search,FINE,com.ibm.es.nuvo.indexer,OFF";

    /**
     * Class name used as the logger name; messages sent to this logger are formatted with
     * InyoConstants.LOG_LOCALE, while the console copies use the user's locale.
     */
    private static String s_className = AdministrationTool.class.getName();
    private static final Logger adminLogger = Logger.getLogger(s_className);

    /**
     * File that must exist inside the configuration directory; init stops the request when it is
     * absent.
     */
    private static final String ConfigFileName = "configuration.xml";
    /**
     * Logging properties file in the configuration directory, read by getLogLevel and rewritten by
     * addLoggingPropertiesValue.
     */
    private static final String loggingPropertiesFileName = "ecmts_logging.properties";

    /**
     * First command-line word, compared case-insensitively against the Mode names to choose the
     * command.
     */
    private String mode;

    /**
     * Option names as CommandLineArguments looks them up, without the leading dash.
     */
    private static final String ConfigPath = "configPath";
    private static final String LocaleArg = "locale";
    private static final String TraceArg = "trace";
    private static final String LogLevelArg = "logLevel";
    /**
     * Both files are resolved inside configPath by getToken, which loads the key file before it
     * reads the authentication file.
     */
    private static final String AuthenticationFileName = "authentication.xml"; //$NON-NLS-1$
    private static final String KeyFileName = "key.txt"; //$NON-NLS-1$

    final private static String newline = "\n ";
    final private static String seperatorline = "\n ";

    /**
     * Constant names serve two roles: they are the command words matched against mode, and
     * collectionName and collectionPath are also the option names passed to cmdArgs. Renaming a
     * constant therefore changes what the tool accepts on the command line.
     */
    private enum Mode {
        status, delete, version, supportedClientVersions, help, logLevel, configureTrace, printTrace, printLogLevel, collectionName, getStackTrace, getJvmTrace, getHeapDump, collectionPath, optimizeIndex, optimizeIndexStatus, serverStatus, setTraceFlags
    };

    /**
     * Options that follow the command word. The field is null until processRequest builds it, and
     * the command methods read it, so they depend on processRequest having run first.
     */
    private CommandLineArguments cmdArgs = null;
    private File configFile;
    private String configPath;
    /**
     * Directory holding the collections. init sets it from -collectionPath or from the configured
     * default data directory, and the delete and optimize commands use it to check locally that
     * the collection folder exists.
     */
    private String collectionPath = null;
    /**
     * Locale for console messages and for server connections; it is replaced when -locale is
     * given.
     */
    private Locale locale = Locale.getDefault(); // The default locale is for the process
    /**
     * While true, exit returns false instead of calling System.exit, so a caller can drive
     * processRequest and inspect its result.
     */
    private boolean isTestMode = true;

    /**
     * Runs one command from start to finish and returns whether it succeeded. The steps run in a
     * fixed order: help and a bare -locale return early, then options are parsed, the locale is
     * applied, and the command word and leftover arguments are checked. After that the
     * configuration directory is found, logging and CFG are initialized, the server is probed, and
     * only then is the command dispatched. Failures go through exit with separate status codes,
     * for example 3 for an unknown command or a missing option, 9 for no config path and 11 for a
     * server that is not running.
     */
    @SuppressWarnings("nls")
    public boolean processRequest(String[] args) {
        // With no arguments the usage is printed and exit(0) runs, which in test mode still
        // returns false.
        if (args.length == 0) {
            printUsage();
            return exit(0);
        }

        // The command word must come first; every later word is treated as an option.
        mode = args[0];
        // Help is recognised in several spellings; only help, -help and --help ignore case, while
        // -h and ? must match exactly.
        if (mode.equalsIgnoreCase(Mode.help.toString()) ||
                mode.equalsIgnoreCase("-help") ||
                mode.equalsIgnoreCase("--help") ||
                mode.equals("-h") ||
                mode.equals("?")) {
            /* Check to see if someone wants an alternate locale. */
            if ((args.length >= 3)) {
                // Options after help are only parsed from three words on, e.g. "help -locale de",
                // so the usage can be printed in that language.
                String[] arguments = new String[args.length - 1];
                System.arraycopy( args, 1, arguments, 0, args.length - 1 );
                cmdArgs = new CommandLineArguments(arguments);
                if (cmdArgs.doesParamExist(LocaleArg)) {
                    String localeString = cmdArgs.getParam(LocaleArg);
                    try {
                        locale = getLocale(localeString);
                    } catch (GeneralClientException e) {
                        return false;
                    }
                }
            }
            printUsage();
            return true;
        }

        /* Check to see if someone wants an alternate locale. */
        if (args[0].equals("-locale") && args.length > 1) {
            locale = ConfigurationTool.getLocale(args[1]);
            printUsage();
            return true;
        }

        // Drops the command word so that CommandLineArguments sees only the options, e.g. "status
        // -configPath /opt/cfg" leaves "-configPath /opt/cfg".
        String[] arguments = new String[args.length - 1];
        System.arraycopy( args, 1, arguments, 0, args.length - 1 );
        cmdArgs = new CommandLineArguments(arguments);

        // The locale is applied before any other check, so the error messages that follow already
        // use the requested language; an invalid locale ends the request here.
        if (cmdArgs.doesParamExist(LocaleArg)) {
            String localeString = cmdArgs.getParam(LocaleArg);
            try {
                locale = getLocale(localeString);
            } catch (GeneralClientException e) {
                return false;
            }
        }

        // Rejects command words outside the accepted set before any file or server is touched.
        if (!checkMode()) {
            Message msg = new Message("D0029E.COMMAND_ARG_MISSING"); //$NON-NLS-1$
            msg.addArgument(mode);
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            printUsage();
            return exit(3);
        }

        // Each word the parser could not pair with an option is reported, and the request fails
        // with false without calling exit.
        if (cmdArgs.getArgumentsNotprocessed().size() > 0) {
            for (Iterator iterator = cmdArgs.getArgumentsNotprocessed().iterator(); iterator.hasNext();) {
                Message msg = new Message("D0118E.CONFIGURATION_ARGUMENT_MISSING_PREFIX", iterator.next()); //$NON-NLS-1$
                msg.addArgument(mode);
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
            }
            return false;
        }

        // An explicit -configPath takes priority. configFile is only set on this path and is later
        // used just to name the file in an error message.
        if (cmdArgs.doesParamExist(ConfigPath)) {
            configPath = cmdArgs.getParam(ConfigPath);
            configFile = new File(configPath + File.separator + ConfigFileName);
        } else {
            // If no config path was specified on the command line, test for existence of the config
            // in the installed path or the dev path.
            String runningPath = System.getProperty("user.dir"); //$NON-NLS-1$

            //First test the install path
            String installPath = (new File(runningPath)).getParent() + File.separator + "config"; //$NON-NLS-1$
            // First fallback is a config folder beside the parent of the working directory;
            // running in /opt/app/bin looks for /opt/app/config.
            if ((new File(installPath)).exists()) {
                configPath = installPath;
            } else {
                //Next test the dev path if the install path wasn't found
                String devPath = runningPath + File.separator + "package" + File.separator + "config"; //$NON-NLS-1$ //$NON-NLS-2$
                // Second fallback is package/config under the working directory. If neither folder
                // exists, configPath stays null and the next check fails with status 9.
                if ((new File(devPath)).exists()) {
                    configPath = devPath;
                }
            }
        }

        // The logging loader gets the configuration directory before init reads the configuration,
        // so both use the same directory.
        if (configPath != null && !configPath.equals("")) { //$NON-NLS-1$
        	LogManagerLoader.getInstance().load(configPath, true);
            if (!init())
                return false;
        } else {
            Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
            msg.addArgument(ConfigPath);
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            return exit(9);
        }

        // The probe builds a connection, which already needs a port from CFG and the token, so it
        // has to come after init. Any failure to connect counts as the server being down.
        if (!isServerUp()) {
            Message msg = new Message("D0055E.SERVER_SHUTDOWN_REQUIRE_RUNNING"); //$NON-NLS-1$
            adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            return exit(11);
        }

        // delete needs only -collectionName; both optimize commands below also need
        // -collectionPath. Each collection command fetches the token here and passes it on.
        if (mode.equalsIgnoreCase(Mode.delete.toString())) {
            if (!cmdArgs.doesParamExist(Mode.collectionName.toString())) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(Mode.collectionName.toString());
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            // deleteCollection checks the collection folder locally before it contacts the server.
            return deleteCollection(getToken());
        } else if (mode.equalsIgnoreCase(Mode.optimizeIndex.toString())) {
            if (!cmdArgs.doesParamExist(Mode.collectionName.toString())) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(Mode.collectionName.toString());
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            if (!cmdArgs.doesParamExist(Mode.collectionPath.toString())) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(Mode.collectionPath.toString());
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            // The status counterpart, optimizeIndexStatus, is the way to learn whether this
            // optimization has finished.
            return optimizeCollection(getToken());
        } else if (mode.equalsIgnoreCase(Mode.optimizeIndexStatus.toString())) {
            if (!cmdArgs.doesParamExist(Mode.collectionName.toString())) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(Mode.collectionName.toString());
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            if (!cmdArgs.doesParamExist(Mode.collectionPath.toString())) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(Mode.collectionPath.toString());
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            return optimizeCollectionStatus(getToken());
        } else if (mode.equalsIgnoreCase(Mode.version.toString())) {
            // version and supportedClientVersions take no extra options beyond the configuration
            // path.
            return reportVersion();
        } else if (mode.equalsIgnoreCase(Mode.supportedClientVersions.toString())) {
            return reportSupportedClientVersion();
        } else if (mode.equalsIgnoreCase(Mode.status.toString())) {
            // status has no required option; without -collectionName it lists every collection.
            return collectionStatus(getToken());
        } else if (mode.equalsIgnoreCase(Mode.configureTrace.toString())) {
            // configureTrace accepts either -trace or -logLevel, but the missing-option message
            // names -trace in both cases.
            if (!cmdArgs.doesParamExist(TraceArg) && !cmdArgs.doesParamExist(LogLevelArg)) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(TraceArg);
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            // configureTrace itself decides which of the two options to use.
            return configureTrace();
        } else if(mode.equalsIgnoreCase(Mode.setTraceFlags.toString())) {
            if(!cmdArgs.doesParamExist(TraceArg) && !cmdArgs.doesParamExist(LogLevelArg)) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");//$NON-NLS-1$
                msg.addArgument(TraceArg);
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            return setTraceFlags();
        } else if (mode.equalsIgnoreCase(Mode.logLevel.toString())) {
            // The logLevel command reuses configureTrace but requires -trace.
            if (!cmdArgs.doesParamExist(TraceArg)) {
                Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
                msg.addArgument(TraceArg);
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(3);
            }
            return configureTrace();
        } else if (mode.equalsIgnoreCase(Mode.printTrace.toString())) {
            // printTrace asks the server, while printLogLevel below reads the local properties
            // file.
            return printTrace();
        } else if (mode.equalsIgnoreCase(Mode.printLogLevel.toString())) {
            return printLogLevel();
        } else if (mode.equalsIgnoreCase(Mode.getHeapDump.toString())) {
            return handleGetHeapDump();
        } else if (mode.equalsIgnoreCase(Mode.serverStatus.toString())) {
            // Builds a report file name stamped with the local time in yyyyMMdd_HHmmss form.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss"); //$NON-NLS-1$
            Date date = new Date();
            String dateStr = dateFormat.format(date);
            String fileName = configPath;
            // Cuts a trailing package or config segment to reach the installation root. For
            // /opt/search/config, indexOf("config") is 12 and substring(0, 11) gives /opt/search;
            // for a development path ending in package/config, the cut at package removes both
            // segments. Only the first occurrence of each word counts, and an index of 0 leaves
            // the path unchanged.
            int index = fileName.indexOf("package"); //$NON-NLS-1$
            if (index > 0) {
                fileName = fileName.substring(0, index - 1);
            }
            index = fileName.indexOf("config"); //$NON-NLS-1$
            if (index > 0) {
                fileName = fileName.substring(0, index - 1);
            }
            // The result is, for example, /opt/search/log/serverStatus_yyyyMMdd_HHmmss.log. The
            // log folder has to exist already, or opening the file fails inside getServerStatus.
            fileName = fileName + File.separator + "log" + File.separator + "serverStatus_" + dateStr + ".log"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return getServerStatus(fileName);
        } else {
            // Catches command words that checkMode admits but no branch above handles; they get
            // the unknown-command message and status 3.
            Message msg = new Message("D0029E.COMMAND_ARG_MISSING"); //$NON-NLS-1$
            msg.addArgument(mode);
            adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            printUsage();
            return exit(3);
        }
    }

    /**
     * Single exit point for error paths. Outside test mode the JVM stops with the given code;
     * otherwise false comes back, so callers can write return exit(n). Code placed after a call to
     * exit only runs in test mode.
     */
    private boolean exit(int exitCode) {
        if (!isTestMode) {
            System.exit(exitCode);
        }
        return false;
    }

    /**
     * List of accepted command words, compared case-insensitively. help is included although
     * processRequest handles it before this check.
     */
    private boolean checkMode() {
        if (mode.equalsIgnoreCase(Mode.status.toString())
                || mode.equalsIgnoreCase(Mode.delete.toString())
                || mode.equalsIgnoreCase(Mode.optimizeIndex.toString())
                || mode.equalsIgnoreCase(Mode.optimizeIndexStatus.toString())
                || mode.equalsIgnoreCase(Mode.help.toString())
                || mode.equalsIgnoreCase(Mode.configureTrace.toString())
                || mode.equalsIgnoreCase(Mode.setTraceFlags.toString())
                || mode.equalsIgnoreCase(Mode.printTrace.toString())
                || mode.equalsIgnoreCase(Mode.printLogLevel.toString())
                || mode.equalsIgnoreCase(Mode.logLevel.toString())
                || mode.equalsIgnoreCase(Mode.getStackTrace.toString())
                || mode.equalsIgnoreCase(Mode.getHeapDump.toString())
                || mode.equalsIgnoreCase(Mode.supportedClientVersions.toString())
                || mode.equalsIgnoreCase(Mode.serverStatus.toString())
                || mode.equalsIgnoreCase(Mode.version.toString())
                || mode.equalsIgnoreCase(Mode.getJvmTrace.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the admin user's password, on which authentication we will work.
     *
     * @return the password read from the authentication file.
     */
    @SuppressWarnings("nls")
    private String getToken() {
        // Reads the API password that every server request carries: the key file is loaded as the
        // default encryption key, then the authentication file is parsed. Each connection or
        // request calls this again, so both files are read each time.
        try {
            String keyFileName = configPath + File.separator + KeyFileName;
            String authFileName = configPath + File.separator + AuthenticationFileName;
            File keyFile = new File(keyFileName);
            File authFile = new File(authFileName);
            // Both files must exist. Outside test mode, exit(4) stops the process. In test mode
            // the thrown exception lands in the catch below, which prints a second, generic
            // message and then leaves through exit(14).
            if (!authFile.exists() || !keyFile.exists()) {
                Message msg = new Message("D0062E.NO_TOKEN_FOUND");
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                if (!exit(4)) {
                    throw new GeneralClientException(new Message("D0062E.NO_TOKEN_FOUND"), locale.toString());
                }
            }

            Encryption.loadDefaultKey(keyFileName);
            AuthenticationData authData = new AuthenticationData();
            authData.loadFrom(new FileInputStream(new File(authFileName)));
            // The password is returned as stored in the authentication data and is passed straight
            // into request parameters and connections.
            return authData.getApiPassword();
        } catch (Exception e) {
            Message msg = new Message("D0047E.RUNTIME_EXCEPTION", e);
            adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            // Any failure while reading the files ends with status 14; in test mode a
            // RuntimeException with an empty message is thrown instead.
            if (!exit(14)) {
                throw new RuntimeException("");
            }
            return null;
        }
    }

    /**
     * Convert a locale string from the command line to a Locale object.
     * For now accepts either 2-character (for example 'fr') or 5-character (eg 'en_US') locale strings.
     *
     * @param localeString From command line, string representation of locale.
     * @throws GeneralClientException
     */
    @SuppressWarnings("nls")
    public Locale getLocale(String localeString) throws GeneralClientException {
        // Only lengths 2 and 5 are accepted. A wrong length stops with status 15, or in test mode
        // throws GeneralClientException.
        if (localeString.length() != 5 && localeString.length() != 2) {
            Message msg = new Message("G0177E.INVALID_LOCALE_STRING");
            msg.addArgument(localeString);
            System.err.println(msg.getFormattedTextWithDisplayKey());
            // The error is printed with the default message formatting, because the requested
            // locale has not been accepted yet.
            if (!exit(15)) {
                throw new GeneralClientException(new Message("G0177E.INVALID_LOCALE_STRING"), locale.toString());
            }
        }

        // The first two characters are the language and, for a five-character string, the last two
        // are the country, so "zh_TW" gives zh and TW. The middle character is not checked, and
        // "en" gives a locale with an empty country.
        String lang = localeString.substring(0, 2);
        String country = "";
        if (localeString.length() == 5) {
            country = localeString.substring(3, 5);
        }

        return new Locale(lang, country);
    }

    /**
     * Returns false both when no connection can be built, e.g. when no port is usable, and when
     * the server's own check fails.
     */
    private boolean isServerUp() {
        TextSearchServer connection = null;
        try {
            // getTextSearchServer also reads the token, so missing credentials end the run here
            // before any command runs.
            connection = getTextSearchServer();
        } catch (GeneralClientException ex) {
            return false; // Exception means we were not able to connect.
        }

        try {
            return connection.isServerUp();
        } catch (GeneralClientException e) {
            return false; // Exception means this server is not up at all.
        }
    }

    /**
     * Plain admin port from the system configuration. A ValidationException gives 0, which
     * getTextSearchServer treats as a reason to switch to the secure port.
     */
    private int getAdminHTTPPort() {
        try {
            return CFG.System().getPort();
        } catch (ValidationException e) {
            return 0;
        }
    }

    /**
     * All server traffic goes to the local host, so the tool has to run on the server machine.
     */
    private String getHostName() {
        return "localhost";
    }

    /**
     * Reports the level found in the local logging properties file rather than asking the server.
     */
    private boolean printLogLevel() {
        String level = getLogLevel();
        // A file without the level property gives null, and then the command fails without
        // printing a value.
        if (level == null) {
            return false;
        }
        Message msg = new Message("R0040I.LOG_LEVEL_VALUE");
        msg.addArgument(level);
        System.out.println(msg.getFormattedTextWithDisplayKey(locale));
        return true;
    }

    /**
     * Asks the server whether trace is on. Connection failures (an IOException cause) and other
     * failures print different messages, and the method returns true in every case.
     */
    private boolean printTrace() {
        try {
            if (getPrintTrace()) {
                System.out.println((new Message("R0038I.TRACE_ON")).getFormattedTextWithDisplayKey(locale));
            } else {
                System.out.println((new Message("R0039I.TRACE_OFF")).getFormattedTextWithDisplayKey(locale));
            }
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER"); //$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("R0040E.OBTAIN_SYSTEM_TRACE_FAILED");//$NON-NLS-1$
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        }
        return true;
    }

    /**
     * Check if the log level input args is valid.
     *
     * @param arg The trace level string, on or off.
     * @return Level string upper cased, or null if not valid.
     */
    @SuppressWarnings("nls")
    private static String validateTraceArg(String arg) {
        // We allow on and off for backwards compatibility.
        if (arg == null || arg.length() == 0)
            return null;
        // Backwards compat. On -> FINEST, Off -> INFO
        if (arg.equalsIgnoreCase("on")) {
            // Examples: "on" gives FINEST, "off" gives INFO, "fine" gives FINE and "bogus" gives
            // null.
            return "FINEST";
        } else if (arg.equalsIgnoreCase("off")){
            return "INFO";
        }

        // Level.parse also accepts integer values, so "800" comes back as "800". The parsed Level
        // is discarded; only whether parsing succeeds matters.
        try {
            Level.parse(arg.toUpperCase());
        } catch (Exception e) {
            return null;
        }
        return arg.toUpperCase();
    }

    /**
     * Check if the log level input args is valid.
     *
     * @param arg The logging level.
     * @return Level string upper cased, or null if not valid.
     */
    @SuppressWarnings("nls")
    private static String validateLogLevelArg(String arg) {
        // Same check as validateTraceArg but without the on/off aliases, so "on" is rejected here.
        if (arg == null || arg.length() == 0)
            return null;

        try {
            Level.parse(arg.toUpperCase());
        } catch (Exception e) {
            return null;
        }
        return arg.toUpperCase();
    }

    /**
     * Validates the requested level, reads the current trace state, sends the new level, and then
     * prints a message chosen from the old state and the new value. -trace takes precedence over
     * -logLevel when both are given. The method returns true once the request was attempted, even
     * if the server call failed.
     */
    private boolean configureTrace() {
        String traceArgStr = null;
        boolean isTraceArgCommand = false;
        // Only -trace marks the call as a trace command, which selects the on/off style messages
        // below.
        if (cmdArgs.doesParamExist(TraceArg)) {
            isTraceArgCommand = true;
            traceArgStr = validateTraceArg(cmdArgs.getParam(TraceArg));
            if (traceArgStr == null) {
                Message msg = new Message("G0007E.INVALID_ARGUMENT");
                msg.addArgument(cmdArgs.getParam(TraceArg));
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(9);
            }
        } else if (cmdArgs.doesParamExist(LogLevelArg)) {
            // A -logLevel value is sent as given in upper case, without the on/off translation.
            traceArgStr = validateLogLevelArg(cmdArgs.getParam(LogLevelArg));
            if (traceArgStr == null) {
                Message msg = new Message("G0007E.INVALID_ARGUMENT");
                msg.addArgument(cmdArgs.getParam(LogLevelArg));
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return exit(9);
            }
        } else {
            Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING"); //$NON-NLS-1$
            msg.addArgument(TraceArg);
            adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            return exit(9);
        }
        try {
            // The state is read before the change so the messages can say whether trace was
            // already on or off; reading it after setPrintTrace would report the new state
            // instead.
            boolean isTraceOn = getPrintTrace();
            setPrintTrace("configureTrace", traceArgStr);
            if (isTraceArgCommand) {
                // FINEST counts as on and INFO as off, matching the on/off aliases. For example,
                // "-trace on" while trace is already on prints the already-on message together
                // with the log path.
                if (traceArgStr.equalsIgnoreCase("FINEST")) {
                    if (isTraceOn) {
                        Message msg = new Message("R0041I.TRACE_ALREADY_ON");
                        msg.addArgument(ConfigurationManager.getLogPath());
                        System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                    } else {
                        Message msg = new Message("R0036I.TRACE_TURNED_ON");
                        msg.addArgument(ConfigurationManager.getLogPath());
                        System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                    }
                } else if (traceArgStr.equalsIgnoreCase("INFO")) {
                    if (!isTraceOn) {
                        System.out.println((new Message("R0042I.TRACE_ALREADY_OFF")).getFormattedTextWithDisplayKey(locale));
                    } else {
                        System.out.println((new Message("R0037I.TRACE_TURNED_OFF")).getFormattedTextWithDisplayKey(locale));
                    }
                } else {
                    // Any other -trace level, e.g. FINE, is reported as trace turned on.
                    Message msg = new Message("R0036I.TRACE_TURNED_ON");
                    msg.addArgument(ConfigurationManager.getLogPath());
                    System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                }
            } else {
                // Changes made through -logLevel get a generic success message with the log path.
                Message msg = new Message("R0040I.TRACE_CHANGED_SUCCESSFULLY");
                msg.addArgument(ConfigurationManager.getLogPath());
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        } catch (GeneralClientException e) {
            // An IOException cause means the server could not be reached, so the host and port are
            // printed instead of the server's error details.
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER"); //$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("R0041E.CONFIGURE_SYSTEM_TRACE_FAILED");//$NON-NLS-1$
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                printErrorMessages(e, true);
            }
        }
        return true;
    }

    /**
     * Expects comma-separated name,level pairs. For example, "pkg.a,FINE,pkg.b,OFF" splits into
     * four parts, and the second and fourth must parse as levels. Names are not checked, and the
     * original string is returned unchanged, not upper-cased.
     */
    private static String validateTraceFlagsArg(String arg) {
        if (arg == null || arg.length() == 0) {
            return null;
        }

        String[] flags = arg.split(",");
        // An odd count means a name without a level, e.g. "a,FINE,b" has three parts and is
        // rejected. String.split drops trailing empty parts, so "a,FINE," passes as one pair.
        if (flags.length == 0 || flags.length % 2 == 1) {
            return null;
        }

        // Steps two places at a time and parses only the level of each pair; i only advances after
        // a successful parse.
        for (int i = 0; i < flags.length;) {
            try {
                Level.parse(flags[i+1].toUpperCase());
                i += 2;
            } catch(IllegalArgumentException iae) {
                return null;
            }
        }

        return arg;
    }

    /**
     * Sends the validated pair list as a setTraceFlags monitor request. An invalid or missing
     * -trace ends the process with status 9 through System.exit. On success it prints the trace-on
     * message with the log path, and it returns true whether or not the server call succeeded.
     */
    private boolean setTraceFlags() {
        String traceArgStr = null;
        if (cmdArgs.doesParamExist(TraceArg)) {
            traceArgStr = validateTraceFlagsArg(cmdArgs.getParam(TraceArg));
            if (traceArgStr == null) {
                Message msg = new Message("G0007E.INVALID_ARGUMENT");
                msg.addArgument(cmdArgs.getParam(TraceArg));
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(locale));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                System.exit(9);
            }
        } else {
            Message msg = new Message("D0030E.COMMAND_SPECIFIC_ARG_MISSING");//$NON-NLS-1$
            msg.addArgument(TraceArg);
            adminLogger.severe(msg.getFormattedTextWithDisplayKey(locale));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            System.exit(9);
        }

        try {
            // The whole pair list travels as one special parameter, e.g.
            // trace:pkg.a,FINE,pkg.b,OFF.
            setPrintTrace("setTraceFlags", traceArgStr);
            Message msg = new Message("R0036I.TRACE_TURNED_ON");//$NON-NLS-1$
            msg.addArgument(ConfigurationManager.getLogPath());
            System.out.println(msg.getFormattedTextWithDisplayKey(locale));
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("R0041E.CONFIGURE_SYSTEM_TRACE_FAILED");
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(locale));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                printErrorMessages(e, true);
            }
        }
        return true;
    }

    /**
     * Asks the server to write a heap dump. The dump's location is only reported on the server
     * side, so the success message points there; any client exception gives false.
     */
    private boolean handleGetHeapDump() {
        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();

            connection.getServerInspection().getHeapDump();

            System.out.println("HeapDump generated successfully, pls check server stderr for exact path to dump file.");

            return true;
        } catch (GeneralClientException e) {
            // Failures other than an unreachable server print a plain text hint instead of a
            // localized message.
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                System.out.println("HeapDump generation failed...please check if you are using IBM JVM.");
            }
        }
        return false;
    }

    /**
     * Prints a table of collection statistics: one collection when -collectionName is given,
     * otherwise every collection under -collectionPath, which is null when the option is absent.
     * Column widths come from the localized header and the data, and each row is built by
     * preparePrintableStatus. Collections that carry a message have that text listed below the
     * table.
     */
    private boolean collectionStatus(String token) {
        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();

            String collPath = cmdArgs.getParam(Mode.collectionPath.toString());
            String colId = cmdArgs.getParam(Mode.collectionName.toString());

            CollectionStatus[] statuses = null;
            if(colId != null && colId.length() != 0) {
                // A bare name is joined to -collectionPath, with a slash added only when the path
                // lacks one, so /data with Default and /data/ with Default both give
                // /data/Default. A name that already holds a slash or backslash is sent as is.
                if(collPath != null && collPath.length() > 0 &&
                        (!colId.contains("/") && !colId.contains("\\"))) {
                    char lastChar = collPath.charAt(collPath.length() - 1);
                    if(lastChar != '/' && lastChar != '\\') {
                        colId = collPath + "/" + colId;
                    }
                    else {
                        colId = collPath + colId;
                    }
                }
                // A null single status leaves statuses null, which prints the empty-collections
                // message.
                CollectionStatus status = connection.getServerInspection().getStructuredCollectionStatus(new CollectionConfiguration(colId));
                if(status != null) {
                    statuses = new CollectionStatus[1];
                    statuses[0] = status;
                }

            }
            else {
                // The server chooses which collections to return for the given path.
                statuses = connection.getServerInspection().getStructuredCollectionsStatus(collPath);
            }
            if ( null != statuses) {
                Message msg = new Message("D0114I.COLLECTION_STATUS_HEADER");//$NON-NLS-1$
                String headerToPrint = msg.getFormattedText(locale);
                String[] seperatedHeaderSubtitles = headerToPrint.split("\t"); //$NON-NLS-1$
                boolean printMessage = false;
                // The header message must hold at least four tab-separated titles. The first
                // column is as wide as the longer of its title and the longest id plus one, plus
                // two more. For example, a 10-character title and ids no longer than "Default" (7)
                // give max(10, 8) + 2 = 12.
                int idLength = seperatedHeaderSubtitles[0].length();
                for(int i=0; i<statuses.length; i++) {
                    int length = statuses[i].getId().length()+1;
                    if(length > idLength) {
                        idLength = length;
                    }
                    // One collection with a non-blank message is enough to add the message column
                    // for every row.
                    if(statuses[i].getMessage() != null && ! statuses[i].getMessage().trim().equalsIgnoreCase("")) {
                        printMessage = true;
                    }
                }
                idLength += 2;

                // The size, document and deleted columns have minimum widths of 11, 13 and 13 and
                // widen to their titles when those are longer.
                int indexSizeLength = 11;
                if(seperatedHeaderSubtitles[1].length() > indexSizeLength) {
                    indexSizeLength = seperatedHeaderSubtitles[1].length();
                }
                int numberOfDocumentsLength = 13;
                if(seperatedHeaderSubtitles[2].length() > numberOfDocumentsLength) {
                    numberOfDocumentsLength = seperatedHeaderSubtitles[2].length();
                }
                int numberOfDeletesLength = 13;
                if(seperatedHeaderSubtitles[3].length() > numberOfDeletesLength) {
                    numberOfDeletesLength = seperatedHeaderSubtitles[3].length();
                }
                String spaces = "                                                                                                                                                                                                                                                       "; //$NON-NLS-1$
                // Each header title is followed by blanks taken from the fixed blank run up to its
                // column width; a title is printed here only when its column is wider than the
                // title.
                int spacesLength = idLength - seperatedHeaderSubtitles[0].length();
                if(spacesLength >0) {
                    System.out.print(seperatedHeaderSubtitles[0] + spaces.substring(0, spacesLength));
                }
                spacesLength = indexSizeLength - seperatedHeaderSubtitles[1].length();
                if(spacesLength >0) {
                    System.out.print(seperatedHeaderSubtitles[1] + spaces.substring(0, spacesLength));
                }
                spacesLength = numberOfDocumentsLength - seperatedHeaderSubtitles[2].length();
                if(spacesLength >0) {
                    System.out.print(seperatedHeaderSubtitles[2] + spaces.substring(0, spacesLength));
                }
                System.out.print((seperatedHeaderSubtitles[3]));
                // The fifth title, for the message column, is printed only when some collection
                // carries a message and the header has that title.
                if(printMessage && seperatedHeaderSubtitles.length > 4) {
                    spacesLength = numberOfDeletesLength - seperatedHeaderSubtitles[3].length();
                    if(spacesLength >0) {
                        System.out.print(spaces.substring(0, spacesLength));
                    }
                    System.out.println(seperatedHeaderSubtitles[4]);
                }
                else {
                    System.out.println();
                }
                // Rows use the same widths and the same printMessage flag as the header, so the
                // columns line up.
                for (int i = 0; i < statuses.length; i++) {
                    System.out.println(preparePrintableStatus (statuses[i], idLength, indexSizeLength, numberOfDocumentsLength, numberOfDeletesLength, printMessage));
                }
                // Messages are repeated below a separator in row order, followed by a pointer to
                // more information.
                if(printMessage) {
                    System.out.println("\n----------");//$NON-NLS-1$
                    for (int i = 0; i < statuses.length; i++) {
                        if(statuses[i].getMessage() != null && ! statuses[i].getMessage().trim().equalsIgnoreCase("")) {
                            System.out.println(statuses[i].getMessage());
                        }
                    }
                    msg =  new Message("D0117I.MORE_INFORMATION");//$NON-NLS-1$
                    System.out.println("\n" + msg.getFormattedText(locale)); //$NON-NLS-1$
                    System.out.println("----------");//$NON-NLS-1$
                }
            } else { // If no collections were found, print out the message
                // Also reached when a named collection returns no status.
                Message msg = new Message("D0115I.COLLECTIONS_STATUS_EMPTY");//$NON-NLS-1$
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        } catch (GeneralClientException e) {
            // For other failures the exception's details are also printed and logged through
            // printErrorMessages.
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(""+getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("D0070E.OBTAIN_COLLECTION_STATUS_FAILED");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(""+getAdminHTTPPort());
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                printErrorMessages(e, true);
            }
        }
        return true;
    }

    /**
     * Prints the server version string; after printing an error it still returns true.
     */
    private boolean reportVersion() {
        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();
            // The version is printed raw, without a localized message around it.
            System.out.println(connection.getServerInspection().getServerVersion());
            return true;
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("D0071E.OBTAIN_SERVER_VERSION_FAILED");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                adminLogger.log(Level.SEVERE, e.getLocalizedMessage());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        }
        return true;
    }

    private boolean reportSupportedClientVersion() {
        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();
            // The supported client versions arrive as an array and are printed in bracketed,
            // comma-separated form.
            System.out.println(Arrays.toString(connection.getServerInspection().getServerSupportedClientVersion()));
            return true;
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("D0101E.OBTAIN_SUPPORTED_CLIENT_VERSIONS_FAILED");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                adminLogger.log(Level.SEVERE, e.getMessage());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        }
        return true;
    }

    /**
     * Checks locally that the collection folder exists before it asks the server to delete it.
     * -collectionName is first tried as a path on its own, then under collectionPath. The server
     * receives the name exactly as given, plus -collectionPath when present, and the method
     * returns true only when the server call succeeds.
     */
    private boolean deleteCollection(String token) {
        File colFile = null;
        String collectionId = cmdArgs.getParam(Mode.collectionName.toString());

        colFile = new File(collectionId);
        if (!colFile.isDirectory()) {
            // For example, the name Default with collectionPath /data checks /data/Default; a
            // missing folder fails without contacting the server.
            colFile = new File(collectionPath + "/" + collectionId); //$NON-NLS-1$
            if (!colFile.isDirectory()) {
                Message msg = new Message("D0006E.NONEXISTANT_COLLECTION"); //$NON-NLS-1$
                msg.addArgument(collectionId);
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
                return false;
            }
        }

        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();

            CollectionConfiguration collConfig = new CollectionConfiguration(collectionId);

            // The configuration path is only set when -collectionPath was given; init's default
            // data directory is used just for the local folder check.
            String collPath = cmdArgs.getParam(Mode.collectionPath.toString());
            if (collPath != null) {
                collConfig.setConfigurationPath(collPath);
            }

            connection.deleteCollection(collConfig);
            Message msg = new Message("R0036I.DELETE_COLLECTION_SUCCESS");
            msg.addArgument(collectionId);
            adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.out.println(msg.getFormattedTextWithDisplayKey(locale));
            return true;
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("R0008E.DELETE_COLLECTION_ERROR");
                msg.addArgument(collectionId);
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        }
        return false;
    }

    /**
     * Checks the collection folder locally, then asks the server to optimize it; it returns true
     * only when the request succeeds.
     */
    private boolean optimizeCollection(String token) {
        String collectionId = cmdArgs.getParam(Mode.collectionName.toString());

        // Only collectionPath, the separator and the name are tried, so a full path given as
        // -collectionName is joined onto collectionPath.
        File colFile = new File(collectionPath + File.separator + collectionId);

        if (!colFile.isDirectory()) {
            Message msg = new Message("D0006E.NONEXISTANT_COLLECTION"); //$NON-NLS-1$
            msg.addArgument(collectionId);
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            return false;
        }

        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();
            CollectionConfiguration collConfig = new CollectionConfiguration(collectionId);

            String collPath = cmdArgs.getParam(Mode.collectionPath.toString());
            if (collPath != null) {
                collConfig.setConfigurationPath(collPath);
            }

            // optimizeIndexStatus reports DONE, WORKING or FAILED for the same collection.
            connection.optimizeCollection(collConfig);

            Message msg = new Message("I0051I.OPTIMIZE_COLLECTION_SUCCESS");
            msg.addArgument(collectionId);
            adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.out.println(msg.getFormattedTextWithDisplayKey(locale));
            return true;
        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                // Failures other than an unreachable server go to stdout and the info log,
                // followed by the raw and the localized exception text.
                Message msg = new Message("I0055E.OPTIMIZE_COLLECTION_FAILURE");
                msg.addArgument(collectionId);
                adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                String messageLog = e.getMessage();
                String messageOut = e.getLocalizedMessage();
                adminLogger.info(messageLog);
                System.out.println(messageOut);
            }
        }

        return false;
    }

    /**
     * Uses the same local folder check and collection configuration as optimizeCollection, then
     * maps the returned status to a message. DONE, WORKING and FAILED each return true; any other
     * status code or any exception returns false.
     */
    private boolean optimizeCollectionStatus(String token) {
        String collectionId = cmdArgs.getParam(Mode.collectionName.toString());

        File colFile = new File(collectionPath + File.separator + collectionId);

        if (!colFile.isDirectory()) {
            Message msg = new Message("D0006E.NONEXISTANT_COLLECTION"); //$NON-NLS-1$
            msg.addArgument(collectionId);
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            return false;
        }

        TextSearchServer connection = null;
        try {
            connection = getTextSearchServer();
            CollectionConfiguration collConfig = new CollectionConfiguration(collectionId);

            String collPath = cmdArgs.getParam(Mode.collectionPath.toString());
            if (collPath != null) {
                collConfig.setConfigurationPath(collPath);
            }

            StatusResponse status= connection.optimizeCollectionStatus(collConfig);

            if (status.getStatusCode() == StatusResponse.Status.DONE) {
                Message msg = new Message("I0053I.OPTIMIZE_COLLECTION_DONE");
                msg.addArgument(collectionId);
                adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                return true;
            } else if (status.getStatusCode() == StatusResponse.Status.WORKING) {
                Message msg = new Message("I0054I.OPTIMIZE_COLLECTION_WORKING");
                msg.addArgument(collectionId);
                adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                return true;
            } else if (status.getStatusCode() == StatusResponse.Status.FAILED) {
                // The failure header is skipped when the literal "IQQI0059W.OPTIMIZE_NO_DETAILS"
                // starts with the main error code, e.g. a code of IQQI0059W. The server's error
                // message is printed in either case.
                if (!"IQQI0059W.OPTIMIZE_NO_DETAILS".startsWith(status.getError().getMainErrorCode())) {
                    Message msg = new Message("I0055E.OPTIMIZE_COLLECTION_FAILURE");
                    msg.addArgument(collectionId);
                    adminLogger.info(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                    System.out.println(msg.getFormattedTextWithDisplayKey(locale));
                }

                String message = status.getErrorMessage();
                adminLogger.info(message);
                System.out.println(message);
                return true;
            }

        } catch (GeneralClientException e) {
            if (e.getCause() instanceof IOException) {
                Message msg = new Message("D0072E.ERROR_COMMUNICATING_SERVER");//$NON-NLS-1$
                msg.addArgument(getHostName());
                msg.addArgument(getAdminHTTPPort());
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            } else {
                Message msg = new Message("I0048E.CANNOT_OPTIMIZE_INDEX",collectionId);
                adminLogger.warning(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            }
        }

        return false;
    }

    /**
     * Prepares the configuration for all later steps. It confirms the configuration file exists,
     * initializes CFG from the directory in command-line mode, sets CFG's language from the locale
     * and fixes collectionPath. Any exception becomes a config-file error naming the file, and
     * false makes processRequest stop.
     */
    @SuppressWarnings("nls")
    private boolean init() {
        try {
            // Quickly try to verify the config could be valid.
            if (!(new File(configPath + File.separator + ConfigFileName)).exists()) {
                Message msg = new Message("G0042E.CONFIG_DIRECTORY_MISSING_FILES");//$NON-NLS-1$
                msg.addArgument(configPath);
                msg.addArgument(ConfigFileName);
                adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
                System.err.println(msg.getFormattedText(locale));
                return false;
            }

            CFG.init(new File(configPath), CFG.RuntimeMode.CLI); // Initialize the configuration
            // Only the language part of the locale is passed, so zh_TW gives zh.
            CFG.setLocale(locale.getLanguage());

            String collPath = cmdArgs.getParam(Mode.collectionPath.toString());
            // -collectionPath overrides the configured default data directory for the local folder
            // checks.
            collectionPath = collPath != null ? collPath : CFG.System().getDefaultDataDirectory();
        } catch (Exception e) {
            Message msg = new Message("G0026E.CONFIG_FILE_ERROR");//$NON-NLS-1$
            // configFile is only set when -configPath was given
            File errorFile = configFile != null ? configFile : new File(configPath + File.separator + ConfigFileName);
            msg.addArgument(errorFile.getAbsolutePath());
            adminLogger.severe(msg.getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            System.err.println(msg.getFormattedText(locale));
            return false;
        }
        return true;
    }

    /**
     * Print tool usage
     */
    @SuppressWarnings("nls")
    private void printUsage() {
        // A null text from the localized message selects the built-in USAGE text; blank lines
        // frame the output either way.
        Message msg = new Message("D0058I.ADMIN_TOOL_USAGE");
        System.out.println();
        if(null == msg.getText(locale))
            System.out.println(USAGE);
        else
            System.out.println(msg.getFormattedText(locale));
        System.out.println();
    }

    /**
     * Print messages captured during session.
     */
    @SuppressWarnings("nls")
    private void printErrorMessages(Throwable thrown, boolean logMessages) {
        // Null input prints nothing.
        if (null == thrown)
            return;

        ExtendedException ee = null;
        // An ExtendedException prints its localized message only when that message is non-empty.
        if (thrown instanceof ExtendedException) {
            ee = (ExtendedException) thrown;
            // print localized message
            String localizedMsg = ee.getLocalizedMessage();
            if (localizedMsg != null && localizedMsg.length() > 0)
                System.err.println(localizedMsg);
        } else {
            System.err.println(thrown.getMessage());
            // Other throwables print their plain message and are wrapped, so the log line below
            // can use the same formatted text.
            ee = new ExtendedException(thrown);
        }

        if (logMessages)
            adminLogger.log(Level.SEVERE, ee.getFormattedText(true));
    }

    /**
     * Sends a printTrace monitor request and reads one status code: TRACEON gives true, FAILED
     * throws the server's exception and anything else gives false. It tries the plain admin port
     * first. When that fails with a main error code containing "D0058E", the request is rebuilt on
     * the secure port; any other error propagates, and a secure port of 0 gives G0330E.
     */
    public boolean getPrintTrace() throws GeneralClientException {
        // The token travels in the request parameters, so getToken runs on each call.
        RequestParams parameters = new RequestParams("printTrace", "monitor", null, getToken(), null, getHostName());
        InyoClient client = null;
        Request req = null;

        try {
            client = new InyoClient(new ConnectionParameters(getHostName(), getAdminHTTPPort(), locale.toString()));
            req = new Request(client, parameters);
            req.send();
        } catch (GeneralClientException gce) {
            if (!gce.getMainErrorCode().contains("D0058E")) {
                throw gce;
            }

            int securePort = CFG.System().getSecurePort();
            if (securePort == 0) {
                throw new GeneralClientException(new Message("G0330E.MISSING_PORT"), locale.toString());
            }
            client = new InyoClient(new ConnectionParameters(getHostName(), securePort, locale.toString(), false, false));
            req = new Request(client, parameters);
            req.send();
        }

        // The response is read through the same client that sent the request, and that client is
        // closed only after the status has been read.
        Response resp = new Response(client);
        resp.setResponseType(Response.Response_Type.Single);
        StatusStructure.StatusCode stats = resp.getStatusCode(req);
        client.close();
        if (stats == StatusStructure.StatusCode.FAILED) {
            throw resp.getException();
        }
        return (stats == StatusStructure.StatusCode.TRACEON);
    }

    //Returns the server log level, the com.ibm.es.nuvo.level property found in
    //ecmts_logging.properties file
    @SuppressWarnings("nls")
    public String getLogLevel() {
        // Reads the level straight from the local logging properties file. A missing or unreadable
        // file prints the stack trace and returns "OFF"; an existing file without the property
        // returns null.
        Properties prop = new Properties();
        try {
            FileInputStream infile =
                    new FileInputStream(configPath + File.separator + AdministrationTool.loggingPropertiesFileName);
            prop.load(infile);
            infile.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return Level.OFF.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return Level.OFF.toString();
        }
        return prop.getProperty("com.ibm.es.nuvo.level");
    }


    /*
     * This method is used to configure the trace or loglevel settings for nuvo
     * */
    private void setPrintTrace(String action, String traceArgStr) throws GeneralClientException {
        // Same request and port fallback as getPrintTrace, but with the given action name and one
        // special parameter of the form trace:<value>, e.g. trace:FINEST. It returns normally
        // unless the send fails or the server reports FAILED.
        RequestParams parameters = new RequestParams(action, "monitor", null, getToken(), null, getHostName());
        ArrayList<String> specificParams = new ArrayList<String>();
        specificParams.add(TraceArg + ":" + traceArgStr);
        parameters.setSpecialParms(specificParams);

        InyoClient client = null;
        Request req = null;

        try {
            client = new InyoClient(new ConnectionParameters(getHostName(), getAdminHTTPPort(), locale.toString()));
            req = new Request(client, parameters);
            req.send();
        } catch (GeneralClientException gce) {
            if (!gce.getMainErrorCode().contains("D0058E")) {
                throw gce;
            }

            int securePort = CFG.System().getSecurePort();
            if (securePort == 0) {
                throw new GeneralClientException(new Message("G0330E.MISSING_PORT"), locale.toString());
            }
            client = new InyoClient(new ConnectionParameters(getHostName(), securePort, locale.toString(), false, false));
            req = new Request(client, parameters);
            req.send();
        }

        Response resp = new Response(client);
        resp.setResponseType(Response.Response_Type.Single);
        StatusStructure.StatusCode stats = resp.getStatusCode(req);
        client.close();
        // Any status other than FAILED counts as success; callers print their own confirmation.
        if (stats == StatusStructure.StatusCode.FAILED) {
            throw resp.getException();
        }
    }

    /**
     * This method is used to configure tracing or log level settings in ecmts_logging.properties.
     *
     * @param key   Property key value
     * @param value Property value
     */
    @SuppressWarnings("nls")
    protected void addLoggingPropertiesValue(String key, String value) {
        // Loads the whole properties file, changes one key and writes everything back.
        // Properties.store writes its own header and does not keep the original comments or
        // ordering. An IOException prints D0047E and calls exit(19), which in test mode just
        // returns.
        try {
            // Loading the existing properties
            Properties prop = new Properties();
            FileInputStream infile =
                    new FileInputStream(configPath + File.separator + AdministrationTool.loggingPropertiesFileName);
            prop.load(infile);
            infile.close();

            // Updating the property value
            prop.setProperty(key, value);

            // Store the same properties back to the file
            FileOutputStream outfile =
                    new FileOutputStream(configPath + File.separator + AdministrationTool.loggingPropertiesFileName);
            prop.store(outfile, null);
            outfile.close();

        } catch (IOException ie) {
            Message msg = new Message("D0047E.RUNTIME_EXCEPTION");
            msg.addArgument(ie.getMessage());
            adminLogger.log(Level.SEVERE, msg.getFormattedTextWithDisplayKey(locale));
            System.err.println(msg.getFormattedTextWithDisplayKey(locale));
            exit(19);
        }
    }

    /**
     * Entry point. It turns test mode off so every error path ends the process with its status
     * code. A first argument of test runs a fixed delete request instead of the given arguments.
     * The return value of processRequest is ignored, so only failures that go through exit change
     * the process status.
     */
    @SuppressWarnings("nls")
    public static void main (String[] args) {
        AdministrationTool adminTool = new AdministrationTool();
        adminTool.isTestMode = false;
        if (args.length > 0 && args[0].equals("test")) {
            String statusRequest = "delete -collectionName Default -configPath  C:\\Projects\\whitneyr3\\package\\config\\";
            // Splitting on whitespace with a limit of five keeps any remaining text in the last
            // element, the path.
            adminTool.processRequest(statusRequest.split("\\s+", 5));
        } else {
            adminTool.processRequest(args);
        }
    }

    /**
     * Requests a streamed server status report, appends client-side timings and writes the result
     * as UTF-8 to fileName, replacing any existing file. It uses the same plain-then-secure port
     * fallback as getPrintTrace. It returns false when the server reports FAILED or when the
     * request or the file write throws. The finally block closes the client on every path.
     */
    @SuppressWarnings("nls")
    public boolean getServerStatus(String fileName) {
        InyoClient client = null;
        boolean res = true;
        FileOutputStream fop = null;
        long startTime = System.currentTimeMillis(); //Start time of API
        try {
            RequestParams parameters = new RequestParams("serverStatus", "monitor", null, getToken(), null, getHostName());
            Request req = null;

            try {
                client = new InyoClient(new ConnectionParameters(getHostName(), getAdminHTTPPort(), locale.toString()));
                req = new Request(client, parameters);
                req.send();
            } catch (GeneralClientException gce) {
                if (!gce.getMainErrorCode().contains("D0058E")) {
                    throw gce;
                }
                int securePort = CFG.System().getSecurePort();
                if (securePort == 0) {
                    throw new GeneralClientException(new Message("G0330E.MISSING_PORT"), locale.toString());
                }
                client = new InyoClient(new ConnectionParameters(getHostName(), securePort, locale.toString(), false, false));
                req = new Request(client, parameters);
                req.send();
            }

            Response resp = new Response(client);
            // Stream type, unlike the single-status trace requests, because the report comes back
            // as a body of text.
            resp.setResponseType(Response.Response_Type.Stream);
            StatusStructure.StatusCode stats = resp.getStatusCode(req);

            if (stats == StatusStructure.StatusCode.FAILED) {
                GeneralClientException ee = resp.getException();
                System.err.println(ee.getLocalizedMessage());
                System.err.println(new Message("D0084W.COMPLETED_WITH_ERRORS").getFormattedText());
                return false;
            } else {
                // The status message is the report body that gets written to the file.
                String status = resp.getStatusMessage();
                File file = new File(fileName);
                fop = new FileOutputStream(file);
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
                long lastTime = System.currentTimeMillis();
                // Timings use the client clock: if the response is read 250 ms after the start,
                // the report ends with Total - 250ms. Lines use \r\n, except the one before
                // Client, which uses \n.
                status += "\nClient:\r\n" + "    Start time - " + dateFormat.format(startTime);
                status += "\r\n    End time   - " + dateFormat.format(lastTime);
                status += "\r\n    Total      - " + (lastTime - startTime) + "ms";
                status += "\r\n---------------------------------------";
                // Bytes are written before the success messages; flush and close follow the
                // messages.
                fop.write(status.getBytes("UTF-8"));
                System.out.println(new Message("D0084I.SUCCESSFULLY_COMPLETED").getFormattedText());
                System.out.println("The output was written to file: \"" + fileName + "\".");
                fop.flush();
                fop.close();
            }
        } catch (IOException e) {
            System.err.println(e.getLocalizedMessage());
            System.err.println(new Message("D0084W.COMPLETED_WITH_ERRORS").getFormattedText());
            res = false;
        } catch (GeneralClientException e) {
            System.err.println(e.getLocalizedMessage());
            System.err.println(new Message("D0084W.COMPLETED_WITH_ERRORS").getFormattedText());
            res = false;
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return res;
    }

    /**
     * Prefers a plain connection on the admin port. A port of 0, whether unset or unreadable,
     * switches to a secure connection on the secure port, and when that is 0 as well G0330E is
     * thrown. Each call builds a new connection and reads the token again.
     */
    private TextSearchServer getTextSearchServer() throws GeneralClientException {
        TextSearchServer connection = null;
        int port = getAdminHTTPPort();
        if (port != 0) {
            connection = new TextSearchServer(getHostName(), port, locale.toString(), getToken());
        } else {
            int securePort = CFG.System().getSecurePort();
            if (securePort == 0) {
                throw new GeneralClientException(new Message("G0330E.MISSING_PORT"), locale.toString());
            }
            connection = new SecureTextSearchServer(getHostName(), securePort, locale.toString(), getToken(), false, false);
        }

        return connection;
    }

    /**
     * Builds one table row padded to the widths computed in collectionStatus. A status with a
     * non-blank message shows - in the size, document and deleted columns. Otherwise the size is
     * rendered by InyoUtil.numberOfBytesToPrintableString and the counts as numbers, with locale
     * grouping for the deleted count. For example, the id Default in a 12-wide column is followed
     * by five blanks.
     */
    private String preparePrintableStatus(CollectionStatus status, int padIdLength, int indexSizeLength, int numberOfDocumentsLength, int numberOfDeletedDocumentsLength, boolean printMessage) {
        boolean errorInStatus = status.getMessage() != null && ! status.getMessage().trim().equalsIgnoreCase("");
        StringBuffer sb = new StringBuffer();
        sb.append(status.getId());
        int idLength = status.getId().length();
        if(idLength < padIdLength) {
            for(int i=0; i<padIdLength-idLength; i++) {
                sb.append(" ");
            }
        }
        String lengthString = errorInStatus ? "-" : InyoUtil.numberOfBytesToPrintableString(status.getSize());
        sb.append(lengthString);
        int lengthStringLen = lengthString.length();
        if(lengthStringLen < indexSizeLength) {
            for(int i=0; i<indexSizeLength - lengthStringLen; i++) {
                sb.append(" ");
            }
        }
        String numDocsString = errorInStatus ? "-" : String.valueOf(status.getNumberOfDocs());
        sb.append(numDocsString);
        int numDocsStringLen = numDocsString.length();
        if(numDocsStringLen < numberOfDocumentsLength) {
            for(int i=0; i<numberOfDocumentsLength - numDocsStringLen; i++) {
                sb.append(" ");
            }
        }
        String numDeletedDocsString = errorInStatus ? "-" : format(status.getNumberOfDeletedDocs(), false);
        sb.append(numDeletedDocsString);
        // The message cell and the padding before it are added only when the table has a message
        // column, so rows stay aligned with the header; rows without a message get -.
        if(printMessage) {
            int numDeletedDocsLen = numDeletedDocsString.length();
            if(numDeletedDocsLen < numberOfDeletedDocumentsLength) {
                for(int i=0; i<numberOfDeletedDocumentsLength - numDeletedDocsLen; i++) {
                    sb.append(" ");
                }
            }
            if (errorInStatus) {
                Message msg = new Message("D0116I.DETAILS_BELOW");
                sb.append(msg.getFormattedText(locale));
            } else {
                sb.append("-");
            }
        }

        return sb.toString();
    }

    /**
     * Without isBytes the number is only formatted for the locale. With isBytes, 5,242,880 passes
     * the first test (5,120 > 1024) but not the second (5 <= 1024), so it prints 5,120K in an
     * English locale. Values up to and including 1,048,576 print with B, and M or G appear only
     * above 1024 times the next smaller unit.
     */
    private String format(double number, boolean isBytes) {
        if (!isBytes) {
            return NumberFormat.getInstance().format(number);
        } else {
            // Represent the size in K, M or G as appropriate, using base 2 units.
            if ((number / 1024) > 1024) {
                if ((number / (1024 * 1024)) > 1024) {
                    if ((number / (1024 * 1024 * 1024)) > 1024) {
                        return NumberFormat.getInstance().format(number / (1024 * 1024 * 1024)) + "G";
                    } else {
                        return NumberFormat.getInstance().format(number / (1024 * 1024)) + "M";
                    }
                } else {
                    return NumberFormat.getInstance().format(number / 1024) + "K";
                }
            } else {
                return NumberFormat.getInstance().format(number) + "B";
            }
        }
    }
}
