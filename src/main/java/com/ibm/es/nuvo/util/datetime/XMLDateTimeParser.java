/*
 * Turns an xs:date or xs:dateTime string into an IndexableDate. The number packs the fields as
 * yyyyMMddHHmmss, and the fraction holds the fractional seconds widened to twelve digits. parse
 * first screens length and shape, joins whitespace-separated date and time with 'T' and rewrites
 * an hour of 24 to 00. It then lets a shared DatatypeFactory parse the text and requires the
 * canonical form to match the input exactly. Range checks follow, a 24:00 time rolls to midnight
 * of the next day, and whether a time zone was present is left on the inherited instance state for
 * the caller to read after the call.
 */
package com.ibm.es.nuvo.util.datetime;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Parses xs:date and xs:dateTime values into an IndexableDate.
 */
public class XMLDateTimeParser extends XSParser {
	/**
	 * Years must fall strictly between MIN_YEAR and MAX_YEAR, so 1 through 8999 are accepted.
	 */
	static final int MAX_YEAR = 9000;
	static final int MIN_YEAR = 0;
	static final int MAX_DATE_VALUE_LENGTH = 40;

	/**
	 * Created on the first parse and reused by every later call on any instance.
	 */
	static DatatypeFactory factory = null;

	/**
	 * Number of fractional-second digits kept; shorter fractions are right-padded with zeros to
	 * this width.
	 */
	final static int PRECISION = 12;

	@Override
	protected IndexableDate parse(String dateValue) throws ExtendedException {
		if (dateValue == null) {
			return null;
		}

		IndexableDate indexiableDate = null;

		// Values longer than the limit are only accepted when they start with whitespace.
		if ((dateValue.length() > 0) && (Character.isWhitespace(dateValue
				.charAt(0))) || (dateValue.length() <= MAX_DATE_VALUE_LENGTH)) {
			// do nothing
		} else {
			return null;
		}

		String dateString = dateValue.trim();

		// The length test comes first, so charAt(4) is only reached on strings of ten or more
		// characters; the '-' at index 4 demands a four-digit year.
		if (dateString.length() < 10 || dateString.length() > MAX_DATE_VALUE_LENGTH
				|| !Character.isDigit(dateString.charAt(0))
				|| dateString.charAt(4) != '-') {
			return null;
		}
		
		// Join whitespace separated date and time parts with 'T'.
		String[] dateStringArray = dateString.split("\\s+");
		if (dateStringArray.length > 0) {
			String newDateString = "";
			for (String tmp : dateStringArray) {
				newDateString += tmp;
				newDateString += 'T';
			}
			
			// Drops the 'T' added after the last part, e.g. "2008-08-31 23:00:00" becomes
			// "2008-08-31T23:00:00".
			dateString = newDateString.substring(0, newDateString.length() - 1);
		}

		boolean isTimezoneSpecified = true;

		// Only the first "T24:" is rewritten so the factory accepts the time; the flag keeps it
		// for the checks and the day roll below.
		String tmpDateString = dateString.replaceFirst("T24:", "T00:");
		boolean is24SpecifiedAsHour = !tmpDateString.equals(dateString);

		if (is24SpecifiedAsHour) {
			dateString = tmpDateString;
		}

		try {
			if (factory == null) {
				factory = DatatypeFactory.newInstance();
			}

			XMLGregorianCalendar xmlCal;
			
			try {
				xmlCal = factory.newXMLGregorianCalendar(dateString);
			} catch (Exception e) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			// Rejects any text the factory accepts but would format differently, so only canonical
			// input passes.
			if (!xmlCal.toXMLFormat().equals(dateString)){
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			int year = xmlCal.getYear();
			int month = xmlCal.getMonth();
			int day = xmlCal.getDay();
			int hour = xmlCal.getHour();
			int minute = xmlCal.getMinute();
			int second = xmlCal.getSecond();
			BigDecimal fractionalSecond = xmlCal.getFractionalSecond();
			int timezone = xmlCal.getTimezone();
			long microSecond = 0;

			// Hour 24 is allowed only as exactly 24:00:00.
			if (is24SpecifiedAsHour
					&& (minute > 0 || second > 0 || fractionalSecond != null
							&& fractionalSecond.doubleValue() > 0)) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}
		
			if (year <= MIN_YEAR || year >= MAX_YEAR) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			String prefix = XSParser.DATEPREFIX;

			if (month == DatatypeConstants.FIELD_UNDEFINED) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			if (day == DatatypeConstants.FIELD_UNDEFINED) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			if (hour == DatatypeConstants.FIELD_UNDEFINED) {
				hour = 0;
				minute = 0;
				second = 0;
			} else {
				prefix = XSParser.DATETIMEPREFIX;
			}

			if (fractionalSecond != null) {
				// Strips the leading "0."; for 0.5 the digits "5" are padded to "500000000000", so
				// the fraction counts units of 10^-12 seconds.
				String str1 = fractionalSecond.toPlainString().substring(2);
				if (str1.length() > PRECISION) { // whether precision exceed the
																// limitation
					throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
				}

				int requiredZero = PRECISION - str1.length();
				for (int i = 0; i < requiredZero; i++) {
					str1 += "0"; // padding zero at the end.
				}
				
				microSecond = Long.valueOf(str1);
			}
			
			indexiableDate = new IndexableDate();
			indexiableDate.setPrefix(prefix);

			// Both branches zero the offset, so the stored fields are never shifted by it; only
			// whether one was given survives.
			if (timezone == DatatypeConstants.FIELD_UNDEFINED) {
				timezone = 0;
				isTimezoneSpecified = false;
			} else {
				timezone = 0;
				isTimezoneSpecified = true;
			}

			// Handle 24:00:00 as 00:00:00 of the following day
			if (is24SpecifiedAsHour) {
				Calendar calTmp = Calendar.getInstance();
				// Calendar months are zero-based; adding one day carries month and year, e.g.
				// 2008-12-31T24:00:00 becomes 2009-01-01 at 00:00:00.
				calTmp.set(year, month - 1, day, hour, minute, second);
				calTmp.add(Calendar.DAY_OF_MONTH, 1);
				
				year = calTmp.get(Calendar.YEAR);
				month = calTmp.get(Calendar.MONTH) + 1;
				day = calTmp.get(Calendar.DAY_OF_MONTH);
			}

			// Packs the fields in decimal, e.g. 2008-08-31T23:00:00 gives 20080831230000.
			long numericDate = (year * 100L + month);
			numericDate = numericDate * 100L + day;
			numericDate = numericDate * 100L + hour;
			numericDate = numericDate * 100L + minute;
			numericDate = numericDate * 100L + second;

			indexiableDate.setNumber(numericDate);
			indexiableDate.setFraction(microSecond);
			
			// Only a 24:00 time with no time zone is marked as the last moment of the day.
			if (is24SpecifiedAsHour) {
				if (isTimezoneSpecified) {
					indexiableDate.setLastMomentOfDay(false);
				} else {
					indexiableDate.setLastMomentOfDay(true);
				}
			} else {
				indexiableDate.setLastMomentOfDay(false);
			}
			
			// Kept on the instance so XSParser can read it right after this call while still
			// holding its lock.
			super.setTimeZoneSpecified(isTimezoneSpecified);
		} catch (DatatypeConfigurationException e) {
			throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
		}

		return indexiableDate;
	}

	public static void main(String[] argv) throws ExtendedException {
		XMLDateTimeParser parser = new XMLDateTimeParser();
		
		long time = 0;
		
		time = parser.parse("2008-08-31T23:00:00.1234567891234+05:00").getNumber();
		
		System.out.println(time);
		
		// TEST flexible date parser for xml gregorian calendar
		try {
			DatatypeFactory factory = DatatypeFactory.newInstance();
			XMLGregorianCalendar cal = factory
					.newXMLGregorianCalendar("2008-08-09T23:00:00Z");

			System.out.println(cal.toXMLFormat());
			System.out.println(cal.getHour());
			System.out.println(cal.getMinute());
			System.out.println(cal.getSecond());
			
			System.out.println(cal.getFractionalSecond());
			System.out.println(cal.getTimezone());			
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
		}
	}

}
