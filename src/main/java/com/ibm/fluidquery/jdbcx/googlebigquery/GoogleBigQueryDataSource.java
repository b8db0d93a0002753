package com.ibm.fluidquery.jdbcx.googlebigquery;

import com.ibm.fluidquery.googlebigqueryphoenix.jdbcx.PhoenixDataSource;

import java.sql.SQLException;

import javax.naming.Reference;

/**
 * The GoogleBigQueryDataSource class allows you to configure a DataSource
 * Java object for Google BigQuery connectivity for use with the Java
 * Naming and Directory Interface (JNDI) naming service.
 */
public class GoogleBigQueryDataSource extends PhoenixDataSource {
	/**
	 * Fixed serial version for this serializable DataSource. Changing it makes previously
	 * serialized instances of this class unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Your access token */
	String accessToken;
	
	/** A Boolean value that causes the driver to retrieve large result sets. */ 
	Boolean allowLargeResults = false;
	
	/** An ID created by Google’s API Console for Google’s OAuth 2.0 authentication service. */
	String clientId;

	/** The Client Password associated with your ClientID. */
	String clientSecret;
	
	/** A list of name=value pair properties that are applied to a statement connection. */
	String configOptions;
	
	/** The mechanism for creating a table, dataset, or project if it does not exist in the Google BigQuery project. */
	String createMap = "NotExist";

	/** The default dataset serving as the configurable catalogue. */
	String dataset = "";
	
	/** Optional DebugRecord file name. */
	String debugRecord;

	/** The number of rows per fetch. */
	Integer fetchSize = 100;
	
	/** The set length of time, in seconds, that a query job is run before it is automatically canceled and throws an error. */
	Long jobTimeout = 0L;
	
	/** The JSON format used to process query results. */ 
	String jsonFormat = "Raw";
	
	/** The KMS Key name to be encrypted. */ 
	String kmsKeyName;
	
	/** The default legacy dataset Id. */ 
	String legacyDatasetId = "_queries_";
	
	/** The default legacy table Id. */
	String legacyTableId = "_sql_*";

	/** Location for storing the datasets that are used for query results. */
	String location;
	
	/** The highest billing tier allowed. */ 
	Integer maximumBillingTier = 0;
	
	/** The cost limit applied to queries after which the queries automatically fail. 
	 * For example, queries that scan more than the specified number of bytes automatically fail rather than execute. */
	Long maximumBytesBilled = 0L;
	
	/** The default project Id. */
	String project;
	
	/** The number of background threads used by the driver. */
	Integer readAheadThreads = 0;
	
	/** A Boolean value that determines whether the connection is read-only. */
	Boolean readOnly = false;
	
	/** Evaluate if there is a dirty cache during connections. */
	Boolean refreshDirtyCache = true;
	
	/** Whether the driver checks external tables for schema updates. Disabled by default. */
	Boolean refreshSchema = false;
	
	/** Refresh Token. */
	String refreshToken;
	
	/** The BigQuery character conversion for schema maps. */
	String schemaMap;
	
	/** The OAuth scopes requested. */
	String oauthScope;
	
	/** A security credential used when performing authentication. */
	String securityToken;
	
	/** The email address for your BigQuery service account. */
	String serviceAccountEmail;
	
	/** The content of the service account key. */
	String serviceAccountKeyContent;
	
	/** The file path to your BigQuery service account Private Key file. */
	String serviceAccountPrivateKey;
	
	/** The statement call limit. */
	Integer stmtCallLimit = 0;
	
	/** The behavior when the statement call limit is exceeded. */
	String stmtCallLimitBehavior = "ErrorAlways";
	
	/** The minimum page count required to activate the storage api. */
	Integer storageApiMinPageCount = 3;
	
	/** The minimum result set size required to activate the storage api. */
	Integer storageApiThreshold = 10000;
	
	/** The transaction mode of the connection. */
	String transactionMode = "NoTransactions";
	
	/** A Boolean value that determines whether query results are cached. */
	Boolean useQueryCache = true;

	/** A Boolean value that determines whether the storage api is used. */
	Boolean useStorageApi = false;
	
	/** The fetch size for the Web service tier. */
	Integer wsFetchSize = 1000000;
	
	/** Limits the concurrent HTTP connections for the driver. */
	Integer wsPoolSize = 1;
	
	/** The number of retry attempts the driver uses if the driver fails to make a request. */
	Integer wsRetryCount = 0;
	
	/** The time the driver waits before terminating an HTTP connection. */ 
	Integer wsTimeout = 120;
	
	/** The maximum length for binary (default 65535). */
	Integer binaryLength = 65535;
	
	/** Special catalog support for BI tools. */
	Boolean enableCatalogSupport = false;
	
	/** The suffix used when a name conflicts with a keyword. */
	String keywordConflictSuffix;
	
	/** A list of schemas defining Named properties and values that replace a namespace. */
	String schemaset;
	
	/** The default SQL syntax, if no syntax is specified. */
	String defaultSqlSyntax = "Standard";
	
	/** The maximum character length (default 65535). */
	Integer varcharLength = 65535;
	
	
	/** The authentication method. */
	String authenticationMethod = "OAuth2";
	
	/**
	 * Adds the DataSource properties to a naming Reference object. The Reference
	 * object is used to create a DataSource object.
	 */
	@Override
	protected void implAddProperties(Reference reference) {
		// Parent properties go in first. Keys written below are upserted, so a key that the parent
		// also writes ends up with this class's value.
		super.implAddProperties(reference);
		// Properties with no default are upserted unconditionally. Only the typed and defaulted
		// properties further down are filtered through isDifferent.
		upsertReference(reference, "AccessToken", accessToken);

		// Defaulted properties are stored only when they differ from the default. Each literal
		// here must match the field initializer above; if one changes without the other, a
		// non-default value could be left out of the Reference.
		if (isDifferent(false, allowLargeResults)) {
			upsertReference(reference, "AllowLargeResults", Boolean.toString(allowLargeResults));
		}
		
		upsertReference(reference, "ClientID", clientId);
		upsertReference(reference, "ClientSecret", clientSecret);
		upsertReference(reference, "ConfigOptions", configOptions);

		if (isDifferent("NotExist", createMap)) {
			upsertReference(reference, "CreateMap", createMap);
		}

		// Dataset defaults to the empty string, so an empty dataset is never written and a null
		// one always is.
		if (isDifferent("", dataset)) {
			upsertReference(reference, "Dataset", dataset);
		}

		upsertReference(reference, "DebugRecord", debugRecord);

		if (isDifferent(100, fetchSize)) {
			upsertReference(reference, "FetchSize", Integer.toString(fetchSize));
		}

		// JobTimeout is a Long compared against the int literal 0, which selects the long overload
		// of isDifferent.
		if (isDifferent(0, jobTimeout)) {
			upsertReference(reference, "JobTimeout", Long.toString(jobTimeout));
		}

		if (isDifferent("Raw", jsonFormat)) {
			upsertReference(reference, "JSONFormat", jsonFormat);
		}
		
		upsertReference(reference, "KMSKeyName", kmsKeyName);
		// The Java field is legacyDatasetId, but the stored key is "LegacyDataset", the name also
		// used in implGetPropertyNameValuePairs.
		if (isDifferent("_queries_", legacyDatasetId)) {
			upsertReference(reference, "LegacyDataset", legacyDatasetId);
		}
		
		// Stored under "LegacyTable". The default "_sql_*" is compared as a literal string, so the
		// asterisk has no wildcard meaning here.
		if (isDifferent("_sql_*", legacyTableId)) {
			upsertReference(reference, "LegacyTable", legacyTableId);
		}
		
		upsertReference(reference, "Location", location);
		
		if (isDifferent(0, maximumBillingTier)) {
			upsertReference(reference, "MaximumBillingTier", Integer.toString(maximumBillingTier));
		}
		
		if (isDifferent(0, maximumBytesBilled)) {
			upsertReference(reference, "MaximumBytesBilled", Long.toString(maximumBytesBilled));
		}
		
		upsertReference(reference, "Project", project);
		
		// The field readAheadThreads is stored under the key "ReadAhead".
		if (isDifferent(0, readAheadThreads)) {
			upsertReference(reference, "ReadAhead", Integer.toString(readAheadThreads));
		}
		
		if (isDifferent(false, readOnly)) {
			upsertReference(reference, "ReadOnly", Boolean.toString(readOnly));
		}
		
		if (isDifferent(true, refreshDirtyCache)) {
			upsertReference(reference, "RefreshDirtyCache", Boolean.toString(refreshDirtyCache));
		}
		
		if (isDifferent(false, refreshSchema)) {
			upsertReference(reference, "RefreshSchema", Boolean.toString(refreshSchema));
		}
		
		upsertReference(reference, "RefreshToken", refreshToken);
		upsertReference(reference, "SchemaMap", schemaMap);
		// The OAuth scope is stored under "Scope", whichever of setScope or setOauthScope set it.
		upsertReference(reference, "Scope", oauthScope);
		upsertReference(reference, "SecurityToken", securityToken);
		upsertReference(reference, "ServiceAccountEmail", serviceAccountEmail);
		upsertReference(reference, "ServiceAccountKeyContent", serviceAccountKeyContent);
		upsertReference(reference, "ServiceAccountPrivateKey", serviceAccountPrivateKey);
		
		if (isDifferent(0, stmtCallLimit)) {
			upsertReference(reference, "StmtCallLimit", Integer.toString(stmtCallLimit));
		}
		
		if (isDifferent("ErrorAlways", stmtCallLimitBehavior)) {
			upsertReference(reference, "StmtCallLimitBehavior", stmtCallLimitBehavior);
		}
		
		if (isDifferent(3, storageApiMinPageCount)) {
			upsertReference(reference, "StorageAPIMinPageCount", Integer.toString(storageApiMinPageCount));
		}
		
		if (isDifferent(10000, storageApiThreshold)) {
			upsertReference(reference, "StorageAPIThreshold", Integer.toString(storageApiThreshold));
		}
		
		if (isDifferent("NoTransactions", transactionMode)) {
			upsertReference(reference, "TransactionMode", transactionMode);
		}
		
		if (isDifferent(true, useQueryCache)) {
			upsertReference(reference, "UseQueryCache", Boolean.toString(useQueryCache));
		}
		
		if (isDifferent(false, useStorageApi)) {
			upsertReference(reference, "UseStorageAPI", Boolean.toString(useStorageApi));
		}
		
		if (isDifferent(1000000, wsFetchSize)) {
			upsertReference(reference, "WSFetchSize", Integer.toString(wsFetchSize));
		}
		
		if (isDifferent(1, wsPoolSize)) {
			upsertReference(reference, "WSPoolSize", Integer.toString(wsPoolSize));
		}
		
		if (isDifferent(0, wsRetryCount)) {
			upsertReference(reference, "WSRetryCount", Integer.toString(wsRetryCount));
		}
		
		if (isDifferent(120, wsTimeout)) {
			upsertReference(reference, "WSTimeout", Integer.toString(wsTimeout));
		}
		
		if (isDifferent(65535, binaryLength)) {
			upsertReference(reference, "BinaryLength", Integer.toString(binaryLength));
		}
		
		if (isDifferent(false, enableCatalogSupport)) {
			upsertReference(reference, "EnableCatalogSupport", Boolean.toString(enableCatalogSupport));
		}
		
		upsertReference(reference, "KeywordConflictSuffix", keywordConflictSuffix);
		upsertReference(reference, "SchemaSet", schemaset);
		
		// The defaultSqlSyntax field is stored under the key "Syntax".
		if (isDifferent("Standard", defaultSqlSyntax)) {
			upsertReference(reference, "Syntax", defaultSqlSyntax);
		}
		
		if (isDifferent(65535, varcharLength)) {
			upsertReference(reference, "VarcharLength", Integer.toString(varcharLength));
		}

		// This check uses its own literal rather than isDifferent, and the key is written in lower
		// camel case, "authenticationMethod", unlike the other keys.
		if (!"AuthenticationMethod".equals(authenticationMethod)) {
			upsertReference(reference, "authenticationMethod", authenticationMethod);
		}
	}
	
	/**
	 * Null is treated as different so the comparison below never unboxes a null Boolean. Only a
	 * non-null value equal to the default returns false.
	 */
	private static boolean isDifferent(boolean DEFAULT, Boolean value) {
		return (value == null) || (DEFAULT != value);
	}
	
	/**
	 * Null counts as different before the int comparison, because comparing a null Integer with !=
	 * would unbox it and throw a NullPointerException.
	 */
	private static boolean isDifferent(int DEFAULT, Integer value) {
		return (value == null) || (DEFAULT != value);
	}
	
	/**
	 * Long overload. Calls such as isDifferent(0, jobTimeout) land here because the int literal
	 * widens to long, and a Long cannot be passed to the int overload. For example, jobTimeout =
	 * 30L differs from 0 and is written. A null is reported as different without being unboxed.
	 */
	private static boolean isDifferent(long DEFAULT, Long value) {
		return (value == null) || (DEFAULT != value);
	}
	
	/**
	 * The default is the receiver of equals, so a null value never reaches a method call.
	 * Comparison is case-sensitive: "raw" differs from the default "Raw" and would be written.
	 */
	private static boolean isDifferent(String DEFAULT, String value) {
		return (value == null) || (!DEFAULT.equals(value));
	}

	/**
	 * Returns a String containing all the property name and value pairs.
	 *
	 * @return String containing property name, value pairs.
	 * 
	 * @throws SQLException
	 *             If an error occurs.
	 */
	@Override
	protected String implGetPropertyNameValuePairs() throws SQLException {
		// Unlike implAddProperties, this lists every property, including ones still at their
		// default. The key names must stay identical to those used in implAddProperties so both
		// views name properties the same way.
		StringBuilder result = new StringBuilder(super.implGetPropertyNameValuePairs());
		append(result, "AccessToken", accessToken);
		append(result, "AllowLargeResults", allowLargeResults);
		append(result, "ClientID", clientId);
		append(result, "ClientSecret", clientSecret);
		append(result, "ConfigOptions", configOptions);
		append(result, "CreateMap", createMap);
		append(result, "Dataset", dataset);
		append(result, "DebugRecord", debugRecord);
		append(result, "FetchSize", fetchSize);
		append(result, "JobTimeout", jobTimeout);
		append(result, "JSONFormat", jsonFormat);
		append(result, "KMSKeyName", kmsKeyName);
		append(result, "LegacyDataset", legacyDatasetId);
		append(result, "LegacyTable", legacyTableId);
		append(result, "Location", location);
		append(result, "MaximumBillingTier", maximumBillingTier);
		append(result, "MaximumBytesBilled", maximumBytesBilled);
		append(result, "Project", project);
		append(result, "ReadAhead", readAheadThreads);
		append(result, "ReadOnly", readOnly);
		append(result, "RefreshDirtyCache", refreshDirtyCache);
		append(result, "RefreshSchema", refreshSchema);
		append(result, "RefreshToken", refreshToken);
		append(result, "SchemaMap", schemaMap);
		append(result, "Scope", oauthScope);
		append(result, "SecurityToken", securityToken);
		append(result, "ServiceAccountEmail", serviceAccountEmail);
		append(result, "ServiceAccountKeyContent", serviceAccountKeyContent);
		append(result, "ServiceAccountPrivateKey", serviceAccountPrivateKey);
		append(result, "StmtCallLimit", stmtCallLimit);
		append(result, "StmtCallLimitBehavior", stmtCallLimitBehavior);
		append(result, "StorageAPIMinPageCount", storageApiMinPageCount);
		append(result, "StorageAPIThreshold", storageApiThreshold);
		append(result, "TransactionMode", transactionMode);
		append(result, "UseQueryCache", useQueryCache);
		append(result, "UseStorageAPI", useStorageApi);
		append(result, "WSFetchSize", wsFetchSize);
		append(result, "WSPoolSize", wsPoolSize);
		append(result, "WSRetryCount", wsRetryCount);
		append(result, "WSTimeout", wsTimeout);
		append(result, "BinaryLength", binaryLength);
		append(result, "EnableCatalogSupport", enableCatalogSupport);
		append(result, "KeywordConflictSuffix", keywordConflictSuffix);
		append(result, "SchemaSet", schemaset);
		append(result, "Syntax", defaultSqlSyntax);
		append(result, "VarcharLength", varcharLength);
		// Same lower camel case key as in implAddProperties.
		append(result, "authenticationMethod", authenticationMethod);
		return result.toString();
	}

	/**
	 * Sets the value of the AccessToken property.
	 *
	 * @param accessToken
	 *            the value to set.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Gets the value of the AccessToken property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getAccessToken() {
		return this.accessToken;
	}

	/**
	 * Sets the value of the AllowLargeResults property.
	 *
	 * @param allowLargeResults
	 *            the value to set.
	 */
	public void setAllowLargeResults(Boolean allowLargeResults) {
		// A null here is reported as non-default by isDifferent when the Reference is built.
		this.allowLargeResults = allowLargeResults;
	}
	
	/**
	 * Gets the value of the AllowLargeResults property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getAllowLargeResults() {
		return this.allowLargeResults;
	}
	
	/**
	 * Sets the value of the ClientID property.
	 *
	 * @param clientId
	 *            the value to set.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	/**
	 * Gets the value of the ClientID property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getClientId() {
		return this.clientId;
	}

	
	/**
	 * Sets the value of the ClientSecret property.
	 *
	 * @param clientSecret
	 *            the value to set.
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	/**
	 * Gets the value of the ClientSecret property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getClientSecret() {
		return this.clientSecret;
	}

	/**
	 * Sets the value of the ConfigOptions property.
	 *
	 * @param configOptions
	 *            the value to set.
	 * 
	 * @deprecated
	 * */
	@Deprecated
	public void setConfigOptions(String configOptions) {
		this.configOptions = configOptions;
	}
	
	/**
	 * Gets the value of the ConfigOptions property.
	 *
	 * @return the value of the property as a String.
	 * 
	 * @deprecated
	 * */
	@Deprecated
	public String getConfigOptions() {
		return this.configOptions;
	}
	
	/**
	 * Sets the value of the CreateMap property.
	 *
	 * @param createMap
	 *            the value to set.
	 */
	public void setCreateMap(String createMap) {
		this.createMap = createMap;
	}
	
	/**
	 * Gets the value of the CreateMap property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getCreateMap() {
		return this.createMap;
	}

	/**
	 * Sets the value of the Dataset property.
	 *
	 * @param dataset
	 *            the value to set.
	 */
	public void setDataset(String dataset) {
		// Setting "" makes the dataset count as default, so it is left out of the Reference.
		this.dataset = dataset;
	}
	
	/**
	 * Gets the value of the Dataset property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getDataset() {
		return this.dataset;
	}

	/**
	 * Sets the value of the DebugRecord property.
	 *
	 * @param debugRecord
	 *            the value to set.
	 */
	public void setDebugRecord(String debugRecord) {
		this.debugRecord = debugRecord;
	}
	
	/**
	 * Gets the value of the DebugRecord property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getDebugRecord() {
		return this.debugRecord;
	}

	/**
	 * Sets the value of the FetchSize property.
	 *
	 * @param fetchSize
	 *            the value to set.
	 */
	public void setFetchSize(Integer fetchSize) {
		this.fetchSize = fetchSize;
	}
	
	/**
	 * Gets the value of the FetchSize property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getFetchSize() {
		return this.fetchSize;
	}

	/**
	 * Sets the value of the JobTimeout property.
	 *
	 * @param jobTimeout
	 *            the value to set.
	 */
	public void setJobTimeout(Long jobTimeout) {
		this.jobTimeout = jobTimeout;
	}
	
	/**
	 * Gets the value of the JobTimeout property.
	 *
	 * @return the value of the property as a Long.
	 */
	public Long getJobTimeout() {
		return this.jobTimeout;
	}

	/**
	 * Sets the value of the JsonFormat property.
	 *
	 * @param jsonFormat
	 *            the value to set.
	 */
	public void setJsonFormat(String jsonFormat) {
		this.jsonFormat = jsonFormat;
	}
	
	/**
	 * Gets the value of the JsonFormat property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getJsonFormat() {
		return this.jsonFormat;
	}
	
	/**
	 * Sets the value of the KMSKeyName property.
	 *
	 * @param kmsKeyName
	 *            the value to set.
	 */
	public void setKmsKeyName(String kmsKeyName) {
		this.kmsKeyName = kmsKeyName;
	}
	
	/**
	 * Gets the value of the KMSKeyName property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getKmsKeyName() {
		return this.kmsKeyName;
	}
	
	/**
	 * Sets the value of the LegacyDataset property.
	 *
	 * @param legacyDatasetId
	 *            the value to set.
	 */
	public void setLegacyDatasetId(String legacyDatasetId) {
		this.legacyDatasetId = legacyDatasetId;
	}
	
	/**
	 * Gets the value of the LegacyDataset property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getLegacyDatasetId() {
		return this.legacyDatasetId;
	}
	
	/**
	 * Sets the value of the LegacyTable property.
	 *
	 * @param legacyTableId
	 *            the value to set.
	 */
	public void setLegacyTableId(String legacyTableId) {
		this.legacyTableId = legacyTableId;
	}
	
	/**
	 * Gets the value of the LegacyTable property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getLegacyTableId() {
		return this.legacyTableId;
	}

	/**
	 * Sets the value of the Location property.
	 *
	 * @param location
	 *            the value to set.
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * Gets the value of the Location property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * Sets the value of the MaximumBillingTier property.
	 *
	 * @param maximumBillingTier
	 *            the value to set.
	 */
	public void setMaximumBillingTier(Integer maximumBillingTier) {
		this.maximumBillingTier = maximumBillingTier;
	}
	
	/**
	 * Gets the value of the MaximumBillingTier property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getMaximumBillingTier() {
		return this.maximumBillingTier;
	}
	
	/**
	 * Sets the value of the MaximumBytesBilled property.
	 *
	 * @param maximumBytesBilled
	 *            the value to set.
	 */
	public void setMaximumBytesBilled(Long maximumBytesBilled) {
		this.maximumBytesBilled = maximumBytesBilled;
	}
	
	/**
	 * Gets the value of the MaximumBytesBilled property.
	 *
	 * @return the value of the property as a Long.
	 */
	public Long getMaximumBytesBilled() {
		return this.maximumBytesBilled;
	}
	
	/**
	 * Sets the value of the Project property.
	 *
	 * @param project
	 *            the value to set.
	 */
	public void setProject(String project) {
		this.project = project;
	}
	
	/**
	 * Gets the value of the Project property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getProject() {
		return this.project;
	}
	
	/**
	 * Sets the value of the ReadAheadThreads property.
	 *
	 * @param readAheadThreads
	 *            the value to set.
	 */
	public void setReadAheadThreads(Integer readAheadThreads) {
		this.readAheadThreads = readAheadThreads;
	}
	
	/**
	 * Gets the value of the ReadAheadThreads property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getReadAheadThreads() {
		return this.readAheadThreads;
	}

	/**
	 * Sets the value of the ReadOnly property.
	 *
	 * @param readOnly
	 *            the value to set.
	 */
	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	/**
	 * Gets the value of the ReadOnly property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getReadOnly() {
		return this.readOnly;
	}

	/**
	 * Sets the value of the RefreshDirtyCache property.
	 *
	 * @param refreshDirtyCache
	 *            the value to set.
	 */
	public void setRefreshDirtyCache(Boolean refreshDirtyCache) {
		this.refreshDirtyCache = refreshDirtyCache;
	}
	
	/**
	 * Gets the value of the RefreshDirtyCache property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getRefreshDirtyCache() {
		return this.refreshDirtyCache;
	}

	/**
	 * Sets the value of the RefreshSchema property.
	 *
	 * @param refreshSchema
	 *            the value to set.
	 */
	public void setRefreshSchema(Boolean refreshSchema) {
		this.refreshSchema = refreshSchema;
	}
	
	/**
	 * Gets the value of the RefreshSchema property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getRefreshSchema() {
		return this.refreshSchema;
	}
	
	/**
	 * Sets the value of the RefreshToken property.
	 *
	 * @param refreshToken
	 *            the value to set.
	 */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	
	/**
	 * Gets the value of the RefreshToken property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getRefreshToken() {
		return this.refreshToken;
	}
	
	/**
	 * Sets the value of the SchemaMap property.
	 *
	 * @param schemaMap
	 *            the value to set.
	 */
	public void setSchemaMap(String schemaMap) {
		this.schemaMap = schemaMap;
	}
	
	/**
	 * Gets the value of the SchemaMap property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getSchemaMap() {
		return this.schemaMap;
	}
	
	/**
	 * Sets the value of the Scope property.
	 *
	 * @param oauthScope
	 *            the value to set.
	 */
	public void setScope(String oauthScope) {
		// setScope and the deprecated setOauthScope write the same field, so whichever is called
		// last wins.
		this.oauthScope = oauthScope;
	}
	
	/**
	 * Gets the value of the Scope property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getScope() {
		return this.oauthScope;
	}
	
	/**
	 * Sets the value of the OauthScope property.
	 *
	 * @param oauthScope
	 *            the value to set.
	 * @deprecated Use setScope().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public void setOauthScope(String oauthScope) {
		// Deprecated alias writing the same field as setScope. Both are published under the single
		// key "Scope".
		this.oauthScope = oauthScope;
	}
	
	/**
	 * Gets the value of the OauthScope property.
	 *
	 * @return the value of the property as a String.
	 * @deprecated Use getScope().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public String getOauthScope() {
		// Returns the same field as getScope.
		return this.oauthScope;
	}
	
	/**
	 * Sets the value of the SecurityToken property.
	 *
	 * @param securityToken
	 *            the value to set.
	 */
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
	
	/**
	 * Gets the value of the SecurityToken property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getSecurityToken() {
		return this.securityToken;
	}
	
	/**
	 * Sets the value of the ServiceAccountEmail property.
	 *
	 * @param serviceAccountEmail
	 *            the value to set.
	 */
	public void setServiceAccountEmail(String serviceAccountEmail) {
		this.serviceAccountEmail = serviceAccountEmail;
	}
	
	/**
	 * Gets the value of the ServiceAccountEmail property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getServiceAccountEmail() {
		return this.serviceAccountEmail;
	}
	
	/**
	 * Sets the value of the ServiceAccountKeyContent property.
	 *
	 * @param serviceAccountKeyContent
	 *            the value to set.
	 */
	public void setServiceAccountKeyContent(String serviceAccountKeyContent) {
		this.serviceAccountKeyContent = serviceAccountKeyContent;
	}
	
	/**
	 * Gets the value of the ServiceAccountKeyContent property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getServiceAccountKeyContent() {
		return this.serviceAccountKeyContent;
	}
	
	/**
	 * Sets the value of the ServiceAccountPrivateKey property.
	 *
	 * @param serviceAccountPrivateKey
	 *            the value to set.
	 */
	public void setServiceAccountPrivateKey(String serviceAccountPrivateKey) {
		this.serviceAccountPrivateKey = serviceAccountPrivateKey;
	}
	
	/**
	 * Gets the value of the ServiceAccountPrivateKey property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getServiceAccountPrivateKey() {
		return this.serviceAccountPrivateKey;
	}

	/**
	 * Sets the value of the StmtCallLimit property.
	 *
	 * @param stmtCallLimit
	 *            the value to set.
	 */
	public void setStmtCallLimit(Integer stmtCallLimit) {
		this.stmtCallLimit = stmtCallLimit;
	}
	
	/**
	 * Gets the value of the StmtCallLimit property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getStmtCallLimit() {
		return this.stmtCallLimit;
	}
	
	/**
	 * Sets the value of the StmtCallLimitBehavior property.
	 *
	 * @param stmtCallLimitBehavior
	 *            the value to set.
	 */
	public void setStmtCallLimitBehavior(String stmtCallLimitBehavior) {
		this.stmtCallLimitBehavior = stmtCallLimitBehavior;
	}
	
	/**
	 * Gets the value of the StmtCallLimitBehavior property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getStmtCallLimitBehavior() {
		return this.stmtCallLimitBehavior;
	}
	
	/**
	 * Sets the value of the StorageApiMinPageCount property.
	 *
	 * @param storageApiMinPageCount
	 *            the value to set.
	 */
	public void setStorageApiMinPageCount(Integer storageApiMinPageCount) {
		this.storageApiMinPageCount = storageApiMinPageCount;
	}
	
	/**
	 * Gets the value of the StorageApiMinPageCount property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getStorageApiMinPageCount() {
		return this.storageApiMinPageCount;
	}
	

	/**
	 * Sets the value of the StorageApiThreshold property.
	 *
	 * @param storageApiThreshold
	 *            the value to set.
	 */
	public void setStorageApiThreshold(Integer storageApiThreshold) {
		this.storageApiThreshold = storageApiThreshold;
	}
	
	/**
	 * Gets the value of the StorageApiThreshold property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getStorageApiThreshold() {
		return this.storageApiThreshold;
	}
	
	/**
	 * Sets the value of the TransactionMode property.
	 *
	 * @param transactionMode
	 *            the value to set.
	 */
	public void setTransactionMode(String transactionMode) {
		this.transactionMode = transactionMode;
	}
	
	/**
	 * Gets the value of the TransactionMode property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getTransactionMode() {
		return this.transactionMode;
	}
	
	/**
	 * Sets the value of the UseQueryCache property.
	 *
	 * @param useQueryCache
	 *            the value to set.
	 */
	public void setUseQueryCache(Boolean useQueryCache) {
		this.useQueryCache = useQueryCache;
	}
	
	/**
	 * Gets the value of the UseQueryCache property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getUseQueryCache() {
		return this.useQueryCache;
	}

	/**
	 * Sets the value of the UseStorageApi property.
	 *
	 * @param useStorageApi
	 *            the value to set.
	 */
	public void setUseStorageApi(Boolean useStorageApi) {
		this.useStorageApi = useStorageApi;
	}
	
	/**
	 * Gets the value of the UseStorageApi property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getUseStorageApi() {
		return this.useStorageApi;
	}

	/**
	 * Sets the value of the WSFetchSize property.
	 *
	 * @param wsFetchSize
	 *            the value to set.
	 */
	public void setWSFetchSize(Integer wsFetchSize) {
		// setWSFetchSize and the deprecated setWsFetchSize share this field; the last call wins.
		this.wsFetchSize = wsFetchSize;
	}
	
	/**
	 * Gets the value of the WSFetchSize property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getWSFetchSize() {
		return this.wsFetchSize;
	}
	
	/**
	 * Sets the value of the WSFetchSize property.
	 *
	 * @param wsFetchSize
	 *            the value to set.
	 * @deprecated Use setWSFetchSize().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public void setWsFetchSize(Integer wsFetchSize) {
		// Deprecated alias for setWSFetchSize, writing the same field.
		this.wsFetchSize = wsFetchSize;
	}
	
	/**
	 * Gets the value of the WSFetchSize property.
	 *
	 * @return the value of the property as a Integer.
	 * @deprecated Use getWSFetchSize().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public Integer getWsFetchSize() {
		return this.wsFetchSize;
	}
	
	/**
	 * Sets the value of the WSPoolSize property.
	 *
	 * @param wsPoolSize
	 *            the value to set.
	 */
	public void setWSPoolSize(Integer wsPoolSize) {
		// setWSPoolSize and the deprecated setWsPoolSize share this field; the last call wins.
		this.wsPoolSize = wsPoolSize;
	}
	
	/**
	 * Gets the value of the WSPoolSize property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getWSPoolSize() {
		return this.wsPoolSize;
	}
	
	/**
	 * Sets the value of the WSPoolSize property.
	 *
	 * @param wsPoolSize
	 *            the value to set.
	 * @deprecated Use setWSPoolSize().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public void setWsPoolSize(Integer wsPoolSize) {
		// Deprecated alias for setWSPoolSize, writing the same field.
		this.wsPoolSize = wsPoolSize;
	}
	
	/**
	 * Gets the value of the WSPoolSize property.
	 *
	 * @return the value of the property as a Integer.
	 * @deprecated Use getWSPoolSize().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public Integer getWsPoolSize() {
		return this.wsPoolSize;
	}
	
	/**
	 * Sets the value of the WSRetryCount property.
	 *
	 * @param wsRetryCount
	 *            the value to set.
	 */
	public void setWSRetryCount(Integer wsRetryCount) {
		// setWSRetryCount and the deprecated setWsRetryCount share this field; the last call wins.
		this.wsRetryCount = wsRetryCount;
	}
	
	/**
	 * Gets the value of the WSRetryCount property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getWSRetryCount() {
		return this.wsRetryCount;
	}
	
	/**
	 * Sets the value of the WSRetryCount property.
	 *
	 * @param wsRetryCount
	 *            the value to set.
	 * @deprecated Use setWSRetryCount().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public void setWsRetryCount(Integer wsRetryCount) {
		// Deprecated alias for setWSRetryCount, writing the same field.
		this.wsRetryCount = wsRetryCount;
	}
	
	/**
	 * Gets the value of the WSRetryCount property.
	 *
	 * @return the value of the property as a Integer.
	 * @deprecated Use getWSRetryCount().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public Integer getWsRetryCount() {
		return this.wsRetryCount;
	}
	
	/**
	 * Sets the value of the WSTimeout property.
	 *
	 * @param wsTimeout
	 *            the value to set.
	 */
	public void setWSTimeout(Integer wsTimeout) {
		// setWSTimeout and the deprecated setWsTimeout share this field; the last call wins.
		this.wsTimeout = wsTimeout;
	}
	
	/**
	 * Gets the value of the WSTimeout property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getWSTimeout() {
		return this.wsTimeout;
	}
	
	/**
	 * Sets the value of the WSTimeout property.
	 *
	 * @param wsTimeout
	 *            the value to set.
	 * @deprecated Use setWSTimeout().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public void setWsTimeout(Integer wsTimeout) {
		// Deprecated alias for setWSTimeout, writing the same field.
		this.wsTimeout = wsTimeout;
	}
	
	/**
	 * Gets the value of the WSTimeout property.
	 *
	 * @return the value of the property as a Integer.
	 * @deprecated Use getWSTimeout().
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	public Integer getWsTimeout() {
		return this.wsTimeout;
	}
	
	/**
	 * Sets the value of the BinaryLength property.
	 *
	 * @param binaryLength
	 *            the value to set.
	 */
	public void setBinaryLength(Integer binaryLength) {
		this.binaryLength = binaryLength;
	}
	
	/**
	 * Gets the value of the BinaryLength property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getBinaryLength() {
		return this.binaryLength;
	}
	
	/**
	 * Sets the value of the EnableCatalogSupport property.
	 *
	 * @param enableCatalogSupport
	 *            the value to set.
	 */
	public void setEnableCatalogSupport(Boolean enableCatalogSupport) {
		this.enableCatalogSupport = enableCatalogSupport;
	}
	
	/**
	 * Gets the value of the EnableCatalogSupport property.
	 *
	 * @return the value of the property as a Boolean.
	 */
	public Boolean getEnableCatalogSupport() {
		return this.enableCatalogSupport;
	}
	
	/**
	 * Sets the value of the KeywordConflictSuffix property.
	 *
	 * @param keywordConflictSuffix
	 *            the value to set.
	 */
	public void setKeywordConflictSuffix(String keywordConflictSuffix) {
		this.keywordConflictSuffix = keywordConflictSuffix;
	}
	
	/**
	 * Gets the value of the KeywordConflictSuffix property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getKeywordConflictSuffix() {
		return this.keywordConflictSuffix;
	}

	/**
	 * Sets the value of the Schemaset property.
	 *
	 * @param schemaset the value to set.
	 */
	public void setSchemaset(String schemaset) {
		// Stored under the key "SchemaSet", with a capital S in Set.
		this.schemaset = schemaset;
	}
	
	/**
	 * Gets the value of the Schemaset property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getSchemaset() {
		return this.schemaset;
	}
	
	/**
	 * Sets the value of the DefaultSqlSyntax property.
	 *
	 * @param defaultSqlSyntax the value to set.
	 */
	public void setDefaultSqlSyntax(String defaultSqlSyntax) {
		// Stored under the key "Syntax". "Standard" is the default that implAddProperties leaves
		// out.
		this.defaultSqlSyntax = defaultSqlSyntax;
	}
	
	/**
	 * Gets the value of the DefaultSqlSyntax property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getDefaultSqlSyntax() {
		return this.defaultSqlSyntax;
	}
	
	/**
	 * Sets the value of the VarcharLength property.
	 *
	 * @param varcharLength
	 *            the value to set.
	 */
	public void setVarcharLength(Integer varcharLength) {
		this.varcharLength = varcharLength;
	}
	
	/**
	 * Gets the value of the VarcharLength property.
	 *
	 * @return the value of the property as a Integer.
	 */
	public Integer getVarcharLength() {
		return this.varcharLength;
	}
	
	/**
	 * Sets the value of the AuthenticationMethod property.
	 *
	 * @param authenticationMethod
	 *            the value to set.
	 */
	public void setAuthenticationMethod(String authenticationMethod) {
		// implAddProperties compares this value with the literal "AuthenticationMethod", not with
		// the field default "OAuth2". So the default "OAuth2" is written to the Reference.
		this.authenticationMethod = authenticationMethod;
	}
	
	/**
	 * Gets the value of the AuthenticationMethod property.
	 *
	 * @return the value of the property as a String.
	 */
	public String getAuthenticationMethod() {
		return this.authenticationMethod;
	}
}
