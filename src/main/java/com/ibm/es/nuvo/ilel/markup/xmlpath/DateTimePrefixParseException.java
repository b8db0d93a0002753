/*
 * Exception that takes either a plain text message or a Message object and passes it unchanged to
 * the matching ExtendedException constructor.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

public class DateTimePrefixParseException extends ExtendedException {

  public DateTimePrefixParseException(String message) {
    super(message);
  }

  public DateTimePrefixParseException(Message message) {
    super(message);
  }
}
