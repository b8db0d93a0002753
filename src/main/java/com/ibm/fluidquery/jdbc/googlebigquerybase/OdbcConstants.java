/*
 * Holds the numeric codes of the ODBC SQLGetInfo call: the information-type identifiers that name
 * what is asked, and, for several information types, the values or bit masks that describe the
 * answer. Most groups are bit flags with one power of two per feature, so a reported capability is
 * the bitwise OR of its flags and is tested with AND. A few groups (async mode, parameter-array
 * selects and parameter-array row counts) are plain enumerations compared for equality. The same
 * number recurs across groups, so a value only has meaning alongside the information type it
 * answers.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class OdbcConstants
{
    private static String footprint = "$Revision$";

    // SQLGetInfo information types
    public static final int   SQL_ACTIVE_CONNECTIONS         = 0;
    /**
     * Being consecutive integers rather than powers of two, these identifiers each select one item
     * and cannot be combined with OR: 1 | 2 gives 3, which is SQL_DRIVER_HDBC.
     */
    public static final int   SQL_ACTIVE_STATEMENTS          = 1;
    public static final int   SQL_DATA_SOURCE_NAME           = 2;
    public static final int   SQL_DRIVER_HDBC                = 3;
    public static final int   SQL_DRIVER_HENV                = 4;
    public static final int   SQL_DRIVER_HSTMT               = 5;
    public static final int   SQL_DRIVER_NAME                = 6;
    public static final int   SQL_DRIVER_VER                 = 7;
    public static final int   SQL_FETCH_DIRECTION            = 8;
    public static final int   SQL_ODBC_API_CONFORMANCE       = 9;
    public static final int   SQL_ODBC_VER                   = 10;
    public static final int   SQL_ROW_UPDATES                = 11;
    public static final int   SQL_ODBC_SAG_CLI_CONFORMANCE   = 12;
    public static final int   SQL_SERVER_NAME                = 13;
    public static final int   SQL_SEARCH_PATTERN_ESCAPE      = 14;
    public static final int   SQL_ODBC_SQL_CONFORMANCE       = 15;
    public static final int   SQL_DATABASE_NAME              = 16;
    public static final int   SQL_DBMS_NAME                  = 17;
    public static final int   SQL_DBMS_VER                   = 18;
    public static final int   SQL_ACCESSIBLE_TABLES          = 19;
    public static final int   SQL_ACCESSIBLE_PROCEDURES      = 20;
    public static final int   SQL_PROCEDURES                 = 21;
    public static final int   SQL_CONCAT_NULL_BEHAVIOR       = 22;
    public static final int   SQL_CURSOR_COMMIT_BEHAVIOR     = 23;
    public static final int   SQL_CURSOR_ROLLBACK_BEHAVIOR   = 24;
    public static final int   SQL_DATA_SOURCE_READ_ONLY      = 25;
    public static final int   SQL_DEFAULT_TXN_ISOLATION      = 26;
    public static final int   SQL_EXPRESSIONS_IN_ORDERBY     = 27;
    public static final int   SQL_IDENTIFIER_CASE            = 28;
    public static final int   SQL_IDENTIFIER_QUOTE_CHAR      = 29;
    public static final int   SQL_MAX_COLUMN_NAME_LEN        = 30;

    // SQLGetInfo(SQL_BATCH_ROW_COUNT)
    public static final int   SQL_BRC_PROCEDURES             = 1;
    /**
     * Batch row count flags: a driver reporting both procedure and explicit batch counts answers 1
     * | 2 = 3, and (info & SQL_BRC_ROLLED_UP) != 0 checks the third bit.
     */
    public static final int   SQL_BRC_EXPLICIT               = 2;
    public static final int   SQL_BRC_ROLLED_UP              = 4;

    // SQLGetInfo(SQL_BATCH_SUPPORT)
    public static final int   SQL_BS_SELECT_EXPLICIT         = 1;
    /**
     * Batch support uses four distinct bits, so every combination from 0 to 15 is a unique mask;
     * for example 1 | 8 = 9 means explicit select batches plus procedure row counts.
     */
    public static final int   SQL_BS_ROW_COUNT_EXPLICIT      = 2;
    public static final int   SQL_BS_SELECT_PROC             = 4;
    public static final int   SQL_BS_ROW_COUNT_PROC          = 8;

    // SQLGetInfo(SQL_CREATE_VIEW)
    public static final int   SQL_CV_CREATE_VIEW             = 1;
    /**
     * All four create-view bits together give 1 + 2 + 4 + 8 = 15.
     */
    public static final int   SQL_CV_CHECK_OPTION            = 2;
    public static final int   SQL_CV_CASCADED                = 4;
    public static final int   SQL_CV_LOCAL                   = 8;

    // SQLGetInfo(SQL_DROP_DOMAIN)
    public static final int   SQL_DD_DROP_DOMAIN             = 1;
    /**
     * The drop-domain, drop-schema, drop-table and drop-view groups share one layout, 1 for the
     * drop itself, 2 for RESTRICT and 4 for CASCADE, so a full answer is 7 in each.
     */
    public static final int   SQL_DD_RESTRICT                = 2;
    public static final int   SQL_DD_CASCADE                 = 4;

    // SQLGetInfo(SQL_DROP_SCHEMA)
    public static final int   SQL_DS_DROP_SCHEMA             = 1;
    /**
     * Because these groups repeat the same numbers, a mask alone cannot tell which drop statement
     * it describes; only the information type requested settles that.
     */
    public static final int   SQL_DS_RESTRICT                = 2;
    public static final int   SQL_DS_CASCADE                 = 4;

    // SQLGetInfo(SQL_DROP_TABLE)
    public static final int   SQL_DT_DROP_TABLE              = 1;
    public static final int   SQL_DT_RESTRICT                = 2;
    public static final int   SQL_DT_CASCADE                 = 4;

    // SQLGetInfo(SQL_CREATE_TABLE)
    public static final int   SQL_CT_CREATE_TABLE            = 1;
    /**
     * Create-table flags use fourteen bits, 1 through 8192, so the full mask is 16383, that is 2
     * to the 14th minus 1.
     */
    public static final int   SQL_CT_COMMIT_PRESERVE         = 2;
    public static final int   SQL_CT_COMMIT_DELETE           = 4;
    public static final int   SQL_CT_GLOBAL_TEMPORARY        = 8;
    public static final int   SQL_CT_LOCAL_TEMPORARY         = 16;
    /**
     * The constraint timing options are separate bits, so one mask can hold both
     * INITIALLY_DEFERRED (32) and INITIALLY_IMMEDIATE (64), giving 96.
     */
    public static final int   SQL_CT_CONSTRAINT_INITIALLY_DEFERRED  = 32;
    public static final int   SQL_CT_CONSTRAINT_INITIALLY_IMMEDIATE = 64;
    public static final int   SQL_CT_CONSTRAINT_DEFERRABLE   = 128;
    public static final int   SQL_CT_CONSTRAINT_NON_DEFERRABLE = 256;
    public static final int   SQL_CT_COLUMN_CONSTRAINT       = 512;
    public static final int   SQL_CT_COLUMN_DEFAULT          = 1024;
    public static final int   SQL_CT_COLUMN_COLLATION        = 2048;
    public static final int   SQL_CT_TABLE_CONSTRAINT        = 4096;
    public static final int   SQL_CT_CONSTRAINT_NAME_DEFINITION = 8192;

    // SQLGetInfo(SQL_DROP_VIEW)
    public static final int   SQL_DV_DROP_VIEW               = 1;
    public static final int   SQL_DV_RESTRICT                = 2;
    public static final int   SQL_DV_CASCADE                 = 4;

    // SQLGetInfo(SQL_ASYNC_MODE)
    public static final int   SQL_AM_NONE                    = 0;
    /**
     * Async mode is a single choice, 0 for none, 1 per connection, 2 per statement, so it is
     * compared with ==; a test like (info & SQL_AM_NONE) is 0 whatever info holds.
     */
    public static final int   SQL_AM_CONNECTION              = 1;
    public static final int   SQL_AM_STATEMENT               = 2;

    // SQLGetInfo(SQL_SQL92_GRANT)
    public static final int   SQL_SG_USAGE_ON_DOMAIN         = 1;
    /**
     * Grant flags occupy thirteen bits from 1 to 4096; support for granting SELECT and UPDATE on
     * tables, for instance, reports 1024 | 2048 = 3072.
     */
    public static final int   SQL_SG_USAGE_ON_CHARACTER_SET  = 2;
    public static final int   SQL_SG_USAGE_ON_COLLATION      = 4;
    public static final int   SQL_SG_USAGE_ON_TRANSLATION    = 8;
    public static final int   SQL_SG_WITH_GRANT_OPTION       = 16;
    public static final int   SQL_SG_DELETE_TABLE            = 32;
    public static final int   SQL_SG_INSERT_TABLE            = 64;
    public static final int   SQL_SG_INSERT_COLUMN           = 128;
    public static final int   SQL_SG_REFERENCES_TABLE        = 256;
    public static final int   SQL_SG_REFERENCES_COLUMN       = 512;
    public static final int   SQL_SG_SELECT_TABLE            = 1024;
    public static final int   SQL_SG_UPDATE_TABLE            = 2048;
    public static final int   SQL_SG_UPDATE_COLUMN           = 4096;

    // SQLGetInfo(SQL_SQL92_REVOKE)
    public static final int   SQL_SR_USAGE_ON_DOMAIN         = 1;
    /**
     * Revoke flags cover similar privileges but are numbered differently, SQL_SR_DELETE_TABLE
     * being 128 where SQL_SG_DELETE_TABLE is 32, so a grant mask must not be tested with revoke
     * constants.
     */
    public static final int   SQL_SR_USAGE_ON_CHARACTER_SET  = 2;
    public static final int   SQL_SR_USAGE_ON_COLLATION      = 4;
    public static final int   SQL_SR_USAGE_ON_TRANSLATION    = 8;
    public static final int   SQL_SR_GRANT_OPTION_FOR        = 16;
    public static final int   SQL_SR_CASCADE                 = 32;
    public static final int   SQL_SR_RESTRICT                = 64;
    public static final int   SQL_SR_DELETE_TABLE            = 128;
    public static final int   SQL_SR_INSERT_TABLE            = 256;
    public static final int   SQL_SR_INSERT_COLUMN           = 512;
    public static final int   SQL_SR_REFERENCES_TABLE        = 1024;
    public static final int   SQL_SR_REFERENCES_COLUMN       = 2048;
    public static final int   SQL_SR_SELECT_TABLE            = 4096;
    /**
     * SQL_SR_UPDATE_COLUMN is listed before SQL_SR_UPDATE_TABLE yet holds the higher bit, 16384
     * against 8192, so code has to go by the names and not the listing order.
     */
    public static final int   SQL_SR_UPDATE_COLUMN           = 16384;
    public static final int   SQL_SR_UPDATE_TABLE            = 8192;

    // SQLGetInfo(SQL_SQL92_PREDICATES)
    public static final int   SQL_SP_EXISTS                  = 1;
    /**
     * Predicate flags span fourteen bits, for a full mask of 16383; LIKE support is tested as
     * (info & 512) != 0.
     */
    public static final int   SQL_SP_ISNOTNULL               = 2;
    public static final int   SQL_SP_ISNULL                  = 4;
    public static final int   SQL_SP_MATCH_FULL              = 8;
    public static final int   SQL_SP_MATCH_PARTIAL           = 16;
    public static final int   SQL_SP_MATCH_UNIQUE_FULL       = 32;
    public static final int   SQL_SP_MATCH_UNIQUE_PARTIAL    = 64;
    public static final int   SQL_SP_OVERLAPS                = 128;
    public static final int   SQL_SP_UNIQUE                  = 256;
    public static final int   SQL_SP_LIKE                    = 512;
    public static final int   SQL_SP_IN                      = 1024;
    public static final int   SQL_SP_BETWEEN                 = 2048;
    public static final int   SQL_SP_COMPARISON              = 4096;
    public static final int   SQL_SP_QUANTIFIED_COMPARISON   = 8192;

    // SQLGetInfo(SQL_SQL92_RELATIONAL_JOIN_OPERATORS)
    public static final int   SQL_SRJO_CORRESPONDING_CLAUSE  = 1;
    /**
     * Join operator flags use ten bits from 1 to 512; a mask of 16 | 64 = 80 reports inner and
     * left outer joins and nothing else.
     */
    public static final int   SQL_SRJO_CROSS_JOIN            = 2;
    public static final int   SQL_SRJO_EXCEPT_JOIN           = 4;
    public static final int   SQL_SRJO_FULL_OUTER_JOIN       = 8;
    public static final int   SQL_SRJO_INNER_JOIN            = 16;
    public static final int   SQL_SRJO_INTERSECT_JOIN        = 32;
    public static final int   SQL_SRJO_LEFT_OUTER_JOIN       = 64;
    public static final int   SQL_SRJO_NATURAL_JOIN          = 128;
    public static final int   SQL_SRJO_RIGHT_OUTER_JOIN      = 256;
    public static final int   SQL_SRJO_UNION_JOIN            = 512;

    // SQLGetInfo(SQL_SQL92_ROW_VALUE_CONSTRUCTOR)
    public static final int   SQL_SRVC_VALUE_EXPRESSION      = 1;
    /**
     * Row value constructor flags fill four bits with a full mask of 15, so 1 | 8 = 9 means value
     * expressions and row subqueries.
     */
    public static final int   SQL_SRVC_NULL                  = 2;
    public static final int   SQL_SRVC_DEFAULT               = 4;
    public static final int   SQL_SRVC_ROW_SUBQUERY          = 8;

    // SQLGetInfo(SQL_SQL92_VALUE_EXPRESSIONS)
    public static final int   SQL_SVE_CASE                   = 1;
    /**
     * The value expression flags likewise fill the low four bits: CASE, CAST, COALESCE and NULLIF
     * together make 15.
     */
    public static final int   SQL_SVE_CAST                   = 2;
    public static final int   SQL_SVE_COALESCE               = 4;
    public static final int   SQL_SVE_NULLIF                 = 8;

    // cursor attributes, part 1
    public static final int   SQL_CA1_NEXT                   = 1;
    /**
     * Values 16 and 32 have no name in this first cursor attribute group, which jumps from
     * SQL_CA1_BOOKMARK at 8 to SQL_CA1_LOCK_NO_CHANGE at 64.
     */
    public static final int   SQL_CA1_ABSOLUTE               = 2;
    public static final int   SQL_CA1_RELATIVE               = 4;
    public static final int   SQL_CA1_BOOKMARK               = 8;
    public static final int   SQL_CA1_LOCK_NO_CHANGE         = 64;
    public static final int   SQL_CA1_LOCK_EXCLUSIVE         = 128;
    public static final int   SQL_CA1_LOCK_UNLOCK            = 256;
    public static final int   SQL_CA1_POS_POSITION           = 512;
    public static final int   SQL_CA1_POS_UPDATE             = 1024;
    public static final int   SQL_CA1_POS_DELETE             = 2048;
    public static final int   SQL_CA1_POS_REFRESH            = 4096;
    public static final int   SQL_CA1_POSITIONED_UPDATE      = 8192;
    public static final int   SQL_CA1_POSITIONED_DELETE      = 16384;
    public static final int   SQL_CA1_SELECT_FOR_UPDATE      = 32768;
    /**
     * The bulk flags climb to 524288, which is 2 to the 19th and the highest value in this class,
     * still well inside the int range.
     */
    public static final int   SQL_CA1_BULK_ADD               = 65536;
    public static final int   SQL_CA1_BULK_UPDATE_BY_BOOKMARK = 131072;
    public static final int   SQL_CA1_BULK_DELETE_BY_BOOKMARK = 262144;
    public static final int   SQL_CA1_BULK_FETCH_BY_BOOKMARK = 524288;

    // cursor attributes, part 2
    public static final int   SQL_CA2_READ_ONLY_CONCURRENCY  = 1;
    /**
     * Concurrency, sensitivity and max-rows options share this second mask, so (info &
     * SQL_CA2_LOCK_CONCURRENCY) != 0 looks at bit value 2 alone.
     */
    public static final int   SQL_CA2_LOCK_CONCURRENCY       = 2;
    public static final int   SQL_CA2_OPT_ROWVER_CONCURRENCY = 4;
    public static final int   SQL_CA2_OPT_VALUES_CONCURRENCY = 8;
    public static final int   SQL_CA2_SENSITIVITY_ADDITIONS  = 16;
    public static final int   SQL_CA2_SENSITIVITY_DELETIONS  = 32;
    public static final int   SQL_CA2_SENSITIVITY_UPDATES    = 64;
    public static final int   SQL_CA2_MAX_ROWS_SELECT        = 128;
    public static final int   SQL_CA2_MAX_ROWS_INSERT        = 256;
    public static final int   SQL_CA2_MAX_ROWS_DELETE        = 512;
    public static final int   SQL_CA2_MAX_ROWS_UPDATE        = 1024;
    public static final int   SQL_CA2_MAX_ROWS_CATALOG       = 2048;
    // all of the SQL_CA2_MAX_ROWS_* bits together
    public static final int   SQL_CA2_MAX_ROWS_AFFECTS_ALL   = 3968;
    /**
     * SQL_CA2_MAX_ROWS_AFFECTS_ALL equals 128 + 256 + 512 + 1024 + 2048; (info & 3968) == 3968
     * checks that every max-rows bit is set, whereas != 0 checks for any one of them.
     */
    public static final int   SQL_CA2_CRC_EXACT              = 4096;
    public static final int   SQL_CA2_CRC_APPROXIMATE        = 8192;
    /**
     * The three simulation options are separate bits, 16384, 32768 and 65536, so each is tested on
     * its own rather than read as one number.
     */
    public static final int   SQL_CA2_SIMULATE_NON_UNIQUE    = 16384;
    public static final int   SQL_CA2_SIMULATE_TRY_UNIQUE    = 32768;
    public static final int   SQL_CA2_SIMULATE_UNIQUE        = 65536;

    // SQLGetInfo(SQL_SQL92_NUMERIC_VALUE_FUNCTIONS)
    public static final int   SQL_SNVF_BIT_LENGTH            = 1;
    /**
     * Numeric value function flags use the low six bits, so support for all six is reported as 63.
     */
    public static final int   SQL_SNVF_CHAR_LENGTH           = 2;
    public static final int   SQL_SNVF_CHARACTER_LENGTH      = 4;
    public static final int   SQL_SNVF_EXTRACT               = 8;
    public static final int   SQL_SNVF_OCTET_LENGTH          = 16;
    public static final int   SQL_SNVF_POSITION              = 32;

    // SQLGetInfo(SQL_PARAM_ARRAY_SELECTS)
    public static final int   SQL_PAS_BATCH                  = 1;
    /**
     * Parameter-array select answers are enumerated 1 to 3, not bits: 3 is SQL_PAS_NO_SELECT
     * rather than BATCH together with NO_BATCH, so these are compared with ==.
     */
    public static final int   SQL_PAS_NO_BATCH               = 2;
    public static final int   SQL_PAS_NO_SELECT              = 3;

    // SQLGetInfo(SQL_PARAM_ARRAY_ROW_COUNTS)
    public static final int   SQL_PARC_BATCH                 = 1;
    /**
     * Parameter-array row count answers are likewise a choice between 1 and 2, compared for
     * equality.
     */
    public static final int   SQL_PARC_NO_BATCH              = 2;
}
