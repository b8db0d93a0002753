/*
 * An unsynchronized char accumulator with no closed or freed state. It is filled from a Reader,
 * either with exactly a given count of chars or until end of stream, or by appending single chars
 * and string slices. ensureCapacity doubles the array until the request fits, and copyChars or
 * toString return only the first length chars.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

public class CharBuffer2 {

  /**
   * Only the first length chars are valid; the array is often longer.
   */
  protected char buffer[];

  protected int length;

  public CharBuffer2(int size)
  {
    buffer = new char[size];
  }

  /**
   * The array is adopted without a copy and length starts at 0, so writes overwrite it from index
   * 0.
   */
  public CharBuffer2(char[] data)
  {
    buffer = data;
  }

  /**
   * Reader.read may return fewer chars than asked, so the loop repeats until size chars arrive; a
   * reader that ends early is closed and EOFException is thrown.
   */
  public CharBuffer2(Reader source, int size) throws IOException
  {
    buffer = new char[size];
    int needed = size;
    while (needed > 0)
    {
      int n = source.read(buffer, length, needed);
      if (n != -1)
      {
        needed -= n;
        length += n;
      }
      else
      {
        if (needed > 0)
        {
          source.close();
          throw new EOFException();
        }
        break;
      }
    }
  }

  /**
   * Reads until end of stream, starting with 128 chars and doubling each time the array fills, for
   * example to 256 after the first 128 chars.
   */
  public CharBuffer2(Reader source) throws IOException
  {
    int initialSize = 128;
    buffer = new char[initialSize];
    int needed = buffer.length - length;

    do
    {
      int n = source.read(buffer, length, needed);
      if (n == -1)
        break;
      length += n;
      needed = buffer.length - length;
      // Growing as soon as the array is full keeps needed above zero; a read of zero chars returns
      // 0, and the loop would never see end of stream.
      if (needed == 0)
        ensureCapacity(length * 2);
    } while (true);

  }

  public void write( int data )
  {
    if (length == buffer.length)
      ensureCapacity(length + 1 );
    buffer[length++] = (char)data;
  }

  /**
   * Returns the number of chars actually read, which is less than size if the reader ends early;
   * unlike the constructor it neither throws nor closes the reader.
   */
  public int readInto(Reader source, int size) throws IOException
  {
    ensureCapacity(length + size);
    int needed = size;
    while (needed > 0)
    {
      int n = source.read(buffer, length, needed);
      if (n != -1)
      {
        needed -= n;
        length += n;
      }
      else
        break;
    }
    return size - needed;
  }

  /**
   * Example: a 3-char array asked for 10 goes 3, 6, 12 and ends with 12 chars.
   */
  void ensureCapacity(int minCapacity)
  {
    if (minCapacity <= buffer.length)
      return;
    // start from at least one so doubling an empty buffer terminates
    int newCapacity = Math.max(buffer.length, 1);
    while (newCapacity < minCapacity)
      newCapacity *= 2;
    char[] newBuffer = new char[newCapacity];
    System.arraycopy(buffer, 0, newBuffer, 0, length);
    buffer = newBuffer;
  }

  public void write( String src, int off, int len )
  {
    ensureCapacity(length + len);
    src.getChars(off,off + len, buffer, length);
    length += len;
  }

  public void reset()
  {
    length = 0;
  }

  public void setBuffer(char[] newBuffer)
  {
    length = 0;
    buffer = newBuffer;
  }

  public char[] copyChars()
  {
    char[] destination = new char[length];
    System.arraycopy(buffer, 0, destination, 0, length);
    return destination;
  }

  /**
   * Returns the live array itself; only the first size() chars are meaningful.
   */
  public char[] getBuffer()
  {
    return buffer;
  }

  public int size()
  {
    return length;
  }

  public String toString()
  {
    return new String(buffer, 0, length);
  }
}
