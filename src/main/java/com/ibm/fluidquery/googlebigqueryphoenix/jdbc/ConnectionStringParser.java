package com.ibm.fluidquery.googlebigqueryphoenix.jdbc;

import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ParserConfig;
import com.ibm.fluidquery.googlebigqueryphoenix.api.parser.ReservedWords;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.SqlQuoting;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.StringLists;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlFunctions;
import com.ibm.fluidquery.jdbc.googlebigquerybase.ResultColumns;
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
	 * Maps a null Integer to a null Short so an unset value stays unset instead of failing on
	 * unboxing.
	 */
	static private Short toShort(Integer aInt) {
		if (aInt == null) {
			return (null);
		} else {
			return new Short(aInt.shortValue());
		}
	}

	/**
	 * Shared boxed zero for the limits below, where zero means no known limit in the JDBC metadata
	 * contract.
	 */
	private static final Integer zero = new Integer(0);

	/** Decides whether schemas are reported as unsupported in definitions. */
	private boolean strictMode;
  
	/** The connection this metadata belongs to. */
	private ConnectionStringWriter connection2;

	/**
	 * Fills every cached metadata value once, so the inherited getters can answer without a round
	 * trip to the server.
	 */
	public ConnectionStringParser(ConnectionStringWriter a_connection)
		throws SQLException {
			connection2 = a_connection;
			
				// strictMode is fixed to false here, so the schema definition flags below always
				// take the TRUE branch.
				strictMode = false;

				databaseProductVersion = "2.0.0";
				databaseMajorVersion = new Integer(2);
				databaseMinorVersion = zero;
				supportsFullOuterJoins = Boolean.FALSE;
				schemaTerm = "SCHEMA";
				procedureTerm = "";
				catalogTerm = "";
				databaseProductName = "Example Warehouse";
				readOnly = Boolean.FALSE;
				nullsAreSortedHigh = Boolean.FALSE;
				nullsAreSortedLow = Boolean.TRUE;
				nullsAreSortedAtStart = Boolean.FALSE;
				nullsAreSortedAtEnd = Boolean.FALSE;
				nullPlusNonNullIsNull = Boolean.TRUE;
				storesUpperCaseIdentifiers = Boolean.TRUE;
				storesLowerCaseIdentifiers = Boolean.FALSE;
				storesMixedCaseIdentifiers = Boolean.FALSE;
				storesUpperCaseQuotedIdentifiers = Boolean.FALSE;
				storesLowerCaseQuotedIdentifiers = Boolean.FALSE;
				storesMixedCaseQuotedIdentifiers = Boolean.FALSE;
				sqlKeywords = ReservedWords.forStandard(ParserConfig.Standard.SQL2003);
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
				supportsAlterTableWithAddColumn = Boolean.TRUE;
				supportsAlterTableWithDropColumn = Boolean.TRUE;
				supportsColumnAliasing = Boolean.TRUE;
				supportsTableCorrelationNames = Boolean.TRUE;
				supportsDifferentTableCorrelationNames = Boolean.TRUE;
				supportsExpressionsInOrderBy = Boolean.TRUE;
				supportsOrderByUnrelated = Boolean.TRUE;
				supportsGroupBy = Boolean.TRUE;
				supportsGroupByUnrelated = Boolean.TRUE;
				supportsGroupByBeyondSelect = Boolean.TRUE;
				supportsLikeEscapeClause = Boolean.TRUE;
				supportsNonNullableColumns = Boolean.TRUE;
				supportsMinimumSQLGrammar = Boolean.FALSE;
				supportsCoreSQLGrammar = Boolean.TRUE;
				supportsExtendedSQLGrammar = Boolean.FALSE;
				supportsANSI92EntryLevelSQL = Boolean.FALSE;
				supportsANSI92IntermediateSQL = Boolean.FALSE;
				supportsANSI92FullSQL = Boolean.FALSE;
				supportsOuterJoins = Boolean.TRUE;
				supportsLimitedOuterJoins = Boolean.TRUE;
				supportsSchemasInDataManipulation = Boolean.FALSE;
				supportsSchemasInProcedureCalls = Boolean.FALSE;

				identifierQuoteString = "\"";
				procedureTerm = "";
				catalogSeparator = "";
				if (strictMode == true) {
					supportsSchemasInTableDefinitions = Boolean.FALSE;
					supportsSchemasInIndexDefinitions = Boolean.FALSE;
					supportsSchemasInPrivilegeDefinitions = Boolean.FALSE;
				} else {
					supportsSchemasInTableDefinitions = Boolean.TRUE;
					supportsSchemasInIndexDefinitions = Boolean.TRUE;
					supportsSchemasInPrivilegeDefinitions = Boolean.TRUE;
				}
				catalogAtStart = Boolean.FALSE;
				supportsCatalogsInDataManipulation = Boolean.FALSE;
				supportsCatalogsInProcedureCalls = Boolean.FALSE;
				supportsCatalogsInTableDefinitions = Boolean.FALSE;
				supportsCatalogsInIndexDefinitions = Boolean.FALSE;
				supportsCatalogsInPrivilegeDefinitions = Boolean.FALSE;
				supportsPositionedDelete = Boolean.FALSE;
				supportsPositionedUpdate = Boolean.FALSE;
				supportsSelectForUpdate = Boolean.FALSE;
				supportsStoredProcedures = Boolean.TRUE;
				supportsSubqueriesInComparisons = Boolean.TRUE;
				supportsSubqueriesInExists = Boolean.TRUE;
				supportsSubqueriesInIns = Boolean.TRUE;
				supportsSubqueriesInQuantifieds = Boolean.TRUE;
				supportsCorrelatedSubqueries = Boolean.TRUE;
				supportsUnion = Boolean.TRUE;
				supportsUnionAll = Boolean.TRUE;
				supportsOpenCursorsAcrossCommit = Boolean.FALSE;
				supportsOpenCursorsAcrossRollback = Boolean.TRUE;
				supportsOpenStatementsAcrossCommit = Boolean.TRUE;
				supportsOpenStatementsAcrossRollback = Boolean.TRUE;
				dataDefinitionCausesTransactionCommit = Boolean.TRUE;
				dataDefinitionIgnoredInTransactions = Boolean.FALSE;
				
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
				// The transaction support level of the connection drives both the transaction
				// flags and the default isolation below; 0 means no transactions.
				int cl = connection2.getTransactionSupport();
				if(cl==0) {
					supportsTransactions = Boolean.FALSE;
					supportsMultipleTransactions = Boolean.FALSE;
					supportsDataManipulationTransactionsOnly = Boolean.FALSE;
				}
				else {
					supportsTransactions = Boolean.TRUE;
					supportsMultipleTransactions = Boolean.TRUE;
					supportsDataManipulationTransactionsOnly = Boolean.TRUE;
				}
				supportsUpdatableConcurrencyForwardOnly = Boolean.FALSE;
				ownUpdatesAreVisibleForwardOnly = Boolean.FALSE;
				ownDeletesAreVisibleForwardOnly = Boolean.FALSE;
				ownInsertsAreVisibleForwardOnly = Boolean.FALSE;
				othersUpdatesAreVisibleForwardOnly = Boolean.FALSE;
				othersDeletesAreVisibleForwardOnly = Boolean.FALSE;
				othersInsertsAreVisibleForwardOnly = Boolean.FALSE;
				updatesAreDetectedForwardOnly = Boolean.FALSE;
				deletesAreDetectedForwardOnly = Boolean.FALSE;
				insertsAreDetectedForwardOnly = Boolean.FALSE;
				supportsUpdatableConcurrencyScrollInsensitive = Boolean.FALSE;
				ownUpdatesAreVisibleScrollInsensitive = Boolean.FALSE;
				ownDeletesAreVisibleScrollInsensitive = Boolean.FALSE;
				ownInsertsAreVisibleScrollInsensitive = Boolean.FALSE;
				othersUpdatesAreVisibleScrollInsensitive = Boolean.FALSE;
				othersDeletesAreVisibleScrollInsensitive = Boolean.FALSE;
				othersInsertsAreVisibleScrollInsensitive = Boolean.FALSE;
				updatesAreDetectedScrollInsensitive = Boolean.FALSE;
				deletesAreDetectedScrollInsensitive = Boolean.FALSE;
				insertsAreDetectedScrollInsensitive = Boolean.FALSE;
				supportsUpdatableConcurrencyScrollSensitive = Boolean.FALSE;
				ownUpdatesAreVisibleScrollSensitive = Boolean.FALSE;
				ownDeletesAreVisibleScrollSensitive = Boolean.FALSE;
				ownInsertsAreVisibleScrollSensitive = Boolean.FALSE;
				othersUpdatesAreVisibleScrollSensitive = Boolean.FALSE;
				othersDeletesAreVisibleScrollSensitive = Boolean.FALSE;
				othersInsertsAreVisibleScrollSensitive = Boolean.FALSE;
				updatesAreDetectedScrollSensitive = Boolean.FALSE;
				deletesAreDetectedScrollSensitive = Boolean.FALSE;
				insertsAreDetectedScrollSensitive = Boolean.TRUE;

				usesLocalFiles = Boolean.TRUE;
				usesLocalFilePerTable = Boolean.FALSE;
				supportsIntegrityEnhancementFacility = Boolean.TRUE;
				doesMaxRowSizeIncludeBlobs = Boolean.TRUE;
				supportsConvert = Boolean.TRUE;
				supportsReadCommitted = Boolean.FALSE;
				supportsReadUncommitted = Boolean.FALSE;
				supportsRepeatableRead = Boolean.FALSE;
				supportsSerializable = Boolean.FALSE;
				// Level 2 reports read committed with isolation 2; any other non-zero level falls
				// back to read uncommitted with isolation 1.
				if (cl == 0) {
					defaultTransactionIsolation = new Integer(0);
				} else if (cl == 2) {
					supportsReadCommitted = Boolean.TRUE;
					// These numbers match the java.sql.Connection constants, for example
					// TRANSACTION_READ_COMMITTED is 2.
					defaultTransactionIsolation = new Integer(2);
				} else {
					supportsReadUncommitted = Boolean.TRUE;
					defaultTransactionIsolation = new Integer(1);
				}
				allProceduresAreCallable = Boolean.TRUE;
				allTablesAreSelectable = Boolean.TRUE;
				// Unquoted identifiers are stored upper case, so they are not mixed case; quoted
				// identifiers keep their case.
				supportsMixedCaseIdentifiers = Boolean.FALSE;
				supportsMixedCaseQuotedIdentifiers = Boolean.TRUE;
				supportsMultipleResultSets = Boolean.FALSE;
				supportsDataDefinitionAndDataManipulationTransactions = Boolean.FALSE;
				
				supportsSavepoints = Boolean.FALSE;
				supportsBatchUpdates = Boolean.TRUE;
				supportsNamedParameters = Boolean.TRUE;
				supportsMultipleOpenResults = Boolean.TRUE;
				supportsGetGeneratedKeys = Boolean.TRUE;
		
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
			ResultColumns columnInfo) throws SQLException {
		// Verify that the pattern input arguments do not contain
		// the percent('%') wildcard character.
		if (resultSetIdentifier == 6) {
			// Request 6 is procedure columns, with the schema pattern at index 2 and the procedure
			// name at index 3.
			String sNameString = (String) resultsetAttributes.get(2);
			String pNameString = (String) resultsetAttributes.get(3);
			// A null procedure name is rejected with HYC00 before any request is built; a null
			// schema is allowed.
			if (pNameString == null) {
				throw exceptions.create(7003, "HYC00");
			} else if (pNameString.indexOf('%') != -1) {
				// '%' is rejected in the procedure name and in the schema; error 7004 covers both
				// cases.
				throw exceptions.create(7004, "HYC00");
			} else if (sNameString != null && sNameString.indexOf('%') != -1) {
				throw exceptions.create(7004, "HYC00");
			}
		}
		return null;
	}

	/**
	 * Maps a result set identifier to its DDMETADATA request text and returns null for any
	 * identifier not listed.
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

		// Both inputs are released once the request text is built, so neither may be used again
		// after this call.
		if (resultsetAttributes != null) {
			resultsetAttributes.release();
		}
		if (columnList != null) {
			columnList.release();
		}
		return sql;
	}

	/**
	 * The attribute indexes here differ from the other requests: the names are read from 9 to 11,
	 * the scope from 1 and nullable from 12.
	 */
	private String bestRowIdentifierSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes.get(9);
		String sNameString = (String) resultsetAttributes.get(10);
		String pNameString = (String) resultsetAttributes.get(11);
		Integer scopeInteger = (Integer) resultsetAttributes.get(1);
		Boolean nullableBoolean = (Boolean) resultsetAttributes.get(12);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 BESTROWIDENTIFIER ");
		// Null Integer and Boolean values are appended as the text "null", so the request always
		// has five fields.
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ').append(scopeInteger)
				.append(' ').append(nullableBoolean);
		return request.toString();
	}

	private String catalogsSql() {
		return "DDMETADATA JDBC 4.0 CATALOGS";
	}

	private String columnPrivilegesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);
		String cPatternString = (String) resultsetAttributes
				.get(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 COLUMNPRIVILEGES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));

		return request.toString();
	}
	private String columnsSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);
		String cPatternString = (String) resultsetAttributes.get(4);

		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 COLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString)).append(' ')
			.append(SqlQuoting.quote(cPatternString));
		return request.toString();
	}
	/**
	 * Indexes 1 to 3 hold the primary side and 5 to 7 the foreign side; index 4 is skipped.
	 */
	private String crossReferenceSql(ParameterSet resultsetAttributes) {
		String pCNameString = (String) resultsetAttributes
				.get(1);
		String pSNameString = (String) resultsetAttributes
				.get(2);
		String pTNameString = (String) resultsetAttributes
				.get(3);

		String fCNameString = (String) resultsetAttributes
				.get(5);
		String fSNameString = (String) resultsetAttributes
				.get(6);
		String fTNameString = (String) resultsetAttributes
				.get(7);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 CROSSREFERENCE ");
		// The six names are sent in order: primary catalog, schema and table, then foreign
		// catalog, schema and table.
		request.append(SqlQuoting.quote(pCNameString)).append(' ')
				.append(SqlQuoting.quote(pSNameString)).append(' ')
				.append(SqlQuoting.quote(pTNameString)).append(' ')
				.append(SqlQuoting.quote(fCNameString)).append(' ')
				.append(SqlQuoting.quote(fSNameString)).append(' ')
				.append(SqlQuoting.quote(fTNameString));
		return request.toString();
	}

	
	private String exportedKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 EXPORTEDKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));
		return request.toString();
	}
	
	private String functionColumnsSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);
		String cPatternString = (String) resultsetAttributes
				.get(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 FUNCTIONCOLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));

		return request.toString();
	}

	private String functionsSql(ParameterSet resultsetAttributes) {

		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 FUNCTIONS ");
		// Unlike the other requests, this one ends with a trailing space after the last name.
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ');

		return request.toString();
	}
	private String indexInfoSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);
		// uniqueBoolean is unboxed below, so a null value at index 4 throws NullPointerException.
		Boolean uniqueBoolean = (Boolean) resultsetAttributes .get(4);
		Boolean approxBoolean = (Boolean) resultsetAttributes .get(5);

		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 INDEXINFO ");
		// Only a true value is sent; false becomes "null", meaning all indexes rather than unique
		// ones only.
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
	 * Imported keys read their names from indexes 5 to 7, not from 1 to 3.
	 */
	private String importedKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(5);
		String sNameString = (String) resultsetAttributes.get(6);
		String pNameString = (String) resultsetAttributes.get(7);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 IMPORTEDKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));

		return request.toString();
	}

	private String primaryKeysSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);
		StringBuilder request = new StringBuilder("DDMETADATA JDBC 4.0 PRIMARYKEYS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
			.append(SqlQuoting.quote(sNameString)).append(' ')
			.append(SqlQuoting.quote(pNameString));
		return request.toString();
	}
	private String procedureColumnsSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);
		String cPatternString = (String) resultsetAttributes
				.get(4);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 PROCEDURECOLUMNS ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ')
				.append(SqlQuoting.quote(cPatternString));
		return request.toString();
	}

	private String proceduresSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);

		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 PROCEDURES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString));

		return request.toString();
	}

	/**
	 * With null attributes, only the bare keyword and its trailing space are sent.
	 */
	private String schemasSql(ParameterSet resultsetAttributes) {
		StringBuilder v40Request = new StringBuilder(
				"DDMETADATA JDBC 4.0 SCHEMAS ");
		String sNameString = null;
		if (resultsetAttributes != null) {
			// The catalog is read from index 2 and the schema from index 1, but the catalog is
			// still sent first.
			String cNameString = (String) resultsetAttributes
					.get(2);
			sNameString = (String) resultsetAttributes.get(1);

			v40Request.append(SqlQuoting.quote(cNameString)).append(' ')
					.append(SqlQuoting.quote(sNameString));
		}

		return v40Request.toString();
	}

	private String tablePrivilegesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);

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

	private String tablesSql(ParameterSet resultsetAttributes) {
		String cNameString = (String) resultsetAttributes
				.get(1);
		String sNameString = (String) resultsetAttributes
				.get(2);
		String pNameString = (String) resultsetAttributes
				.get(3);
		// Table types stay a String array; null means all types and is sent as the text "null".
		String[] tableTypeArray = (String[]) (String[]) resultsetAttributes
				.get(4);


		StringBuilder request = new StringBuilder(
				"DDMETADATA JDBC 4.0 TABLES ");
		request.append(SqlQuoting.quote(cNameString)).append(' ')
				.append(SqlQuoting.quote(sNameString)).append(' ')
				.append(SqlQuoting.quote(pNameString)).append(' ');
		if(  tableTypeArray == null) {
			request.append(tableTypeArray);
		} else {
			StringBuilder sb = new StringBuilder();
			String scanString;
			// strip surrounding single quotes from the table types
			for(int i=0; i < tableTypeArray.length; i++) {
				scanString = tableTypeArray[i];
				// Only values longer than one character that start and end with a single quote
				// (char 39) are stripped, for example 'TABLE' becomes TABLE; a lone quote is left
				// as it is.
				if( scanString.length() > 1 &&
						(scanString.charAt(0) == 39) && 
					    ( scanString.charAt( scanString.length() - 1)==39)) {
					// This writes back into the caller's array, so the attribute set itself is
					// changed.
					tableTypeArray[i] = scanString.substring(1,(scanString.length() - 1));
				}
			}
			// The types are joined into one bracketed list and quoted as one token, for example
			// [TABLE,VIEW].
			sb.append('[').append(StringLists.join(tableTypeArray,
					",",
					"")).append(']');
			request.append(SqlQuoting.quote(sb.toString()));
		}
		return request.toString();
	}

	private String versionColumnsSql(ParameterSet resultsetAttributes ) {
		String cNameString = (String) resultsetAttributes.get(1);
		String sNameString = (String) resultsetAttributes.get(2);
		String pNameString = (String) resultsetAttributes.get(3);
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
		// Only tables (1) and columns (2) expose extra columns; this has to agree with the two
		// methods below.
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
		switch (resultSetIdentifier) {
			case 1: 
				// Table results have one extra column at ordinal 11, and column results have two
				// at 24 and 25; each array's length must equal the count returned below.
				return new short[] {11};
			case 2:
				return new short[] {24,25};
		}
		// Other identifiers have no extra columns, so the count method returns 0 for them.
		return null;
	}

	/*
	 * Defines the number of extra columns to loop
	 * over in each row
	 */
	@Override
	protected short getDatabaseMetaDataExtraColumnsCount(int resultSetIdentifier) throws SQLException {
		switch (resultSetIdentifier) {
			case 1: 
				return 1;
			case 2:
				return 2;
		}
		return 0;
	}
	
}
