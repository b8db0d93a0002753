package com.ibm.es.nuvo.util;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * File Utilities
 */

public class FileUtils {
	private static final String  copyright  = "Acme Confidential OCO Source Materials " +
	                                        "\u00A9 Copyright Acme Corp. 2006, 2012.   " +
	                                        "US Government Users Restricted Rights - " +
	                                        "Use, duplication or disclosure restricted " +
	                                        "by GSA ADP Schedule Contract with Acme Corp.";
	
	private static final String invalidCharsForWindows = "\"*/:<>?\\|";
	static public final class CopyReplaceLine
	{
	    private String startLine = null;
	    private String endLine = null;
	    private String findLine = null;
	    private String replaceLine = null;
	    
	    public CopyReplaceLine(String startLine, String endLine, String findLine, String replaceLine)
	    {
	        this.startLine = startLine;
	        this.endLine = endLine;
	        this.findLine = findLine;
	        this.replaceLine = replaceLine;
	    }
	}
	
	private static final String invalidNamesForWindows[] = new String []{
	  "COM1",
	  "COM2",
	  "COM3",
	  "COM4",
	  "COM5",
	  "COM6",
	  "COM7",
	  "COM8",
	  "COM9",
	  "LPT1",
	  "LPT2",
	  "LPT3",
	  "LPT4",
	  "LPT5",
	  "LPT6",
	  "LPT7",
	  "LPT8",
	  "LPT9",
	  "AUX",
	  "CON",
	  "NUL",
	  "PRN",
	  "CLOCK$"};
	private static final String invalidCharsForLinux = "/";

	// Validate Directory Exists and Contains File Names
    static public Vector<String> validateDirectoryContains(String pathname, String[] itemNames) {
		File directory = new File(pathname);
		Vector<String> missingItems = new Vector<String>();
		
		String[] directoryList = directory.list();
		if(directoryList!=null && directoryList.length > 0) {
			for(int i=0; i<itemNames.length; i++) {
				boolean found = false;
				for(int j=0;j<directoryList.length && !found; j++) {
					if(directoryList[j].equalsIgnoreCase(itemNames[i]))
						found = true;
				}
				if(!found) {
					missingItems.add(itemNames[i]);
				}
			}
		}
		else {
			// Directory is missing or does not contain anything.  All items are missing
			for(int i=0; i<itemNames.length; i++) {
				missingItems.add(itemNames[i]);
			}
		}
		
		return missingItems;
	} 
    
    static public Vector<String> cleanDirectory(File file) {
    	return cleanDirectory(file, false, 150);
    }
    
    static public Vector<String> removeDirectory(File file) {
    	return cleanDirectory(file, true, 150);
    }

	static public Vector<File> readDirectoryFiles(File file, FileFilter filter) {
    	Vector<File> files = new Vector<File>();
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] fileList = file.listFiles(filter);
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) 
					{
						Vector<File> sub_files = readDirectoryFiles(fileList[i], filter);
						files.addAll(sub_files);
					}
				}
			}
			else
			{
				files.add(file);
			}
			return files;
		} else {
			return files;
		}
    }

    
	static public Vector<String> cleanDirectory(File file, long delayMS) {
		return cleanDirectory(file, false, delayMS);
	}
	
    /**
     * copyDirectory - copies a Directory.  Does not copy top level of the directory
     * 
     * @param srcDir
     * @param tgtDir
     * @param newFilesOnly
     * @throws ExtendedException
     */
    static public void copyDirectory(File srcDir, File tgtDir, boolean newFilesOnly) throws ExtendedException {
    	copyDirectory(srcDir, tgtDir, newFilesOnly, null);
    }
    
    /**
     * copyDirectory - copies a Directory.  Does not copy top level of the directory
     * 
     * @param srcDir
     * @param tgtDir
     * @param newFilesOnly
     * @param filter
     * @throws ExtendedException
     */
    static public void copyDirectory(File srcDir, File tgtDir, boolean newFilesOnly, FileFilter filter) throws ExtendedException {
        if (srcDir.exists() && srcDir.isDirectory())
        {
            if (!tgtDir.exists() || !tgtDir.isDirectory())
            {
                boolean dirCreated = tgtDir.mkdirs();
                if (!dirCreated) 
                {
                    // Throw error that can not create target directory
                    Message msg = new Message("G0105E.DIRECTORY_CREATE_FAILED",
                            tgtDir.getAbsolutePath());
                    ExtendedException ee = new ExtendedException(msg);
                    throw ee;
                }
            }
            File[] srcFileList = srcDir.listFiles();
            if (srcFileList != null && srcFileList.length>0) 
            {
                for (int i=0; i<srcFileList.length; i++) {
                    File newTgtFile = new File(tgtDir, srcFileList[i].getName());
                    if (srcFileList[i].isDirectory())
                    {
                        // The recursive call passes the filter on, so it applies to files at
                        // all deeper levels.
                        FileUtils.copyDirectory(srcFileList[i], newTgtFile, newFilesOnly, filter);
                    }
                    else
                    {
                        // With newFilesOnly set, an existing target file is kept even if it is
                        // older or differs from the source.
                        if (newFilesOnly && newTgtFile.exists() )
                        {
                            // do nothing
                        }
                        else if (filter != null)
                        {
                        	// The filter is given the target path, not the source file, so filters
                        	// that test existence or attributes see the destination.
                        	if (filter.accept(newTgtFile))
                            {
                                FileUtils.copyFile(srcFileList[i], newTgtFile);
                            }
                        }
                        else
                        {
                        	FileUtils.copyFile(srcFileList[i], newTgtFile);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * copyFile - copies an individual file, replacing the target if it exists
     * 
     * @param srcFileName
     * @param tgtFileName
     * @throws ExtendedException
     */
    static public void copyFile(String srcFileName, String tgtFileName) throws ExtendedException {
    	FileUtils.copyFile(new File(srcFileName), new File(tgtFileName));
    }
    
    /**
     * copyFile - copies an individual file, replacing the target if it exists
     * 
     * @param srcFile
     * @param tgtFile
     * @throws ExtendedException
     */
    static public void copyFile(File srcFile, File tgtFile) throws ExtendedException {
        FileInputStream srcData = null;
        FileOutputStream tgtData = null;
        try {
            srcData = new FileInputStream(srcFile);
            if (tgtFile.exists()) 
            {
                tgtFile.delete();
            }
            tgtData = new FileOutputStream(tgtFile);
            byte[] data = new byte[1024];
            int bytesRead =0;
            bytesRead = srcData.read(data);
            // A read of 0 also ends the loop, which only matters for streams that may return 0
            // before the end of data.
            while (bytesRead > 0) {
                tgtData.write(data, 0, bytesRead);
                bytesRead = srcData.read(data);
            }
            tgtData.flush();
            // The streams are closed here and again in the finally block; the second close is
            // harmless on a FileInputStream or FileOutputStream.
            tgtData.close();
            srcData.close();
            
        }
        catch (Exception e)
        {
            Message msg = new Message("G0033E.FILE_COPY_ERROR", srcFile.getAbsolutePath(), tgtFile.getAbsolutePath());
            ExtendedException ee = new ExtendedException(msg,e);
            throw ee;
        }
        finally 
        {
            if (srcData != null) 
            {
                try {
                    srcData.close();
                } catch (IOException e) {};
            }
            if (tgtData != null) 
            {
                try {
                    tgtData.close();
                } catch (IOException e) {};
            }
        }
    }

    /**
     * copyFile with Replacing lines specified in the param (CopyReplaceLine).  startLine/endLine specifies the
     * boundary of the line to match with.  findLine is the line to be find and replaced with replaceLine
     * 
     * @param srcFile
     * @param tgtFile
     * @param findReplaceLines
     * @throws ExtendedException
     */
    static public void copyFile(File srcFile, File tgtFile, CopyReplaceLine[] findReplaceLines) throws ExtendedException
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            if (tgtFile.exists()) {
                tgtFile.delete();
            }
            // Both sides use UTF-8, and every line is written back with the platform line
            // separator, so CRLF or LF endings in the source may change.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile),"UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tgtFile),"UTF-8"));
            
            int curCopyReplaceIndex = 0;
            CopyReplaceLine curCopyReplace = null;
            if (null != findReplaceLines && findReplaceLines.length > 0)
            {
                curCopyReplace = findReplaceLines[curCopyReplaceIndex];
            }
            
            int startLineIndex = -1;
            String line = reader.readLine();
            while (null != line)
            {
                String lineToWrite = line;
                // If there is the rule for current line, chance to replace
                if (null != curCopyReplace)
                {
                    if (-1 == startLineIndex)
                    {
                        // The start line itself is never checked for findLine; matching begins on
                        // the following line.
                        startLineIndex = line.indexOf(curCopyReplace.startLine);
                    }
                    else
                    {
                        // findLine is tested before endLine, so a line containing both is replaced
                        // and does not close the rule.
                        if (-1 != line.indexOf(curCopyReplace.findLine))
                        {
                            // Got match
                            lineToWrite = curCopyReplace.replaceLine;
                        }
                        else if (-1 != line.indexOf(curCopyReplace.endLine))
                        {
                            // reach the end line
                            startLineIndex = -1;
                            curCopyReplaceIndex ++;
                            // Once the last rule closes, the rest of the file is copied unchanged.
                            // If endLine never appears, the current rule stays active until the
                            // end of the file.
                            if (curCopyReplaceIndex >= findReplaceLines.length)
                            {
                                // reach end
                                curCopyReplace = null;
                            }
                            else
                            {
                                curCopyReplace = findReplaceLines[curCopyReplaceIndex];
                            }
                        }
                    }
                }
                writer.write(lineToWrite);
                writer.newLine();
                line = reader.readLine();
            }
            reader.close();
            writer.close();
            // Nulling the references prevents the finally block from closing them a second time.
            reader = null;
            writer = null;
        }
        catch (Exception e)
        {
            Message msg = new Message("G0033E.FILE_COPY_ERROR", srcFile.getAbsolutePath(), tgtFile.getAbsolutePath());
            ExtendedException ee = new ExtendedException(msg, e);
            throw ee;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }
	
	/**
	 * Reads the specified file
	 * @param fileName
	 * @return Content of the file.
	 * @throws IOException
	 */
	static public byte[] readFile(String fileName) throws IOException {
        byte[] fileData = null;
		FileInputStream srcData = null;
		try {
		    srcData = new FileInputStream(fileName);
		    fileData = readStream(srcData);
		   
		}
		finally 
		{
		    if (srcData != null) 
		    {
		        try {
		            srcData.close();
		        } catch (IOException e) {};
		    }
		}
		return fileData;
	}

	/**
	 * Reads until read returns 0 or less. The caller still owns the stream and must close it.
	 */
	static public byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream fileData = new ByteArrayOutputStream(4096);
        byte[] dataBuffer = new byte[4096];
        int bytesRead =0;
        bytesRead = is.read(dataBuffer);
        while (bytesRead > 0) {
        	fileData.write(dataBuffer, 0, bytesRead);
            bytesRead = is.read(dataBuffer);
        }
        return fileData.toByteArray();
	}

	/**
	 * Returns null when the name is acceptable, otherwise the first error found. Checks run in
	 * order: blank name, platform separator, forbidden characters, reserved names, then an
	 * optional trial mkdir. On platforms other than Windows, Linux or AIX, only the separator
	 * check and the trial create apply.
	 */
	static public Message isValidDirectoryName(String name, boolean attemptDirectoryCreate) {
	    Message errorMsg = null;
	    
	    String invalidChars = null;
	    String[] invalidNames = null;
	    if (InyoUtil.isWindows())
	    {
	      invalidChars = invalidCharsForWindows;
	      invalidNames = invalidNamesForWindows;
	    }
	    else if (InyoUtil.isLinux() || InyoUtil.isAIX())
	    {
	       invalidChars = invalidCharsForLinux;
	       invalidNames = null;
	    }

	    // Test for invalid directory name
	    if (errorMsg == null && (name == null || name.trim().length() == 0))
	    {
	      errorMsg = new Message("G0104E.BAD_DIRECTORY_NAME",
	                             "");
	    }
	    
	    // Can't contain directory separators
	    if (errorMsg == null && name.contains(File.separator))
	    {
	      errorMsg = new Message("G0103E.BAD_CHAR_IN_DIRECTORY_NAME",
	                             name, File.separator);

	    }
	    
	    if (errorMsg == null && invalidChars != null)
	    {
	      for (int i=0; i < invalidChars.length() && errorMsg == null; i++)
	      {
	        // Scan for bad or illegal characters
	        String badChar = invalidChars.substring(i, i+1);
	        if (name.contains(badChar))
	        {
	          
	          errorMsg = new Message("G0103E.BAD_CHAR_IN_DIRECTORY_NAME",
	                  name, badChar);
	        }
	      }
	    }
	    
	    // Check for reserved names (such as the names of devices)
	    if (errorMsg == null && invalidNames != null)
	    {
	      for (int i=0; i < invalidNames.length; i++)
	      {
	        // Compare against each reserved name
	        if (invalidNames[i].equals(name))
	        {
	          errorMsg = new Message("G0104E.BAD_DIRECTORY_NAME",
	                  name);
	        }
	      }
	    }
	    
	    // As a final test, really try to create a directory
	    // This will catch any oddities about the named location or name that 
	    // the above tests did not catch
	    if (errorMsg == null && attemptDirectoryCreate)
	    {
	      String tempDir = "";
	      try
	      {
	        // If the temp directory can't be obtained, the empty parent makes the File resolve the
	        // name relative to the working directory.
	        tempDir = CFG.System().getTempDirectory();
	      }
	      catch (ValidationException e)
	      {
	        // Keep the empty string and allow platform to default
	      }

	      File directory = new File(tempDir, name);
	      // If the directory already exists, no trial create is done and the name is accepted.
	      if (!directory.exists())
	      {
	        boolean createOk = directory.mkdir();
	        if (createOk)
	        {
	          // Clean up after ourselves
	          directory.delete();
	        }
	        else
	        {
	          errorMsg = new Message("G0105E.DIRECTORY_CREATE_FAILED",
	                                 directory.getAbsolutePath());
	        }
	      }
	    }
	    
	    return errorMsg;
	}
	
    static public void deleteFile(String directory, String fileName) throws ExtendedException {
        // Adds the separator only when missing, so "dir" and "dir/" both give "dir/name".
        if ( !directory.endsWith( File.separator )) {
            directory += File.separator;
        }
        String fullName = directory + fileName;
        deleteFile(fullName);
    }
    
	static public void deleteFile(String fileName) throws ExtendedException {
	    File f = new File(fileName);
	    deleteFile(f);
	}
	
	/**
	 * A file that does not exist is silently accepted. Only a failed delete of an existing file
	 * throws.
	 */
	static public void deleteFile(File file) throws ExtendedException {
	    if (file.exists()) {
	    	boolean deleted = deleteFileWithRetry(file);
	    	if (!deleted) {
	        Message msg = new Message("G0119E.FILE_DELETE_ERROR",
	                file.getPath());
	        ExtendedException ee = new ExtendedException(msg);
	        throw ee;
	      }
	    }
	}
	/**
	 * doesFileListOnlyContainDirectories - returns true if none of the existing files listed is a plain file
	 * 
	 * @param fileNames
	 * @return
	 */
    static public boolean doesFileListOnlyContainDirectories(Vector<String> fileNames) {
        boolean onlyDirectories = true;
        if (fileNames.size() > 0) {
            for (int i=0; i<fileNames.size() && onlyDirectories; i++) {
                File f = new File(fileNames.get(i));
                if (f.exists()) {
                    if (!f.isDirectory()) {
                        onlyDirectories = false;
                    }
                }
            }
        }
        return onlyDirectories;
    }
	
	static private Vector<String> cleanDirectory(File file, boolean removeWhenDone) {
		return cleanDirectory(file, removeWhenDone, 150);
	}

	/**
	 * Depth-first removal of the contents. Children are always removed, whatever removeWhenDone
	 * is, but they use the default 150 ms delay, not delayMS. The top entry is deleted only when
	 * removeWhenDone is set and no child failed. The returned vector holds the absolute paths that
	 * could not be deleted.
	 */
	static private Vector<String> cleanDirectory(File file, boolean removeWhenDone, long delayMS) {
		Vector<String> errorFiles = new Vector<String>();
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				// Empty the directory first, including its subdirectories
				File[] fileList = file.listFiles();
				if (fileList != null && fileList.length > 0) {
					for (int i = 0; i < fileList.length; i++) {
						Vector<String> errors = cleanDirectory(fileList[i],
								true);
						errorFiles.addAll(errors);
					}
				}
			}
			// Then remove this file or directory
			if (removeWhenDone && errorFiles.size() == 0) 
			{
				boolean deleted = deleteFileWithRetry(file, delayMS);
				if (!deleted) 
					errorFiles.add(file.getAbsoluteFile().toString());
			}
			return errorFiles;
		} 
		else
			return errorFiles;
	}

	static private boolean deleteFileWithRetry(File f) 
	{
		return deleteFileWithRetry(f, 150);
	}

	/**
	 * With the default of 150 ms, a file that stays locked costs about 1.5 s, from 10 attempts
	 * with a sleep after each failure. A delayMS of 0 means exactly one attempt. An interrupt only
	 * cuts the current sleep short; the retries continue and the interrupt flag is cleared.
	 */
	static private boolean deleteFileWithRetry(File f, long delayMS) 
	{
        // Tries the delete up to 10 times, waiting delayMS between attempts
		boolean deleted = false;
        for (int i=0; i < 10 && !deleted; i++)
        {
            deleted = f.delete();
            if (!deleted) 
            {
            	if ( delayMS == 0 )
            		return false;
                try
                {
                  Thread.sleep(delayMS);
                }
                catch (InterruptedException e)
                {
                  // do nothing
                }
            }
        }
        return deleted;
	}
	
	static public boolean renameFileWithRetry(File source, File dest) 
	{
		return renameFileWithRetry(source, dest, 150);
	}
	
	/**
	 * Uses the same retry rule as deleteFileWithRetry: up to 10 renameTo attempts, or a single
	 * attempt when delayMS is 0.
	 */
	static private boolean renameFileWithRetry(File source, File dest, long delayMS) 
	{
		boolean renamed = false;
		for (int i=0; i < 10 && !renamed; i++)
        {
			renamed = source.renameTo(dest);
            if (!renamed) 
            {
            	if ( delayMS == 0 )
            		return false;
                try
                {
                  Thread.sleep(delayMS);
                }
                catch (InterruptedException e)
                {
                  // do nothing
                }
            }
        }
        return renamed;
	}
	
	
    /**
     * fileToString - returns the contents of the input file as a String, using UTF-8 encoding.
     * 
     * See other fileToString method that allows you to specify encoding
     * 
     * @param fileName
     * @return
     */
    static public String fileToString(String fileName)
    {
    	return fileToString(fileName, "UTF-8");
    }
    static public String fileToString(String fileName, boolean unifyNewLine)
    {
    	return fileToString(fileName, "UTF-8", unifyNewLine);
    }
    /**
     * fileToString - returns the contents of the input file as a String, using the encoding as specified
     * If file can not be read, an empty string will be returned
     * 
     * @param fileName
     * @param encoding - UTF-8 (default), ISO-8859-1 (ANSI), Unicode (UTF-16LE), UTF-16BE
     * @return
     */
    static public String fileToString(String fileName, String encoding)
    {
    	return fileToString(fileName, encoding, false);
    }
    /**
     * Returns "" when the file is missing or can't be read, so an empty file and an error look the
     * same. A single read call fills a buffer of file.length bytes, which is truncated to int; a
     * short read leaves trailing zero bytes. An unknown encoding throws
     * UnsupportedEncodingException, an IOException, so it also yields "".
     */
    static public String fileToString(String fileName, String encoding, boolean unifyNewLine)
    {
        File file = new File(fileName);
        try 
        {
        	FileInputStream fin = new FileInputStream(file);
            byte[] fileContent = new byte[(int) file.length()];
            fin.read(fileContent);
            fin.close();
            String result = new String(fileContent, encoding);
            if(!unifyNewLine)
            	return result;
            else
            	return result.replace("\r\n", "\n");
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
        	return "";
        }
    }
    

    /**
     * Saves the content to file
     *
     * @param contents
     * @param fileName
     * @param encoding
     * @throws IOException
     */
  static public void stringToFile(String contents, String fileName, String encoding)
      throws IOException
  {
    stringToFile(contents, new File(fileName), encoding);
  }
  
  
  /**
   * stringToFile - Saves the content to file
   *
   * @param contents
   * @param file
   * @param encoding
   * @throws IOException
   */
static public void stringToFile(String contents, File file, String encoding)
    throws IOException
{      
    BufferedWriter out = null;
    FileOutputStream fos = null;

    try
    {
      // Any existing file is truncated. The stream is closed both in the try block and in the
      // finally block; a failure on the second close propagates.
      fos = new FileOutputStream(file);
      out = new BufferedWriter(new OutputStreamWriter(fos, encoding));
      out.write(contents);
      out.close();
      fos.close();
    }
    finally
    {
      if (out != null)
      {
        out.close();
      }
      if (fos != null)
      {
        fos.close();
      }
    }
}


    /**
     * fileToBytes - returns the contents of the input file as a byte array
     * 
     * @param fileName
     * @return
     */
    static public byte[] fileToBytes(String fileName) throws IOException
    {
        // The file is read with a single read call into a buffer sized from file.length, so a
        // short read leaves zero bytes at the end of the buffer.
        File file = new File(fileName);
        FileInputStream fin = new FileInputStream(file);
        byte[] fileContent = new byte[(int) file.length()];
        fin.read(fileContent);
        fin.close();
        return fileContent;
    }

    
    /**
     * fileToInputStream 
     * 
     * @param fileName
     * @return
     */
    static public InputStream fileToInputStream(String fileName) throws FileNotFoundException
    {
       File file = new File(fileName);
       return new FileInputStream(file);
    }
    
    /**
     * getResourceInUTF8AsString
     * 
     * @param fileResource
     * @return A file resource as a string value, read as UTF-8
     */
    static public String getResourceInUTF8AsString(String fileResource)
    {
      InputStream is = null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      String returnString = null;

      try
      {
        is = FileUtils.class.getResourceAsStream(fileResource);
        if (is != null)
          {
            byte[] data = new byte[16384];            

            int nRead = 0;
            try 
            {
              while ((nRead = is.read(data)) != -1)
                {
                  buffer.write(data, 0, nRead);
                }
            }
            finally
            {           
              is.close();
            }
          }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try 
        {
          if (buffer != null) buffer.close();
          if (is != null) is.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }    
        
      try
        {         
          returnString = buffer.toString("UTF-8");
        }
      catch (UnsupportedEncodingException ex)
        {
        }
      
      return returnString;
    }
    
    
    /**
     * streamToString - returns the contents of the given stream as string
     * 
     * @param is
     * @param encoding - UTF-8 (default), ISO-8859-1 (ANSI), Unicode (UTF-16LE), UTF-16BE
     * @return
     */
    static public String streamToString(InputStream is, String encoding) throws Exception {
    	
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is,encoding));
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		while ((line = reader.readLine()) != null) {
    			sb.append(line + "\n");
    		}
    		is.close();
    	} finally {
    		if (is != null) {
    			is.close();
    		}
    	}
    	return sb.toString();
    }
    
	/**
	 * True when the os.name system property names Windows
	 */
    static private final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
  
    /**
     * Determines if {@code fileName} is an absolute path.
     *
     * @param  fileName
     *         The file name; must not be {@code null}
     *
     * @return {@code true} if, and only if, the file name is absolute
     */
    public static boolean isAbsolutePath(String fileName) {
      if (fileName == null) {
        throw new NullPointerException("fileName");
      }
      if (fileName.length() == 0) {
        return false;
      }
      char firstChar = fileName.charAt(0);
      if (!isWindows) {
        // *nix: "/"
        return firstChar == '/';
      }
      // windows: "/", "\" or "C:\" or something similar (a root of
      // some drive from A to Z)
      if (firstChar == '/' || firstChar == '\\') {
        return true;
      }
      if (fileName.contains(":")) {
        return true;
      }
      return false;
    }
    
}
