/*
 * Routes xs:date and xs:dateTime strings through one shared XMLDateTimeParser, locking on it
 * because parse leaves the time-zone flag on that instance. The two-argument xsParse reads the
 * flag under the same lock as the parse. It accepts the result only when the prefix matches the
 * requested one ignoring case and no time zone was given.
 */
package com.ibm.es.nuvo.util.datetime;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.ilel.markup.xmlpath.DateTimePrefixParseException;

import java.util.Calendar;

public abstract class XSParser {
	private static final String copyright = "Acme Software Confidential OCO Source Materials \u00a9 Copyright Acme Software 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Software.";

	public final static String DATEPREFIX = "xs:date";
	public final static String DATETIMEPREFIX = "xs:dateTime";

	/**
	 * Single instance shared by all static calls; parse changes its state, so each use locks on
	 * it.
	 */
	private static final XSParser xsparser;
	static {
		xsparser = new XMLDateTimeParser();
	}

	private Calendar calendar = Calendar.getInstance();
	private boolean timeZoneSpecified;

	protected final void setCalendar(Calendar calendar) {
		// Keeps a copy so later changes to the caller's Calendar do not reach this parser.
		this.calendar = (Calendar) calendar.clone();
	}

	public boolean isTimeZoneSpecified() {
		return timeZoneSpecified;
	}

	protected void setTimeZoneSpecified(boolean timeZoneSpecified) {
		this.timeZoneSpecified = timeZoneSpecified;
	}
	

	public static IndexableDate xsParse(String xsStr) throws ExtendedException {
		synchronized (xsparser) {
			return xsparser.parse(xsStr);
		}
	}

	/**
	 * 
	 * @param xsPrefix
	 *            either xs:date or xs:dateTime
	 * @param xsStr
	 * @return IndexableDate
	 * @throws ExtendedException 
	 */
	public final static IndexableDate xsParse(String xsPrefix, String xsStr) throws ExtendedException {
		IndexableDate indexableDate = new IndexableDate();

		boolean tzSpecified;
		synchronized (xsparser) {
			// Parsing and reading the flag under one lock keeps another thread's parse from
			// changing the flag in between.
			indexableDate = xsparser.parse(xsStr);
			tzSpecified = xsparser.isTimeZoneSpecified();
		}

		// Case is ignored, so "xs:DATETIME" matches xs:dateTime; a match with a time zone raises
		// ExtendedException, a mismatch raises DateTimePrefixParseException.
		if (indexableDate.getPrefix().equalsIgnoreCase(xsPrefix)) {
			if (tzSpecified) {
				throw new ExtendedException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
			}

			return indexableDate;
		} else {
			throw new DateTimePrefixParseException(new Message("P0056E.DATETIME_SYNTAX_ERROR"));
		}
	}

	protected abstract IndexableDate parse(String dateValue) throws ExtendedException;

	public static void main(String[] argv) throws ExtendedException {
		IndexableDate id = XSParser.xsParse("xs:DATETIME", "2009-04-07T23:00:00.123456789");
		System.out.println(id.getNumber());
		System.out.println(id.getFraction());
		System.out.println(id.getPrefix());
	}
}
