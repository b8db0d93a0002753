/*
 * Adapts PrintWriter output to a java.util.logging Logger named at construction, and logs
 * everything at FINER. The print overloads only append to a line buffer, and println emits that
 * buffer as one record and empties it, so printed text is logged only once a println follows. The
 * write overloads skip the buffer and log each call at once as its own record. printf is not
 * supported and throws UnsupportedOperationException.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Logger;

public class CloudCommonLoggingWriter extends PrintWriter {

  static String footprint = "$Revision$";

  Logger logger = null;

  /**
   * Holds the text printed since the last println.
   */
  StringBuilder buffer = new StringBuilder();

  public CloudCommonLoggingWriter(String name) {
    // The overridden print, println and write methods send their output to the logger, not to this
    // CharArrayWriter.
    super(new CharArrayWriter());
    logger = Logger.getLogger(name);
  }

  @Override
  public void print(boolean b) {
    buffer.append(b);
  }

  @Override
  public void print(char ch) {
    buffer.append(ch);
  }

  @Override
  public void print(char[] s) {
    buffer.append(s);
  }

  @Override
  public void print(double d) {
    buffer.append(d);
  }

  @Override
  public void print(float f) {
    buffer.append(f);
  }

  @Override
  public void print(int i) {
    buffer.append(i);
  }

  @Override
  public void print(long l) {
    buffer.append(l);
  }

  @Override
  public void print(Object obj) {
    buffer.append(obj);
  }

  @Override
  public void print(String s) {
    buffer.append(s);
  }

  @Override
  public void println() {
    // A single leading newline is split off as an empty record, so "\nabc" logs "" and then "abc".
    if (buffer.length() > 0 && buffer.charAt(0) == '\n') {
      buffer.deleteCharAt(0);
      logger.finer("");
    }
    logger.finer(buffer.toString());
    buffer.setLength(0);
  }

  @Override
  public void println(boolean x) {
    print(x);
    println();
  }

  @Override
  public void println(char x) {
    print(x);
    println();
  }

  @Override
  public void println(char[] x) {
    print(x);
    println();
  }

  @Override
  public void println(double x) {
    print(x);
    println();
  }

  @Override
  public void println(float x) {
    print(x);
    println();
  }

  @Override
  public void println(int x) {
    print(x);
    println();
  }

  @Override
  public void println(long x) {
    print(x);
    println();
  }

  @Override
  public void println(Object x) {
    print(x);
    println();
  }

  @Override
  public void println(String x) {
    print(x);
    println();
  }

  @Override
  public void write(char buf[], int offset, int len) {
    String msg = new String(buf, offset, len);
    logger.finer(msg);
  }

  @Override
  public void write(int oneChar) {
    // oneChar is taken as a Unicode code point, so a value above 0xFFFF yields a two-char
    // surrogate pair.
    String msg = new String(new int[] { oneChar }, 0, 1);
    logger.finer(msg);
  }

  @Override
  public void write(String s, int offset, int len) {
    // If offset + len runs past the end of s, StringIndexOutOfBoundsException is thrown.
    logger.finer(s.subSequence(offset, offset + len).toString());
  }

  @Override
  public PrintWriter printf(Locale l, String format, Object... args) {
    throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
  }

  @Override
  public PrintWriter printf(String format, Object... args) {
    throw new UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
  }

}
