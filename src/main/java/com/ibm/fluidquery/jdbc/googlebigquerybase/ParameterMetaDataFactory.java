package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ParameterMetaData;

/**
 * Provide access to the creator class for parameter meta data.
 */
public final class ParameterMetaDataFactory
{
	private static String footprint = "$Revision$";

	/**
	 * Creation goes through DriverFactory.creator, so whichever creator is installed there decides
	 * the class returned.
	 */
	static ParameterMetaData  create(ParameterList list) { return DriverFactory.creator.createParameterMetaData(list); }
}
