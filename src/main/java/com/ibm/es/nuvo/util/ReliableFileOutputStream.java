package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ReliableFileOutputStream provides support for reliably writing to a file that will be
 * later being read, by same or different process. We provide same functionality as in 
 * ReliableFile, however this implementation wraps a FileOutputStream.
 * 
 * One would use this class the same way as FileOutputStream
 * 
 */
public class ReliableFileOutputStream extends OutputStream
{
	private static String s_className = ReliableFileOutputStream.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className); 
	
	public final static String reliableFileSuffix = ".ofbk";
	private String originalFilePath = null;
	boolean ioexceptionHappened = false;
	
	private FileOutputStream fos = null;
	
	/**
	 * Constructor to create a ReliableFileOutputStream
	 * We will open FileOutputStream for the file with the ofbk extension, i.e.
	 * do not modify the original file, write data only to the ofbk file, then
	 * rename it to the original name in close (same as in ReliableFile)
	 */
	public ReliableFileOutputStream(String originalFilePath)  
	throws java.io.FileNotFoundException{
		
		// All writes go to the ".ofbk" file; the original file is untouched until close succeeds.
		fos = new FileOutputStream(originalFilePath + reliableFileSuffix );
		this.originalFilePath = originalFilePath;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// A stream reaching finalization was never closed explicitly, so its temp file is
			// discarded rather than published.
			ioexceptionHappened = true;
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	@Override
	public void close() throws IOException
	{
	    // Setting fos to null makes close idempotent; later calls, including from finalize, do
	    // nothing.
	    if ( fos == null ) return;
	    
	    File originalFile = new File( originalFilePath );
		File reliableTempFile = new File(originalFilePath + reliableFileSuffix);
		// After any write or flush failure the partial temp file is dropped and the original is
		// kept; no exception is raised.
		if (ioexceptionHappened) {
			fos.close();
			fos = null;
			reliableTempFile.delete();
		}
		else {		
	    	try {
	    		fos.close();
	    		fos = null;
	    		// rename the ofbk file name to the original name
	    		if (reliableTempFile.isFile()) {
	    			// Delete any file that has the original file name
	    			if (originalFile.isFile()) {
	    			    FileUtils.deleteFile(originalFile.getAbsolutePath());
	    			}
	    			if (!FileUtils.renameFileWithRetry( reliableTempFile, originalFile)) {
	    				s_logger.log(Level.SEVERE, (new Message("G0166E.RENAME_FAILED", reliableTempFile.getAbsolutePath(), originalFile.getAbsolutePath())).getFormattedTextWithDisplayKey(InyoConstants.LOG_LOCALE) );
	    				throw new ExtendedException(new Message("G0166E.RENAME_FAILED", reliableTempFile.getAbsolutePath(), originalFile.getAbsolutePath()).getFormattedTextWithDisplayKey());
	    			}
	    		}
	    	}
	    	catch(ExtendedException ee){
			    // The temp file could not be renamed to the original name.
			    throw chainToIOException(new ExtendedException(new Message("G0169E.RELIABLE_FILE_WRITE_ERROR",originalFile.getAbsolutePath()),ee));
	    	}		
		}
	    return;
	}
	
	protected void setIOExceptionHappened()
    {
        ioexceptionHappened = true;
    }
	/**
	 * Wraps the cause so close() can honor the IOException signature of OutputStream.
	 */
	private IOException chainToIOException(Exception e)
	{
		IOException ie = new IOException();
		ie.initCause(e);
		return ie;
	}
	
	/**
	 * Following are methods as they are in FileOutputStream  
	 */
	
	@Override
	public void write(byte[] b) throws IOException
	{
		try
		{
            fos.write(b);
		}		
		catch (IOException e)
		{
			// Recording the failure makes close() discard the temp file instead of replacing the
			// original.
			ioexceptionHappened = true;
			throw e;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		try
		{
            fos.write(b, off, len);
		}		
		catch (IOException e)
		{
			ioexceptionHappened = true;
			throw e;
		}
	}
	
	@Override
	public void write(int b) throws IOException
	{
		try
		{
			fos.write(b);
		}		
		catch (IOException e)
		{
			ioexceptionHappened = true;
			throw e;
		}
	}	
	
	@Override
	public void flush() throws IOException{
		if (fos==null)
        {
            return;
        }
		try
		{
            fos.flush();
		}
		catch (IOException e)
		{
			ioexceptionHappened = true;
			throw e;
		}
	}	
	public FileChannel getChannel(){
		return fos.getChannel(); 
	}

	public final FileDescriptor getFD() throws IOException{
		return fos.getFD(); 
	}
}
