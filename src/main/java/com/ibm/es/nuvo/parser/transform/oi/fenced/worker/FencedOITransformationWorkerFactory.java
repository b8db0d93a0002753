package com.ibm.es.nuvo.parser.transform.oi.fenced.worker;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.inyo.util.InyoException;
import com.ibm.es.nuvo.inyo.util.InyoTracer;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.util.FileUtils;
import com.ibm.es.nuvo.util.remoteprocess.RemoteProcessException;
import com.ibm.es.nuvo.util.remoteprocess.worker.Worker;
import com.ibm.es.nuvo.util.remoteprocess.worker.fenced.FencedWorkerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for creating the Worker object that manages the Stellent
 * exeucutable. 
 *
 */
public class FencedOITransformationWorkerFactory implements FencedWorkerFactory {
	
    private final static String COPYRIGHT = "Northwind Systems Confidential OCO Source Materials"
            + " \u00a9 Copyright Northwind Systems 2006, 2012.  "
            + " US Government Users Restricted Rights - Use, duplication or disclosure restricted "
            + "by GSA ADP Schedule Contract with Northwind Systems.";

    private static final Logger s_logger = Logger.getLogger(FencedOITransformationWorkerFactory.class.getName());

	//Builds the command to execute the Stellent executable
	private final ProcessBuilder builder;
	
	//The name of the Stellent executable.
	private static final String EXECUTABLE_UNIX = "textExtractor";
	private static final String EXECUTABLE_WINDOWS = "textExtractor.exe";
	
	//The name of the Stellent text configuration file.
	private static final String SEARCHEXPORT_CONFIG = "searchexport.cfg";
	
	//The name of the Stellent HTML configuration file.
	private static final String HTMLEXPORT_CONFIG = "htmlexport.cfg";
	
	//Prefix of the temp files written by the Stellent executable.
	private static final String TEMPFILE_PREFIX = "frp";
	
	//This is used as a place holder for the temporary folder location in the process builder.  
	//Each launched process gets its own temp folder to avoid collisions.
	private static final String TEMP_FOLDER_PLACE_HOLDER = "TEMP_FOLDER_PLACE_HOLDER";
	
	//The temporary folder for Stellent output files is located under the configured temp folder.
	public static final String TEMP_FOLDER_SUFFIX = "OIT_TEMP";

    private static final String className = FencedOITransformationWorkerFactory.class.getName();
    private static String s_className = FencedOITransformationWorkerFactory.class.getName();
    private final static Logger tracer = Logger.getLogger(s_className);

    /**
     * Verifies the Stellent installation and prepares the command and environment
     * used to launch the Stellent executable.
     * @throws RemoteProcessException if the executable or its configuration files are missing
     */
    public FencedOITransformationWorkerFactory() throws RemoteProcessException {

	InyoTracer.entering();
	String stellPath = CFG.System().getStellentPath();
		
	// Defaults to the Windows name and is then overwritten on both branches.
	String stellExe = EXECUTABLE_WINDOWS;
	if (InyoUtil.isWindows()) {
	    stellExe = EXECUTABLE_WINDOWS;
	} else {
	    stellExe = EXECUTABLE_UNIX;
	}
		
	File toolsDir = new File (stellPath);
	File toolsExe = new File (toolsDir, stellExe);
	    
	if (tracer.isLoggable(Level.FINE)) {
		Message msg = new Message("G0002I.TRACE_MESSAGE");
		msg.addArgument("StellentExecutable is : " + toolsExe);
		if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
	}

	//Verify that tools dir is found
	if (!toolsDir.exists() || !toolsExe.exists()) {
				
            Message m = new Message("P0001E.CANNOT_LOCATE_STELLENT");
	    m.addArgument(stellExe);
	    throw new RemoteProcessException(m);
	}
		
	File textConfig = new File (toolsDir, SEARCHEXPORT_CONFIG);
	File htmlConfig = new File (toolsDir, HTMLEXPORT_CONFIG);
		
	// A directory with the config file's name counts as missing.
	if (!textConfig.exists() || textConfig.isDirectory()) {
	    Message m = new Message("G0053E.SYSTEM_MISSING_FILE");
	    m.addArgument(textConfig.getPath());
	    throw new RemoteProcessException(m);	    		
	}
		
	if (!htmlConfig.exists() || htmlConfig.isDirectory()) {
	    Message m = new Message("G0053E.SYSTEM_MISSING_FILE");
	    m.addArgument(htmlConfig.getPath());
	    throw new RemoteProcessException(m);	    		
	}
		
	try {
	    String stellentExeFile = toolsExe.getCanonicalPath();
	    String textConfigFile = textConfig.getCanonicalPath();
	    String htmlConfigFile = htmlConfig.getCanonicalPath();

	    /*
	     * The command line args are
	     * 1. executable (full path)
	     * 2. temp folder - used for output text
	     * 3. temp file prefix - used for output text
	     * 4. full path of the text configuration file
	     * 5. full path of the HTML configuration file
	     */
	    this.builder = new ProcessBuilder (stellentExeFile, TEMP_FOLDER_PLACE_HOLDER, TEMPFILE_PREFIX, textConfigFile, htmlConfigFile);		
	} catch (IOException ioe) {
	    Message m = new Message("P0002E.CANNOT_START_STELLENT");
	    throw new RemoteProcessException(m, ioe);		
	}

	Map<String, String> environment = this.builder.environment();
		
	try {
	    if (!InyoUtil.isWindows()) {

		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");
				
		    msg.addArgument("The Transformation worker will be initialized for " + System.getProperty("os.name") + "...");
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
		}

		Long oitMemory = CFG.System().getTextExtractorMemoryLimit();
		// A negative or null limit leaves ECMTS_OIT_MEMORY unset.
		if (oitMemory != null && oitMemory >= 0) {
		    environment.put("ECMTS_OIT_MEMORY", oitMemory.toString()); //limit memory usage
		}

		String libpath = null;

		//Prepend the tools dir to LD_LIBRARY_PATH.
		libpath = System.getenv("LD_LIBRARY_PATH");
		// The tools dir goes first so its shared libraries win over same-named ones on the
		// inherited path; e.g. "/opt/oit:/usr/lib".
		libpath = libpath == null?  toolsDir.getCanonicalPath() : toolsDir.getCanonicalPath() + File.pathSeparator + libpath;
		environment.put("LD_LIBRARY_PATH", libpath);
				
		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");						
		    msg.addArgument("LD_LIBRARY_PATH is set as : " + libpath);
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
		}
				
		//Prepend the tools dir to LIBPATH.
		libpath = System.getenv("LIBPATH");
		libpath = libpath == null? toolsDir.getCanonicalPath() : toolsDir.getCanonicalPath() + File.pathSeparator + libpath;
		environment.put("LIBPATH", libpath);
				
		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");						
		    msg.addArgument("LIBPATH is set as : " + libpath);
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
		}
				
		//Prepend the tools dir to SHLIB_PATH.
		libpath = System.getenv("SHLIB_PATH");
		libpath = libpath == null? toolsDir.getCanonicalPath() : toolsDir.getCanonicalPath() + File.pathSeparator + libpath;
		environment.put("SHLIB_PATH", libpath);				
				
		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");						
		    msg.addArgument("SHLIB_PATH is set as : " + libpath);
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
		}				

		//Append the tools dir to PATH.
		String path = System.getenv("PATH");
		// Unlike the library paths, PATH gets the tools dir appended, so existing commands keep
		// precedence.
		path = path == null? toolsDir.getCanonicalPath() : path + File.pathSeparator + toolsDir.getCanonicalPath();
		environment.put("PATH", path);

		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");						
		    msg.addArgument("PATH is set as : " + path);
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
		}

				
	    } else {

		if (tracer.isLoggable(Level.FINE)) {
		    Message msg = new Message("G0002I.TRACE_MESSAGE");
		    msg.addArgument("The Transformation worker will be initialized for Windows...");
		    if (tracer.isLoggable(Level.FINEST))
			tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());										
		}
	    }
	} catch (IOException ioe) {
                Message m = new Message("P0002E.CANNOT_START_STELLENT");
	    throw new RemoteProcessException(m, ioe);
	}
		
	InyoTracer.exiting();
    }
	
    /**
     * @return an instance of the Worker object used to manage the Stellent executable.
     * @throws RemoteProcessException
     */
    @Override
    public synchronized Worker createWorker(Properties props, int procIndex) throws RemoteProcessException {

	InyoTracer.entering();
	Worker retVal = null;

	try {
	    /*
	     * Set the temp folder for each slot, so we don't get conflict.  
	     */
	    File tempDir = new File(ConfigurationManager.getTempDir() + File.separator + TEMP_FOLDER_SUFFIX + "_" + procIndex);
				
	    // An existing folder is emptied so a restarted slot never picks up leftovers from the
	    // previous process in that slot.
	    if (!tempDir.exists()) {
		tempDir.mkdir();
	    } else {
		FileUtils.cleanDirectory(tempDir);
	    }
			
	    // Slot 1 of the command is the temp folder placeholder; it is overwritten here on the
	    // shared builder, which is why createWorker is synchronized so each launch sees only its
	    // own folder.
	    this.builder.command().set(1, tempDir.getCanonicalPath());
	    String tempOITFolderStr = tempDir.getCanonicalPath() + File.separator + "OIT";
	    File tempOITFolder = new File (tempOITFolderStr);
	    if (!tempOITFolder.exists()) {
		tempOITFolder.mkdir();
	    } else {
		FileUtils.cleanDirectory(tempOITFolder);
	    }
			
	    //Point the temp variables of the process to the folder of this slot.
	    Map<String, String> environment = this.builder.environment();
	    environment.put("TMP", tempOITFolderStr);
	    environment.put("TMPDIR", tempOITFolderStr);
	    environment.put("TEMP", tempOITFolderStr);
	    environment.put("TEMPDIR", tempOITFolderStr);
			
	    if (tracer.isLoggable(Level.FINE)) {
		StringBuilder cmdBuilder = new StringBuilder();
		for (String arg : this.builder.command()) {
		    cmdBuilder.append(arg).append(' ');
		}
		Message msg = new Message("G0002I.TRACE_MESSAGE");
		msg.addArgument("Starting subprocess.. Command: " + cmdBuilder.toString().trim());
		if (tracer.isLoggable(Level.FINEST))
		    tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
	    }
			
	    // The process inherits the command and environment as they stand at this moment; later
	    // changes to the builder do not reach it.
	    Process process = this.builder.start();

	    if (tracer.isLoggable(Level.FINE)) {
		Message msg = new Message("G0002I.TRACE_MESSAGE");						
		msg.addArgument("Finished launching subprocess.");
		if (tracer.isLoggable(Level.FINEST))
		    tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
	    }

	    retVal = new FencedOITransformationWorker (process, props);
			
	    if (tracer.isLoggable(Level.FINE)) {
		Message msg = new Message("G0002I.TRACE_MESSAGE");						
		msg.addArgument("A worker has been initialized.");
		if (tracer.isLoggable(Level.FINEST))
		    tracer.logp(Level.FINEST, s_className, "FencedOITransformationWorker", msg.toString());
	    }							
	} catch (IOException ioe) {
	    InyoException e = null;
	    // A full disk is reported with its own exception so callers can tell it apart from other
	    // I/O failures.
	    if (InyoUtil.isOutOfDiskSpace(ioe)) {
		e = InyoUtil.createOutOfDiskSpaceException(ioe);
	    }
	    if (e != null) {
		throw new RemoteProcessException(e);
	    } else {
		throw new RemoteProcessException(ioe);
	    }
	}

	InyoTracer.exiting();
	return retVal;
    }
}
