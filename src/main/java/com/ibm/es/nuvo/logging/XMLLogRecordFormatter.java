package com.ibm.es.nuvo.logging;

import com.ibm.es.nuvo.util.DateParser;
import com.ibm.es.nuvo.util.Iso8601Date;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record as one XML <code>record</code> element (date, level, logger, thread,
 * source class and method, message and stack trace) inside a <code>log</code> element; also
 * the date formats the server uses in its status texts.
 */
public class XMLLogRecordFormatter extends Formatter
{
    /**
     * Platform line end, so the log file follows the local convention.
     */
    private static final String LINE_END = System.getProperty("line.separator");

    /**
     * @return the time as an ISO 8601 date and time, "yyyy-MM-ddTHH:mm:ss" (local time)
     */
    public static String getISO8601Date(long millis)
    {
        return DateParser.format(new Date(millis));
    }

    /**
     * Parses a date written by {@link #getISO8601Date(long)} (or any ISO 8601 prefix of it).
     */
    public static Date parseISO8601Date(String text) throws ParseException
    {
        return Iso8601Date.parse(text).date();
    }

    /**
     * @return the current time as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getStandardDate()
    {
        // A new format on each call, since SimpleDateFormat is not thread-safe. The time is local.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    @Override
    public String getHead(java.util.logging.Handler handler)
    {
        // The declared encoding holds only if the handler writes with UTF-8.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + LINE_END + "<log>" + LINE_END;
    }

    @Override
    public String getTail(java.util.logging.Handler handler)
    {
        return "</log>" + LINE_END;
    }

    @Override
    public String format(LogRecord record)
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append("<record>");
        element(sb, "date", getISO8601Date(record.getMillis()));
        // Kept beside the date, which has whole seconds and local time only, so sub-second order
        // and the exact instant survive.
        element(sb, "millis", Long.toString(record.getMillis()));
        element(sb, "level", record.getLevel().getName());
        element(sb, "logger", record.getLoggerName());
        element(sb, "thread", Integer.toString(record.getThreadID()));
        element(sb, "class", record.getSourceClassName());
        element(sb, "method", record.getSourceMethodName());
        // formatMessage applies the record's resource bundle and parameters.
        element(sb, "message", formatMessage(record));
        if (record.getThrown() != null)
        {
            StringWriter trace = new StringWriter();
            // The full trace, including causes, becomes one escaped text.
            record.getThrown().printStackTrace(new PrintWriter(trace));
            element(sb, "exception", trace.toString());
        }
        sb.append("</record>").append(LINE_END);
        return sb.toString();
    }

    private static void element(StringBuilder sb, String name, String value)
    {
        // A null value leaves its element out entirely, e.g. a record without a source method.
        if (value != null)
        {
            // Escaping keeps the XML well-formed when a message holds '<' or '&'.
            sb.append('<').append(name).append('>').append(XMLTagger.escapeXMLValue(value))
                .append("</").append(name).append('>');
        }
    }
}
