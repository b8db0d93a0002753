/*
 * Traces each column-metadata call on a wrapped ResultSetMetaData by forwarding it to the delegate
 * and logging the call, its column argument and its outcome to a SpyLogger. Every forwarding
 * method follows one pattern: print a header built from toString, print the argument, call
 * logger.enter, invoke the delegate, then call logger.leave on both the success and failure paths
 * before printing the result or rethrowing. The delegate and logger are shared by all methods and
 * must be set, by the two-argument constructor or by initialize, before any other call.
 * isWrapperFor and unwrap do not reach the delegate; they answer through WrapperSupport for this
 * proxy object.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 *  A Proxy wrapper for the ResultSetMetaData class.
 */

public class SpyResultSetMetaData implements ResultSetMetaData
{
   private static String footprint = "$Revision$";
   /**
    * Receives every forwarded call; it is null until initialize runs, so a proxy built with the
    * no-argument constructor fails on its first method call until then.
    */
   private ResultSetMetaData delegate;
   /**
    * Used by every method for the trace, including isWrapperFor, so it must also be set before any
    * call.
    */
   private SpyLogger logger;
   /**
    * Sequence number that tags this proxy in trace lines through toString, so calls on different
    * metadata objects can be told apart in one log.
    */
   private int id;
   /**
    * Shared by all instances and only ever incremented, so ids start at 1 and each initialize call
    * takes the next value.
    */
   private static int idCounter=0;

   /**
    *  Constructor for ResultSetMetaData proxy class
    */
   public SpyResultSetMetaData()
   {
   }

   /**
    *  Constructor for ResultSetMetaData proxy class
    */
   public SpyResultSetMetaData(ResultSetMetaData delegate, SpyLogger logger)
   {
      // Delegates to initialize, so constructing through this path and calling initialize later
      // give the same state and both consume one id.
      initialize(delegate, logger);
   }

   /**
    *  Sets the wrapped ResultSetMetaData and logger and assigns the next id
    */
   public void initialize(ResultSetMetaData delegate, SpyLogger logger)
   {
      this.delegate = delegate;
      this.logger = logger;
      // Pre-increment means the first proxy gets id 1, not 0; calling initialize again on the same
      // object gives it a fresh id rather than keeping the old one.
      id = ++idCounter;
   }

   /**
    * Takes no column argument, so unlike the column methods below it logs only the header line
    * before forwarding.
    */
   @Override
   public final int getColumnCount()
      throws SQLException
   {
      // The leading newline starts each call on its own line; with id 3 the header reads
      // "ResultSetMetaData[3].getColumnCount()".
      logger.println("\n" + this + ".getColumnCount()");
      // Opened before the delegate call and closed on both paths below, so enter and leave stay
      // paired whether the delegate returns or throws.
      logger.enter();

      int rc;
      try {
         rc = delegate.getColumnCount();
      }
      catch (Throwable exception) {
         logger.leave();
         // The logger turns the caught Throwable into the exception that is rethrown, so callers
         // see what logger.sqlException returns rather than the delegate's original object.
         throw logger.sqlException(exception);
      }

      // leave is called before the result line so "OK (...)" is logged at the outer level,
      // matching the header.
      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isAutoIncrement(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isAutoIncrement(int column)");
      // The argument is logged before the delegate runs, so a failing call still leaves the column
      // number in the trace.
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isAutoIncrement(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isCaseSensitive(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isCaseSensitive(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isCaseSensitive(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isSearchable(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isSearchable(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isSearchable(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isCurrency(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isCurrency(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isCurrency(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * The delegate's int code is passed through unchanged and logged as a bare number, for example
    * "OK (1)".
    */
   @Override
   public final int isNullable(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isNullable(int column)");
      logger.println("column = " + column);
      logger.enter();

      int rc;
      try {
         rc = delegate.isNullable(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isSigned(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isSigned(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isSigned(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final int getColumnDisplaySize(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnDisplaySize(int column)");
      logger.println("column = " + column);
      logger.enter();

      int rc;
      try {
         rc = delegate.getColumnDisplaySize(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * A null label from the delegate is returned as null and logged through string concatenation as
    * "OK (null)"; the same holds for every String method here.
    */
   @Override
   public final String getColumnLabel(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnLabel(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getColumnLabel(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final String getColumnName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getColumnName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final String getSchemaName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getSchemaName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getSchemaName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * Precision, like the other int results, is neither checked nor adjusted; whatever the delegate
    * returns, including 0, is logged and returned.
    */
   @Override
   public final int getPrecision(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getPrecision(int column)");
      logger.println("column = " + column);
      logger.enter();

      int rc;
      try {
         rc = delegate.getPrecision(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final int getScale(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getScale(int column)");
      logger.println("column = " + column);
      logger.enter();

      int rc;
      try {
         rc = delegate.getScale(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final String getTableName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getTableName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getTableName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final String getCatalogName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getCatalogName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getCatalogName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * The type is the raw int from the delegate, so the trace shows the number rather than a type
    * name; getColumnTypeName below gives the delegate's name for it.
    */
   @Override
   public final int getColumnType(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnType(int column)");
      logger.println("column = " + column);
      logger.enter();

      int rc;
      try {
         rc = delegate.getColumnType(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final String getColumnTypeName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnTypeName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getColumnTypeName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isReadOnly(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isReadOnly(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isReadOnly(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isWritable(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isWritable(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isWritable(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   @Override
   public final boolean isDefinitelyWritable(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".isDefinitelyWritable(int column)");
      logger.println("column = " + column);
      logger.enter();

      boolean rc;
      try {
         rc = delegate.isDefinitelyWritable(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * Returns the delegate's class name string as is; nothing here loads or checks that class.
    */
   @Override
   public final String getColumnClassName(int column)
      throws SQLException
   {
      logger.println("\n" + this + ".getColumnClassName(int column)");
      logger.println("column = " + column);
      logger.enter();

      String rc;
      try {
         rc = delegate.getColumnClassName(column);
      }
      catch (Throwable exception) {
         logger.leave();
         throw logger.sqlException(exception);
      }

      logger.leave();
      logger.println("OK (" + rc + ")");
      return rc;
   }


   /**
    * Builds the prefix for every trace header, so changing this format changes every logged line
    * that names the proxy.
    */
   @Override
   public final String toString()
   {
      return "ResultSetMetaData[" + id +"]";
   }

   /**
    * Unlike the forwarding methods it neither calls enter and leave nor catches exceptions, so
    * anything thrown by canCast propagates without the leave bookkeeping.
    */
   @Override
   public boolean isWrapperFor(Class<?> iface) 

   {      
      logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");

      logger.println("iface = " + iface);
      // The check is made against this proxy object, not the delegate, so the answer reflects what
      // WrapperSupport accepts for the proxy itself.
      boolean rc = WrapperSupport.canCast(iface, this);
      logger.println("OK (" + rc + ")");

      return rc;
   }

   /**
    * The unchecked suppression covers the generic return of castOrNull, whose result is typed T
    * without a cast here.
    */
   @SuppressWarnings("unchecked")
   @Override
   public <T> T unwrap(Class<T> iface) 
         throws SQLException 
   {
      logger.println("\n" + this + ".unwrap(Class<T> iface)");

      logger.println("iface = " + iface);
      logger.enter();
      T rc;
      try 
      {
         // A null result means the proxy cannot be presented as iface, and that case is turned
         // into an error below instead of being returned.
         rc = WrapperSupport.castOrNull(iface, this);
         if (rc == null) 
         {
            logger.leave();
            // This SQLException, with SQLState HY000, is thrown inside the try, so the catch below
            // also handles it and the caller receives what logger.sqlException returns for it.
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
         }
      }
      catch (Throwable exception)
      {
         logger.leave();
         throw logger.sqlException(exception);
      }
      // Reached only when castOrNull returned a non-null value, closing the level opened at enter
      // before the result is logged.
      logger.leave();

      logger.println("OK (" + rc + ")");
      return rc;
   }

}
