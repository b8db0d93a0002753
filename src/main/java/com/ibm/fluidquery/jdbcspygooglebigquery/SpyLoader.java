package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.sql.ParameterMetaData;

/**
* This internal class helps in wrapping ParameterMetaData for logging.
*/
class SpyLoader {
	private static String footprint = "$Revision$";

	/**
	 * Creation is delegated to SpyClassUtility.creator; this class adds no logging of its own.
	 */
	public static ParameterMetaData wrapParameterMetaData(
			ParameterMetaData delegate, SpyLogger logger) {
		return SpyClassUtility.creator.createParameterMetaData(
				delegate, logger);
	}
} // end class SpyLoader
