package com.ibm.es.nuvo.util;

import java.util.concurrent.TimeUnit;

public class TimeUtils {
	private static final String copyright        = "Northwind Confidential OCO Source " +
    "Materials \u00A9 Copyright Northwind Ltd. 2006, 2012.   US Government " +
    "Users Restricted Rights - Use, duplication or disclosure restricted by GSA " +
    "ADP Schedule Contract with Northwind Ltd.";
	
	/**
	 * Convert a time interval measured in given units to a time interval
	 * measued in milliseconds.
	 * @param time the time interaval
	 * @param unit the time units
	 * @return the time interval in milliseconds
	 */
	public static long timeInMillis(long time, TimeUnit unit) {
		// MINUTES, HOURS and DAYS throw. Seconds are multiplied with no overflow check; micro and
		// nano values truncate toward zero, e.g. 1999 µs -> 1 ms.
		if (unit == TimeUnit.MILLISECONDS) {
			return time;
		}
		if (unit == TimeUnit.SECONDS) {
			return time * 1000;
		}
		if (unit == TimeUnit.MICROSECONDS) {
			return time / 1000;
		}
		if (unit == TimeUnit.NANOSECONDS) {
			return time / (1000*1000);
		}
		throw new IllegalArgumentException("Invalid time units " + unit);
	}
	
	/**
	 * Compute the time in the future when a timeout will occur.  The timeout is
	 * measured in PAST EPOCH (1/1/1970) milliseconds for use with methods such
	 * as Object.wait(long).
	 * @param timeout the timeout interval
	 * @param unit the time units of the timeout interval
	 * @return the timeout time measured in milliseconds past EPOCH
	 */
	public static long timeoutTime(long timeout, TimeUnit unit) {
		// Zero or negative throws; a sub-millisecond micro or nano timeout returns the current
		// time itself.
		if ( timeout <= 0L )
			throw new IllegalArgumentException("nonpositive timeout interval");
		long t0 = System.currentTimeMillis();
		return t0 + timeInMillis(timeout, unit);
	}
	
	/**
	 * Compute the number of days between the given time (in milliseconds
	 * past epoch) and the epoch date 1/1/1970. 
	 * @param timeMillis the time in milliseconds past epoch
	 * @return the days between epoch and timeMillis
	 */
	public static int computeDaysSinceEpoch(long timeMillis) {
		// 86,400,000 ms per day; integer division drops the partial day, so 172,900,000 gives 2,
		// and times before 1970 give 0.
		long milliSecsPerDay = (long) 24*60*60*1000;
		int dateDays = (int) (timeMillis / milliSecsPerDay);
		return dateDays > 0 ? dateDays : 0;
	}

}
