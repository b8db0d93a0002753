/*
 * Takes a snapshot of a JDBC DatabaseMetaData into plain fields and later transfers that snapshot
 * into a MetaDataCache. Data moves in one direction. load calls one getter on the live metadata
 * for each field and stores the result. copyTo then assigns each held value to its matching
 * MetaDataCache field, where most names are shorter. load must run before copyTo, because an
 * instance that was never loaded hands on Java defaults (false, 0, null). Neither method keeps a
 * reference to its argument after it returns.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Provides access to general information about the database.
 */
public class MetaDataInfo {

	//~ Instance fields --------------------------------------------------------

	// Database metadata info
	private boolean allProceduresAreCallable;
	/**
	 * Only load writes the fields from here down, and only copyTo reads them. No other code in the
	 * class touches them, so a new instance holds false, 0 and null until load runs.
	 */
	private boolean allTablesAreSelectable;
	private boolean readOnly;
	/**
	 * The four null-sorting flags are stored independently. Nothing here checks or enforces that
	 * only one of them is true, so the cache gets whatever combination the driver reports.
	 */
	private boolean nullsSortedHigh;
	private boolean nullsSortedLow;
	private boolean nullsSortedAtStart;
	private boolean nullsSortedAtEnd;
	/**
	 * Holds whatever string the driver returns, including null. copyTo hands the same reference on
	 * without parsing it.
	 */
	private String databaseProductName;
	private String databaseProductVersion;
	private boolean usesLocalFiles;
	private boolean usesLocalFilePerTable;
	/**
	 * The case flags come in two groups of four: one for unquoted identifiers and one for quoted
	 * identifiers. The same order is kept in load and copyTo, so a missing pair is easy to spot.
	 */
	private boolean supportsMixedCaseIdentifiers;
	private boolean storesUpperCaseIdentifiers;
	private boolean storesLowerCaseIdentifiers;
	private boolean storesMixedCaseIdentifiers;
	private boolean supportsMixedCaseQuotedIdentifiers;
	private boolean storesUpperCaseQuotedIdentifiers;
	private boolean storesLowerCaseQuotedIdentifiers;
	private boolean storesMixedCaseQuotedIdentifiers;
	/**
	 * Under the JDBC contract this is a single space when the database does not support identifier
	 * quoting. Code that wraps names in it must treat a space as meaning no quoting.
	 */
	private String identifierQuoteString;
	private String sqlKeywords; // Comma-separated list of database-specific SQL keywords
	private String numericFunctions; // Comma-separated list of math functions
	private String stringFunctions; // Comma-separated list of string functions
	private String systemFunctions; // Comma-separated list of system functions
	private String timeDateFunctions; // Comma-separated list of time and date
									  // functions
	private String searchStringEscape;
	/**
	 * searchStringEscape above is the string that escapes the underscore and percent wildcards in
	 * metadata pattern arguments. extraNameCharacters lists the characters, beyond letters, digits
	 * and underscore, that unquoted names may contain.
	 */
	private String extraNameCharacters;
	private boolean supportsAlterTableWithAddColumn;
	private boolean supportsAlterTableWithDropColumn;
	private boolean supportsColumnAliasing;
	private boolean nullPlusNonNullIsNull;
	private boolean supportsConvert;
	private boolean supportsTableCorrelationNames;
	private boolean supportsDifferentTableCorrelationNames;
	private boolean supportsExpressionsInOrderBy;
	private boolean supportsOrderByUnrelated;
	private boolean supportsGroupBy;
	private boolean supportsGroupByUnrelated;
	private boolean supportsGroupByBeyondSelect;
	private boolean supportsLikeEscapeClause;
	private boolean supportsMultipleResultSets;
	private boolean supportsMultipleTransactions;
	private boolean supportsNonNullableColumns;
	/**
	 * The three ODBC grammar levels and the three ANSI-92 levels are kept as separate flags rather
	 * than one level value. A caller that needs the highest supported level must test them in
	 * turn: for example, core true and extended false means core.
	 */
	private boolean supportsMinimumSqlGrammar;
	private boolean supportsCoreSqlGrammar;
	private boolean supportsExtendedSqlGrammar;
	private boolean supportsAnsi92EntryLevelSql;
	private boolean supportsAnsi92IntermediateSql;
	private boolean supportsAnsi92FullSql;
	private boolean supportsIntegrityEnhancementFacility;
	private boolean supportsOuterJoins;
	private boolean supportsFullOuterJoins;
	private boolean supportsLimitedOuterJoins;
	/**
	 * These are the vendor's preferred words for schema, procedure and catalog. They are stored as
	 * text only and do not change how any name is built here.
	 */
	private String schemaTerm;
	private String procedureTerm;
	private String catalogTerm;
	/**
	 * Read together with catalogSeparator, this tells where the catalog goes in a qualified name.
	 * For example, true with a separator of "." gives cat.schema.table, while false puts the
	 * catalog after the table.
	 */
	private boolean catalogAtStart;
	private String catalogSeparator;
	private boolean supportsSchemasInDataManipulation;
	private boolean supportsSchemasInProcedureCalls;
	private boolean supportsSchemasInTableDefinitions;
	private boolean supportsSchemasInIndexDefinitions;
	private boolean supportsSchemasInPrivilegeDefinitions;
	private boolean supportsCatalogsInDataManipulation;
	private boolean supportsCatalogsInProcedureCalls;
	private boolean supportsCatalogsInTableDefinitions;
	private boolean supportsCatalogsInIndexDefinitions;
	private boolean supportsCatalogsInPrivilegeDefinitions;
	private boolean supportsPositionedDelete;
	private boolean supportsPositionedUpdate;
	private boolean supportsSelectForUpdate;
	private boolean supportsStoredProcedures;
	private boolean supportsSubqueriesInComparisons;
	private boolean supportsSubqueriesInExists;
	private boolean supportsSubqueriesInIns;
	private boolean supportsSubqueriesInQuantifieds;
	private boolean supportsCorrelatedSubqueries;
	private boolean supportsUnion;
	private boolean supportsUnionAll;
	/**
	 * The four open cursor and open statement flags are held under descriptive names here. In
	 * copyTo the cursor-across-commit flag is the only one of them whose cache field is flag65.
	 */
	private boolean supportsOpenCursorsAcrossCommit;
	private boolean supportsOpenCursorsAcrossRollback;
	private boolean supportsOpenStatementsAcrossCommit;
	private boolean supportsOpenStatementsAcrossRollback;
	/**
	 * The limits follow the JDBC rule that 0 means no limit or unknown. A check like length > max
	 * must therefore test max > 0 first. For example, with maxColumnNameLength 0, a 300-character
	 * name must not be rejected by that check.
	 */
	private int maxBinaryLiteralLength;
	private int maxCharLiteralLength;
	private int maxColumnNameLength;
	private int maxColumnsInGroupBy;
	private int maxColumnsInIndex;
	private int maxColumnsInOrderBy;
	private int maxColumnsInSelect;
	private int maxColumnsInTable;
	private int maxConnections;
	private int maxCursorNameLength;
	private int maxIndexLength;
	private int maxSchemaNameLength;
	private int maxProcedureNameLength;
	private int maxCatalogNameLength;
	private int maxRowSize;
	/**
	 * Tells whether maxRowSize counts LONGVARCHAR and LONGVARBINARY columns, so the two values
	 * must be read together to judge a row's size.
	 */
	private boolean doesMaxRowSizeIncludeBlobs;
	private int maxStatementLength;
	private int maxStatements;
	private int maxTableNameLength;
	private int maxTablesInSelect;
	private int maxUserNameLength;
	/**
	 * Holds one of the java.sql.Connection isolation constants, such as 2 for
	 * TRANSACTION_READ_COMMITTED or 8 for TRANSACTION_SERIALIZABLE. It is kept as a raw int with
	 * no range check.
	 */
	private int defaultTransactionIsolation;
	private boolean supportsTransactions;
	/**
	 * The four flags from here describe how schema changes mix with transactions. Each is stored
	 * as reported, independent of supportsTransactions above.
	 */
	private boolean supportsDataDefinitionAndDataManipulationTransactions;
	private boolean supportsDataManipulationTransactionsOnly;
	private boolean dataDefinitionCausesTransactionCommit;
	private boolean dataDefinitionIgnoredInTransactions;
	private boolean supportsBatchUpdates;
	private boolean supportsSavepoints;
	private boolean supportsNamedParameters;
	private boolean supportsMultipleOpenResults;
	private boolean supportsGetGeneratedKeys;
	/**
	 * The numeric versions are read apart from the free-form databaseProductVersion string. For
	 * example, major 2 and minor 1 mean 2.1, while the string may carry more detail. Nothing here
	 * checks that the two agree.
	 */
	private int databaseMajorVersion;
	private int databaseMinorVersion;
	private boolean supportsStoredFunctionsUsingCallSyntax;

	//~ Methods ----------------------------------------------------------------

	/**
	* Loads the data from the source DatabaseMetaData into this object.
	*/
	void load(DatabaseMetaData metaData) throws SQLException {
		// Each getter is called exactly once, in field order, and its result is stored directly,
		// with no caching or retry. If any call throws SQLException, the exception propagates at
		// once. Fields assigned before it keep their new values and later fields keep their
		// earlier ones, so the object then mixes two readings.
		this.allProceduresAreCallable = metaData.allProceduresAreCallable();
		this.allTablesAreSelectable = metaData.allTablesAreSelectable();
		this.readOnly = metaData.isReadOnly();
		this.nullsSortedHigh = metaData.nullsAreSortedHigh();
		this.nullsSortedLow = metaData.nullsAreSortedLow();
		this.nullsSortedAtStart = metaData.nullsAreSortedAtStart();
		this.nullsSortedAtEnd = metaData.nullsAreSortedAtEnd();
		// The product name and version are taken as plain strings. No parsing or trimming happens
		// here.
		this.databaseProductName = metaData.getDatabaseProductName();
		this.databaseProductVersion = metaData.getDatabaseProductVersion();
		this.usesLocalFiles = metaData.usesLocalFiles();
		this.usesLocalFilePerTable = metaData.usesLocalFilePerTable();
		this.supportsMixedCaseIdentifiers = metaData.supportsMixedCaseIdentifiers();
		this.storesUpperCaseIdentifiers = metaData.storesUpperCaseIdentifiers();
		this.storesLowerCaseIdentifiers = metaData.storesLowerCaseIdentifiers();
		this.storesMixedCaseIdentifiers = metaData.storesMixedCaseIdentifiers();
		this.supportsMixedCaseQuotedIdentifiers = metaData.supportsMixedCaseQuotedIdentifiers();
		this.storesUpperCaseQuotedIdentifiers = metaData.storesUpperCaseQuotedIdentifiers();
		this.storesLowerCaseQuotedIdentifiers = metaData.storesLowerCaseQuotedIdentifiers();
		this.storesMixedCaseQuotedIdentifiers = metaData.storesMixedCaseQuotedIdentifiers();
		// The quote string and the function and keyword lists are stored exactly as the driver
		// gives them. A later load replaces each of them whole.
		this.identifierQuoteString = metaData.getIdentifierQuoteString();
		this.sqlKeywords = metaData.getSQLKeywords();
		this.numericFunctions = metaData.getNumericFunctions();
		this.stringFunctions = metaData.getStringFunctions();
		this.systemFunctions = metaData.getSystemFunctions();
		this.timeDateFunctions = metaData.getTimeDateFunctions();
		this.searchStringEscape = metaData.getSearchStringEscape();
		this.extraNameCharacters = metaData.getExtraNameCharacters();
		this.supportsAlterTableWithAddColumn = metaData.supportsAlterTableWithAddColumn();
		this.supportsAlterTableWithDropColumn = metaData.supportsAlterTableWithDropColumn();
		this.supportsColumnAliasing = metaData.supportsColumnAliasing();
		this.nullPlusNonNullIsNull = metaData.nullPlusNonNullIsNull();
		this.supportsConvert = metaData.supportsConvert();
		this.supportsTableCorrelationNames = metaData.supportsTableCorrelationNames();
		this.supportsDifferentTableCorrelationNames = metaData.supportsDifferentTableCorrelationNames();
		this.supportsExpressionsInOrderBy = metaData.supportsExpressionsInOrderBy();
		this.supportsOrderByUnrelated = metaData.supportsOrderByUnrelated();
		this.supportsGroupBy = metaData.supportsGroupBy();
		this.supportsGroupByUnrelated = metaData.supportsGroupByUnrelated();
		this.supportsGroupByBeyondSelect = metaData.supportsGroupByBeyondSelect();
		this.supportsLikeEscapeClause = metaData.supportsLikeEscapeClause();
		this.supportsMultipleResultSets = metaData.supportsMultipleResultSets();
		this.supportsMultipleTransactions = metaData.supportsMultipleTransactions();
		this.supportsNonNullableColumns = metaData.supportsNonNullableColumns();
		// The JDBC getters spell SQL and ANSI in capitals while these fields use Sql and Ansi. The
		// pairing is by hand, one line per field, so a rename must touch each matching line.
		this.supportsMinimumSqlGrammar = metaData.supportsMinimumSQLGrammar();
		this.supportsCoreSqlGrammar = metaData.supportsCoreSQLGrammar();
		this.supportsExtendedSqlGrammar = metaData.supportsExtendedSQLGrammar();
		this.supportsAnsi92EntryLevelSql = metaData.supportsANSI92EntryLevelSQL();
		this.supportsAnsi92IntermediateSql = metaData.supportsANSI92IntermediateSQL();
		this.supportsAnsi92FullSql = metaData.supportsANSI92FullSQL();
		this.supportsIntegrityEnhancementFacility = metaData.supportsIntegrityEnhancementFacility();
		this.supportsOuterJoins = metaData.supportsOuterJoins();
		this.supportsFullOuterJoins = metaData.supportsFullOuterJoins();
		this.supportsLimitedOuterJoins = metaData.supportsLimitedOuterJoins();
		this.schemaTerm = metaData.getSchemaTerm();
		this.procedureTerm = metaData.getProcedureTerm();
		this.catalogTerm = metaData.getCatalogTerm();
		// The catalog position and separator are read one after the other because building a
		// qualified name needs both.
		this.catalogAtStart = metaData.isCatalogAtStart();
		this.catalogSeparator = metaData.getCatalogSeparator();
		this.supportsSchemasInDataManipulation = metaData.supportsSchemasInDataManipulation();
		this.supportsSchemasInProcedureCalls = metaData.supportsSchemasInProcedureCalls();
		this.supportsSchemasInTableDefinitions = metaData.supportsSchemasInTableDefinitions();
		this.supportsSchemasInIndexDefinitions = metaData.supportsSchemasInIndexDefinitions();
		this.supportsSchemasInPrivilegeDefinitions = metaData.supportsSchemasInPrivilegeDefinitions();
		this.supportsCatalogsInDataManipulation = metaData.supportsCatalogsInDataManipulation();
		this.supportsCatalogsInProcedureCalls = metaData.supportsCatalogsInProcedureCalls();
		this.supportsCatalogsInTableDefinitions = metaData.supportsCatalogsInTableDefinitions();
		this.supportsCatalogsInIndexDefinitions = metaData.supportsCatalogsInIndexDefinitions();
		this.supportsCatalogsInPrivilegeDefinitions = metaData.supportsCatalogsInPrivilegeDefinitions();
		this.supportsPositionedDelete = metaData.supportsPositionedDelete();
		this.supportsPositionedUpdate = metaData.supportsPositionedUpdate();
		this.supportsSelectForUpdate = metaData.supportsSelectForUpdate();
		this.supportsStoredProcedures = metaData.supportsStoredProcedures();
		this.supportsSubqueriesInComparisons = metaData.supportsSubqueriesInComparisons();
		this.supportsSubqueriesInExists = metaData.supportsSubqueriesInExists();
		this.supportsSubqueriesInIns = metaData.supportsSubqueriesInIns();
		this.supportsSubqueriesInQuantifieds = metaData.supportsSubqueriesInQuantifieds();
		this.supportsCorrelatedSubqueries = metaData.supportsCorrelatedSubqueries();
		this.supportsUnion = metaData.supportsUnion();
		this.supportsUnionAll = metaData.supportsUnionAll();
		this.supportsOpenCursorsAcrossCommit = metaData.supportsOpenCursorsAcrossCommit();
		this.supportsOpenCursorsAcrossRollback = metaData.supportsOpenCursorsAcrossRollback();
		this.supportsOpenStatementsAcrossCommit = metaData.supportsOpenStatementsAcrossCommit();
		this.supportsOpenStatementsAcrossRollback = metaData.supportsOpenStatementsAcrossRollback();
		// Each limit getter returns an int where 0 means no limit or unknown. The value is stored
		// unchanged and is not mapped to a large number.
		this.maxBinaryLiteralLength = metaData.getMaxBinaryLiteralLength();
		this.maxCharLiteralLength = metaData.getMaxCharLiteralLength();
		this.maxColumnNameLength = metaData.getMaxColumnNameLength();
		this.maxColumnsInGroupBy = metaData.getMaxColumnsInGroupBy();
		this.maxColumnsInIndex = metaData.getMaxColumnsInIndex();
		this.maxColumnsInOrderBy = metaData.getMaxColumnsInOrderBy();
		this.maxColumnsInSelect = metaData.getMaxColumnsInSelect();
		this.maxColumnsInTable = metaData.getMaxColumnsInTable();
		this.maxConnections = metaData.getMaxConnections();
		this.maxCursorNameLength = metaData.getMaxCursorNameLength();
		this.maxIndexLength = metaData.getMaxIndexLength();
		this.maxSchemaNameLength = metaData.getMaxSchemaNameLength();
		this.maxProcedureNameLength = metaData.getMaxProcedureNameLength();
		this.maxCatalogNameLength = metaData.getMaxCatalogNameLength();
		this.maxRowSize = metaData.getMaxRowSize();
		this.doesMaxRowSizeIncludeBlobs = metaData.doesMaxRowSizeIncludeBlobs();
		this.maxStatementLength = metaData.getMaxStatementLength();
		this.maxStatements = metaData.getMaxStatements();
		this.maxTableNameLength = metaData.getMaxTableNameLength();
		this.maxTablesInSelect = metaData.getMaxTablesInSelect();
		this.maxUserNameLength = metaData.getMaxUserNameLength();
		// Stored as the raw isolation constant, with no conversion to a name or an enum.
		this.defaultTransactionIsolation = metaData.getDefaultTransactionIsolation();
		this.supportsTransactions = metaData.supportsTransactions();
		this.supportsDataDefinitionAndDataManipulationTransactions = metaData.supportsDataDefinitionAndDataManipulationTransactions();
		this.supportsDataManipulationTransactionsOnly = metaData.supportsDataManipulationTransactionsOnly();
		this.dataDefinitionCausesTransactionCommit = metaData.dataDefinitionCausesTransactionCommit();
		this.dataDefinitionIgnoredInTransactions = metaData.dataDefinitionIgnoredInTransactions();
		this.supportsBatchUpdates = metaData.supportsBatchUpdates();
		this.supportsSavepoints = metaData.supportsSavepoints();
		this.supportsNamedParameters = metaData.supportsNamedParameters();
		this.supportsMultipleOpenResults = metaData.supportsMultipleOpenResults();
		this.supportsGetGeneratedKeys = metaData.supportsGetGeneratedKeys();
		// The version numbers and the call-syntax flag are read last. A failure in one of these
		// three calls therefore leaves every earlier field already loaded.
		this.databaseMajorVersion = metaData.getDatabaseMajorVersion();
		this.databaseMinorVersion = metaData.getDatabaseMinorVersion();
		this.supportsStoredFunctionsUsingCallSyntax = metaData.supportsStoredFunctionsUsingCallSyntax();
	}

	/**
     * Copies the data from this object to the DatabaseMetaData passed in.
     */
    void copyTo(MetaDataCache metaData) {
		// Every assignment writes a MetaDataCache field directly, so those fields must be visible
		// from this package and must not be final. There is no check that load ran first. Strings
		// are passed by reference, so both objects share them, but since Java Strings are
		// immutable neither side can change the other's text.
		metaData.allProceduresCallable = this.allProceduresAreCallable;
		metaData.allTablesSelectable = this.allTablesAreSelectable;
		metaData.readOnly = this.readOnly;
		metaData.nullsSortedHigh = this.nullsSortedHigh;
		metaData.nullsSortedLow = this.nullsSortedLow;
		metaData.nullsSortedAtStart = this.nullsSortedAtStart;
		metaData.nullsSortedAtEnd = this.nullsSortedAtEnd;
		// Target names often differ from source names, for example productName from
		// databaseProductName here and localFiles from usesLocalFiles below. Renaming a field on
		// either side means editing its line here and in load.
		metaData.productName = this.databaseProductName;
		metaData.productVersion = this.databaseProductVersion;
		metaData.localFiles = this.usesLocalFiles;
		metaData.localFilePerTable = this.usesLocalFilePerTable;
		metaData.mixedCaseIdentifiersSupported = this.supportsMixedCaseIdentifiers;
		metaData.upperCaseIdentifiersStored = this.storesUpperCaseIdentifiers;
		metaData.lowerCaseIdentifiersStored = this.storesLowerCaseIdentifiers;
		metaData.mixedCaseIdentifiersStored = this.storesMixedCaseIdentifiers;
		metaData.mixedCaseQuotedIdentifiersSupported = this.supportsMixedCaseQuotedIdentifiers;
		metaData.upperCaseQuotedIdentifiersStored = this.storesUpperCaseQuotedIdentifiers;
		metaData.lowerCaseQuotedIdentifiersStored = this.storesLowerCaseQuotedIdentifiers;
		metaData.mixedCaseQuotedIdentifiersStored = this.storesMixedCaseQuotedIdentifiers;
		// These string assignments share references with this object and pass null through
		// unchanged if the driver returned null.
		metaData.identifierQuoteString = this.identifierQuoteString;
		metaData.sqlKeywords = this.sqlKeywords;
		metaData.numericFunctions = this.numericFunctions;
		metaData.stringFunctions = this.stringFunctions;
		metaData.systemFunctions = this.systemFunctions;
		metaData.timeDateFunctions = this.timeDateFunctions;
		metaData.searchStringEscape = this.searchStringEscape;
		metaData.extraNameCharacters = this.extraNameCharacters;
		// From here on most cache fields drop the supports prefix, as in alterTableWithAddColumn.
		// A few take a Supported suffix instead, such as convertSupported and groupBySupported.
		metaData.alterTableWithAddColumn = this.supportsAlterTableWithAddColumn;
		metaData.alterTableWithDropColumn = this.supportsAlterTableWithDropColumn;
		metaData.columnAliasing = this.supportsColumnAliasing;
		metaData.nullPlusNonNullIsNull = this.nullPlusNonNullIsNull;
		metaData.convertSupported = this.supportsConvert;
		metaData.tableCorrelationNames = this.supportsTableCorrelationNames;
		metaData.differentTableCorrelationNames = this.supportsDifferentTableCorrelationNames;
		metaData.expressionsInOrderBy = this.supportsExpressionsInOrderBy;
		metaData.orderByUnrelated = this.supportsOrderByUnrelated;
		metaData.groupBySupported = this.supportsGroupBy;
		metaData.groupByUnrelated = this.supportsGroupByUnrelated;
		metaData.groupByBeyondSelect = this.supportsGroupByBeyondSelect;
		metaData.likeEscapeClause = this.supportsLikeEscapeClause;
		metaData.multipleResultSets = this.supportsMultipleResultSets;
		metaData.multipleTransactions = this.supportsMultipleTransactions;
		metaData.nonNullableColumns = this.supportsNonNullableColumns;
		// The cache names keep SQL in capitals, like the JDBC getters and unlike this class's own
		// fields.
		metaData.minimumSQLGrammar = this.supportsMinimumSqlGrammar;
		metaData.coreSQLGrammar = this.supportsCoreSqlGrammar;
		metaData.extendedSQLGrammar = this.supportsExtendedSqlGrammar;
		metaData.ansi92EntryLevelSQL = this.supportsAnsi92EntryLevelSql;
		metaData.ansi92IntermediateSQL = this.supportsAnsi92IntermediateSql;
		metaData.ansi92FullSQL = this.supportsAnsi92FullSql;
		metaData.integrityEnhancementFacility = this.supportsIntegrityEnhancementFacility;
		metaData.outerJoins = this.supportsOuterJoins;
		metaData.fullOuterJoins = this.supportsFullOuterJoins;
		metaData.limitedOuterJoins = this.supportsLimitedOuterJoins;
		metaData.schemaTerm = this.schemaTerm;
		metaData.procedureTerm = this.procedureTerm;
		metaData.catalogTerm = this.catalogTerm;
		metaData.catalogAtStart = this.catalogAtStart;
		metaData.catalogSeparator = this.catalogSeparator;
		metaData.schemasInDataManipulation = this.supportsSchemasInDataManipulation;
		metaData.schemasInProcedureCalls = this.supportsSchemasInProcedureCalls;
		metaData.schemasInTableDefinitions = this.supportsSchemasInTableDefinitions;
		metaData.schemasInIndexDefinitions = this.supportsSchemasInIndexDefinitions;
		metaData.schemasInPrivilegeDefinitions = this.supportsSchemasInPrivilegeDefinitions;
		metaData.catalogsInDataManipulation = this.supportsCatalogsInDataManipulation;
		metaData.catalogsInProcedureCalls = this.supportsCatalogsInProcedureCalls;
		metaData.catalogsInTableDefinitions = this.supportsCatalogsInTableDefinitions;
		metaData.catalogsInIndexDefinitions = this.supportsCatalogsInIndexDefinitions;
		metaData.catalogsInPrivilegeDefinitions = this.supportsCatalogsInPrivilegeDefinitions;
		metaData.positionedDelete = this.supportsPositionedDelete;
		metaData.positionedUpdate = this.supportsPositionedUpdate;
		metaData.selectForUpdate = this.supportsSelectForUpdate;
		metaData.storedProcedures = this.supportsStoredProcedures;
		metaData.subqueriesInComparisons = this.supportsSubqueriesInComparisons;
		metaData.subqueriesInExists = this.supportsSubqueriesInExists;
		metaData.subqueriesInIns = this.supportsSubqueriesInIns;
		metaData.subqueriesInQuantifieds = this.supportsSubqueriesInQuantifieds;
		metaData.correlatedSubqueries = this.supportsCorrelatedSubqueries;
		metaData.unionSupported = this.supportsUnion;
		metaData.unionAllSupported = this.supportsUnionAll;
		// supportsOpenCursorsAcrossCommit is written to the cache field flag65, while its three
		// sibling flags below go to descriptive names.
		metaData.flag65 = this.supportsOpenCursorsAcrossCommit;
		metaData.openCursorsAcrossRollback = this.supportsOpenCursorsAcrossRollback;
		metaData.openStatementsAcrossCommit = this.supportsOpenStatementsAcrossCommit;
		metaData.openStatementsAcrossRollback = this.supportsOpenStatementsAcrossRollback;
		// The limits are copied as ints without change, so a 0 in the cache still means no limit
		// or unknown.
		metaData.maxBinaryLiteralLength = this.maxBinaryLiteralLength;
		metaData.maxCharLiteralLength = this.maxCharLiteralLength;
		metaData.maxColumnNameLength = this.maxColumnNameLength;
		metaData.maxColumnsInGroupBy = this.maxColumnsInGroupBy;
		metaData.maxColumnsInIndex = this.maxColumnsInIndex;
		metaData.maxColumnsInOrderBy = this.maxColumnsInOrderBy;
		metaData.maxColumnsInSelect = this.maxColumnsInSelect;
		metaData.maxColumnsInTable = this.maxColumnsInTable;
		metaData.maxConnections = this.maxConnections;
		metaData.maxCursorNameLength = this.maxCursorNameLength;
		metaData.maxIndexLength = this.maxIndexLength;
		metaData.maxSchemaNameLength = this.maxSchemaNameLength;
		metaData.maxProcedureNameLength = this.maxProcedureNameLength;
		metaData.maxCatalogNameLength = this.maxCatalogNameLength;
		metaData.maxRowSize = this.maxRowSize;
		// The row-size flag is copied right after maxRowSize, so the pair stays together in the
		// cache.
		metaData.maxRowSizeIncludesBlobs = this.doesMaxRowSizeIncludeBlobs;
		metaData.maxStatementLength = this.maxStatementLength;
		metaData.maxStatements = this.maxStatements;
		metaData.maxTableNameLength = this.maxTableNameLength;
		metaData.maxTablesInSelect = this.maxTablesInSelect;
		metaData.maxUserNameLength = this.maxUserNameLength;
		metaData.defaultTransactionIsolation = this.defaultTransactionIsolation;
		metaData.transactionsSupported = this.supportsTransactions;
		// The DDL and DML transaction flags are renamed with ddl and dml prefixes in the cache.
		metaData.ddlAndDmlTransactions = this.supportsDataDefinitionAndDataManipulationTransactions;
		metaData.dmlTransactionsOnly = this.supportsDataManipulationTransactionsOnly;
		metaData.ddlCausesTransactionCommit = this.dataDefinitionCausesTransactionCommit;
		metaData.ddlIgnoredInTransactions = this.dataDefinitionIgnoredInTransactions;
		// supportsBatchUpdates is written to the cache field flag109.
		metaData.flag109 = this.supportsBatchUpdates;
		metaData.savepoints = this.supportsSavepoints;
		metaData.namedParameters = this.supportsNamedParameters;
		metaData.multipleOpenResults = this.supportsMultipleOpenResults;
		metaData.generatedKeys = this.supportsGetGeneratedKeys;
		metaData.databaseMajorVersion = this.databaseMajorVersion;
		metaData.databaseMinorVersion = this.databaseMinorVersion;
		// This is the last field copied. A field added to this class needs a line in load, a line
		// here and a matching cache field. Otherwise the cache keeps whatever value that field
		// held before.
		metaData.storedFunctionsUsingCallSyntax = this.supportsStoredFunctionsUsingCallSyntax;
    }
}

// End MetaDataInfo.java
