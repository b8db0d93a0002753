/*
 * Holds database capability values for a connection and answers one catalog request itself. It
 * checks the catalog, schema, table and key-4 arguments, turns escaped search patterns into
 * literal names, and runs a SELECT that matches no rows, so that the metadata of that result
 * describes the table's columns. initialize must run first: it stores the connection that
 * getStatement, getImplResultSet and getUserName dereference, and it settles catalogOptions from
 * connection properties. getImplResultSet returns null when it does not handle a request and an
 * EmptyResultSet when it handles it with no rows. Most other hooks return fixed defaults that
 * subclasses can override.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class MetaDataCache {
    
    private static String footprint = "$Revision$";
    
    public static final int NONE = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static final int OPTION_8 = 8;
    public static final int OPTION_9 = 9;
    public static final int OPTION_10 = 10;
    public static final int OPTION_11 = 11;
    public static final int OPTION_12 = 12;
    public static final int OPTION_13 = 13;
    public static final int OPTION_14 = 14;
    public static final int OPTION_15 = 15;
    public static final int OPTION_16 = 16;
    public static final int OPTION_17 = 17;
    public static final int OPTION_18 = 18;
    public static final int OPTION_19 = 19;
    public static final int OPTION_20 = 20;
    public static final int OPTION_21 = 21;
    public static final int OPTION_22 = 22;
    public static final int OPTION_23 = 23;
    public static final int OPTION_24 = 24;
    /**
     * Single-bit masks. getImplResultSet tests catalogOptions against CATALOG_FLAG_1 and
     * CATALOG_FLAG_4, and compares its scope value with CATALOG_FLAG_1 and CATALOG_FLAG_2.
     */
    protected static final int CATALOG_FLAG_0 = 0;
    protected static final int CATALOG_FLAG_1 = 1;
    protected static final int CATALOG_FLAG_2 = 2;
    protected static final int CATALOG_FLAG_4 = 4;
    protected static final int CATALOG_FLAG_8 = 8;

    // CatalogIncludesSynonyms=false resets the options to NONE
    public static final int DEFAULT_OPTION = OPTION_2;
    /**
     * Treated as a bit set. With the default 2, bit 4 is clear, so getImplResultSet returns null
     * for kind 2. A value such as 4 or 6 (bit 1 clear, bit 4 set) lets it through, while 5 is
     * rejected because bit 1 is set.
     */
    protected int catalogOptions = DEFAULT_OPTION;
    
    /**
     * Set only by initialize. getStatement, getImplResultSet and getUserName dereference it, so
     * they need initialize to have run.
     */
    private BaseConnection connection;
    /**
     * Taken from the connection in initialize, and null before it.
     */
    protected BaseExceptions exceptions;

    /**
     * Capability fields start as null. getImplResultSet reads catalogAtStart, schemaTerm,
     * catalogSeparator and identifierQuoteString when it builds its query.
     */
    public Boolean allProceduresCallable;
    public Boolean allTablesSelectable;
    public Boolean readOnly;
    public Boolean nullsSortedHigh;
    public Boolean nullsSortedLow;
    public Boolean nullsSortedAtStart;
    public Boolean nullsSortedAtEnd;
    public String productName;
    public String productVersion;
    public Boolean localFiles;
    public Boolean localFilePerTable;
    public Boolean mixedCaseIdentifiersSupported;
    public Boolean upperCaseIdentifiersStored;
    public Boolean lowerCaseIdentifiersStored;
    public Boolean mixedCaseIdentifiersStored;
    public Boolean mixedCaseQuotedIdentifiersSupported;
    public Boolean upperCaseQuotedIdentifiersStored;
    public Boolean lowerCaseQuotedIdentifiersStored;
    public Boolean mixedCaseQuotedIdentifiersStored;
    /**
     * Quote that quoteIdentifier places around catalog, schema and table names. A null or blank
     * value restricts those names to word characters.
     */
    public String identifierQuoteString;

    public String sqlKeywords;
    public String numericFunctions;
    public String stringFunctions;
    public String systemFunctions;
    public String timeDateFunctions;
    public String searchStringEscape;

    public String extraNameCharacters;
    public Boolean alterTableWithAddColumn;
    public Boolean alterTableWithDropColumn;
    public Boolean columnAliasing;
    public Boolean nullPlusNonNullIsNull;
    public Boolean convertSupported;
    public Boolean tableCorrelationNames;
    public Boolean differentTableCorrelationNames;
    public Boolean expressionsInOrderBy;
    public Boolean orderByUnrelated;
    public Boolean groupBySupported;
    public Boolean groupByUnrelated;
    public Boolean groupByBeyondSelect;
    public Boolean likeEscapeClause;
    public Boolean multipleResultSets;
    public Boolean multipleTransactions;
    public Boolean nonNullableColumns;
    public Boolean minimumSQLGrammar;
    public Boolean coreSQLGrammar;
    public Boolean extendedSQLGrammar;
    public Boolean ansi92EntryLevelSQL;
    public Boolean ansi92IntermediateSQL;
    public Boolean ansi92FullSQL;
    public Boolean integrityEnhancementFacility;
    public Boolean outerJoins;
    public Boolean fullOuterJoins;
    public Boolean limitedOuterJoins;
    public String schemaTerm;
    public String procedureTerm;
    public String catalogTerm;
    public Boolean catalogAtStart;
    public String catalogSeparator;
    public Boolean schemasInDataManipulation;
    public Boolean schemasInProcedureCalls;
    public Boolean schemasInTableDefinitions;
    public Boolean schemasInIndexDefinitions;
    public Boolean schemasInPrivilegeDefinitions;
    public Boolean catalogsInDataManipulation;
    public Boolean catalogsInProcedureCalls;
    public Boolean catalogsInTableDefinitions;
    public Boolean catalogsInIndexDefinitions;
    public Boolean catalogsInPrivilegeDefinitions;
    public Boolean positionedDelete;
    public Boolean positionedUpdate;
    public Boolean selectForUpdate;
    public Boolean storedProcedures;
    public Boolean subqueriesInComparisons;
    public Boolean subqueriesInExists;
    public Boolean subqueriesInIns;
    public Boolean subqueriesInQuantifieds;
    public Boolean correlatedSubqueries;
    public Boolean unionSupported;
    public Boolean unionAllSupported;
    public Boolean flag65;
    public Boolean openCursorsAcrossRollback;
    public Boolean openStatementsAcrossCommit;
    public Boolean openStatementsAcrossRollback;

    public Integer maxBinaryLiteralLength;
    public Integer maxCharLiteralLength;
    public Integer maxColumnNameLength;
    public Integer maxColumnsInGroupBy;
    public Integer maxColumnsInIndex;
    public Integer maxColumnsInOrderBy;
    public Integer maxColumnsInSelect;
    public Integer maxColumnsInTable;
    public Integer maxConnections;
    public Integer maxCursorNameLength;
    public Integer maxIndexLength;
    public Integer maxSchemaNameLength;
    public Integer maxProcedureNameLength;
    public Integer maxCatalogNameLength;
    public Integer maxRowSize;
    public Boolean maxRowSizeIncludesBlobs;
    public Integer maxStatementLength;
    public Integer maxStatements;
    public Integer maxTableNameLength;
    public Integer maxTablesInSelect;
    public Integer maxUserNameLength;
    public Integer defaultTransactionIsolation;
    
    public Boolean transactionsSupported;
    public Boolean isolationReadCommitted;
    public Boolean isolationReadUncommitted;
    public Boolean isolationRepeatableRead;
    public Boolean isolationSerializable;
    public Boolean ddlAndDmlTransactions;
    public Boolean dmlTransactionsOnly;
    public Boolean ddlCausesTransactionCommit;
    public Boolean ddlIgnoredInTransactions;
    public Boolean scrollInsensitiveSupported;
    public Boolean scrollSensitiveSupported;
    public Boolean flag82;
    public Boolean flag83;
    public Boolean ownUpdatesVisible;
    public Boolean flag85;
    public Boolean flag86;
    public Boolean ownDeletesVisible;
    public Boolean flag88;
    public Boolean flag89;
    public Boolean ownInsertsVisible;
    public Boolean othersUpdatesVisibleForwardOnly;
    public Boolean othersUpdatesVisibleInsensitive;
    public Boolean othersUpdatesVisibleSensitive;
    public Boolean othersDeletesVisibleForwardOnly;
    public Boolean othersDeletesVisibleInsensitive;
    public Boolean othersDeletesVisibleSensitive;
    public Boolean othersInsertsVisibleForwardOnly;
    public Boolean othersInsertsVisibleInsensitive;
    public Boolean othersInsertsVisibleSensitive;
    public Boolean flag100;
    public Boolean flag101;
    public Boolean flag102;
    public Boolean flag103;
    public Boolean flag104;
    public Boolean deletesDetected;
    public Boolean flag106;
    public Boolean flag107;
    public Boolean flag108;
    public Boolean flag109;
    public Boolean locatorsUpdateCopy;
    public Boolean savepoints;
    public Boolean namedParameters;
    public Boolean multipleOpenResults;
    public Boolean generatedKeys;
    public Boolean flag115;
    public Boolean flag116;

    public Integer databaseMajorVersion;
    public Integer databaseMinorVersion;
    public Integer sqlStateType;
    public Boolean isolationNone;
    public Integer clientApplicationNameLength;
    public Integer clientHostNameLength;
    public Integer clientUserLength;
    public Integer clientAccountingInfoLength;
    public Boolean storedFunctionsUsingCallSyntax;
    public Boolean autoCommitFailureClosesAllResultSets;
    public Integer clientActionLength;
    public Integer clientIdLength;

    public Integer clientModuleLength;
    public Integer clientProgramIdLength;

    /**
     * Instance fields, not static, so each object carries its own copy. Values equal their suffix
     * through CODE_106. CODE_107 is 10700, CODE_108 is 107, and CODE_109 is 154, the same value as
     * CODE_154. CODE_110 through CODE_151 are two below their suffix, and from CODE_152 on the
     * value equals the suffix again.
     */
    public final int CODE_1 = 1;
    public final int CODE_2 = 2;
    public final int CODE_3 = 3;
    public final int CODE_4 = 4;
    public final int CODE_5 = 5;
    public final int CODE_6 = 6;
    public final int CODE_7 = 7;
    public final int CODE_8 = 8;
    public final int CODE_9 = 9;
    public final int CODE_10 = 10;
    public final int CODE_11 = 11;
    public final int CODE_12 = 12;
    public final int CODE_13 = 13;
    public final int CODE_14 = 14;
    public final int CODE_15 = 15;
    public final int CODE_16 = 16;
    public final int CODE_17 = 17;
    public final int CODE_18 = 18;    
    public final int CODE_19 = 19;    
    public final int CODE_20 = 20;    
    public final int CODE_21 = 21;
    public final int CODE_22 = 22;
    public final int CODE_23 = 23;
    public final int CODE_24 = 24;
    
    
    public final int CODE_25 = 25;
    public final int CODE_26 = 26;    
    public final int CODE_27 = 27;    
    public final int CODE_28 = 28;    
    public final int CODE_29 = 29;
    public final int CODE_30 = 30;
    public final int CODE_31 = 31;    
    public final int CODE_32 = 32;    
    public final int CODE_33 = 33;    
    public final int CODE_34 = 34;
    public final int CODE_35 = 35;
    public final int CODE_36 = 36;
    public final int CODE_37 = 37;    
    public final int CODE_38 = 38;
    
    public final int CODE_39 = 39;
    public final int CODE_40 = 40;
    public final int CODE_41 = 41;
    public final int CODE_42 = 42;
    public final int CODE_43 = 43;
    public final int CODE_44 = 44;    
    public final int CODE_45 = 45;    
    public final int CODE_46 = 46;
    
    public final int CODE_47 = 47;    
    public final int CODE_48 = 48;    
    public final int CODE_49 = 49;
    public final int CODE_50 = 50;
    public final int CODE_51 = 51;
    public final int CODE_52 = 52;
    public final int CODE_53 = 53;

    public final int CODE_54 = 54;
    public final int CODE_55 = 55;
    public final int CODE_56 = 56;
    public final int CODE_57 = 57;
    public final int CODE_58 = 58;
    public final int CODE_59 = 59;
    public final int CODE_60 = 60;    
    public final int CODE_61 = 61;
    
    public final int CODE_62 = 62;
    public final int CODE_63 = 63;
    public final int CODE_64 = 64;
    public final int CODE_65 = 65;
    public final int CODE_66 = 66;
    public final int CODE_67 = 67;
    public final int CODE_68 = 68;    
    public final int CODE_69 = 69;
    
    public final int CODE_70 = 70;
    public final int CODE_71 = 71;
    public final int CODE_72 = 72;
    public final int CODE_73 = 73;
    public final int CODE_74 = 74;
    public final int CODE_75 = 75;
    public final int CODE_76 = 76;    
    public final int CODE_77 = 77;
    
    public final int CODE_78 = 78;
    public final int CODE_79 = 79;
    public final int CODE_80 = 80;
    public final int CODE_81 = 81;
    public final int CODE_82 = 82;
    public final int CODE_83 = 83;
    public final int CODE_84 = 84;    
    public final int CODE_85 = 85;
    
    public final int CODE_86 = 86;
    public final int CODE_87 = 87;
    public final int CODE_88 = 88;
    public final int CODE_89 = 89;
    public final int CODE_90 = 90;
    public final int CODE_91 = 91;
    public final int CODE_92 = 92;    
    public final int CODE_93 = 93;
    
    public final int CODE_94 = 94;
    public final int CODE_95 = 95;
    public final int CODE_96 = 96;
    public final int CODE_97 = 97;
    public final int CODE_98 = 98;
    public final int CODE_99 = 99;
    public final int CODE_100 = 100;    
    public final int CODE_101 = 101;
    
    public final int CODE_102 = 102;
    public final int CODE_103 = 103;
    public final int CODE_104 = 104;
    public final int CODE_105 = 105;
    public final int CODE_106 = 106;
    public final int CODE_107 = 10700;
    public final int CODE_108 = 107;
    public final int CODE_109 = 154;
    
    public final int CODE_110 = 108;
    public final int CODE_111 = 109;
    public final int CODE_112 = 110;
    public final int CODE_113 = 111;
    public final int CODE_114 = 112;
    public final int CODE_115 = 113;
    public final int CODE_116 = 114;    
    public final int CODE_117 = 115;
    
    public final int CODE_118 = 116;
    public final int CODE_119 = 117;
    public final int CODE_120 = 118;
    public final int CODE_121 = 119;
    public final int CODE_122 = 120;
    public final int CODE_123 = 121;
    public final int CODE_124 = 122;    
    public final int CODE_125 = 123;
    
    public final int CODE_126 = 124;
    public final int CODE_127 = 125;
    public final int CODE_128 = 126;
    public final int CODE_129 = 127;
    public final int CODE_130 = 128;
    public final int CODE_131 = 129;
    public final int CODE_132 = 130;    
    public final int CODE_133 = 131;
    
    public final int CODE_134 = 132;
    public final int CODE_135 = 133;
    public final int CODE_136 = 134;
    public final int CODE_137 = 135;
    public final int CODE_138 = 136;
    public final int CODE_139 = 137;
    public final int CODE_140 = 138;    
    public final int CODE_141 = 139;
    
    public final int CODE_142 = 140;
    public final int CODE_143 = 141;
    public final int CODE_144 = 142;
    public final int CODE_145 = 143;
    public final int CODE_146 = 144;
    public final int CODE_147 = 145;
    public final int CODE_148 = 146;    
    public final int CODE_149 = 147;
    
    public final int CODE_150 = 148;
    public final int CODE_151 = 149;
    public final int CODE_152 = 152;
    public final int CODE_153 = 153;
    public final int CODE_154 = 154;
    public final int CODE_155 = 155;
    public final int CODE_156 = 156;    
    public final int CODE_157 = 157;
    
    public final int CODE_158 = 158;
    public final int CODE_159 = 159;
    public final int CODE_160 = 160;
    public final int CODE_161 = 161;
    public final int CODE_162 = 162;
    public final int CODE_163 = 163;
    public final int CODE_164 = 164;

    static final int STATE_0 = 0;
    static final int STATE_1 = 1;
    static final int STATE_2 = 2;

    /**
     * Does no setup. initialize supplies the connection and must be called before any method that
     * uses it.
     */
    public MetaDataCache() throws SQLException {
        
    }
    
    /**
     * Reaches the implementation object through the stored connection, so calling it before
     * initialize fails with a NullPointerException.
     */
    protected AbstractConnectionImpl getStatement() throws SQLException {
        return connection.implConnection;
    }

    /**
     * Stores the connection and its exceptions object, then settles catalogOptions from two
     * connection properties in turn. Any exception while reading a property is swallowed and
     * leaves the value from the step before.
     */
    public void initialize(BaseConnection conn) throws SQLException {

        connection = conn;
        exceptions = conn.exceptions;
        
        try {
            String value = connection.getConnectionProperties().get("CatalogIncludesSynonyms");
             
            if (value != null) {
                // Only the value false, in any letter case, changes the option; true or any other
                // text keeps DEFAULT_OPTION.
                if (value.compareToIgnoreCase("false") == 0) {
                    catalogOptions = MetaDataCache.NONE;
                }
            }
        } catch (Exception oops) {
        }
        
        // an explicit CatalogOptions value overrides the above
        try {
            String value = connection.getConnectionProperties().get("CatalogOptions");
             
            if (value != null) {
                // A non-numeric value such as abc throws NumberFormatException, which the catch
                // ignores, so the result of the CatalogIncludesSynonyms step stays.
                catalogOptions = Integer.parseInt(value);
            }
        } catch (Exception oops) {
        }
    }

    /**
     * Accepts options without storing them; catalogOptions is unaffected.
     */
    public void setOptions(int options) throws SQLException {

    }

    /**
     * Reports no conversion as supported for any pair of types.
     */
    public boolean supportsConvert(int fromSQLType, int toSQLType) throws SQLException {
     
        return false;
    }

    /**
     * Default supplies no SQL text and returns null for every request.
     */
    protected String getResultSetSQL(int which, ParameterSet params, ColumnIndexList columnMap) throws SQLException {
    
        return null;    
    }
    
    /**
     * Default provides no catalog query and returns null.
     */
    protected ColumnInfoList getCatalogQuery(ColumnIndexList columnMap) throws SQLException {
    
        return null;
    }
    
    /**
     * Linear search for ch starting at offset. Returns its index, or -1, including when offset is
     * already at or past the end. For example, in a%b with offset 2 no percent remains, so the
     * result is -1.
     */
    private int indexOfChar(StringBuilder sb, char ch, int offset) {
        int result = -1;
        int length = sb.length();
        boolean done = false;
        
        if (offset >= length) return result;
        
        while (!done) {
            if (sb.charAt(offset) == ch) {
                result = offset;
                break;
            }
            
            offset++;
            
            if (offset >= length) done = true;
        }
    
        return result;
    }
    
    /**
     * Turns a search pattern into a literal name, or null if the pattern holds a real wildcard.
     * Each % and _ must be preceded by a backslash, which is removed. Each remaining backslash
     * must be doubled, and one of the pair is removed. Example: a\_b becomes a_b, while a_b gives
     * null because its underscore has no backslash.
     */
    private String convertSearchPattern(String original) {
        String result = null;
        StringBuilder sb = new StringBuilder(original);
        
        int percent = indexOfChar(sb, '%', 0);
        
        // bogus if the percent is first, bail
        if (percent == 0) return result;
        
        // make sure every percent is escaped, if not, bail
        while (percent != -1) {
            
            // percent is at least 1 here, since a leading % already returned, so percent - 1 is in
            // range on every pass.
            if (sb.charAt(percent - 1) != '\\') return result;
            
            // Deleting the backslash shifts the % down to index percent - 1, so the next search,
            // starting at percent, begins just past it.
            sb.deleteCharAt(percent - 1);
            
            if (percent < sb.length()) {
                percent = indexOfChar(sb, '%', percent);
            }
            else {
                percent = -1;
            }
        }
        
        int underscore = indexOfChar(sb, '_', 0);
        
        // bogus if the underscore is first, bail
        if (underscore == 0) return result;
        
        while (underscore != -1) {
            
            if (sb.charAt(underscore - 1) != '\\') return result;
            
            // Same scheme as for %: the underscore moves down one place and the search resumes
            // just after it.
            sb.deleteCharAt(underscore - 1);
            
            if (underscore < sb.length()) {
                underscore = indexOfChar(sb, '_', underscore);
            }
            else {
                underscore = -1;
            }
        }
        
        // Every escaping backslash is gone by now. Any backslash left must be the first of a
        // doubled pair; a lone or trailing one gives null. Example: a\\b becomes a\b.
        int slash = indexOfChar(sb, '\\', 0);
        
        while (slash != -1) {
            if ((slash + 1) >= sb.length()) return result;
            
            if (sb.charAt(slash + 1) != '\\') return result;
            
            sb.deleteCharAt(slash);  // backslash-backslash
            
            // After the first backslash is deleted, the kept one sits at slash. Stepping past it
            // stops it from being read as the start of another pair.
            slash++;
            
            if (slash < sb.length()) {
                slash = indexOfChar(sb, '\\', slash);
            }
            else {
                slash = -1;
            }
        }
        
        result = sb.toString();
        
        return result;
    }

    /**
     * Answers only kind 2, and only when catalogOptions has bit 1 clear and bit 4 set; every other
     * kind returns null at once. Arguments are read from params by keys 1 to 4 as catalog, schema,
     * table and unavoidable. Each can end the request early, either with null (not handled here)
     * or with an EmptyResultSet (handled, no rows).
     */
    protected ImplResultSet getImplResultSet(int kind, ParameterSet params, ColumnIndexList which, ColumnDescriptors columnMap) throws SQLException {

        ImplResultSet result = null;
        int scope;
        
        switch (kind) {
            case 2:
                if ((catalogOptions & CATALOG_FLAG_1) != 0) return result;
                if ((catalogOptions & CATALOG_FLAG_4) == 0) return result;
                
                break;
            default:
                return result;
        }
    
        // A catalog argument that is null or empty means the connection's current catalog. Any
        // other value must match it exactly, with case-sensitive compareTo, or the answer is
        // empty.
        String currentCatalog = connection.getCatalog();
        String hereCatalog =  (String) params.getByKey(1);
    
        if ((hereCatalog == null) || (hereCatalog.length() == 0)) {
            hereCatalog = currentCatalog;
        }
        else {
            if (hereCatalog.compareTo(currentCatalog) != 0) {
                result = new EmptyResultSet();
                return result;
            }
        }
    
        // scope 0 leaves the catalog out of the query. scope 1 writes it before the schema and
        // table, and scope 2 writes it after the table, as catalogAtStart selects.
        if (hereCatalog.length() == 0) {
            scope = 0;
        }
        else if (this.catalogAtStart) {
            scope = 1;
        }
        else {
            scope = 2;
        }

        String schema = (String) params.getByKey(2);

        // When schemaTerm is non-empty, a schema name is required: null is not handled, empty
        // gives no rows, and a pattern must convert to a literal name. When schemaTerm is null or
        // empty, only a null or empty schema may proceed.
        if ((this.schemaTerm != null) && (this.schemaTerm.length() > 0)) {
            if (schema == null) {
                // Don't know how to interpret this right now
                result = null;
                return result;
            }
            else if (schema.length() == 0) {
                result = new EmptyResultSet();
                return result;
            }
            else {
                schema = convertSearchPattern(schema);
                
                if (schema == null) {
                    return null;
                }
            }
        }
        else {
            if ((schema != null) && (schema.length() != 0)) {
                result = new EmptyResultSet();
                return result;
            }
        }

        String table = (String) params.getByKey(3);

        // A null table returns result, which is still null at this point.
        if (table == null) {
            return result;
        }
        else if (table.length() == 0) {
            result = new EmptyResultSet();
            return result;
        }

        // Unlike the schema, the table is always converted, and a pattern with an unescaped
        // wildcard ends the request with null.
        table = convertSearchPattern(table);
        
        if (table == null) {
            return null;
        }
        
        String unavoidable = (String) params.getByKey(4);
    
        // Key 4 must be absent or exactly % after trimming, so only a match-all pattern is
        // answered.
        if ((unavoidable != null) && (unavoidable.trim().equalsIgnoreCase("%") == false)) {
            // not supported here
            return result;
        }

        // Without a usable quote only plain names can be written into the query; the request is
        // not answered here for any other.
        if ((quoteIdentifier(hereCatalog) == null) || (quoteIdentifier(schema) == null) || (quoteIdentifier(table) == null)) {
            // With a null name, quoteIdentifier still returns a string, so a null schema passes
            // this check.
            return null;
        }

        // Example with quote `, separator . and scope 1: catalog c, schema s and table t give
        // SELECT * FROM `c`.`s`.`t` WHERE 0=1.
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        // the catalog goes either before or after the table name
        
        if (scope == CATALOG_FLAG_1) {
            sb.append(quoteIdentifier(hereCatalog) + this.catalogSeparator);
        }

        // The schema part is skipped when null or empty, as happens when schemaTerm is empty.
        if ((schema != null) && (schema.length() > 0)) {
            sb.append(quoteIdentifier(schema) + ".");
        }

        sb.append(quoteIdentifier(table));
    
        if (scope == CATALOG_FLAG_2) {
            sb.append(this.catalogSeparator + quoteIdentifier(hereCatalog));
        }

        // add a false predicate to get metadata back without fetching any rows
        sb.append(" WHERE 0=1");
        
        // Forward-only, read-only statement opened with the connection's current holdability. It
        // is closed on every exit below, either directly on failure or through the returned
        // result's close.
        BaseStatement metaDataImpl = DriverFactory.creator.createStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, connection.implConnection.getCurrentHoldability());
        ResultSet metaDataResultSet = null;
        ResultSetMetaData metaDataMetaData;
     
        try
        {
            metaDataResultSet = metaDataImpl.executeQuery(sb.toString());
            metaDataMetaData = metaDataResultSet.getMetaData();
        }
        catch (SQLException oops) {
            // A failing query closes the statement. SQLState 42S02 gives an empty answer; any
            // other error returns null, and the exception is dropped.
            closeQuietly(metaDataImpl);
            if ("42S02".equalsIgnoreCase(oops.getSQLState())) {
                // empty result set
                result = new EmptyResultSet();
            }
            
            return result;
        }
    
        // Without metadata there are no columns to report, so the statement is closed and an empty
        // answer is returned.
        if (metaDataMetaData == null) {
            closeQuietly(metaDataImpl);
            result = new EmptyResultSet();
            
            return result;
        }

        // reset the request state
        params.markComplete(false);

        // These two calls are reached only after the query and its metadata succeeded.
        which.markClosed();

        // The statement stays open while the rows are read, because IS_AUTOINCREMENT asks the
        // metadata of its result set; it is closed together with the returned result.
        result = new ColumnMetadataResultSet(connection.implConnection, metaDataMetaData, hereCatalog, schema, table) {
            @Override
            public void close() throws SQLException {
                // The parent close runs first, then the statement is closed, with any SQLException
                // from that second close ignored.
                super.close();
                closeQuietly(metaDataImpl);
            }
        };
    
        return result;
    }

    /**
     * Closes a statement on cleanup paths and ignores SQLException, so it cannot replace the
     * method's own result.
     */
    private static void closeQuietly(BaseStatement statement) {
        try {
            statement.close();
        } catch (SQLException ignore) {
        }
    }

    /**
     * Embedded quote characters are doubled. For example, with quote " the name a"b becomes
     * "a""b". When there is no usable quote or the name is null, the parts are only concatenated;
     * without a usable quote, a name of other than letters, digits and underscores can't be
     * escaped and gives null.
     */
    private String quoteIdentifier(String name) {
        String quote = this.identifierQuoteString;
        if ((quote == null) || (quote.trim().length() == 0) || (name == null)) {
            // (?U)\w* matches word characters under Unicode rules, meaning letters, marks, digits
            // and connector punctuation such as _, and it also matches the empty string. A null
            // name skips the check and is concatenated as is.
            return ((name == null) || name.matches("(?U)\\w*")) ? quote + name + quote : null;
        }
        // replace swaps every occurrence of the whole quote string, which may be longer than one
        // character. A name with no quote in it is just wrapped.
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Default supplies no type list and returns null.
     */
    protected StringList getTypesResultSet() throws SQLException {

        StringList result = null;

        return result;
    }
    
    /**
     * Default reports catalogs as supported.
     */
    protected boolean isCatalogSupported() {
        return true;
    }

    /**
     * Returns null when the connection properties have no user or when getUser returns null.
     */
    protected String getUserName() throws SQLException {
        // extracts the user name from the connection
        String name = null;
        
        if (connection.connectionProperties.hasUser() == false) {
            return name;
        }

        char[] array = connection.connectionProperties.getUser();
        if (array != null) {
            // The String is built before the wipe, so it keeps the characters while the array is
            // zeroed.
            name = new String(array);
            // wipe the returned characters
            for (int i = 0; i < array.length; i++) {
                array[i] = 0;
            }
        }
        
        return name;
    }
    
    /**
     * Returns the same text for every typeName.
     */
    protected String getDescription(String typeName) throws SQLException {

        return "Stored local to driver";
    }
    
    /**
     * Default exposes no extra columns for any method ordinal. The two methods below match it,
     * with null ordinals and a count of 0.
     */
    protected boolean exposeDatabaseMetaDataExtraColumns(int methodOrdinal) {
        return false;
    }
    
    protected short [] getDatabaseMetaDataExtraColumnsOrdinals(int methodOrdinal) throws SQLException {
        
        short [] result = null;

        return result;
    }

    protected short getDatabaseMetaDataExtraColumnsCount(int methodOrdinal) throws SQLException {
        
        short result = 0;

        return result;
    }
}
