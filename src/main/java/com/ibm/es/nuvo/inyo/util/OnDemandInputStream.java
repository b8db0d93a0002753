package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.parser.ParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps a stream so callers always get mark/reset: input below the threshold stays in memory,
 * larger input is later spooled to a temp file.
 */
public class OnDemandInputStream extends InputStream {

  private static final Logger s_logger = Logger.getLogger(OnDemandInputStream.class.getName());
  final static int MARKABLE_BUFFER_SIZE = 16384;

  /**
   * Mode of the InputStream.
   * INIT                    Initial state.
   * STREAM_ONLY             Input is based on the InputStream only.
   * STREAM_AND_FILE         Input is based on the InputStream and temp file.
   * ERROR                   An error has taken place.
   */
  final static int INIT = 0;
  final static int STREAM_ONLY = 1;
  final static int STREAM_AND_FILE = 2;
  final static int ERROR = 3;

  int mode = INIT;          // Current mode of this InputStream
  InputStream originalInputStream = null;  // Original InputStream passed in.
  InputStream liveInputStream = null;  // InputStream currently being read.
  byte[] readByteArray = null;    // Bytes read so far

  /**
   * Reads up to flushToDiskThreshold bytes eagerly in 16384-byte chunks; a threshold of 0 or less
   * reads nothing and selects STREAM_AND_FILE.
   */
  OnDemandInputStream(InputStream in, int flushToDiskThreshold) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    int readBytes = 0;
    int nRead;
    byte[] data = new byte[MARKABLE_BUFFER_SIZE];
    // The threshold is checked before each read, so the buffer can overshoot it by up to one
    // chunk, e.g. threshold 20000 ends after 32768 bytes.
    while ((readBytes < flushToDiskThreshold) && ((nRead = in.read(data, 0, data.length)) != -1)) {
      buffer.write(data,0, nRead);
      readBytes += nRead;
    }
    // Reaching end of input before the threshold means the whole input is buffered and the
    // original stream is no longer needed.
    if (readBytes < flushToDiskThreshold) {
      this.mode = STREAM_ONLY;
      liveInputStream = new ByteArrayInputStream(buffer.toByteArray());
    } else {
      this.mode = STREAM_AND_FILE;
      // Save the bytes read as the stream is changing over to ResetableInputStream.
      readByteArray = buffer.toByteArray();
      liveInputStream = new ByteArrayInputStream(readByteArray);
      // The original stream is kept only in this mode; readFully later copies the buffered prefix
      // and the rest of it into a file.
      originalInputStream = in;
    }
  }

  /**
   * Switches from the in-memory prefix to a file stream once the prefix is used up; it does
   * nothing outside STREAM_AND_FILE.
   */
  private void readFully() throws IOException {
    if (mode == STREAM_AND_FILE) {
      // The millisecond timestamp serves only as the document id given to the file factory and the
      // log line.
      String inputID = Calendar.getInstance().getTimeInMillis()+"";
      ResetFileInputStream resetableInputStream = null;
      try {
        resetableInputStream = ResetFileInputStream.generateResetFileInputStream(inputID, readByteArray, originalInputStream, 0);
        if (resetableInputStream.getException() != null)
        {
          // A size-limit error recorded on the file stream is rethrown here so the ParserException
          // branch below turns it into an IOException.
          throw resetableInputStream.getException();
        }
      } catch(InyoException i) {
        this.mode = ERROR;
        throw new IOException(i);
      } catch(ParserException pe) {
        // ERROR makes later reads return 0 or -1 and available return 0.
        this.mode = ERROR;
        throw new IOException(pe);
      }
      if (s_logger.isLoggable(Level.FINE)) {
        s_logger.fine("Saving document " + inputID + " stream to a file " + resetableInputStream.getFile()
            + " (size=" + resetableInputStream.available() + ") (stream was not markable)");
      }
      // The file holds the prefix followed by the rest of the input, so skipping the prefix length
      // continues exactly after the bytes already returned.
      liveInputStream = resetableInputStream;
      liveInputStream.skip(readByteArray.length);
      readByteArray = null;
      originalInputStream = null;
      // Dropping the prefix and original stream lets them be collected; every later call goes
      // straight to the file stream.
      mode = STREAM_ONLY;
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (mode == STREAM_AND_FILE) {
      // A result of -1 from the prefix means it is used up, so the call falls through to the
      // file stream.
      int numRead = liveInputStream.read(b, off, len);
      if (numRead >= 0)
        return numRead;
      else
        readFully();
    }
    if (mode == STREAM_ONLY) {
      return liveInputStream.read(b, off, len);
    }
    // Reached only in INIT or ERROR, where 0 is returned instead of -1.
    return 0;
  }

  /**
   * getAvailable
   * Returns the number of available bytes.
   * @return Available bytes.
   */
  public int available() throws IOException {
    if (mode == STREAM_AND_FILE) {
      // This sums the remaining prefix and what the original stream reports without blocking; it
      // is not the full remaining size.
      return liveInputStream.available() + originalInputStream.available();
    }
    if (mode == STREAM_ONLY) {
      return liveInputStream.available();
    } else {
      return 0;
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  public void close() throws IOException {
    // Closes the corresponding input stream
    if (liveInputStream != null) {
      // The original stream is not closed here.
      liveInputStream.close();
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#mark(int)
   */
  public synchronized void mark(int readlimit) {
    if (liveInputStream != null) {
      // Marks apply to whichever stream is live, so a mark set on the prefix does not carry over
      // to the file after the switch.
      liveInputStream.mark(readlimit);
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#reset()
   */
  public synchronized void reset() throws IOException {
    if (liveInputStream != null) {
      liveInputStream.reset();
    }
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#markSupported()
   */
  public boolean markSupported() {
    // Always true because both the byte array stream and the file stream support mark/reset.
    return true;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    // Same hand-over as the array read: end of the prefix triggers the switch, then the read is
    // retried on the file.
    if (mode == STREAM_AND_FILE) {
      int readByte = liveInputStream.read();
      if (readByte < 0)
        readFully();
      else
        return readByte;
    }
    if (mode == STREAM_ONLY) {
      return liveInputStream.read();
    }
    return -1;
  }

}
