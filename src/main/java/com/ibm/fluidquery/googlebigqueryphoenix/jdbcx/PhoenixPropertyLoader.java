/*
 * Restores the one PhoenixDataSource setting, LogConfigFile, from a JNDI Reference, assigning the
 * field directly so null content is kept instead of defaulting to ddlogging.properties.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.DataSourceObjectFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class PhoenixPropertyLoader extends DataSourceObjectFactory {

	@Override
			protected void implLoadProperties( Reference ref, BaseDataSource bds ) {

		PhoenixDataSource ds = (PhoenixDataSource) bds;
		RefAddr addr = null;

		if ( (addr = getAddress( ref, "LogConfigFile")) != null )
			ds.logConfigFile = (String) addr.getContent();
	}
}
