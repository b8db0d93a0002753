/*
 * Converts a BaseData value into a JDBC NClob or SQLXML, given the connection and exception
 * factory that go with it. Both methods first handle SQL NULL by returning null, sometimes calling
 * getString(0) first and discarding its result. Non-null values are read in whatever form the
 * data's backing offers: a held object, a stream, or a string. Any failure that is not already an
 * SQLException is rethrown as exceptions.createException(6024).
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.Reader;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public class ObjectConverters {
   public static String footprint = "$Revision$";

   public static NClob toNClob(BaseData data, BaseConnection connection, BaseExceptions exceptions)
      throws SQLException {
      // Null value handling
      if (data.isNull() == true) {
         if ((connection != null) && (connection.convertNull == 0))
            return null;
         else {
            if (data.isObjectBacked()) return null;
            else {
               data.getString(0, exceptions);
               return null;
            }
         }
      }

      try {
         NClob result = null;
         Object o = null;

         if (data.isObjectBacked())
         {
            o = data.getObject();

            if (o != null) {
               // A ClobBase is adapted to NClob; any other object is cast directly, so a value
               // that is not an NClob fails the cast and ends as error 6024.
               if (o instanceof ClobBase) {
                  o = new NClobImpl((ClobBase) o, connection, exceptions);
               }

               result = (NClob) o;
            }
         }
         else
         {
            // Wrapping is off only around this call, so the NClob gets the reader itself rather
            // than a length-limited wrapper.
            data.setWrapping(false); // Get the unwrapped reader
            Reader stream = data.getCharacterStream(-1, connection, exceptions);
            data.setWrapping(true);

            ReaderClobSource source = new ReaderClobSource(exceptions, stream); 

            NClobImpl clob = new NClobImpl(source, connection, exceptions);

            result = clob;
         }

         return result;
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }
         else {
            SQLException e = exceptions.createException(6024);
            throw e;
         }
      }
   }

   public static SQLXML toSQLXML(BaseData data, BaseConnection connection, BaseExceptions exceptions)
      throws SQLException {
      // Null value handling
      if (data.isNull() == true) {
         if ((connection != null) && (connection.convertNull == 0))
            return null;
         else {
            data.getString(0, exceptions);
            return null;
         }
      }

      SqlXmlValue sqlXml = null;

      try {
         Object o = null;

         sqlXml = new SqlXmlValue(exceptions);

         // Object backing is tested before stream backing, so data that is both becomes a Clob;
         // the chosen object goes to SqlXmlValue unchanged.
         if (data.isObjectBacked()) {
            o = data.getClob(connection, exceptions);
         }
         else if (data.isStreamBacked()) {
            o = data.getBlob(connection, exceptions);
         }
         else if (data.isBinaryType())
         {
            o = data.getObject();
         }
         else {
            // -1 reads the whole string with no length limit.
            o = data.getString(-1, exceptions);
         }

         sqlXml.setData(o);
      }
      catch (Exception t) {
         if (t instanceof SQLException) {
            throw (SQLException) t;
         }
         else {
            SQLException e = exceptions.createException(6024);
            throw e;
         }
      }

      return sqlXml;
   }
}
