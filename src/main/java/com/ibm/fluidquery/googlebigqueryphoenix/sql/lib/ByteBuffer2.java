/*
 * An in-memory byte sink, usable wherever an OutputStream is expected, that appends every write to
 * a growable array and hands the bytes back as a copy, a string, another stream or an input
 * stream. State moves one way: open, then closed, where writes, flush and reset throw but the
 * bytes stay readable, then freed, where the array is dropped and reads throw as well. The array
 * grows to double its length or to the exact size needed, whichever is larger. Every public method
 * except flush is synchronized, so one instance can be shared between threads.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteBuffer2
  extends OutputStream
{
  /**
   * Only indexes below count hold written data; the field is null once free has run.
   */
  protected byte[] buf;

  protected int count;
  
  /**
   * Set by close or free; it stops writes and reset but not reads.
   */
  protected boolean closed;
  
  /**
   * Set only by free; it stops every read of buf.
   */
  protected boolean freed;

  public ByteBuffer2()
  {
    this(32);
  }

  /**
   * A size of zero is allowed: the first write then grows the array to max(0, 1) = 1 byte.
   */
  public ByteBuffer2(int size) throws IllegalArgumentException
  {
    if (size < 0)
      throw new IllegalArgumentException("Negative initial size: " + size);
    buf = new byte[size];
  }
  
  public synchronized void write( int b )
    throws IOException
  {
    checkNotClosed();
    int newCount = count + 1;
    // Example: a full 32-byte array that needs one more byte becomes max(64, 33) = 64 bytes long.
    if (newCount > buf.length) 
      buf = grow(buf, Math.max(buf.length << 1, newCount));

    buf[count] = (byte)b;
    this.count = newCount;
  }

  public synchronized void write(byte c[], int offset, int len)
    throws IOException
  {
    checkNotClosed();
    // The last test catches an int overflow of offset + len, whose negative sum would pass the >
    // c.length test.
    if ((offset < 0) || (offset > c.length) || (len < 0) ||
        ((offset + len) > c.length) || ((offset + len) < 0)) 
      throw new IndexOutOfBoundsException();
    else if (len == 0)
      return;
    
    int newCount = count + len;
    // Doubling alone can be too small for a large write: 100 bytes into an empty 32-byte array
    // gives max(64, 100) = 100.
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));

    System.arraycopy(c, offset, buf, count, len);
    count = newCount;
  }

  public void flush()
    throws IOException
  {
    checkNotClosed();
  }

  public synchronized void writeTo(OutputStream out)
    throws IOException
  {
    // Reads check freed rather than closed, so a closed buffer can still be drained.
    checkNotFreed();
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
    // Shrinks to exactly count bytes; a later write grows it again.
    if (buf.length > count)
      buf = grow(buf, count);
  }

  public synchronized byte[] toByteArray()
    throws IOException
  {
    checkNotFreed();
    // grow returns a new array, so the caller gets a copy of the count bytes that later writes do
    // not change.
    return grow(buf, count);
  }  
  
  public synchronized int size()
    throws IOException
  {
    return count;
  }

  public synchronized void setCount(int newCount)
  {
    if (newCount < 0) 
      throw new ArrayIndexOutOfBoundsException(newCount);
    if (newCount > buf.length)
      buf = grow(buf, Math.max(buf.length << 1, newCount));
    count = newCount;
  }
  
  public synchronized ByteArrayInputStream toInputStream()
    throws IOException
  {
    checkNotFreed();
    // ByteArrayInputStream keeps a reference to buf rather than a copy, and free only nulls this
    // object's field, so the returned stream still reads the bytes after this buffer becomes
    // unusable.
    ByteArrayInputStream in = 
      new ByteArrayInputStream(buf, 0, count);
    free();
    return in;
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
    // Decodes with the platform default charset; toStringWithCharset takes an explicit one.
    return new String(buf, 0, count);
  }
        
  public synchronized String toStringWithCharset(String charset)
    throws IOException, UnsupportedEncodingException
  {
    checkNotFreed();
    return new String(buf, 0, count, charset);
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
      throw new IOException("stream is closed.");
  }

  protected synchronized void checkNotFreed()
    throws IOException
  {
    if (freed)
      throw new IOException("stream buffer is freed.");
  }

  /**
   * Copies min(old length, newSize) bytes, so the same helper both enlarges and truncates; callers
   * must store the returned array.
   */
  protected byte[] grow(byte[] buf, int newSize)
  {
    byte[] newbuf = new byte[newSize];
    System.arraycopy(buf, 0, newbuf, 0, 
                     Math.min(buf.length, newSize));          
    return newbuf;
  }


}
