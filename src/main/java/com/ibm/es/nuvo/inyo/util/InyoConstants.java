package com.ibm.es.nuvo.inyo.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Constants used in the project.

 */

public interface InyoConstants
{
  //collection server admin constants
  final static String COLLECTION_FS_LOCK_PREFIX = "cascadesFsLock";
  /**
   * The two separators are literal strings, so callers can swap Windows and Unix path delimiters
   * without depending on the host file separator.
   */
  final static String BACK_SLASH = "\\";
  final static String SLASH = "/";
  
  /**The maximum size of summary returned in search*/
  final static int MAX_SUMMARY_LEGNTH = 65000;
  
  /**
   * Action names are exchanged as plain strings in requests, so client and server must spell each
   * one identically; renaming a value breaks compatibility with peers built against the old
   * string.
   */
  public static final String ACTION_BACKUP	= "backup";
  public static final String ACTION_RESTORE = "restore";
  public static final String ACTION_GETSTATUS = "getStatus";
  public static final String ACTION_SHUTDOWN = "shutdown";
  
  /**
   * Name of the request parameter that carries one of the TYPE_ values below.
   */
  public static final String PARAM_ACTION_TYPE = "actionType";
  
  public static final String TYPE_SELECT= "select";
  public static final String TYPE_UPDATE= "update";
  public static final String TYPE_MONITOR = "monitor";  
  public static final String TYPE_ADMIN = "admin";
  public static final String TYPE_PREPARE = "prepare";
  public static final String TYPE_EXTRACT = "extract";

  
  /**
   * A document id starting with this prefix is treated as binary content rather than a plain id
   * string.
   */
  public static final String BINARY_DOCUMENT_ID_PREFIX = "base64:";
  
  public static final String ACTION_PARSE_RESULT = "getParseResult";
  /**
   * Action to set the input stream and constructor configuration into the JVM.
   * Used in pipeline mode.
   */
  public static final String ACTION_SET_CONSTRUCTOR_CONFIG = "setConstructorConfiguration";
  /**
   * Values from here on are protocol action names sent in the action parameter; only the string
   * value matters to peers, not the constant name.
   */
  public static final String ACTION_OPEN_COLLECTION	= "openCollection";
  public static final String ACTION_CLOSE_COLLECTION = "closeCollection";
  public static final String ACTION_DELETE_TERMINATOR	= "deleteTerminator";
  public static final String ACTION_ADD_DOC = "asyncAddDocument";
  public static final String ACTION_DELETE_DOC = "deleteDocument";
  /**
   * The value keeps its existing spelling because the server matches the exact string.
   */
  public static final String ACTION_INDEXING_PENDING = "areDocumentsPendings";
  /** the protocol action for getting next batch id in numbers*/
  final public static String ACTION_GET_BATCH_ID = "getBatchId";
  /** the batch id update action which will output warning messages and error messages */
  final public static String ACTION_GET_BATCH_ID_WITH_STATUS = "getBatchIdWithStatus";
  
  /** the protocol action for getting next client id in numbers*/
  final public static String ACTION_GET_NEXT_CLIENT_ID = "getNextClientId";
  /**check the method above, which will output warnning messages and error details */
  final public static String ACTION_GET_NEXT_CLIENT_ID_WITH_STATUS = "getNextClientIdWithStatus";
  
  /**
   * The start and stop actions work as a pair and switch message output on and off for a client
   * session.
   */
  public static final String ACTION_START_OUTPUTING_MESSAGES = "startOutputingMessages";
  final public static String ACTION_STOP_OUTPUTING_MESSAGES = "stopOutputingMessages";
  public static final String ACTION_GET_FILE_SEPARATOR = "getFileSeparator";
  /**
   * The value keeps its existing spelling because peers compare this exact string.
   */
  public static final String ACTION_GET_MAX_DOC_SIZE = "getMaxExtracedDocumentSize";
  public static final String ACTION_UPDATE_INDEX = "updateIndex";
  public static final String ACTION_REORG_INDEX = "reorgIndex";
  public static final String ACTION_CREATE_COLLECTION	= "createCollection";
  public static final String ACTION_DELETE_COLLECTION = "deleteCollection";
  public static final String ACTION_IMPORT_SYNONYM = "importSynonym";
  public static final String ACTION_IMPORT_SYNONYM_DATA = "importSynonymData";
  /**
   * This constant and others here without a modifier are still public, static and final, because
   * every field in an interface is.
   */
  final static String ACTION_EXPORT_SYNONYM_DATA ="exportSynonymData";
  public static final String ACTION_REMOVE_SYNONYM = "removeSynonym";
  public static final String ACTION_COLLECTION_STATUS	= "collectionStatus";
  public static final String ACTION_COLLECTION_EXISTS = "collectionExists";
  public static final String ACTION_COLLECTION_EXISTS_WITH_STATUS = "collectionExistsWithStatus";
  /**The name of parameter which determines whether the data field in the index should be stored*/
  final static String PARAM_STRUCTURED= "structured";
  /***compute the collection statistics satistics*/
  final static String ACTION_COLLECTION_STATISTICS = "collectionStatistics";
  /**
   * Tracing and logging actions; the value for the log level action is "logLevel", not the
   * constant name.
   */
  public static final String ACTION_CONFIGURE_TRACE	= "configureTrace";
  public static final String ACTION_SET_TRACE_FLAGS	= "setTraceFlags";
  public static final String ACTION_PRINT_TRACE = "printTrace";
  public static final String ACTION_GET_LOG_LEVEL	= "logLevel";
  public static final String ACTION_LOG_MESSAGE = "logMessage";
  /**
   * The value "indexOptimize" is the reverse of the word order in the constant name; callers must
   * send the value, not a string built from the name.
   */
  public static final String ACTION_OPTIMIZE_INDEX	= "indexOptimize";
  /**Check whether the index mootimiz is alreayd there running.*/
  public static final String ACTION_IS_OPTIMIZE_RUNNING = "isIndexOptimizeRunning";
  /**
   * The language actions use the value strings exactly as written, including the capital letter in
   * "AddSupportedLanguage" further down.
   */
  public static final String ACTION_GET_SUPPORTED_LANGUAGES = "getSupportedLanguages";
  /**add a supported language for indexing*/
  final static String ACTION_ADD_SUPPORTED_LANGUAGE ="AddSupportedLanguage";
  /**
   * Stopword import comes in two forms, one that commits and one that only loads the data (see the
   * data variant below).
   */
  public static final String ACTION_IMPORT_STOPWORDS = "importStopwords";
  /**importStopwData into memory but will not commit stopWord. */
  final static String ACTION_IMPORT_STOPWORDS_DATA ="importStopwordsData";
  public static final String ACTION_EXPORT_STOPWORDS_DATA = "exportStopwordsData";
  /**The value for the parameter which determines whether 
   * commit the trace to the persistent storage of client.*/
   final static String PARAM_TRACE= "trace";
  
  /**the name of the parameter which is the name of the collection server configuration file.*/
  final static String SERVER_CONFIGURATION_FILE_NAME = "serverConfiguration";
  /**the name of parameter which is the name of the file. It's useful to search.*/
  final static String PARAM_FILE_NAME = "fileName";
  /**
   * The directory Path of the file.
   */
  final static String PARAM_DIRECTORY_PATH ="dirPath";
  /**if replace the old file with new file if they have the same name in local client side.
   * */
  final public static String REPLACE_STRING = "replace";
  
  /**
   * The constant name is misspelled but the value "stopWordData" is the parameter name on the
   * wire; correcting the name does not change the protocol.
   */
  public static final String PARAM_STOPROWD_DATA = "stopWordData";
  
  /**
   * Diagnostic actions answered by the server without needing a collection.
   */
  public static final String ACTION_GET_HEAP_DUMP = "getHeapDump";
  public static final String ACTION_GET_SERVER_VERSION = "getServerVersion";
  /**Check whether client and server are of same versions. The input is a string containing client jar manifest data and the result returned is boollean.*/
  final static String ACTION_VERSIONS_VALIDATION="versionsValidation";
  
  /**
   * The value is "getPingServer", so a peer sending "ping" will not match.
   */
  public static final String ACTION_PING_SERVER = "getPingServer";
  
  /**
   * Search and retrieval actions work against the collection named by PARAM_COLLECTION_ID.
   */
  public static final String ACTION_SEARCH = "search";
  public static final String ACTION_DELETE_BY_QUERY = "deleteByQuery";
	/**
	 * The indentation differs here, but this is an ordinary interface constant like the ones
	 * around it.
	 */
	public static final String ACTION_GET_DOCUMENTS = "getDocuments";
  
	/**
	 * Used to hand documents that were already prepared to the server instead of raw content.
	 */
	public static final String ACTION_SET_PREPARED_DOCUMENTS = "setPreparedDocuments";
  public static final String ACTION_GET_COLLECTION_CONFIG = "getCollectionConfiguration";
  public static final String ACTION_GET_CONSTRUCTOR_CONFIG = "getConstructorConfiguration";
  /**
   * Get URI and constructor configuration map.
   */
   final static String ACTION_GET_CONSTRUCTOR_CONFIG_MAP =
      "getConstructorConfigurationsMap";
   /**
    * Get constructor configuration which are used in constructing a document.
    */
  public static final String ACTION_GET_CONSTRUCTORS_CONFIG = "getConstructorsConfiguration";
  /**
   * Returns the names of available constructors, as opposed to their configuration.
   */
  public static final String ACTION_GET_CONSTRUCTORS_LIST = "getConstructorsList";
  /**Check whether the client version is supported in server.*/
  final static String ACTION_GET_SUPPORTED_CLIENT_VERSION="supportedClientVersions";
  /**Check whether a collection is opened for writing*/
  final static String ACTION_GET_COLLECTION_OPEN_FOR_WRITING="isCollectionOpenForWriting";
  /**
   * The loader and release actions for indexers and searchers should be used in pairs so server
   * resources are given back.
   */
  final static String ACTION_LOAD_INDEXER="loadIndexer";
  final static String ACTION_EXTRACT_DOCUMENT="extractDocument";
  /**
   * Unlike the other actions, this value is the same as the constant name.
   */
  public final static String  ACTION_CONFIG = "ACTION_CONFIG";
  final static String ACTION_RELEASE_INDEXER="releaseIndexer";
  final static String ACTION_RELEASE_SEARCHER="releaseSearcher";
  
  /**
   * Reports the status of the whole server, as opposed to ACTION_COLLECTION_STATUS.
   */
  public static final String ACTION_SERVER_STATUS = "serverStatus";
  
  /**
   * This charset name is accepted by the standard Java charset lookup.
   */
  public static final String ENCODING_UTF8="UTF-8";
  
  /**
   * The encoding marker and UNKNOWN below share the value "unknown", so a comparison cannot tell
   * the two apart.
   */
  public static final String ENCODING_UNKNOWN="unknown";

  public static final String UNKNOWN = "unknown";

  /**
   * Parameter carrying a locale string for the request, such as a language code.
   */
  public static final String PARAM_LOCALE = "locale";
   
  /**
   * The client tells the server if it's not response for update index call to avoid refresh operation internally. 
   * Otherwise, with o value for this param, it gurantees the index will not be refreshed after index updates in the server. 
   */
  final public static String PARAM_AVOID_INDEX_REFRESH_INTERVAL="avoidIndexRefreshInterval";
  
  /** Collection Name */
  public static final String PARAM_COLLECTION_ID = "index";
  
  /** Query String */
  public static final String PARAM_QUERY = "query";
  
  /** Auth Token */
  public static final String PARAM_AUTH_TOKEN = "Authorization";
  
  /** Some langauges such as Chinese, Japanese and Korean, morphlolgical analysis needed to be forced*/
  public static final String PARAM_FORCE_MORPHOLOGICAL_FOR_CJK = "forceMorphologicalForCJK";
  
  /** Content length */
  public static final String PARAM_CONTENT_LENGTH = "Content-Length";
  
  /** Default Query Language */
  public static final String PARAM_QUERY_LANGUAGE = "queryLang";
  
  /** DOCUMENT ID */
  public static final String PARAM_DOCUMENT_ID = "docId";

  /** ROW ID */
  public static final String PARAM_ROWID = "rowId";
  
  /** DATA */
  public static final String PARAM_DATA = "data";
  
  /**
   * Large data is sent in chunks under the chunk parameter; the last-chunk parameter tells the
   * receiver to stop collecting.
   */
  public static final String PARAM_DATA_CHUNK = "dataChunk";
  public static final String PARAM_DATA_LAST_CHUNK = "lastDataChunk";
  /** Metadata prefix */
  public static final String PARAM_METADATA_PREFIX = "MetaData:";
  
  /**
   * Cached length of the prefix, so a field name can be stripped with
   * substring(PARAM_METADATA_PREFIX_LENGTH); "MetaData:" gives 9.
   */
  final public static int PARAM_METADATA_PREFIX_LENGTH = PARAM_METADATA_PREFIX.length();
  
  /**The directory where the collection data is to be kept*/
  public static final String COLLECTION_DATA_DIRECTORY="data";
  
  /**The subfolder name for holding the updated stopword list. It will be copied from the folder specified by importingStopwordDir folder*/
  public static final String STOPWORD_UPDATED_DATA_DIRECTORY = "CurrentStopwordLists";
  /** Indexable Metadata prefix */
  public static final String PARAM_INDEXABLE_METADATA_PREFIX = "Indexable:";
  
  /**
   * "Indexable:" is 10 characters long, so a name such as "Indexable:title" is cut at index 10,
   * leaving "title".
   */
  final public static int PARAM_INDEXABLE_METADATA_PREFIX_LENGTH = PARAM_INDEXABLE_METADATA_PREFIX.length();
  
  /**
   * The marker in the field name of an indexable metadata field which indicates that the field is sortable
   */
  final public static String PARAM_SORTABLE_METADATA_PREFIX = "[sortable]";
  
  /**
   * Length of the two markers together, 10 + 10 = 20, for names that begin with
   * "Indexable:[sortable]"; this only works if the sortable marker comes right after the indexable
   * prefix.
   */
  final public static int PARAM_INDEXABLE_METADATA_SOTRABLE_LENGTH = PARAM_INDEXABLE_METADATA_PREFIX_LENGTH + PARAM_SORTABLE_METADATA_PREFIX.length();

  /** Indexable Metadata prefix for Kown Content Type  */
  public static final String PARAM_KNOWN_CONTENT_TYPE = "KnownContentType";

  /** Indexable Metadata prefix for Kown Charset  */
  public static final String PARAM_KNOWN_CHARSET = "KnownCharset";

  /** Indexable Metadata prefix for Kown Language*/
  public static final String PARAM_KNOWN_LANGUAGE = "KnownLanguage";
  
  /** Default language constant for search */
  public static final String PARAM_DEFAULT_LANGUAGE = "Language";
  
  /**
   * Keys for a known MIME type and file extension that can be passed with a document.
   */
  public static final String PARAM_KNOWN_MIME_TYPE = "mime.type";
  
  public static final String PARAM_KNOWN_EXTENSION = "extension";
  
  /**
   * Parameter for the summary length in a search request; MAX_SUMMARY_LEGNTH at the top sets the
   * limit of 65000.
   */
  public static final String PARAM_SUMMARY_LENGTH = "summaryLength";
  
  /** constructor configuration */

  /** Document constructor prefix */
  public static final String PARAM_CONFIG_CLASS = "PARAM_CONFIG_CLASS";

  /** Document constructor locale */
  public static final String PARAM_CONFIG_LANG = "PARAM_CONFIG_LANG";

  /** Document constructor representation type */
  public static final String PARAM_CONFIG_REP = "PARAM_CONFIG_REP";

  /** Document constructor method */
  public static final String PARAM_CONFIG_METHOD = "PARAM_CONFIG_METHOD";

  /** Document constructor arguments */
  public static final String PARAM_CONFIG_ARGS = "PARAM_CONFIG_ARGS";

  /** Search parameter specifying that highlighting is needed for the current search request */
  public static final String PARAM_HIGHLIGHTING_SUPPORTED = "highlightingSupported";

  /** Search parameter specifying N- number of characters that are used to generate Highlights */
  public static final String PARAM_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING = "numOfCharactersForHighlighting";

  /** Default max number of characters per document used to generate Highlights */  
  public static final int DEFAULT_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING = 51200; // 50kb

  /** any negative value can be used to indicate unlimited highlighting for a document */
  public static final int UNLIMITED_NUM_OF_CHARACTERS_FOR_HIGHLIGHTING = -1;
  
  /** Document content type. */
  public static final String PARAM_DOCUMENT_CONTENT_TYPE = "docType";
  
  /**Parameter used to decide whether pushdown in JVM need to be used*/
  public static final String PARAM_JVM_ONLY = "jvmOnly";
  
  /** Default collection name */
  public static final String DEFAULT_COLLECTION_NAME = "Base";
  
  /** Default query language */
  public static final String DEFAULT_QUERY_LANGUAGE = "en";
  
  /** Default language */
  public static final String DEFAULT_LANGUAGE = "en";
  
  /** Use Synonym for query */
  public static final String PARAM_SYNONYM = "UseSynonym";
  
  /** Use Query Cache for query */
  public static final String PARAM_QUERY_CACHE = "UseQueryCache";
   
  /** Parameter for the concurrent search mode: specifies whether search threads will not wait for one another in order
   * to reuse the searcher. If this flag is set to true each search thread will create its own 
   * IndexSearcher reader to ensure fast response time.*/
  public static final String PARAM_CONCURRENT_SEARCH_MODE = "EnableConcurrentSearchOptimization";
  
  /**sort by score by descending order*/
  public static final String SORT_BY_SCORE = "_SCORE_SORT";
  
  /** no sorting */
  public static final String UNSORTED_RESULTS ="UNSORTED";
  
  /** optional */
  public static final String PARAM_SCORE_WANTED = "scoreWanted";
  
  /** optional. result size limit each page */
  public static final String PARAM_RESULT_SIZE = "resultLimit";
  
  /** optional. the page number */
  public static final String PARAM_PAGE_NUMBER = "pageNumber";
  
  /** mandatory */
  public static final String PARAM_SORT_FIELD = "sortField";
  
  /**optional. The parameter specifies whether return  
   * summary.*/
  public static final String PARAM_RETURN_SUMMARY  ="returnSummary";
  
  /**optional. The parameter specifies whether return  
   * highlight.*/
  public static final String PARAM_RETURN_HIGHLIGHT ="returnHighlight";

  /**optional. used to set the Highlights Fragment Size in number of characters (Output parameter) */
  public static final String PARAM_HIGHLIGHT_FRAGMENT_SIZE = "highlightFragmentSize";
  
  /**optional. used to pass the text of the query for highlighting purposes */
  public static final String PARAM_QUERY_TEXT_FOR_HIGHLIGHT = "queryTextForHighlight";
  /**optional. checking whether return exact count*/
  public static final String PARAM_SEARCH_EXACT_COUNT = "searchExactCount";
  
  /**In streaming mode, start returning result from this specific index*/
  public static final String PARAM_FIRST_REQUESTED_RESULT = "firstResult";
  
  /**The parameter is the range of top documents which are used to estimate the hits.
   * score size*/
   public static final String PARAM_ESTIMATION_ACCURACY= "accuracy";
   /**The parameter specifies whether using streaming scalar retrieval method*/
   public static final String PARAM_STREAMING= "streaming";
   /**The paramter specifies whether all docs of the search result fit into memory.
    * In this case, system can have small internal loop to enumerate the doc */
   public static final String PARAM_ALL_DOCS = "getAllDocs";
   
   /**
    * Suffix added to a field name to form its internal sort field, so "title" becomes
    * "title_$0_sort"; user field names should not end with it.
    */
   final public static String SORTABLE_INTERNAL_SUFFIX = "_$0_sort";
   /**The parameter to specify which search mode should be used for current search request*/
   final static String PARAM_SEARCH_MODE = "mode";
   /**The parameter specifies the document internal id, from which the search
    * will continue the search*/
   final static String PARAM_DOC_ID = "docId";
   /**The value for scalar search mode.*/
   final public static String SCALAR_SEARCH = "scalar";
   /**The value for streaming search mode, which uases the same input and
    * output parameters as the scalar mode*/
   final public static String STREAMING_SEARCH = "streaming";
   /**The search mode find the internal id qucikly considering the client
    * do not need the detailed info. In this mode, PARAM_SORTABLE_RETURN 
    * parameter should always be set as false when returning. */
   final public static String SELECTIVITY_SEARCH = "selectivity";
   
   /**The searched token is prefix of @xpath value*/
   final public static String XPATH_SEARCH_PREFIX_OLD = "@xpath";
   final public static String XPATH_SEARCH_PREFIX = "@xmlxp";
   /**The seperator token used in separating internal ids string sent to indexer.*/
   final public static String SCALAR_IDS_SEPERATOR = "##";
   
   /**The parameter used to indicate whether the client is java client or c client*/
   public final static String PARAM_CLIENT_TYPE = "clientType";
   /**
    * Possible values of PARAM_CLIENT_TYPE.
    */
   public final static String JAVA_CLIENT = "javaClient";
   public final static String C_CLIENT = "CClient";
   
   /**the parameter for the kind of operations*/
   public final static String PARAM_ACTION = "action";
   /**The parameter specifying the data directory to be copied from to the data dir of the collection*/
   public final static String PARAM_DATA_DIR = "dataDir";
   /**The parameter specifying the collection configuration files or directory contaning to the configuration files of the collection*/
   public final static String PARAM_COLLECTION_CONFIG_DIR = "colConfDir";
 
   /**The description message for the user*/
   public final static String PARAM_DESCRIPTION = "desc";
   /**The parameter specifying presistence of the created collection.*/
   public final static String PARAM_PERSISTENT = "conPersist";
   /**The parameter specifying the scope*/
   public final static String  PARAM_SCOPE = "scope";
   /** file info related*/
   public final static String PARAM_SYSTEM = "system";
   /**
    * Parameters sent with message output: a verbosity flag and the message text.
    */
   public final static String PARAM_VERBOSE = "verbose";
   public final static String PARAM_MESSAGE = "message";
   /** the length of an interval (in seconds) according to which clients 
   *   will automatically be removed if no actions are performed 
   **/
   public final static String PARAM_TIME_UNTIL_TIMEOUT =  "timeUntilTimeout" ;
   /**The allowed the number of collections would be 30*/
   public final static int NUM_COLLECTIONS =30;
   /**
    *  How long to wait before considering there are no more documents to be
    *  retrieved from outdocQueue by out processor. Value is in seconds. 
    */
   public final static int DEFAULT_OUTDOCQUEUE_POLL_TIMEOUT=5;
   /**
    * The timeout for push document into queue. Default is 10 minutes.
    */
   public final static int PUSH_INTO_QUEUE_TIMEOUT =600000;
   /**time unit value for poll from indocQudPoll opetation*/
   public final static TimeUnit DEFAULT_OUTDOCQUEUE_POLL_TIMEOUT_UNITS =
      TimeUnit.SECONDS;
   
   /**
    * Ids that are given out by the getNextClientId and getBatchId actions and sent back on later
    * requests.
    */
   public static final String PARAM_CLIENT_ID = "clientId"; 
   final public static String PARAM_BATCH_ID ="batchId";
   /**The parameter used to indicate whether the JVM should exit when getting the OOM exception.
    * Its value is boolean value, either  true or false*/
   public static final String PARAM_OOM_EXIT="-oom";
   /**The parameter used to indicate out message level*/
   final public static String PARAM_OUT_MESSAGE_LEVEL="out_message_level";
   /**The parameter used to indicate the batch action.*/
   final public static String PARAM_BATCH_ACTION = "batchAction";
   /**The parameter used to indicate whether warning and task error messages are supported*/
   final public static String PARAM_SUPPORT_WARNING_AND_TASK_ERROR    =
      "supportWarningAndTaskError";
   /**indexing output all*/
   public static final int INDEXING_OUTPUT_ALL=1;
   /**indexing output selective*/
   final public static int INDEXING_OUTPUT_SELECTIVE=2;
   /**
    * The maximum idle time for a major server resource such as DataBase, BatchManager, etc. is 
    * set to two minutes(in milli seconds) by default. Once the resource becomes idle for a while 
    * exceeds this time limit, the resource will be released, so that it can be recycled by the 
    * system in time. 
    */
   final public static int MAX_IDLE_TIME=1000*60*2 ;
   /**Default docuemnt type if is not specified when uri is not default  type*/
   final static String DEF_DOC_TYPE = "application/*";
   /**The default config file name used when importing collection config files.*/
   final static String COL_CONFIG_FILE_NAME = "collection.xml";
   
   /**parser config file name*/
   public static final String COL_PARSER_CONFIG_FILE_NAME = "parser_config.xml";
   /**Index file extension, used to identify index segment members from other files.*/
   final static String COL_INDEX_FILE_SUFFIX = ".cfs";
   /**the name of lucene deletable file*/
   final static String COL_DELETE_FILE_NAME ="deletable";
   /**the name of lucene segment file*/
   final static String COL_SEGMENT_FILE_NAME ="segments";
   /**The name of text index sub-directory in collection directory*/
   final static String COL_TEXT_INDEX_DIR_NAME = "text";
   /**the directory name of synonyms in index folder*/
   final static String COL_SYNONYM_INDEX_DIR_NAME = "synonym";
   /**The backup fill name where will specify the file need to backup*/
   public static final String COL_BACK_UP_FILE_NAME = "backup.list";
   /**The name of the file holding the version of the collection, for comparision with clients.*/
   final public static String COL_VERSION_FILE_NAME = "version.info";
   /**The "and" operator in query string, example is . AND*/
   public final static String AND_OPERATOR =" AND ";
   
   /**Tghe max query length in bytes*/
   public final static int MAX_QUERY_LENGTH =1048576;
   /**The seperator between the field name and value in the query*/
   public final static String FIELD_SEPARATOR =":";
   /**
    * Max chunk size for reading blob data stored in DB backed store 
    */
   public static final int BLOB_CHUNK_SIZE =2*1024*1024; // 2 MB
   
   
   /* DB CONFIGURATION PARAMETER NAMES */
 
   public static final String DB_HOST_NAME = "dbHost";
   /**
    * Names of the DB configuration parameters; the password entry holds only the key name, never
    * the password itself.
    */
   public static final String DB_PASS = "tabPassword";
   public static final String DB_NAME = "dbName";
   public static final String DB_TAB_NAME = "tabName";
   public static final String DB_UID = "tabUID";
   public static final String DB_HOST_PORT = "dbPort";
     
   /* USER ACTION PARAMETER NAMES AND VALUES */
   public final static String PARAM_OP_CODE      = "opcode";
   /**
    * The operation codes are numeric strings, not numbers, and are compared as text.
    */
   public final static String OP_BACKUP          = "16";
   public final static String OP_RESTORE         = "17";

   
   
 //MT - Multi-tenancy constants-->
   
    /**The value of protocol version*/
    public final static String PROTOCOL_VERSION = "1.1";
    
    /**The short integer prefix of the serialized short int objects*/
    public final static short PROTOCOL_INTEGER_PREFIX=-3;
    
    /**Seperator of version and build id*/
    public final static String VERSION_BUILD_SEPARATOR="-";
    /**The manifest attributes*/
    public final static String IMPLEMENTATION_VERSION ="Implementation-Version";
    /**
     * Name of a manifest attribute read together with Implementation-Version.
     */
    public final static String SOURCE_TRUNK = "Source-Trunk";
    /**Seperator of supported versions */
    public final static String VERSIONS_SEPARATOR=",";
    /**
     * Manifest attributes that list supported versions, joined by VERSIONS_SEPARATOR, for example
     * "1.0,1.1".
     */
    public final static String SUPPORTED_SERVER_VERSIONS="Supported-Server-Versions";
    public final static String SUPPORTED_CLIENT_VERSIONS ="Supported-Client-Versions";
    
    /**version parameter name. It's to pass the version of client library to server*/
    public final static String PARAM_VERSION = "ver";
    
    /**The client manifest name, which is nuv-clinet/META-INF/MANIFEST.MF*/
    public final static String CLIENT_JAR_MANIFEST_NAME = "com/ibm/ecmts/client";

    /**The server manifest. It's META-INF/manifest.mf for server side VersionCheckUtil.java*/
    public final static String SERVER_JAR_MANIFEST_NAME ="com/ibm/es/nuvo";
    /**Version place holder in version string*/
    public final static String  VERSION_PLACE_HOLDER ="@build.version@@build.version.suffix@";
    /**
     * Place holders left in a version string when build substitution did not run; either form
     * means the version is unknown.
     */
    public final static String  OLD_VERSION_PLACE_HOLDER ="@build.version@";
    public final static String  BUILD_NUMBER ="BuildNumber";
   //<--MT
    public final static String IO_EXCEPTION_STRING = "IOException";
    /**
     * Fully qualified name used to spot IOExceptions in message text, next to the short name
     * above.
     */
    public final static String   IO_EXCEPTION_MSG = "java.io.IOException";
    /**
     * Server configuration file name, not the same as the serverConfiguration parameter name.
     */
    public final static String  SERVER_CONFIGURATION_FILE ="configuration.xml";
    /**
     * Internal markers for the response state and keep-alive handling.
     */
    public final static String RESPONSE_DONE = "ResponseSent";
	public final static String KEEP_ALIVE = "keepAlive";
    /**
     * Keep-alive wait in milliseconds, which is 2 seconds.
     */
    final public static int KEEP_ALIVE_WAIT =2000;
    /* CONSTRUCTOR NAME PARAM VAR */
    public final static String PARAM_CONSTRUCTOR_NAME     = "ctor.name";
    /**
     * The angle brackets keep this default name from clashing with names a user gives to a
     * configuration.
     */
    public final static String DEFAULT_CONSTRUCTOR_CONFIG_NAME  = "<default_ctor_config_name>";
    /**
     * Request keys used to pass constructor settings and the constructed data together with a
     * document.
     */
    public final static String PARAM_CONSTRUCTOR_RT_CONFIG  = "ctor.config";
    public final static String PARAM_DOC_CONSTRUCTED_DATA = "ctor.doc.data";
    public final static String PARAM_CONSTRUCTOR_REQUIRED = "ctor.required";
    
    /* Specifies the max number of rows to send to master for processing at one time */
    public final static String PARAM_SLAVE_MASTER_BATCH_SIZE = "slaveMasterBatchSize";
	
	/**
	 * This parameter possible value includes "xml"
	 */
	public final static String PARAM_RESPONSE_FORMAT = "output";
	
	/**
	 * This parameter specifies the parameter for language
	 */
	public final static String PARAM_LANGUAGE = "language";
	/**
	 * This takes a language code and is separate from the language parameter above.
	 */
	public final static String PARAM_LANGUAGE_CODE = "languageCode";
	
	/**
	 * This parameter contains the dochType which is the definedd type in @see com.ibm.es.nuvo.client.Client;
	 */
	public final static String DOCTYPE_HTML = "text/html";
	/**
	 * Plain text content type, used as the partner of DOCTYPE_HTML.
	 */
	public final static String DOCTYPE_TXT = "text/plain";
	
    /* STATUS RETURN CODES */
    final public static short STATUS_OK                 =(short) 1;
    /**
     * The values 2 to 4 are not defined here, and every code must stay the same on both sides of
     * the protocol.
     */
    final public static short STATUS_OK_MESG			= 5;
    /**
     * Errors that do not end the task, unlike STATUS_TASK_ERR_MESG.
     */
    final public static short STATUS_ERR_MESG			= 6;
    /**
     * Keep-alive messages like this and STATUS_SEARCH_KEEP_ALIVE keep a long-running request open.
     */
    final public static short STATUS_KEEP_ALIVE         = 7;
    /**
     * Sent when the task is terminated.
     */
    final public static short STATUS_TASK_TERMINATED    = 8;
    /**
     * Warning, info and debug messages are only sent when the client supports them (see
     * PARAM_SUPPORT_WARNING_AND_TASK_ERROR).
     */
    final public static short STATUS_WARNING_MESG       = 9;
    /**
     * Informational message.
     */
    final public static short STATUS_INFO_MESG          = 10;
    /**
     * Marks the end of one document's messages.
     */
    final public static short STATUS_END_DOCUMENT_MESG  = 11;
    /**
     * Debug message.
     */
    final public static short STATUS_DEBUG_MESG         = 12;
    /**
     * Carries the text of an exception.
     */
    final public static short STATUS_EXCEPTION_MESG     = 13;
    /**indicate the search data being chunked*/
    final public static short STATUS_OK_CHUNKED =14;
    /**A more serious error than STATUS_ERR_MESG. The current task(or chain of subtasks) needs to quit*/
   final public static short STATUS_TASK_ERR_MESG=15;
   /**The event indicating a keep alive event in seach.*/
   final public static short STATUS_SEARCH_KEEP_ALIVE=16;
   /**The value of the port numbers whenre the FW port sdines ports information is set as 0
    * so that tehre is no port sent.*/
   final public static int INACTIVE_PORT=0;
   /**the status of current data segment is uri*/
   final public static short SEARCH_STATUS_URI=1;
   /**the status of current data segment is search summary*/
   final public static short SEARCH_STATUS_SUMMRY=2;
   /**the status of current data segment is highlight*/
   final public static short SEARCH_STATUS_HIGHLIGHT=3;
   /**the status of current data segment is score*/
   final public static short SEARCH_STATUS_SCORE=4;
   /**
    * The value of metadata of languageCode if it's determined as generic
    */
   final public static String GENERIC_LANGUAGE_CODE ="generic";
   /**
    * The value of metadata is undetermined language or it's not identified as any of supported file type
    */
   final public static String UNKNOWN_LANGUAGE_CODE ="";
   
   /**
    * This is a public, mutable static set shared by every user, so adding to it changes the
    * behaviour everywhere; "," appears twice in the array, but that leaves only one entry in the
    * set.
    */
   public static HashSet  
  specialCharacterListWithoutWildCard = new HashSet( Arrays.asList(
        new String[]{"~", "!", "@", "#", "$", "%", "^", "&", "(", ")", "_", "+", "=", "-", 
        "{", "}", "|", "\\", "]", "[", "\"", 
        ":", ";", ",", "/", ".", ",", 
        "<", ">", "`", "'", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", 
        "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd"}) ); 
  /**
   * The same as the set above plus the wildcard characters "*" and "?"; the two sets must be kept
   * in step by hand.
   */
  public static HashSet   specialCharacterList = new HashSet( Arrays.asList(
        new String[]{"~", "!", "@", "#", "$", "%", "^", "&", "(", ")", "_", "+", "=", "-", 
        "{", "}", "|", "\\", "]", "[", "\"", 
        ":", ";", ",", "/", ".", ",", 
        "<", ">", "`", "'", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", 
        "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", "\u00ef\u00bf\u00bd", 
        "*", "?"}) ); 
   /**Use invariant local for the logs, so that the logs printed for field search are always the same*/
   public final static Locale LOG_LOCALE=Locale.ENGLISH;
}
