/*
 * Supplies the fixed capability values of a cached database metadata object and turns catalog
 * requests into DDMETADATA text commands. The constructor fills the inherited fields once, and
 * only the transaction and isolation values depend on the connection, through its reported
 * transaction support. For catalog requests, getImplResultSet only validates procedure-column
 * arguments and returns null, while getResultSetSQL dispatches on the result set identifier to one
 * builder per request kind. Each builder reads numbered keys from the parameter set and appends
 * every value through SqlQuoting.quote, separated by single spaces. The three extra-column methods
 * tell the base processor which ordinals beyond the standard columns to expose for identifiers 1
 * and 2.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ParserConfig;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.SqlQuoting;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.StringLists;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlFunctions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnDescriptors;
import com.ibm.fluidquery.jdbc.googlebigquerybase.MetaDataCache;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ImplResultSet;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ParameterSet;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ColumnIndexList;

import java.sql.SQLException;

/**
 * Database metadata of a cloud connection. Fills the cached metadata values
 * and builds the DDMETADATA requests for the catalog result sets.
 */
public class ConnectionStringParser extends MetaDataCache {
	/** Revision keyword of this source file. */
	static String footprint = "$Revision$";

	/**
	 * Converts a nullable Integer to a Short and keeps null as null; shortValue narrows, so a
	 * value outside the short range wraps, for example 40000 becomes -25536.
	 */
	static private Short toShort(Integer aInt) {
		if (aInt == null) {
			return (null);
		} else {
			return new Short(aInt.shortValue());
		}
	}

	/**
	 * Shared boxed zero, reused for every limit reported as zero; under the JDBC metadata
	 * convention a maximum of zero means no known limit.
	 */
	private static final Integer zero = new Integer(0);

	/** Decides whether schemas are reported as unsupported in definitions. */
	private boolean strictMode;
  
	/** The connection this metadata belongs to. */
	private ConnectionStringWriter connectionWriter;

	/** Settings of this driver that the base metadata has no field for. */
	Boolean ownInsertsAreVisibleForwardOnly, ownInsertsAreVisibleScrollInsensitive,
			supportsUpdatableConcurrencyScrollSensitive;

	/**
	 * Sets every inherited capability field in one pass; connectionWriter is assigned first
	 * because getTransactionSupport is read from it further down.
	 */
	public ConnectionStringParser(ConnectionStringWriter a_connection)
		throws SQLException {
			connectionWriter = a_connection;
			
				// Fixed here before the schema-definition branch below reads it, so that branch is
				// chosen by this assignment.
				strictMode = false;

				// The product version string and the major and minor numbers are kept in step:
				// 2.0.0 gives major 2 and minor 0.
				productVersion = "2.0.0";
				databaseMajorVersion = new Integer(2);
				databaseMinorVersion = zero;
				fullOuterJoins = Boolean.FALSE;
				schemaTerm = "SCHEMA";
				procedureTerm = "";
				catalogTerm = "";
				productName = "Example Warehouse";
				readOnly = Boolean.FALSE;
				nullsSortedHigh = Boolean.FALSE;
				nullsSortedLow = Boolean.TRUE;
				nullsSortedAtStart = Boolean.FALSE;
				nullsSortedAtEnd = Boolean.FALSE;
				nullPlusNonNullIsNull = Boolean.TRUE;
				upperCaseIdentifiersStored = Boolean.TRUE;
				lowerCaseIdentifiersStored = Boolean.FALSE;
				mixedCaseIdentifiersStored = Boolean.FALSE;
				upperCaseQuotedIdentifiersStored = Boolean.FALSE;
				lowerCaseQuotedIdentifiersStored = Boolean.FALSE;
				mixedCaseQuotedIdentifiersStored = Boolean.FALSE;
				// The keyword list is taken from the SQL:2003 reserved word set rather than
				// written out by hand.
				sqlKeywords = ReservedWords.forStandard(ParserConfig.Standard.SQL2003);
				// Each function list is built from the matching SqlFunctions constant with a comma
				// separator, the form JDBC expects for these comma-separated function lists.
				numericFunctions = StringLists.join(
						SqlFunctions.NUMERIC_FUNCTIONS,
						",",
						"");
				stringFunctions = StringLists.join(
						SqlFunctions.STRING_FUNCTIONS,
						",",
						"");
				systemFunctions = StringLists.join(
						SqlFunctions.SYSTEM_FUNCTIONS,
						",",
						"");
				timeDateFunctions = StringLists.join(
						SqlFunctions.TIME_DATE_FUNCTIONS,
						",",
						"");
				alterTableWithAddColumn = Boolean.TRUE;
				alterTableWithDropColumn = Boolean.TRUE;
				columnAliasing = Boolean.TRUE;
				tableCorrelationNames = Boolean.TRUE;
				differentTableCorrelationNames = Boolean.TRUE;
				expressionsInOrderBy = Boolean.TRUE;
				orderByUnrelated = Boolean.TRUE;
				groupBySupported = Boolean.TRUE;
				groupByUnrelated = Boolean.TRUE;
				groupByBeyondSelect = Boolean.TRUE;
				likeEscapeClause = Boolean.TRUE;
				nonNullableColumns = Boolean.TRUE;
				minimumSQLGrammar = Boolean.FALSE;
				coreSQLGrammar = Boolean.TRUE;
				extendedSQLGrammar = Boolean.FALSE;
				ansi92EntryLevelSQL = Boolean.FALSE;
				ansi92IntermediateSQL = Boolean.FALSE;
				ansi92FullSQL = Boolean.FALSE;
				outerJoins = Boolean.TRUE;
				limitedOuterJoins = Boolean.TRUE;
				schemasInDataManipulation = Boolean.FALSE;
				schemasInProcedureCalls = Boolean.FALSE;

				// Identifiers are quoted with a double quote, and the search string escape further
				// down is a single backslash.
				identifierQuoteString = "\"";
				procedureTerm = "";
				catalogSeparator = "";
				// The three schema-definition flags are set together, all false or all true, so
				// they always agree with one another.
				if (strictMode == true) {
					schemasInTableDefinitions = Boolean.FALSE;
					schemasInIndexDefinitions = Boolean.FALSE;
					schemasInPrivilegeDefinitions = Boolean.FALSE;
				} else {
					schemasInTableDefinitions = Boolean.TRUE;
					schemasInIndexDefinitions = Boolean.TRUE;
					schemasInPrivilegeDefinitions = Boolean.TRUE;
				}
				catalogAtStart = Boolean.FALSE;
				catalogsInDataManipulation = Boolean.FALSE;
				catalogsInProcedureCalls = Boolean.FALSE;
				catalogsInTableDefinitions = Boolean.FALSE;
				catalogsInIndexDefinitions = Boolean.FALSE;
				catalogsInPrivilegeDefinitions = Boolean.FALSE;
				positionedDelete = Boolean.FALSE;
				positionedUpdate = Boolean.FALSE;
				selectForUpdate = Boolean.FALSE;
				storedProcedures = Boolean.TRUE;
				subqueriesInComparisons = Boolean.TRUE;
				subqueriesInExists = Boolean.TRUE;
				subqueriesInIns = Boolean.TRUE;
				subqueriesInQuantifieds = Boolean.TRUE;
				correlatedSubqueries = Boolean.TRUE;
				unionSupported = Boolean.TRUE;
				unionAllSupported = Boolean.TRUE;
				flag65 = Boolean.FALSE;
				openCursorsAcrossRollback = Boolean.TRUE;
				openStatementsAcrossCommit = Boolean.TRUE;
				openStatementsAcrossRollback = Boolean.TRUE;
				ddlCausesTransactionCommit = Boolean.TRUE;
				ddlIgnoredInTransactions = Boolean.FALSE;
				
				// Zero for these limits reports them as unlimited or unknown rather than as a real
				// maximum of zero.
				maxConnections = zero;
				maxStatements = zero;
				maxColumnsInGroupBy = zero;
				maxColumnsInOrderBy = zero;
				maxColumnsInSelect = zero;
				maxColumnsInTable = zero;
				maxTablesInSelect = zero;
				maxColumnsInIndex = zero;
				maxRowSize = zero;

				maxBinaryLiteralLength = zero;
				maxCharLiteralLength = zero;

				// Only the procedure, column, schema, table and index name lengths carry a real
				// limit, each 128.
				maxProcedureNameLength = 128;
				maxCursorNameLength = zero;
				maxColumnNameLength = 128;
				maxSchemaNameLength = 128;
				maxCatalogNameLength = zero;
				maxTableNameLength = 128;
				maxUserNameLength = zero;
				maxStatementLength = zero;
				maxIndexLength = 128;

				searchStringEscape = "\\";
				extraNameCharacters = "";
				// A transaction support value of zero turns off all three transaction flags; any
				// other value, such as 1 or 2, turns all three on.
				int cl = connectionWriter.getTransactionSupport();
				if(cl==0) {
					transactionsSupported = Boolean.FALSE;
					multipleTransactions = Boolean.FALSE;
					dmlTransactionsOnly = Boolean.FALSE;
				}
				else {
					transactionsSupported = Boolean.TRUE;
					multipleTransactions = Boolean.TRUE;
					dmlTransactionsOnly = Boolean.TRUE;
				}
				flag82 = Boolean.FALSE;
				flag85 = Boolean.FALSE;
				flag88 = Boolean.FALSE;
				ownInsertsAreVisibleForwardOnly = Boolean.FALSE;
				othersUpdatesVisibleForwardOnly = Boolean.FALSE;
				othersDeletesVisibleForwardOnly = Boolean.FALSE;
				othersInsertsVisibleForwardOnly = Boolean.FALSE;
				flag100 = Boolean.FALSE;
				flag103 = Boolean.FALSE;
				flag106 = Boolean.FALSE;
				flag83 = Boolean.FALSE;
				flag86 = Boolean.FALSE;
				flag89 = Boolean.FALSE;
				ownInsertsAreVisibleScrollInsensitive = Boolean.FALSE;
				othersUpdatesVisibleInsensitive = Boolean.FALSE;
				othersDeletesVisibleInsensitive = Boolean.FALSE;
				othersInsertsVisibleInsensitive = Boolean.FALSE;
				flag101 = Boolean.FALSE;
				flag104 = Boolean.FALSE;
				flag107 = Boolean.FALSE;
				supportsUpdatableConcurrencyScrollSensitive = Boolean.FALSE;
				ownUpdatesVisible = Boolean.FALSE;
				ownDeletesVisible = Boolean.FALSE;
				ownInsertsVisible = Boolean.FALSE;
				othersUpdatesVisibleSensitive = Boolean.FALSE;
				othersDeletesVisibleSensitive = Boolean.FALSE;
				othersInsertsVisibleSensitive = Boolean.FALSE;
				flag102 = Boolean.FALSE;
				deletesDetected = Boolean.FALSE;
				flag108 = Boolean.TRUE;

				localFiles = Boolean.TRUE;
				localFilePerTable = Boolean.FALSE;
				integrityEnhancementFacility = Boolean.TRUE;
				maxRowSizeIncludesBlobs = Boolean.TRUE;
				convertSupported = Boolean.TRUE;
				// All four isolation flags are reset to false first, so the branch below leaves at
				// most one of them true.
				isolationReadCommitted = Boolean.FALSE;
				isolationReadUncommitted = Boolean.FALSE;
				isolationRepeatableRead = Boolean.FALSE;
				isolationSerializable = Boolean.FALSE;
				// The support value picks the default isolation: 0 gives 0 and no isolation flag,
				// 2 gives read committed with default 2, and any other value, for example 1 or 8,
				// gives read uncommitted with default 1; these defaults match the
				// TRANSACTION_NONE, TRANSACTION_READ_COMMITTED and TRANSACTION_READ_UNCOMMITTED
				// constants of java.sql.Connection.
				if (cl == 0) {
					defaultTransactionIsolation = new Integer(0);
				} else if (cl == 2) {
					isolationReadCommitted = Boolean.TRUE;
					defaultTransactionIsolation = new Integer(2);
				} else {
					isolationReadUncommitted = Boolean.TRUE;
					defaultTransactionIsolation = new Integer(1);
				}
				allProceduresCallable = Boolean.TRUE;
				allTablesSelectable = Boolean.TRUE;
				mixedCaseIdentifiersSupported = Boolean.FALSE;
				mixedCaseQuotedIdentifiersSupported = Boolean.TRUE;
				multipleResultSets = Boolean.FALSE;
				ddlAndDmlTransactions = Boolean.FALSE;
				
				savepoints = Boolean.FALSE;
				flag109 = Boolean.TRUE;
				namedParameters = Boolean.TRUE;
				multipleOpenResults = Boolean.TRUE;
				generatedKeys = Boolean.TRUE;
		
    }

	
	/**
	 * Checks the pattern arguments of procedure column requests; no custom
	 * result set is used.
	 * 
	 * @return always <code>null</code>
	 */
	@Override
	protected ImplResultSet getImplResultSet(int resultSetIdentifier,
			ParameterSet resultsetAttributes, ColumnIndexList columnList,
			ColumnDescriptors columnInfo) throws SQLException {
		// Verify that the pattern input arguments do not contain
		// the percent('%') wildcard character.
		if (resultSetIdentifier == 6) {
			// For procedure columns, key 2 holds the schema pattern and key 3 the procedure
			// pattern; the catalog at key 1 is not checked.
			String sNameString = (String) resultsetAttributes.getByKey(2);
			String pNameString = (String) resultsetAttributes.getByKey(3);
			// A null procedure pattern fails with code 7003, while a percent wildcard in either
			// pattern fails with 7004; for example a procedure pattern of GET% is rejected, and a
			// null schema is allowed.
			if (pNameString == null) {
				throw exceptions.createExceptionWithText(7003, "HYC00");
			} else if (pNameString.indexOf('%') != -1) {
				throw exceptions.createExceptionWithText(7004, "HYC00");
			} else if (sNameString != null && sNameString.indexOf('%') != -1) {
				throw exceptions.createExceptionWithText(7004, "HYC00");
			}
		}
		// Null is returned for every identifier, including 6 once its checks pass.
		return null;
	}

	/**
	 * Maps the result set identifier to its request text; an identifier with no case, for example
	 * 17, leaves the request null.
	 */
	@Override
	protected String getResultSetSQL(int resultSetIdentifier,
			ParameterSet resultsetAttributes, ColumnIndexList columnList) {
		String sql = null;
		switch (resultSetIdentifier) {
		case 1:
			sql = tablesSql(resultsetAttributes);
			break;
		case 2:
			sql = columnsSql(resultsetAttributes);
			break;

		case 3:
			sql = typeInfoSql();
			break;
		case 4:
			sql = tableTypesSql();
			break;

		case 5:
			sql = proceduresSql(resultsetAttributes);
			break;

		case 6:
			sql = procedureColumnsSql(resultsetAttributes);
			break;
		case 14:
			sql = primaryKeysSql(resultsetAttributes);
			break;

		case 12:
			sql = importedKeysSql(resultsetAttributes);
			break;

		case 11:
			sql = exportedKeysSql(resultsetAttributes);
			break;

		case 10:
			sql = crossReferenceSql(resultsetAttributes);
			break;
		case 15:
			sql = schemasSql(resultsetAttributes);
			break;
		case 8:
			sql = catalogsSql();
			break;
		case 16:
			sql = tablePrivilegesSql(resultsetAttributes);
			break;
		case 9:
			sql = columnPrivilegesSql(resultsetAttributes);
			break;
		case 18:
			sql = versionColumnsSql(resultsetAttributes);
			break;
		case 7:
			sql = bestRowIdentifierSql(resultsetAttributes);
			break;
		case 13:
			sql = indexInfoSql(resultsetAttributes);
			break;
		case 23:
			sql = functionsSql(resultsetAttributes);
			break;
		case 24:
			sql = functionColumnsSql(resultsetAttributes);
			break;
		}

		// These two calls run for every identifier, and only after the chosen builder has read its
		// keys from the parameter set.
		if (resultsetAttributes != null) {
			resultsetAttributes.markComplete(false);
		}
		if (columnList != null) {
			columnList.markClosed();
		}
		return sql;
	}

	/**
	 * Unlike the other builders, the names come from keys 9 to 11, and scope and nullable are
	 * appended unquoted through their toString, so a scope of 2 with nullable true ends the
	 * request with 2 true.
	 */
	private String bestRowIdentifierSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes.getByKey(9);
		String sNameString = (String) resultsetAttributes.getByKey(10);
		String pNameString = (String) resultsetAttributes.getByKey(11);
		Integer scopeInteger = (Integer) resultsetAttributes.getByKey(1);
		Boolean nullableBoolean = (Boolean) resultsetAttributes.getByKey(12);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 BESTROWIDENTIFIER ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ').append(scopeInteger)
				.append(' ').append(nullableBoolean);
		return request.toString();
	}

	/**
	 * Catalogs, table types and type info take no arguments, so each of their requests is a fixed
	 * string.
	 */
	private String catalogsSql() {
		return "DDMETADATA JDBC 4.0 CATALOGS";
	}

	private String columnPrivilegesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);
		String cPatternString = (String) resultsetAttributes
				.getByKey(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 COLUMNPRIVILEGES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));

		return request.toString();
	}
	/**
	 * Reads catalog, schema, table and column patterns from keys 1 to 4 and appends them quoted in
	 * that order after the COLUMNS keyword.
	 */
	private String columnsSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);
		String cPatternString = (String) resultsetAttributes.getByKey(4);

		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 COLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString)).append(' ')
			.append(SqlQuoting.quote(cPatternString));
		return request.toString();
	}
	/**
	 * Keys 1 to 3 name the parent table and keys 5 to 7 the foreign table; key 4 is not read, and
	 * the six quoted values keep parent before foreign.
	 */
	private String crossReferenceSql(ParameterSet resultsetAttributes) {
		String pCNameString = (String) resultsetAttributes
				.getByKey(1);
		String pSNameString = (String) resultsetAttributes
				.getByKey(2);
		String pTNameString = (String) resultsetAttributes
				.getByKey(3);

		String fCNameString = (String) resultsetAttributes
				.getByKey(5);
		String fSNameString = (String) resultsetAttributes
				.getByKey(6);
		String fTNameString = (String) resultsetAttributes
				.getByKey(7);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 CROSSREFERENCE ");
		request.append(SqlQuoting.quote(pCNameString)).append(' ')
				.append(SqlQuoting.quote(pSNameString)).append(' ')
				.append(SqlQuoting.quote(pTNameString)).append(' ')
				.append(SqlQuoting.quote(fCNameString)).append(' ')
				.append(SqlQuoting.quote(fSNameString)).append(' ')
				.append(SqlQuoting.quote(fTNameString));
		return request.toString();
	}

	
	/**
	 * Exported keys read the table from keys 1 to 3, while imported keys below read the same three
	 * parts from keys 5 to 7.
	 */
	private String exportedKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 EXPORTEDKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));
		return request.toString();
	}
	
	/**
	 * Same layout as the procedure columns request: four quoted values from keys 1 to 4.
	 */
	private String functionColumnsSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);
		String cPatternString = (String) resultsetAttributes
				.getByKey(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 FUNCTIONCOLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));

		return request.toString();
	}

	/**
	 * Three quoted values from keys 1 to 3, each followed by a space, including the last one.
	 */
	private String functionsSql(ParameterSet resultsetAttributes) {

		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 FUNCTIONS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ');

		return request.toString();
	}
	/**
	 * Reads the table from keys 1 to 3 and the unique and approximate flags from keys 4 and 5.
	 */
	private String indexInfoSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);
		Boolean uniqueBoolean = (Boolean) resultsetAttributes .getByKey(4);
		Boolean approxBoolean = (Boolean) resultsetAttributes .getByKey(5);

		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 INDEXINFO ");
		// A unique flag of true is sent as true, while false is sent as null because StringBuilder
		// appends a null reference as the text null; for example unique false and approximate true
		// end the request with null true.
		Boolean uniqueTrue = null; 
		if(uniqueBoolean.booleanValue()==true) {
			uniqueTrue = Boolean.TRUE;
		}
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString)).append(' ')
			.append(uniqueTrue).append(' ')
			.append(approxBoolean);
		return request.toString();
	}
	/**
	 * Key order differs from exported keys: catalog, schema and table are read from keys 5, 6 and
	 * 7.
	 */
	private String importedKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(5);
		String sNameString = (String) resultsetAttributes.getByKey(6);
		String pNameString = (String) resultsetAttributes.getByKey(7);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 IMPORTEDKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));

		return request.toString();
	}

	/**
	 * Primary keys, procedures, table privileges and version columns share this layout: three
	 * quoted names from keys 1 to 3.
	 */
	private String primaryKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);
		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 PRIMARYKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString));
		return request.toString();
	}
	private String procedureColumnsSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);
		String cPatternString = (String) resultsetAttributes
				.getByKey(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 PROCEDURECOLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));
		return request.toString();
	}

	private String proceduresSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 PROCEDURES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));

		return request.toString();
	}

	/**
	 * Here key 2 supplies the catalog and key 1 the schema pattern, the reverse of the other
	 * builders; with no parameter set, the request is only the keyword followed by a space.
	 */
	private String schemasSql(ParameterSet resultsetAttributes) {
		StringBuilder v40Request = new StringBuilder(
				"DDMETADATA JDBC 4.0 SCHEMAS ");
		String sNameString = null;
		if (resultsetAttributes != null) {
			String cNameString = (String) resultsetAttributes
					.getByKey(2);
			sNameString = (String) resultsetAttributes.getByKey(1);

			v40Request.append(SqlQuoting.quote(cNameString)).append(' ')
					.append(SqlQuoting.quote(sNameString));
		}

		return v40Request.toString();
	}

	private String tablePrivilegesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 TABLEPRIVILEGES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));

		return request.toString();
	}

	private String tableTypesSql() {
		return "DDMETADATA JDBC 4.0 TABLETYPES";
	}

	private String typeInfoSql() {
		return "DDMETADATA JDBC 4.0 TYPEINFO";
	}

	/**
	 * Builds the TABLES request from three quoted names at keys 1 to 3 and the table type array at
	 * key 4.
	 */
	private String tablesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.getByKey(1);
		String sNameString = (String) resultsetAttributes
				.getByKey(2);
		String pNameString = (String) resultsetAttributes
				.getByKey(3);
		String[] tableTypeArray = (String[]) resultsetAttributes
				.getByKey(4);


		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 TABLES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ');
		// StringBuilder appends a null array as the text null, so that is what is sent when no
		// types are given.
		if(  tableTypeArray == null) {
			request.append(tableTypeArray);
		} else {
			StringBuilder sb = new StringBuilder();
			String scanString;
			// strip surrounding single quotes from the table types
			for(int i=0; i < tableTypeArray.length; i++) {
				scanString = tableTypeArray[i];
				// The length check skips empty strings and a lone quote, so charAt and substring
				// never go out of range; a two-character '' becomes the empty string.
				if( scanString.length() > 1 &&
						(scanString.charAt(0) == 39) && 
					    ( scanString.charAt( scanString.length() - 1)==39)) {
					tableTypeArray[i] = scanString.substring(1,(scanString.length() - 1));
				}
			}
			// The joined types are wrapped in square brackets and quoted as one value, so the
			// server gets a single argument for the whole list.
			sb.append('[').append(StringLists.join(tableTypeArray,
					",",
					"")).append(']');
			request.append(SqlQuoting.quote(sb.toString()));
		}
		return request.toString();
	}

	private String versionColumnsSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.getByKey(1);
		String sNameString = (String) resultsetAttributes.getByKey(2);
		String pNameString = (String) resultsetAttributes.getByKey(3);
		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 VERSIONCOLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString));
		return request.toString();
	}

	/*
	 * Defines if columns over columns 11 in
	 * getTables and column 24 if getColumns 
	 * API's should be displayed.
	 */
	@Override
	protected boolean exposeDatabaseMetaDataExtraColumns(int resultSetId)
	{
		// Only tables (1) and columns (2) expose extra columns; every other identifier hides them.
		switch(resultSetId)
		{
			case 1:
			case 2:
				return true;
		}
		return false;
	}
	
	/*
	 * Defines which ordinals the processor treats
	 * as extra columns in the results.
	 */
	@Override
	protected short[] getDatabaseMetaDataExtraColumnsOrdinals(int resultSetIdentifier) throws SQLException {
		// Tables expose ordinal 11 and columns ordinals 24 and 25; other identifiers return null.
		switch (resultSetIdentifier) {
			case 1: 
				return new short[] {11};
			case 2:
				return new short[] {24,25};
		}
		return null;
	}

	/*
	 * Defines the number of extra columns to loop
	 * over in each row
	 */
	@Override
	protected short getDatabaseMetaDataExtraColumnsCount(int resultSetIdentifier) throws SQLException {
		// Each count must equal the length of the ordinal array above for the same identifier, 1
		// for tables and 2 for columns, so a change to one needs the same change to the other.
		switch (resultSetIdentifier) {
			case 1: 
				return 1;
			case 2:
				return 2;
		}
		return 0;
	}
	
}
