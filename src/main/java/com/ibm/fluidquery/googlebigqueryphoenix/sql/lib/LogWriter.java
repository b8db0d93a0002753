/*
 * Writes one-line log records to a file or to standard output, filtered by a numeric level from
 * LEVEL_OFF to LEVEL_RESULT. The constructor and setLevel both call ensureWriter, which opens the
 * writer lazily, or closes it when the level is off. Raising the level again therefore reopens the
 * file in append mode. Each log method builds its line in one shared StringBuilder while holding
 * the object lock, prints it, clears the builder and flushes.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.LogSupport;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class LogWriter {

  public static final int LEVEL_OFF = 0;

  public static final int LEVEL_ERROR = 1;

  public static final int LEVEL_NORMAL = 2;

  public static final int LEVEL_DETAIL = 3;

  public static final int LEVEL_RESULT = 4;

  public static final String ENGINE_TAG = "ENGINE";

  /**
   * Indexed by level, with one entry for each level up to LEVEL_RESULT.
   */
  public static final String[] SIMPLE_LEVEL_NAMES = { "", "ERROR ", "NORMAL", "DETAIL", "RESULT" };

  public static final String[] DETAILED_LEVEL_NAMES = { "", "BASIC ", "NORMAL", "DETAIL", "RESULT" };

  private PrintWriter writer;

  /**
   * A record is written when its level is at or below this value; at NORMAL (2), a DETAIL (3)
   * message is dropped and an ERROR (1) message is kept.
   */
  private int level;

  private boolean toConsole;

  private boolean extendedLevels;

  /**
   * Chosen once in the constructor and indexed by the message level, so any level outside 0 to 4
   * throws ArrayIndexOutOfBoundsException when a name is added.
   */
  String[] levelNames;

  private String filePath;

  /**
   * Reused for every record and cleared to length zero after each line; the synchronized log
   * methods keep two threads from mixing text in it.
   */
  private StringBuilder buffer;

  public LogWriter(String filename, int level, boolean showSeverityLevel) {
    // A null filename selects console output.
    this.toConsole = filename == null;
    this.filePath = filename;
    this.extendedLevels = showSeverityLevel;
    this.levelNames = showSeverityLevel ? DETAILED_LEVEL_NAMES : SIMPLE_LEVEL_NAMES;
    this.buffer = new StringBuilder(256);
    setLevel(level);
  }

  private void ensureWriter() {
    // LEVEL_OFF releases the writer, so the log methods return early while the level stays off.
    if (this.level == 0) {
      close();
    } else if (this.writer == null) {
      if (this.toConsole) {
        this.writer = new PrintWriter(System.out);
      } else {
        File out = new File(this.filePath);
        openFile(out);
      }
    }
  }

  // Falls back to the console when the file cannot be opened.
  private void openFile(File out) {
    try {
      ColumnarResult.getInstance().prepareFile(out);
      // Append mode keeps earlier lines when the file is reopened, and autoflush pushes out each
      // println.
      this.writer = new PrintWriter(new FileWriter(out, true), true);
    } catch (Exception ex) {
      this.toConsole = true;
      this.writer = new PrintWriter(System.out);
    }
  }

  public int getLevel() {
    return this.level;
  }

  public void setLevel(int level) {
    this.level = level;
    ensureWriter();
  }

  public PrintWriter getWriter() {
    return this.writer;
  }

  public synchronized void log(int level, String msg) {
    if (this.level < level)
      return;
    if (this.writer == null)
      return;

    this.buffer.append(LogSupport.linePrefix()).append(' ');
    // The level name is added only when showSeverityLevel was false, so output only ever shows
    // SIMPLE_LEVEL_NAMES entries.
    if (!this.extendedLevels)
      this.buffer.append(this.levelNames[level]).append(' ');

    this.buffer.append(msg);
    this.writer.println(this.buffer.toString());
    this.buffer.setLength(0);
    this.writer.flush();
  }

  public synchronized void logPair(int level, String tag, String param, String value) {
    if (this.level < level)
      return;
    if (this.writer == null)
      return;

    this.buffer.append(LogSupport.linePrefix()).append(' ');
    if (!this.extendedLevels)
      this.buffer.append(this.levelNames[level]).append(' ');

    this.buffer.append(tag).append(' ');
    this.buffer.append(param).append(' ').append(value);

    this.writer.println(this.buffer.toString());
    this.buffer.setLength(0);
    this.writer.flush();
  }

  public synchronized void logException(Throwable ex, String msg, int level) {
    // Only LEVEL_OFF suppresses exception records; the level argument just picks the printed name.
    if (this.level == 0)
      return;
    if (this.writer == null)
      return;

    this.buffer.append(LogSupport.linePrefix()).append(' ');
    if (!this.extendedLevels)
      this.buffer.append(this.levelNames[level]).append(' ');

    this.buffer.append(msg);
    // Frame 0 of a fresh Throwable is this method, so frame 1 names the code that called
    // logException.
    StackTraceElement[] trace = new Throwable().getStackTrace();
    if (trace.length > 1) {
      this.buffer.append(' ');
      this.buffer.append(trace[1].getClassName()).append('.');
      this.buffer.append(trace[1].getMethodName());
    }

    // The exception's own top frame shows where it was thrown; it is skipped when the trace is
    // empty.
    StackTraceElement[] strace = ex.getStackTrace();
    if (strace.length > 0) {
      this.buffer.append(' ');
      this.buffer.append(strace[0].getClassName()).append('.');
      this.buffer.append(' ').append(strace[0].getMethodName());
    }
    this.buffer.append(' ').append(ex.toString());

    this.writer.println(this.buffer.toString());
    this.buffer.setLength(0);
    this.writer.flush();
  }

  public void flush() {
    if (this.writer != null) {
      this.writer.flush();
    }
  }

  public void close() {
    // A console writer is left open so System.out stays usable; nulling the field lets
    // ensureWriter open a new writer later.
    if (this.writer != null && !this.toConsole) {
      this.writer.flush();
      this.writer.close();
    }
    this.writer = null;
  }

}
