/*
 * Keeps debug copies of documents sent for indexing, plus a running info log, in a trace folder
 * under the configured log folder or, failing that, the working directory. getSingleInstance
 * lazily creates one instance and on every call compares the preloaded indexingTrace setting with
 * the mode last applied, calling switchMode to open or close the info log. Opening a log first
 * makes sure the folder and counters exist, then shifts older generalInfoN.log files up one slot
 * so the newest is always generalInfo0.log. printFileInfo and printFileContent share one lock, and
 * once the valid flag is cleared they and switchMode do nothing.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.ExtendedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class created to dump documents and information being indexed to improve the debug capabilities.
 */
public class IndexingPrinterDebug{
	
	private final static String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";
	private static final String sourceClass = IndexingPrinterDebug.class.getName();
	private static final Logger s_logger = Logger.getLogger( sourceClass );
	
	private static final String FOLDER_NAME = "IndexingTrace";
	private static final String GENERAL_INFO_FILE_NAME = "generalInfo";
	private static final String GENERAL_FILE_EXTENSION = ".log";
	private static final String FILE_CONTENT_EXTENSION = ".bin";

	// Member fields.
	public static IndexingPrinterDebug singleInstance = null;
	/**
	 * Guards the info stream, mode switches and content dumps; getNextDocID locks on the instance
	 * instead.
	 */
	private Object lock = new Object();
	private String indexingTraceFolderName = null;
	/**
	 * Count of generalInfo logs in the folder, which sets how many slots adjustOldTraceNames
	 * shifts.
	 */
	private AtomicInteger currNumOfTraces = null;
	/**
	 * Number used for the next .bin file name, seeded from what is already in the folder.
	 */
	private AtomicLong m_NextDocID = null;
	private PrintStream generalInfoStream = null;	
	/**
	 * Cleared when the folder cannot be located, created or read; nothing sets it back to true, so
	 * dumping stays off for this instance.
	 */
	private AtomicBoolean valid = new AtomicBoolean(true);
	
	/**
	 * Mode last applied, compared against the configuration by getSingleInstance.
	 */
	public Boolean currIndexingTraceVal = null;
	
	public IndexingPrinterDebug(){
		
		File traceDir = null;
		
		// Determine the trace folder name...
		try {
			
			String logFolder = CFG.System().getLogFolder();

			if (logFolder != null) {
				traceDir = new File(logFolder + File.separator + FOLDER_NAME);
			} else {
				traceDir = new File(new File(".").getCanonicalPath() + File.separator + FOLDER_NAME);
			}
			
		} catch (Exception e) {
			
			// If we end up here, something went wrong with retreiving the log folder...
			try {
				traceDir = new File(new File(".").getCanonicalPath() + File.separator + FOLDER_NAME);
			} catch (IOException ioe) {
				traceDir = null;
				s_logger.log(Level.SEVERE, "Could not initiate folder to contain " + FOLDER_NAME + ". Note that files sent to index will not be dumped.\n" + e.getMessage());
				valid.set(false);
				return;
			}
		}
		
		if (traceDir != null) {
			
			indexingTraceFolderName = traceDir.getAbsolutePath();
			
			// Start the dumping capability only if needed.
			currIndexingTraceVal = CFG.Preloaded.System.indexingTrace;
			// Only a true setting creates the folder and opens a log here; otherwise that waits
			// for switchMode.
			if (currIndexingTraceVal != null && currIndexingTraceVal) {
				try {
					ensureFolderExist();
					openNewTraceStream();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	public static IndexingPrinterDebug getSingleInstance(){
		
		if (singleInstance == null) {
			singleInstance = new IndexingPrinterDebug();
		}
				
		Boolean indexingTrace = CFG.Preloaded.System.indexingTrace;
		
		// When the setting differs from the applied mode, the info log is opened or closed before
		// the instance is returned.
		if (indexingTrace != singleInstance.currIndexingTraceVal) {
			singleInstance.switchMode(indexingTrace);
		}
		
		return singleInstance;
	}
	
	public void switchMode(Boolean currValue) {
		
		if (!valid.get() || currIndexingTraceVal == currValue) {
			return;
		}
		
		// Turning the mode off only closes the info log; the folder, counters and dumped files
		// stay.
		synchronized(lock) {
			try {
				if( currValue != null && currValue) {
					ensureFolderExist();
					openNewTraceStream();
				} else {
					if (generalInfoStream != null) {
						generalInfoStream.flush();
						generalInfoStream.close();
						generalInfoStream = null;
					}
				}
			} catch (Exception e) {
				s_logger.severe("Could not switch mode (from-" + currIndexingTraceVal + " to-" +currValue +").\n"+  e.getMessage());
			} finally {
				// Recorded even when opening failed, so the same setting is not retried on every
				// getSingleInstance call.
				currIndexingTraceVal = currValue;
			}
		}
	}
	
	public void printFileInfo(String in) {
		
		if (valid.get()) {
			synchronized(lock) {
				if (generalInfoStream != null) {
					generalInfoStream.println(in);
					generalInfoStream.flush();
				}
			}
		}
	}
	
	/**
	 * Save a copy of the input stream received for indexing.
	 * @param stream - the file content input stream.
	 * @return The file path of the newly created file containing the input stream content.
	 */
	public String printFileContent(InputStream stream) {
		
		String fileName = null;
		
		if (!valid.get()) {
			return fileName;
		}
		
		synchronized(lock) {
			
			if (stream == null) {
				return fileName;
			}
			
			// Streams that cannot be marked are not copied, so null is returned for them.
			if (stream.markSupported()) {
				// No need to close (without a filesystem, a call to close has no effect).
				byte[] buf = null;
				try {
					// Checks that the stream can still be read, then marks without a practical read
					// limit so reset works after a full read.
					stream.available();
					// A mark with no practical limit lets reset rewind after the whole document
					// has been read.
					stream.mark(Integer.MAX_VALUE);
				} catch (IOException e) {
					s_logger.severe("Could not mark document: " + ExtendedException.getFormattedText(e));
					return null;
				}
				String error = null;
				try{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					for(int b = stream.read(); b != -1; b = stream.read()) {
						out.write(b);
					}
					buf = out.toByteArray();
				}catch (IOException e) {
					error = e.toString();
				}

				// An id is used up even when reading failed, so numbering can skip a file name.
				long docId = getNextDocID();
				
				fileName = indexingTraceFolderName + File.separator + docId + FILE_CONTENT_EXTENSION;
				
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(fileName);
					// On a read error the error text is written at the start of the dump file.
					if(error != null){
						fos.write(error.getBytes("UTF-8"));
						fos.flush();
					}
					fos.write(buf);
					fos.close();

					try{
						// Rewinds the stream so the caller can still index the document from its
						// first byte.
						stream.reset();
					}catch (IOException e) {
						s_logger.severe("Failed to reset input stream: " + ExtendedException.getFormattedText(e));
					}

				} catch (Exception e) {
					
					ExtendedException ex = new ExtendedException("Indexing printer debug is unable to save document", e.getCause());
					s_logger.severe(ex.getFormattedText(true));
					
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ioe) {
						}
					}
					
				}
			}
			
			return fileName;
		}
	}
	
	private void ensureFolderExist() {
		
		if (indexingTraceFolderName != null) {
			File dir = new File(indexingTraceFolderName);
			if (dir.exists()) {
				if ((!dir.isDirectory()) || (!dir.canRead())) {
					valid.set(false);
					return;
				} else {
					// Counters are seeded once per instance, so reopening the log keeps the same
					// numbering.
					if (currNumOfTraces == null || m_NextDocID == null) {
						currNumOfTraces = new AtomicInteger(getNumberOfTraceLogs());
						// Files other than logs are taken to be dumps: with five .bin files and
						// two .log files, 7 - 2 gives 5, so the next dump is 5.bin.
						m_NextDocID = new AtomicLong(dir.listFiles().length - currNumOfTraces.get());
					}
				}
			} else {
				boolean dirCreated = dir.mkdirs();
				if (!dirCreated) {
					s_logger.log(Level.SEVERE, "Could not create folder " + dir.getAbsolutePath() + " on disk. Files will not be dumped." );
					valid.set(false);
					return;
				}
				s_logger.log(Level.INFO, "Indexing trace folder was created. A copy of the incoming files that are sent to be indexed will be saved under: " + dir.getAbsolutePath() );
				currNumOfTraces = new AtomicInteger(0);
				m_NextDocID = new AtomicLong(0);
			}
		}
	}

	private int getNumberOfTraceLogs() {
		
		int counter = 0;
		
		if (!valid.get() || indexingTraceFolderName == null) {
			return counter;
		}
		
		File dir = new File(indexingTraceFolderName);
				
		File[] filesInDir = dir.listFiles();
		
		for (File f : filesInDir) {
			// Only names ending in .log count; timestamp-suffixed copies made by
			// adjustOldTraceNames do not.
			if (f.getAbsoluteFile().toString().endsWith(GENERAL_FILE_EXTENSION)) {
				counter++;
			}
		}
		
		return counter;
	}
	
	private void adjustOldTraceNames() {
				
		if (!valid.get() || indexingTraceFolderName == null) {
			return;
		}
		
		int traceNum = currNumOfTraces.get();
		
		// Works from the highest slot down so each target is freed before a lower file moves into
		// it: with two logs, generalInfo1 becomes generalInfo2, then generalInfo0 becomes
		// generalInfo1.
		for (int i = traceNum - 1; i >=0; i--) {
			
			boolean renamedSuccessfully;
			
			File currFile = new File(indexingTraceFolderName + File.separator +
										GENERAL_INFO_FILE_NAME + i + GENERAL_FILE_EXTENSION);
			
			if (currFile.exists()) {
				
				File newF = new File(indexingTraceFolderName + File.separator + 
										GENERAL_INFO_FILE_NAME + (i+1) + GENERAL_FILE_EXTENSION);
				
				boolean newFExists = newF.exists();
				
				if (!newFExists) {
					renamedSuccessfully = currFile.renameTo(newF);
				} else {
					renamedSuccessfully = false;
				}
				
				// If the next slot is taken or the rename fails, the file gets a timestamp suffix
				// instead, and is deleted if that also fails.
				if (newFExists || !renamedSuccessfully) {
					renamedSuccessfully = currFile.renameTo(new File (indexingTraceFolderName + File.separator + 
																		GENERAL_INFO_FILE_NAME + i + 
																		GENERAL_FILE_EXTENSION + "." + System.currentTimeMillis()));					
					if (!renamedSuccessfully) {
						currFile.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Synchronized on the instance, so ids stay unique even for callers outside the shared lock.
	 */
	private synchronized long getNextDocID(){
		return m_NextDocID.getAndIncrement();
	}
	
	private void openNewTraceStream() {
		
		if (valid.get()) {
			
			adjustOldTraceNames();
			
			File newGeneralInfo = new File (indexingTraceFolderName + File.separator + 
											GENERAL_INFO_FILE_NAME + "0" + GENERAL_FILE_EXTENSION);
			
			// Removes any generalInfo0.log that adjustOldTraceNames could not move.
			if (newGeneralInfo.exists()) {
				newGeneralInfo.delete();
			}
			
			try {
				generalInfoStream = new PrintStream(newGeneralInfo, "UTF-8");
			} catch (Exception e) {
				generalInfoStream = null;
				s_logger.severe("Could not initiate output stream to dump files. \n" +  e.getMessage());
				e.printStackTrace();
			}
			// Counted even when the stream could not be opened, so the next shift covers one more
			// slot.
			currNumOfTraces.incrementAndGet();
		}
	}	
}
