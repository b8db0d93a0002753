/*
 * Exception raised when the temporary folder runs out of disk space; all seven constructors hand
 * the same shared message to InyoException and differ only in whether they add a log level, locale
 * string or cause.
 */
package com.ibm.es.nuvo.inyo.util;

import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;

import java.util.logging.Level;

public class OutOfTempDiskSpaceException extends InyoException {
  private static final long serialVersionUID = -7926193793576521720L;

  /**
   * Built once when the class loads, so the message holds the temp directory returned at that
   * moment; a later change to that setting is not picked up.
   */
  private static final Message outOfDiskSpaceMessage = new Message("G0011E.OUT_OF_TEMP_FOLDER_DISK_SPACE", ConfigurationManager.getTempDir());

  public OutOfTempDiskSpaceException() {
    super(outOfDiskSpaceMessage);
  }

  public OutOfTempDiskSpaceException(Level level) {
    super(level, outOfDiskSpaceMessage);
  }

  public OutOfTempDiskSpaceException(Throwable cause) {
    super(outOfDiskSpaceMessage, cause);
  }

  public OutOfTempDiskSpaceException(Level level, Throwable cause) {
    super(level, outOfDiskSpaceMessage, cause);
  }

  public OutOfTempDiskSpaceException(Level level, String locale, Throwable cause) {
    super(level, outOfDiskSpaceMessage, locale, cause);
  }

  public OutOfTempDiskSpaceException(String locale) {
    super(outOfDiskSpaceMessage, locale);
  }

  public OutOfTempDiskSpaceException(Level level, String locale) {
    super(level, outOfDiskSpaceMessage, locale);
  }
}
