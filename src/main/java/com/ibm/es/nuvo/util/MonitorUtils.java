package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.configuration.ConfigurationManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used for debugging reasons. It provides
 * functions to assist the problem determination procedure of
 * including information of the system at the moment of an error.
 * 
 */
public class MonitorUtils {
	
	/**
	 * Function used to trace the state of the system at the moment an
	 * exceptional state occurs
	 * @return trace information
	 */
	public static String getStackTrace() {
		// The captured stack includes getStackTrace itself and this method as top frames.
		StackTraceElement[] thisThreadStack = Thread.currentThread().getStackTrace();
		StringBuffer sb = new StringBuffer();
		serializeThreadStack(sb, Thread.currentThread().getName(), thisThreadStack);
		return sb.toString();
	}
	
	/**
	 * Method to trace the snapshot of the java thread stacks
	 * Updates the stringbuffer with the appropriate info and 
	 * returns the resulted string
	 * @return string with the snapshot of the java thread stacks
	 */
	public static String getThreadsDump() {
		// A snapshot: threads starting or ending afterwards are not reflected, and threads appear
		// in no particular order.
		Map<Thread, StackTraceElement[]> systemThreadsAndTrace = Thread.getAllStackTraces();
		
		StringBuffer sb = new StringBuffer();
		sb.append("All threads Java callstack (" + systemThreadsAndTrace.size() + " threads):\n");
		Set<Thread> threadskeys = systemThreadsAndTrace.keySet();
		Thread key;
		
		for (Iterator<Thread> it = threadskeys.iterator(); it.hasNext();) {
			key = it.next();
			StackTraceElement[] stackTrace = systemThreadsAndTrace.get(key);
			serializeThreadStack(sb,key.getName(), stackTrace);			
		}
		
		return sb.toString();
	}
	
    
    /**
     * This function provides the list of the files / directories 
     * in the temp directory with the respective file size (bytes)
     * 
     * @return the temp directory content and size (info in String)
     */
	public static String getTempDirContent() {
		String tmpDir = ConfigurationManager.getTempDir();
		File dir = new File(tmpDir);
		
		if (dir.exists() && dir.isDirectory()) {
			
			// Uses kk, so hours are 1 to 24, and SS prints milliseconds as given rather than
			// padded to three digits.
			DateFormat df = new SimpleDateFormat ("yyyy/MM/dd kk:mm:ss-SS");
			StringBuffer buff = new StringBuffer();
			int numOfFiles = 0, numOfDirs = 0;
			long directorySize = 0l;
			
			buff.append("\n" + df.format(new Date()) + " " + tmpDir + " content: \n\tType (file/dir), Name, Size (bytes)\n");
			
			// The returned list holds every file and subdirectory below dir, but not dir itself.
			List<File> allFiles = getAllFilesInDirectory(dir);
			long fileSize;
			for (File file : allFiles) {
				// Entries may vanish between listing and this check, so a deleted file is skipped
				// rather than counted.
				if (file.exists()) {
					if (file.isDirectory()) {
						numOfDirs++;
						buff.append("\tDirectory," + file.getAbsolutePath() + "\n");
						continue;
					} else {
						// -- get the file size (in bytes)
						fileSize = file.length();
						// -- append the file information to buffer
						buff.append("\tFile," + file.getAbsolutePath() + ", " + fileSize + "\n");
						
						numOfFiles++;
						// Only regular files contribute to the total; directory entries add
						// nothing.
						directorySize += fileSize;
					}
				}
			}
			
			buff.append(df.format(new Date()) + " " + tmpDir + " contains " +
					numOfDirs + " directories and " + numOfFiles + " files, " + 
					"which sums up to " + directorySize + " bytes.");
			
			return buff.toString();
		}
		
		// Null means the temp path is missing or is not a directory, not that it is empty.
		return null;
	}
	
	/**
	 * Method to get the total size of the temp folder in bytes
	 * @return - the folder size (bytes)
	 */
	public static long getTempDirSize() {
		String tmpDir = ConfigurationManager.getTempDir();
		File dir = new File(tmpDir);
		
		if (dir.exists() && dir.isDirectory()) {
			long totalSize = 0;
			List<File> allFiles = getAllFilesInDirectory(dir);
			long size;
			for (File file : allFiles) {				
				// A file removed after listing is skipped; any exception from length() counts the
				// file as 0 bytes.
				if (file.exists()) {
					try
					{
						size = file.length();
					} catch(Exception e) {
						size = 0;
						// -- if an exception is encountered, count the file as 0 bytes
					}
					
					totalSize += size;
				}
			}
			
			return totalSize;
		}
		
		// Zero is returned both for a missing temp directory and for an empty one.
		return 0;
	}

	/**
	 * Choose all files and folders and return them in a list
	 * @param initialDirecotry
	 * @return list with files and folders found in the directory
	 */
	private static List<File> getAllFilesInDirectory(File initialDirecotry) {
		// listFiles returns null when the directory cannot be read; such a directory is
		// treated as empty.
		File[] files = initialDirecotry.listFiles();
		if (files == null) {
			files = new File[0];
		}
		List<File> allDirs = new ArrayList<File>();
		List<File> allFiles = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			// -- skip entries that were listed but no longer exist
			if (files[i].exists()) {
				if (files[i].isDirectory()) {
					allDirs.add(files[i]);
				} else {
					allFiles.add(files[i]);
				}
			}
		}
		
		File currDir;
		// Each subdirectory is added to the result before its own contents, followed by a
		// recursive descent.
		while (!allDirs.isEmpty()) {
			currDir = allDirs.get(0);
			allDirs.remove(0);
			allFiles.add(currDir);
			allFiles.addAll(getAllFilesInDirectory(currDir));
		}
		
		return allFiles;
	}
	
	/**
	 * Method used to serialize the StackTraceElement[] object
	 * and add it in the declared StringBuffer
	 * @param sb - the stringbuffer to append the data
	 * @param threadName - the name of the thread under inspection
	 * @param stackTrace - the stack trace of the thread under inspection
	 * @return - the updated stringbuffer
	 */
	private static StringBuffer serializeThreadStack(StringBuffer sb, String threadName, StackTraceElement[] stackTrace) {
		StackTraceElement element;
		String message;
		
		// All callers here pass a non-null buffer; a new one is only useful through the return
		// value.
		if (sb == null) {
			sb = new StringBuffer();
		}
		
		sb.append("Thread \"" + threadName + "\" Java callstack:\n");
		for (int i = 0; i < stackTrace.length; i++) {
			element = stackTrace[i];
			message = "        " + element.getClassName() + "." + 
					element.getMethodName() + "(" +
					element.getFileName() + ":" +
					element.getLineNumber() + ")\n";
			sb.append(message);	
		}
			 
		return sb;
	}
}
