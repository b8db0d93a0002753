package com.ibm.fluidquery.googlebigqueryutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the basic abstraction of the underlying data storage that 
 * can be used by the emulation layer to get easy access to data 
 * contents.
 * 
 */

public interface PagedStorage {

  /**
   * Interface fields are implicitly static and final, so this is a shared constant.
   */
  public static final String footprint = "$Revision$";


  /**
   * Write a single character starting from the given
   * offset into the paged storage.
   * 
   * @param position
   *          The offset in the stream at which to write the data
   * @param data
   *          The data to save.
   * @return
   *          The number of bytes written.
   * @throws ConversionException
   *          Thrown for the classes defined exceptions.
   */

  public abstract int writeChar ( long position, char data)
     throws ConversionException;

  /**
   * Write characters starting from the given
   * offset into the paged storage.
   * 
   * @param position
   *          The offset in the stream at which to write the data
   * @param data
   *          The data to save.
   * @return
   *          The number of bytes written.
   * @throws ConversionException
   */

  public abstract int writeChars ( long position, char[] data)
     throws ConversionException;

  /**
   * Read a range of characters from the paged storage and return the actual 
   * number of characters read.
   * 
   * @param position
   *          The position in the paged storage at which to read.
   * @param dest
   *          The array in which to place the data.
   * @param offset
   *          The offset in the destination. 
   * @param charsToRead
   *          The number of characters to read.
   * @return
   *          The number of characters read.
   * @throws ConversionException
   *          If there's a conversion problem.
   */

  public abstract int readCharRange ( long position, char dest[], int offset, int charsToRead ) 
    throws ConversionException;

  /**
   * Reads a single character from the given position.
   * 
   * @param position
   *          The position in the paged storage at which to read.
   * @return
   *          The character read.
   * @throws ConversionException
   *          If there's a conversion problem.
   */

  public char readChar ( long position) 
    throws ConversionException;

  /**
   * Read a number of character starting at a numeric offset.
   * They might not all be found in a single buffer.
   * 
   * @param position
   *          The offset in the stream at which to read a data
   * @param numChars
   *          The number of characters to read.
   * @return
   *          The characters read.
   * @throws ConversionException
   */

  public abstract char[] readChars ( long position, int numChars )
     throws ConversionException;

  /**
   * Write a range of characters into paged storage.
   * 
   * @param position
   *          The position in the paged storage range.
   * @param src
   *          The array holding the data.
   * @param offset
   *          The offset in the source. 
   * @param charsToWrite
   *          The number of characters to write.
   * @return
   *          The total characters written.
   * @throws ConversionException
   *          If there's a conversion problem.
   */

  public abstract int writeCharRange ( long position, char src[], int offset, int charsToWrite ) 
    throws ConversionException;

  /**
   * Get an inputstream attached to the paged storage.
   * 
   * @return
   *      An inputstream attached to the paged storage.
   */
  public InputStream getInputStream ( );

  /**
   * Get an outputstream attached to the paged storage.
   * 
   * @return
   *      An outputstream attached to the paged storage.
   */
  public OutputStream getOutputStream ( );

  /**
   * Force any current data to go to the backing store.
   * @throws ConversionException 
   */

  public abstract void sync ( ) throws ConversionException;

  /**
   * truncate the backing store and resize the pages.
   * @throws ConversionException 
   */

  public abstract void truncate (long length) throws ConversionException;

  /**
   * Turn write through caching on or off.
   */

  public abstract void setWriteThrough (boolean value ) throws ConversionException;

  /**
   * Report back on the content size of the storage.
   */
  public abstract long getSize ( );
  
  /**
   * Read a byte range, and decode it to characters.
   */ 
  public abstract int readBytesDecoded( long position, 
                                           byte bytes[], 
                                           int  startChar,
                                           int  charsToDecode,
                                           ByteDecoder decoder,
                                           int[] counts) throws ConversionException;

  /**
   * Encode characters to bytes and write the byte range.
   */ 
  public abstract int writeBytesEncoded( long position, 
                                         byte bytes[], 
                                         int  startChar,
                                         int  charsToEncode,
                                         CharToByteCoder encoder,
                                         int[] counts) throws ConversionException;


}
