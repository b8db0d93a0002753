/*
 * Wraps a Reader so that each call is forwarded unchanged to a delegate and traced through a
 * SpyLogger. The logged methods write the call name and any arguments, prefixed by this reader's
 * Reader[n] label, then bracket the delegate call with enter and leave, then log OK with any
 * result. A failure from the delegate is logged between *** markers and rethrown. The
 * single-character read is the one exception: it logs only when the logger's wrapStreamsReadOnly
 * flag is set.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.IOException;
import java.io.Reader;

/**
* Wrapper for Reader.
*/
class SpyReader extends Reader {

  /** Version number for this release. */
  private static String footprint = "$Revision$";

  //---------------------------------------------------------------------------
  // Member variables

  /** The real Reader to call. */
  private Reader delegateReader;

  /** The logger to use. */
  private SpyLogger spyLogger;

  /** Id number for this reader. */
  private int id;

  /** Id for the next reader. */
  private static int nextId = 0;

  //---------------------------------------------------------------------------
  // Construction/initialization

  SpyReader(final Reader reader, final SpyLogger spyLogger) {
    // The delegate is kept as given, and every Reader method below forwards to it, so its
    // position, mark and closed state are this wrapper's state too.
    delegateReader = reader;
    this.spyLogger = spyLogger;
    // The pre-increment makes the first reader 1, the second 2, and so on, and the number shows in
    // every log line through toString.
    id = ++nextId;
  }

  //---------------------------------------------------------------------------
  // Reader implementation

  @Override
  public final void close() throws IOException {
    // The call line is written before delegating, so a call that then fails still appears in the
    // log, followed by its *** line.
    spyLogger.println("\n" + this + ".close()");

    spyLogger.enter();
    // Each way out of this block calls leave once, keeping it paired with the enter above whether
    // the delegate returns or throws.
    try {
      delegateReader.close();
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      // fillInStackTrace records the current stack into the exception, which is then rethrown as
      // the same object and type.
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      // Any other Throwable is passed to sqlException, whose result is discarded, and a new Error
      // is thrown in its place.
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK");
  }

  @Override
  public final boolean ready() throws IOException {
    spyLogger.println("\n" + this + ".ready()");

    boolean isReady;

    spyLogger.enter();
    try {
      isReady = delegateReader.ready();
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    // The delegate's boolean is logged as true or false and returned unchanged.
    spyLogger.println("OK (" + isReady + ")");
    return isReady;
  }

  @Override
  public final void mark(final int readAheadLimit) throws IOException {
    spyLogger.println("\n" + this + ".mark(int readAheadLimit)");
    // The limit is logged as passed, and the delegate alone decides what a negative value or an
    // unsupported mark does.
    spyLogger.println("readAheadLimit = " + readAheadLimit);

    spyLogger.enter();
    try {
      delegateReader.mark(readAheadLimit);
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK");
  }

  @Override
  public final boolean markSupported() {
    spyLogger.println("\n" + this + ".markSupported()");

    spyLogger.enter();
    // No handler surrounds this call, so the delegate's answer or any exception it raises passes
    // straight to the caller.
    boolean isSupported = delegateReader.markSupported();
    spyLogger.leave();

    spyLogger.println("OK (" + isSupported + ")");
    return isSupported;
  }

  @Override
  public final int read() throws IOException {
    // Per-character reads are logged only when wrapStreamsReadOnly is set, so with it clear,
    // reading 1,000 characters one at a time adds no log lines.
    if (spyLogger.wrapStreamsReadOnly) {
      spyLogger.println("\n" + this + ".read()");
    }

    int chr;

    spyLogger.enter();
    try {
      // chr is a character code from 0 to 65535, or -1 at end of stream, as Reader.read defines
      // it.
      chr = delegateReader.read();
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    if (spyLogger.wrapStreamsReadOnly) {
      spyLogger.println("OK (" + chr + ")");
    }
    return chr;
  }

  @Override
  public final int read(final char[] buffer) throws IOException {
    spyLogger.println("\n" + this + ".read(char[] cbuf)");
    // A null buffer is logged here rather than dereferenced, but it is still handed to the
    // delegate, and any RuntimeException that follows is logged and rethrown below.
    if (buffer != null) {
      spyLogger.println("cbuf.length = " + buffer.length);
    } else {
      spyLogger.println("cbuf = null");
    }

    spyLogger.enter();
    // The -1 is only a starting value, because the try either assigns the delegate's count or
    // leaves the method by throwing.
    int retval = -1;
    try {
      retval = delegateReader.read(buffer);
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final int read(final char[] buffer, final int offset, final int length) throws IOException {
    spyLogger.println("\n" + this + ".read(char[] cbuf, int off, int len)");
    if (buffer != null) {
      spyLogger.println("cbuf.length = " + buffer.length);
    } else {
      spyLogger.println("cbuf = null");
    }
    // Offset and length are logged but not checked here, so for a 10-char buffer, off 8 and len 5
    // still go to the delegate, which decides the outcome.
    spyLogger.println("off = " + offset);
    spyLogger.println("len = " + length);

    spyLogger.enter();
    int retval = -1;
    try {
      retval = delegateReader.read(buffer, offset, length);
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final void reset() throws IOException {
    spyLogger.println("\n" + this + ".reset()");

    spyLogger.enter();
    try {
      // reset acts on the delegate's own mark, which was set directly on it through mark above.
      delegateReader.reset();
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK");
  }

  @Override
  public final long skip(final long count) throws IOException {
    spyLogger.println("\n" + this + ".skip(long n)");
    // The requested count is logged here and the count actually skipped appears in the OK line, so
    // n = 100 followed by OK (40) means the delegate skipped only 40.
    spyLogger.println("n = " + count);

    spyLogger.enter();
    long skipped = -1L;
    try {
      skipped = delegateReader.skip(count);
    } catch (IOException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (RuntimeException e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Error e) {
      spyLogger.leave();
      spyLogger.println("***" + e.toString() + "***");
      e.fillInStackTrace();
      throw e;
    } catch (Throwable t) {
      spyLogger.leave();
      spyLogger.sqlException(t);
      throw new Error();
    }
    spyLogger.leave();

    spyLogger.println("OK (" + skipped + ")");
    return skipped;
  }

  @Override
  public final String toString() {
    // This label prefixes every log line, and because nextId is shared by all readers, the third
    // one created logs as Reader[3].close().
    return "Reader[" + id + "]";
  }
}

// End SpyReader.java
