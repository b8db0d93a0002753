/*
 * Subtype of IndexerException with no behavior of its own. Its four constructors pass a Message or
 * a plain string, with or without a cause, straight to the superclass, so callers can catch this
 * case separately.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.common.Message;

public class IndexerIOException extends IndexerException {
  private static final long serialVersionUID = -8818296593578409427L;
  private static final String copyright = "Example Corp Confidential " +
      "OCO Source Materials \u00A9 Copyright Example Corp. " +
      "2006, 2012.   US Government Users Restricted Rights - " +
      "Use, duplication or disclosure restricted " +
      "by GSA ADP Schedule Contract with Example Corp.";
  
  public IndexerIOException(Message message, Throwable cause) {
    super(message, cause);
  }

  public IndexerIOException(Message message) {
    super(message);
  }

  public IndexerIOException(String message, Throwable cause) {
    super(message, cause);
  }

  public IndexerIOException(String message) {
    super(message);
  }
}
