/*
 * Holds the property key names the driver reads from connection settings, together with the
 * allowed values of the enumerated settings. Each enumerated setting follows one pattern: a key
 * constant, one constant per value, an array listing the values in a fixed order, and index
 * constants giving each value's position in that array. Because interface fields are implicitly
 * public static final, any implementing class can use these names unqualified. Key strings are
 * mostly mixed case, but several start with a lowercase letter, so code should use the constant
 * rather than retyping the name.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

public interface PropertyProvider {
  /**
   * Unlike the mixed-case key names that follow, this value starts with an underscore and is all
   * lowercase.
   */
  public static final String USER_HASH = "_userhash";
  public static final String ACCESS_TOKEN = "AccessToken";
  public static final String ACCOUNTING_INFO = "AccountingInfo";
  public static final String ALLOW_PORT_CHANGE = "AllowPortChange";
  /**
   * This key is all lowercase ("alternateservers"). The same holds for several others further
   * down, such as authenticationMethod, encryptionMethod, hostNameInCertificate, loginConfigName,
   * loginTimeout, portnumber, servername and servicePrincipalName. The exact spelling lives only
   * in these strings, so a hand-typed name with different case will not match the constant.
   */
  public static final String ALTERNATE_SERVERS2 = "alternateservers";
  public static final String APPLICATION_NAME = "ApplicationName";
  public static final String APPLICATION_USING_THREADS = "ApplicationUsingThreads";
  public static final String AUTHENTICATION_METHOD2 = "authenticationMethod";
  /**
   * The AUTH_ value names have no array or index constants, unlike the enumerated groups below, so
   * nothing in this interface lists them as a set. Several of their strings also appear under
   * other prefixes: "Basic" equals CLIENT_CREDENTIALS_MODE_BASIC, "SSL" equals ENCRYPTION_SSL,
   * "None" equals WS_COMPRESS_DATA_NONE, and "Auto" equals SQL_ENGINE_MODE_AUTO.
   */
  public static final String AUTH_ACTIVE_DIRECTORY_PASSWORD = "ActiveDirectoryPassword";
  public static final String AUTH_AUTO = "Auto";
  public static final String AUTH_BASIC = "Basic";
  public static final String AUTH_BEARER_TOKEN = "BearerToken";
  public static final String AUTH_BROWSER_SSO = "BrowserBasedSSO";
  public static final String AUTH_CLEAR_TEXT = "ClearText";
  public static final String AUTH_CLIENT = "ClientAuthentication";
  public static final String AUTH_CUSTOM = "Custom";
  public static final String AUTH_DIGEST = "Digest";
  public static final String AUTH_ENCRYPTED_PASSWORD_AES = "EncryptedPasswordAES";
  public static final String AUTH_ENCRYPTED_UID_PASSWORD_AES = "EncryptedUIDPasswordAES";
  public static final String AUTH_ENCRYPTED_USER_ID_PASSWORD = "EncryptedUserIDPassword";
  public static final String AUTH_ENCRYPT_PASSWORD = "EncryptPassword";
  public static final String AUTH_HTTP_HEADER = "HTTPHeader";
  public static final String AUTH_KERBEROS = "Kerberos";
  /**
   * Near-identical names here are distinct strings. "KerberosNTLM", "NTLM", "NTLMJava",
   * "NTLM2Java", "UnixNTLM" and "UnixNTLMv2" compare unequal to each other, so each must be
   * matched on its own.
   */
  public static final String AUTH_KERBEROS_NTLM = "KerberosNTLM";
  public static final String AUTH_KRONOS = "Kronos";
  public static final String AUTH_LDAP = "LDAP";
  public static final String AUTH_NONE = "None";
  public static final String AUTH_NTLM = "NTLM";
  public static final String AUTH_NTLM2_JAVA = "NTLM2Java";
  public static final String AUTH_NTLM_JAVA = "NTLMJava";
  public static final String AUTH_OAUTH = "OAuth";
  /**
   * "OAuth2" and "OAuth2.0" are two different strings. A comparison against one of them does not
   * match the other.
   */
  public static final String AUTH_OAUTH2 = "OAuth2";
  public static final String AUTH_OAUTH2_0 = "OAuth2.0";
  public static final String AUTH_OAUTH2_EMBEDDED = "OAuth2Embedded";
  public static final String AUTH_ORACLE_WALLET_CREDENTIALS = "OracleWalletCredentials";
  public static final String AUTH_OSCKA = "OSCKA";
  public static final String AUTH_PLAIN = "Plain";
  public static final String AUTH_SERVICE_ACCOUNT = "ServiceAccount";
  public static final String AUTH_SSL = "SSL";
  public static final String AUTH_SSL_UID_PASSWORD = "SSLUIDPassword";
  public static final String AUTH_TOKEN = "Token";
  public static final String AUTH_TYPE2 = "Type2";
  public static final String AUTH_TYPE4 = "Type4";
  public static final String AUTH_UNIX_NTLM = "UnixNTLM";
  public static final String AUTH_UNIX_NTLM_V2 = "UnixNTLMv2";
  public static final String AUTH_URL_PARAMETER = "URLParameter";
  public static final String AUTH_USER_ID_PASSWORD = "UserIDPassword";
  /**
   * AUTH_HEADER holds "AuthHeader", while AUTH_HTTP_HEADER above holds "HTTPHeader". Sharing the
   * AUTH_ prefix does not make their strings alike.
   */
  public static final String AUTH_HEADER = "AuthHeader";
  public static final String AUTH_PARAM = "AuthParam";
  public static final String AUTH_URI = "AuthURI";
  public static final String BACKUP_ON_REFRESH_MAP = "BackupOnRefreshMap";
  public static final String BATCH_PERFORMANCE_WORKAROUND = "BatchPerformanceWorkaround";
  /**
   * This is the first enumerated group. It has a key, a constant per allowed value, the values
   * array, and the index constants. For example,
   * BINARY_TRUNCATION_METHODS[BINARY_TRUNCATION_AS_NULL_INDEX] is "AsNull". This group has no
   * "Truncate" value, unlike the string truncation group below.
   */
  public static final String BINARY_TRUNCATION_METHOD = "BinaryTruncationMethod";
  public static final String BINARY_TRUNCATION_KEEP = "Keep";
  public static final String BINARY_TRUNCATION_AS_NULL = "AsNull";
  public static final String BINARY_TRUNCATION_ERROR = "Error";
  /**
   * The array repeats the string literals instead of referring to the value constants above.
   * Changing a value constant therefore needs the same edit here, or the constant and the entry at
   * its index will disagree.
   */
  public static final String[] BINARY_TRUNCATION_METHODS = {"Keep", "AsNull", "Error"};
  /**
   * Each index equals the position of its value in the array just above, starting at 0. Inserting
   * a value in the middle shifts every later index, so the array and these numbers must change
   * together.
   */
  public static final int BINARY_TRUNCATION_KEEP_INDEX = 0;
  public static final int BINARY_TRUNCATION_AS_NULL_INDEX = 1;
  public static final int BINARY_TRUNCATION_ERROR_INDEX = 2;
  public static final String BULK_LOAD_BATCH_SIZE = "BulkLoadBatchSize";
  public static final String CATALOG_INCLUDES_SYNONYMS = "CatalogIncludesSynonyms";
  public static final String CATALOG_OPTIONS = "CatalogOptions";
  /**
   * "Basic" in this group is the same string as AUTH_BASIC. A bare value therefore does not tell
   * which key it came from, and it must be read under this key's constants.
   */
  public static final String CLIENT_CREDENTIALS_MODE = "ClientCredentialsMode";
  public static final String CLIENT_CREDENTIALS_MODE_ALL = "All";
  public static final String CLIENT_CREDENTIALS_MODE_BASIC = "Basic";
  public static final String CLIENT_CREDENTIALS_MODE_URL = "URL";
  public static final String[] CLIENT_CREDENTIALS_MODES = {"All", "Basic", "URL"};
  /**
   * Here "All" is at 0, "Basic" at 1 and "URL" at 2, matching the order of
   * CLIENT_CREDENTIALS_MODES.
   */
  public static final int CLIENT_CREDENTIALS_MODE_ALL_INDEX = 0;
  public static final int CLIENT_CREDENTIALS_MODE_BASIC_INDEX = 1;
  public static final int CLIENT_CREDENTIALS_MODE_URL_INDEX = 2;
  public static final String CLIENT_HOST_NAME = "ClientHostName";
  public static final String CLIENT_ID = "ClientID";
  public static final String CLIENT_SECRET = "ClientSecret";
  public static final String CLIENT_TIME_ZONE = "ClientTimeZone";
  public static final String CLIENT_USER = "ClientUser";
  public static final String CONFIG_OPTIONS = "ConfigOptions";
  public static final String CONFIG_OPTIONS_MISMATCH_IS_ERROR = "ConfigOptionsMismatchIsError";
  public static final String CONNECTION_RETRY_COUNT = "ConnectionRetryCount";
  public static final String CONNECTION_RETRY_DELAY = "ConnectionRetryDelay";
  public static final String CONVERT_NULL = "ConvertNull";
  /**
   * This group has five values, so CREATE_MAP_MODES has length 5 and the indexes run from 0 to 4.
   * CREATE_MAP_ON_CHANGE_INDEX is the highest.
   */
  public static final String CREATE_MAP = "CreateMap";
  public static final String CREATE_MAP_NOT_EXIST = "NotExist";
  public static final String CREATE_MAP_FORCE_NEW = "ForceNew";
  public static final String CREATE_MAP_NO = "No";
  public static final String CREATE_MAP_SESSION = "Session";
  public static final String CREATE_MAP_ON_CHANGE = "OnChange";
  /**
   * The order is "NotExist", "ForceNew", "No", "Session", "OnChange". For example,
   * CREATE_MAP_MODES[CREATE_MAP_SESSION_INDEX] is "Session".
   */
  public static final String[] CREATE_MAP_MODES = {"NotExist", "ForceNew", "No", "Session", "OnChange"};
  public static final int CREATE_MAP_NOT_EXIST_INDEX = 0;
  public static final int CREATE_MAP_FORCE_NEW_INDEX = 1;
  public static final int CREATE_MAP_NO_INDEX = 2;
  public static final int CREATE_MAP_SESSION_INDEX = 3;
  public static final int CREATE_MAP_ON_CHANGE_INDEX = 4;
  public static final String CRYPTO_PROTOCOL_VERSION = "CryptoProtocolVersion";
  public static final String D2C_DATASTORE_ID = "D2CDatastoreID";
  public static final String DATABASE_NAME = "DatabaseName";
  public static final String DATA_SOURCE_NAME = "DataSourceName";
  /**
   * These keys keep the dotted "DDTDBG." prefix inside the string itself, so the dot is part of
   * every key name in this group.
   */
  public static final String DDTDBG_JIT_ALERT_ERROR_CODES = "DDTDBG.JITAlertErrorCodes";
  public static final String DDTDBG_JIT_ALERT_EXCEPT_MSGS = "DDTDBG.JITAlertExceptMsgs";
  public static final String DDTDBG_JIT_ALERT_SQL_STATES = "DDTDBG.JITAlertSQLStates";
  public static final String DDTDBG_JIT_BYTES_PER_LINE = "DDTDBG.JITBytesPerLine";
  public static final String DDTDBG_JIT_EBCDIC = "DDTDBG.JITEBCDIC";
  public static final String DDTDBG_JIT_ENABLE = "DDTDBG.JITEnable";
  public static final String DDTDBG_JIT_LOG_LEVEL = "DDTDBG.JITLogLevel";
  public static final String DDTDBG_JIT_MAX_BYTES = "DDTDBG.JITMaxBytes";
  public static final String DDTDBG_JIT_MAX_ELEMENTS = "DDTDBG.JITMaxElements";
  public static final String DDTDBG_JIT_TRACE_FILE = "DDTDBG.JITTraceFile";
  public static final String DDTDBG_PROTOCOL_TRACE_EBCDIC = "DDTDBG.ProtocolTraceEBCDIC";
  public static final String DDTDBG_PROTOCOL_TRACE_ENABLE = "DDTDBG.ProtocolTraceEnable";
  public static final String DDTDBG_PROTOCOL_TRACE_FILE = "DDTDBG.ProtocolTraceFile";
  public static final String DDTDBG_PROTOCOL_TRACE_LOCATION = "DDTDBG.ProtocolTraceLocation";
  public static final String DDTDBG_PROTOCOL_TRACE_MAX_BYTES = "DDTDBG.ProtocolTraceMaxBytes";
  public static final String DDTDBG_PROTOCOL_TRACE_MAX_LINE = "DDTDBG.ProtocolTraceMaxLine";
  public static final String DDTDBG_PROTOCOL_TRACE_PREFIX = "DDTDBG.ProtocolTracePrefix";
  public static final String DDTDBG_PROTOCOL_TRACE_SCOPE = "DDTDBG.ProtocolTraceScope";
  public static final String DDTDBG_PROTOCOL_TRACE_SCOPE_EXIT = "DDTDBG.ProtocolTraceScopeExit";
  public static final String DDTDBG_PROTOCOL_TRACE_SHOW_TIME = "DDTDBG.ProtocolTraceShowTime";
  public static final String DEBUG_PAGE_LATENCY = "DebugPageLatency";
  /**
   * DEBUG_PLAYBACK and DEBUG_RECORD are rewritten by the debug path normalizer during prepare.
   * After that step, each holds either an absolute directory path or an empty string.
   */
  public static final String DEBUG_PLAYBACK = "DebugPlayback";
  public static final String DEBUG_RECORD = "DebugRecord";
  /**
   * "Keep" and "Error" also occur in both truncation groups, and "Truncate" occurs in the string
   * truncation group. Read these values only through this group's constants.
   */
  public static final String DECIMAL_ROUNDING_METHOD = "DecimalRoundingMethod";
  public static final String DECIMAL_ROUNDING_KEEP = "Keep";
  public static final String DECIMAL_ROUNDING_ROUND = "Round";
  public static final String DECIMAL_ROUNDING_TRUNCATE = "Truncate";
  public static final String DECIMAL_ROUNDING_ERROR = "Error";
  /**
   * There are four entries, so DECIMAL_ROUNDING_ERROR_INDEX is 3. In BINARY_TRUNCATION_METHODS,
   * the same "Error" string sits at index 2.
   */
  public static final String[] DECIMAL_ROUNDING_METHODS = {"Keep", "Round", "Truncate", "Error"};
  public static final int DECIMAL_ROUNDING_KEEP_INDEX = 0;
  public static final int DECIMAL_ROUNDING_ROUND_INDEX = 1;
  public static final int DECIMAL_ROUNDING_TRUNCATE_INDEX = 2;
  public static final int DECIMAL_ROUNDING_ERROR_INDEX = 3;
  public static final String DEFAULT_QUERY_OPTIONS = "DefaultQueryOptions";
  public static final String DESCRIPTION = "Description";
  public static final String DOMAIN = "Domain";
  public static final String ENABLE_BULK_LOAD = "EnableBulkLoad";
  public static final String ENABLE_SCHEMA_MIGRATION = "EnableSchemaMigration";
  /**
   * The key is "encryptionMethod", with a lowercase first letter. Its values are "NoEncryption" at
   * 0 and "SSL" at 1, and "SSL" is also the string of AUTH_SSL.
   */
  public static final String ENCRYPTION_METHOD2 = "encryptionMethod";
  public static final String ENCRYPTION_NONE = "NoEncryption";
  public static final String ENCRYPTION_SSL = "SSL";
  public static final String[] ENCRYPTION_METHODS = {"NoEncryption", "SSL"};
  public static final int ENCRYPTION_NONE_INDEX = 0;
  public static final int ENCRYPTION_SSL_INDEX = 1;
  public static final String ENFORCE_DECIMAL_DOUBLE_ROUNDING = "EnforceDecimalDoubleRounding";
  public static final String EXTENDED_OPTIONS = "ExtendedOptions";
  /**
   * There are four granularity values, in the order "NonAtomic", "Atomic",
   * "AtomicWithRepositioning", "DisableIntegrityCheck". The indexes 0 to 3 follow that order.
   */
  public static final String FAILOVER_GRANULARITY = "FailoverGranularity";
  public static final String FAILOVER_GRANULARITY_NON_ATOMIC = "NonAtomic";
  public static final String FAILOVER_GRANULARITY_ATOMIC = "Atomic";
  public static final String FAILOVER_GRANULARITY_ATOMIC_WITH_REPOSITIONING = "AtomicWithRepositioning";
  public static final String FAILOVER_GRANULARITY_DISABLE_INTEGRITY_CHECK = "DisableIntegrityCheck";
  public static final String[] FAILOVER_GRANULARITY_VALUES = {"NonAtomic", "Atomic", "AtomicWithRepositioning", "DisableIntegrityCheck"};
  public static final int FAILOVER_GRANULARITY_NON_ATOMIC_INDEX = 0;
  public static final int FAILOVER_GRANULARITY_ATOMIC_INDEX = 1;
  public static final int FAILOVER_GRANULARITY_ATOMIC_WITH_REPOSITIONING_INDEX = 2;
  public static final int FAILOVER_GRANULARITY_DISABLE_INTEGRITY_CHECK_INDEX = 3;
  /**
   * The failover modes are "Connect" at 0, "Extended" at 1 and "Select" at 2. FAILOVER_PRECONNECT
   * below is a separate key, not a value of this group.
   */
  public static final String FAILOVER_MODE = "FailoverMode";
  public static final String FAILOVER_MODE_CONNECT = "Connect";
  public static final String FAILOVER_MODE_EXTENDED = "Extended";
  public static final String FAILOVER_MODE_SELECT = "Select";
  public static final String[] FAILOVER_MODES = {"Connect", "Extended", "Select"};
  public static final int FAILOVER_MODE_CONNECT_INDEX = 0;
  public static final int FAILOVER_MODE_EXTENDED_INDEX = 1;
  public static final int FAILOVER_MODE_SELECT_INDEX = 2;
  public static final String FAILOVER_PRECONNECT = "FailoverPreconnect";
  public static final String FETCH_SIZE = "FetchSize";
  public static final String GSS_CREDENTIALS = "GSSCredentials";
  public static final String HEALTH_URI = "HealthURI";
  public static final String HOST_NAME = "HostName";
  /**
   * "hostNameInCertificate" is a different key from HOST_NAME ("HostName"). They also differ in
   * the case of the first letter.
   */
  public static final String HOST_NAME_IN_CERTIFICATE2 = "hostNameInCertificate";
  public static final String HTTP_CACHE_SHARE = "HTTPCacheShare";
  public static final String HTTP_CACHE_SIZE = "HTTPCacheSize";
  public static final String HTTP_CACHE_STATEMENT = "HTTPCacheStatement";
  public static final String HTTP_CACHE_TIMEOUT = "HTTPCacheTimeout";
  public static final String IANA_APP_CODE_PAGE = "IANAAppCodePage";
  public static final String IMPORT_STATEMENT_POOL = "ImportStatementPool";
  public static final String INITIALIZATION_STRING = "InitializationString";
  public static final String INITIAL_POOL_SIZE = "InitialPoolSize";
  public static final String INJECT_IN_CLAUSE = "InjectInClause";
  public static final String INSENSITIVE_RESULT_SET_BUFFER_SIZE = "InsensitiveResultSetBufferSize";
  public static final String IN_VALUES_LIMIT = "InValuesLimit";
  public static final String IS_TLS_TUNNEL = "IsTLSTunnel";
  public static final String JAVA_DOUBLE_TO_STRING = "JavaDoubleToString";
  public static final String JDBC_BEHAVIOR = "JDBCBehavior";
  public static final String JVM_ARGS = "JVMArgs";
  public static final String JVM_CLASS_PATH = "JVMClassPath";
  public static final String JVM_PATH = "JVMPath";
  public static final String KEY_PASSWORD = "KeyPassword";
  public static final String KEYSTORE = "Keystore";
  public static final String KEYSTORE_PASSWORD = "KeystorePassword";
  public static final String LOAD_BALANCING = "LoadBalancing";
  public static final String LOAD_LIBRARY_PATH = "LoadLibraryPath";
  public static final String LOG_CONFIG_FILE = "LogConfigFile";
  /**
   * "loginConfigName" starts lowercase even though its constant has no 2 suffix. "loginTimeout"
   * and "LoginTimeoutInterrupt" differ in the case of their first letter as well as in length.
   */
  public static final String LOGIN_CONFIG_NAME = "loginConfigName";
  public static final String LOGIN_TIMEOUT2 = "loginTimeout";
  public static final String LOGIN_TIMEOUT_INTERRUPT = "LoginTimeoutInterrupt";
  public static final String LOGOFF_URI = "LogoffURI";
  public static final String MAX_IDLE_TIME = "MaxIdleTime";
  public static final String MAX_POOLED_STATEMENTS = "MaxPooledStatements";
  public static final String MAX_POOL_SIZE = "MaxPoolSize";
  public static final String MIN_POOL_SIZE = "MinPoolSize";
  public static final String OAUTH_CODE = "OAuthCode";
  public static final String PASSWORD = "Password";
  /**
   * "portnumber" is entirely lowercase. It is a separate key from SERVER_PORT_NUMBER and
   * PROXY_PORT.
   */
  public static final String PORT_NUMBER2 = "portnumber";
  public static final String PRE_EXECUTE_CORRELATED = "PreExecuteCorrelated";
  public static final String PROGRAM_ID = "ProgramID";
  public static final String PROPERTY_CYCLE = "PropertyCycle";
  public static final String PROXY_HOST = "ProxyHost";
  public static final String PROXY_PASSWORD = "ProxyPassword";
  public static final String PROXY_PORT = "ProxyPort";
  public static final String PROXY_USER = "ProxyUser";
  public static final String PUSH_DOWN_AGGREGATES = "PushDownAggregates";
  public static final String QUERY_TIMEOUT = "QueryTimeout";
  /**
   * RANDOM_GENERATORS lists "Random" at 0 and "SecureRandom" at 1. SECURE_RANDOM_ALGORITHM further
   * down is its own key, not part of this array.
   */
  public static final String RANDOM_GENERATOR = "RandomGenerator";
  public static final String RANDOM_GENERATOR_RANDOM = "Random";
  public static final String RANDOM_GENERATOR_SECURE_RANDOM = "SecureRandom";
  public static final String[] RANDOM_GENERATORS = {"Random", "SecureRandom"};
  public static final int RANDOM_GENERATOR_RANDOM_INDEX = 0;
  public static final int RANDOM_GENERATOR_SECURE_RANDOM_INDEX = 1;
  /**
   * READ_AHEAD and READ_AHEAD_OPTIMIZATION are two separate keys. Only the second has an
   * enumerated value group: "Speculative" at 0 and "Calls" at 1.
   */
  public static final String READ_AHEAD = "ReadAhead";
  public static final String READ_AHEAD_OPTIMIZATION = "ReadAheadOptimization";
  public static final String READ_AHEAD_OPTIMIZATION_SPECULATIVE = "Speculative";
  public static final String READ_AHEAD_OPTIMIZATION_CALLS = "Calls";
  public static final String[] READ_AHEAD_OPTIMIZATIONS = {"Speculative", "Calls"};
  public static final int READ_AHEAD_OPTIMIZATION_SPECULATIVE_INDEX = 0;
  public static final int READ_AHEAD_OPTIMIZATION_CALLS_INDEX = 1;
  public static final String READ_ONLY = "ReadOnly";
  public static final String RECORD_REST_ENTITIES = "RecordRESTEntities";
  public static final String RECORD_REST_EVENTS = "RecordRESTEvents";
  public static final String REDIRECT_URI = "RedirectURI";
  public static final String REFRESH_DIRTY_CACHE = "RefreshDirtyCache";
  public static final String REFRESH_SCHEMA = "RefreshSchema";
  public static final String REFRESH_TOKEN = "RefreshToken";
  public static final String REGISTER_STATEMENT_POOL_MONITOR_MBEAN = "RegisterStatementPoolMonitorMBean";
  /**
   * The key string is "ReportCodepageConversionErrors", but the value constants drop
   * "CONVERSION_ERRORS" from their prefix. The values are "IgnoreErrors" at 0, "ReturnError" at 1
   * and "ReturnWarning" at 2.
   */
  public static final String REPORT_CODEPAGE_CONVERSION_ERRORS = "ReportCodepageConversionErrors";
  public static final String REPORT_CODEPAGE_IGNORE_ERRORS = "IgnoreErrors";
  public static final String REPORT_CODEPAGE_RETURN_ERROR = "ReturnError";
  public static final String REPORT_CODEPAGE_RETURN_WARNING = "ReturnWarning";
  public static final String[] REPORT_CODEPAGE_MODES = {"IgnoreErrors", "ReturnError", "ReturnWarning"};
  public static final int REPORT_CODEPAGE_IGNORE_ERRORS_INDEX = 0;
  public static final int REPORT_CODEPAGE_RETURN_ERROR_INDEX = 1;
  public static final int REPORT_CODEPAGE_RETURN_WARNING_INDEX = 2;
  public static final String RESULT_SET_METADATA_OPTIONS = "ResultSetMetadataOptions";
  public static final String ROLE_NAME = "RoleName";
  public static final String SCHEMA_MAP = "SchemaMap";
  public static final String SCHEMA_VIEW = "SchemaView";
  /**
   * No key constant shares the METADATA_OPTION prefix. These values still follow the
   * array-plus-index pattern: "Both" at 0, "Native" at 1 and "Normalized" at 2.
   */
  public static final String METADATA_OPTION_BOTH = "Both";
  public static final String METADATA_OPTION_NATIVE = "Native";
  public static final String METADATA_OPTION_NORMALIZED = "Normalized";
  public static final String[] METADATA_OPTIONS = {"Both", "Native", "Normalized"};
  public static final int METADATA_OPTION_BOTH_INDEX = 0;
  public static final int METADATA_OPTION_NATIVE_INDEX = 1;
  public static final int METADATA_OPTION_NORMALIZED_INDEX = 2;
  public static final String SCOPE = "Scope";
  public static final String SECURE_RANDOM_ALGORITHM = "SecureRandomAlgorithm";
  public static final String SECURITY_TOKEN = "SecurityToken";
  /**
   * "servername" is all lowercase. It is separate from SERVER_PATH, SERVER_PORT_NUMBER and the
   * SERVER_PROXY keys that follow.
   */
  public static final String SERVER_NAME2 = "servername";
  public static final String SERVER_PATH = "ServerPath";
  public static final String SERVER_PORT_NUMBER = "ServerPortNumber";
  public static final String SERVER_PROXY_HOST = "ServerProxyHost";
  public static final String SERVER_PROXY_PASSWORD = "ServerProxyPassword";
  public static final String SERVER_PROXY_PORT = "ServerProxyPort";
  public static final String SERVER_PROXY_USER = "ServerProxyUser";
  public static final String SERVICE_PRINCIPAL_NAME2 = "servicePrincipalName";
  public static final String SPY_ATTRIBUTES = "SpyAttributes";
  /**
   * "Auto" here is the same string as AUTH_AUTO. The engine modes are "Auto" at 0, "Server" at 1
   * and "Direct" at 2.
   */
  public static final String SQL_ENGINE_MODE = "SQLEngineMode";
  public static final String SQL_ENGINE_MODE_AUTO = "Auto";
  public static final String SQL_ENGINE_MODE_SERVER = "Server";
  public static final String SQL_ENGINE_MODE_DIRECT = "Direct";
  public static final String[] SQL_ENGINE_MODES = {"Auto", "Server", "Direct"};
  public static final int SQL_ENGINE_MODE_AUTO_INDEX = 0;
  public static final int SQL_ENGINE_MODE_SERVER_INDEX = 1;
  public static final int SQL_ENGINE_MODE_DIRECT_INDEX = 2;
  public static final String SQL_SERVICE = "SQLService";
  public static final String STMT_CALL_LIMIT = "StmtCallLimit";
  /**
   * STMT_CALL_LIMIT holds the limit key, and STMT_CALL_LIMIT_BEHAVIOR holds the enumerated key.
   * Its values are "ReturnResults" at 0 and "ErrorAlways" at 1.
   */
  public static final String STMT_CALL_LIMIT_BEHAVIOR = "StmtCallLimitBehavior";
  public static final String STMT_CALL_LIMIT_RETURN_RESULTS = "ReturnResults";
  public static final String STMT_CALL_LIMIT_ERROR_ALWAYS = "ErrorAlways";
  public static final String[] STMT_CALL_LIMIT_BEHAVIORS = {"ReturnResults", "ErrorAlways"};
  public static final int STMT_CALL_LIMIT_RETURN_RESULTS_INDEX = 0;
  public static final int STMT_CALL_LIMIT_ERROR_ALWAYS_INDEX = 1;
  /**
   * This group adds "Truncate" between "AsNull" and "Error". So "Error" is at index 3 here but at
   * index 2 in the binary truncation group, and index numbers must not be shared between the two.
   */
  public static final String STRING_TRUNCATION_METHOD = "StringTruncationMethod";
  public static final String STRING_TRUNCATION_KEEP = "Keep";
  public static final String STRING_TRUNCATION_AS_NULL = "AsNull";
  public static final String STRING_TRUNCATION_TRUNCATE = "Truncate";
  public static final String STRING_TRUNCATION_ERROR = "Error";
  public static final String[] STRING_TRUNCATION_METHODS = {"Keep", "AsNull", "Truncate", "Error"};
  public static final int STRING_TRUNCATION_KEEP_INDEX = 0;
  public static final int STRING_TRUNCATION_AS_NULL_INDEX = 1;
  public static final int STRING_TRUNCATION_TRUNCATE_INDEX = 2;
  public static final int STRING_TRUNCATION_ERROR_INDEX = 3;
  /**
   * "UTC" and "Local" are at 0 and 1. "UTC" has no other constant holding the same string in this
   * interface.
   */
  public static final String TIME_LITERAL_DEFAULT_TIMEZONE = "TimeLiteralDefaultTimezone";
  public static final String TIME_LITERAL_TIMEZONE_UTC = "UTC";
  public static final String TIME_LITERAL_TIMEZONE_LOCAL = "Local";
  public static final String[] TIME_LITERAL_TIMEZONES = {"UTC", "Local"};
  public static final int TIME_LITERAL_TIMEZONE_UTC_INDEX = 0;
  public static final int TIME_LITERAL_TIMEZONE_LOCAL_INDEX = 1;
  public static final String TIMESTAMP_FACTOR = "TimestampFactor";
  public static final String TOKEN_URI = "TokenURI";
  /**
   * There are four transaction modes, "NoTransactions", "Ignore", "BatchEmulated" and "Full".
   * TRANSACTION_MODE_FULL_INDEX is 3, the last position.
   */
  public static final String TRANSACTION_MODE = "TransactionMode";
  public static final String TRANSACTION_MODE_NO_TRANSACTIONS = "NoTransactions";
  public static final String TRANSACTION_MODE_IGNORE = "Ignore";
  public static final String TRANSACTION_MODE_BATCH_EMULATED = "BatchEmulated";
  public static final String TRANSACTION_MODE_FULL = "Full";
  public static final String[] TRANSACTION_MODES = {"NoTransactions", "Ignore", "BatchEmulated", "Full"};
  public static final int TRANSACTION_MODE_NO_TRANSACTIONS_INDEX = 0;
  public static final int TRANSACTION_MODE_IGNORE_INDEX = 1;
  public static final int TRANSACTION_MODE_BATCH_EMULATED_INDEX = 2;
  public static final int TRANSACTION_MODE_FULL_INDEX = 3;
  public static final String TRUSTSTORE = "Truststore";
  public static final String TRUSTSTORE_PASSWORD = "TruststorePassword";
  public static final String USER = "User";
  public static final String USE_SYSTEM_PROXY_OPTIONS = "UseSystemProxyOptions";
  public static final String VALIDATE_IS_CLOSED = "ValidateIsClosed";
  public static final String VALIDATE_SERVER_CERTIFICATE = "ValidateServerCertificate";
  /**
   * "Workarounds" and "Workarounds2" are two distinct keys.
   */
  public static final String WORKAROUNDS = "Workarounds";
  public static final String WORKAROUNDS_2 = "Workarounds2";
  /**
   * "None" here equals AUTH_NONE. "Compress" is at 0 and "None" at 1.
   */
  public static final String WS_COMPRESS_DATA = "WSCompressData";
  public static final String WS_COMPRESS_DATA_COMPRESS = "Compress";
  public static final String WS_COMPRESS_DATA_NONE = "None";
  public static final String[] WS_COMPRESS_DATA_MODES = {"Compress", "None"};
  public static final int WS_COMPRESS_DATA_COMPRESS_INDEX = 0;
  public static final int WS_COMPRESS_DATA_NONE_INDEX = 1;
  /**
   * "WSFetchSize" is a separate key from FETCH_SIZE ("FetchSize"). Setting one does not set the
   * other through any code in this interface.
   */
  public static final String WS_FETCH_SIZE = "WSFetchSize";
  public static final String WS_POOL_SIZE = "WSPoolSize";
  public static final String WS_RETRY_COUNT = "WSRetryCount";
  public static final String WS_TIMEOUT = "WSTimeout";
}
