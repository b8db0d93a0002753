/*
 * Starts the server in a fixed order of six steps: parse arguments, check and lock the
 * configuration folder, then bring up logging and configuration, encryption key, indexing and
 * search, document services, constructors and the custom service. After each step, nextStep
 * reports progress through status, which prints only with -status. The lock fields are shared by
 * start, lock, unlock and the callback handed to GlobalSystem. Failures before the lock return
 * codes 2 or 3, and any Throwable after it is reported, releases the lock and returns 1.
 */
package com.ibm.es.nuvo;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.constructor.ConstructorsList;
import com.ibm.ecmts.constructor.ConstructorsRepository;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.ReleaseInfo;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.common.CustomServiceManager;
import com.ibm.es.nuvo.inyo.util.InyoConstants;
import com.ibm.es.nuvo.logging.LogManagerLoader;
import com.ibm.es.nuvo.parser.binary.BinaryRecognizer;
import com.ibm.es.nuvo.parser.transform.TransformationService;
import com.ibm.es.nuvo.search.QueryMonitor;
import com.ibm.es.nuvo.util.BuildProperties;
import com.ibm.es.nuvo.util.Encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the search server: <code>Startup &lt;configDir&gt; [-status] [-locale=&lt;xx&gt;]
 * [-monitorQueues]</code>, normally run by the Launcher in a JVM of its own.
 * <p>
 * With -status it prints "StatusNumSteps_&lt;n&gt;" and then "Status_&lt;k&gt; &lt;text&gt;" as
 * each step is done; "Status_&lt;n&gt;" means the server is up. Errors go to standard error and
 * end the process with a non-zero code. The server holds an exclusive lock on
 * &lt;configDir&gt;/configuration.xml.lock while it runs, so that a second server (and the
 * tools that change the configuration) find it running.
 */
public class Startup
{
    private static final String s_className = Startup.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);

    static final String LOCK_FILE_NAME = "configuration.xml.lock";
    private static final String LOCALE_ARG = "-locale=";
    private static final String SIGNATURES = "/com/ibm/es/nuvo/parser/binary/signatures.xml";
    private static final String CONSTRUCTORS_FILE = "constructors.xml";
    private static final String CONSTRUCTORS_SCHEMA = "constructors.xsd";

    /**
     * Six entries, so -status prints "StatusNumSteps_6" and ends with "Status_6 Listening for
     * requests"; nextStep must be called no more often than there are entries.
     */
    private static final String[] STEPS = {
        "Configuration loaded",
        "Configuration validated",
        "Indexing and search services started",
        "Document services started",
        "Constructors started",
        "Listening for requests"
    };

    private String configDir = null;
    private boolean printStatus = false;
    private boolean monitorQueues = false;
    private Locale locale = Locale.getDefault();
    /**
     * Stays open while the server runs, because closing the file's channel would drop the lock it
     * holds.
     */
    private RandomAccessFile lockFile = null;
    private FileLock lock = null;
    private int step = 0;

    public static void main(String[] args)
    {
        Startup startup = new Startup();
        int returnCode = startup.start(args);
        // On success main returns without calling System.exit, so it does not end the process
        // itself.
        if (returnCode != 0)
        {
            System.exit(returnCode);
        }
    }

    /**
     * @return 0 when the server is up, else the exit code
     */
    int start(String[] args)
    {
        // Codes: 2 for bad arguments, 3 for a missing or already locked folder, 1 when a step
        // fails, 0 when all six steps are done.
        if (!parseArguments(args))
        {
            System.err.println("Usage: Startup <configDir> [-status] [-locale=<language>] [-monitorQueues]");
            return 2;
        }
        if (!new File(configDir).isDirectory())
        {
            System.err.println(new Message("G0040E.CONFIG_DIRECTORY_DOES_NOT_EXIST", configDir).getFormattedTextWithDisplayKey(locale));
            return 3;
        }
        // Locking comes after the folder check but before any service starts, so two servers never
        // load the same configuration.
        if (!lock())
        {
            System.err.println(new Message("G0120E.CONFIG_DIR_ALREADY_USED_BY_RUNNING_SERVER", configDir).getFormattedTextWithDisplayKey(locale));
            return 3;
        }
        try
        {
            // Printed before any step so that a reader knows how many Status lines to expect.
            status("StatusNumSteps_" + STEPS.length);

            // Logging is loaded first so that every later step, and the failure path, can log.
            LogManagerLoader.getInstance().load(configDir, false);
            CFG.init(new File(configDir), CFG.RuntimeMode.SERVER);
            CFG.setLocale(locale.getLanguage());
            ConfigurationManager.init();
            nextStep();

            ConfigurationManager.validate(true);
            ReleaseInfo.initialize(null);
            Properties buildProperties = BuildProperties.loadProperties();
            s_logger.info("Build " + buildProperties.getProperty(BuildProperties.BP_BUILD_VERSION));
            File keyFile = new File(ConfigurationManager.getKeyPath());
            // Without key.txt the server still starts, but no default key is loaded for
            // Encryption, only a warning is logged.
            if (keyFile.isFile())
            {
                Encryption.loadDefaultKey(keyFile.getPath());
            }
            else
            {
                s_logger.warning(new Message("D0062E.NO_TOKEN_FOUND").getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE));
            }
            nextStep();

            // The callback lets the running system release the configuration lock on its own.
            GlobalSystem.getSingleInstance().start(monitorQueues, new Runnable()
            {
                public void run()
                {
                    unlock();
                }
            });
            nextStep();

            TransformationService.initialize(new Properties());
            InputStream signatures = Startup.class.getResourceAsStream(SIGNATURES);
            try
            {
                BinaryRecognizer.init(signatures);
            }
            finally
            {
                signatures.close();
            }
            nextStep();

            // A constructor that is not ready does not stop start-up; the flag is passed on to the
            // custom service instead.
            boolean constructorsFailed = startConstructors();
            QueryMonitor.startMonitor();
            nextStep();

            CustomServiceManager.getInstance().startService(locale, constructorsFailed);
            nextStep();
            return 0;
        }
        catch (Throwable t)
        {
            s_logger.log(Level.SEVERE, "The server could not start", t);
            System.err.println(new Message("G0121E.SYSTEM_START_FAILED").getFormattedTextWithDisplayKey(locale));
            System.err.println(ExtendedException.getFormattedText(t, false, locale));
            // Releases the lock so that a later start, or a configuration tool, no longer finds
            // the folder in use.
            unlock();
            return 1;
        }
    }

    private boolean parseArguments(String[] args)
    {
        if (args.length == 0)
        {
            return false;
        }
        // Made absolute so that the lock file and constructors.xml paths do not depend on the
        // working directory.
        configDir = new File(args[0]).getAbsolutePath();
        for (int i = 1; i < args.length; i++)
        {
            if (StartupArgument.STATUS.matches(args[i]))
            {
                printStatus = true;
            }
            else if (StartupArgument.MONITOR_QUEUES.matches(args[i]))
            {
                monitorQueues = true;
            }
            else if (args[i].startsWith(LOCALE_ARG))
            {
                // Everything after "-locale=" becomes the language, e.g. "-locale=de" gives
                // Locale("de"); a repeated -locale overrides the earlier one, and unlike -status
                // it is matched case-sensitively.
                locale = new Locale(args[i].substring(LOCALE_ARG.length()));
            }
            else
            {
                // Any unknown argument makes the whole command line invalid, which start answers
                // with the usage text and code 2.
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the lock of the configuration folder.
     *
     * @return false if another process holds it
     */
    private boolean lock()
    {
        try
        {
            lockFile = new RandomAccessFile(new File(configDir, LOCK_FILE_NAME), "rw");
            // tryLock returns null when another process holds the lock, and any exception here is
            // also treated as the folder being in use.
            lock = lockFile.getChannel().tryLock();
        }
        catch (Exception e)
        {
            lock = null;
        }
        return lock != null;
    }

    /**
     * Synchronized because both the GlobalSystem callback and the failure path in start call it,
     * and nulling the fields makes a second call do nothing.
     */
    private synchronized void unlock()
    {
        try
        {
            if (lock != null)
            {
                lock.release();
            }
            if (lockFile != null)
            {
                lockFile.close();
            }
        }
        catch (Exception e)
        {
            s_logger.warning("Cannot release the configuration lock: " + e);
        }
        // Cleared even when release or close failed, so the failure is only logged once.
        lock = null;
        lockFile = null;
    }

    /**
     * Loads the constructor plug-ins: constructors.xml of the configuration folder and the
     * plug-in configurations of the plug-ins folder (checked against constructors.xsd of the
     * install's resource folder), then initializes them.
     *
     * @return true if a constructor could not be initialized
     */
    private boolean startConstructors() throws Exception
    {
        // Reads CFG, so it needs CFG.init from the first step to have run.
        String plugins = CFG.System().getPluginsPath();
        String rootConfiguration = configDir + File.separator + CONSTRUCTORS_FILE;
        ConstructorsRepository.setRootCtorConfiguration(rootConfiguration);
        ConstructorsRepository.setXsdSchema(ConfigurationManager.getResourcePath() + File.separator + CONSTRUCTORS_SCHEMA);
        ConstructorsRepository.setPlugins(plugins);
        // constructors.xml of the configuration folder must exist; a missing file fails start-up
        // with code 1.
        InputStream root = new FileInputStream(rootConfiguration);
        try
        {
            ConstructorsRepository.loadConfiguration(root, plugins);
        }
        finally
        {
            root.close();
        }
        if (plugins != null)
        {
            ConstructorsRepository.loadConfiguration(plugins, ConfigurationManager.getResourcePath() + File.separator + CONSTRUCTORS_SCHEMA);
        }
        ConstructorsRepository.cleanupConstructorConfigurations();
        ConstructorsRepository.init();
        boolean failed = false;
        for (ConstructorsList.ConstructorConfig constructor : ConstructorsRepository.getConstructorsConfiguratioList().getConstructorsConfigurations())
        {
            // ORs over every configured constructor: with three constructors and one not IS_READY
            // the result is true, and with none it stays false.
            failed |= ConstructorsRepository.getConstructorStatus(constructor.getName()) != ConstructorsRepository.ConstructorStatus.IS_READY;
        }
        return failed;
    }

    private void nextStep()
    {
        step++;
        status("Status_" + step + " " + STEPS[step - 1]);
    }

    private void status(String line)
    {
        if (printStatus)
        {
            System.out.println(line);
            // Flushed so that a process reading standard output sees each step as soon as it is
            // done.
            System.out.flush();
        }
    }
}
