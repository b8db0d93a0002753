package com.ibm.es.nuvo.inyo.util;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.TextExceedsLimitException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is responsible of reading the document data from disk.
 * It allows to reset and read again this file if needed.
 */
public class ResetFileInputStream extends InputStream {

  
  final private static String className = ResetFileInputStream.class.getName();
  final private static String shortClassName = ResetFileInputStream.class.getSimpleName();
  final static private Logger s_logger = Logger.getLogger(className);
  
  /**
   * Default buffer size for the BufferedInputStream over the file.
   */
  final protected static int DEFAULT_RESIZE_BUFFER = 2000;//2K
  
  /* 
   * Constants ...
   */

  protected static final int AVAILABLE = -1;
  
  /**
   * This array contain all the files that failed to be deleted,
   * each time we try to delete a file, the synchronized array will be checked
   * and deleted.
   */
  private static List<String> staleFiles = new ArrayList<String>();
  /**
   * Shared source of the random part of temp file names, alongside nanoTime, so concurrent
   * documents get different files.
   */
  private static Random rand = new Random();
 
  
  /**************** CLASS FIELDS ***************/

  protected final String file;
  protected int bufferSize;
  /**
   * Known file length in bytes, or AVAILABLE when unknown; available() subtracts position from it.
   */
  protected int available;
  protected InputStream inputStream;
  /**
   * Byte offset from the file start, kept by hand so reset can reopen the file and skip back to
   * the mark.
   */
  protected  int position;
  protected int mark;
  protected boolean isMarkSet;
  protected boolean isClosed;
  /**
   * Cached limit; a negative value means it has not been read from configuration yet.
   */
  private static int maxDocumentSizeBytes = -1;
  protected ParserException exception=null;

  
  /*
   * Constructors ...
   */
  
  /**
   * Constructor, creates a stream while its buffer size is the default buffer size
   * @param filename the file name from where this stream go get its data
   * @param available number of available bytes. Pass in 0 to keep the files but no bytes
   * @throws IOException in case of problems
   */
  public  ResetFileInputStream(String filename, int available) throws IOException  {
    this(filename, DEFAULT_RESIZE_BUFFER, available);
  }

  /**
   * Constructor, creates a stream while specifying its buffer size
   * @param filename the file name from where this stream go get its data
   * @param bufferSize the default buffer size
   * @param available number of available bytes, may be AVAILABLE if not known
   * @throws IOException in case of problems
   */
  public ResetFileInputStream(String filename, int bufferSize, int available) throws IOException
  {
    super();
    this.bufferSize = bufferSize;
    this.available = available;
    this.file = filename;
    this.position = 0; //is at the beginning of the file
    this.isMarkSet = false;//nothing marked
    this.isClosed=false;
    this.inputStream=newStream();
    getMaxDocumentSizeBytes();
    
  }
  
  /**
   * Used for files emptied after exceeding the size limit; the exception is reported later through
   * getException rather than thrown.
   */
  protected ResetFileInputStream(String filename, int available, ParserException exception) throws IOException
  {
    this(filename, DEFAULT_RESIZE_BUFFER, available);
    this.exception=exception;
  }
  
  /**
   * get the File name from where this stream get its data
   * @return the file from where document is read
   */
  public String getFile()
  {
    return this.file;
  }
  
  /**
   * Function to get the maximum document size, it reads the information from the config file
   * @return the maximum document size, or Integer.MAX_VALUE in case of error.
   */
  
  private static int getMaxDocumentSizeBytes()
  {
    // The lookup is cached after the first success, and any failure or negative value falls back
    // to Integer.MAX_VALUE, which disables the limit.
    if (maxDocumentSizeBytes <0)
    {
      try
      {
        maxDocumentSizeBytes = CFG.System().getMaxDocumentSizeBytes();
        if (maxDocumentSizeBytes<0)
        {
          s_logger.log(Level.SEVERE, "Invalid maxDocumentSizeBytes value " + maxDocumentSizeBytes + ", resetting to MAX_INT");
          maxDocumentSizeBytes = Integer.MAX_VALUE;
        }
        if (s_logger.isLoggable(Level.FINE))
          s_logger.log(Level.FINE, "Read maxDocumentSizeBytes=" + maxDocumentSizeBytes);
      }
      catch (NumberFormatException nfe)
      {
        s_logger.log(Level.SEVERE, "Failed to check for the maxDocumentSizeBytes, please check this setting in config.xml file, resetting to MAX_INT: " + 
            ExtendedException.getFormattedText(nfe));
        maxDocumentSizeBytes = Integer.MAX_VALUE;
      }
      catch (ValidationException ve)
      {
        s_logger.log(Level.SEVERE,"Failed to check for the maxDocumentSizeBytes, please check this setting in config.xml file, resetting to MAX_INT: " + 
            ExtendedException.getFormattedText(ve));
        maxDocumentSizeBytes = Integer.MAX_VALUE;
      }
    }
    return maxDocumentSizeBytes;
  }
  
  
  
  /********* STREAM METHODS *********/
  
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#mark(int)
   */
  public synchronized void mark(final int readLimit)
  {
    this.isMarkSet = true;
    // Records the logical position so reset can still work if the buffered stream loses its mark.
    this.mark = this.position;
    try
    {
      if (!this.isClosed)
      {
        inputStream.mark(readLimit);
      }
    }
    catch (Exception e)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST, "Failed to mark: " + ExtendedException.getFormattedText(e));
    }
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#markSupported()
   */
  public boolean markSupported()
  {
    return true;
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#reset()
   */
  public synchronized void reset()
  {
    this.isMarkSet = false;
    try
    {
      // Tries the cheap reset first; if the mark is gone, for example after more than readLimit
      // bytes, the file is reopened below.
      inputStream.reset();
      position = mark;//put the position back to the mark
    }
    catch (IOException ioe)
    {
      try
      {
        try
        {
          inputStream.close();
        }
        catch (IOException e)
        {
          s_logger.log(Level.WARNING, "Failed to close the stream: " + ExtendedException.getFormattedText(e));
        }
        inputStream = newStream();
        try
        {
          // The return value of skip is ignored, so a short skip leaves position ahead of the
          // actual offset.
          inputStream.skip(mark);
          position = mark;//put the position back to the mark
        }
        catch (IOException e)
        {
          // If skip fails, the stream is treated as rewound to the file start.
          mark = 0;//skipping failed, restart from the beginning
          position = mark;//put the position back to the mark
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.log(Level.FINEST, "Failed to skip: " + ExtendedException.getFormattedText(e));
        }
      }
      catch (Exception e) 
      {
        s_logger.log(Level.WARNING, "Failed to reset: " + ExtendedException.getFormattedText(e));
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  public synchronized int available()
  {
    if (available > AVAILABLE)
    {
      // Known-length case: e.g. available 5000 with position 1200 gives 3800.
      return available - position;
    }
    else
    {
      try
      {
        if (!isClosed)
          return inputStream.available();
        else
          return AVAILABLE;
      }
      catch (IOException e) {
        s_logger.log(Level.FINEST,"Failed to call available: " + ExtendedException.getFormattedText(e));
      }
    }
    return AVAILABLE;
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  public synchronized void close() throws IOException
  {
    try
    {
      inputStream.close();
    }
    catch (IOException e)
    {
      s_logger.log(Level.FINEST, "Failed to close: " + ExtendedException.getFormattedText(e));
    } finally {
      // Marked closed even if closing fails, so mark, skip and available stop touching the stream.
      this.isClosed = true;
    }
  }
  
  /**
   * Dispose the underline file where document has been stored.
   */
  public synchronized void dispose() throws IOException
  {
    if (file != null) 
    {
      try
      {
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.log(Level.FINEST, "Disposing " + file);
        // Deletes the temp file; on failure the name goes to the stale list for later retries.
        dispose(file);
      }
      catch (Exception e)
      {
        s_logger.log(Level.WARNING, "Dispose file failed: " + ExtendedException.getFormattedText(e));
      }
    }
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  public synchronized int read()
  {
    int count = 0;
    try
    {
      count = inputStream.read();
      // Position is also incremented at end of stream, when read returns -1.
      position++;
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST, "Failed to read, stream is closed: " + ExtendedException.getFormattedText(e));
      // Read failures return -1 as end of stream instead of throwing.
      return AVAILABLE;
    }
    return count;
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public synchronized int read(byte[] bytes, int offset, int length)
  {
    int count=0;
    try
    {
      count = inputStream.read(bytes, offset, length);
      // At end of stream count is -1, so position drops by one.
      position += count;
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST, "Failed to read, stream is closed: " + ExtendedException.getFormattedText(e));
      return AVAILABLE;
    }
    return count;
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#skip(long)
   */
  public synchronized long skip(long paramLong)
  {
    long actual=0;
    try
    {
      if (!isClosed)
      {
        actual = inputStream.skip(paramLong);
        //update the position index
        this.position += actual;
      }
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST, "Failed to skip: " + ExtendedException.getFormattedText(e));
    }
    return actual;
  }

  
  /***********************************************/
  /* 
   * Factory methods ...
   */
  public static ResetFileInputStream generateResetFileInputStream(String fileURI, byte[] doc) throws IOException, InyoException, ParserException
  {
    return generateResetFileInputStream(fileURI, doc, null, 0);
  }
  
  public static ResetFileInputStream generateResetFileInputStream(String fileURI, InputStream inputStream) throws IOException, InyoException, ParserException
  {
    return generateResetFileInputStream(fileURI, null, inputStream, 0);
  }
  
  public static ResetFileInputStream generateResetFileInputStream(String fileURI, InputStream inputStream, int numberToRead) throws IOException, InyoException, ParserException
  {
    return generateResetFileInputStream(fileURI, null, inputStream, numberToRead);
  }
  
  /**
   * Writes doc followed by the stream into a fresh temp file; numberToRead above 0 reads exactly
   * that many bytes, 0 reads to end of stream.
   */
  public static ResetFileInputStream generateResetFileInputStream(String fileURI, byte[] doc, InputStream inputStream, int numberToRead) throws IOException, InyoException, ParserException
  {
    boolean isFileToLarge = false;
    // The name joins the class name, nanoTime, a base-36 random number and the hash of the URI to
    // avoid collisions.
    String fileID = ConfigurationManager.getTempDir()+File.separator+shortClassName+
    "_"+System.nanoTime()+"-"+java.lang.Long.toString(Math.abs(rand.nextInt(Integer.MAX_VALUE)),36)+"-"+
    fileURI.hashCode();
    File file = new File(fileID);
    try
    {
      int totalSize = 0;
      // Oversized input of known length is read and discarded so the stream stays aligned for the
      // next item, and no bytes are written.
      if (numberToRead > getMaxDocumentSizeBytes())
      { //if the given stream is larger than allowed, it needs to empty the stream before continue
        int numRead;
        
        int numToRead = numberToRead;
        byte[] b = new byte[1024 * 16];
        do { 
          numRead = inputStream.read(b, 0, Math.min(b.length, numToRead)); 
          if (numRead < 0) { 
            throw new IOException("Incomplete read in deserialize()");
          }
          numToRead -= numRead; 
          totalSize += numRead;
        } while (numToRead > 0);
        isFileToLarge = true; //set this to true to force it to create an empty file
      }
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      if (doc != null && !isFileToLarge)
      {
        fos.write(doc);
        totalSize += doc.length;
      }
      if (inputStream != null && !isFileToLarge)
      {
        byte[] data = new byte[1024*16];
        int numRead;
        
        if (numberToRead >0)
        {
          int numToRead = numberToRead;
          do { 
            numRead =  inputStream.read(data, 0, Math.min(data.length, numToRead)); 
            if (numRead < 0) { 
              fos.close();
              throw new IOException("Incomplete read in deserialize()");
            } 
            numToRead -= numRead; 
            totalSize += numRead;
            // Writing stops once the running total reaches the limit, but reading goes on to
            // consume the rest of the input.
            if (totalSize < getMaxDocumentSizeBytes())
                fos.write(data, 0, numRead);
            }
          while (numToRead > 0);
       }
       else
       {
         while ((numRead = inputStream.read(data)) != -1)
         {
           totalSize += numRead;
           if (totalSize < getMaxDocumentSizeBytes())
           {
             fos.write(data, 0, numRead);
           }
         }
       }
      }
      fos.flush();
      fos.close();
      // Oversized documents become an empty file whose stream carries a TextExceedsLimitException
      // instead of throwing.
      if (totalSize >= getMaxDocumentSizeBytes() || isFileToLarge)
      {
        if (file.exists()) file.delete();
        file = new File(fileID);
        file.createNewFile();
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.log(Level.FINEST,"\"" + InyoUtil.base64ToString(fileURI, "UTF-8") + 
              "\" file larger than maxDocumentSizeBytes, therfore the file has been cleaned");
        return new ResetFileInputStream(fileID,0,new TextExceedsLimitException(InyoUtil.base64ToString(fileURI, "UTF-8")));
      }
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST, "\"" + InyoUtil.base64ToString(fileURI, "UTF-8") + "\" file was written to the disk.");
      return new ResetFileInputStream(fileID, totalSize);
    } catch (IOException ioe) {
      InyoException e = null;
      if (InyoUtil.isOutOfDiskSpace(ioe))
        e = InyoUtil.createOutOfDiskSpaceException(ioe);
      // Any IO failure removes the partial file; disk-full errors are rethrown as the out-of-space
      // InyoException.
      dispose(fileID);
      if (e != null)
        throw e;
      else
        throw ioe;
    }
  }
  
  /**
   * Reads a chunked stream: the first value length comes from the caller, then key/length pairs
   * follow until the key is lastDataChunk.
   */
  public static ResetFileInputStream generateResetFileInputStream(String fileURI, 
      byte[] documentInitalChunks, DataInputStream din, String curKey, int initialNumberToRead) throws IOException, InyoException {
    
    String fileID = ConfigurationManager.getTempDir()+File.separator+shortClassName+
    "_"+System.nanoTime()+"-"+java.lang.Long.toString(Math.abs(rand.nextInt(Integer.MAX_VALUE)),36)+"-"+
    fileURI.hashCode();
    File file = new File(fileID);
    try
    {
      file.createNewFile();
      FileOutputStream fos = new FileOutputStream(file);
      long totalSize = 0;
      ParserException excp = null;
      if ( documentInitalChunks != null ) {     
        fos.write(documentInitalChunks);
          totalSize+= (long)documentInitalChunks.length;          
      }
      if (din != null ) {
        String key = curKey;
        int offset;
        int vallen = initialNumberToRead;
        boolean firstTime = true;
        do {
          if ( ! firstTime ) {
            int keyspec = din.readInt();
            // The top two bits of each length word are masked off as flags, so the result is never
            // negative.
            int keylen = keyspec & 0x3fffffff;
            // A key can only be dataChunk or lastDataChunk, so anything longer than 13 bytes is
            // rejected before allocating.
            if (keylen < 0 || keylen > "lastDataChunk".length()) {
              fos.close();
                throw new InyoException(new IOException("Invalid keylen in deserialize(): "+
                      keylen));
            }
            byte[] keybytes = new byte[keylen];
            offset = 0; int bytesToRead = keylen;
            for ( ;; ) {
              int curRead = din.read(keybytes, offset, bytesToRead);
              if ( curRead < 0) {
                break;
              }
              offset += curRead;
              bytesToRead -= curRead;
              if ( bytesToRead <= 0) {
                break;
              }
            }
            if (bytesToRead > 0) {
              fos.close();
                throw new InyoException(new IOException("Incomplete read in deserialize() for: "+
                      fileURI + ". Expect to read: "+
                                             keylen + " bytes. Read: " + offset + " bytes. Still expect to read: "+
                        bytesToRead + " bytes."));
            }
              
            key = new String(keybytes, "UTF-8");
            if ( ! key.equals("dataChunk") && 
                    ! key.equals("lastDataChunk") ) {
              fos.close();
              throw new InyoException(new IOException("Protocol error. While deserialize() file "+
                  fileURI + " expect to read PARAM_DATA_CHUNK or PARAM_DATA_LAST_CHUNK but instead got: "+
                key));
            }
            int valspec = din.readInt();
            vallen = valspec & 0x3fffffff;
            if (vallen < 0) {
              fos.close();
                throw new InyoException(new IOException("Invalid vallen in deserialize(): "+
                      vallen));
            }
          }
          else {
            firstTime = false;
          }
          
          if ( vallen > 0 ) {
            // The buffer is capped at 16 KB and reused, so a large declared vallen does not
            // allocate a large array.
            byte[] valbytes = new byte[Math.min(vallen, 1024*16)];

            offset = 0; int bytesToRead = vallen;

            for ( ;; ) {
              int curRead = din.read(valbytes, 0, Math.min(valbytes.length, bytesToRead));
              if ( curRead < 0) {
                break;
              }
              offset += curRead;
              bytesToRead -= curRead;
              totalSize+= curRead;
              if (totalSize < getMaxDocumentSizeBytes())
                  fos.write(valbytes, 0, curRead);
              if ( bytesToRead <= 0) {
                break;
              }
            }
            if (bytesToRead > 0) {
              fos.close();              
                throw new InyoException(new IOException("Incomplete read in deserialize(). Expect to read: "+
                        vallen + " bytes. Read: " + offset + " bytes. Still expect to read: "+
                        bytesToRead + " bytes."));
            }
          }
          firstTime = false;
        } while (!key.equals("lastDataChunk"));
      }
      
      fos.flush();
      fos.close();
      
      // The total is a long so chunk sums cannot overflow before the limit check; past the limit
      // the file is emptied as above.
      if (totalSize >= getMaxDocumentSizeBytes())
      {
        if (file.exists()) file.delete();
        file = new File(fileID);
        file.createNewFile();
        excp = new TextExceedsLimitException(InyoUtil.base64ToString(fileURI, "UTF-8") );
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.log(Level.FINEST,"\"" + InyoUtil.base64ToString(fileURI, "UTF-8") + 
              "\" file larger than maxDocumentSizeBytes, therfore the file size changed to 0.");
        return new ResetFileInputStream(fileID,0,excp);
      }
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.log(Level.FINEST,"\"" + InyoUtil.base64ToString(fileURI, "UTF-8") + "\" file was written to disk.");
      // The cast is safe only because the total is below the int limit here.
      return new ResetFileInputStream(fileID, (int)totalSize);
    } catch (IOException ioe) {
      InyoException e = null;
      if (InyoUtil.isOutOfDiskSpace(ioe))
        e = InyoUtil.createOutOfDiskSpaceException(ioe);
      dispose(fileID);
      if (e != null)
        throw e;
      else
        throw ioe;
    }
  }
  
  public ParserException getException()
  {
    return this.exception;
  }
  
  /**
   * Creates a new stream everytime is needed
   * @return a new stream form a file for each call
   * @throws IOException if problems readin a file
   */
  protected InputStream newStream() throws IOException {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.finer("Creating new stream for file ["+file+"]");
    if (file != null) {
      File tmpFile = new File(file);
      if (! tmpFile.exists()) 
        throw new IOException(file + " file not found.");
    }
    // When file is null, a FileInputStream is still attempted.
    return new BufferedInputStream(new FileInputStream(file), bufferSize);
  }

  /**
   * Will attempt to delete the file and all those files that failed to be disposed
   * earlier
   * @param fileID the file id to be disposed.
   * @return true if file was successfully disposed, false otherwise, when this
   *         method fails to dispose the file, it will be added to the staleFiles
   *         list.
   */
  public static boolean dispose(String fileID) {
    // Also retries every earlier failed deletion; entries whose files no longer exist are dropped
    // from the list.
    boolean deleted = false;
    if (fileID != null) {
      if (fileID != null)
      {
        File file = new File(fileID);
        if (file.exists())
          deleted = file.delete();
      }
      if (! deleted) {
        synchronized(staleFiles) {
          staleFiles.add(fileID);
        }
      }
    }
    synchronized (staleFiles) {
      for ( Iterator<String> i = staleFiles.iterator(); i.hasNext(); ) {
        File f = new File(i.next());
        if ( f.exists() ) {
          if (f.delete())
            i.remove();
        }
        else {
          i.remove();
        }
      }
    }
    return deleted;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable {
    try {
      // This finalizer deletes the temp file if dispose was never called.
      dispose();
    } finally {
      super.finalize();
    }
  }

}
