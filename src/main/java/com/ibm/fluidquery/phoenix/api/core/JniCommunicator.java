/*
 * Serves as a byte-level request endpoint: execute takes a buffer holding a packet-type byte and a
 * 4-byte big-endian length, then checks that header. It decodes the request into a Result and
 * either connects (type 31) or hands the request to the current session, then serializes the
 * outcome into a reused reply buffer. Malformed headers get a fixed error reply, and failures
 * during processing are encoded as error results. The constructor configures Connection2, sets up
 * logging and tries to load a fixed list of driver classes; loadDriver does the same for one named
 * class and returns a status record. Requests other than connect rely on the session created by a
 * prior successful connect.
 */
package com.ibm.fluidquery.phoenix.api.core;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.AsyncLogBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.Result;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.rowio.RowWriter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JniCommunicator {

    static String footprint = "$Revision$";

    /**
     * Created once with a null first argument and the logger; passed to every Connection2.connect
     * call.
     */
    private final PhoenixError apiContext;
  
     /**
      * Seeds each ResponseWriter and is replaced by that writer's toByteArray result, which then
      * seeds the next reply.
      */
     private byte[] replyBuffer = new byte[4096];
  
    private final AsyncLogBuilder logger;
  
    /**
     * Preallocated reply that abort returns for every malformed request; the same array instance
     * is returned each time.
     */
    private static final byte[] errorReply = new byte[37];
  
    static {
      // set up generic reply used for protocol errors
      errorReply[0] = (byte) 2;
      // message length
      errorReply[4] = (byte) 37;
      errorReply[9] = (byte) 5;
      errorReply[20] = (byte) 'A';
      errorReply[21] = (byte) 'B';
      errorReply[22] = (byte) 'O';
      errorReply[23] = (byte) 'R';
      errorReply[24] = (byte) 'T';
      // rest of reply stays zero because array is freshly allocated
    }
  
    /**
     * Used twice in execute: as the minimum buffer size before extractInt reads bytes 1 to 4, and
     * as the smallest allowed declared length.
     */
    private static final int HEADER_LENGTH = 5;
  
   /**
    * Passed to every RequestReader and ResponseWriter; its time zone is logged on connect.
    */
   private final GregorianCalendar calendar = new GregorianCalendar();
  
    /**
     * Set only by a successful connect; before that it is null, and non-connect requests end in an
     * error result from the inner catch.
     */
    private Connection2 session;
  
    /**
     * Loaded and initialized by the constructor through Class.forName; entries absent from the
     * class path are skipped silently.
     */
    private static final String[] legacyDriverClasses = new String[] {
      "com.ibm.fluidquery.jdbc.autorest.AutoRESTDriver",
      "com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryDriver",
      "com.ibm.fluidquery.jdbc.sforce.SForceDriver",
      "com.ibm.fluidquery.jdbc.snowflake.SnowflakeDriver" };
  
    /**
     * Status values written as the first byte of the loadDriver response.
     */
    static final int STATUS_FAILURE = 0;
  
    static final int STATUS_SUCCESS = 1;
  
    /**
     * Value at offset 4 that checkForOldConnect treats as an old-style connect.
     */
    private static final int OLD_CONNECT_TYPE = 17;
  
    /**
     * The logger is created before apiContext and loadLegacyDrivers, since both use it.
     */
    public JniCommunicator(String connectConfig, String selectConfig) {
      Connection2.configure(selectConfig, connectConfig);
      String driverName = Connection2.getDriverName(connectConfig);
      // Each driver gets its own JDK logger, named with a fixed prefix plus the driver name read
      // from the connect configuration.
      Logger jdkLogger = Logger.getLogger("datadirect.cloud.drivercommunication." + driverName);
      logger = new AsyncLogBuilder(jdkLogger);
      apiContext = new PhoenixError(null, logger);
      loadLegacyDrivers();
    }
  
    private void loadLegacyDrivers() {
      for (String cn: legacyDriverClasses) {
        try {
          // A ClassNotFoundException is reported only when the .class file is visible to the
          // system class loader, or when the exception message is not cn itself (for example a
          // missing dependency).
          Class.forName(cn);
        }
        catch (ClassNotFoundException e) {
          // a driver that is simply absent from the class path is not reported
          if ((ClassLoader.getSystemResource(cn.replace('.','/')+".class") != null) ||
           (!cn.equals(e.getMessage())))
            complain(cn, e);
        }
        catch (Throwable t) {
          // Any other failure while loading or initializing the class is logged, and the loop
          // moves on to the next class.
          complain(cn, t);
        }
      }
    }
  
    private void complain(String cn, Throwable t) {
      logger.newEntry()
        .withPair("class", cn)
        .withError(t, true)
        .log(Level.WARNING, "JniCommunicator.ctor");
    }
  
    /**
     * Returns a serialized record: a status byte, then a CRLF-separated text report ending in
     * "success" or the exception message.
     */
    public byte[] loadDriver(String packagedClassName) {
      int status = STATUS_SUCCESS;
      StringBuilder all = new StringBuilder("loadDriver");
      all.append("\r\n");
      all.append("packaged name: ");
      all.append(packagedClassName);
      all.append("\r\n");
      all.append("status: ");
      logger.newEntry().withPair("class", packagedClassName);
      try {
        Class.forName(packagedClassName);
        all.append("success");
        logger.withPair("status", "success").log(Level.CONFIG,
          "JniCommunicator.jniLoadDriver");
      }
      catch (Exception e) {
        status = STATUS_FAILURE;
        all.append(e.getMessage());
        logger.withPair("status", "fail").withError(e, true).log(Level.SEVERE,
          "JniCommunicator.jniLoadDriver");
      }
      return serializeLoadDriverResponse(status, all.toString());
    }
  
    /**
     * RowWriter starts from a 16-byte buffer; if writing fails, that initial array is returned
     * instead of the serialized result.
     */
    private byte[] serializeLoadDriverResponse(int status, String message) {
      byte[] b = new byte[16];
      try {
        try (RowWriter writer = new RowWriter(b)) {
          writer.writeByte(status);
          writer.writeString(message);
          b = writer.toByteArray();
        }
      }
      catch (IOException ioe) {
        // the initial buffer is returned on failure
      }
      return b;
    }
  
    /**
     * Checks run in order: empty buffer, buffer shorter than the header, then a declared length
     * outside [HEADER_LENGTH, in.length]; each returns errorReply. Example: a 12-byte buffer
     * declaring length 10 passes, and only its first 10 bytes are decoded.
     */
    public byte[] execute(byte[] in) {
      // verify that we have a request
      if (in == null || in.length <= 0) {
        return abort("Invalid request buffer");
      }
      // verify that we have a byte [] of at least HEADER_LENGTH bytes
      // HEADER_LENGTH is one byte of packet type and an int (4 bytes) packet length
      if (in.length < HEADER_LENGTH) {
        return abort("Invalid request buffer length");
      }
      int sz = extractInt(in, 1);
      if (sz < HEADER_LENGTH || sz > in.length) {
        return abort("Invalid request message length");
      }
      // The request is traced once its header and length are known to fit the buffer.
      if (logger.isTraceEnabled()) {
        logBytes(in, true);
      }
      if (logger.isTraceEnabled() && (sz < in.length)) {
        String m = "buffer length (" + in.length + ") is greater than message " +
          "length (" + sz + ")";
        logger.withName(m).log(Level.CONFIG, "JniCommunicator.inputBytes");
      }
      // The inner catch turns any failure while reading or executing into an error Result written
      // the normal way; the outer catch returns errorReply only if writing that error result
      // itself fails.
      try {
        try {
          ByteArrayInputStream is = new ByteArrayInputStream(in, 0, sz);
          DataInputStream dis = new DataInputStream(is);
          int packetType = dis.read();
  
          // we might receive an old-style connect request
          if (packetType == 0 && in.length > 20) {
            checkForOldConnect(in);
          }
  
          // The reader starts after the packet-type byte and covers the remaining sz - 1 bytes of
          // the declared message.
          RequestReader rr = new RequestReader(in, 1, sz - 1, calendar);
          Result result;
          if (packetType == 31) {
            result = connect(Result.read(
              null,
              null,
              packetType,
              dis,
              rr,
              true));
          }
          else {
            result = Result.read(
              session,
              null,
              packetType,
              dis,
              rr,
              true);
            // The session's returned Result, not the decoded request, is what gets written back.
            result = session.execute(result);
          }
          ResponseWriter writer = new ResponseWriter(replyBuffer, calendar);
          result.write(writer, false);
          replyBuffer = writer.toByteArray();
        }
        catch (Throwable t) {
          Result result = Result.fromError(t);
          ResponseWriter writer = new ResponseWriter(replyBuffer, calendar);
          result.write(writer, false);
          replyBuffer = writer.toByteArray();
        }
      }
     
      catch (Throwable e) {
        return abort(e.getMessage());
      }
  
      if (logger.isTraceEnabled()) {
        logBytes(replyBuffer, false);
        logMemoryUsage("JNI after");
      }
      return replyBuffer;
    }
  
    private void checkForOldConnect(byte[] in) {
      // Reads big-endian ints at offsets 0, 4 and 16, all within the more than 20 bytes the caller
      // guarantees; when the first exceeds 20 and the second equals OLD_CONNECT_TYPE, the third
      // must be 14 or unexpectedValue is thrown.
      if (extractInt(in, 0) > 20) {
        if (extractInt(in, 4) == OLD_CONNECT_TYPE) {
          int found = extractInt(in, 16);
          if (found != 14) {
            throw PhoenixError.unexpectedValue(14, found);
          }
        }
      }
    }
  
    /**
     * Logs the reason and returns the shared errorReply array itself, so callers must not modify
     * it.
     */
    private byte[] abort(String details) {
      logger.withName("ProtocolError")
        .withPair("message", details)
        .log(Level.CONFIG, "JniCommunicator.abort");
      if (logger.isTraceEnabled()) {
        logBytes(errorReply, false);
      }
      return errorReply;
    }
  
    private Result connect(Result r) throws ProtocolException {
      Result result;
      // report the time zone
      if (logger.isFatalEnabled()) {
        logger.newEntry().withPair("TimeZone", calendar.getTimeZone().toString())
          .log(Level.FINER, "JniCommunicator.connect");
      }
      result = Connection2.connect(logger, apiContext, r);
      // a successful connect yields a session
      if (!result.isError()) {
        session = SessionFactory.create(result.getSessionId(), result.getSessionInfo());
        session.open();
      }
      return result;
    }
  
    /**
     * Decodes four bytes at offset as a big-endian signed int; masking with 0x0ff stops sign
     * extension. Example: 00 00 01 02 gives 258, and FF FF FF FF gives -1.
     */
    public static int extractInt(byte[] b, int offset) {
      return ((b[offset++] & 0x0ff) << 24) +
        ((b[offset++] & 0x0ff) << 16) +
        ((b[offset++] & 0x0ff) << 8) +
        (b[offset] & 0x0ff);
    }
   
    /**
     * Builds a dump of 32 bytes per row, hex then printable characters, covering the length
     * declared in the header; an old-style request is capped at 20 bytes and any dump at 1024.
     */
    void logBytes(byte[] bytes, boolean request) {
      StringBuilder result = new StringBuilder();
      int offset = 0;
  
      byte packetType = bytes[0];
      int length = extractInt(bytes, 1);
      int userOffset = Integer.MAX_VALUE, userMax = Integer.MAX_VALUE;
      if ((packetType == 0) && (length > 20)) {
        // only the header of an old-style request is shown
        length = 20;
      }
      if (packetType == 31 && length >= 13) {
        // mask the length-prefixed block that follows offset 9, when the message holds its length
        int at = 9;
        at += 4;
        userOffset = at;
        // The int at offsets 9 to 12 sets the masked range: with a value of 5, userOffset is 13
        // and userMax is 18, so bytes 13 to 17 print as CC and *.
        at += extractInt(bytes, at - 4);
        userMax = at;
      }
  
      // classify the packet type
      result.append(Result.packetTypeName(packetType))
        .append(" ").append(request ? " request: " : " reply: ")
        .append(length).append(" bytes\r\n");
      while (true) {
        for (int i = offset; i < offset + 32; i++) {
          if (i < length) {
            byte b;
            if (i < userOffset || i >= userMax) {
              b = bytes[i];
            }
            else {
              b = (byte) 0xCC;
            }
            result.append(byteToHex(b));
          }
          else {
            result.append("  ");
          }
          result.append(' ');
        }
        result.append("        ");
        for (int i = offset; i < offset + 32; i++) {
          if (i < length) {
            byte b;
            if (i < userOffset || i >= userMax) {
              b = bytes[i];
            }
            else {
              b = '*';
            }
            result.append(byteToASCII(b));
          }
          else {
            result.append(' ');
          }
        }
        result.append("\r\n");
  
        offset += 32;
        // Stops once the rows pass the declared length, or after 32 rows (1024 bytes) with a
        // truncation note.
        if (offset > length) {
          result.append("\r\n");
          break;
        }
        if (offset >= 1024) {
          result.append("(truncating output)\r\n");
          break;
        }
      }
      logger.withName(result.toString())
        .log(Level.CONFIG, "JniCommunicator.logBytes");
    }
  
    /**
     * Dumps bytes from offset to the end of the array, with rows aligned to multiples of 32 and
     * positions before offset left blank. Example: offset 40 starts the row at 32 with eight blank
     * cells.
     */
    void logExtraBytes(byte[] bytes, int offset) {
      StringBuilder result = new StringBuilder();
      int limit = bytes.length;
      int i = offset - (offset % 32);
      result.append("offset: " + offset);
      result.append("  full length: " + limit + "\r\n");
  
      while (true) {
        for (int ch = i; ch < i + 32; ch++) {
          if (ch < offset || ch >= limit) {
            result.append("  ");
          }
          else {
            result.append(byteToHex(bytes[ch]));
          }
          result.append(' ');
        }
        result.append("        ");
        for (int ch = i; ch < i + 32; ch++) {
          if (ch < offset || ch >= limit) {
            result.append(' ');
          }
          else {
            result.append(byteToASCII(bytes[ch]));
          }
        }
        result.append("\r\n");
        if ((i += 32) > limit) {
          result.append("\r\n");
          break;
        }
      }
  
      logger.withName(result.toString())
        .log(Level.CONFIG, "JniCommunicator.logExtraBytes");
    }
  
    static char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4', '5',
      '6', '7',
      '8', '9', 'A', 'B',
      'C', 'D', 'E', 'F'};
  
    /**
     * Splits a byte into high and low nibbles; & 0xF after the shift discards sign bits, so (byte)
     * 0xCC gives 'C','C'.
     */
    static char[] byteToHex(byte b) {
      return new char[] {HEX_DIGITS[(b >> 4) & 0xF],
        HEX_DIGITS[b & 0xF]};
    }
  
    static char byteToASCII(byte b) {
      // Only printable ASCII 0x20 to 0x7E is shown; control bytes and negative (high-bit) bytes
      // become '.'.
      if (b > 0x1F && b < 0x7F) {
        return (char) b;
      }
      else {
        return '.';
      }
}
    /**
     * Logs max, total, free and in-use JVM memory in whole mebibytes, truncated by integer
     * division, under the given state label.
     */
    private void logMemoryUsage(String state) {
      Runtime jvm = Runtime.getRuntime();
      long maxMem = jvm.maxMemory();
      long totalMem = jvm.totalMemory();
      long freeMem = jvm.freeMemory();
      logger.withName("Memory Usage");
      logger.withField("max", maxMem / (1024 * 1024));
      logger.withField("total", totalMem / (1024 * 1024));
      logger.withField("free", freeMem / (1024 * 1024));
      logger.withField("inUse", (totalMem - freeMem) / (1024 * 1024));
      logger.log(Level.FINE, state);
    }
  }
