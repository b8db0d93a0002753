/*
 * Turns each log record into one text entry: an optional timestamp with milliseconds and zone
 * offset, the level and the formatted message separated by two spaces, then the stack trace of any
 * attached throwable on the following lines, all ending with the platform line separator.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter
{
  protected boolean includeDate = true;
  public static String lineSeparator = System.getProperty("line.separator");
  protected SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

  public LogFormatter(boolean includeDate)
  {
    super();
    // false drops the timestamp; the no-argument constructor keeps the default of true.
    this.includeDate = includeDate;
  }

  public LogFormatter()
  {
    super();
  }


  public String format(LogRecord record)
  {
    StringBuilder sb = new StringBuilder();
    if (includeDate)
      sb.append(dateFormat.format(new Date(record.getMillis())) + "  ");
    sb.append(record.getLevel() + "  " + formatMessage(record));
    if (record.getThrown() != null)
    {
      StringWriter traceStringWriter = new StringWriter();
      // printStackTrace into a StringWriter captures the whole trace, causes included, as text.
      record.getThrown().printStackTrace(new PrintWriter(traceStringWriter));

      sb.append(lineSeparator + traceStringWriter);
    }

    // The trailing separator keeps records appended one after another on separate lines.
    return sb.toString() +  lineSeparator;
  }
}
