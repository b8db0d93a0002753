package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * extension of "File" to do a "renameTo" semantic on java
 */
public class RobustRenameFile extends File {
    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Ltd.";
    
    private static final long serialVersionUID = -844192665491079259L;

    /**
	 * @param pathname the file path name
	 */
	public RobustRenameFile(String pathname) {
		super(pathname);
	}

	/**
	 * @param uri the file URI
	 */
	public RobustRenameFile(URI uri) {
		super(uri);
	}

	/**
	 * @param parent the Parent Component
	 * @param child the Child Component
	 * 
	 */
	public RobustRenameFile(String parent, String child) {
		super(parent, child);
	}

	/**
	 * @see File(File, String)
	 * 
	 * @param parent the Parent File
	 * @param child the Child Component
	 * 
	 */
	public RobustRenameFile(File parent, String child) {
		super(parent, child);
	}
    
    /**
     * Variation of renameFile that works more robustly
     * Do a renameFile, and if that fails (maybe the dest file is 
     * tied up)  try a copy and then delete. Since the delete may not
     * work, we empty the contents of the source file
     * 
     * @param dest the target file to rename to
     * 
     * @return true if the file was renamed
     */
    public boolean renameTo(File dest) {
    	
    	// The plain rename is tried first; the copy path below runs only when it returns false.
    	boolean renamed = super.renameTo(dest);
        if (!renamed) {
        	// try this the long way, copy/delete
          try {        		
        	// keep the last modified time of source
       		long srcLastMod = lastModified();
        	// copy the File
       		FileUtils.copyFile(this, dest);
       		// Success is reported as soon as the copy finishes, even if emptying the source or
       		// setting the time below does not work.
       		renamed = true;
       		// empty the original file
       		try {
       			// Opening with append false truncates the source to zero length, so its old
       			// contents are gone even though the source file itself is not deleted here.
       			FileOutputStream fout = new FileOutputStream(this, false);

       			fout.close();
       		} catch (IOException e) {
       			// can't empty, ignore
       		}
       		// give the destination the last modified time of source
       		File destFile = new File(dest.getAbsolutePath());
       		// The copy gets a new modification time, so the source's time, read before copying, is
       		// put back; the return value is not checked.
       		destFile.setLastModified(srcLastMod);

          }
          catch(ExtendedException e) {
            // A failed copy is only logged, and renamed stays false.
            s_logger.log(Level.WARNING, e.getFormattedText(true)); 
          }
       		
        }
        return renamed;
    }
    
    
  
    private static String s_className = RobustRenameFile.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
}
