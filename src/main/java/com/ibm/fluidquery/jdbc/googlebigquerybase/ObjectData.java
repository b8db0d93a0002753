package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Implementation of BaseData that is object based.
 */
public class ObjectData extends AbstractData {
   /**
    * Data value held as an object, normally a Clob or a ClobBase that getClob wraps in a Clob
    * adapter on first use.
    */
   static private String footprint = "$Revision$";

   /**
    * The data value.
    */
   protected Object data;

   /**
    * Adapter wrapping a ClobBase held in data, and the value it was created for.
    */
   private ClobImpl adapter;
   private Object adapterSource;

   /**
    * If true, character streams are wrapped when returned.
    */
   private boolean wrapping = true;

   /**
    * Constructor
    */
   public ObjectData() {
      super();

      // Type code for an object-backed value; populate and the setters reset it to the same code.
      type = 20;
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

   @Override
   public boolean isObjectBacked() {
      return true;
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
         if (src instanceof ObjectData) {
            data = ((ObjectData)src).data;
         }
         else { 
            // Try LOB
            data = src.getClob(connection, connection.exceptions);
         }
      }

      type = 20;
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

        // The parameter is stored as is; getClob later casts it to Clob and fails with 6024 if it
        // is neither a ClobBase nor a Clob.
        this.data = value;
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
      data = null;
      paramsLoaded = false;
      params = null;

      return;
   }

   /**
    * Clears this data source of all data and sets it to a NULL value.
    */
   public void clear() {
      isNull = true;
      data = null;
      paramsLoaded = false;
      params = null;
   }

   /**
    * Sets this data source's value from a LOB source.
    * @param value LOB source value.
    */
   public void setDataSource(ClobBase value) throws SQLException {
      type = 20;

      paramsLoaded = false;
      params = null;

      if (value == null) {
         isNull = true;
         this.data = null;
      }
      else {
         isNull = false;
         this.data = value;
      }
   }

   /**
    * Sets this data source's data.
    *
    * @param index Zero-based index into the data.
    * @param data Data to put at the specified index.
    */
   public void setData(int index, Object data) throws SQLException {
      // A null value marks the data null but keeps the previous object.
      if (data == null) {
         isNull = true;
      }
      else {
         this.data = data;
         isNull = false;
      }

      type = 20;
      paramsLoaded = false;
      params = null;
   }

   public Object getObject() throws SQLException {
      if (isNull) return null;

      return data;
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
   public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
      throws SQLException {
      if (isNull) return null;

      try {
         InputStream stream = null;
         // No known length, so the tracking stream starts unbounded.
         int length = -1;
         Clob clob = getClob(connection, exceptions);

         stream = clob.getAsciiStream();

         if (stream != null) {
            if ((stream instanceof LengthLimitedStream) == false) {
               stream = new LengthLimitedStream(stream, length, connection, exceptions);
            }

            // The ASCII limit is in bytes and applied unchanged.
            if (maxLength != -1) {
               ((LengthLimitedStream) stream).limit = maxLength;
            }
         }

         return stream;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }

         // Unknown exception
         throw exceptions.createException(6024);
      }
   }

   public InputStream getAsciiStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean isCLI)
      throws SQLException {
      if (isNull) return null;

      try {
         InputStream stream = null;
         int length = -1;
         Clob clob = getClob(connection, exceptions);

         // Only a ClobImpl honours isCLI; other Clobs use the standard stream.
         if (clob instanceof ClobImpl) {
            stream = ((ClobImpl) clob).openAsciiStream(isCLI);
         }
         else {
            stream = clob.getAsciiStream();
         }

         if (stream != null) {
            if ((stream instanceof LengthLimitedStream) == false) {
               stream = new LengthLimitedStream(stream, length, connection, exceptions);
            }
            if (maxLength != -1) {
               ((LengthLimitedStream) stream).limit = maxLength;
            }
         }

         return stream;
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
    * Gets this data source's data as a character stream.
    * The data is returned after any necessary conversions.
    * <br>NOTE: No data is transferred over the connection before the stream is
    * actually read.
    *
    * @param maxLength Maximum length of the value in bytes, or -1 if no maximum.
    * @param connection The connection associated with the data.
    */
   public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions)
      throws SQLException {
      if (isNull) return null;

      try {
         Reader reader = null;
         int length = -1;
         Clob clob = getClob(connection, exceptions);

         reader = clob.getCharacterStream();

         if (reader != null) {
            if (wrapping == true) {
               if ((reader instanceof LengthLimitedReader) == false) {
                  reader = new LengthLimitedReader(reader, length, connection, exceptions);
               }

               // If value was truncated, reset the limit:
               if (maxLength != -1) {
                  LengthLimitedReader llr = (LengthLimitedReader) reader;
                  // maxLength is in bytes and is halved to characters, for example 1000 gives 500.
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

   public Reader getCharacterStream(int maxLength, BaseConnection connection, BaseExceptions exceptions, boolean isCLI)
      throws SQLException {
      if (isNull) return null;

      try {
         Reader reader = null;
         int length = -1;
         Clob clob = getClob(connection, exceptions);
         if (clob instanceof ClobImpl) {
            // Fills in a missing connection so the adapter can open its reader.
            if (((ClobImpl) clob).connection == null) ((ClobImpl) clob).connection = connection;
            reader = ((ClobImpl) clob).openReader(isCLI);
         }
         else {
            reader = clob.getCharacterStream();
         }

         if (reader != null) {
            if (wrapping == true) {
               if ((reader instanceof LengthLimitedReader) == false) {
                  reader = new LengthLimitedReader(reader, length, connection, exceptions);
               }

               // If value was truncated, reset the limit:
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
    * Gets this data source's data as a String. 
    * The data is returned after any necessary conversions.
    */
   public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         String str = null;
         Clob clob = getClob(connection, exceptions);
         // A clob longer than Integer.MAX_VALUE overflows this cast.
         int length = (int) clob.length();
         if (maxLength >= 0) {
            // Only the first maxLength characters are fetched; a negative maxLength fetches the
            // whole clob.
            if (length > maxLength) length = maxLength;
         }

         // Clob positions are 1-based, so this starts at the first character.
         str = clob.getSubString(1, length);

         // Truncate result, if necessary:
         if (maxLength != -1) {
            if (str.length() > maxLength) {
               str = str.substring(0, maxLength);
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
    * Casts directly and may throw ClassCastException if data is a ClobBase or another type.
    */
   public Clob getRawClob() throws SQLException {
      return (Clob) data;
   }

   public Clob getClob(BaseConnection connection, BaseExceptions exceptions) throws SQLException {
      if (isNull) return null;

      try {
         Clob clob = null;

         // Wrap a ClobBase in a ClobImpl if necessary
         if (data instanceof ClobBase) {
            // Keeps the stored ClobBase and reuses the same adapter on later calls, which keeps the
            // connection from the first call.
            if (adapter == null || adapterSource != data) {
               adapter = new ClobImpl((ClobBase) data, connection, exceptions);
               adapterSource = data;
            }
            clob = adapter;
         }
         else {
            // Cast it to Clob
            clob = (Clob) data;
         }

         return clob;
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
      // Close the source
      try {
         // Assumes data is a ClobBase; a ClassCastException, as for a Clob set directly, is
         // swallowed like other close errors.
         if (data != null) ((ClobBase) data).close();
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
      datastream.writeBoolean(isNull);

      // Object is NOT null:
      if (!isNull) {
         // Assumes data is a ClobBase; getClob keeps it and holds its adapter separately.
         datastream.writeStreamValue((ClobBase) data);
      }
   }

   /**
    * Reads data from an input stream into this data source.
    */
   public void read(ValueReader datastream) throws SQLException {
      isNull = datastream.readBoolean();

      if (isNull) {
         data = null;
      }
      else {
         data = datastream.readStreamValue();
      }

      // Discard any pending parameter value
      paramsLoaded = false;
      params = null;
   }
}
