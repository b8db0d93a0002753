package com.ibm.es.nuvo.util;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ReliableFile provides support for reliably writing to a file that will be
 * read by another process. The data is written to a temp file which is
 * then swapped in. This class takes care of renaming a successfully written
 * temp file to look like the original file; it also handles deleting the
 * original file if it exists, since on some platforms renaming fails if
 * the target file exists.
 * 
 * One would use this class roughly as follows, using the methods in File
 * to write the ofbk file.
 * 
 * try {
 *	  ReliableFile output = new ReliableFile("foo.txt");
 *	  //use methods in File to write data to the ofbk file
 *	  output.writeReliable();
 * } catch (ExtendedException e) {
 *	  System.out.println(e.getMessage());
 *	  e.printStackTrace();
 * }
 * 
 */
public class ReliableFile extends File {
	
	private static final long	serialVersionUID = 7381053632769585469L;
	public static final String	reliableFileSuffix = ".ofbk";
	File originalFile = null;

	/**
	 * This constructor takes a path to the original file that is to be
	 * written reliably. It constructs a reliable file path and 
	 * passes that to the superclass; it also constructs its own File
	 * object for the original path for use in other methods.
	 * 
	 * @param originalFilePath original filepath.
	 * @throws NullPointerException, if originalFilePath is null
	 */
	public ReliableFile( String originalFilePath ) throws java.lang.NullPointerException {
		// The File itself names the temporary path (original plus ".ofbk"), so callers write there
		// and writeReliable swaps it in.
		super( validateOriginalFilePath(originalFilePath) );
		originalFile = new File( originalFilePath );
	}

	/**
	 * Validates the path to the original file.
	 */
	private static String validateOriginalFilePath( String originalFilePath )
	throws java.lang.NullPointerException
	{
		if ( originalFilePath == null ) {
			throw new NullPointerException( "originalFilePath is null in " +
												"com.ibm.es.nuvo.util.ReliableFile"
											);
		}
		else {
			return originalFilePath + reliableFileSuffix;
		}
	}
	/**
	 * Does the following:
	 *	  a) if the rename succeeds then returns. If not,
	 *	  b) if the original file exists, deletes it and renames again
	 *	  c) if the original file can't be deleted, deletes the ofbk file
	 *	     and fails
	 * 
	 * @throws ExtendedException if attempts to rename or delete the original file 
	 * 		   fail.
	 */
	public void writeReliable() throws ExtendedException {
		Message msg = null;
		try{
			// The first rename may fail because the target exists; that case is handled by
			// deleting and retrying.
			if ( !renameTo( originalFile ) ) {
				//try deleting original file, then rename again
				if ( originalFile.exists() && !originalFile.delete() ) {
					// The temp file is discarded when the original cannot be removed, so no stale
					// ".ofbk" file stays behind.
					delete();
					msg = new Message(
							"G0119E.FILE_DELETE_ERROR",
							originalFile.getAbsolutePath()
							);
					throw new ExtendedException(msg);
				}
				else {
					if (!renameTo( originalFile )) {
						msg = new Message("G0166E.RENAME_FAILED", this.getAbsolutePath(), originalFile.getAbsolutePath());
						throw new ExtendedException(msg);
					}
				}
			}
		}
		catch(ExtendedException ee){
			msg = new Message("G0169E.RELIABLE_FILE_WRITE_ERROR",originalFile.getAbsolutePath());
			throw new ExtendedException(msg,ee);
		}
		return;
	}
	
	/**
	 * Static method that returns a fileInputStream 
	 * Tries to get the file 
	 * - first with the path
	 * - then with the path appended with ".ofbk"
	 * 
	 * throws IOException if file cannot be opened
	 */
	public static FileInputStream getReliableFileInputStream(String originalFilePath)  
	throws java.io.IOException{
		FileInputStream is = null;
		try{
			is = new FileInputStream(originalFilePath);
		}catch(IOException e){
			try{
				is = new FileInputStream(originalFilePath + reliableFileSuffix );
			}catch(IOException e1){
				// Add the e1 result ONLY if the e result has not yet been modified by someone else
				if (e.getCause() == e){
					e.initCause(e1);
				}
				throw e; 
			}
		}
		return is;
	}
}
