package com.ibm.es.nuvo.util;

import com.ibm.icu.text.SimpleDateFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Parse an ISO 8601 date. This allows any date in the W3C profile of ISO
 * 8601, that is, any prefix of the sequence < year >, < month >,
 * < day >, < hour >, < minute >, < second > with the month and day
 * optionally delimited with '-', the time delimited with ':' and the date
 * and time separated by 'T'. The parsed date holds the precision of the
 * input, and offers a function to round the time up to the specified
 * precision, if necessary.
 * A date can be specified with less precision (e.g. year only). Then
 * rounding up fills in the latest values for the missing parts. For
 * example it will set all constraints to 12-31 23:59:59 for a year only
 * precision.
 */
public class Iso8601Date {
  /**
   * The pattern matches the full-precision output of date(), so format(parse(s).date())
   * round-trips a second-precision input. SimpleDateFormat keeps state while formatting, so this
   * shared instance is not meant for concurrent callers.
   */
  static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Each field is null when the input stopped before it; a non-null field implies all coarser
   * fields are non-null. Month is zero-based, as Calendar expects.
   */
  private Integer year;
  private Integer month;
  private Integer day;
  private Integer hour;
  private Integer minute;
  private Integer second;
  
  public static String format(Date date) {
      return dateFormat.format(date);
  }

  /**
   * Returns true if the date was specified with less than second
   * precision and needs to be rounded up
   * @return true if no seconds were specified
   */
  public boolean needsRounding() {
	  return (second == null) ? true : false ;
  }
  
  /**
   * Convert the contained date/time to a Date.
   * Precision is ignored; the returned date has any parts
   * not specified at their lowest value.
   */
  public Date date() {
    // Checks run from finest to coarsest precision, relying on the rule that a set field implies
    // all coarser ones are set.
    if (second != null)
      return (new GregorianCalendar(year, month, day, hour, minute, second).getTime());

    if (minute != null)
      return (new GregorianCalendar(year, month, day, hour, minute).getTime());

    if (day != null)
      return (new GregorianCalendar(year, month, day).getTime());

    if (month != null)
      return (new GregorianCalendar(year, month, 1).getTime());

    return (new GregorianCalendar(year, 0, 1).getTime());
  }

  /**
   * Convert the contained date/time to a Date, with the date/time
   * rounded up to the limit of the input precision.
   *
   * For example, if only year and month is specified, day and
   * time will be the last seconds of the month.
   */
  public Date roundUp() {
    if (second != null)
      return (new GregorianCalendar(year, month, day, hour, minute, second).getTime());

    if (minute != null)
      return (new GregorianCalendar(year, month, day, hour, minute, 59).getTime());

    if (day != null)
      return (new GregorianCalendar(year, month, day, 23, 59, 59).getTime());

    // Month end is found as first of next month minus one second, so month length and leap years
    // come from the calendar; e.g. month 1 of 2008 gives 2008-02-29 23:59:59.
    if (month != null) {
      GregorianCalendar cal = new GregorianCalendar(year, month, 1);
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.SECOND, -1);
      return (cal.getTime());
    }

    return (new GregorianCalendar(year, 11, 31, 23, 59, 59).getTime());
  }

  private Iso8601Date(Integer year, Integer month, Integer day,
                      Integer hour, Integer minute, Integer second) {
    this.year = year;
    this.month = month;
    this.day = day;
    this.hour = hour;
    this.minute = minute;
    this.second = second;

    /* Times like 2006-04-20T24:00:00 mean the beginning of the next day.
     * This is not supported in Date so tweak it.
     */
    if (this.hour != null && this.hour == 24) {
      // Hour 24 is rolled into 00:00 of the next day here because GregorianCalendar has no hour
      // 24; parse() already ensured minute and second are zero.
      if (this.day < 28) {
        // Before the 28th the next day is always in the same month;
        // just increment the day
        this.hour = 0;
        ++this.day;
      } else {
        // From the 28th on, the next day may fall in the next month or year, so the calendar does
        // the carry; e.g. 2006-12-31T24:00 becomes 2007-01-01T00:00.
        GregorianCalendar cal = new GregorianCalendar(this.year, this.month, this.day);
        cal.add(Calendar.DATE, 1);
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DATE);
        this.hour = 0;
      }
    }
  }

  /**
   * Parse an ISO 8601 date. The parsed date holds the precision of the
   * input, and has no timezone information.
   */
  public static Iso8601Date parse(String input) throws ParseException {
    boolean hasDash;	// true if dash delimiters seen

    CharacterIterator iter = new StringCharacterIterator(input.trim());

    // Year MUST be specified.
    Integer year = expectNumber(iter, 4);

    // If dash delimiter is found after the year, it is assumed to be used
    // between month and day in the rest of the date specification.
    hasDash = optionalChar(iter, '-');
    // With a dash after the year the month is mandatory; without one it is optional, so "2006" and
    // "2006-04" both parse but "2006-" does not.
    Integer month = (hasDash ? Integer.valueOf(expectNumber(iter, 2)) : optionalNumber(iter, 2));
    if (month != null) {
      if (month < 1 || month > 12)
        throw new ParseException("Month must be between 1 and 12", iter.getIndex() - 2);
      // Stored zero-based to match Calendar; the error offset of minus 2 points back at the two
      // month digits just read.
      --month;
    }

    Integer day = null;
    if (month != null) {
      // The dash style chosen after the year must be kept, so "2006-0420" and "200604-20" both
      // fail at the end-of-input check.
      day = (hasDash ? (optionalChar(iter, '-') ? expectNumber(iter, 2) : null)
             : optionalNumber(iter, 2));
    }

    if (day != null) {
      // The day limit depends on month and year, so 29 is accepted for February only in leap
      // years.
      int maxDay = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DATE);
      if (day < 1 || day > maxDay)
        throw new ParseException("Month must be between 1 and " + maxDay, iter.getIndex() - 2);
    }

    Integer hour = null;
    Integer minute = null;
    Integer second = null;
    // A time is only allowed after a full date, and either 'T' or a blank may separate them;
    // anything else after the day is an error.
    if (day != null && checkTime(iter)) {
      hour = expectNumber(iter, 2);
      // Hour 24 is accepted only as an end-of-day marker, and later checks force minute and second
      // to zero for it.
      if (hour > 24)
        throw new ParseException("Hour must be between 0 and 24", iter.getIndex() - 2);

      boolean hasColon = optionalChar(iter, ':');
      minute = expectNumber(iter, 2);
      if (hour == 24) {
        if (minute != 0)
          throw new ParseException("Minute must be 0", iter.getIndex() - 2);
      } else if (minute > 59)
        throw new ParseException("Minute must be between 0 and 59", iter.getIndex() - 2);

      // As with the date, the colon after the hour decides whether a colon before the seconds is
      // required.
      second = (hasColon ? (optionalChar(iter, ':') ? expectNumber(iter, 2) : null)
                : optionalNumber(iter, 2));
      if (second != null) {
        if (hour == 24) {
          if (second != 0)
            throw new ParseException("Second must be 0", iter.getIndex() - 2);
        } else if (second > 59)
          throw new ParseException("Second must be between 0 and 59", iter.getIndex() - 2);

        // Skip over fractional seconds
        if (optionalChar(iter, '.'))
          while (optionalNumber(iter, 1) != null) { }
      }
    }

    // Any unconsumed character, including a trailing delimiter, makes the whole input invalid.
    if (iter.current() != CharacterIterator.DONE)
      throw new ParseException("Expected end of input", iter.getIndex());

    return (new Iso8601Date(year, month, day, hour, minute, second));
  }

  private static int expectNumber(CharacterIterator iter, int expectedDigits)
    throws ParseException
  {
    int number = 0;
    // Reads exactly expectedDigits characters; a short or non-digit run fails at the offending
    // index, so "06" for a year is rejected.
    while (expectedDigits > 0) {
      char ch = iter.current();
      if (ch < '0' || ch > '9')
        throw new ParseException("Digit expected", iter.getIndex());
      number = number * 10 + Character.digit(ch, 10);
      iter.next();
      --expectedDigits;
    }
    return (number);
  }

  private static Integer optionalNumber(CharacterIterator iter, int numDigits)
    throws ParseException
  {
    // Only the first character decides presence; once a digit is seen the full digit count is
    // required.
    char ch = iter.current();
    if (ch >= '0' && ch <= '9')
      return (expectNumber(iter, numDigits));
    else return (null);
  }

  private static boolean optionalChar(CharacterIterator iter, char ch) {
    if (iter.current() == ch) {
      iter.next();
      return (true);
    } else return (false);
  }

  private static boolean checkTime(CharacterIterator iter) throws ParseException {
    char ch = iter.current();
    if (ch == ' ' || ch == 'T') {
      iter.next();
      return (true);
    } else if (ch == CharacterIterator.DONE)
      return (false);
    else throw new ParseException("Expected 'T' or blank", iter.getIndex());
  }


  /**
   * Test driver: parses each input line and prints the parsed date and
   * its rounded-up value, or the parse error
   */
  public static void main(String[] args) throws IOException {
    // Read lines from stdin until we hit end-of-input or an empty line
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String dateString;
    for (;;) {
      dateString = reader.readLine();
      if (dateString == null || dateString.length() == 0)
        break;
      try {
        Iso8601Date isoDate = Iso8601Date.parse(dateString);
        System.out.println("date = " + format(isoDate.date())
                           + ", roundUp = " + format(isoDate.roundUp()));
      } catch (ParseException e) {
        // The offset is into the trimmed input, so substring may be shifted or out of range when
        // the line has leading blanks.
        System.out.println("Caught " + e + " position = " + e.getErrorOffset()
                           + " here: " + dateString.substring(e.getErrorOffset()));
      }
    }
  }
}
