/*
 * Holds a date-time as separate calendar fields plus nanoseconds and era, and caches epoch
 * milliseconds in millis_, where -1 means not yet computed. Values come from a Timestamp, a
 * Calendar, explicit fields, or the parsers parse, parseTimestamp and parseWithConnection, which
 * split text into date and time parts and build the value without a calendar. getMillis, format
 * and formatTime compute millis_ on first need through a default-zone GregorianCalendar, and
 * format and formatTime also write the normalized fields back. Month is zero-based in the fields
 * but shown one-based in formatted text.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampValue
{

   private static String footprint = "$Revision$";


   int year_;

   int month_;
   int date_;
   int hours_;
   int minutes_;
   int seconds_;
   /**
    * -1 is the sentinel for not yet computed. Constructors given no calendar leave it at -1, and
    * getMillis fills it later.
    */
   long millis_ = -1L;
   int nanos_;
   int era_ = java.util.GregorianCalendar.AD;

   static String parseErrorMessage_ = null;
   static String rangeErrorMessage_ = null;

   
   /**
    * A null calendar uses a new default-zone GregorianCalendar. Otherwise a cleared clone is used,
    * so the caller's calendar is left unchanged and its zone decides the fields. Nanos come
    * straight from the Timestamp, not from the calendar.
    */
   public TimestampValue(Timestamp t, Calendar c)
   {
       Calendar c2 = null;
       if (c == null) {
           c2 = new GregorianCalendar();
       } else {
           c2 = (Calendar)c.clone();
           c2.clear();
       }
       c2.setTime(t);
       millis_ = c2.getTimeInMillis();
       year_ = c2.get(Calendar.YEAR);
       month_ = c2.get(Calendar.MONTH);
       date_ = c2.get(Calendar.DATE);
       hours_ = c2.get(Calendar.HOUR_OF_DAY);
       minutes_ = c2.get(Calendar.MINUTE);
       seconds_ = c2.get(Calendar.SECOND);
       nanos_ = t.getNanos();
       era_ = c2.get(Calendar.ERA);
   }

   /**
    * Reads the fields and epoch millis from c as it stands, and the sub-second part comes only
    * from nanos.
    */
   public TimestampValue(Calendar c, int nanos)
   {
       era_ = c.get(Calendar.ERA);
       year_ = c.get(Calendar.YEAR);
       month_ = c.get(Calendar.MONTH);
       date_ = c.get(Calendar.DATE);
       hours_ = c.get(Calendar.HOUR_OF_DAY);
       minutes_ = c.get(Calendar.MINUTE);
       seconds_ = c.get(Calendar.SECOND);
       nanos_ = nanos;
       millis_ = c.getTimeInMillis();
   }

    /**
     * Checks each field on its own. Month must be 0-11 because it is zero-based, and date must be
     * 1-31 whatever the month, so month 1 with date 31 passes. Seconds stop at 59, and year 0 is
     * allowed.
     */
    public static void validate(int year, int month, int date, int hours,
                                int minutes, int seconds, int nanos) throws SQLException
    {
        if (year < 0) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (month < 0 || month > 11) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (date < 1 || date > 31) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (hours < 0 || hours > 23) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (minutes < 0 || minutes > 59) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (seconds < 0 || seconds > 59) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
        if (nanos < 0) {
            throw new SQLException(rangeErrorMessage_, "HY000");
        }
    }

    /**
     * The fields are validated but no calendar is applied, so millis_ stays -1 until getMillis
     * runs.
     */
    public TimestampValue(int year, int month, int date, int hours,
                          int minutes, int seconds, int nanos) throws SQLException
    {
        validate(year, month, date, hours, minutes, seconds, nanos);
        year_ = year;
        month_ = month;
        date_ = date;
        hours_ = hours;
        minutes_ = minutes;
        seconds_ = seconds;
        nanos_ = nanos;
    }

    /**
     * Without a calendar the fields are stored as given and millis_ is left for later. With one, a
     * cleared clone reads them in its zone, and a lenient calendar normalizes the fields read
     * back. For example, hour 24 on 5 March comes back as hour 0 on 6 March.
     */
    public TimestampValue(int year, int month, int date, int hours,
                          int minutes, int seconds, int nanos, Calendar cal)
    {
        nanos_ = nanos;
        if (cal == null) {
            year_ = year;
            month_ = month;
            date_ = date;
            hours_ = hours;
            minutes_ = minutes;
            seconds_ = seconds;
        } else {
            cal = (Calendar)cal.clone();
            cal.clear();
            cal.set(year, month, date, hours, minutes, seconds);
            year_ = cal.get(Calendar.YEAR);
            month_ = cal.get(Calendar.MONTH);
            date_ = cal.get(Calendar.DATE);
            hours_ = cal.get(Calendar.HOUR_OF_DAY);
            minutes_ = cal.get(Calendar.MINUTE);
            seconds_ = cal.get(Calendar.SECOND);
            millis_ = cal.getTimeInMillis();
        }
    }

    public TimestampValue(int year, int month, int date, int hours,
                          int minutes, int seconds, int nanos, int era, Calendar cal)
    {
        nanos_ = nanos;
        era_ = era;
        if (cal == null) {
            year_ = year;
            month_ = month;
            date_ = date;
            hours_ = hours;
            minutes_ = minutes;
            seconds_ = seconds;
        } else {
            cal = (Calendar)cal.clone();
            cal.clear();
            cal.set(year, month, date, hours, minutes, seconds);
            year_ = cal.get(Calendar.YEAR);
            month_ = cal.get(Calendar.MONTH);
            date_ = cal.get(Calendar.DATE);
            hours_ = cal.get(Calendar.HOUR_OF_DAY);
            minutes_ = cal.get(Calendar.MINUTE);
            seconds_ = cal.get(Calendar.SECOND);
            cal.set(Calendar.ERA, era);
            millis_ = cal.getTimeInMillis();
        }
    }

    /**
     * Splits a time of day given in milliseconds: 3,723,456 gives 1 h, 2 min, 3 s and 456,000,000
     * ns. millis_ stays -1.
     */
    public TimestampValue(int year, int month, int date, long millis)
    {
        year_ = year;
        month_ = month;
        date_ = date;
        hours_ = (int)(millis / 1000 / 60 / 60);
        minutes_ = (int)(millis / 1000 / 60 % 60);
        seconds_ = (int)(millis / 1000 % 60);
        nanos_ = (int)(millis % 1000 * 1000000);
    }



    /**
     * setNanos replaces whatever sub-second part the millis carried, so nanos_ alone sets the
     * fraction.
     */
    Timestamp toTimestamp()
    {
        Timestamp t = new Timestamp(getMillis());
        t.setNanos(nanos_);
        return t;
    }

    /**
     * Computed once in the default zone from the fields and era, then cached.
     */
    public long getMillis()
    {
        if (millis_ == -1) {
            Calendar c = new GregorianCalendar(year_, month_, date_, hours_, minutes_, seconds_);
            c.set(Calendar.ERA, era_);
            millis_ = c.getTimeInMillis();
        }
        return millis_;
    }

    public int getYear()
    {
        return year_;
    }

    /**
     * Counts the year from 1900 as java.util.Date does, so 2024 gives 124.
     */
    public int getLegacyYear()
    {
        return year_ - 1900;
    }

    public int getMonth()
    {
        return month_;
    }

    public int getDate()
    {
        return date_;
    }

    public int getHours()
    {
        return hours_;
    }

    public int getMinutes()
    {
        return minutes_;
    }

    public int getSeconds()
    {
        return seconds_;
    }

    public int getNanos()
    {
        return nanos_;
    }

    public int getEra()
    {
        return era_;
    }



    public String toString()
    {
        return format(new char[30], -1);
    }

    public String toString(int maxFraction)
    {
        return format(new char[30], maxFraction);
    }

    /**
     * When millis_ is unset, the fields are first normalized through a lenient GregorianCalendar
     * and written back, so month 12 of 2023 prints as 2024-01.
     */
    public String format(char buf[], int maxDigits)
    {
        if (millis_ == -1) {
            Calendar c = new GregorianCalendar(year_, month_, date_, hours_, minutes_, seconds_);
            c.set(Calendar.ERA, era_);
            year_ = c.get(Calendar.YEAR);
            month_ = c.get(Calendar.MONTH);
            date_ = c.get(Calendar.DATE);
            hours_ = c.get(Calendar.HOUR_OF_DAY);
            minutes_ = c.get(Calendar.MINUTE);
            seconds_ = c.get(Calendar.SECOND);
            millis_ = c.getTimeInMillis();
        }
        int year = year_;
        int pos;
        // The width passed grows with the year: 4 up to 9999, 5 up to 99999, and 6 beyond that.
        if (year <= 9999)
            pos = StringUtils.writeDigits(buf, 0, year, 4);
        else if (year <= 99999)
            pos = StringUtils.writeDigits(buf, 0, year, 5);
        else
            pos = StringUtils.writeDigits(buf, 0, year, 6);
        buf[pos++] = '-';
        pos = StringUtils.appendTwoDigits(buf, pos, month_ + 1);
        buf[pos++] = '-';
        pos = StringUtils.appendTwoDigits(buf, pos, date_);
        buf[pos++] = ' ';
        pos = StringUtils.appendTwoDigits(buf, pos, hours_);
        buf[pos++] = ':';
        pos = StringUtils.appendTwoDigits(buf, pos, minutes_);
        buf[pos++] = ':';
        pos = StringUtils.appendTwoDigits(buf, pos, seconds_);
        // maxDigits -1 trims trailing zeros, 0 omits the fraction, and a positive value fixes the
        // digit count. For nanos 120,000,000 this prints .12 for -1 and .120 for 3. Zero nanos
        // print no fraction unless maxDigits is positive, so 2 gives .00.
        if (nanos_ == 0) {
            if (maxDigits > 0) {
                buf[pos++] = '.';
                for (int i = 0; i < maxDigits; i++)
                    buf[pos++] = '0';
            }
        } else {
            if (maxDigits != 0) {
                buf[pos++] = '.';
                pos = StringUtils.writeDigits(buf, pos, nanos_, 9);
                if (maxDigits == -1) {
                    while (buf[pos - 1] == '0')
                        pos--;
                } else {
                    // The fraction was written with width 9, so moving pos back by 9 - maxDigits
                    // keeps the first maxDigits digits, truncating rather than rounding.
                    pos -= 9 - maxDigits;
                }
            }
        }
        return new String(buf, 0, pos);
    }

    /**
     * Formats the time of day only, after the same normalization as format. The fraction always
     * has trailing zeros removed, so 500,000,000 ns prints .5 and zero ns prints no fraction.
     */
    public String formatTime()
    {
        if (millis_ == -1) {
            Calendar c = new GregorianCalendar(year_, month_, date_, hours_, minutes_, seconds_);
            c.set(Calendar.ERA, era_);
            year_ = c.get(Calendar.YEAR);
            month_ = c.get(Calendar.MONTH);
            date_ = c.get(Calendar.DATE);
            hours_ = c.get(Calendar.HOUR_OF_DAY);
            minutes_ = c.get(Calendar.MINUTE);
            seconds_ = c.get(Calendar.SECOND);
            millis_ = c.getTimeInMillis();
        }
        char buf[] = new char[30];
        int pos;
        pos = StringUtils.writeDigits(buf, 0, hours_, 2);
        buf[pos++] = ':';
        pos = StringUtils.writeDigits(buf, pos, minutes_, 2);
        buf[pos++] = ':';
        pos = StringUtils.writeDigits(buf, pos, seconds_, 2);
        int nanos = getNanos();
        if (nanos > 0) {
            buf[pos++] = '.';
            pos = StringUtils.writeDigits(buf, pos, nanos, 9);
            for (; buf[pos - 1] == '0'; pos--);
        }
        return new String(buf, 0, pos);
    }

    /**
     * Needs a space at index 1 or later. The text before the space is the date and the rest is the
     * time, and parse requires both.
     */
    public static TimestampValue parseTimestamp(String s) throws SQLException
    {
        int i = s.indexOf(' ');
        if (i > 0) {
            String date = s.substring(0, i);
            String time = s.substring(i + 1);
            return parse(date, time, 0);
        } else {
            throw new SQLException(parseErrorMessage_, "HY000");
        }
    }

    /**
     * After trimming, a space splits the text into date and time. Without a space, text containing
     * '-' is treated as a date at midnight, and text containing ':' as a time whose date comes
     * from the connection's date-time behavior.
     */
    public static TimestampValue parseWithConnection(String source, BaseConnection conn) throws SQLException
    {
        String s = source.trim().toString();
        String date, time;
        int i = s.indexOf(' ');
        if (i > 0) {
            date = s.substring(0, i);
            time = s.substring(i + 1);
        } else if (s.indexOf('-') != -1) {
            date = s;
            time = null;
        } else if (s.indexOf(':') != -1) {
            date = null;
            time = s;
        } else {
            throw new SQLException(parseErrorMessage_, "HY000");
        }
        return parse(date, time, conn.getDateTimeBehavior());
    }


    /**
     * Trace: 2024-03-05 with 13:45:30.12 gives year 2024, month 2, day 5, seconds 30 and nanos
     * 120,000,000, with the fraction right-padded to nine digits. Separators are checked here but
     * numbers are not, so a non-numeric part raises NumberFormatException from Integer.parseInt.
     */
    public static TimestampValue parse(String date, String time, int behavior) throws SQLException
    {
        int year, month, day, hours = 0, minutes = 0, seconds = 0, nanos = 0;
        final String zero = "000000000";
        if (date == null) {
            // Behavior 2 fills a missing date with today's date
            if (behavior == 2) {
                Date today = new Date(System.currentTimeMillis());
                year = today.getYear() + 1900;
                month = today.getMonth();
                day = today.getDate();
            } else {
                year = 1970;
                month = 0;
                day = 01;
            }
        } else {
            int i1 = date.indexOf('-');
            int i2 = date.indexOf('-', i1 + 1);
            if (!(i1 > 0 & i2 > 0 & i2 < date.length() - 1)) {
                throw new SQLException(parseErrorMessage_, "HY000");
            }
            year = Integer.parseInt(date.substring(0, i1));
            month = Integer.parseInt(date.substring(i1 + 1, i2)) - 1;
            day = Integer.parseInt(date.substring(i2 + 1));
        }
        if (time != null) {
            int i1 = time.indexOf(':');
            int i2 = time.indexOf(':', i1 + 1);
            int i3 = time.indexOf('.', i2 + 1);
            // Requires two colons with at least one character after the second, so 13:45 on its
            // own is rejected.
            if (!(i1 > 0 & i2 > 0 & i2 < time.length() - 1)) {
                throw new SQLException(parseErrorMessage_, "HY000");
            }
            hours = Integer.parseInt(time.substring(0, i1));
            minutes = Integer.parseInt(time.substring(i1 + 1, i2));
            // A fraction is used only when the dot has characters after it, so a trailing dot as
            // in 13:45:30. is rejected. More than nine fraction digits, or a fraction that does
            // not start with a digit, is rejected too.
            if (i3 > 0 & i3 < time.length() - 1) {
                seconds = Integer.parseInt(time.substring(i2 + 1, i3));
                String n = time.substring(i3 + 1);
                if (n.length() > 9)
                    throw new SQLException(parseErrorMessage_, "HY000");
                if (!Character.isDigit(n.charAt(0)))
                    throw new SQLException(parseErrorMessage_, "HY000");
                nanos = Integer.parseInt(n + zero.substring(0, 9 - n.length()));
            } else if (i3 > 0) {
                throw new SQLException(parseErrorMessage_, "HY000");
            } else {
                seconds = Integer.parseInt(time.substring(i2 + 1));
            }
        }
        // Passing a null calendar skips validate and leaves millis_ unset.
        return new TimestampValue(year, month, day, hours, minutes, seconds, nanos, null);
    }

   
   static TimestampValue withCalendar(TimestampValue raw, Calendar targetCalendar)
   {
      // Sets the raw fields and era on a copy of the target calendar and builds the value from it
      Calendar target = (Calendar)targetCalendar.clone();
      int year = raw.getYear();
      int month = raw.getMonth();
      int date = raw.getDate();
      int hours = raw.getHours();
      int minutes = raw.getMinutes();
      int seconds = raw.getSeconds();
      int nanos = raw.getNanos();
      // clear resets every field not set below, including milliseconds, so the result's millis
      // carry no leftover sub-second part, and nanos are passed separately.
      target.clear();
      target.set(year, month, date, hours, minutes, seconds);
      target.set(Calendar.ERA, raw.getEra());
      return new TimestampValue(target, nanos);
   }

}
