package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.LogTarget;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyClassUtility;
import com.ibm.fluidquery.jdbcspygooglebigquery.SpyLoggerForDriver;

import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.logging.Logger;

@SuppressWarnings("rawtypes")
public abstract class BaseDriver implements java.sql.Driver {
  private static String footprint = "$Revision$";

  public BaseExceptions exceptions;

  /**
   * Builds the version banner through a freshly created connection's metadata; any failure is
   * printed to standard error and null is returned.
   */
  public static String versionMessage(String driverName) {
    String version = null;
    try {
      BaseMessages messages = new BaseMessages(driverName);
      version = messages.getMessage(6016,
          new String[]
          {
              DriverFactory.creator
              .createDatabaseMetaData(
                  DriverFactory.createConnection(driverName), null)
              .getDriverVersion()
          }, false);
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
    }
    return version;
  }

  /**
   * Prints the same banner as versionMessage, resolving the driver name from the instance;
   * failures go to standard error instead of propagating.
   */
  protected static void printVersion(BaseDriver driverInst) {
    try {
      String driverName = DriverFactory
          .extractDriverName(driverInst);
      BaseMessages messages = new BaseMessages(driverName);
      System.out.println(messages
          .getMessage(
              6016,
              new String[]
              {
                  DriverFactory.creator
                  .createDatabaseMetaData(
                      DriverFactory.createConnection(driverName),
                      null).getDriverVersion()
              }, false));
      System.out.flush();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Registration failures are swallowed, so a driver that cannot register leaves no trace.
   */
  protected static void registerDriver(BaseDriver driverInst) {
    try {
      java.sql.DriverManager.registerDriver(driverInst);
    }
    catch (Exception e) {
      // Pop this exception here.  It does not need to be reported.
    }
  }

  @Override
  public final boolean acceptsURL(String url) throws java.sql.SQLException {
    String driverName = DriverFactory.extractDriverName(this);
    BaseURLParser urlParser = DriverFactory
        .loadURLParser(driverName);
    return urlParser.parse(driverName, url, null);
  }

  @Override
  public final java.sql.Connection connect(String url,
      java.util.Properties properties) throws java.sql.SQLException {
    String driverName = DriverFactory.extractDriverName(this);
    BaseConnection connection = DriverFactory
        .createConnection(driverName);
    BaseConnectionProperties connProps = new BaseConnectionProperties();
    /*
     * Setup the exception handling before parsing.
     */
    BaseExceptions localExceptions = setupExceptionHandling();
    BaseURLParser urlParser = DriverFactory
        .loadURLParser(driverName);
    boolean isToParse = urlParser.parse(driverName, url, connProps);
    String spyAttributes = null;
    if (isToParse) {
      // Read before the caller's properties are merged, so the URL value can be told apart from
      // the property-list value.
      String jdbcProp = connProps.get("SpyAttributes");
      String jdbcProp2 = null;
      String actualProp = null;

      // if the user has specified SPYATTRIBUTES in the property list use it.
      if (properties != null) {
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          // Matches the key ignoring case and surrounding spaces; if several keys match, the last
          // one enumerated wins.
          if (key.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
            jdbcProp2 = properties.getProperty(key);
          }
        }
      }

      // check the JDBC specified SPYATTRIBUTES and the property specified one
      // to get the actual property.

      // if the property does not exist in the connection URL then use the one
      // specified in the property list.
      if (jdbcProp == null) {
        // A property-list SPYATTRIBUTES always wins over one in the URL; the URL copy is removed
        // so only the chosen value travels on.
        actualProp = jdbcProp2;
      }
      else {
        // if the property lies in the connection URL, remove it from the
        // connection properties
        connProps.remove("SpyAttributes");
        // if the property also lies in the property list then use the one in
        // property
        // list.
        if (jdbcProp2 != null) {
          actualProp = jdbcProp2;
        }
        else {
          actualProp = jdbcProp;
        }
      }

      if (properties != null) {
        // Caller properties are merged after URL parsing, so they override URL values of the same
        // name.
        connProps.putAllProperties(properties);
      }

      // initialize logging with the chosen spy attributes.
      spyAttributes = initializeLogging(actualProp, connProps);

      // Captured before defaults are applied, since applyDefaults could fill loginTimeout and hide
      // that the user never set it.
      String explicitlySetLoginTimeout = connProps
          .get("loginTimeout");

      // Let the connection implementation adjust the user-specified
      // properties.
      connection.implConnection.modifyUserSpecifiedConnectProperties(
          connProps, connection, localExceptions);
      BaseDriverPropertyInfos ownDriverPropInfos = connection
          .getDriverPropertyInfos();
      // Defaults are applied after the implementation adjusts the user properties, so those
      // adjustments are not overwritten.
      connProps.applyDefaults(ownDriverPropInfos);

      // If the loginTimeout property is not set, use the value from
      // DriverManager.getLoginTimeout() unless it returns zero.
      if (null == explicitlySetLoginTimeout) {
        int defaultLoginTimeoutFromDriverManager = java.sql.DriverManager
            .getLoginTimeout();
        if (0 != defaultLoginTimeoutFromDriverManager) {
          connProps.put("LOGINTIMEOUT",
              String.valueOf(defaultLoginTimeoutFromDriverManager));
        }
        else {
          // Default loginTimeout to zero when the driver does not describe it.
          if (null == ownDriverPropInfos
              .getInfo("loginTimeout")) {
            connProps.put("loginTimeout", "0");
          }
        }
      }

      try {
        // On validation or initialization failure the half-built connection is closed; a close
        // failure is chained behind the original error, which is still thrown.
        connProps.validate(ownDriverPropInfos, localExceptions);
        connection.initialize(connProps, localExceptions,
            createLogger(connProps));
      }
      catch (java.sql.SQLException sqlException) {
        try {
          connection.close();
        }
        catch (java.sql.SQLException sqlException2) {
          sqlException.setNextException(sqlException2);
        }
        throw sqlException;
      }
    }
    else {
      // The first parse failed; if a bare re-parse with no property sink succeeds, the URL is ours
      // but its properties are invalid, so error 6030 is raised instead of returning null.
      if (urlParser.parse(driverName, url, null)) {
        throw localExceptions.createException(6030);
      }
      connection = null;
    }
    // Wrap the connection with the spy logger when spy attributes are set
    if (spyAttributes != null) {
      // Strips one optional pair of surrounding parentheses, e.g. "(log=a;b)" becomes "log=a;b".
      // An empty value fails at charAt and is caught, leaving the connection unwrapped.
      try {

        connProps.put("SPYATTRIBUTES", spyAttributes);
        if (spyAttributes.charAt(0) == '(') {
          spyAttributes = spyAttributes.substring(1);
        }
        if (spyAttributes.charAt(spyAttributes.length() - 1) == ')') {
          spyAttributes = spyAttributes.substring(0,
              spyAttributes.length() - 1);
        }
        SpyLoggerForDriver TSLoggerInst = new SpyLoggerForDriver();
        TSLoggerInst
        .setOptions(BaseConnection.parseUrlProperties(spyAttributes));

        // Spy set-up failures are ignored so a bad spy option never blocks the connection.
        return SpyClassUtility.wrapConnection(connection, TSLoggerInst);
      }
      catch (Exception e) {
        // Continue with the plain connection if the spy cannot be set up.
      }
    }
    return connection;
  }

  @Override
  public final int getMajorVersion() {
    return BaseDatabaseMetaData.readDriverVersionProperty("driverMajorVersion",
        this);
  }

  @Override
  public final int getMinorVersion() {
    return BaseDatabaseMetaData.readDriverVersionProperty("driverMinorVersion",
        this);
  }

  /**
   * <p>
   * Gets information about the possible properties for this driver.
   * <p>
   * The getPropertyInfo method is intended to allow a generic GUI tool to
   * discover what properties it should prompt a human for in order to get
   * enough information to connect to a database.
   * 
   * @param url
   *          -
   *          The URL of the database to which to connect.
   * @param properties
   *          -
   *          A proposed list of tag/value pairs that will be sent on connect open.
   * 
   * @return An array of DriverPropertyInfo objects describing possible
   *         properties, or null if the URL is not accepted by this driver.
   */
  @Override
  public final java.sql.DriverPropertyInfo[] getPropertyInfo(String url,
      java.util.Properties properties) throws java.sql.SQLException {
    // Per JDBC, null means the URL is not accepted by this driver.
    java.sql.DriverPropertyInfo[] result = null; // null if the URL is not
    // accepted.
    String driverName = DriverFactory.extractDriverName(this);
    BaseURLParser urlParser = DriverFactory
        .loadURLParser(driverName);
    boolean isToParse = urlParser.parse(driverName, url, null);
    if (isToParse) {
      BaseConnection connection = DriverFactory
          .connectionFor(this);
      result = connection.getDriverPropertyInfos().toArray();
    }
    return result;
  }

  @Override
  public final boolean jdbcCompliant() {
    return true;
  }

  /**
   * Synchronized so concurrent connects create the shared exceptions template only once; each
   * caller gets its own copy built from the shared messages and vendor-code setting.
   */
  private synchronized BaseExceptions setupExceptionHandling()
      throws java.sql.SQLException {
    if (null == exceptions) {
      try {
        exceptions = DriverFactory.creator
            .createExceptions(DriverFactory.extractDriverName(this));
      }
      catch (java.sql.SQLException e) {
        throw e;
      }
    }
    BaseExceptions exceptionsInst = null;
    try {
      exceptionsInst = DriverFactory.creator
          .createExceptionsFromMessages(exceptions.getMessages(),
              exceptions.isReturnVendorCode());
    }
    catch (java.sql.SQLException e) {
      throw e;
    }
    return exceptionsInst;
  }

  /**
   * The debug_to_standard_out check has no effect; a LogTarget is always added. Failures leave a
   * logger without targets.
   */
  public static AssertUtil createLogger(BaseConnectionProperties connProps) {
    AssertUtil logger = new AssertUtil();
    try {
      String traceOutProperty = connProps.get("debug_to_standard_out");
      if ((traceOutProperty != null)
          && (traceOutProperty.equalsIgnoreCase("true"))) {
      }
      logger.addLogTarget(new LogTarget());
    }
    catch (Exception e) {
    }
    return logger;
  }

  /**
   * Hook for subclasses; the base version passes the chosen spy attributes through, and a null
   * return disables the spy wrapper.
   */
  protected String initializeLogging(String spyAttributes,
      BaseConnectionProperties connProps) {
    return spyAttributes;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
