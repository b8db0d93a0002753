package com.ibm.extend.util;

/**
* This class is the interface to a date (year, month, day).
* It provides facilities to access date information such as leap year
* and julian date, and to do simple data manipulation.
*/
public class Date {

    private static String Copyright =
    "\r\n\r\nLicensed Materials - Property of Acme Holdings.\r\n" +
    "(C) Copyright Acme Holdings 1997.\r\n" +
    "All Rights Reserved US Government Users Restricted Rights -\r\n" +
    "Use, duplication or disclosure\r\n" +
    "restricted by GSA ADP Schedule Contract\r\n" +
    "with Acme Holdings.\r\n\r\n";

    /**
     * value is the Lilian day number; every setter recomputes it so equals and dayOfTheWeek stay
     * consistent with year, month and day.
     */
    private long  value;
    private int   year;
    private int   month;
    private int   day;
    private String separator;

    public static final int USA      = 1;
    public static final int European = 2;

    /**
    * Builds a date.  The date is set to today.
    */
    public Date() {
        java.util.Date now = new java.util.Date();
        // java.util.Date counts years from 1900 and months from 0, hence the offsets.
        year     = now.getYear() + 1900;
        month    = now.getMonth() + 1;
        day      = now.getDate();
        value    = toLilian(year,month,day);
        separator = "-";
    }


    /**
    * Builds a date.
    * @param y
    *        int
    *        the year of the date.
    *        (no validation is done if out-of-range)
    * @param m
    *        int
    *        the month of the date (integer in set [1,12])
    * @param d
    *        int
    *        the day of the date (integer in set [1,31])
    */
    public Date(int y, int m, int d) {
        // Out-of-range parts are not rejected; an invalid month adds 0 days in daysInMonth, so
        // value is still computed.
        value    = toLilian(y,m,d);
        year     = y;
        month    = m;
        day      = d;
        separator = "-";
    }


    /**
    * Converts a date to a Lilian date.
    * @param y
    *        int
    *        the year of the date
    * @param m
    *        int
    *        the month of the date (integer in set [1,12])
    * @param d
    *        int
    *        the day of the date (integer in set [1,31])
    * @return long
    *         The Lilian day number of the date
    */
    static private long toLilian(int y, int m, int d) {
        // the century corrections use integer division
        return (long)(Math.floor((y-1501)*365.25)
                 - 29872.0
                 + Date.julianDays(y,m,d)
                 - Math.floor((y-1501)/100)
                 + Math.floor((y-1201)/400));
    }


    /**
    * Sets the year
    * @param    y
    *           Integer
    *           the value for the year
    */
    public void setYear(int y) {
        year  = y;
        value = toLilian(year,month,day);
    }


    /**
    * Gets the year
    * @return   Integer
    *           the value for the year
    */
    public int getYear() {
        return year;
    }


    /**
    * Sets the month
    * (no validation is done if out-of-range, although exceptions
    * may be thrown when the month name is requested)
    * @param    m
    *           Integer
    *           the value for the month.  (set [1,12] is legal)
    */
    public void setMonth(int m) {
        month = m;
        value = toLilian(year,month,day);
    }


    /**
    * Gets the month
    * @return   Integer
    *           the value for the month.
    */
    public int getMonth() {
        return month;
    }


    /**
    * Sets the day
    * (no validation is done if out-of-range)
    * @param    d
    *           Integer
    *           the value for the day. (set [1,31] is legal)
    */
    public void setDay(int d) {
        day  = d;
        value = toLilian(year,month,day);
    }


    /**
    * Gets the day
    * @return   Integer
    *           the value for the day.
    */
    public int getDay() {
        return day;
    }


    /**
    * Add one month to this date.
    * The day is set to the first day of the new month.
    */
    public void nextMonth() {
        month += 1;
        if (month > 12) {
            month = 1;
            year++;
        }
        // Day resets to 1 so a day like 31 cannot overflow a shorter next month.
        day = 1;
        value = toLilian(year, month, day);
    }


    /**
    * Subtract one month from this date.
    * The day is set to the last day of the new month.
    */
    public void previousMonth() {
        month -= 1;
        if (month < 1) {
            month = 12;
            year--;
        }
        // Uses the last day of the new month; for example 2024-03-15 goes to 2024-02-29.
        day = daysInMonth(year,month);
        value = toLilian(year, month, day);
    }


    /**
    * Compares this date to date d
    * @param    d
    *           Date
    *           The date to be compared with this date
    * @return   boolean
    *           True if dates are identical, false otherwise
    */
    public boolean equals(Date d) {
        // Compares only day numbers, so dates with different separators are still equal; this
        // overloads rather than overrides Object.equals, so collections do not use it.
        return (value==d.value);
    }


    /**
    * Gets this date as a String.
    * @return   String
    *           This date, formatted as YYYY MM DD joined by the separator
    */
    public String toString() {
        String  yearStr  = "" + year;
        String  monthStr = "" + month;
        String  dayStr   = "" + day;
        // Pads day and month to two digits and year to four; a negative year gets its zeros before
        // the minus sign.
        if (dayStr.length() < 2) {
            dayStr = "0" + dayStr;
        }
        if (monthStr.length() < 2) {
            monthStr = "0" + monthStr;
        }
        while (yearStr.length() < 4) {
            yearStr = "0" + yearStr;
        }
        return (yearStr + separator + monthStr + separator + dayStr);
    }

    /**
    * Gets this date as a String(based on format passed).
    * @return   String
    *           This date, formatted in USA(January 12, 2005) or in European(12 January 2005) format.
    */
    public String toString(int format) {
    String  s = null;
    switch (format) {
    // getMonthName throws IllegalArgumentException when month is outside 1..12.
    case USA:    s = getMonthName() + " " + day + ", " + year;
                 break;
    case European: s = "" + day +" " + getMonthName() + " " + year;
                 break;
    default:   throw new IllegalArgumentException("Invalid format type");
    }

    return (s);
    }



    /**
    * Gets the Julian date (YYYYDDD) for this date
    * @return   Integer
    *           This date, formatted as YYYYDDD
    */
    public int toJulian() {
        // For example 2024-02-01 gives 2024000 + 32 = 2024032.
        return (year*1000 + julianDays(year,month,day));
    }


    /**
    * Gets the Julian day, as a number from 1 to 366, for the date provided
    * @param    y
    *           Integer
    *           the year part of the date
    * @param    m
    *           Integer
    *           the month part of the date
    * @param    d
    *           Integer
    *           the day part of the date
    * @return   Integer
    *           The Julian day corresponding to the date provided
    */
    public static int julianDays(int y, int m, int d) {
        int  i,days;

        days = 0;
        // Sums the full months before m, so a day of year such as 1 March in a leap year is 31 +
        // 29 + 1 = 61.
        for (i = 1;i < m;i++) {
            days += daysInMonth(y,i);
        }
        days += d;
        return (days);
    }


    /**
    * Gets the days in the month for this date
    * @return   Integer
    *           the number of days in this date's month
    */
    public int daysInMonth() {
        return (daysInMonth(year,month));
    }


    /**
    * Gets the days in the month for the supplied year and date
    * @param    y
    *           Integer
    *           the year part of the date
    * @param    m
    *           Integer
    *           the month part of the date
    * @return   Integer
    *           The number of days in the specified month (0 for an invalid month)
    */
    static public int daysInMonth(int y, int m) {
        // Stays 0 for a month outside 1..12, so julianDays adds nothing for it.
        int  days = 0;
        switch (m) {
        case  1: days = 31; break;
        case  2: days = isLeapYear(y)?29:28; break;
        case  3: days = 31; break;
        case  4: days = 30; break;
        case  5: days = 31; break;
        case  6: days = 30; break;
        case  7: days = 31; break;
        case  8: days = 31; break;
        case  9: days = 30; break;
        case 10: days = 31; break;
        case 11: days = 30; break;
        case 12: days = 31; break;
        }
        return (days);
    }


    /**
    * Is this year a leap year?
    * @return   boolean
    *           true if this year is a leap year, false otherwise
    */
    public boolean isLeapYear() {
        return (isLeapYear(year));
    }


    /**
    * Is this year a leap year?
    * @param    y
    *           Integer
    *           The year to be checked
    * @return   boolean
    *           true if this year is a leap year, false otherwise
    */
    static public boolean isLeapYear(int y) {
        int  r;
        boolean  isLeapYear;

        // Gregorian rule: divisible by 4, except centuries, which must also be divisible by 400;
        // for example 1900 is not a leap year and 2000 is.
        r = y % 4;
        if (r == 0) {
            r = y % 100;
            if (r == 0) {
                r = y % 400;
                if (r == 0) {
                    isLeapYear = true;
                } else {
                    isLeapYear = false;
                }
            } else {
                isLeapYear = true;
            }
        } else {
            isLeapYear = false;
        }
        return (isLeapYear);
    }


    /**
    * Gets the month name ("January", "February" ...) of this date
    * @return   String
    *           Month name, corresponding to the month of this date
    */
    public String getMonthName() {
        return (getMonthName(month));
    }


    /**
    * Gets the month name ("January", "February" ...)
    * @param    m
    *           Integer
    *           Month number (in set [1-12])
    * @return   String
    *           Month name, corresponding to the number passed in as an argument
    */
    static public String getMonthName(int m) {
        String  monthName = null;
        switch (m) {
        case  1: monthName = "January";   break;
        case  2: monthName = "February";  break;
        case  3: monthName = "March";     break;
        case  4: monthName = "April";     break;
        case  5: monthName = "May";       break;
        case  6: monthName = "June";      break;
        case  7: monthName = "July";      break;
        case  8: monthName = "August";    break;
        case  9: monthName = "September"; break;
        case 10: monthName = "October";   break;
        case 11: monthName = "November";  break;
        case 12: monthName = "December";  break;
        default: throw new IllegalArgumentException("Invalid month number");
        }

        return (monthName);
    }


    /**
    * Gets the day of the week.  0 is Sunday, 1 is Monday ..., 6 is Saturday.
    * @return   int
    *           Day of the week, in 0-6
    */
    public int dayOfTheWeek() {
        // Lilian day 1 was a Friday: (1 + 4) % 7 = 5. A date before day 1 gives a negative value,
        // which getWeekdayName rejects.
        return( (int) ( (value + 4) % 7) );
    }


    /**
    * Gets the day of the week.  0 is Sunday, 1 is Monday ..., 6 is Saturday.
    * @param    y
    *           Integer
    *           the year part of the date
    * @param    m
    *           Integer
    *           the month part of the date
    * @param    d
    *           Integer
    *           the day part of the date
    * @return   int
    *           Day of the week, in 0-6
    */
    static public int dayOfTheWeek(int y, int m, int d) {
        return( (int) ( (toLilian(y, m, d) + 4) % 7) );
    }


    /**
    * Gets the week day name of this date ("Monday", "Tuesday" ...).
    * @return   String
    *           Week day name, corresponding to the date
    */
    public String getWeekdayName() {
        return (getWeekdayName(dayOfTheWeek()));
    }


    /**
    * Gets the week day name ("Monday", "Tuesday" ...)
    * @param    n
    *           Integer
    *           week day number (in set [0-6])
    * @return   String
    *           Week day name, corresponding to the number passed in as an argument
    */
    static public String getWeekdayName(int n) {
        String  weekdayName = null;
        switch (n) {

        case  0: weekdayName = "Sunday";   break;
        case  1: weekdayName = "Monday";     break;
        case  2: weekdayName = "Tuesday";      break;
        case  3: weekdayName = "Wednesday";     break;
        case  4: weekdayName = "Thursday";     break;
        case  5: weekdayName = "Friday";       break;
        case  6: weekdayName = "Saturday";      break;
        // The message says month, though this rejects week day numbers outside 0..6.
        default: throw new IllegalArgumentException("Invalid month number");
        }

        return (weekdayName);
   }


   /**
    * Set this object's string representation separator format
    * @param s
    *  String
    *  separator
    */
    public void setSeparator(String s) {
       // A null separator would print "null" in toString; other strings, including an empty one,
       // are accepted.
       if (s == null) {
           throw new IllegalArgumentException("Null separator is not allowed.");
       }
       separator = s;
    }


    /**
    * Get this object's string representation separator format
    * @return
    *  String
    *  separator
    */
    public String getSeparator() {
       return (separator);
    }

}
