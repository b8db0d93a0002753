/*
 * Sends print-stream output into size-capped, rotating trace files named after the collection,
 * inside a luceneLogs folder under the configured log path. The constructor opens or appends to
 * trace0.log and writes a start banner. Each overridden print, write, append and format call adds
 * an estimated byte count to a shared counter through ensureLog, while holding the current
 * stream's lock, before delegating. When the counter passes MAX_LOG_SIZE_BYTES, rollOver closes
 * the file, rotate shifts older files up one number and drops the highest, and a fresh trace0.log
 * gets a new banner. The static limits apply to every instance.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.logging.XMLLogRecordFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps the index writer logging stream:<br>
 * 1. If the log file is already filled to capacity, starts a new log file.<br>
 * 2. Removes older log files.
 *
 */
public class PrintStreamWrapper extends PrintStream {
  private static String s_className = PrintStreamWrapper.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  /**
   * Filled with the collection name and the formatted current time; written when a wrapper is
   * created and again after each roll-over.
   */
  private static final String START_MESSAGE = "################### Opened/Reopened index writer for collection \"%s\" at time:  %s ###################\n"; //$NON-NLS-1$
  private static final String LOG_FILE_EXTENSION = ".log"; //$NON-NLS-1$

  /**
   * Defaults shared by all instances: a file rolls over once the estimated size passes 20,000,000
   * bytes, and rotation keeps numbers 0 to MAX_NUMBER_OF_LOGS - 1, so ten files by default.
   */
  private static long MAX_LOG_SIZE_BYTES = 20000000;
  private static int MAX_NUMBER_OF_LOGS = 10;

  /**
   * Fixed byte charges for primitive values; they estimate rather than measure the printed text,
   * so print(12345) is charged 4 bytes though five digits are written.
   */
  private static final int BOOLEAN_SIZE = 1;
  private static final int CHAR_SIZE = 2;
  private static final int INT_SIZE = 4;
  private static final int LONG_SIZE = 8;
  private static final int FLOAT_SIZE = 4;
  private static final int DOUBLE_SIZE = 8;
  /**
   * Byte length of the platform line separator, computed once in the static block.
   */
  private static final int LINE_SEPERATOR_SIZE;

  /**
   * Estimated bytes in the current trace0 file; seeded from the existing file length when the
   * constructor appends to it.
   */
  private AtomicLong logSize = new AtomicLong(0);
  private String fileNamePrefix;
  /**
   * Suffix counter for the fallback extension .log.N that rotate uses when trace0 can neither be
   * renamed nor deleted; reset to 0 after each successful roll-over.
   */
  private int logExtensionNum = 0;
  private String collectionName = ""; //$NON-NLS-1$
  private String encoding;

  /**
   * The real file stream that the overrides delegate to and lock on; rollOver replaces it.
   */
  private PrintStream printStream = null;
  /**
   * Makes close run its body once; later calls do nothing.
   */
  private boolean closing = false;

  public PrintStreamWrapper (String encoding, String collectionName) throws UnsupportedEncodingException, FileNotFoundException {
    // PrintStream needs an underlying stream; this byte-array sink gets only what reaches the
    // superclass directly, since the overrides send output to printStream.
    super (new ByteArrayOutputStream (), false, encoding);

    this.encoding = encoding;
    this.collectionName = collectionName;
    File luceneLogFolder = new File (ConfigurationManager.getLogPath () + File.separator + "luceneLogs"); //$NON-NLS-1$
    // The mkdirs result is not checked; if the folder still does not exist, opening the log file
    // throws FileNotFoundException out of the constructor.
    if (! luceneLogFolder.exists ()) {
      luceneLogFolder.mkdirs ();
    }

    fileNamePrefix = luceneLogFolder.getAbsolutePath () + File.separator + this.collectionName + "_trace"; //$NON-NLS-1$

    // Autoflush is on, so each println reaches the file promptly; initOutputStream may already
    // have rotated a full file.
    printStream = new PrintStream (initOutputStream (), true, encoding);
    logExtensionNum = 0;

    // logSize is non-zero only when initOutputStream appended to an existing file, so a blank line
    // separates the new banner from the old content.
    if (logSize.get () > 0) {
      println ();
    }

    // Goes through the overridden println, so the banner is counted in logSize.
    println (String.format (START_MESSAGE, collectionName, XMLLogRecordFormatter.getISO8601Date (System.currentTimeMillis ())));

    if (s_logger.isLoggable (Level.FINER)) {
      s_logger.log (Level.FINER, "Created lucene logging for collection: " + collectionName + ". Max number of logs: " + MAX_NUMBER_OF_LOGS + ". Max log size: " + MAX_LOG_SIZE_BYTES + " bytes."); //$NON-NLS-1$
    }
  }

  /**
   * Adds the pending write to the counter first; if that crosses the limit, it rolls over and
   * restarts the count at just the pending bytes. Example: limit 100, counter 95, write 10 gives
   * 105, roll over, counter 10.
   */
  private void ensureLog(int numOfBytesToWrite) {
    if (logSize.addAndGet (numOfBytesToWrite) > MAX_LOG_SIZE_BYTES) {
      rollOver ();
      logSize.set (numOfBytesToWrite);
    }
  }

  private void rollOver() {
    if (s_logger.isLoggable (Level.FINER)) {
      s_logger.log (Level.FINER, "Rolling over indexer log for collection: " + collectionName + ", since it reached size of: "+ logSize.get () + " bytes.");
    }
    // The old stream is flushed and closed before rotate renames trace0, so the rename acts on a
    // finished file.
    printStream.flush ();
    printStream.close ();

    logSize.set (0);
    PrintStream newStream = null;
    try {
      // rotate shifts existing files and returns the path for a fresh file; FileOutputStream
      // without append truncates it.
      newStream = new PrintStream (new FileOutputStream (rotate (LOG_FILE_EXTENSION)), true, encoding);
      logExtensionNum = 0;
    } catch (Exception e) {
      s_logger.log (Level.SEVERE, "Failed to create a new IndexWriterPrintStream as part of the roll over. Error details: \n " + ExtendedException.getFormattedText (e));
    }

    if (newStream != null) {
      printStream = newStream;
      println (String.format (START_MESSAGE, collectionName, XMLLogRecordFormatter.getISO8601Date (System.currentTimeMillis ())));
    }
  }

  /**
   * Walks from the highest number down, so each file moves into a slot already vacated: with files
   * trace0 to trace3, 3 becomes 4, then 2 becomes 3, down to 0 becoming 1, leaving trace0 free.
   * The file at MAX_NUMBER_OF_LOGS - 1 is deleted, and a file whose successor exists or whose
   * rename fails is deleted instead. Returns trace0 plus the extension.
   */
  private File rotate(String extension) {
    boolean newFExists, renamedSuccessfully, deletedSuccessfully; 

    for (int i = MAX_NUMBER_OF_LOGS - 1; i >= 0; i--) {
      renamedSuccessfully = true;
      deletedSuccessfully = true; 

      File f = new File (fileNamePrefix + i + extension);
      if (f.exists ()) {
        if (i == MAX_NUMBER_OF_LOGS - 1) {
          f.delete ();
        } else {
          File newF = new File (fileNamePrefix + (i + 1) + extension);
          newFExists = newF.exists ();
          if (! newFExists) {
            renamedSuccessfully = f.renameTo (newF);
          }

          if (newFExists || ! renamedSuccessfully) {
            deletedSuccessfully = f.delete ();

            if (! deletedSuccessfully) {
              // If trace0 can be neither moved nor deleted, rotation restarts on the .log.N series
              // with the next suffix, for example .log.1, and returns that series' trace0 file.
              if (i == 0) {
                return rotate (LOG_FILE_EXTENSION + "." + ++logExtensionNum); //$NON-NLS-1$
              }
            }
          }
        }
      }
    }

    return new File (fileNamePrefix + "0" + extension); //$NON-NLS-1$
  }

  private FileOutputStream initOutputStream () throws FileNotFoundException {
    // Appends to an existing trace0.log below the limit, rotates when it is at or above the limit,
    // and otherwise creates the file.
    File logFile = new File (fileNamePrefix + "0" + LOG_FILE_EXTENSION); //$NON-NLS-1$
    if (logFile.exists ()) {
      long logFileSize = logFile.length ();
      if (logFileSize < MAX_LOG_SIZE_BYTES) {
        logSize.set (logFileSize);
        return new FileOutputStream (logFile, true);
      }

      return new FileOutputStream (rotate (LOG_FILE_EXTENSION));
    }

    return new FileOutputStream (logFile);
  }

  static {
    int lineSeperatorSize;
    try {
      // UTF-8 byte count of the separator: 1 for \n, 2 for \r\n, 0 when the property is absent.
      lineSeperatorSize = System.getProperty ("line.separator", "").getBytes ("UTF-8").length; //$NON-NLS-1$
    } catch (UnsupportedEncodingException e){
      lineSeperatorSize = 2; // We charged the other extreme
    }
    LINE_SEPERATOR_SIZE = lineSeperatorSize;
  }

  @Override
  public void write(int b) {
    // Holding the stream's lock keeps the count and the write paired across threads; INT_SIZE is
    // charged though one byte is written.
    synchronized (printStream) {
      ensureLog (INT_SIZE);
      printStream.write (b);
    }
  }

  @Override
  public void write(byte buf[], int off, int len) {
    synchronized (printStream) {
      // Charges exactly len bytes.
      ensureLog (len);
      printStream.write (buf, off, len);
    }
  }

  @Override
  public void print(boolean b) {
    synchronized (printStream) {
      ensureLog (BOOLEAN_SIZE);
      printStream.print (b);
    }
  }

  @Override
  public void print(char c) {
    synchronized (printStream) {
      ensureLog (CHAR_SIZE);
      printStream.print (c);
    }
  }

  @Override
  public void print(int i) {
    synchronized (printStream) {
      ensureLog (INT_SIZE);
      printStream.print (i);
    }
  }

  @Override
  public void print(long l) {
    synchronized (printStream) {
      ensureLog (LONG_SIZE);
      printStream.print (l);
    }
  }

  @Override
  public void print(float f) {
    synchronized (printStream) {
      ensureLog (FLOAT_SIZE);
      printStream.print (f);
    }
  }

  @Override
  public void print(double d) {
    synchronized (printStream) {
      ensureLog (DOUBLE_SIZE);
      printStream.print (d);
    }
  }

  @Override
  public void print(char[] s) {
    synchronized (printStream) {
      // Charges two bytes per char, whatever the encoding.
      ensureLog (s.length * CHAR_SIZE);
      printStream.print (s);
    }
  }

  @Override
  public void print(String s) {
    synchronized (printStream) {
      try {
        // String.valueOf turns null into "null", matching what PrintStream prints; with an
        // unsupported encoding the text is still printed but not counted.
        ensureLog (String.valueOf (s).getBytes (encoding).length);
      }
      catch (UnsupportedEncodingException e) {
        // If the user sends a bad encoding we can't log anything but we should still print the message.
        s_logger.log (Level.SEVERE, "Error while trying to write to PrintStreamWrapper for collection: " + collectionName + ": " + ExtendedException.getFormattedText (e));
      }
      printStream.print (s);
    }
  }

  @Override
  public void print(Object obj) {
    synchronized (printStream) {
      String s = String.valueOf (obj);
      // Guards against a toString that returns null, so getBytes cannot fail on it.
      if (s == null) {
        s = "null"; //$NON-NLS-1$
      }

      try {
        ensureLog (s.getBytes (encoding).length);
      }
      catch (UnsupportedEncodingException e) {
        // If the user sends a bad encoding we can't log anything but we should still print the message.
        s_logger.log (Level.SEVERE, "Error while trying to write to PrintStreamWrapper for collection: " + collectionName + ": " + ExtendedException.getFormattedText (e));
      }
      printStream.print (obj);
    }
  }

  @Override
  public void println() {
    synchronized (printStream) {
      // The only println that charges the separator; the println overloads that take a value count
      // only the value.
      ensureLog (LINE_SEPERATOR_SIZE);
      printStream.println ();
    }
  }

  @Override
  public void println(boolean x) {
    synchronized (printStream) {
      ensureLog (BOOLEAN_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(char x) {
    synchronized (printStream) {
      ensureLog (CHAR_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(int x) {
    synchronized (printStream) {
      ensureLog (INT_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(long x) {
    synchronized (printStream) {
      ensureLog (LONG_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(float x) {
    synchronized (printStream) {
      ensureLog (FLOAT_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(double x) {
    synchronized (printStream) {
      ensureLog (DOUBLE_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(char x[]) {
    synchronized (printStream) {
      ensureLog (x.length * CHAR_SIZE);
      printStream.println (x);
    }
  }

  @Override
  public void println(String x) {
    synchronized (printStream) {
      try {
        ensureLog (String.valueOf (x).getBytes (encoding).length);
      } catch (UnsupportedEncodingException e) {
        // If the user sends a bad encoding we can't log anything but we should still print the message.
        s_logger.log (Level.SEVERE, "Error while trying to write to PrintStreamWrapper for collection: " + collectionName + ": " + ExtendedException.getFormattedText (e));
      }
      printStream.println (x);
    }
  }

  @Override
  public void println(Object x) {
    synchronized (printStream) {
      String s = String.valueOf (x);
      if (s == null) {
        s = "null"; //$NON-NLS-1$
      }
      try {
        ensureLog (s.getBytes (encoding).length);
      } catch (UnsupportedEncodingException e) {
        // If the user sends a bad encoding we can't log anything but we should still print the message.
        s_logger.log (Level.SEVERE, "Error while trying to write to PrintStreamWrapper for collection: " + collectionName + ": " + ExtendedException.getFormattedText (e));
      }
      printStream.println (x);
    }
  }

  @Override
  public PrintStream append(CharSequence csq) {
    synchronized (printStream) {
      // A null sequence is counted as the four chars of "null".
      ensureLog (String.valueOf (csq).length () * CHAR_SIZE);
      return printStream.append (csq);
    }
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    synchronized (printStream) {
      ensureLog ((end - start) * CHAR_SIZE);
      return printStream.append (csq, start, end);
    }
  }

  @Override
  public PrintStream append(char c) {
    synchronized (printStream) {
      ensureLog (CHAR_SIZE);
      return printStream.append (c);
    }
  }

  @Override
  public void close() {
    // Locks on the wrapper itself, unlike the write methods, which lock on printStream.
    synchronized (this) {
      if (! closing) {
        closing = true;

        // Closes the byte-array sink first, then the file stream.
        super.close ();
        if (printStream != null) {
          printStream.close ();
        }

        if (s_logger.isLoggable (Level.FINER)) {
          s_logger.log (Level.FINER, "Closed PrintStreamWrapper for collection: " + collectionName + ". Current log size: " + logSize.get () + " bytes.");
        }
      }
    }
  }

  /**
   *  Do not call this function without closing the index writer! 
   */
  public static void setMaxLogSize(long sizeOfLog) {
    // Static, so it changes the limit for every wrapper; ensureLog and initOutputStream read it on
    // each call.
    MAX_LOG_SIZE_BYTES = sizeOfLog;
  }

  /**
   * Do not call this function without closing the index writer! 
   */
  public static void setMaxNumberOfLogs(int numOfLogs) {
    // Also static; rotate reads it on its next run to pick the highest number it keeps.
    MAX_NUMBER_OF_LOGS = numOfLogs;
  }

  @Override
  public PrintStream printf(String format, Object... args) {
    // Routes through format so the output is counted.
    return format (format, args);
  }

  @Override
  public PrintStream printf(Locale l, String format, Object... args) {
    return format (l, format, args);
  }

  @Override
  public PrintStream format(String format, Object... args) {
    // Sized before taking the lock; the estimate is the format string plus each argument's text,
    // not the formatted result.
    int size = getFormatSize (format, args);
    synchronized (printStream) {
      ensureLog (size);
      return printStream.format (format, args);
    }
  }

  @Override
  public PrintStream format(Locale l, String format, Object... args) {
    int size = getFormatSize (format, args);
    synchronized (printStream) {
      ensureLog (size);
      return printStream.format (l, format, args);
    }
  }

  /**
   * Example: "%d docs" with argument 42 gives 7 + 2 = 9 bytes. A null args array counts only the
   * format. An encoding failure is logged once after the loop, and the partial total is returned.
   */
  private int getFormatSize (String format, Object... args) {
    UnsupportedEncodingException ex = null;
    String s;
    int size = 0;

    try {
      size += format.getBytes (encoding).length;
    } catch (UnsupportedEncodingException e) {
      ex = e;
    }

    if (args != null) {
      for (int i = 0; i < args.length; i ++) {
        s = String.valueOf (args[i]);
        if (s == null) {
          s = "null"; //$NON-NLS-1$
        }

        try {
          size += s.getBytes (encoding).length;
        } catch (UnsupportedEncodingException e) {
          ex = e;
        }
      }
    }

    if (ex != null) {
      s_logger.log (Level.SEVERE, "Error while trying to write to PrintStreamWrapper for collection: " + collectionName + ": " + ExtendedException.getFormattedText (ex));
    }

    return size;
  }
}
