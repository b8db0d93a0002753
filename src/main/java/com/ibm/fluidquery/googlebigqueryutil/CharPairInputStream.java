package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Byte stream that returns each char of the reader as two bytes, high byte first, so 'A' gives
 * 0x00 then 0x41.
 */
public class CharPairInputStream extends InputStream
{
  private static String footprint = "$Revision$";
  private Reader reader;
  /**
   * When false, currentChar's low byte has not yet been returned.
   */
  boolean needsChar = true;
  boolean markedNeedsChar = false;
  int markedChar;
  int currentChar;

  public CharPairInputStream(Reader rdrSource)
  {
    reader = rdrSource;
  } // end of CharPairInputStream constructor

  /**
   * @return the number of bytes which can be read (or skipped over) from
   *         this input stream without blocking by the next caller of a
   *         method for this input stream.
   */
  @Override
  public int available() throws IOException
  {
    return needsChar ? 0 : 1; // only the pending low byte is known to be available
  } // end of available

  /**
   * Closes this input stream and releases any system resources associated
   * with the stream.
   */
  @Override
  public synchronized void close() throws IOException
  {
    reader.close();
  } // end of close

  /**
   * Marks the current position in this input stream.
   */
  @Override
  public synchronized void mark(int readAheadLimit)
  {
    markedNeedsChar = needsChar;
    markedChar = currentChar;

    try
    {
      // The byte limit is converted to chars, rounding up, so a limit of 3 marks 2 chars.
      reader.mark((readAheadLimit + 1) / 2); // two bytes per char
    }
    catch (IOException exc)
    {
    } // ignored
  } // end of mark

  /**
   * Tests if this input stream supports the <code>mark</code> and
   * <code>reset</code> methods.
   */
  @Override
  public boolean markSupported()
  {
    return reader.markSupported();
  } // end of markSupported

  /**
   * Reads the next byte of data from this input stream. Each char of the
   * reader is returned as two bytes, high byte first.
   * The value byte is returned as an <code>int</code> in the range
   * <code>0</code> to <code>255</code>.
   * If no byte is available because the end of the stream has been reached,
   * the value <code>-1</code> is returned.
   */
  @Override
  public synchronized int read() throws IOException
  {
    if (needsChar)
    {
      currentChar = reader.read();

      if (currentChar == -1)
      {
        return -1; // pass the end of data along
      }

      needsChar = false;

      // The low byte is held back for the next call.
      return (currentChar >> 8) & 0xff;
    }
    else
    {
      needsChar = true;

      return currentChar & 0xff;
    }
  } // end of read

  /**
   * Repositions this input stream to the position at the time the
   * <code>mark</code> method was last called on this input stream.
   */
  @Override
  public synchronized void reset() throws IOException
  {
    // The reader only returns to a char boundary. If the mark was taken between the two bytes of a
    // char, that char was already consumed from the reader, so its pending low byte is restored below.
    reader.reset(); // works at char level
    needsChar = true;

    if (!markedNeedsChar)
    {
      // The char whose low byte was pending at the mark is restored without reading the reader.
      currentChar = markedChar;
      needsChar = false;
    }
  } // end of reset
} // end of CharPairInputStream class
