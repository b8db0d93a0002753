/*
 * Logs every call made on a driver CallableStatement and forwards it to that statement. Each
 * method that calls the wrapped statement prints a header naming this statement and the method,
 * then each argument. It brackets the forwarded call with logger.enter and logger.leave, turns any
 * Throwable into the exception built by logger.sqlException, and on success prints an OK line,
 * which for most value getters carries the result. initialize stores the wrapped statement and
 * takes a number from a static sequence, and toString puts that number in every header. Some
 * results and arguments are swapped for objects from logger.wrap or logger.wrapUnlessSpy, and the
 * JDBC 4 members reach the driver through a cast to CallableStatementWrapper or
 * CallableStatementImpl.
 */
package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.jdbc.googlebigquerybase.WrapperSupport;
import com.ibm.fluidquery.jdbc.googlebigquerybase.CallableStatementImpl;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.CallableStatementWrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The class is concrete and implements CallableStatement, so the index-based setters and execute
 * methods of PreparedStatement that are not declared here must be inherited, along with the
 * statement, delegate, logger and connection fields that initialize assigns. The members up to
 * toString are final, so a subclass cannot change how they log. The JDBC 4 members, the wrapper
 * methods and the JDBC 4.1 getObject overloads are not final and may be overridden.
 */
public class SpyCallableStatement extends SpyPreparedStatement implements CallableStatement {
  static private String footprint = "$Revision$";
  /**
   * The physical statement we are "spying" on.
   */
  protected CallableStatement callableStatement;

  /**
   * A unique id allocated for this CallableStatement. Used to identify this
   * CallableStatement when logging.
   */
  private int id;

  /**
   * A sequence to enable the allocation of unique id's to CallableStatements.
   */
  private static int idSequence = 0;

  // Constructors.
  SpyCallableStatement() {
  }

  /**
   * Create a new SpyCallableStatement instance.
   *
   * @param c the underlying statement we are wrapping.
   * @param l used to create messages for "interesting" events on this statement.
   * @param con the connection this statement belongs to.
   */
  public SpyCallableStatement(CallableStatement c, SpyLogger l, SpyConnection con) {
    // Routes construction through initialize, so a new instance and a reused one get their fields
    // and their sequence number in the same way. With the package-private no-argument constructor,
    // callableStatement stays null until initialize is called, and every forwarding call before
    // that fails inside its try block.
    this.initialize(c, l, con);
  }

  /**
   * Simulate the behaviour of a new instance.
   * <P>
   * An instance may be initialised an arbitrary number of times.
   *
   * @param statement the underlying statement we are wrapping.
   * @param logger used to create messages for "interesting" events on this statement.
   * @param connection the connection this statement belongs to.
   */
  public void initialize(CallableStatement statement, SpyLogger logger, SpyConnection connection) {
    // One wrapped object is stored in three fields. callableStatement keeps the CallableStatement type
    // for the callable-only calls, while delegate and statement serve the inherited
    // prepared-statement code. All three must always point at the same object, because the later
    // methods test delegate but cast and call callableStatement.
    this.statement = this.delegate = this.callableStatement = statement;
    // Every member except toString prints through logger before doing anything else, so logger
    // must be set before any other call is made on this object.
    this.logger = logger;
    this.connection = connection;
    // Pre-increments the shared static counter, so the first initialize gives 1 and the next gives
    // 2. Initializing the same object again takes a fresh number, so its toString label changes
    // between uses. After Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE, and numbers start
    // repeating only after all four billion values are used.
    this.id = ++idSequence;
  }

  /**
   * Forwards an index-based OUT registration. For statement number 3 with parameterIndex 2 and
   * sqlType 4, the log shows a blank line, then CallableStatement[3].registerOutParameter(int
   * parameterIndex, int sqlType), then parameterIndex = 2 and sqlType = 4, and finally OK. sqlType
   * is printed as the raw int code, not as a type name.
   */
  @Override
  public final void registerOutParameter(int parameterIndex, int sqlType)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(int parameterIndex, int sqlType)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("sqlType = " + sqlType);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterIndex, sqlType);
    } catch (Throwable t) {
      // leave runs before the exception is built, so every enter is matched by a leave on the
      // failure path as well. Because Throwable is caught, runtime exceptions and errors from the
      // driver are also replaced by whatever logger.sqlException returns, and that object is what
      // the caller receives.
      logger.leave();
      throw logger.sqlException(t);
    }
    // On success leave also runs before the OK line is printed, the same order as on the failure
    // path. A void call such as this one logs a bare OK with no value.
    logger.leave();
    logger.println("OK");
  }

  /**
   * Same pattern with a scale, printed after sqlType and forwarded unchanged. A call with index 1,
   * sqlType 3 and scale 2 logs those three values in that order and then OK.
   */
  @Override
  public final void
  registerOutParameter(int parameterIndex, int sqlType, int scale)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(int parameterIndex, int sqlType, int scale)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("sqlType = " + sqlType);
    logger.println("scale = " + scale);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * typeName is joined into the log with string concatenation, so a null name prints as null and
   * is still forwarded to the driver as null.
   */
  @Override
  public final void registerOutParameter(int parameterIndex, int sqlType, String typeName)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(int parameterIndex, int sqlType, String typeName)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("sqlType = " + sqlType);
    logger.println("typeName = " + typeName);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Takes no argument and forwards straight to the driver, so its answer refers to whichever OUT
   * parameter was last read from that driver statement. Each getter here makes exactly one call on
   * the driver statement, so the driver's last read matches the caller's last getter call through
   * this spy.
   */
  @Override
  public final boolean wasNull()
      throws SQLException {
    logger.println("\n" + this + ".wasNull()");
    logger.enter();
    boolean retval;
    try {
      retval = callableStatement.wasNull();
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * A null String from the driver prints as OK (null) and is returned as null, so the log cannot
   * tell a null value from the four-character text null.
   */
  @Override
  public final String getString(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getString(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    String retval;
    try {
      retval = callableStatement.getString(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Primitive getters such as this one receive the JDBC default, false or 0, when the parameter is
   * SQL NULL, and the OK line then shows that default. A caller needs wasNull afterwards to tell
   * the two cases apart.
   */
  @Override
  public final boolean getBoolean(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getBoolean(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    boolean retval;
    try {
      retval = callableStatement.getBoolean(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The byte is printed in signed decimal through string concatenation, so a stored bit pattern of
   * all ones logs as OK (-1).
   */
  @Override
  public final byte getByte(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getByte(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    byte retval;
    try {
      retval = callableStatement.getByte(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The short is printed in signed decimal, within -32768 to 32767, like the other integer
   * getters.
   */
  @Override
  public final short getShort(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getShort(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    short retval;
    try {
      retval = callableStatement.getShort(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Same forwarding pattern as the other primitive getters. The driver decides whether an
   * out-of-range value is truncated or rejected, and a rejection reaches this catch as a
   * Throwable.
   */
  @Override
  public final int getInt(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getInt(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    int retval;
    try {
      retval = callableStatement.getInt(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The long is printed in full decimal, so values beyond the int range appear in the log
   * unchanged.
   */
  @Override
  public final long getLong(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getLong(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    long retval;
    try {
      retval = callableStatement.getLong(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * A float prints in Float.toString form, so 1.0E10f logs as OK (1.0E10) and 0.5f as OK (0.5).
   */
  @Override
  public final float getFloat(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getFloat(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    float retval;
    try {
      retval = callableStatement.getFloat(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * A double prints in Double.toString form. NaN and the infinities print as NaN, Infinity and
   * -Infinity.
   */
  @Override
  public final double getDouble(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getDouble(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    double retval;
    try {
      retval = callableStatement.getDouble(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Deprecated JDBC getter. The SuppressWarnings annotation keeps the compiler quiet about
   * overriding and calling it. scale is printed after parameterIndex and goes to the driver
   * unchanged.
   */
  @SuppressWarnings("deprecation")
  @Override
  public final BigDecimal getBigDecimal(int parameterIndex, int scale)
      throws SQLException {
    logger.println("\n" + this + ".getBigDecimal(int parameterIndex, int scale)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("scale = " + scale);
    logger.enter();
    BigDecimal retval;
    try {
      retval = callableStatement.getBigDecimal(parameterIndex, scale);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The array is printed through logger.bytesToString, because plain concatenation would show only
   * the array type and identity hash. The same array reference the driver returned is handed to
   * the caller.
   */
  @Override
  public final byte[]
  getBytes(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getBytes(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    byte[] retval;
    try {
      retval = callableStatement.getBytes(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + logger.bytesToString(retval) + ")");
    return retval;
  }

  /**
   * java.sql.Date prints as yyyy-mm-dd, so the log shows only the date part of the value.
   */
  @Override
  public final Date getDate(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getDate(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Date retval;
    try {
      retval = callableStatement.getDate(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * java.sql.Time prints as hh:mm:ss, so fractions of a second never appear in the log line.
   */
  @Override
  public final Time getTime(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getTime(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Time retval;
    try {
      retval = callableStatement.getTime(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * java.sql.Timestamp prints as yyyy-mm-dd hh:mm:ss followed by a fractional-seconds part, so it
   * keeps the detail that Time drops.
   */
  @Override
  public final Timestamp getTimestamp(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getTimestamp(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Timestamp retval;
    try {
      retval = callableStatement.getTimestamp(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Unlike the typed getters, the driver's result is passed through logger.wrap after leave. The
   * wrapped object is both logged and returned, so the caller may receive a different object from
   * the one the driver produced.
   */
  @Override
  public final Object getObject(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getObject(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Object retval;
    try {
      retval = callableStatement.getObject(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    // wrap runs outside the try block. An exception thrown by it reaches the caller without
    // passing through logger.sqlException, and no OK line is printed.
    Object v = logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;
  }

  /**
   * BigDecimal's toString may use exponent form, so a value with unscaled value 1 and scale -3
   * logs as OK (1E+3).
   */
  @Override
  public final BigDecimal getBigDecimal(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getBigDecimal(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    BigDecimal retval;
    try {
      retval = callableStatement.getBigDecimal(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The type map is printed with Map.toString and passed on as given. The log labels the index
   * parameterIndex even though the Java name is i. The result goes through logger.wrap, like the
   * one-argument getObject.
   */
  @Override
  public final Object getObject(int i, Map<String, Class<?>> map)
      throws SQLException {
    logger.println("\n" + this + ".getObject(int parameterIndex, java.util.Map map)");
    logger.println("parameterIndex = " + i);
    logger.println("map = " + map);
    logger.enter();
    Object retval;
    try {
      retval = callableStatement.getObject(i, map);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Object v = logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;
  }

  /**
   * The cast to Ref needs logger.wrap to return a Ref for a Ref input. Otherwise a
   * ClassCastException is thrown here, outside the try, so logger.sqlException never sees it.
   */
  @Override
  public final Ref getRef(int i)
      throws SQLException {
    logger.println("\n" + this + ".getRef(int parameterIndex)");
    logger.println("parameterIndex = " + i);
    logger.enter();
    Ref retval;
    try {
      retval = callableStatement.getRef(i);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Ref v = (Ref) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;
  }

  /**
   * Blob results follow the same wrap-then-cast rule as getRef. If wrap returns null, the cast of
   * null succeeds and OK (null) is logged.
   */
  @Override
  public final Blob getBlob(int i)
      throws SQLException {
    logger.println("\n" + this + ".getBlob(int parameterIndex)");
    logger.println("parameterIndex = " + i);
    logger.enter();
    Blob retval;
    try {
      retval = callableStatement.getBlob(i);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Blob b = (Blob) logger.wrap(retval);
    logger.println("OK (" + b + ")");
    return b;
  }

  /**
   * Same wrap-then-cast path as getBlob, applied to a Clob result.
   */
  @Override
  public final Clob getClob(int i)
      throws SQLException {
    logger.println("\n" + this + ".getClob(int parameterIndex)");
    logger.println("parameterIndex = " + i);
    logger.enter();
    Clob retval;
    try {
      retval = callableStatement.getClob(i);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Clob c = (Clob) logger.wrap(retval);
    logger.println("OK (" + c + ")");
    return c;
  }

  /**
   * Same wrap-then-cast path for an Array. The printed value is the wrapped object's toString, not
   * the array's elements.
   */
  @Override
  public final Array getArray(int i)
      throws SQLException {
    logger.println("\n" + this + ".getArray(int parameterIndex)");
    logger.println("parameterIndex = " + i);
    logger.enter();
    Array retval;
    try {
      retval = callableStatement.getArray(i);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Array a = (Array) logger.wrap(retval);
    logger.println("OK (" + a + ")");
    return a;
  }

  /**
   * The Calendar is printed with its own toString, which lists every calendar field and so makes a
   * long log line. It is forwarded unchanged, and a null cal reaches the driver as null.
   */
  @Override
  public final Date getDate(int parameterIndex, java.util.Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getDate(int parameterIndex, java.util.Calendar cal)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("cal = " + cal);
    logger.enter();
    Date retval;
    try {
      retval = callableStatement.getDate(parameterIndex, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Same as the Calendar form of getDate, for a java.sql.Time result printed as hh:mm:ss.
   */
  @Override
  public final Time getTime(int parameterIndex, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getTime(int parameterIndex, java.util.Calendar cal)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("cal = " + cal);
    logger.enter();
    Time retval;
    try {
      retval = callableStatement.getTime(parameterIndex, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Same Calendar handling for a Timestamp. Only the returned value is printed, not the zone the
   * Calendar carries.
   */
  @Override
  public final Timestamp getTimestamp(int parameterIndex, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getTimestamp(int parameterIndex, java.util.Calendar cal)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("cal = " + cal);
    logger.enter();
    Timestamp retval;
    try {
      retval = callableStatement.getTimestamp(parameterIndex, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Name-based OUT registration. The name is printed and forwarded exactly as given, with no
   * trimming or case change here.
   */
  @Override
  public final void registerOutParameter(String parameterName, int sqlType)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(String parameterName, int sqlType)");
    logger.println("parameterName = " + parameterName);
    logger.println("sqlType = " + sqlType);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterName, sqlType);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Scale variant of the name-based registration. The three arguments are printed in declaration
   * order before the call.
   */
  @Override
  public final void registerOutParameter(String parameterName, int sqlType, int scale)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(String parameterName, int sqlType, int scale)");
    logger.println("parameterName = " + parameterName);
    logger.println("sqlType = " + sqlType);
    logger.println("scale = " + scale);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterName, sqlType, scale);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Name plus SQL type name. Both strings are forwarded unchanged, and a null typeName prints as
   * null.
   */
  @Override
  public final void registerOutParameter(String parameterName, int sqlType, String typeName)
      throws SQLException {
    logger.println("\n" + this + ".registerOutParameter(String parameterName, int sqlType, String typeName)");
    logger.println("parameterName = " + parameterName);
    logger.println("sqlType = " + sqlType);
    logger.println("typeName = " + typeName);
    logger.enter();
    try {
      callableStatement.registerOutParameter(parameterName, sqlType, typeName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * URL results are not passed through logger.wrap. The OK line shows the URL's own text form.
   */
  @Override
  public final URL getURL(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getURL(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    URL retval;
    try {
      retval = callableStatement.getURL(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Setters print their arguments before the call and a bare OK after it, since they return
   * nothing.
   */
  @Override
  public final void setURL(String parameterName, URL x)
      throws SQLException {
    logger.println("\n" + this + ".setURL(String parameterName, java.net.URL x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setURL(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * sqlType is printed as its raw int code and forwarded unchanged.
   */
  @Override
  public final void setNull(String parameterName, int sqlType)
      throws SQLException {
    logger.println("\n" + this + ".setNull(String parameterName, int sqlType)");
    logger.println("parameterName = " + parameterName);
    logger.println("sqlType = " + sqlType);
    logger.enter();
    try {
      callableStatement.setNull(parameterName, sqlType);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Primitive named setters such as this one print x in its Java string form and pass the same
   * value to the driver.
   */
  @Override
  public final void setBoolean(String parameterName, boolean x)
      throws SQLException {
    logger.println("\n" + this + ".setBoolean(String parameterName, boolean x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setBoolean(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setByte(String parameterName, byte x)
      throws SQLException {
    logger.println("\n" + this + ".setByte(String parameterName, byte x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setByte(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setShort(String parameterName, short x)
      throws SQLException {
    logger.println("\n" + this + ".setShort(String parameterName, short x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setShort(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Same pattern as the other primitive named setters. The int is printed in signed decimal.
   */
  @Override
  public final void setInt(String parameterName, int x)
      throws SQLException {
    logger.println("\n" + this + ".setInt(String parameterName, int x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setInt(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setLong(String parameterName, long x)
      throws SQLException {
    logger.println("\n" + this + ".setLong(String parameterName, long x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setLong(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setFloat(String parameterName, float x)
      throws SQLException {
    logger.println("\n" + this + ".setFloat(String parameterName, float x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setFloat(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setDouble(String parameterName, double x)
      throws SQLException {
    logger.println("\n" + this + ".setDouble(String parameterName, double x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setDouble(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * A null BigDecimal prints as x = null and is forwarded as null. How the driver stores it is up
   * to the driver.
   */
  @Override
  public final void setBigDecimal(String parameterName, BigDecimal x)
      throws SQLException {
    logger.println("\n" + this + ".setBigDecimal(String parameterName, BigDecimal x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setBigDecimal(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * A null String prints as x = null and is forwarded as null.
   */
  @Override
  public final void setString(String parameterName, String x)
      throws SQLException {
    logger.println("\n" + this + ".setString(String parameterName, String x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setString(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The array is printed through bytesToString, but the caller's own array reference is what gets
   * forwarded.
   */
  @Override
  public final void setBytes(String parameterName, byte x[])
      throws SQLException {
    logger.println("\n" + this + ".setBytes(String parameterName, byte[] x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + logger.bytesToString(x));
    logger.enter();
    try {
      callableStatement.setBytes(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The date is printed as yyyy-mm-dd and forwarded unchanged.
   */
  @Override
  public final void setDate(String parameterName, Date x)
      throws SQLException {
    logger.println("\n" + this + ".setDate(String parameterName, java.sql.Date x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setDate(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setTime(String parameterName, Time x)
      throws SQLException {
    logger.println("\n" + this + ".setTime(String parameterName, java.sql.Time x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setTime(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setTimestamp(String parameterName, Timestamp x)
      throws SQLException {
    logger.println("\n" + this + ".setTimestamp(String parameterName, java.sql.Timestamp x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setTimestamp(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The stream goes through logger.wrapUnlessSpy before anything is printed, and the result
   * replaces the caller's stream in both the log and the driver call. The cast needs an
   * InputStream back. That call sits outside the try, so a failure there is not converted by
   * logger.sqlException.
   */
  @Override
  public final void setAsciiStream(String parameterName, InputStream x, int length)
      throws SQLException {
    InputStream x2 = (InputStream) logger.wrapUnlessSpy(x);
    logger.println("\n" + this + ".setAsciiStream" + "(String parameterName, java.io.InputStream x, int length)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x2);
    logger.println("length = " + length);
    logger.enter();
    try {
      callableStatement.setAsciiStream(parameterName, x2, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Same substitution as setAsciiStream with an int length. length is printed and forwarded
   * unchanged.
   */
  @SuppressWarnings("deprecation")
  @Override
  public final void setBinaryStream(String parameterName, InputStream x, int length)
      throws SQLException {
    InputStream x2 = (InputStream) logger.wrapUnlessSpy(x);
    logger.println("\n" + this + ".setBinaryStream" + "(String parameterName, java.io.InputStream x, int length)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x2);
    logger.println("length = " + length);
    logger.enter();
    try {
      callableStatement.setBinaryStream(parameterName, x2, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The value passes through wrapUnlessSpy without a cast, since the driver accepts any Object.
   * targetSqlType and scale go to the driver unchanged.
   */
  @Override
  public final void setObject(String parameterName, Object x, int targetSqlType, int scale)
      throws SQLException {
    Object x2 = logger.wrapUnlessSpy(x);
    logger.println("\n" + this + ".setObject" + "(String parameterName, Object x, int targetSqlType, int scale)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x2);
    logger.println("targetSqlType = " + targetSqlType);
    logger.println("scale = " + scale);
    logger.enter();
    try {
      callableStatement.setObject(parameterName, x2, targetSqlType, scale);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Same substitution as the four-argument setObject, without a scale.
   */
  @Override
  public final void setObject(String parameterName, Object x, int targetSqlType)
      throws SQLException {
    Object x2 = logger.wrapUnlessSpy(x);
    logger.println("\n" + this + ".setObject" + "(String parameterName, Object x, int targetSqlType)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x2);
    logger.println("targetSqlType = " + targetSqlType);
    logger.enter();
    try {
      callableStatement.setObject(parameterName, x2, targetSqlType);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Same substitution. With no target type given, the driver chooses the SQL type from the
   * substituted object.
   */
  @Override
  public final void setObject(String parameterName, Object x)
      throws SQLException {
    Object x2 = logger.wrapUnlessSpy(x);
    logger.println("\n" + this + ".setObject" + "(String parameterName, Object x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x2);
    logger.enter();
    try {
      callableStatement.setObject(parameterName, x2);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The Reader is substituted by wrapUnlessSpy like the stream setters above. The log labels it x
   * even though the Java name is r.
   */
  @Override
  public final void setCharacterStream(String parameterName, Reader r, int length)
      throws SQLException {
    Reader r2 = (Reader) logger.wrapUnlessSpy(r);
    logger.println("\n" + this + ".setCharacterStream" + "(String parameterName, java.io.Reader x, int length)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + r2);
    logger.println("length = " + length);
    logger.enter();
    try {
      callableStatement.setCharacterStream(parameterName, r2, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * cal is passed to the driver unchanged together with the date.
   */
  @Override
  public final void setDate(String parameterName, Date x, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".setDate(String parameterName, java.sql.Date x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setDate(parameterName, x, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setTime(String parameterName, Time x, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".setTime(String parameterName, java.sql.Time x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setTime(parameterName, x, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  @Override
  public final void setTimestamp(String parameterName, Timestamp x, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".setTimestamp(String parameterName, java.sql.Timestamp x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      callableStatement.setTimestamp(parameterName, x, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * typeName is printed and forwarded unchanged, and a null prints as null.
   */
  @Override
  public final void setNull(String parameterName, int sqlType, String typeName)
      throws SQLException {
    logger.println("\n" + this + ".setNull(String parameterName, int sqlType, String typeName)");
    logger.println("parameterName = " + parameterName);
    logger.println("sqlType = " + sqlType);
    logger.println("typeName = " + typeName);
    logger.enter();
    try {
      callableStatement.setNull(parameterName, sqlType, typeName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The named getters from here on mirror the indexed ones above: one forwarding call, the value
   * printed in the OK line, and the driver's result returned.
   */
  @Override
  public final String getString(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getString(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    String retval;
    try {
      retval = callableStatement.getString(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * As with the indexed form, SQL NULL yields false, so wasNull is needed to tell it from a stored
   * false.
   */
  @Override
  public final boolean getBoolean(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getBoolean(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    boolean retval;
    try {
      retval = callableStatement.getBoolean(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final byte getByte(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getByte(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    byte retval;
    try {
      retval = callableStatement.getByte(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final short getShort(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getShort(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    short retval;
    try {
      retval = callableStatement.getShort(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * SQL NULL yields 0 here, which the log cannot tell apart from a stored zero.
   */
  @Override
  public final int getInt(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getInt(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    int retval;
    try {
      retval = callableStatement.getInt(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final long getLong(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getLong(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    long retval;
    try {
      retval = callableStatement.getLong(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final float getFloat(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getFloat(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    float retval;
    try {
      retval = callableStatement.getFloat(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final double getDouble(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getDouble(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    double retval;
    try {
      retval = callableStatement.getDouble(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The array is printed through bytesToString, and the driver's array reference is returned as
   * is.
   */
  @Override
  public final byte[]
  getBytes(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getBytes(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    byte[] retval;
    try {
      retval = callableStatement.getBytes(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + logger.bytesToString(retval) + ")");
    return retval;
  }

  @Override
  public final Date getDate(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getDate(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Date retval;
    try {
      retval = callableStatement.getDate(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final Time getTime(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getTime(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Time retval;
    try {
      retval = callableStatement.getTime(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  @Override
  public final Timestamp getTimestamp(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getTimestamp(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Timestamp retval;
    try {
      retval = callableStatement.getTimestamp(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The driver's result is replaced by logger.wrap after leave, and the replacement is both
   * printed and returned.
   */
  @Override
  public final Object getObject(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getObject(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Object retval;
    try {
      retval = callableStatement.getObject(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Object v = logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;
  }

  @Override
  public final BigDecimal getBigDecimal(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getBigDecimal(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    BigDecimal retval;
    try {
      retval = callableStatement.getBigDecimal(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The map is printed and passed on as given, and the result goes through logger.wrap.
   */
  @Override
  public final Object getObject(String parameterName, Map<String, Class<?>> map)
      throws SQLException {
    logger.println("\n" + this + ".getObject(String parameterName, java.util.Map map)");
    logger.println("parameterName = " + parameterName);
    logger.println("map = " + map);
    logger.enter();
    Object retval;
    try {
      retval = callableStatement.getObject(parameterName, map);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Object v = logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;
  }

  /**
   * The cast to Ref happens outside the try, so a non-Ref object from wrap causes an unconverted
   * ClassCastException.
   */
  @Override
  public final Ref getRef(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getRef(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Ref retval;
    try {
      retval = callableStatement.getRef(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Ref r = (Ref) logger.wrap(retval);
    logger.println("OK (" + r + ")");
    return r;
  }

  /**
   * Same wrap-then-cast rule for a named Blob.
   */
  @Override
  public final Blob getBlob(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getBlob(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Blob retval;
    try {
      retval = callableStatement.getBlob(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Blob b = (Blob) logger.wrap(retval);
    logger.println("OK (" + b + ")");
    return b;
  }

  /**
   * Same wrap-then-cast rule for a named Clob.
   */
  @Override
  public final Clob getClob(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getClob(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Clob retval;
    try {
      retval = callableStatement.getClob(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Clob c = (Clob) logger.wrap(retval);
    logger.println("OK (" + c + ")");
    return c;
  }

  /**
   * Same wrap-then-cast rule for a named Array.
   */
  @Override
  public final Array getArray(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getArray(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Array retval;
    try {
      retval = callableStatement.getArray(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    Array a = (Array) logger.wrap(retval);
    logger.println("OK (" + a + ")");
    return a;
  }

  /**
   * The Calendar is printed in full and forwarded unchanged.
   */
  @Override
  public final Date getDate(String parameterName, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getDate(String parameterName, java.util.Calendar cal)");
    logger.println("parameterName = " + parameterName);
    logger.println("cal = " + cal);
    logger.enter();
    Date retval;
    try {
      retval = callableStatement.getDate(parameterName, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Same Calendar handling for a named Time parameter.
   */
  @Override
  public final Time getTime(String parameterName, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getTime(String parameterName, java.util.Calendar cal)");
    logger.println("parameterName = " + parameterName);
    logger.println("cal = " + cal);
    logger.enter();
    Time retval;
    try {
      retval = callableStatement.getTime(parameterName, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Same Calendar handling for a named Timestamp parameter.
   */
  @Override
  public final Timestamp getTimestamp(String parameterName, Calendar cal)
      throws SQLException {
    logger.println("\n" + this + ".getTimestamp(String parameterName, java.util.Calendar cal)");
    logger.println("parameterName = " + parameterName);
    logger.println("cal = " + cal);
    logger.enter();
    Timestamp retval;
    try {
      retval = callableStatement.getTimestamp(parameterName, cal);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The URL is printed in its text form and returned without wrapping.
   */
  @Override
  public final URL getURL(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getURL(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    URL retval;
    try {
      retval = callableStatement.getURL(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * Builds the label from the sequence number alone, so number 7 gives CallableStatement[7]. It
   * does not consult the wrapped statement or the logger, which is why the logging methods can
   * call it safely in every header.
   */
  @Override
  public final String toString() {
    return "CallableStatement[" + id + "]";
  }

  /*
   * The remaining methods are delegated through CallableStatementWrapper
   * when the wrapped statement is one, otherwise through CallableStatementImpl.
   */

  /**
   * Retrieves the value of the designated parameter as a Reader object.
   *
   * @param parameterIndex the first parameter is 1, the second is 2, ...
   * @return the Reader returned by the wrapped statement
   */
  @Override
  public Reader getCharacterStream(int parameterIndex)
      throws SQLException {
    // Unlike the final methods above, this and the remaining JDBC 4 members are not final and do
    // not call the driver through the CallableStatement interface, but through one of two concrete
    // types. The Reader is returned without being printed, so the OK line carries no value.
    logger.println("\n" + this + ".getCharacterStream(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Reader retval = null;
    try {
      // The instance type is checked on delegate, but the cast is applied to callableStatement. This
      // relies on initialize always setting both fields to the same object. When the object is not
      // an CallableStatementWrapper, the cast to CallableStatementImpl throws ClassCastException,
      // and the catch then turns that into an SQLException.
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getCharacterStream(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getCharacterStream(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Retrieves the value of a named parameter as a <code>Reader</code> object.
   * 
   * @param parameterName A <code>String</code> object that specifies the name of a parameter
   * @return the Reader returned by the wrapped statement
   */
  @Override
  public Reader getCharacterStream(String parameterName)
      throws SQLException {
    // Name-based twin of the indexed getCharacterStream. It uses the same dispatch, and the result
    // is likewise not printed.
    logger.println("\n" + this + ".getCharacterStream(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Reader retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getCharacterStream(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getCharacterStream(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Retrieves the value of the designated parameter as a <code>java.io.Reader</code> object.
   * 
   * @param parameterIndex the first parameter is 1, the second is 2, ...
   * @return the <code>java.io.Reader</code> returned by the wrapped statement
   */
  @Override
  public Reader getNCharacterStream(int parameterIndex)
      throws SQLException {
    // Same dispatch as getCharacterStream. The national-character Reader is returned unprinted.
    logger.println("\n" + this + ".getNCharacterStream(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    Reader retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNCharacterStream(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getNCharacterStream(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Retrieves the value of a named parameter as a <code>java.io.Reader</code> object.
   * 
   * @param parameterName the name of the parameter
   * @return the <code>java.io.Reader</code> returned by the wrapped statement
   */
  @Override
  public Reader getNCharacterStream(String parameterName)
      throws SQLException {
    // Name-based form of getNCharacterStream with the same dispatch and an unprinted result.
    logger.println("\n" + this + ".getNCharacterStream(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    Reader retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNCharacterStream(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getNCharacterStream(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Retrieves the value of the designated parameter as a <code>String</code>.
   * 
   * @param parameterIndex the first parameter is 1, the second is 2, ...
   * @return the <code>String</code> returned by the wrapped statement
   */
  @Override
  public String getNString(int parameterIndex)
      throws SQLException {
    // Unlike getString, the String result is not printed. The OK line shows only that the call
    // succeeded.
    logger.println("\n" + this + ".getNString(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    String retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNString(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getNString(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Retrieves the value of a named parameter as a <code>String</code>.
   * 
   * @param parameterName the name of the parameter
   * @return the <code>String</code> returned by the wrapped statement
   */
  @Override
  public String getNString(String parameterName)
      throws SQLException {
    // Name-based getNString. The result is also left out of the log.
    logger.println("\n" + this + ".getNString(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    String retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNString(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getNString(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
    return retval;
  }

  /**
   * Sets the designated parameter to the given ASCII input stream.
   * 
   * @param parameterName the name of the parameter to be set
   * @param x the java input stream which contains the ASCII parameter value
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x)
      throws SQLException {
    // Unlike the int-length setAsciiStream above, the stream is not passed through wrapUnlessSpy.
    // The caller's stream is printed with its toString and forwarded as given.
    logger.println("\n" + this + ".setAsciiStream(String parameterName, InputStream x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setAsciiStream(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setAsciiStream(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to the given ASCII input stream, which will have
   * the specified number of bytes.
   * 
   * @param parameterName the name of the parameter to be set
   * @param x the java input stream which contains the ASCII parameter value
   * @param length the number of bytes in the stream 
   */
  @Override
  public void setAsciiStream(String parameterName, InputStream x, long length)
      throws SQLException {
    // length is a long here. It is printed and forwarded unchanged, so a value above
    // Integer.MAX_VALUE reaches the driver intact.
    logger.println("\n" + this + ".setAsciiStream(String parameterName, InputStream x, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setAsciiStream(parameterName, x, length);
      else
        ((CallableStatementImpl) callableStatement).setAsciiStream(parameterName, x, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to the given binary input stream.
   * 
   * @param parameterName the name of the parameter
   * @param x the java input stream which contains the binary parameter value
   */
  @Override
  public void setBinaryStream(String parameterName, InputStream x)
      throws SQLException {
    // The binary stream is forwarded as given, without the wrapUnlessSpy substitution used by the
    // int-length form.
    logger.println("\n" + this + ".setBinaryStream(String parameterName, InputStream x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setBinaryStream(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setBinaryStream(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to the given binary input stream, which will have
   * the specified number of bytes.
   * 
   * @param parameterName the name of the parameter
   * @param x the java input stream which contains the binary parameter value
   * @param length the number of bytes in the stream 
   */
  @Override
  public void setBinaryStream(String parameterName, InputStream x, long length)
      throws SQLException {
    // The long length is forwarded unchanged, and the stream is not substituted.
    logger.println("\n" + this + ".setBinaryStream(String parameterName, InputStream x, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setBinaryStream(parameterName, x, length);
      else
        ((CallableStatementImpl) callableStatement).setBinaryStream(parameterName, x, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a <code>Blob</code> object.
   * 
   * @param parameterName the name of the parameter
   * @param x a <code>Blob</code> object that maps an SQL <code>BLOB</code> value
   */
  @Override
  public void setBlob(String parameterName, Blob x)
      throws SQLException {
    // The Blob is printed with its own toString and forwarded without going through logger.wrap.
    logger.println("\n" + this + ".setBlob(String parameterName, Blob x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setBlob(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setBlob(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a Blob read from the given input stream.
   * 
   * @param parameterName the name of the parameter
   * @param x An object that contains the data to set the parameter to.
   */
  @Override
  public void setBlob(String parameterName, InputStream x)
      throws SQLException {
    // The log labels the stream inputStream although the Java name is x. The stream is forwarded
    // as given.
    logger.println("\n" + this + ".setBlob(String parameterName, InputStream inputStream)");
    logger.println("parameterName = " + parameterName);
    logger.println("inputStream = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setBlob(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setBlob(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a Blob read from the given input stream,
   * which will have the specified number of bytes.
   * 
   * @param parameterName the name of the parameter
   * @param x An object that contains the data to set the parameter to.
   * @param length the number of bytes in the parameter data. 
   */
  @Override
  public void setBlob(String parameterName, InputStream x, long length)
      throws SQLException {
    // Same as the two-argument stream setBlob, with the long length printed and forwarded
    // unchanged.
    logger.println("\n" + this + ".setBlob(String parameterName, InputStream inputStream, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("inputStream = " + x);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setBlob(parameterName, x, length);
      else
        ((CallableStatementImpl) callableStatement).setBlob(parameterName, x, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to the given <code>Reader</code> object.
   * 
   * @param parameterName the name of the parameter
   * @param reader An object that contains the data to set the parameter to.
   */
  @Override
  public void setCharacterStream(String parameterName, Reader reader)
      throws SQLException {
    // The Reader is printed and forwarded as given, unlike the int-length setCharacterStream,
    // which substitutes it.
    logger.println("\n" + this + ".setCharacterStream(String parameterName, Reader reader)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setCharacterStream(parameterName, reader);
      else
        ((CallableStatementImpl) callableStatement).setCharacterStream(parameterName, reader);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to the given <code>Reader</code>
   * object, which is the given number of characters long.
   * 
   * @param parameterName the name of the parameter
   * @param reader An object that contains the data to set the parameter to.
   * @param length the number of characters in the parameter data. 
   */
  @Override
  public void setCharacterStream(String parameterName, Reader reader, long length)
      throws SQLException {
    // The long length is printed after the reader and forwarded unchanged.
    logger.println("\n" + this + ".setCharacterStream(String parameterName, Reader reader, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setCharacterStream(parameterName, reader, length);
      else
        ((CallableStatementImpl) callableStatement).setCharacterStream(parameterName, reader, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a <code>Clob</code> object.
   * 
   * @param parameterName the name of the parameter
   * @param x a <code>Clob</code> object that maps an SQL <code>CLOB</code> value
   */
  @Override
  public void setClob(String parameterName, Clob x)
      throws SQLException {
    // The Clob is printed with its own toString and forwarded unchanged.
    logger.println("\n" + this + ".setClob(String parameterName, Clob x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setClob(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setClob(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a Clob read from the given <code>Reader</code>.
   * 
   * @param parameterName the name of the parameter
   * @param reader An object that contains the data to set the parameter value to.
   */
  @Override
  public void setClob(String parameterName, Reader reader)
      throws SQLException {
    // A Reader-fed Clob. The reader is printed and forwarded as given.
    logger.println("\n" + this + ".setClob(String parameterName, Reader reader)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setClob(parameterName, reader);
      else
        ((CallableStatementImpl) callableStatement).setClob(parameterName, reader);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a Clob read from the given <code>Reader</code>,
   * which is the given number of characters long.
   * 
   * @param parameterName the name of the parameter
   * @param reader An object that contains the data to set the parameter value to.
   * @param length the number of characters in the parameter data. 
   */
  @Override
  public void setClob(String parameterName, Reader reader, long length)
      throws SQLException {
    // Same as the Reader form of setClob, plus a long length forwarded unchanged.
    logger.println("\n" + this + ".setClob(String parameterName, Reader reader, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setClob(parameterName, reader, length);
      else
        ((CallableStatementImpl) callableStatement).setClob(parameterName, reader, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a <code>Reader</code> object.
   * 
   * @param parameterName the name of the parameter
   * @param value An object that contains the data to set the parameter value to.
   */
  @Override
  public void setNCharacterStream(String parameterName, Reader value)
      throws SQLException {
    // The value Reader is printed and forwarded as given through the wrapper-or-impl dispatch.
    logger.println("\n" + this + ".setNCharacterStream(String parameterName, Reader value)");
    logger.println("parameterName = " + parameterName);
    logger.println("value = " + value);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNCharacterStream(parameterName, value);
      else
        ((CallableStatementImpl) callableStatement).setNCharacterStream(parameterName, value);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a <code>Reader</code> object,
   * which is the given number of characters long.
   * 
   * @param parameterName the name of the parameter
   * @param value An object that contains the data to set the parameter value to.
   * @param length the number of characters in the parameter data. 
   */
  @Override
  public void setNCharacterStream(String parameterName, Reader value, long length)
      throws SQLException {
    // The long length is printed after the reader and forwarded unchanged.
    logger.println("\n" + this + ".setNCharacterStream(String parameterName, Reader value, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("value = " + value);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNCharacterStream(parameterName, value, length);
      else
        ((CallableStatementImpl) callableStatement).setNCharacterStream(parameterName, value, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to an NClob read from the given <code>Reader</code>.
   * 
   * @param parameterName the name of the parameter to be set
   * @param reader An object that contains the data to set the parameter value to.
   */
  @Override
  public void setNClob(String parameterName, Reader reader)
      throws SQLException {
    // The Reader for the NClob is printed and forwarded as given.
    logger.println("\n" + this + ".setNClob(String parameterName, Reader reader)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNClob(parameterName, reader);
      else
        ((CallableStatementImpl) callableStatement).setNClob(parameterName, reader);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to an NClob read from the given <code>Reader</code>,
   * which is the given number of characters long.
   * 
   * @param parameterName the name of the parameter to be set
   * @param reader An object that contains the data to set the parameter value to.
   * @param length the number of characters in the parameter data. 
   */
  @Override
  public void setNClob(String parameterName, Reader reader, long length)
      throws SQLException {
    // Same as the Reader form of setNClob, with the long length forwarded unchanged.
    logger.println("\n" + this + ".setNClob(String parameterName, Reader reader, long length)");
    logger.println("parameterName = " + parameterName);
    logger.println("reader = " + reader);
    logger.println("length = " + length);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNClob(parameterName, reader, length);
      else
        ((CallableStatementImpl) callableStatement).setNClob(parameterName, reader, length);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Sets the designated parameter to a <code>String</code> object.
   * 
   * @param parameterName the name of the parameter
   * @param value the parameter value
   */
  @Override
  public void setNString(String parameterName, String value)
      throws SQLException {
    // The String is printed in full, a null shows as null, and the value is forwarded unchanged.
    logger.println("\n" + this + ".setNString(String parameterName, String value)");
    logger.println("parameterName = " + parameterName);
    logger.println("value = " + value);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNString(parameterName, value);
      else
        ((CallableStatementImpl) callableStatement).setNString(parameterName, value);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The NClob result goes through logger.wrap after leave and is cast back to NClob, the same rule
   * as getClob. The cast sits outside the try, so a mismatch is not converted.
   */
  @Override
  public NClob getNClob(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getNClob(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    NClob retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNClob(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getNClob(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    NClob v = (NClob) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * Name-based getNClob with the same dispatch and the same wrap-then-cast step.
   */
  @Override
  public NClob getNClob(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getNClob(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    NClob retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getNClob(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getNClob(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    NClob v = (NClob) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * The RowId result goes through logger.wrap and is cast back to RowId before it is printed and
   * returned.
   */
  @Override
  public RowId getRowId(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getRowId(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    RowId retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getRowId(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getRowId(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    RowId v = (RowId) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * Name-based getRowId with the same wrap-then-cast step.
   */
  @Override
  public RowId getRowId(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getRowId(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    RowId retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getRowId(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getRowId(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    RowId v = (RowId) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * The SQLXML result goes through logger.wrap and is cast back to SQLXML. If wrap returns null,
   * OK (null) is printed.
   */
  @Override
  public SQLXML getSQLXML(int parameterIndex)
      throws SQLException {
    logger.println("\n" + this + ".getSQLXML(int parameterIndex)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    SQLXML retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getSQLXML(parameterIndex);
      else
        retval = ((CallableStatementImpl) callableStatement).getSQLXML(parameterIndex);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    SQLXML v = (SQLXML) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * Name-based getSQLXML with the same wrap-then-cast step.
   */
  @Override
  public SQLXML getSQLXML(String parameterName)
      throws SQLException {
    logger.println("\n" + this + ".getSQLXML(String parameterName)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    SQLXML retval = null;
    try {
      if (delegate instanceof CallableStatementWrapper)
        retval = ((CallableStatementWrapper) callableStatement).getSQLXML(parameterName);
      else
        retval = ((CallableStatementImpl) callableStatement).getSQLXML(parameterName);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    SQLXML v = (SQLXML) logger.wrap(retval);
    logger.println("OK (" + v + ")");
    return v;

  }

  /**
   * The NClob argument is printed and forwarded without substitution.
   */
  @Override
  public void setNClob(String parameterName, NClob x)
      throws SQLException {
    logger.println("\n" + this + ".setNClob(String parameterName, NClob x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNClob(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setNClob(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * This index-based setter is declared here, so it overrides any inherited version and goes
   * through the wrapper-or-impl dispatch like the named members.
   */
  @Override
  public void setNClob(int parameterIndex, NClob x)
      throws SQLException {
    logger.println("\n" + this + ".setNClob(int parameterIndex, NClob x)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setNClob(parameterIndex, x);
      else
        ((CallableStatementImpl) callableStatement).setNClob(parameterIndex, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * The RowId is printed with its toString and forwarded unchanged.
   */
  @Override
  public void setRowId(String parameterName, RowId x)
      throws SQLException {
    logger.println("\n" + this + ".setRowId(String parameterName, RowId x)");
    logger.println("parameterName = " + parameterName);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setRowId(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setRowId(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Index-based and declared here, so it overrides any inherited version. The log calls the
   * argument xmlObject although the Java name is x.
   */
  @Override
  public void setSQLXML(int parameterIndex, SQLXML x)
      throws SQLException {
    logger.println("\n" + this + ".setSQLXML(int parameterIndex, SQLXML xmlObject)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("xmlObject = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setSQLXML(parameterIndex, x);
      else
        ((CallableStatementImpl) callableStatement).setSQLXML(parameterIndex, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Name-based setSQLXML. The argument is printed as xmlObject and forwarded unchanged.
   */
  @Override
  public void setSQLXML(String parameterName, SQLXML x)
      throws SQLException {
    logger.println("\n" + this + ".setSQLXML(String parameterName, SQLXML xmlObject)");
    logger.println("parameterName = " + parameterName);
    logger.println("xmlObject = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setSQLXML(parameterName, x);
      else
        ((CallableStatementImpl) callableStatement).setSQLXML(parameterName, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Index-based setRowId declared here, so calls through this class use the wrapper-or-impl
   * dispatch rather than any inherited version.
   */
  @Override
  public void setRowId(int parameterIndex, RowId x)
      throws SQLException {
    logger.println("\n" + this + ".setRowId(int parameterIndex, RowId x)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.println("x = " + x);
    logger.enter();
    try {
      if (delegate instanceof CallableStatementWrapper)
        ((CallableStatementWrapper) callableStatement).setRowId(parameterIndex, x);
      else
        ((CallableStatementImpl) callableStatement).setRowId(parameterIndex, x);
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK");
  }

  /**
   * Does not call the driver, so there is no enter, leave or try. The answer comes from
   * WrapperSupport.canCast applied to this spy object, not to the wrapped statement.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) {
    logger.println("\n" + this + ".isWrapperFor(Class<?> iface)");
    logger.println("iface = " + iface);
    boolean retval = WrapperSupport.canCast(iface, this);
    logger.println("OK (" + retval + ")");
    return retval;
  }

  /**
   * The cast is attempted on this spy object, not on the wrapped statement. A null from castOrNull
   * leads to an SQLException with SQLSTATE HY000, the general-error class.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    logger.println("\n" + this + ".unwrap(Class<T> iface)");
    logger.println("iface = " + iface);
    logger.enter();
    Object retval;
    try {
      retval = WrapperSupport.castOrNull(iface, this);
      // The SQLException thrown here is itself caught by the catch below and passed to
      // logger.sqlException, so the caller receives whatever that method returns. For iface
      // java.sql.Connection the message reads Cannot unwrap object to class java.sql.Connection.
      if (retval == null) {
        logger.leave();
        throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
      }
    } catch (Throwable t) {
      logger.leave();
      throw logger.sqlException(t);
    }
    logger.leave();
    logger.println("OK (" + retval + ")");
    // Unchecked cast to T. It relies on castOrNull having returned an object of iface's type, and
    // a mismatch would surface only where the caller uses the result.
    return (T) retval;
  }

  // JDBC 4.1
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    // JDBC 4.1 getter. It calls callableStatement directly with no wrapper-or-impl dispatch, and
    // its result is neither passed through logger.wrap nor cast. The requested type is forwarded
    // but not printed.
    logger.println("\n" + this + ".getObject(int parameterIndex, Class<T> type)");
    logger.println("parameterIndex = " + parameterIndex);
    logger.enter();
    T x;
    try {
      x = callableStatement.getObject(parameterIndex, type);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + x + ")");
    return x;
  }

  /**
   * Name-based form of the typed getObject. It likewise skips logger.wrap, and it prints only the
   * name and the returned value.
   */
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    logger.println("\n" + this + ".getObject(String parameterName, Class<T> type)");
    logger.println("parameterName = " + parameterName);
    logger.enter();
    T x;
    try {
      x = callableStatement.getObject(parameterName, type);
    } catch (Throwable e) {
      logger.leave();
      throw logger.sqlException(e);
    }
    logger.leave();
    logger.println("OK (" + x + ")");
    return x;
  }
}
