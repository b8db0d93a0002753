/*
 * Rebuilds a CloudDataSource from a JNDI Reference by reading back the address names that
 * CloudDataSource.implAddProperties writes. Each name found overwrites the matching
 * package-private field, and a missing name leaves the field at its declared default. Most values
 * are assigned directly rather than through setters, so the setters' null-to-default substitutions
 * do not apply. ConfigOptions is the exception.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.DataSourceObjectFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class CloudPropertyLoader extends DataSourceObjectFactory {
	static String footprint =
			"$Revision$";

	@Override
			protected void implLoadProperties( Reference ref, BaseDataSource bds ) {

		// The cast ties this loader to CloudDataSource subclasses; any other BaseDataSource throws
		// ClassCastException.
		CloudDataSource ds = (CloudDataSource) bds;
		// Reused for every lookup: each if assigns it and tests the result in one step.
		RefAddr addr = null;

		// stmtCallLimit
		if ( (addr = ref.get("StmtCallLimit")) != null )
			ds.statementCallLimit = Integer.parseInt( (String) addr.getContent() );

		//Stored proc call limit behavior
		if ( (addr = ref.get("StmtCallLimitBehavior")) != null )
			ds.stmtCallLimitBehavior = (String) addr.getContent();

		// authenticationMethod
		if ( (addr = ref.get("authenticationMethod")) != null )
			ds.authenticationMethod = (String) addr.getContent();

		// ReadOnly
		if ( (addr = ref.get("ReadOnly")) != null )
			ds.readOnly = Boolean.parseBoolean( (String) addr.getContent() );

		// ConfigOptions
		if ( (addr = ref.get("ConfigOptions")) != null )
			ds.setConfigOptions( (String) addr.getContent() );

		// CreateMap
		if ( (addr = ref.get("CreateMap")) != null )
			ds.createMap = (String) addr.getContent();
		else if ( (addr = ref.get("createdb")) != null )
			ds.createMap = (String) addr.getContent();
		
		// FetchSize
		if ( (addr = ref.get("FetchSize")) != null )
		{ ds.fetchSize = Integer.parseInt( (String) addr.getContent() ); }
		
		// RefreshDirtyCache
		if ( (addr = ref.get("RefreshDirtyCache")) != null )
		{ ds.refreshDirtyCache = Integer.parseInt( (String) addr.getContent() ); }

		// TransactionMode
		if ( (addr = ref.get("TransactionMode")) != null )
		{ ds.transactionMode = (String) addr.getContent(); }
		
		// Assigned directly, so null content stays null instead of becoming ddlogging.properties
		// as setLogConfigFile would make it.
		if ( (addr = ref.get("LogConfigFile")) != null )
			ds.logConfigFile = (String) addr.getContent();
		
		// Read under the lowercase name resultmemorysize; Reference.get compares address types
		// with equals, so an entry named ResultMemorySize would not match.
		if ( (addr = ref.get( "resultmemorysize" )) != null)
		{
			// Integer.parseInt throws NumberFormatException for non-numeric content, as it does
			// for every integer setting here.
			ds.resultMemorySize = Integer.parseInt( (String) addr.getContent() );
		}
		
		//SchemaMap
		if ( (addr = ref.get("SchemaMap")) != null )
		{
			// SchemaMap takes precedence; schemadefinition is consulted only when SchemaMap is
			// absent, mirroring the CreateMap and createdb pair above.
			ds.schemaMap = (String) addr.getContent();
		}else if ( (addr = ref.get("schemadefinition")) != null )
		{
			ds.schemaMap = (String) addr.getContent();
		}

		//ReadAhead
		if ( (addr = ref.get("ReadAhead")) != null )
			ds.readAhead = Integer.parseInt( (String) addr.getContent() );

		if ( (addr = ref.get("DebugRecord")) != null )
			ds.debugRecord = (String) addr.getContent();

		if ( (addr = ref.get("DebugPlayback")) != null )
			ds.debugPlayback = (String) addr.getContent();

		if ( (addr = ref.get("DecimalRoundingMethod")) != null )
		{ ds.decimalRoundingMethod = (String) addr.getContent(); }

		if ( (addr = ref.get("StringTruncationMethod")) != null )
		{ ds.stringTruncationMethod = (String) addr.getContent(); }

		if ( (addr = ref.get("BinaryTruncationMethod")) != null )
		{ ds.binaryTruncationMethod = (String) addr.getContent(); }

		if ( (addr = ref.get("TimeLiteralDefaultTimezone")) != null )
		{ ds.timeLiteralDefaultTimezone = (String) addr.getContent(); }
	}
}
