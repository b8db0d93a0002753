package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.PrintWriter;
import java.util.Properties;

/**
* Describes the configuration options used by the JDBC spy to know how to configure itself
* (PrintWriter, how to log...).
*/
public interface SpyConfigInterface{
	/**
	 * The Integer getters below return null when the property is missing or not recognized, so
	 * callers must handle null.
	 */
	static final String footprint = "$Revision$";
  
  /**
    * What is the PrintWriter to be used by the spy?
    *
    * @return the PrintWriter
  */
  public PrintWriter getLogWriter();
  
  /**
    * Returns the value of the "load" property.
  */
  public String getLoad();
  
  /**
    * Should timestamp be added to logging outputs?
    * 
    * @return true/false
  */
  public boolean isTimestamp();
  
  /**
    * Values returned by getLogIS and getLogLobs.
    */
  final public static int IS_YES = 1;
  /**
   * getLogLobs returns only IS_YES or IS_NO; IS_NO_SINGLE_READ comes only from getLogIS.
   */
  final public static int IS_NO = 2;
  final public static int IS_NO_SINGLE_READ = 3;

  /**
    * How is Inputstream to be logged?
    *
    * @return log or not (or noSingleRead) the input stream
    */
  public Integer getLogIS();
  
  /**
    * How are Lobs to be logged?
    *
    * @return log or not the LOBs
  */
  public Integer getLogLobs();
  
  /**
    * What is the maximum length of the lines to be logged
    *
    * @return number of characters in the log line
  */
  public Integer getLineLimit();
  
  /**
    * Initializes the implementation with the given Properties.
    * 
    * @param props The Properties
  */
  public void setProperties(Properties props);
  
  /**
    * Should table names be logged?
    *
    * @return true/false
  */
  public boolean isLogTName();
  
}
