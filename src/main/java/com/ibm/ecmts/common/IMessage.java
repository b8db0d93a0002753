/*
 * Defines the contract for a message that carries a type, a code and a text. It also declares the
 * MessageType values and named message code strings that implementations such as FormattedMessage
 * can return from getMessageCode.
 */
package com.ibm.ecmts.common;

public interface IMessage {

  public static enum MessageType {
    EXCEPTION, ERROR, TASK_ERROR, END_TASK, WARNING, END_DOCUMENT, INFO, DEBUG
  }
  /**
   * Each constant is a fixed code string; FormattedMessage stores such a code and returns it
   * unchanged from getMessageCode.
   */
  static public final String TRUNCATED_DOCUMENT = "IQQP0012W";
  static public final String PASSWORD_PROTECTED_DOCUMENT = "IQQP0031E";
  static public final String MALFORMED_DOCUMENT = "IQQP0032E";
  static public final String UNSUPPORTED_TYPE = "IQQP0008W";
  static public final String NO_TEXT_EXTRACTED = "IQQP0027W";
  static public final String UNRECOGNIZED_ENCODING = "IQQP0026E";
  static public final String MALFORMED_XML_DOCUMENT = "IQQP0028E";
  static public final String FALLBACK_PARSER_INVOKED = "IQQP0033W";
  static public final String SIZE_LIMIT_EXCEEDED = "IQQP0013E";
  static public final String UNRECOGNIZED_LANGUAGE = "IQQP0051E";
  static public final String INVALID_ARCHIVE_CONTENT = "IQQP0052E";
  static public final String OUT_Of_DISK_SPACE = "IQQG0011E";
  static public final String INTERNAL_CONSTRUCTOR_ERROR = "IQQP0128E";

  /**
   * @return the code of the message
   */
  String getMessageCode();

  /**
   * @return the text of the message.
   */
  String getFormattedText();

  /**
   * @return the type of the message.
   */
  MessageType getType();
}
