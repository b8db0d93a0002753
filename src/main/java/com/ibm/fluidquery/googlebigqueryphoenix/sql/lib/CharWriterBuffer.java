/*
 * A Writer that keeps every char written in a growable in-memory array instead of passing it on,
 * and later hands the text back as a copy, a string, a reader or a write into another Writer. It
 * is the char counterpart of ByteBuffer2: once closed, writes, flush and reset throw while reads
 * still work, and once freed the array is dropped and reads throw too. Each write grows the array
 * to double its length or to the exact size needed, whichever is larger. Every public method
 * except flush is synchronized.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Writer;

public class CharWriterBuffer
  extends Writer
{
  /**
   * Only indexes below count hold written chars; null after free.
   */
  protected char[] buf;

  protected int count;
  
  /**
   * Set by close or free; it blocks writes, flush and reset.
   */
  protected boolean closed;  
  
  /**
   * Set only by free; it blocks every read of buf.
   */
  protected boolean freed;

  public CharWriterBuffer()
  {
    this(32);
  }

  /**
   * A size of zero is allowed: the first single-char write then grows the array to max(0, 1) = 1.
   */
  public CharWriterBuffer(int size) throws IllegalArgumentException
  {
    if (size < 0)
      throw new IllegalArgumentException("Negative initial size: " + size);
    buf = new char[size];
  }

  public synchronized void write( int c )
    throws IOException
  {
    checkNotClosed();
    int newCount = count + 1;
    // Example: a full 32-char array that needs one more char becomes max(64, 33) = 64 long.
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));
    buf[count] = (char)c;
    this.count = newCount;
  }

  public synchronized void write( char c[], int offset, int len )
    throws IOException
  {
    checkNotClosed();
    // The final test rejects an offset + len that overflowed to a negative number.
    if ((offset < 0) || (offset > c.length) || (len < 0) || 
        ((offset + len) > c.length) || ((offset + len) < 0))
      throw new IndexOutOfBoundsException();
    else if (len == 0)
      return;
    
    int newCount = count + len;
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));
    System.arraycopy(c, offset, buf, count, len);
    count = newCount;
  }

  /**
   * The same bounds rules as the char-array write, checked against the string length; a length of
   * zero returns before any growth.
   */
  public synchronized void write( String s, int offset, int len )
    throws IOException
  {
    checkNotClosed();
    int sLength = s.length();    
    if ((offset < 0) || (offset > sLength) || (len < 0) ||
        ((offset + len) > sLength) || ((offset + len) < 0))
      throw new IndexOutOfBoundsException();
    else if (len == 0)
      return;

    int newCount = count + len;
    // Writing 100 chars into an empty 32-char array grows it to max(64, 100) = 100.
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));

    s.getChars(offset, (offset + len), buf, count);
    count = newCount;
  }

  public void flush()    
    throws IOException
  {
    checkNotClosed();
  }

  /**
   * Reads check freed rather than closed, so a closed writer can still be copied out; nothing is
   * written when it is empty.
   */
  public synchronized void writeBufferTo(Writer out)
    throws IOException
  {
    checkNotFreed();
    if (count > 0)
      out.write(buf, 0, count);
  }

  public synchronized int capacity()
    throws IOException
  {
    checkNotFreed();
    return buf.length;
  }

  public synchronized void reset()
    throws IOException
  {
    checkNotClosed();
    count = 0;
  }

  public synchronized void trimToSize()
    throws IOException
  {
    checkNotFreed();
    // Shrinks the array to exactly count chars.
    if (buf.length > count)
      buf = grow(buf, count);
  }

  public synchronized char[] toCharArray()
    throws IOException
  {
    checkNotFreed();
    // grow returns a new array, so the caller gets a copy that later writes do not change.
    return grow(buf, count);
  }

  public synchronized int size()
    throws IOException
  {
    return count;
  }

  /**
   * Moves the end of the valid text without writing; chars in newly grown space are zero.
   */
  public synchronized void setCount(int newCount)
  {
    if (newCount < 0)
      throw new ArrayIndexOutOfBoundsException(newCount);
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));
    count = newCount;
  }

  public synchronized CharArrayReader toCharArrayReader()
    throws IOException
  {
    checkNotFreed();
    // CharArrayReader keeps a reference to buf, and free only nulls this field, so the reader
    // still sees the text while this writer becomes unusable.
    CharArrayReader reader = 
      new CharArrayReader(buf, 0, count);
    free();
    return reader;
  }

  public synchronized String toString()
  {
    try 
    {
      checkNotFreed();
    }
    catch(IOException e)
    {
      // toString cannot declare IOException, so the freed state is reported unchecked.
      throw new RuntimeException(e.toString());
    }
    return new String(buf, 0, count);
  }

  public synchronized void close()
    throws IOException
  {
    closed = true;
  }

  public synchronized boolean isClosed()
  {
    return closed;
  }

  public synchronized void free()
    throws IOException
  {
    closed = true;    
    freed = true;
    buf = null;
    count = 0;
  }

  public synchronized boolean isFreed()
  {
    return freed;
  }

  protected synchronized void checkNotClosed()
    throws IOException
  {
    if (closed)    
      throw new IOException("writer is closed.");
  }

  protected synchronized void checkNotFreed()
    throws IOException
  {
    if (freed)    
      throw new IOException("write buffer is freed.");
  }

  /**
   * Copies min(old length, newSize) chars, so it serves both for growing and for trimming.
   */
  protected char[] grow(char[] buf, int newSize)    
  {
    char[] newbuf = new char[newSize];
    System.arraycopy(buf, 0, newbuf, 0, 
                     Math.min(buf.length, newSize));          
    return newbuf;
  }

}
