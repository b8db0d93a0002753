/*
 * Turns column text into epoch-millisecond timestamp values. With no column format, a string
 * matching ISO_DATE_PATTERN goes to DateTimeParser, and any other value goes to the inherited
 * TimestampHandler parse. With a format, parseWithFormat reads it as PHP-style date letters: it
 * walks the format, advances one shared ParseCursor over the input, sets fields on a GMT Calendar
 * that starts at the epoch, and subtracts any zone offset it captured. A ParseException becomes
 * null for columns that ignore errors or are unsigned, and a field syntax error otherwise.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateTimeParser;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DateType extends TimestampHandler {
    public DateType() {
    }

    /**
     * Shared instance, usable because the class keeps no per-call state.
     */
    public static final DateType INSTANCE4 = new DateType();
    /**
     * Three-letter month prefixes mapped to 1-based month numbers, filled once by a static
     * initializer and only read after that.
     */
    private static final Map<String, Integer> MONTH_ABBREVIATIONS = new HashMap<String, Integer>();
    private static final Map<String, Integer> MONTH_NAMES2 = new HashMap<String, Integer>();
    /**
     * Zone abbreviations mapped to whole-hour offsets from GMT, used by parseZoneName.
     */
    private static final Map<String, Integer> ZONE_OFFSETS = new HashMap<String, Integer>();
    /**
     * Accepts a four-digit year, month 1-12 with an optional leading zero, a day, 'T' or a space,
     * then hours:minutes:seconds, an optional signed offset, and any trailing text.
     */
    private static final Pattern ISO_DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-(0?[1-9]|1[012])-(0[1-9]?|[12][0-9]|3[01])[T ](0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");

    @Override
    public TimestampValue parse(Object value, TypedColumn type, RequestContext context) throws PhoenixException {
        String format = type.getFormatting();
        try {
            if (format == null) {
                if (value instanceof String && isDateString((String) value)) {
                    return ValueFactory.millisToTimestampValue(DateTimeParser.parseMillis((String) value));
                }
                return super.parse(value, type, context);
            } else {
                // The format path casts the value to String.
                return ValueFactory.millisToTimestampValue(DateType.parseWithFormat((String) value, context, format));
            }
        } catch (ParseException e) {
            // A failed parse gives null rather than an error when the column ignores errors or its
            // type info is unsigned.
            if (type.isIgnoreErrors() || type.getTypeInfo().isUnsigned()) {
                return null;
            }
            throw PhoenixError.fieldSyntaxError(context, type, e, null);
        }
    }

    private static boolean isDateString(String value) {
        return value != null && ISO_DATE_PATTERN.matcher(value).matches();
    }

    /**
     * A Really Simple (and inaccurate) version of parsing date with a format string
     * - only useful for very simple format strings.
     *
     * @param value the value to parse
     * @param context request context
     * @param format the format string
     * @return The value as epoch milliseconds (using a GMT time zone )
     * @throws ParseException if there was any problem parsing the date
     */
    static long parseWithFormat(String value, RequestContext context, String format) throws ParseException {
        // The calendar starts at the epoch in GMT, so any field the format never sets keeps its
        // epoch value: year 1970, January, day 1, midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TextUtils.GMT);
        calendar.setTimeInMillis(0);

        // Every helper below advances this one cursor, so the format letters consume the input
        // strictly from left to right.
        ParseCursor cursor = new ParseCursor(value);
        TimeZone defaultTimeZone = TextUtils.GMT;
        // Zone offset in milliseconds taken from a zone letter; null means the GMT default, which
        // contributes 0.
        Integer millis = null;
        // The 12-hour value and the pm flag are applied only after the loop, so 'a' may come
        // before or after 'g' or 'h' in the format.
        Integer hour12 = null;
        boolean amPm = false;
        int phpTimZoneOffset;
        phpTimZoneOffset = 0;
        for (int index = 0; index < format.length(); index++) {
            switch (format.charAt(index)) {
                case 'a':
                    // Skips one optional space, treats a leading 'p' as pm, then consumes two
                    // characters such as "am" or "pm".
                    if (cursor.hasMore() && cursor.isCharAt(' '))
                        cursor.offset++;
                    if (cursor.hasMore() && cursor.isCharAt('p'))
                        amPm = true;
                    cursor.offset += 2;
                    break;
                case 'A':
                    if (cursor.hasMore() && cursor.isCharAt(' '))
                        cursor.offset++;
                    if (cursor.hasMore() && cursor.isCharAt('P'))
                        amPm = true;
                    cursor.offset += 2;
                    break;
                case 'B':
                    // Takes the raw offset of the zone id "UTC+1" and zeroes the time fields. It
                    // then adds three characters read as digits times 86400 ms, so "500" adds
                    // 43,200,000 ms, which is 12 hours.
                    millis = TimeZone.getTimeZone("UTC+1").getRawOffset();
                    calendar.set(Calendar.HOUR, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.add(Calendar.MILLISECOND, parseDigits(cursor, 3) * 86400);
                    hour12 = null;
                    break;
                case 'c':
                    // Assume PHP ISO8601
                    calendar.setTimeInMillis(DateTimeParser.parseMillis(cursor.text));
                    cursor.offset += 25; // Just assume this format with no offset
                    break;
                case 'd':
                    calendar.set(Calendar.DATE, parseDigits(cursor, 2));
                    break;
                case 'D':
                    // Assume and skip
                    cursor.offset += 3;
                    break;
                case 'e':
                    millis = parseZoneName(cursor);
                    break;
                case 'F':
                    boolean success = false;
                    // Full month names are tried first. If none matches, a three-letter
                    // abbreviation sets the month but does not move the cursor.
                    for (Map.Entry<String, Integer> entry : MONTH_NAMES2.entrySet()) {
                        if (cursor.text.startsWith(entry.getKey(), cursor.offset)) {
                            calendar.set(Calendar.MONTH, entry.getValue() - 1);
                            cursor.offset += entry.getKey().length();
                            success = true;
                            break;
                        }
                    }
                    if (!success && cursor.offset + 3 <= cursor.text.length()) {
                        Integer month = MONTH_ABBREVIATIONS.get(cursor.text.substring(cursor.offset, cursor.offset + 3));
                        if (month != null)
                            calendar.set(Calendar.MONTH, month - 1);
                    }
                    break;
                case 'g':
                    hour12 = parseInt(cursor);
                    break;
                case 'G':
                    // A 24-hour value is set directly, and the deferred 12-hour state is cleared
                    // so an earlier 'g', 'h' or 'a' cannot change it afterward.
                    calendar.set(Calendar.HOUR, parseInt(cursor));
                    hour12 = null;
                    amPm = false;
                    break;
                case 'h':
                    hour12 = parseDigits(cursor, 2);
                    break;
                case 'H':
                    calendar.set(Calendar.HOUR, parseDigits(cursor, 2));
                    hour12 = null;
                    amPm = false;
                    break;
                case 'i':
                    calendar.set(Calendar.MINUTE, parseDigits(cursor, 2));
                    break;
                case 'I': // Daylight savings time
                    cursor.offset++; // Assume 0
                    break;
                case 'j':
                    calendar.set(Calendar.DATE, parseInt(cursor));
                    break;
                case 'l':
                    // Skips a day name by advancing past the next 'y'.
                    while (cursor.hasMore() && cursor.isNotCharAt('y'))
                        cursor.offset++;
                    if (cursor.hasMore())
                        cursor.offset++;
                    break;
                case 'L':
                    cursor.offset++; // Just assume 0 for now
                    break;
                case 'm':
                    // Calendar months are zero-based, so "07" becomes 6.
                    calendar.set(Calendar.MONTH, parseDigits(cursor, 2) - 1);
                    break;
                case 'M':
                    // An unknown or truncated abbreviation leaves the month unchanged, but the
                    // cursor still moves three characters.
                    if (cursor.offset + 3 <= cursor.text.length()) {
                        Integer month = MONTH_ABBREVIATIONS.get(cursor.text.substring(cursor.offset, cursor.offset + 3));
                        if (month != null)
                            calendar.set(Calendar.MONTH, month - 1);
                    }
                    cursor.offset += 3;
                    break;
                case 'n':
                    calendar.set(Calendar.MONTH, parseInt(cursor) - 1);
                    break;
                case 'N':
                    // Assume Monday i.e. 1
                    cursor.offset++;
                    break;
                case 'o':
                    throw new ParseException("Cannot set date based on ISO-8601 year number", cursor.offset);
                case 'O':
                    millis = parseZoneOffset(cursor);
                    break;
                case 'P':
                    millis = parseZoneOffset(cursor);
                    break;
                case 's':
                    calendar.set(Calendar.SECOND, parseDigits(cursor, 2));
                    break;
                case 'r':
                    // Rollback to the very start with the RFC2822 format
                    format = "D, d M Y H:i:s O" + format.substring(index + 1);
                    index = -1;
                    break;
                case 'S':
                    cursor.offset += 2; // Ignore the 'th' stuff
                    break;
                case 't':
                    cursor.offset += 2; // Ignore days in month
                    break;
                case 'T':
                    millis = parseZoneName(cursor);
                    break;
                case 'u':
                    // Microseconds are truncated to milliseconds, so "123456" becomes 123.
                    calendar.set(Calendar.MILLISECOND, parseInt(cursor) / 1000);
                    break;
                case 'U':
                    // Seconds since the epoch, turned into milliseconds.
                    calendar.setTimeInMillis(parseLong(cursor) * 1000);
                    break;
                case 'w': // Skip the day of week
                    cursor.offset++;
                    break;
                case 'W':
                    // Week number is read but ignored
                    parseInt(cursor);
                    break;
                case 'y':
                    // NB: This isn't very accurate - it keeps the century of the calendar's current year
                    calendar.set(Calendar.YEAR, (calendar.get(Calendar.YEAR) / 100) * 100 + parseDigits(cursor, 2));
                    break;
                case 'Y':
                    calendar.set(Calendar.YEAR, parseDigits(cursor, 4));
                    break;
                case 'z':
                    // The input day of year counts from 0, while Calendar.DAY_OF_YEAR counts from
                    // 1.
                    calendar.set(Calendar.DAY_OF_YEAR, parseInt(cursor) + 1);
                    break;
                case 'Z':
                    // The offset is given in seconds, so "-3600" becomes -3,600,000 ms.
                    millis = parseInt(cursor) * 1000;
                    break;
                case '\\':
                    // The character after the backslash must appear literally in the input. Both
                    // the format index and the cursor then skip it.
                    if ((index + 1 < format.length()) && cursor.hasMore()) {
                        if (cursor.isNotCharAt(format.charAt(index + 1))) {
                            throw new ParseException("Problem with format \""
                                    + "\\" + format.charAt(index + 1) + "\" starting at " + index + " in \""
                                    + format + '"',
                                    cursor.offset);
                        }
                        index++;
                        cursor.offset++;
                    }
                    break;
                default:
                    // A literal format character must match the input. Once the input is used up,
                    // the remaining literals are not checked.
                    if (cursor.hasMore()) {
                        if (cursor.isNotCharAt(format.charAt(index))) {
                            throw new ParseException("Problem with format \""
                                    + format.charAt(index + 1) + "\"  at " + index + " in \"" + format + '"',
                                    cursor.offset);
                        }
                        cursor.offset++;
                    }
                    break;
            }
        }

        // A pm flag adds 12 to the deferred hour, so "3" with "pm" gives 15.
        if (hour12 != null)
            calendar.set(Calendar.HOUR, hour12 + (amPm ? 12 : 0));

        // The fields were read as GMT wall time, so subtracting the zone offset gives UTC. For
        // 10:00 with "+02:00" the offset is 7,200,000 ms and the result is 08:00 UTC.
        long result = calendar.getTimeInMillis();
        int offset;
        if (millis != null)
            offset = millis;
        else {
            offset = defaultTimeZone.getOffset(result);
        }
        return result - offset;
    }

    /**
     * A leading sign is parsed as a numeric offset. Otherwise the first 3, 2 and then 1 characters
     * are looked up, longest first, so "EST" gives -18,000,000 ms. If nothing matches, the text up
     * to the next space is resolved as a TimeZone id.
     */
    private static int parseZoneName(ParseCursor cursor) {
        if (cursor.hasMore() && (cursor.isCharAt('+') || cursor.isCharAt('-')))
            return parseZoneOffset(cursor);
        String key = null;
        for (String zone = peekChars(cursor, 3); zone.length() > 0; zone = peekChars(cursor, zone.length() - 1)) {
            key = zone;
            Integer offset = ZONE_OFFSETS.get(zone);
            if (offset != null) {
                cursor.offset += key.length();
                return offset * 3600 * 1000;
            }
        }
        StringBuilder zoneName = new StringBuilder();
        int index = cursor.offset;
        while (index < cursor.text.length()) {
            char ch = cursor.text.charAt(index);
            if (ch == ' ')
                break;
            zoneName.append(cursor.text.charAt(index));
            index++;
        }
        // With no characters left, the offset is 0 and the cursor stays where it is.
        if (zoneName.length() == 0)
            return 0;
        // TimeZone.getTimeZone returns GMT for an id it does not recognise. The raw offset ignores
        // daylight saving time.
        TimeZone zone = TimeZone.getTimeZone(zoneName.toString());
        cursor.offset = index;
        return zone.getRawOffset();
    }

    /**
     * Reads an optional sign, two hour digits, an optional colon and two minute digits. "-05:30"
     * gives (5*60+30) * 60,000 * -1 = -19,800,000 ms.
     */
    private static int parseZoneOffset(ParseCursor cursor) {
        boolean negative = false;
        if (cursor.hasMore()) {
            if (cursor.isCharAt('-')) {
                cursor.offset++;
                negative = true;
            } else if (cursor.isCharAt('+')) {
                cursor.offset++;
            }
        }
        int hours = parseDigits(cursor, 2);
        // From here on the variable holds minutes, not hours.
        hours *= 60;

        if (cursor.hasMore() && cursor.isCharAt(':'))
            cursor.offset++;

        hours += parseDigits(cursor, 2);

        return 60 * 1000 * hours * (negative ? -1 : 1);
    }

    /**
     * Returns up to length characters from the cursor without moving it, and fewer near the end of
     * the text.
     */
    private static String peekChars(ParseCursor cursor, int length) {
        char[] chars = new char[length];
        int offset = 0;
        while (length-- > 0 && (cursor.offset + offset) < cursor.text.length()) {
            chars[offset] = cursor.text.charAt(cursor.offset + offset);
            offset++;
        }
        return new String(chars, 0, offset);
    }

    /**
     * After an optional sign, takes up to maxDigits characters without checking that they are
     * digits, so a fixed-width field must be zero-padded.
     */
    private static int parseDigits(ParseCursor cursor, int maxDigits) {
        boolean negative = false;
        if (cursor.hasMore()) {
            if (cursor.isCharAt('-')) {
                cursor.offset++;
                negative = true;
            } else if (cursor.isCharAt('+')) {
                cursor.offset++;
            }
        }
        int result = 0;
        while (maxDigits-- > 0 && cursor.hasMore())
            result = result * 10 + cursor.text.charAt(cursor.offset++) - '0';
        return negative ? -result : result;
    }

    /**
     * Reads digits until the first non-digit, with no length limit. A run too long for an int
     * wraps the way Java int arithmetic does.
     */
    private static int parseInt(ParseCursor cursor) {
        boolean negative = false;
        if (cursor.hasMore()) {
            if (cursor.isCharAt('-')) {
                cursor.offset++;
                negative = true;
            } else if (cursor.isCharAt('+')) {
                cursor.offset++;
            }
        }
        int result = 0;
        while (cursor.hasMore() && cursor.isDigitAt())
            result = result * 10 + cursor.text.charAt(cursor.offset++) - '0';
        return negative ? -result : result;
    }
    /**
     * Same as parseInt but widened to long, for epoch seconds that are then multiplied by 1000.
     */
    private static long parseLong(ParseCursor cursor) {
        boolean negative = false;
        if (cursor.hasMore()) {
            if (cursor.isCharAt('-')) {
                cursor.offset++;
                negative = true;
            } else if (cursor.isCharAt('+')) {
                cursor.offset++;
            }
        }
        long result = 0;
        while (cursor.hasMore() && cursor.isDigitAt())
            result = result * 10 + cursor.text.charAt(cursor.offset++) - '0';
        return negative ? -result : result;
    }


    /**
     * Shared position in the input. The character checks do no bounds checking, so callers must
     * test hasMore first.
     */
    private static class ParseCursor {
        String text;
        int offset;

        ParseCursor(String text) {
            this.text = text;
            this.offset = 0;
        }

        boolean isCharAt(char ch) {
            return text.charAt(offset) == ch;
        }

        boolean isNotCharAt(char ch) {
            return text.charAt(offset) != ch;
        }

        boolean hasMore() {
            return offset < text.length();
        }

        boolean isDigitAt() {
            return text.charAt(offset) >= '0' && text.charAt(offset) <= '9';
        }
    }

    static {
        MONTH_NAMES2.put("January", 1);
        MONTH_NAMES2.put("February", 2);
        MONTH_NAMES2.put("March", 3);
        MONTH_NAMES2.put("April", 4);
        MONTH_NAMES2.put("May", 5);
        MONTH_NAMES2.put("June", 6);
        MONTH_NAMES2.put("July", 7);
        MONTH_NAMES2.put("August", 8);
        MONTH_NAMES2.put("September", 9);
        MONTH_NAMES2.put("October", 10);
        MONTH_NAMES2.put("November", 11);
        MONTH_NAMES2.put("December", 12);
    }

    static {
        MONTH_ABBREVIATIONS.put("Jan", 1);
        MONTH_ABBREVIATIONS.put("Feb", 2);
        MONTH_ABBREVIATIONS.put("Mar", 3);
        MONTH_ABBREVIATIONS.put("Apr", 4);
        MONTH_ABBREVIATIONS.put("May", 5);
        MONTH_ABBREVIATIONS.put("Jun", 6);
        MONTH_ABBREVIATIONS.put("Jul", 7);
        MONTH_ABBREVIATIONS.put("Aug", 8);
        MONTH_ABBREVIATIONS.put("Sep", 9);
        MONTH_ABBREVIATIONS.put("Oct", 10);
        MONTH_ABBREVIATIONS.put("Nov", 11);
        MONTH_ABBREVIATIONS.put("Dec", 12);
    }

    static {
        // Offsets are whole hours. The single-letter entries run A to Z with J left out.
        ZONE_OFFSETS.put("UT", 0);
        ZONE_OFFSETS.put("UTC", 0);
        ZONE_OFFSETS.put("GMT", 0);
        ZONE_OFFSETS.put("EST", -5);
        ZONE_OFFSETS.put("EDT", -4);
        ZONE_OFFSETS.put("CST", -6);
        ZONE_OFFSETS.put("CDT", -5);
        ZONE_OFFSETS.put("MST", -7);
        ZONE_OFFSETS.put("MDT", -6);
        ZONE_OFFSETS.put("PST", -8);
        ZONE_OFFSETS.put("PDT", -7);

        ZONE_OFFSETS.put("A", 1);
        ZONE_OFFSETS.put("B", 2);
        ZONE_OFFSETS.put("C", 3);
        ZONE_OFFSETS.put("D", 4);
        ZONE_OFFSETS.put("E", 5);
        ZONE_OFFSETS.put("F", 6);
        ZONE_OFFSETS.put("G", 7);
        ZONE_OFFSETS.put("H", 8);
        ZONE_OFFSETS.put("I", 9);
        ZONE_OFFSETS.put("K", 10);
        ZONE_OFFSETS.put("L", 11);
        ZONE_OFFSETS.put("M", 12);
        ZONE_OFFSETS.put("N", -1);
        ZONE_OFFSETS.put("O", -2);
        ZONE_OFFSETS.put("P", -3);
        ZONE_OFFSETS.put("Q", -4);
        ZONE_OFFSETS.put("R", -5);
        ZONE_OFFSETS.put("S", -6);
        ZONE_OFFSETS.put("T", -7);
        ZONE_OFFSETS.put("U", -8);
        ZONE_OFFSETS.put("V", -9);
        ZONE_OFFSETS.put("W", -10);
        ZONE_OFFSETS.put("X", -11);
        ZONE_OFFSETS.put("Y", -12);
        ZONE_OFFSETS.put("Z", 0);
    }
}
