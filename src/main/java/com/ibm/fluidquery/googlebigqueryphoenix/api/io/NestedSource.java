package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaParent;

/**
 * Interface to nested data sources.
 */
public interface NestedSource extends DataSource {

	/**
	 * Nested sources are obtained through DataSource.getNested and know their parent metadata.
	 */
	static String footprint = "$Revision$";

	/**
	 * Returns the parent metadata.
	 *
	 * @return the parent
	 */
	public MetaParent getParent();

}
