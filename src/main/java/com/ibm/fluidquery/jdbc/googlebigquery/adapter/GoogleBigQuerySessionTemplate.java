package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthMethod;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.OAuth2Auth;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.GoogleBigQueryProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyHook;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertyRegistry;

/**
 * The connection properties of the BigQuery adapter, with their defaults, and its two ways to
 * sign in: OAuth2 (an access token, or a refresh token with the client ID and secret) and a
 * service account (a JSON Web Token signed with the account's private key).
 */
public class GoogleBigQuerySessionTemplate extends GoogleBigQueryProperties
{
	/** Token endpoint of the OAuth2 refresh token flow. */
	public static final String OAUTH2_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

	/** Token endpoint of the service account (JWT bearer) flow. */
	public static final String SERVICE_ACCOUNT_TOKEN_URL = "https://www.googleapis.com/oauth2/v4/token";

	/** Scope of the tokens the driver asks for. */
	public static final String[] SCOPES = { "https://www.googleapis.com/auth/bigquery" };

	private static final String[] AUTH_METHODS = { "OAuth2", "ServiceAccount" };

	/** How nested (ARRAY, RECORD) values read: in the order of GoogleBigQueryJob's converters 0-3. */
	private static final String[] JSON_FORMATS = { "Raw", "Pretty", "SafeKeyValue", "UnsafeKeyValue" };

	private static final int FLAGS = 75;

	/**
	 * The secrets are not primary options (bit 1): the schema map keeps no secret, so a new token
	 * or password must not make a later connect's options differ from the map's.
	 */
	private static final int SECRET_FLAGS = 74;

	public static final GoogleBigQuerySessionTemplate INSTANCE = new GoogleBigQuerySessionTemplate();

	private final AuthMethod[] authMethods = {
			new OAuth2Auth(AUTH_METHODS[0], null, null, false, false, null, OAUTH2_TOKEN_URL, null, null,
					null, null, SCOPES, null, new String[] { "ClientID", "ClientSecret", "RefreshToken", "AccessToken" }),
			new GoogleBigQueryServiceAccount(AUTH_METHODS[1], null, null, false, false, null,
					SERVICE_ACCOUNT_TOKEN_URL, null, null, null, null, SCOPES, null,
					new String[] { "ServiceAccountEmail", "ServiceAccountPrivateKey", "ServiceAccountKeyContent" }) };

	private GoogleBigQuerySessionTemplate()
	{
		super("com.ibm.fluidquery.jdbc.googlebigquery.GoogleBigQueryLocal");
		PropertyRegistry p = getProperties();
		PropertyHook none = null;
		// Where the service is and how it is reached
		p.addEnum("encryptionMethod", null, FLAGS, ENCRYPTION_SSL, ENCRYPTION_METHODS, none);
		p.addString("servername", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addInteger("portnumber", null, FLAGS, null, 0, 65535, none);
		p.addString("ServerPath", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("proxyHost", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addInteger("proxyPort", null, FLAGS, null, 0, 65535, none);
		p.addString("proxyUser", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addSecret("proxyPassword", null, SECRET_FLAGS, none);
		p.addInteger("WSRetryCount", null, FLAGS, 5, 0, Integer.MAX_VALUE, none);
		p.addInteger("WSTimeout", null, FLAGS, 120, 0, Integer.MAX_VALUE, none);
		p.addInteger("WSFetchSize", null, FLAGS, 10000, 0, Integer.MAX_VALUE, none);
		p.addEnum("WSCompressData", null, FLAGS, "Compress", WS_COMPRESS_DATA_MODES, none);
		p.addInteger("ReadAhead", null, FLAGS, 0, 0, Integer.MAX_VALUE, none);
		p.addEnum("ReadAheadOptimization", null, FLAGS, "Speculative", READ_AHEAD_OPTIMIZATIONS, none);
		p.addLong("HTTPCacheSize", null, FLAGS, 0L, 0L, Long.MAX_VALUE, none);
		p.addString("DebugRecord", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("DebugPlayback", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("RecordRESTEntities", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addInteger("DebugPageLatency", null, FLAGS, 0, 0, Integer.MAX_VALUE, none);
		// Sign-in
		p.addEnum(AUTHENTICATION_METHOD2, null, FLAGS, AUTH_METHODS[0], AUTH_METHODS, none);
		p.addSecret("AccessToken", null, SECRET_FLAGS, none);
		p.addSecret("RefreshToken", null, SECRET_FLAGS, ClearAccessToken.INSTANCE);
		p.addSecret("ClientID", null, SECRET_FLAGS, none);
		p.addSecret("ClientSecret", null, SECRET_FLAGS, none);
		p.addString("Scope", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("ServiceAccountEmail", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("ServiceAccountPrivateKey", null, FLAGS, null, 0, Integer.MAX_VALUE,
				GoogleBigQueryServiceAccPvtKeyValidator.INSTANCE);
		p.addString("ServiceAccountKeyContent", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addSecret("SecurityToken", null, SECRET_FLAGS, none);
		// What the queries run on and how
		p.addString("Project", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("Dataset", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("Location", null, FLAGS, "US", 0, Integer.MAX_VALUE, none);
		p.addString("LegacyTable", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("LegacyDataset", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addString("KMSKeyName", null, FLAGS, null, 0, Integer.MAX_VALUE, none);
		p.addLong("MaximumBytesBilled", null, FLAGS, 0L, 0L, Long.MAX_VALUE, none);
		p.addInteger("MaximumBillingTier", null, FLAGS, 0, 0, Integer.MAX_VALUE, none);
		p.addLong("JobTimeout", null, FLAGS, 0L, 0L, Long.MAX_VALUE, none);
		p.addBoolean("UseQueryCache", null, FLAGS, Boolean.TRUE, none);
		p.addEnum("JSONFormat", null, FLAGS, JSON_FORMATS[0], JSON_FORMATS, none);
		p.addInteger("SchemaView", null, FLAGS, 0, 0, 1, none);
		p.addBoolean("BackupOnRefreshMap", null, FLAGS, Boolean.FALSE, none);
		// Reading large results through the Storage Read API
		p.addBoolean("UseStorageAPI", null, FLAGS, Boolean.TRUE, none);
		p.addInteger("StorageAPIThreshold", null, FLAGS, 100, 0, Integer.MAX_VALUE, none);
		p.addInteger("StorageAPIMinPageCount", null, FLAGS, 3, 0, Integer.MAX_VALUE, none);
		p.addInteger("StorageAPIBufferSize", null, FLAGS, 3, 1, Integer.MAX_VALUE, none);
	}

	@Override
	public AuthMethod[] getAuthMethods()
	{
		return authMethods;
	}
}
