package com.ibm.es.nuvo.util;

import java.text.ParseException;
import java.util.Date;

/**
 * Date values of metadata and fields in their text form: ISO 8601 (see {@link Iso8601Date}).
 */
public final class DateParser
{
    private DateParser()
    {
    }

    /**
     * @return the date as "yyyy-MM-dd'T'HH:mm:ss"
     */
    public static String format(Date date)
    {
        // Locks the shared Iso8601Date.dateFormat so that concurrent callers never format through
        // it at the same time.
        synchronized (Iso8601Date.dateFormat)
        {
            return Iso8601Date.format(date);
        }
    }

    /**
     * Parses any prefix of an ISO 8601 date and time, e.g. "2006", "2006-04-20" or
     * "2006-04-20T10:15:00"; missing parts take their lowest value.
     */
    public static Date parse(String text) throws ParseException
    {
        // For example, "2006-04" gives 2006-04-01T00:00:00.
        return Iso8601Date.parse(text).date();
    }
}
