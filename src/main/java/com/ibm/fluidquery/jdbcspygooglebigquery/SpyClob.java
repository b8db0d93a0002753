/*
 * Wraps a driver Clob so each JDBC Clob call is traced through a SpyLogger. Each such method
 * prints the call and its arguments, brackets the delegated call with logger.enter and
 * logger.leave, and then prints OK with the result. If the delegate throws any Throwable, it
 * rethrows whatever logger.sqlException builds from it. Instances are told apart in the log by a
 * class-wide counter that toString shows.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.ClobImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class SpyClob implements Clob
{
  private static String footprint = "$Revision$";
  
  /**
   * All work is forwarded to this ClobImpl; the wrapper keeps no LOB data of its own.
   */
  private ClobImpl delegate;
  private SpyLogger logger;
  /**
   * Fixed at construction and read only by toString, so log lines look like "Clob[3].length()".
   */
  private int id;
  /**
   * Shared by all SpyClob instances and pre-incremented in the constructor, so the first wrapper
   * is numbered 1, the second 2, and so on.
   */
  private static int nextId = 0;
  
  
  SpyClob(Clob clob, SpyLogger logger)
  {
    // The cast means any Clob passed in that is not a ClobImpl fails here with
    // ClassCastException.
    this.delegate = (ClobImpl)clob;
    this.logger = logger;
    id = ++nextId;
  }
  
  
  /**
   * Pattern shared by the methods below: log the call, enter, delegate, then leave on either path
   * before printing the outcome. Because leave runs before the rethrow, every enter is matched by
   * one leave even on failure.
   */
  public final long length() throws SQLException
  {
    logger.println("\n" + this + ".length()");
    logger.enter();
    long rc;
    try {
      rc = delegate.length();
    }
    catch (Throwable e) {
      logger.leave();
      // Whatever the delegate throws, checked or unchecked, leaves this method as the exception
      // logger.sqlException builds from it.
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }


  public final String getSubString(long pos, int length) throws SQLException
  {
    // The arguments are printed before delegating, so their values show in the trace even when the
    // delegate rejects them; the whole substring is printed on the OK line.
    logger.println("\n" + this + ".getSubString(long pos, int length)");
    logger.println("pos = " +  pos);
    logger.println("length = " + length);
    logger.enter();
    String rc;
    try {
      rc = delegate.getSubString(pos, length);
    }
    catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final Reader getCharacterStream() throws SQLException
  {
    logger.println("\n" + this + ".getCharacterStream()");
    logger.enter();
    Reader rc;
    try {
      rc = delegate.getCharacterStream();
      // The Reader is wrapped in a SpyReader, so reads on it are traced too, only when the
      // logger's wrapStreams flag is on. A null result is returned as is and logged as "OK
      // (null)".
      if (logger.wrapStreams) {
        if (rc != null) {
          rc = new SpyReader(rc, logger);
        }
      }
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final InputStream getAsciiStream() throws SQLException
  {
    logger.println("\n" + this + ".getAsciiStream()");
    logger.enter();
    InputStream rc;
    try {
      rc = delegate.getAsciiStream();
      // Same rule as getCharacterStream: a non-null stream becomes a SpyInputStream only when
      // wrapStreams is on.
      if (logger.wrapStreams) {
        if (rc != null) {
          rc = new SpyInputStream(rc, logger);
        }
      }
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final long position(String searchstr, long start) throws SQLException
  {
    logger.println("\n" + this + ".position(String searchstr, long start)");
    logger.println("searchstr = " +  searchstr);
    logger.println("start = " + start);
    logger.enter();
    long rc;
    try {
      rc = delegate.position(searchstr, start);
      
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final long position(Clob searchstr, long start) throws SQLException
  {
    logger.println("\n" + this + ".position(Clob searchstr, long start)");
    // The search Clob is logged through its own toString, so a SpyClob pattern appears as Clob[n];
    // it is handed to the delegate exactly as received.
    logger.println("searchstr = " +  searchstr);
    logger.println("start = " + start);
    logger.enter();
    long rc;
    try {
      rc = delegate.position(searchstr, start);
      
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final int setString(long pos, String str) throws SQLException
  {
    logger.println("\n" + this + ".setString(long pos, String str)");
    logger.println("pos = " +  pos);
    logger.println("str = " + str);
    logger.enter();
    int rc;
    try {
      // The count returned by the delegate is what the OK line prints.
      rc = delegate.setString(pos, str);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final int setString(long pos, String str, int offset, int len) throws SQLException
  {
    logger.println("\n" + this + ".setString(long pos, String str, int offset, int len)");
    logger.println("pos = " +  pos);
    logger.println("str = " + str);
    logger.println("offset = " + offset);
    logger.println("len = " + len);
    logger.enter();
    int rc;
    try {
      rc = delegate.setString(pos, str, offset, len);
    }
    catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final OutputStream setAsciiStream(long pos) throws SQLException
  {
    logger.println("\n" + this + ".setAsciiStream(long pos)");
    logger.println("pos = " +  pos);
    logger.enter();
    OutputStream rc;
    try {
      rc = delegate.setAsciiStream(pos);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final Writer setCharacterStream(long pos) throws SQLException
  {
    logger.println("\n" + this + ".setCharacterStream(long pos)");
    logger.println("pos = " +  pos);
    logger.enter();
    Writer rc;
    try {
      rc = delegate.setCharacterStream(pos);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + rc + ")");
    return rc;
  }
  
  
  public final void truncate(long len) throws SQLException
  {
    logger.println("\n" + this + ".truncate(long len)");
    logger.println("len = " +  len);
    logger.enter();
    try {
      // Returns nothing, so success is logged as a bare OK.
      delegate.truncate(len);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK");
  }
  
  
  /**
   * Used as the prefix of every log line this wrapper writes. It reads only the id, so building
   * the prefix before the try block cannot reach the delegate.
   */
  public final String toString()
  {
    return "Clob[" + id + "]";
  }
  
  public void free() throws SQLException
  {
    logger.println("\n" + this + ".free()");
    logger.enter();
    try {
      // Same pattern as truncate: there is no result, so success prints a bare OK.
      delegate.free();
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK");
  }
  
  @Override
  public Reader getCharacterStream(long pos, long length)
      throws SQLException 
  {
    // Only the method name is logged here, not pos or length, and the success line prints no
    // result.
    logger.println("\n" + this + ".getCharacterStream(long pos, long length)");
    logger.enter();
    Reader rc=null;
    try {
      rc = delegate.getCharacterStream(pos, length);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK");
    
    return rc;
  }

}
