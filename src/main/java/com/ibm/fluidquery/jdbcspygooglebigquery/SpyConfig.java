package com.ibm.fluidquery.jdbcspygooglebigquery;

import com.ibm.fluidquery.googlebigqueryutil.FileUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Properties;

/**
* Holds the spy configuration properties and makes the information available through access methods.
* 
*/
public class SpyConfig implements SpyConfigInterface{
	private static String footprint = "$Revision$";
  /**
   * Callers must call setProperties before any getter, or the getters throw NullPointerException.
   */
  Properties properties;
  static int fileCounter = 1;
  static Object fileCounterLock = new Object();
  
  /**
    * Sets the properties object.
  */
  public void setProperties(Properties props) {
    properties = props;
  }
  
  
  /**
    * Returns a PrintWriter as configured by the "log" property.
  */
  public PrintWriter getLogWriter() {
    String val = properties.getProperty("log");
    if (val == null){
      return null;
    }
    // The console writer ignores close(), so closing the log never closes System.out.
    if (val.startsWith("System.out")){
      return new SpyConsolePrintWriter(System.out, true);
    }
    // "(filePrefix)" is 12 characters; "(filePrefix)trace" gives trace1.log, then trace2.log, one
    // new file per call.
    if (val.startsWith("(filePrefix)")){
      String filePrefix = val.substring(12);
      // The counter is shared by all instances, so it is read and bumped under one lock and no two
      // writers get the same name.
      synchronized (fileCounterLock) {
        filePrefix = filePrefix + fileCounter + ".log";
        fileCounter++;
      }
      return openFilePrintWriter(filePrefix);
    }
    if (val.startsWith("(file)")){
      return openFilePrintWriter(val.substring(6));
    }
    if (val.startsWith("(generic)")) {
    	return createGenericPrintWriter(val.substring(9));
    }
    if (val.startsWith("(socket)")){
      return openSocketPrintWriter(val.substring(8));
    }
    // An unknown prefix, like any failure to open the target, yields null instead of an exception.
    return null;
  }
  
  
  /**
    * Opens PrintWriter to a file.
    *
    * @param fileName
    *            name of the file to be opened
    * @return PrintWriter for that file.
  */
  private PrintWriter openFilePrintWriter(String fileName) {
    try{
      OutputStream os = FileUtil.openAppendStream(fileName, true);
      return new SpyFilePrintWriter(os, true);
    }catch(Exception e){
      return null;
    }
  }
  
  
  /**
    * Opens PrintWriter on a Socket to a host.
    *
    * @param hostPort
    *            hostname and port of the socket server.
    * @return PrintWriter on the socket.
  */
  private PrintWriter openSocketPrintWriter(String hostPort) {
    try {
      int p = hostPort.indexOf(':');
      // Without a colon there is no port, so no socket is tried.
      if (p == -1) {return null;}
      String host = hostPort.substring(0, p);
      int port = Integer.parseInt(hostPort.substring(p + 1));
      Socket socket = new Socket(host, port);
      PrintWriter pw = new SpySocketPrintWriter(socket.getOutputStream());
      // This marker is the first line sent on every socket connection, before any log output.
      pw.println("#logserver#");
      return pw;
    }
    catch (Exception e) {
      return null;
    }
  }
  
  
  /**
    * Opens PrintStream to a file.
    *
    * @param fileName
    *            name of the file to be opened
    * @return PrintStream for that file.
  */
  private PrintStream openFilePrintStream(String fileName) {
    try {
      return new PrintStream(new FileOutputStream(fileName));
    }
    catch (Exception e) {
      return null;
    }
  }
  
  
  /**
    * Opens PrintStream on a Socket to a host.
    *
    * @param hostPort
    *            hostname and port of the socket server.
    * @return PrintStream on the socket.
  */
  private PrintStream openSocketPrintStream(String hostPort) {
    try {
      int p = hostPort.indexOf(':');
      if (p == -1) {return null;}
      String host = hostPort.substring(0, p);
      int port = Integer.parseInt(hostPort.substring(p + 1));
      Socket socket = new Socket(host, port);
      PrintStream ps = new PrintStream(socket.getOutputStream());
      ps.println("#logserver#");
      return ps;
    }
    catch (Exception e) {
      return null;
    }
  }
  
  
  /**
    * A generic PrintWriter factory, which calls a constructor with a String argument of some class.
    *
    * @param className
    *            "className:parameter", the PrintWriter implementation and the String passed to its constructor.
    * @return PrintWriter made with that className.
  */
  public PrintWriter createGenericPrintWriter(String className) {
    // The text is split at the first colon, so the parameter may contain colons: "a.B:x:y" builds
    // a.B with "x:y".
    PrintWriter pw = null;
    int p = className.indexOf(':');
    if (p == -1) {return null;}
    String parameter = className.substring(p + 1);
    className = className.substring(0, p);
    Constructor ctor = null;
    try {
      Class clazz = Class.forName(className);
      Class[] args = new Class[]{String.class};
      ctor = clazz.getConstructor(args);
      Object[] o2 = new String[]{parameter};
      // Fails with null if the class has no public String constructor or is not a PrintWriter.
      pw = (PrintWriter)ctor.newInstance(o2);
    } catch (Exception e) {
      return null;
    }
    return pw;
  }
  
  
  /**
    * Returns the value of the "load" property.
  */
  public String getLoad() {
    return properties.getProperty("load");
  }
  
  
  /**
    * Should timestamp be added to logging outputs?
    *
    * @return true/false
  */
  public boolean isTimestamp() {
    String t = "no";
    t = properties.getProperty("timestamp");
    // Timestamps are on unless the value is exactly "no" in any case; a missing property also
    // turns them on.
    if (!"no".equalsIgnoreCase(t)) {
      return true;
    }
    return false;
  }
  
  
  /**
    * How is Inputstream to be logged?
    *
    * @return log or not or noSingleRead
  */
  public Integer getLogIS() {
    String t = properties.getProperty("logIS");
    if (t == null) return null;
    if (t.equalsIgnoreCase("yes")) return new Integer(SpyConfigInterface.IS_YES);
    if (t.equalsIgnoreCase("no")) return new Integer(SpyConfigInterface.IS_NO);
    if (t.equalsIgnoreCase("NoSingleRead")) return new Integer(SpyConfigInterface.IS_NO_SINGLE_READ);
    return null;
  }
  
  
  /**
    * How are Lobs to be logged?
    *
    * @return log or not
  */
  public Integer getLogLobs() {
    String t = properties.getProperty("logLobs");
    if (t == null) return null;
    if (t.equalsIgnoreCase("yes")) return new Integer(SpyConfigInterface.IS_YES);
    if (t.equalsIgnoreCase("no")) return new Integer(SpyConfigInterface.IS_NO);
    return null;
  }
  
  
  /**
    * Should table names be logged?
    *
    * @return true/false
  */
  public boolean isLogTName() {
    String t = "no";
    t = properties.getProperty("logTName");
    // Off unless the value is "yes" in any case; a missing property turns it off.
    if ("YES".equalsIgnoreCase(t)) {
      return true;
    }
    return false;
  }
  
  
  /**
    * What is the maximum length of the lines to be logged
    *
    * @return number of characters
  */
  public Integer getLineLimit(){
    String t = properties.getProperty("linelimit");
    if (t == null) {
      return null;
    }
    try{
      // A value that is not a whole number gives null, the same as a missing one.
      return Integer.valueOf(t);
    }
    catch (Exception e) {
      return null;
    }
  }
}
