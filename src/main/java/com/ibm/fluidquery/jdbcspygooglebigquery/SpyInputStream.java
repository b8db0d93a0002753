/*
 * Wraps an InputStream so each stream call is logged through a SpyLogger with its arguments and
 * result, between paired logger.enter and logger.leave calls. IOException, RuntimeException and
 * Error are printed as ***text*** and rethrown after fillInStackTrace. Any other Throwable is
 * handed to logger.sqlException and replaced by a new Error. The single-byte read prints its lines
 * only when wrapStreamsReadOnly is set.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.IOException;
import java.io.InputStream;

class SpyInputStream extends InputStream
{
  private static String footprint = "$Revision$";
  
  /**
   * The wrapped stream; every read, skip, mark, reset and close is forwarded to it.
   */
  private InputStream stream;
  private SpyLogger logger;
  private int id;
  /**
   * Class-wide counter, pre-incremented in the constructor, so streams log as InputStream[1],
   * InputStream[2] and so on.
   */
  private static int nextId = 0;
  
  
  SpyInputStream(InputStream stream, SpyLogger logger)
  {
    this.stream = stream;
    this.logger = logger;
    id = ++nextId;
  }
  
  
  public final int available() throws IOException
  {
    // Pattern used by the I/O methods: leave runs first on every exit, so enter and leave stay
    // paired, and only then is the error or OK line printed.
    logger.println("\n" + this + ".available()");
    logger.enter();
    int rc;
    try {
      rc = stream.available();
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      // fillInStackTrace rewrites the exception's trace to start at this wrapper method, so the
      // rethrown trace points here rather than inside the wrapped stream.
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      // Reached only for a checked Throwable that is not an IOException. It goes to
      // logger.sqlException, whose return value is dropped, and an Error with no message is thrown
      // because the method can declare only IOException.
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final void close() throws IOException
  {
    logger.println("\n" + this + ".close()");
    logger.enter();
    try {
      stream.close();
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    logger.println("OK");
  }
  

  public final void mark(int readlimit)
  {
    // mark and markSupported declare no checked exceptions and are forwarded directly. The
    // readlimit printed here is the number of bytes the wrapped stream may read before a reset.
    logger.println("\n" + this + ".mark(int readlimit)");
    logger.println("readlimit = " + readlimit);
    logger.enter();
    stream.mark(readlimit);
    logger.leave();
    logger.println("OK");
  }


  public final boolean markSupported()
  {
    logger.println("\n" + this + ".markSupported()");
    logger.enter();
    boolean rc = stream.markSupported();
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }


  public final int read() throws IOException
  {
    // read() runs once per byte, so without wrapStreamsReadOnly it prints nothing; enter and leave
    // still run on every call.
    if (logger.wrapStreamsReadOnly) {
      logger.println("\n" + this + ".read()");
    }
    logger.enter();
    int rc;
    try {
      // Per the InputStream contract, this returns a byte as 0 to 255, or -1 at end of stream;
      // that value is what the OK line prints.
      rc = stream.read();
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    if (logger.wrapStreamsReadOnly) {
      logger.println("OK (" + rc + ")");
    }
    return rc;
  }


  public final int read(byte b[]) throws IOException
  {
    logger.println("\n" + this + ".read(byte b[])");
    // Only the buffer length is logged, not its contents, since the read that follows fills it. A
    // null buffer is noted and still passed on, so the wrapped stream decides how to reject it.
    if (b != null) {
      logger.println("b.length = " + b.length);
    } else {
      logger.println("b = null");
    }
    logger.enter();
    int rc;
    try {
      rc = stream.read(b);
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    // rc is the number of bytes read, or -1 at end of stream.
    logger.println("OK (" + rc + ")");
    return rc;
  }


  public final int read(byte b[], int off, int len) throws IOException
  {
    logger.println("\n" + this + ".read(byte b[], int off, int len)");
    if (b != null) {
      logger.println("b.length = " + b.length);
    } else {
      logger.println("b = null");
    }
    logger.println("off = " + off);
    logger.println("len = " + len);
    logger.enter();
    int rc;
    try {
      rc = stream.read(b, off, len);
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }


  public final synchronized void reset() throws IOException
  {
    logger.println("\n" + this + ".reset()");
    logger.enter();
    try {
      // The wrapped stream may fail here, for example when no mark is set; that IOException is
      // logged and rethrown like any other.
      stream.reset();
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    logger.println("OK");
  }
  

  public final long skip(long n) throws IOException
  {
    logger.println("\n" + this + ".skip(long n)");
    logger.println("n = " + n);
    logger.enter();
    long rc;
    try {
      // rc can be less than n, including 0; the logged value is the count the wrapped stream
      // actually skipped.
      rc = stream.skip(n);
    } catch (IOException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      logger.leave();
      logger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable e) {
      logger.leave();
      logger.sqlException(e);
      throw new Error();
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }


  /**
   * Gives the prefix of each log line; it reads only the id, never the wrapped stream.
   */
  public final String toString()
  {
    return "InputStream[" + id + "]";
  }

}
