package com.ibm.es.nuvo.launcher;

import com.ibm.es.nuvo.StartupArgument;
import com.ibm.es.nuvo.common.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Launcher {
	private static final String copyright = "IBM Confidential "
			+ "OCO Source Materials "
			+ "\u00a9 Copyright IBM Corp. 2006, 2012.  "
			+ " US Government Users Restricted Rights - "
			+ "Use, duplication or disclosure restricted "
			+ "by GSA ADP Schedule Contract with IBM Corp.";

	private static final String STARTUP_CLASS = "com.ibm.es.nuvo.Startup";

	private static final String MONITOR_QUEUES_FLAG = "-monitorQueues";
	private static final String CONTAINER_START_FLAG = "-container";

	private static final String STARTUP_ARGS_FILE_NAME = "startupArgs.txt";

	private static final String WHITNEYHOME_ARG = "-whitneyhome";
	private static final String STATUS_ARG = "-status";
	private static final String LOCALE_ARG = "-locale";

	private static final int RETURN_CODE_SUCCESS = 0;
	private static final int RETURN_CODE_RUNNING = 0;
	private static final int RETURN_CODE_FAILURE = 1;

	// private State attributes
	private String _configFile = null;
	private String _javaPath = null;
	private String _classPath = null;

	private List<String> javaArgs = new ArrayList<String>();
	private List<String> whitneyArgs = new ArrayList<String>();
	private List<String> commandList = new ArrayList<String>();

	private String libJars = "";

	private boolean monitorQueues = false; // False is default
	private boolean containerStart = false; // False is default
	private boolean statusRequested = false; // False is the default

	private String whitneyHome = null;

    private Locale locale = Locale.getDefault();

	public static void main(String[] args) {
		//set return code to fail by default
		int retCode = RETURN_CODE_FAILURE;

		Launcher launcher = new Launcher();

		launcher.logMessage("Launcher starting");

		//parse the arguments if fails, quit
		if (launcher.parseArguments(args) == false) {
			launcher.logMessage("Launcher exiting due to command line parse error");			
			System.exit(retCode);
		}

		try {
			//if container start specified, then create the args file
			if (launcher.containerStart) {				
				retCode = launcher.saveLaunchCommand();
			} else {
				//launch the startup process
				retCode = launcher.launchStartup();		
			}
		} catch (RuntimeException e) {
			try {
				launcher.logMessage(e.getMessage());
			} catch (RuntimeException re) {
				re.printStackTrace();
			}

		}
		launcher.logMessage("Launcher exiting with code " + retCode);
		System.exit(retCode);
	}

	/**
	 * parseArguments
	 * 
	 * Parses the command line arguments
	 * 
	 * @param args
	 * @return boolean
	 * 
	 * Returns true if successful
	 * 
	 */
	private boolean parseArguments(String[] args) {

		//return error if no arguments
		if (args.length == 0) {
			return false;
		}

		// Index 0 is always the configuration path, so option scanning starts at 1. An empty
		// argument array fails before args[0] is read.
		int argIndex = 1;
		_configFile = new File(args[0]).getAbsolutePath();

		//get the list of valid arguments
		StartupArgument[] validArgs = StartupArgument.getArguments();
		//for all passed in arguments
		for (int i = argIndex; i < args.length; i++) {
			boolean whitneyArg = false;
			//check to see if they are any specific ones
			for (int j = 0; j < validArgs.length; j++) {
				// Names from StartupArgument match regardless of case and go to the Startup
				// process unchanged. The launcher's own flags below match case-sensitively.
				if (validArgs[j].getName().toLowerCase().equals(
						args[i].toLowerCase())) {
					whitneyArgs.add(args[i]);
					whitneyArg = true;
					break;
				}
			}

			if (!whitneyArg) {
				if (args[i].equals(MONITOR_QUEUES_FLAG)) {                      	
					monitorQueues = true;
				} else if (args[i].equals(CONTAINER_START_FLAG)) {
					containerStart = true;
				} else if (args[i].equals(STATUS_ARG)) {	
					statusRequested = true;
				} else if (args[i].startsWith(WHITNEYHOME_ARG)) {	
					//ignore
				} else if ((i > 1) && args[i - 1].startsWith(WHITNEYHOME_ARG)) {                    	
					whitneyHome = args[i];                    	
				} else if (args[i].startsWith(LOCALE_ARG)) {					
					//ignore
				} else if ((i > 1) && args[i - 1].startsWith(LOCALE_ARG)) {					
					locale = new Locale(args[i]);					
				} else {
					String loggingPropertiesKey = "-Djava.util.logging.config.file=";
					if (args[i].startsWith(loggingPropertiesKey)) {
						javaArgs.add(args[i]);				
					} else if(args[i].startsWith("-")) {
						javaArgs.add(args[i]);	
					}
					else {
						whitneyArgs.add(args[i]);
					}
				}
			}

		}
		return true;
	}

	/**
	 * launchStartup
	 * 
	 * Launches the Startup process
	 * 
	 * @return int
	 * 
	 * Returns 0 if successful, 1 if failed
	 * 
	 */
	private int launchStartup() {
		// RETURN_CODE_RUNNING and RETURN_CODE_SUCCESS are both 0, so a server already running is
		// reported with the success code, and the launch branch runs only when isRunning is false.
		int returnCode = 1;
		
		if (isRunning()) {
			returnCode = RETURN_CODE_RUNNING;
		}
		if(returnCode!=RETURN_CODE_RUNNING){
			prepareArgument();
			try {
				Process whitneyProcess = createJavaProcess();
				if(whitneyProcess!=null) {
					returnCode = waitForMessages(whitneyProcess);
				}
				else {
					Message message = 
							new Message("G0122E.SYSTEM_START_FAILED_COMMAND", getCommands());
					logMessage(message.getFormattedTextWithDisplayKey());
					returnCode = 1;
				}
			} catch (Exception e) {
				// The stack trace is caught and logged, and returnCode stays 1, so the process
				// exits with failure.
				Writer stackTrace = new StringWriter(); 
				PrintWriter printWriter = new PrintWriter(stackTrace);
				e.printStackTrace(printWriter);
				logMessage(stackTrace.toString());
			}
			
			

		} else{
			Message message = 
					new Message("G0120E.CONFIG_DIR_ALREADY_USED_BY_RUNNING_SERVER",
							_configFile);
			logMessage(message.getFormattedTextWithDisplayKey(locale));
		}
		return returnCode;
	}

	/**
	 * saveLaunchCommand
	 * 
	 * Saves the Startup launch command to a file for future use
	 * 
	 * @return int
	 * 
	 * Returns 0 if successful, 1 if failed
	 * 
	 */
	private int saveLaunchCommand() {
		int returnCode = 1;
		// A running server makes the container path return 1. The direct launch path returns 0 in
		// the same case.
		if (isRunning()) {
			return returnCode;
		}		
		// prepareArgument runs before the whitneyHome check so commandList is complete for the
		// file. Quotes added on Windows are carried into the file as they are.
		returnCode = 0;
		prepareArgument();

		if ((whitneyHome == null) || (whitneyHome.length() == 0)) {
			logMessage("WHITNEY_HOME environment variable is either not defined or invalid.");
			return 1;
		}

		try {
			File path = new File(whitneyHome);
			String tmpPath = path.getCanonicalPath().toString();

			//Remove any quotes from the path
			tmpPath = tmpPath.replace("\"","");
			
			//If it doesn't end with bin automatically add it
			if(!tmpPath.endsWith("bin")) {
				whitneyHome = tmpPath + File.separator + "bin";
			}

		} catch (Exception e) {
			logMessage(e.getMessage());
			return 1;
		}

		String filePath = whitneyHome + File.separator
				+ STARTUP_ARGS_FILE_NAME;

		Writer writer = null;

		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(filePath), "utf-8"));

			// The file holds one line, starting with a space, with a space after every token.
			StringBuilder sb = new StringBuilder(" ");

			//Don't write index 0, the java executable
			for (int i = 1; i < commandList.size(); i++) {
				String cmd = commandList.get(i);
				if (cmd != null) {
					//the startupArgs.txt always are just for Startup
					if (cmd.contains("com.ibm.es.nuvo.launcher.Launcher"))
						cmd = "com.ibm.es.nuvo.Startup";

					sb.append(cmd + " ");
				}
			}

			writer.write(sb.toString());

		} catch (Exception e) {
			logMessage(e.getMessage());
			returnCode = 1;
		} finally {
			try {
				// If the stream failed to open, writer is still null and close throws. The empty
				// catch swallows it, so returnCode keeps the value set in the catch above.
				writer.close();
			} catch (Exception ex) {
			}
		}
		return returnCode;
	}

	/**
	 * waitForMessages
	 * 
	 * Monitors the STDOUT of the process, and loops until startup is complete
	 * 
	 * @param whitneyProcess
	 * 
	 * @return int
	 * 
	 * Returns 0 if successful, 1 if failed
	 * 
	 */
	private int waitForMessages(Process whitneyProcess) {
		int returnCode = RETURN_CODE_FAILURE;

		Integer totalSteps = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(whitneyProcess.getInputStream(), "UTF-8"));

			final List<String> errLines = new ArrayList<String>();
			final BufferedReader errReader = new BufferedReader(new InputStreamReader(whitneyProcess
					.getErrorStream(), "UTF-8"));
			Thread errThread = new Thread() {
				public void run() {
					try {
						String errLine;
						while ((errLine = errReader.readLine()) != null) {
							synchronized (errLines) {
								errLines.add(errLine);
							}
						}
					} catch (IOException e) {
					}
				}
			};
			errThread.setDaemon(true);
			errThread.start();

			String line = null;

			do {
				line = br.readLine();
				if (line != null) {
					// The child writes "StatusNumSteps_<n>" and then "Status_<k>" lines. "Status_5
					// done" parses 5 from index 7 up to the first space.
					if (line.startsWith("StatusNumSteps_")) {
						totalSteps = new Integer(line
								.substring(15).trim());

					} else if (line.startsWith("Status_")) {
						int substringEnd = line.indexOf(" ");
						if (substringEnd == -1) {
							substringEnd = line.length();
						}
						Integer step = new Integer(line
								.substring(7, substringEnd)
								.trim());
						// If a Status_ line comes before the step count, totalSteps is null and
						// compareTo throws. The outer catch then logs it and returns failure.
						if (step.compareTo(totalSteps) == 0) {
							returnCode = RETURN_CODE_SUCCESS;
							// Wait 1 second for a final line if none is ready yet
							if(!br.ready()) {
								Thread.sleep(1 * 1000);
							}
							if (br.ready()) {
								logMessage(br.readLine());
							}
						}
					} else {
						logMessage(line);
					}
				}
			} while ((line != null) && (returnCode != RETURN_CODE_SUCCESS));

			// STDERR is drained alongside STDOUT and logged only on failure, after STDOUT has
			// closed or failed. It blocks until the child closes its error stream.
			if (returnCode != RETURN_CODE_SUCCESS) {
				logMessage("Server startup was unsuccessful, STDERR output follows");
				errThread.join();
				synchronized (errLines) {
					for (String errLine : errLines) {
						logMessage(errLine);
					}
				}
			}
		} catch (Throwable t) {      	
			logMessage("Launcher exception in waitForMessages:" + t);
			t.printStackTrace();
		}

		return returnCode;
	}

	/*
	 * prepareArgument
	 * 
	 * Populates the data structures that will be used to launch the startup
	 * process
	 */
	private void prepareArgument() {

		String systemCP = System.getProperty("java.class.path");

		// Jars are collected from the lib directory next to the configuration path, plus
		// resource/bundles. These are used only when java.class.path is empty.
		File libDir = new File(new File(_configFile).getParentFile()
				.getAbsolutePath()
				+ File.separator + "lib");
		findJarFiles(libDir);
		libJars += new File(_configFile).getParentFile().getAbsolutePath()
				+ File.separator + "resource" + File.separator + "bundles"
				+ File.pathSeparator;

		String os = System.getProperty("os.name").toUpperCase();
		if (os.contains("WINDOW")) {
			_javaPath = "\"" + System.getProperty("java.home")
					+ "/bin/java.exe\"";
			if ((systemCP != null) && !systemCP.equals("")) {
				_classPath = "\"" + systemCP + "\"";
			} else {
				_classPath = "\"" + libJars + "\"";
			}
			// On Windows the configuration path is wrapped in quotes only after lib and resource
			// paths have been derived from it, so those paths stay unquoted.
			_configFile = "\"" + _configFile + "\"";

		} else {
			//If LD_ASSUME_KERNEL is set and not empty
			if( (System.getenv("LD_ASSUME_KERNEL")!=null) && (System.getenv("LD_ASSUME_KERNEL").length()!=0))
			{
				Message message = new Message("G0128E.LD_ASSUME_KERNEL");
				System.out.println(message.getFormattedText(locale));    			
			}
			_javaPath = System.getProperty("java.home") + "/bin/java";
			if ((systemCP != null) && !systemCP.equals("")) {
				_classPath = systemCP;
			} else {
				_classPath = libJars;
			}
		}
		// Default encoding to UTF-8
		javaArgs.add("-Dfile.encoding=UTF-8");
		javaArgs.add("-Dconsole.encoding=UTF-8");
		// Populate the command structure
		addCommand(_javaPath);
		addCommand("-cp");
		addCommand(_classPath);
		// Java options
		for (int i = 0; i < javaArgs.size(); i++) {
			addCommand(javaArgs.get(i));
		}
		addCommand(STARTUP_CLASS);
		addCommand(_configFile);
		//whitney specific args: options of the Startup process, so they follow its configuration path
		for (int i = 0; i < whitneyArgs.size(); i++) {
			addCommand(whitneyArgs.get(i));
		}
		// Arguments are case sensitive
		if(statusRequested | !containerStart)
		{	
			addCommand(STATUS_ARG);
		}
		addCommand(LOCALE_ARG + "=" + locale.getLanguage());
		if (monitorQueues) {
			addCommand(MONITOR_QUEUES_FLAG);
		}
	}

	private void addCommand(String command) {
		// Empty strings are dropped, so an empty class path leaves "-cp" followed directly by the
		// next token.
		if (!(command.equals(""))) {
			commandList.add(command);
		}
	}

	private String getCommands() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < commandList.size(); i++) {
			stringBuilder.append(commandList.get(i) + "\t");
		}
		return stringBuilder.toString();
	}

	private Process createJavaProcess() throws IOException {
		return new ProcessBuilder(commandList).start();
	}

	
	private void findJarFiles(File libDir) {

		if (libDir.isDirectory()) {
			String[] children = libDir.list();
			// list() returns null for unreadable directories, which throws here. Only the file
			// branch catches errors.
			for (int i = 0; i < children.length; i++) {
				findJarFiles(new File(libDir, children[i]));
			}
		} else {
			try {
				String path = libDir.getCanonicalPath();
				if (path.endsWith(".jar")) {
					libJars += path + File.pathSeparator;
				}
			} catch(Exception ex) {				
			}
		}
	}

	public void logMessage(String message) {
		// Logs to STDOUT
		System.out.println(message);
	}

	//Returns true if running.
	//Return false if not running
	public boolean isRunning()
	{
		return isRunning(_configFile);
	}

	//Returns true if running.
	//Return false if not running
	public static boolean isRunning(String configFileStr) {				
		FileLock lock = null;
		FileChannel channel = null;
		RandomAccessFile configFile = null;

		boolean returnCode = true;

		// The lock file is looked up under configFileStr treated as a directory, with
		// configuration.xml.lock inside it.
		File configLock = new File(configFileStr + File.separator
				+ "configuration.xml" + ".lock");

		//If no lock, not running
		if (!configLock.exists()) {			
			return false;
		}

		try {
			configFile = new RandomAccessFile(configLock, "rw");
			channel = configFile.getChannel();
			// tryLock returns null when another process holds the lock. Getting the lock means no
			// server holds it, so it is released at once.
			lock = channel.tryLock();

			//Obtained lock, not running
			if (lock != null) {
				returnCode = false;
				lock.release();
			}
			//Can't get lock, running
			else {
				returnCode = true;
			}
		} catch (FileNotFoundException fnf) {
			//Couldn't find lock file, not running
			returnCode = false;      	
		}
		catch (Exception e) {    
			// Any other error counts as running, so an unreadable lock file blocks a new start.
			returnCode = true;
		} finally {

			try {
				if (channel != null)
					channel.close();
				if (configFile != null)
					configFile.close();
			} catch (Exception e) {
			}
		}

		return returnCode;
	}	
}
