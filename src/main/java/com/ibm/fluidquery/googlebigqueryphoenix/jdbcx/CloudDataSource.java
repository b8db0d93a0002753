package com.ibm.fluidquery.googlebigqueryphoenix.jdbcx;

import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.NoAuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.jdbc.ConnectionStringWriter;
import com.ibm.fluidquery.jdbcx.googlebigquerybase.BaseDataSource;

import java.net.URI;
import java.sql.SQLException;

import javax.naming.Reference;

/**
 * Connection properties with their defaults. implAddProperties and implGetPropertyNameValuePairs
 * write them under fixed names, and CloudPropertyLoader reads the same names back, so a renamed
 * key must change in all three places.
 */
public abstract class CloudDataSource extends BaseDataSource {

	private static final long serialVersionUID = -9064459575257975266L;
	private static String footprint =
			"$Revision$";
	int statementCallLimit = 0;
	String stmtCallLimitBehavior = "ErrorAlways";
	String authenticationMethod = null;
	boolean readOnly;
	String configOptions = "";
	String createMap = "NotExist";
	int fetchSize = 100;
	String transactionMode = "NoTransactions";
	// Logging
	String logConfigFile = "ddlogging.properties";
	/**
	 * Only this value is accepted by setRefreshDirtyCache. CloudPropertyLoader assigns the field
	 * directly and is not limited to it.
	 */
	int refreshDirtyCache = 1; // default
	String decimalRoundingMethod = "Round";
	String stringTruncationMethod = "Truncate";
	String binaryTruncationMethod = "Keep";
	String timeLiteralDefaultTimezone = "Local";
	/**
	 * -1 is the default. implAddProperties and implGetPropertyNameValuePairs never write this
	 * field.
	 */
	int resultMemorySize = -1; // Default for per result set memory
	String                schemaMap = "";

	int readAhead = 0;
	String debugRecord;
	String debugPlayback;

	/////////////////////////////////////////////////////////////////////////////
	//
	// BaseDataSource implementation
	//
	/////////////////////////////////////////////////////////////////////////////


	@Override
			protected void initializeLogging() {
		// Spy attributes are built from the log config file and the database or user name. They
		// are used only when none are set yet, so attributes set explicitly win. They are set
		// before the base class initializes logging.
		String actualDatabaseName = getActualDatabaseName();
		// Set up logging based on the user id
		String spyAttributes = ConnectionStringWriter.buildLogConfig( logConfigFile,
				actualDatabaseName );
		if ( ( spyAttributes != null ) && ( getSpyAttributes() == null ) )
			setSpyAttributes(spyAttributes);
		super.initializeLogging();
	}

	/**
	 * The database name is passed to firstNonEmpty first and the user second. An empty or null
	 * user becomes "none"; any other user is normalized first.
	 */
	protected String getActualDatabaseName()
	{
		String databaseName = getDatabaseName();
		String user = getUser();
		if ( TextUtils.isEmpty(user) ) user = "none";
		else user = ConnectionStringWriter.normalizeUser(user);

		return ConnectionStringWriter.firstNonEmpty(databaseName, user);
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// properties
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * @param value Number of times a statement object can execute. 0 is no limit
	 */
	public void setStmtCallLimit( int value )
	{ statementCallLimit = value; }
	public int getStmtCallLimit() { return statementCallLimit; }

	/**
	 * @param value Number of rows that will be returned in a chunk size when streaming result sets.
	 */
	public void setFetchSize( int value ) { fetchSize = value; }
	public int getFetchSize() { return fetchSize; }


	/**
	 * @return the RefreshDirtyCache setting
	 */
	public int getRefreshDirtyCache()
	{ return refreshDirtyCache; }

	/**
	 * @param value Sets the RefreshDirtyCache flag. Only the current value is supported for now.
	 */
	public void setRefreshDirtyCache( int value )
	{
		// Passing the current value (1 by default) does nothing. Any other value throws and leaves
		// the field unchanged.
		if ( refreshDirtyCache != value )
			throw new UnsupportedOperationException("setRefreshDirtyCache(int) currently not supported" );
	}

	/**
	 * @param value The behavior to use when a statement's execution limit is exceeded. "ErrorAlways" is the default.
	 */
	public void setStmtCallLimitBehavior( String value )
	{
		// Null restores the default instead of being stored, so this property is always written
		// out; append drops null values.
		if ( value == null )
			stmtCallLimitBehavior = "ErrorAlways";
		else
			stmtCallLimitBehavior = value;
	}
	public String getStmtCallLimitBehavior() { return stmtCallLimitBehavior; }

	/**
	 * @return Name of Authentication Method
	 */
	public String getAuthenticationMethod() { return authenticationMethod; }

	/**
	 * @param value Name of Authentication Method
	 */
	public void setAuthenticationMethod( String value )
	{
		// Null maps to the NoAuthMethod name. The field itself starts as null, and append omits it
		// until a setter runs.
		if ( value == null )
			authenticationMethod = new NoAuthMethod().getName();
		else
			authenticationMethod = value;
	}

	public boolean getReadOnly() { return readOnly; }

	/**
	 * @param value Whether this datasource will allow updates. False (read/write) is the default.
	 */
	public void setReadOnly( boolean value )
	{ readOnly = value; }

	/**
	 * @manDataAccess Read Ahead
	 */
	public int getReadAhead() { return readAhead; }

	/**
	 * @manDataAccess Read Ahead
	 */
	public void setReadAhead( int value ) { readAhead = value; }

	/**
	 * @manDataAccess Config Options
	 */
	public String getConfigOptions()
	{
		return configOptions;
	}

	/**
	 * @manDataAccess Config Options
	 */
	public void setConfigOptions( String value )
	{
		// Null becomes "", which is still written as "ConfigOptions=" rather than being omitted.
		if ( value == null )
			configOptions = "";
		else
			configOptions = value;
	}

	public String getCreateMap() { return createMap; }

	public void setCreateMap( String aVal )
	{
		if( aVal == null )
		{ createMap = "NotExist"; }
		else
		{ createMap = aVal; }
	}
	public String getTransactionMode() { return transactionMode; }

	public void setTransactionMode( String aVal )
	{
		if( aVal == null )
		{ transactionMode = "NoTransactions"; }
		else
		{ transactionMode = aVal; }
	}
	// Logging
	public String getLogConfigFile() { return logConfigFile; }

	public void setLogConfigFile( String aVal )
	{
		if( aVal == null )
		{ logConfigFile = "ddlogging.properties"; }
		else
		{ logConfigFile = aVal; }
	}

	/**
	 * @return The memory size to be used per result set
	 */
	public int getResultMemorySize() { return resultMemorySize; }
	/**
	 * The value is stored as given, with no range check.
	 */
	public void setResultMemorySize( int value ) { resultMemorySize = value; }

	/**
	 * @manDataAccess Schema Definition
	 */
	public void setSchemaMap(String schema) { this.schemaMap = schema == null ? "" : schema; }

	/**
	 * @manDataAccess Schema Definition
	 */
	public String getSchemaMap() { return schemaMap; }

	/**
	 * @manDataAccess Schema Definition
	 */
	public String getSchemaDefinition() { return getSchemaMap(); }

	/**
	 * @manDataAccess Schema Definition
	 */
	public void setSchemaDefinition(String schema) { setSchemaMap( schema ); }

	/**
	 * @manEnrichment DecimalRoundingMethod
	 * @param value The method used to round decimal values. The default method is Round.
	 */
	public void setDecimalRoundingMethod( String value )
	{ this.decimalRoundingMethod = value; }

	/**
	 * @manEnrichment DecimalRoundingMethod
	 * @return String rounding method
	 */
	public String getDecimalRoundingMethod()
	{ return this.decimalRoundingMethod; }

	/**
	 * @manEnrichment StringTruncationMethod
	 * @param value The method used to truncate string values. The default method is Truncate.
	 */
	public void setStringTruncationMethod( String value )
	{ this.stringTruncationMethod = value; }

	/**
	 * @manEnrichment StringTruncationMethod
	 * @return String truncation method
	 */
	public String getStringTruncationMethod()
	{ return this.stringTruncationMethod; }

	/**
	 * @manEnrichment BinaryTruncationMethod
	 * @param value The method used to truncate binary values. The default method is Keep.
	 */
	public void setBinaryTruncationMethod( String value )
	{ this.binaryTruncationMethod = value; }

	/**
	 * @manEnrichment BinaryTruncationMethod
	 * @return String truncation method
	 */
	public String getBinaryTruncationMethod()
	{ return this.binaryTruncationMethod; }

	/**
	 * @manEnrichment TimeLiteralDefaultTimezone
	 * @param value Default to apply on date/time like string without a time zone designation
	 */
	public void setTimeLiteralDefaultTimezone( String value )
	{ this.timeLiteralDefaultTimezone = value; }

	/**
	 * @manEnrichment TimeLiteralDefaultTimezone
	 * @return The default time zone that is applied on date/time like string without a time zone designation
	 */
	public String getTimeLiteralDefaultTimezone()
	{ return this.timeLiteralDefaultTimezone; }

	/**
	 * @manDebug DebugRecord
	 */
	public void setDebugRecord( String value) { debugRecord = value; }

	/**
	 * @manDebug DebugRecord
	 */
	public String getDebugRecord() { return debugRecord; }

	/**
	 * @manDebug DebugPlayback
	 */
	public void setDebugPlayback( String value) { debugPlayback = value; }

	/**
	 * @manDebug DebugPlayback
	 */
	public String getDebugPlayback() { return debugPlayback; }

	/**
	 * The numeric properties are written only when they differ from their field defaults (0, 100,
	 * 1). An absent address then leaves the default in place when CloudPropertyLoader reads the
	 * reference back.
	 */
	@Override
			protected void implAddProperties( Reference ref )
	{
		if ( statementCallLimit != 0)
			upsertReference( ref, "StmtCallLimit", Integer.toString(statementCallLimit) );
		upsertReference( ref, "StmtCallLimitBehavior", stmtCallLimitBehavior );

		upsertReference( ref, "authenticationMethod", authenticationMethod );
		upsertReference( ref, "ReadOnly", new Boolean( readOnly ).toString() );
		upsertReference( ref, "ConfigOptions", configOptions );
		upsertReference( ref, "CreateMap", createMap );
		if ( readAhead != 0 )
			upsertReference( ref, "ReadAhead", Integer.toString( readAhead ) );
		if ( fetchSize != 100 )
			upsertReference( ref, "FetchSize", Integer.toString( fetchSize ) );
		if ( refreshDirtyCache != 1 )
			upsertReference( ref, "RefreshDirtyCache", Integer.toString( refreshDirtyCache ) );
		upsertReference( ref, "TransactionMode", transactionMode );
		// Logging
		upsertReference( ref, "LogConfigFile", logConfigFile );
		upsertReference( ref, "SchemaMap", schemaMap);
		upsertReference( ref, "DebugRecord", debugRecord);
		upsertReference( ref, "DebugPlayback", debugPlayback);

		upsertReference( ref, "DecimalRoundingMethod", decimalRoundingMethod );
		upsertReference( ref, "StringTruncationMethod", stringTruncationMethod );
		upsertReference( ref, "BinaryTruncationMethod", binaryTruncationMethod );
		upsertReference( ref, "TimeLiteralDefaultTimezone", timeLiteralDefaultTimezone );
	}


	/**
	 * Uses the same keys and default-skipping as implAddProperties. With all defaults and no
	 * authentication method set, this yields
	 * "StmtCallLimitBehavior=ErrorAlways;ReadOnly=false;ConfigOptions=;CreateMap=NotExist;TransactionMode=NoTransactions;LogConfigFile=ddlogging.properties;SchemaMap=;DecimalRoundingMethod=Round;StringTruncationMethod=Truncate;BinaryTruncationMethod=Keep;TimeLiteralDefaultTimezone=Local".
	 */
	@Override
			protected String implGetPropertyNameValuePairs()
			throws SQLException
	{
		StringBuilder buff = new StringBuilder();

		if ( statementCallLimit != 0)
			append( buff, "StmtCallLimit", statementCallLimit );
		append( buff, "StmtCallLimitBehavior", stmtCallLimitBehavior );
		append( buff, "authenticationMethod", authenticationMethod );
		append( buff, "ReadOnly", readOnly );
		append( buff, "ConfigOptions", configOptions );
		append( buff, "CreateMap", createMap );
		if ( readAhead != 0 )
			append( buff, "ReadAhead", readAhead );
		if ( fetchSize != 100 )
			append( buff, "FetchSize", fetchSize );
		if ( refreshDirtyCache != 1 )
			append( buff, "RefreshDirtyCache", refreshDirtyCache );
		append( buff, "TransactionMode", transactionMode );
		// Logging
		append( buff, "LogConfigFile", logConfigFile );
		append( buff, "SchemaMap", schemaMap);
		append( buff, "DebugRecord", debugRecord);
		append( buff, "DebugPlayback", debugPlayback);

		append( buff, "DecimalRoundingMethod", decimalRoundingMethod );
		append( buff, "StringTruncationMethod", stringTruncationMethod );
		append( buff, "BinaryTruncationMethod", binaryTruncationMethod );
		append( buff, "TimeLiteralDefaultTimezone", timeLiteralDefaultTimezone );

		return buff.toString();
	}


	/////////////////////////////////////////////////////////////////////////////
	//
	// internal methods
	//
	/////////////////////////////////////////////////////////////////////////////

	protected static void append( StringBuilder buff, String name, String value )
	{
		// A null value returns before the separator is written. This keeps ';' only between pairs
		// and avoids empty entries such as ";;".
		if ( value == null ) { return; }
		else if ( buff.length() > 0 ) { buff.append( ';' ); }

		buff.append( name ).append( '=' ).append( value );
	}

	protected static void append( StringBuilder buff, String name, long value )
	{ append( buff, name, Long.toString( value ) ); }

	protected static void append( StringBuilder buff, String name, boolean value )
	{ append( buff, name, Boolean.toString( value ) ); }

	protected static void append( StringBuilder buff, String name, URI value )
	{ append( buff, name, value.toString() ); }


}
