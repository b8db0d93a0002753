/*
 * Subtype of IndexerException for a locked index. Wrapping a cause uses the fixed message key
 * D0100E.INDEXER_IS_LOCKED_BY_OTHER_SERVER marked as a task error. The string constructor instead
 * uses the given code as the message key without setting a type.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.ecmts.common.IMessage;
import com.ibm.es.nuvo.common.Message;

public class IndexerLockedException extends IndexerException {
  private static final long serialVersionUID = -8818296593578409427L;
  private static final String copyright = "Example Corp Confidential " +
      "OCO Source Materials \u00A9 Copyright Example Corp. " +
      "2006, 2012.   US Government Users Restricted Rights - " +
      "Use, duplication or disclosure restricted " +
      "by GSA ADP Schedule Contract with Example Corp.";
  
  public IndexerLockedException(Throwable cause) {
    super(new Message("D0100E.INDEXER_IS_LOCKED_BY_OTHER_SERVER"), cause);
    message.setType(IMessage.MessageType.TASK_ERROR);
  }

  public IndexerLockedException(String exceptionCode) {
    super(new Message(exceptionCode));
  }
}
