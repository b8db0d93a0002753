package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.common.Message;

import java.io.IOException;

public class ClausesCountExceededTermsException extends IOException
{
  /**
   * This constant string is never read in the code shown.
   */
  private static final String copyright = "Confidential Source Materials \u00a9 Copyright Example Corp. 2006, 2012. Use, duplication or disclosure restricted.";

  /** Ensure binary compatibility across multiple instances of this class. */
  private static final long serialVersionUID = 1L;

  protected Message message = null;

  /**
   * Initialize with required message.
   * 
   * @param messageIn
   *          the message that includes the exception thrown.
   */
  public ClausesCountExceededTermsException(Message messageIn)
  {
    // With a null message the key falls back to the generic external-error key. new
    // Message(messageIn) still receives the null.
    super(null == messageIn ? "G0020E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey());
    message = new Message(messageIn);
  }

  /**
   * Initialize with required message.
   * 
   * @param messageIn
   *          the message that includes the exception thrown.
   * @param cause
   *          the throwable that is wrapped by this exception.
   */
  public ClausesCountExceededTermsException(Message messageIn, Throwable cause)
  {
    super(null == messageIn ? "G0020E.EXTERNAL_ERROR_MESSAGE" : messageIn.getKey());
    message = new Message(messageIn);
    // The cause is set through initCause because IOException(String) here takes no cause.
    initCause(cause); // This assures that the causing and caught exceptions will both be returned in stack traces.
  }

  /**
   * Return the extended information from the user message.
   * 
   * @return Returns the extended information.
   */
  public Message getExtendedMessage()
  {
    return (message);
  }
}
