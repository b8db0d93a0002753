package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ReaderInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Data value held as a character stream; the reader is consumed by the first full read, so text
 * getters can each be called only once per value.
 */
public class ReaderData extends AbstractData {
   static private String footprint = "$Revision$";

   /**
    * The data value.
    */
   protected Reader reader;

   /**
    * If true, character streams are wrapped when returned.
    */
   private boolean wrapping = true;

   /**
    * Constructor
    */
   public ReaderData() {
      super();

      // Type code for a character-stream value; populate and every setter reset it to the same
      // code.
      type = 18;
   }

   /**
    * Sets whether or not character streams are wrapped when returned.
    * Default is true.
    *
    * @param wrap If true, streams are wrapped.
    */
   public void setWrapping(boolean wrap) {
      this.wrapping = wrap;
   }

   /** 
    * Copy data from one data source to this one. 
    * This method should only be called immediately after the source object is created,
    * before "setNull", "setData", or any other method is called on this data object.
    * @param src The data source object to copy the data from.
    */
   public void populate(BaseData src) throws SQLException {
      super.populate(src);
      if (!isNull) {
         if (src instanceof ReaderData) {
            // Shares the source's reader rather than copying its contents, so both objects read
            // from one stream.
            reader = ((ReaderData)src).reader;
         }
         else {
            // A non-reader source is exposed through its own character stream with no length
            // limit.
            reader = src.getCharacterStream(-1, connection, connection.exceptions);
         }
      }

      type = 18;
   }

   /**
    * Loads the data from the parameter at params[0]. 
    */
   protected void loadFromParameter() throws SQLException {
      Object value = params[0];

      if (value == null) {
         isNull = true;
      }
      else {
         isNull = false;
      }

      // Any non-Reader parameter fails here with a ClassCastException.
      this.reader = (Reader) value;
   }

   /**
    * Sets this data source to a null value.
    *
    * @param type Type of this null value.
    */
   public void setNull(int type) throws SQLException {
      // Not all types are legal
      if (isSupportedType(type) == false)
         throw new SQLException(
            "It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");

      isNull = true;
      this.type = type;
      reader = null;
      paramsLoaded = false;
      params = null;

      return;
   }

   /**
    * Clears this data source of all data and sets it to a NULL value.
    */
   public void clear() {
      isNull = true;
      reader = null;
      paramsLoaded = false;
      params = null;
   }

   /**
    * Sets this data source's value from a character stream.
    *
    * @param value Character stream value.
    */
   public void setCharacterStream(Reader value) throws SQLException {
      type = 18;

      paramsLoaded = false;
      params = null;

      if (value == null) {
         isNull = true;
         this.reader = null;
      }
      else {
         isNull = false;
         this.reader = value;
      }

      return;
   }

   /**
    * Sets this data source's data.
    *
    * @param index Zero-based index into the data.
    * @param value Data to put at the specified index.
    */
   public void setData(int index, Object value) throws SQLException {
      // A null value marks the data null but leaves the previous reader in place; getObject still
      // returns null because isNull is checked first.
      if (value == null) {
         isNull = true;
      }
      else {
         // Any non-Reader value fails here with a ClassCastException.
         reader = (Reader) value;
         isNull = false;
      }

      type = 18;
      paramsLoaded = false;
      params = null;

      return;
   }

   public Object getObject() throws SQLException {
      if (isNull) return null;

      return reader;
   }

   /**
    * Gets this data source's data as an ASCII stream. The data is returned after
    * any necessary conversions.
    * <br>NOTE: No data is transferred over the connection before the stream is
    * actually read.
    *
    * @param maxLength Maximum length of the value in bytes, or -1 if no maximum.
    * @param connection The connection associated with the data.
    */
   public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      // Expose the reader as a byte stream
      InputStream stream = new ReaderInputStream(reader);

      if (stream != null) {
         if ((stream instanceof LengthLimitedStream) == false) {
            stream = new LengthLimitedStream(stream, -1, connection, exceptions);
         }

         // The byte limit is applied directly, unlike the character stream, which halves it.
         if (maxLength != -1) {
            LengthLimitedStream tis = (LengthLimitedStream) stream;
            tis.limit = maxLength;
         }
      }

      return stream;
   }

   /**
    * Same as the three-argument form; isCLI has no effect here.
    */
   public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean isCLI) throws SQLException {
      if (isNull) return null;

      // Expose the reader as a byte stream
      InputStream stream = new ReaderInputStream(reader);

      if (stream != null) {
         if ((stream instanceof LengthLimitedStream) == false) {
            stream = new LengthLimitedStream(stream, -1, connection, exceptions);
         }

         if (maxLength != -1) {
            LengthLimitedStream tis = (LengthLimitedStream) stream;
            tis.limit = maxLength;
         }
      }

      return stream;
   }

   /**
    * Gets this data source's data as a BigDecimal.
    * The data is returned after any necessary conversions.
    */
   public BigDecimal getBigDecimal(BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         // Reads the whole stream and closes it, so the value can be converted only once.
         String string = getString(-1, exceptions);

         // Throws a NumberFormatException if there's an error
         return new BigDecimal(string.trim());
      }
      catch (Exception t) {
         // SQLExceptions from reading pass through unchanged; anything else, such as
         // NumberFormatException on bad text, becomes error 6024.
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
     * Gets this data source's data as a Blob.
     **/
   public Blob getBlob(BaseConnection c, BaseExceptions e) throws SQLException {
      if (isNull) return null;

      try {
         // The flag is not restored if getBinaryStream throws, leaving wrapping off for later
         // calls.
         wrapping = false; // Streams are not wrapped while the Blob is built
         InputStream stream = getBinaryStream(-1, c, e);
         wrapping = true;

         StreamBlobSource source = new StreamBlobSource(e, stream);
         return new BlobImpl(source, c, e);
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw e.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a boolean.
    * The data is returned as true if the value is true or 1, false if the value is false or 0;
    * any other value is an error.
    * The data is returned after any necessary conversions.
    */
   public boolean getBoolean(BaseExceptions exceptions) throws SQLException {
      // A null value reads as false, matching the zero returned by the numeric getters.
      if (isNull) return false;

      try {
         // Throws an exception if unable to convert
         String string = getString(-1, exceptions).trim();

         // Only "true", "1", "false" and "0" are accepted, case-insensitively after trimming; for
         // example " TRUE " gives true and "yes" raises 6024.
         if ((string.equalsIgnoreCase("true") == true) || ((string.equalsIgnoreCase("1"))) == true)
            return true;
         else if ((string.equalsIgnoreCase("false") == true) || ((string.equalsIgnoreCase("0"))) == true)
            return false;
         else
            throw exceptions.createException(6024);
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a byte.
    * The data is returned after any necessary conversions.
    */
   public byte getByte(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Byte.parseByte(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a byte[] (i.e., a binary string).
    * The data is returned after any necessary conversions.
    */
   public byte[] getBytes(int maxLength, BaseConverter converter, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         // throws an exception if unable to convert
         byte[] value = toBytes(getString(-1, exceptions), converter, exceptions);

         // Truncate result if necessary:
         if (maxLength != -1) {
            // Truncation is by bytes and may split a multibyte character.
            if (value.length > maxLength) {
               byte[] newValue = new byte[maxLength];
               System.arraycopy(value, 0, newValue, 0, maxLength);
               value = newValue;
            }
         }

         return value;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets a reference to the character stream value.
    * No data transfer or conversion is done.
    *
    * @return Character stream value.
    */
   public Reader getReader() throws SQLException {
      // Returns the reader even when the value is null and without wrapping or limits.
      return reader;
   }

   /**
    * Gets this data source's data as a character stream.
    * The data is returned after any necessary conversions.
    * <br>NOTE: No data is transferred over the connection before the stream is
    * actually read.
    *
    * @param maxLength Maximum length of the value in bytes, or -1 if no maximum.
    * @param connection The connection associated with the data.
    */
   public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         Reader reader = this.reader;

         if (reader != null) {
            if (wrapping == true) {
               if ((reader instanceof LengthLimitedReader) == false) {
                  // Wrapped with no limit first; the limit, if any, is set afterwards.
                  reader = new LengthLimitedReader(reader, -1, connection, exceptions);
               }

               // Truncate the reader, if necessary
               if (maxLength != -1) {
                  LengthLimitedReader llr = (LengthLimitedReader) reader;
                  // maxLength is in bytes and is halved to a character count, for example 1000
                  // bytes gives a limit of 500 characters; an odd value rounds down.
                  llr.limit = maxLength / 2;
               }
            }
         }

         // With wrapping off the raw reader is returned and maxLength is ignored.
         return reader;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Same as the three-argument form; isCLI has no effect here.
    */
   public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean isCLI)
      throws SQLException {
      if (isNull) return null;

      try {
         Reader reader = this.reader;

         if (reader != null) {
            if (wrapping == true) {
               if ((reader instanceof LengthLimitedReader) == false) {
                  reader = new LengthLimitedReader(reader, -1, connection, exceptions);
               }

               // Truncate the reader, if necessary
               if (maxLength != -1) {
                  LengthLimitedReader llr = (LengthLimitedReader) reader;
                  llr.limit = maxLength / 2;
               }
            }
         }

         return reader;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a Clob.
    **/
   public Clob getClob(BaseConnection c, BaseExceptions e) throws SQLException {
      if (isNull) return null;

      try {
         Reader stream = null;
         // The raw reader backs the Clob so no length limit is applied; the flag is not restored
         // if an exception occurs.
         wrapping = false; // Get the unwrapped reader
         stream = getCharacterStream(-1, c, e);
         wrapping = true;

         ReaderClobSource source = new ReaderClobSource(e, stream);
         return new ClobImpl(source, c, e);
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw e.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a short integer.
    * The data is returned after any necessary conversions.
    */
   public short getShort(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Short.parseShort(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as an integer.
    * The data is returned after any necessary conversions.
    */
   public int getInt(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Integer.parseInt(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a long.
    * The data is returned after any necessary conversions.
    */
   public long getLong(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Long.parseLong(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a float.
    * The data is returned after any necessary conversions.
    */
   public float getFloat(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Float.valueOf(getString(-1, exceptions).trim()).floatValue();
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a double.
    * The data is returned after any necessary conversions.
    */
   public double getDouble(BaseExceptions exceptions) throws SQLException {
      if (isNull) return 0;

      try {
         // Throws a NumberFormatException if there's an error
         return Double.valueOf(getString(-1, exceptions).trim()).doubleValue();
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a String.
    * The data is returned after any necessary conversions.
    */
   public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
      // Reads the full text before truncating, and closes the reader at end of stream.
      return readText(maxLength, exceptions, true);
   }

   /**
    * Drains the reader in 1024-character chunks until read returns -1, then truncates to length
    * characters unless length is -1.
    */
   public String readText(int length, BaseExceptions exceptions, Boolean close) throws SQLException {
      if (isNull) return null;

      try {
         String str = null;

         StringBuilder sb = new StringBuilder();
         int defSize = 1024;
         int charRead = 0, readSize = 0;
         boolean done = false;
         char[] buf = new char[defSize];

         /*
         * The end of the stream has been reached if the value -1 is returned. 
         */

         while (done == false) {
            try {
               // A read may return fewer characters than the buffer holds; only charRead
               // characters are appended.
               charRead = reader.read(buf, 0, buf.length);
            }
            catch (IOException e) {

               // IOExceptions are mapped through the exceptions object instead of becoming 6024.
               SQLException se = exceptions.mapException(e);
               throw se;
            }

            if (charRead == -1) {
               done = true;
               // When close is false the reader is left open at end of stream, though it has no
               // data left to read.
               if (close) {
                  try {
                     reader.close();
                  }
                  catch (IOException e) {

                     SQLException se = exceptions.mapException(e);
                     throw se;
                  }
               }
            }
            else {
               sb.append(buf, 0, charRead);
            }
         }

         str = sb.toString();

         // Truncate result if necessary:
         if (length != -1) {
            if (str.length() > length) {
               // For example 3000 characters read with length 1024 gives the first 1024
               // characters.
               str = str.substring(0, length);
            }
         }
         return str;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a java.sql.Date.
    * The data is returned after any necessary conversions.
    */
   public Date getDate(int maxLength, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         // Throws an exception if unable to convert
         return Date.valueOf(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a java.sql.Time.
    * The data is returned after any necessary conversions.
    */
   public Time getTime(int maxLength, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         // Throws an exception if unable to convert
         return Time.valueOf(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   /**
    * Gets this data source's data as a timestamp.
    * The data is returned after any necessary conversions.
    */
   public TimestampValue getTimestamp(int maxLength, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         // Throws an exception if unable to convert
         return TimestampValue.parseTimestamp(getString(-1, exceptions).trim());
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   protected SQLException cleanupOnError(BaseExceptions exceptions) throws SQLException {
      // Close the reader
      try {
         // Close errors are ignored so the parent cleanup always runs.
         if (reader != null) reader.close();
      }
      catch (Exception e2) {}

      // Drop into parent
      return super.cleanupOnError(exceptions);
   }

   public boolean supportsStreaming() {
      return true;
   }

   /**
    * Writes the data in this data source to an output stream.
    */
   public void write(ValueWriter datastream) throws SQLException {
      // The null flag is written first; read expects the same order.
      datastream.writeBoolean(isNull);

      // Object is NOT null:
      if (!isNull) {
         datastream.writeCharacterStream(reader);
      }
   }

   /**
    * Reads data from an input stream into this data source.
    */
   public void read(ValueReader datastream) throws SQLException {
      // Must match the order used by write: null flag, then the stream only when not null.
      isNull = datastream.readBoolean();

      if (isNull) {
         reader = null;
      }
      else {
         reader = datastream.readCharacterStream();
      }

      // Discard any pending parameter value
      paramsLoaded = false;
      params = null;
   }
}
