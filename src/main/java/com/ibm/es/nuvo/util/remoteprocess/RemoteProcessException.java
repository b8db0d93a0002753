/*
 * Exception for remote process failures, carrying a Message and optionally a cause. The cause-only
 * constructor supplies a fixed caused-by message so callers wrapping another exception need not
 * build one.
 */
package com.ibm.es.nuvo.util.remoteprocess;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class RemoteProcessException extends ExtendedException {
  /**
   * Shared message used whenever only a cause is given.
   */
  private static final Message staticMessage = new Message("G0006E.CAUSED_BY");
  private static final long serialVersionUID = 1L;
  private static final String copyright = "Acme Confidential OCO Source Materials \u00a9 Copyright Acme Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Ltd.";
  
  public RemoteProcessException(Message message, Throwable cause) {
    super(message, cause);
  }
  public RemoteProcessException(Message message) {
    super(message);
  }
  public RemoteProcessException(Throwable cause) {
    super(staticMessage, cause);
  }
}
