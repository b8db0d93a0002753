/*
 * Adds a single setting, the logging configuration file, on top of BaseDataSource and feeds it
 * into logging setup and into both serialized forms. initializeLogging combines that file with a
 * name derived from the database name and user to build spy attributes. implAddProperties writes
 * the setting into a JNDI Reference that PhoenixPropertyLoader reads back.
 * implGetPropertyNameValuePairs renders it as a semicolon-separated name=value string.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import java.net.URI;
import java.sql.SQLException;

import javax.naming.Reference;

public abstract class PhoenixDataSource extends BaseDataSource {

	private static final long serialVersionUID = -5744394006115800050L;
	String              logConfigFile = "ddlogging.properties";


	@Override
			protected void initializeLogging() {
		String actualDatabaseName = getActualDatabaseName();
		// Set up logging based on the user id
		String spyAttributes = ConnectionStringWriter.buildLogConfig( logConfigFile,
				actualDatabaseName );
		// Spy attributes already set on the data source take precedence; the built ones are
		// installed only when nothing is set, and before the base initializeLogging call.
		if ( ( spyAttributes != null ) && ( getSpyAttributes() == null ) )
			setSpyAttributes(spyAttributes);
		super.initializeLogging();
	}

	protected String getActualDatabaseName()
	{
		String databaseName = getDatabaseName();
		String user = getUser();
		// An empty user is replaced by the literal none rather than normalized; the database name
		// and this user string are then passed to firstNonEmpty.
		if ( TextUtils.isEmpty(user) ) user = "none";
		else user = ConnectionStringWriter.normalizeUser(user);

		return ConnectionStringWriter.firstNonEmpty(databaseName, user);
	}

	// Logging
	public String getLogConfigFile() { return logConfigFile; }
	public void setLogConfigFile( String aVal )
	{
		// Null resets the field to the declared default rather than storing null.
		if( aVal == null )
		{ logConfigFile = "ddlogging.properties"; }
		else
		{ logConfigFile = aVal; }
	}

    /**
     * These deprecated lowercase-named accessors keep no state; each forwards to the base class's
     * camel-case proxy property.
     */
    @Deprecated
    public void  setProxyhost(String proxyHost) {
    	super.setProxyHost(proxyHost);
    	
    }
    @Deprecated
    public String getProxyhost() {
    	return super.getProxyHost();
    }
    @Deprecated
    public void  setProxyport(int proxyport) {
    	super.setProxyPort(proxyport);
    	
    }
    @Deprecated
    public Integer getProxyport() {
    	return super.getProxyPort();
    }
    @Deprecated
    public void  setProxyuser(String proxyHost) {
    	super.setProxyUser(proxyHost);
    	
    }
    @Deprecated
    public String getProxyuser() {
    	return super.getProxyUser();
    }
    @Deprecated
    public void  setProxypassword(String proxyHost) {
    	super.setProxyPassword(proxyHost);
    	
    }
    @Deprecated
    public String getProxypassword() {
    	return super.getProxyPassword();
    }

	@Override
			protected void implAddProperties( Reference ref )
	{
		upsertReference( ref, "LogConfigFile", logConfigFile );
	}


	@Override
			protected String implGetPropertyNameValuePairs()
			throws SQLException
	{
		StringBuilder buff = new StringBuilder();

		append( buff, "LogConfigFile", logConfigFile );

		return buff.toString();
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// internal methods
	//
	/////////////////////////////////////////////////////////////////////////////

	protected static void append( StringBuilder buff, String name, String value )
	{
		// Null values are dropped entirely, and the separator goes only between pairs: appending
		// A=1, a null B, then C=2 yields A=1;C=2.
		if ( value != null )
		{
			if ( buff.length() > 0 ) { buff.append( ';' ); }
			buff.append( name ).append( '=' ).append( value );
		}
	}

	protected static void append( StringBuilder buff, String name, Integer value )
	{
		// The boxed overloads map null to a null string, so the entry is skipped rather than
		// written as null.
		append( buff, name, (value == null) ? null : Integer.toString( value ) );
	}

	protected static void append( StringBuilder buff, String name, Long value )
	{
		append( buff, name, (value == null) ? null : Long.toString( value ) );
	}

	protected static void append( StringBuilder buff, String name, Double value )
	{
		append( buff, name, (value == null) ? null : Double.toString( value ) );
	}

	protected static void append( StringBuilder buff, String name, Boolean value )
	{ append( buff, name, Boolean.toString( value ) ); }

	protected static void append( StringBuilder buff, String name, URI value )
	{ append( buff, name, (value == null) ? null : value.toString() ); }

}
