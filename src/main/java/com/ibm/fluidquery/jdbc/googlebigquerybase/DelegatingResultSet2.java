/*
 * Adapts an XmlResultSet to the AbstractRowReader interface by forwarding metadata, row reads and
 * typed column getters to the source with the same index. Its own logic sits in two places. read
 * applies the inherited startPosition, maxRows and closed state and counts delivered rows in
 * offset. getBytes sizes a buffer before filling it. The constructor sets position to 1 and stores
 * the exceptions helper, and no other state is kept.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;

class DelegatingResultSet2
   extends AbstractRowReader
{
   XmlResultSet source;
   
   DelegatingResultSet2(XmlResultSet source, BaseExceptions exceptions)
   {
      this.source = source;
      this.exceptions = exceptions;
      position = 1;
   }

   public int getFieldCount() throws SQLException
   {
      return source.getFieldCount();
   }
   
   // Read-only meta data
   
   public int getColumnType(int index) throws SQLException
   {
      return source.getType(index);
   }

   
   /**
    * The source offers no type name, so callers always get null.
    */
   public String getColumnTypeName(int index) throws SQLException
   {
      return null;
   }

   public String getColumnName(int index) throws SQLException {
      return source.getText(index);
   }
   
   public String getColumnLabel(int index) throws SQLException {
      return source.getSourceCodePage(index);
   }
   
   public boolean isCurrency(int index) throws SQLException
   {
      return source.isNullable(index);
   }

   public int getDisplaySize(int index) throws SQLException
   {
      return source.getLength(index);
   }

   public short getScale(int index) throws SQLException
   {
      return source.getPrecision(index); 
   }

   public short getPrecision(int index) throws SQLException
   {
      return source.getScale(index); 
   }

   /**
    * Rows before startPosition are consumed from the source only while offset is still 0, so the
    * skip happens ahead of the first delivered row. For example, with startPosition 3 the source
    * reads twice and the first row returned is its third.
    */
   public boolean read() throws SQLException
   {
      if (offset == 0) {
         if (startPosition > 1) {
            for (int i = 1; i < startPosition; i++) {
               source.read();
            }
         }
      }
      // This check runs after the skip. offset counts rows already returned, so with maxRows 10
      // the eleventh call returns false without touching the source, and maxRows 0 returns no
      // rows.
      if (isClosed() || offset >= maxRows) {
         return false;
      }
      boolean gotRow = source.read();
      // Only a row the source actually produced is counted, so reaching end of data does not
      // advance offset.
      if (gotRow) {
         offset += 1;
      }
      return gotRow;
   }
   
   public boolean isNull(int index) throws SQLException {
      return source.isNull(index);
   }
   
   public java.math.BigDecimal getBigDecimal(int index) throws SQLException {
      return source.getBigDecimal(index);
   }

   public boolean getBoolean(int index) throws SQLException
   {
      return source.getBoolean(index);
   }
            
   public byte getByte(int index) throws SQLException
   {
      return source.getByte(index);
   }
            
   public short getShort(int index) throws SQLException {
      return source.getShort(index);
   }

   public int getInteger(int index) throws SQLException
   {
      return source.getInt(index);
   }
            
   public long getLong(int index) throws SQLException {
      return source.getLong(index);
   }
            
   public String getString(int index) throws SQLException {
      return source.getString(index);
   }
   
   public long readChars(int index, long offset, char[] chars, int start, int len) throws SQLException {
      return source.getChars(index, offset, chars, start, len);   
   }
            
   public double getDouble(int index) throws SQLException {
      return source.getDouble(index);
   }
            
   public float getFloat(int index) throws SQLException {
      return source.getFloat(index);
   }
            
   public byte[] getBytes(int index) throws SQLException
   {
      // The first call passes no buffer and a zero length, and its result is used as the column's
      // byte length. An empty column yields a zero-length array, not null.
      int len = (int)source.getBytes(index, 0, (byte[])null, 0, 0);
      byte[] raw = new byte[len];
      if (len > 0) {
         source.getBytes(index, 0, raw, 0, len);
      }
      return raw;
   }

   
   public TimestampValue getLocator(int index) throws SQLException
   {
      return source.getRawValue(index);
   }
   
   
   public Reader getReader(int index) throws SQLException
   {
      return new StringReader(source.getString(index));
   }

   
   public long readBytes(int index, long offset, byte[] bytes, int start, int len) throws SQLException
   {
      return source.getBytes(index, offset, bytes, start, len);
   }
   
   public long readBlobBytes(int index, long offset, byte[] bytes, int start, int len) throws SQLException
   {
      return source.getBinary(index, offset, bytes, start, len);
   }
   
   
   public boolean wasTruncated(int index) throws SQLException
   {
      return source.isColumnNull(index);
   }

   
}
