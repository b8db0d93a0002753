/*
 * Integer codes for remote process communication: result codes (undefined, complete, fail) and
 * command codes. The two groups overlap in value, for example COMPLETE and HEARTBEAT are both 0,
 * so a code's meaning depends on which group it is read as. The protected constructor keeps the
 * class from being instantiated outside its package and subclasses.
 */
package com.ibm.es.nuvo.util.remoteprocess.communication;

public class Messages {
  private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
  
  public static final int    NO_DEFINED             = -1;
  public static final int    COMPLETE               = 0; 
  public static final int    FAIL                   = 1;
  
  public static final int    HEARTBEAT              = 0;
  public static final int    PRINT_VERSION          = 1;
  public static final int    TERMINATE              = 2;
  /**
   * Command numbering skips 3 to 5.
   */
  public static final int    PRINT_LONG_VERSION     = 6;
  public static final int    SET_FILE_EXTENSION     = 7;
  
  protected Messages(){};
}
