package com.ibm.ecmts.common;

/**
 * An exception holding a type, a message code and a separate text. The text is what
 * getFormattedText returns, and it can differ from getMessage.
 */
public class FormattedMessage extends Exception implements IMessage {

  public static final String UNDEFINED_MESSAGE_CODE = "UNDEFINED_MESSAGE_CODE";
  /**
   * Defaults only matter for subclasses; both constructors overwrite all three fields.
   */
  protected MessageType type = MessageType.INFO;
  protected String localizedMessage = "";
  protected String code = UNDEFINED_MESSAGE_CODE;

  /**
   * @param message
   * @param type
   * @param code
   */
  public FormattedMessage(String message, MessageType type, String code) {
    super(message);
    this.localizedMessage = message;
    this.type = type;
    this.code = code;
  }

  /**
   * @param message
   * @param type
   * @param code
   * @param cause
   */
  public FormattedMessage(String message, MessageType type, String code,
          Throwable cause) {
    // Here getMessage comes from the cause rather than from message; message is kept only as the
    // formatted text.
    super(cause);
    this.localizedMessage = message;
    this.type = type;
    this.code = code;
  }

  /**
   * @param type
   *          the type to set
   */
  public void setType(MessageType type) {
    this.type = type;
  }

  /**
   * @return message type
   */
  public MessageType getType() {
    return type;
  }

  /**
   * @return message formatted text
   */
  public String getFormattedText() {
    return localizedMessage;
  }

  /**
   * @return message code
   */
  public String getMessageCode() {
    return code;
  }

  /**
   * @param localizedMessage
   *          the localizedMessage to set
   */
  public void setFormattedText(String localizedMessage) {
    this.localizedMessage = localizedMessage;
  }

  /**
   * @param code
   *          the code to set
   */
  public void setMessageCode(String code) {
    this.code = code;
  }
}
