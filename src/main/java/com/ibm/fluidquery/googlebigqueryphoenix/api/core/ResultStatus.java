package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * Result status
 */
public enum ResultStatus {
	/**
	 * At least one row was found in the data.
	 */
	OK,
	/**
	 * No more rows are expected
	 */
	ZERO_ROWS,
	/**
	 * Indicates a reset-request
	 */
	RESET,
	/**
	 * Indicates that a Http request has to be succeeded by one more Authentication operation and of the request
	 */
	REAUTHENTICATE,
	/**
	 * indicates to retry after a certain time
	 */
	RETRY_AFTER,
	/**
	 * indicates that a retry is to be made only once
	 */
	RETRY_ONCE,
	/**
	 * indicates a retry for Google Storage
	 */
	RETRY_GOOGLE,
	/**
	 * indicates a retry for AWS Storage
	 */
	RETRY_AWS,
	/**
	 * indicates to retry after a fixed time (not geometrical)
	 */
	RETRY_FIXED,
	/**
	 * Indicates a terminal failure
	 */
	FAIL,
	/**
	 * Indicates a pending implementation
	 */
	PENDING,
	/**
	 * indicates that there is more data yet to come
	 */
	FETCHING,
	/**
	 * Used by cache to reuse a cached data set
	 */
	CACHED,
	/**
	 * used only by cache as interim state
	 */
	NOT_READY,
	/**
	 * indicates to the caller that no page was fetched
	 */
	NO_MORE;

	/**
	 * Matches names exactly and case-sensitively. Returns null instead of throwing for null or
	 * unknown names.
	 */
	public static ResultStatus fromString(final String name) {
		if (name == null) {
			return null;
		}
		// Declaration order matters here. Only OK through FAIL can match by name.
		for (ResultStatus status : ResultStatus.values()) { // iterate and not use valueof to prevent exception
			if (name.equals(status.toString())) {
				return status;
			} else if (status == FAIL) {
				// The check runs after the equals test, so FAIL itself can still match. PENDING,
				// FETCHING, CACHED, NOT_READY and NO_MORE always return null here.
				break; // statuses after FAIL are not looked up by name
			}
		}
		return null;
	}
}
