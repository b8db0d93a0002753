/*
 * Forwards JDBC DatabaseMetaData calls to a BaseDatabaseMetaData delegate and routes failures
 * through the BaseConnectionWrapper that owns it. Most methods follow one pattern. They call the
 * delegate inside a try block and turn a NullPointerException into the closed-object SQLException
 * from createSqlException. Any SQLException goes to connection.handleConnectionError and is then
 * rethrown unchanged. Catalog queries such as getTables and getColumns also pass the delegate's
 * ResultSet, together with the connection wrapper, to DriverFactory.creator.wrapResultSet. The
 * only per-object state that changes is the delegate: init or the public constructor sets it, and
 * doClose nulls it, which makes later forwarding calls fail while the connection reference stays
 * so errors can still be built.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

import com.ibm.fluidquery.jdbc.extensions.ExtDatabaseMetaData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData;
import com.ibm.fluidquery.jdbc.googlebigquerybase.SafeCast;
import com.ibm.fluidquery.jdbc.googlebigquerybase.DriverFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

public class BaseMetaData
        implements ExtDatabaseMetaData, BaseDependent, DatabaseMetaData {

    /**
     * Clears the metadata cache held by the shared connection wrapper, then chains to the
     * superclass finalize. The throws Throwable clause is required because that superclass method
     * declares it. The method reads connection without a null check, so init must have run first.
     * Unlike doClose, it leaves delegate untouched.
     */
    protected void releaseConnection() throws Throwable {
        connection.clearMetadataCache();
        // The class extends nothing else, so super here is Object. Because this call comes after
        // clearMetadataCache, a Throwable thrown while clearing the cache skips it.
        super.finalize();
    }

    /**
     * Marks this object closed by dropping only the delegate reference. A second call just stores
     * null again, so repeated closes are harmless. Later forwarding calls then dereference null,
     * and their NullPointerException catch reports the createSqlException error instead.
     */
    @Override
    public void doClose() {
        // connection is left set because createSqlException reads connection.exceptions. Clearing
        // it here as well would make post-close calls fail inside the catch block with a raw
        // NullPointerException instead of the SQLException the catch clauses build.
        delegate = null;
    }

    /**
     * Hands out the raw BaseDatabaseMetaData with no closed check. It returns null before init and
     * after doClose, so callers must handle a null result.
     */
    @Override
    public Object getDelegate() {
        return delegate;
    }

    /**
     * Target of the forwarding calls. It is null until init or the public constructor runs, and
     * null again after doClose. The NullPointerException handlers treat that null as the closed
     * state, so this field doubles as the open/closed flag.
     */
    private BaseDatabaseMetaData delegate;
    /**
     * Owning connection wrapper, assigned by init and not cleared by doClose. It supplies the
     * exception factory used by createSqlException and receives SQLExceptions through
     * handleConnectionError. It is attached to each ResultSet passed to wrapResultSet, and
     * getConnection returns it.
     */
    private BaseConnectionWrapper connection;
    private static String footprint = "$Revision$";

    /**
     * Package-private constructor that leaves both fields null. Code in this package can therefore
     * create the object first and call init later. Until then, forwarding calls would hit the null
     * delegate.
     */
    BaseMetaData() {}

    /**
     * One-step construction, equivalent to the no-argument constructor followed by init with the
     * same two arguments.
     */
    public BaseMetaData(DatabaseMetaData md, BaseConnectionWrapper conn) {
        init(md, conn);
    }

    /**
     * Binds the delegate and the owning connection by overwriting both fields. Because it is
     * public, it can also rebind an existing instance, including one already closed by doClose,
     * and so reopen it.
     */
    public void init(DatabaseMetaData md, BaseConnectionWrapper conn) {
        // The cast requires md to be a BaseDatabaseMetaData; any other implementation fails here
        // with ClassCastException before connection is assigned, so connection keeps its old
        // value. A null md passes the cast and leaves the object closed from the start.
        this.delegate = (BaseDatabaseMetaData) md;
        this.connection = conn;
    }

    /**
     * Template for the forwarding methods that follow: the delegate's answer is returned
     * unchanged, and the two catch clauses are the only error translation. Example: after doClose,
     * delegate.allProceduresAreCallable() throws NullPointerException, which is replaced by
     * connection.exceptions.createException(6009). If instead a live delegate throws SQLException,
     * that exception reaches handleConnectionError and is then rethrown to the caller.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        try {
            return delegate.allProceduresAreCallable();
        } catch (NullPointerException e) {
            // Any NullPointerException raised in the try block becomes the closed-object error,
            // including one thrown deep inside the delegate. The caught exception itself is
            // dropped.
            throw createSqlException();
        } catch (SQLException e) {
            // The connection wrapper sees the failure before the caller does. If
            // handleConnectionError throws, its exception replaces e and the rethrow below is
            // never reached.
            connection.handleConnectionError(e);
            // Rethrowing e itself, rather than a new exception, keeps the delegate's message,
            // SQLState and vendor code intact for the caller.
            throw e;
        }
    }

    /**
     * Same try/catch shape as allProceduresAreCallable; the boolean is the delegate's own answer,
     * with no local override or caching.
     */
    public boolean allTablesAreSelectable() throws SQLException {
        try {
            return delegate.allTablesAreSelectable();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The URL string comes straight from the delegate, so a null or empty value reaches the caller
     * as is. Nothing is cached, so each call asks the delegate again.
     */
    public String getURL() throws SQLException {
        try {
            return delegate.getURL();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Returns the user name the delegate reports. This fails after doClose even though the
     * connection wrapper is still set, because only delegate is consulted.
     */
    public String getUserName() throws SQLException {
        try {
            return delegate.getUserName();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Reports the delegate's read-only flag. The owning connection wrapper's own state is not
     * consulted here.
     */
    public boolean isReadOnly() throws SQLException {
        try {
            return delegate.isReadOnly();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The four null-ordering queries that start here each forward separately. Nothing in this
     * class checks that their answers agree with one another.
     */
    public boolean nullsAreSortedHigh() throws SQLException {
        try {
            return delegate.nullsAreSortedHigh();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean nullsAreSortedLow() throws SQLException {
        try {
            return delegate.nullsAreSortedLow();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Forwarded as is, with the same closed-object and handleConnectionError handling as the other
     * null-ordering queries.
     */
    public boolean nullsAreSortedAtStart() throws SQLException {
        try {
            return delegate.nullsAreSortedAtStart();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        try {
            return delegate.nullsAreSortedAtEnd();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Product name and version come from the delegate, so they describe whatever database the
     * delegate reports, not this wrapping layer.
     */
    public String getDatabaseProductName() throws SQLException {
        try {
            return delegate.getDatabaseProductName();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * A null or empty version string from the delegate is passed through without substitution.
     */
    public String getDatabaseProductVersion() throws SQLException {
        try {
            return delegate.getDatabaseProductVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Driver name and version strings also come from the delegate. Callers therefore see the
     * delegate's driver identity rather than a value defined in this class.
     */
    public String getDriverName() throws SQLException {
        try {
            return delegate.getDriverName();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getDriverVersion() throws SQLException {
        try {
            return delegate.getDriverVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * No try block here, because DatabaseMetaData declares no SQLException for this method.
     * handleConnectionError is never involved, and a call after doClose dereferences the null
     * delegate directly.
     */
    public int getDriverMajorVersion() {
        return delegate.getDriverMajorVersion();
    }

    /**
     * Same unguarded forwarding as getDriverMajorVersion; the int is whatever the delegate
     * returns.
     */
    public int getDriverMinorVersion() {
        return delegate.getDriverMinorVersion();
    }

    /**
     * Storage-layout answers, here and in usesLocalFilePerTable, are the delegate's, with no
     * reasoning about files done locally.
     */
    public boolean usesLocalFiles() throws SQLException {
        try {
            return delegate.usesLocalFiles();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        try {
            return delegate.usesLocalFilePerTable();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The eight identifier-case queries from here on each make exactly one delegate call and
     * return its boolean unchanged.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        try {
            return delegate.supportsMixedCaseIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        try {
            return delegate.storesUpperCaseIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        try {
            return delegate.storesLowerCaseIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        try {
            return delegate.storesMixedCaseIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The quoted-identifier variants are asked separately from the unquoted ones above; the
     * delegate may answer them differently, and nothing here reconciles the two sets.
     */
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return delegate.supportsMixedCaseQuotedIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        try {
            return delegate.storesUpperCaseQuotedIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        try {
            return delegate.storesLowerCaseQuotedIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        try {
            return delegate.storesMixedCaseQuotedIdentifiers();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The delegate's quote string is returned verbatim and is not cached between calls, so a
     * reopened instance, rebound through init, can report a different value.
     */
    public String getIdentifierQuoteString() throws SQLException {
        try {
            return delegate.getIdentifierQuoteString();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Keyword and function lists are comma-separated strings under JDBC; this layer passes them
     * through without splitting, trimming or merging.
     */
    public String getSQLKeywords() throws SQLException {
        try {
            return delegate.getSQLKeywords();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Like the other function-list getters, this forwards one delegate call and adds nothing to
     * the list.
     */
    public String getNumericFunctions() throws SQLException {
        try {
            return delegate.getNumericFunctions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getStringFunctions() throws SQLException {
        try {
            return delegate.getStringFunctions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getSystemFunctions() throws SQLException {
        try {
            return delegate.getSystemFunctions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getTimeDateFunctions() throws SQLException {
        try {
            return delegate.getTimeDateFunctions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The escape string is forwarded verbatim. Patterns later passed to getTables, getColumns and
     * similar calls reach the delegate unchanged, so they must be escaped with this delegate
     * value.
     */
    public String getSearchStringEscape() throws SQLException {
        try {
            return delegate.getSearchStringEscape();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Extra name characters are returned as the delegate reports them, which may be an empty
     * string.
     */
    public String getExtraNameCharacters() throws SQLException {
        try {
            return delegate.getExtraNameCharacters();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The ALTER TABLE capability flags from here on are forwarded one call each.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        try {
            return delegate.supportsAlterTableWithAddColumn();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        try {
            return delegate.supportsAlterTableWithDropColumn();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Forwarded unchanged; a SQLException here still goes to handleConnectionError first, like
     * every guarded method in this class.
     */
    public boolean supportsColumnAliasing() throws SQLException {
        try {
            return delegate.supportsColumnAliasing();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The delegate decides null-concatenation semantics; this wrapper only relays the flag.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException {
        try {
            return delegate.nullPlusNonNullIsNull();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The no-argument form forwards separately from the two-argument overload below, so the two
     * answers come from independent delegate calls.
     */
    public boolean supportsConvert() throws SQLException {
        try {
            return delegate.supportsConvert();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * fromType and toType reach the delegate without validation, so an unknown java.sql.Types code
     * is for the delegate to reject or answer.
     */
    public boolean supportsConvert(int fromType, int toType)
            throws SQLException {
        try {
            return delegate.supportsConvert(fromType, toType);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Correlation-name support, here and in the method below, is a plain relay of the delegate's
     * answer.
     */
    public boolean supportsTableCorrelationNames() throws SQLException {
        try {
            return delegate.supportsTableCorrelationNames();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        try {
            return delegate.supportsDifferentTableCorrelationNames();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * ORDER BY capability queries from here on each make one delegate call with the usual error
     * handling.
     */
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        try {
            return delegate.supportsExpressionsInOrderBy();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        try {
            return delegate.supportsOrderByUnrelated();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The three GROUP BY capability queries starting here forward independently; none of them is
     * derived from another.
     */
    public boolean supportsGroupBy() throws SQLException {
        try {
            return delegate.supportsGroupBy();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        try {
            return delegate.supportsGroupByUnrelated();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        try {
            return delegate.supportsGroupByBeyondSelect();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * LIKE escape support comes from the delegate. It pairs with getSearchStringEscape for code
     * that builds escaped patterns.
     */
    public boolean supportsLikeEscapeClause() throws SQLException {
        try {
            return delegate.supportsLikeEscapeClause();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Multiple result sets and multiple transactions are reported by separate delegate calls.
     */
    public boolean supportsMultipleResultSets() throws SQLException {
        try {
            return delegate.supportsMultipleResultSets();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        try {
            return delegate.supportsMultipleTransactions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Forwarded unchanged; after doClose it raises the createSqlException error instead.
     */
    public boolean supportsNonNullableColumns() throws SQLException {
        try {
            return delegate.supportsNonNullableColumns();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The three grammar-level flags starting here each forward on their own; this layer does not
     * infer one from another.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        try {
            return delegate.supportsMinimumSQLGrammar();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        try {
            return delegate.supportsCoreSQLGrammar();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        try {
            return delegate.supportsExtendedSQLGrammar();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The ANSI-92 level flags starting here are likewise independent delegate calls with identical
     * error handling.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        try {
            return delegate.supportsANSI92EntryLevelSQL();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        try {
            return delegate.supportsANSI92IntermediateSQL();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        try {
            return delegate.supportsANSI92FullSQL();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Integrity-enhancement support is relayed as the delegate reports it.
     */
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        try {
            return delegate.supportsIntegrityEnhancementFacility();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The outer-join flags from here on (general, full and limited) are three separate delegate
     * calls.
     */
    public boolean supportsOuterJoins() throws SQLException {
        try {
            return delegate.supportsOuterJoins();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        try {
            return delegate.supportsFullOuterJoins();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        try {
            return delegate.supportsLimitedOuterJoins();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The term strings (schema, procedure and catalog) are the delegate's vocabulary; this layer
     * adds no translation.
     */
    public String getSchemaTerm() throws SQLException {
        try {
            return delegate.getSchemaTerm();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getProcedureTerm() throws SQLException {
        try {
            return delegate.getProcedureTerm();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public String getCatalogTerm() throws SQLException {
        try {
            return delegate.getCatalogTerm();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Catalog position and the separator below are forwarded separately. Code composing qualified
     * names should read both from the same open instance.
     */
    public boolean isCatalogAtStart() throws SQLException {
        try {
            return delegate.isCatalogAtStart();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * A null or empty separator from the delegate reaches the caller unchanged.
     */
    public String getCatalogSeparator() throws SQLException {
        try {
            return delegate.getCatalogSeparator();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The five schemas-in-statement flags starting here each forward one delegate call.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        try {
            return delegate.supportsSchemasInDataManipulation();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        try {
            return delegate.supportsSchemasInProcedureCalls();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        try {
            return delegate.supportsSchemasInTableDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        try {
            return delegate.supportsSchemasInIndexDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        try {
            return delegate.supportsSchemasInPrivilegeDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The five catalogs-in-statement flags starting here mirror the schema group above, again with
     * one delegate call each.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        try {
            return delegate.supportsCatalogsInDataManipulation();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        try {
            return delegate.supportsCatalogsInProcedureCalls();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        try {
            return delegate.supportsCatalogsInTableDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        try {
            return delegate.supportsCatalogsInIndexDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        try {
            return delegate.supportsCatalogsInPrivilegeDefinitions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Positioned DELETE and UPDATE support, plus SELECT FOR UPDATE below, are relayed unchanged.
     */
    public boolean supportsPositionedDelete() throws SQLException {
        try {
            return delegate.supportsPositionedDelete();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        try {
            return delegate.supportsPositionedUpdate();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        try {
            return delegate.supportsSelectForUpdate();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Stored-procedure support comes from the delegate; this class adds no checks of its own.
     */
    public boolean supportsStoredProcedures() throws SQLException {
        try {
            return delegate.supportsStoredProcedures();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The subquery capability flags starting here forward independently, with the shared
     * closed-object and connection-error handling.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        try {
            return delegate.supportsSubqueriesInComparisons();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        try {
            return delegate.supportsSubqueriesInExists();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        try {
            return delegate.supportsSubqueriesInIns();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        try {
            return delegate.supportsSubqueriesInQuantifieds();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        try {
            return delegate.supportsCorrelatedSubqueries();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * UNION and UNION ALL support are separate delegate calls.
     */
    public boolean supportsUnion() throws SQLException {
        try {
            return delegate.supportsUnion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsUnionAll() throws SQLException {
        try {
            return delegate.supportsUnionAll();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The four open-cursor and open-statement flags starting here describe commit and rollback
     * behaviour as the delegate reports it.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        try {
            return delegate.supportsOpenCursorsAcrossCommit();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        try {
            return delegate.supportsOpenCursorsAcrossRollback();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        try {
            return delegate.supportsOpenStatementsAcrossCommit();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        try {
            return delegate.supportsOpenStatementsAcrossRollback();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The getMax limit getters that follow return the delegate's int unchanged. A value of 0 is
     * passed through rather than interpreted or replaced here.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        try {
            return delegate.getMaxBinaryLiteralLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxCharLiteralLength() throws SQLException {
        try {
            return delegate.getMaxCharLiteralLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnNameLength() throws SQLException {
        try {
            return delegate.getMaxColumnNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        try {
            return delegate.getMaxColumnsInGroupBy();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnsInIndex() throws SQLException {
        try {
            return delegate.getMaxColumnsInIndex();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        try {
            return delegate.getMaxColumnsInOrderBy();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnsInSelect() throws SQLException {
        try {
            return delegate.getMaxColumnsInSelect();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxColumnsInTable() throws SQLException {
        try {
            return delegate.getMaxColumnsInTable();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The connection limit is the delegate's figure; the wrapper does not count or enforce
     * connections itself.
     */
    public int getMaxConnections() throws SQLException {
        try {
            return delegate.getMaxConnections();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxCursorNameLength() throws SQLException {
        try {
            return delegate.getMaxCursorNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxIndexLength() throws SQLException {
        try {
            return delegate.getMaxIndexLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxSchemaNameLength() throws SQLException {
        try {
            return delegate.getMaxSchemaNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxProcedureNameLength() throws SQLException {
        try {
            return delegate.getMaxProcedureNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxCatalogNameLength() throws SQLException {
        try {
            return delegate.getMaxCatalogNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Read together with doesMaxRowSizeIncludeBlobs below, since the two answers come from
     * separate delegate calls.
     */
    public int getMaxRowSize() throws SQLException {
        try {
            return delegate.getMaxRowSize();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        try {
            return delegate.doesMaxRowSizeIncludeBlobs();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Statement length and statement count limits are forwarded as ints, and 0 stays 0.
     */
    public int getMaxStatementLength() throws SQLException {
        try {
            return delegate.getMaxStatementLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxStatements() throws SQLException {
        try {
            return delegate.getMaxStatements();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxTableNameLength() throws SQLException {
        try {
            return delegate.getMaxTableNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxTablesInSelect() throws SQLException {
        try {
            return delegate.getMaxTablesInSelect();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getMaxUserNameLength() throws SQLException {
        try {
            return delegate.getMaxUserNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The isolation level int is returned as the delegate reports it, without mapping to the
     * wrapper connection's current setting.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        try {
            return delegate.getDefaultTransactionIsolation();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Transaction support is a relayed flag.
     */
    public boolean supportsTransactions() throws SQLException {
        try {
            return delegate.supportsTransactions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * level reaches the delegate unvalidated, so out-of-range codes are handled entirely by the
     * delegate.
     */
    public boolean supportsTransactionIsolationLevel(int level)
            throws SQLException {
        try {
            return delegate.supportsTransactionIsolationLevel(level);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The four DDL/DML transaction queries starting here each forward on their own. Their answers
     * are not cross-checked against one another.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions()
            throws SQLException {
        try {
            return delegate.supportsDataDefinitionAndDataManipulationTransactions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsDataManipulationTransactionsOnly()
            throws SQLException {
        try {
            return delegate.supportsDataManipulationTransactionsOnly();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean dataDefinitionCausesTransactionCommit()
            throws SQLException {
        try {
            return delegate.dataDefinitionCausesTransactionCommit();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        try {
            return delegate.dataDefinitionIgnoredInTransactions();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * First of the wrapped catalog queries: the delegate's ResultSet goes to
     * DriverFactory.creator.wrapResultSet together with the connection wrapper, and the factory's
     * result is returned. A SQLException or NullPointerException thrown by wrapResultSet lands in
     * the same catch clauses as one thrown by the delegate.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException {
        try {
            // catalog and the pattern arguments, null ones included, reach the delegate unchanged.
            ResultSet resultSet = delegate.getProcedures(catalog,
                    schemaPattern, procedureNamePattern);
            // If the delegate threw, execution never gets here, so no wrapper is created for a
            // failed query.
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Four pattern arguments are forwarded in order, and the result is wrapped the same way as in
     * getProcedures.
     */
    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getProcedureColumns(catalog,
                    schemaPattern, procedureNamePattern, columnNamePattern);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The types array is passed to the delegate as the same reference, so the delegate sees
     * exactly the caller's array, null included.
     */
    public ResultSet getTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types) throws SQLException {
        try {
            ResultSet resultSet = delegate.getTables(catalog, schemaPattern,
                    tableNamePattern, types);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The no-argument getSchemas wraps its result, while the two-argument overload further down
     * returns the delegate's ResultSet directly.
     */
    public ResultSet getSchemas() throws SQLException {
        try {
            ResultSet resultSet = delegate.getSchemas();
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Catalog listing is wrapped with the connection wrapper before it is returned.
     */
    public ResultSet getCatalogs() throws SQLException {
        try {
            ResultSet resultSet = delegate.getCatalogs();
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Table types are wrapped in the same way as the other catalog queries.
     */
    public ResultSet getTableTypes() throws SQLException {
        try {
            ResultSet resultSet = delegate.getTableTypes();
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Column metadata goes through wrapResultSet; the delegate applies the pattern arguments.
     */
    public ResultSet getColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getColumns(catalog, schemaPattern,
                    tableNamePattern, columnNamePattern);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * schema and table are plain names here, not patterns; they are forwarded unchanged along with
     * columnNamePattern.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema,
            String table, String columnNamePattern) throws SQLException {
        try {
            ResultSet resultSet = delegate.getColumnPrivileges(catalog, schema,
                    table, columnNamePattern);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Table privileges are returned wrapped, like the rest of this group.
     */
    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException {
        try {
            ResultSet resultSet = delegate.getTablePrivileges(catalog,
                    schemaPattern, tableNamePattern);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * scope and nullable are passed through without range checks, and the result is wrapped.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema,
            String table, int scope, boolean nullable) throws SQLException {
        try {
            ResultSet resultSet = delegate.getBestRowIdentifier(catalog, schema,
                    table, scope, nullable);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Version columns for the given table are fetched from the delegate and wrapped.
     */
    public ResultSet getVersionColumns(String catalog, String schema,
            String table) throws SQLException {
        try {
            ResultSet resultSet = delegate.getVersionColumns(catalog, schema,
                    table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Primary key rows are wrapped with the same connection wrapper as every other wrapped result
     * here.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getPrimaryKeys(catalog, schema,
                    table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Imported and exported key queries forward three name arguments in catalog, schema, table
     * order.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getImportedKeys(catalog, schema,
                    table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getExportedKeys(catalog, schema,
                    table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Six arguments are forwarded in the same positions, parent triple first and foreign triple
     * second. Swapping them would query the reverse relationship.
     */
    public ResultSet getCrossReference(String parentCatalog,
            String parentSchema, String parentTable, String foreignCatalog,
            String foreignSchema, String foreignTable) throws SQLException {
        try {
            ResultSet resultSet = delegate.getCrossReference(parentCatalog,
                    parentSchema, parentTable, foreignCatalog, foreignSchema,
                    foreignTable);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The type-info ResultSet is wrapped before return.
     */
    public ResultSet getTypeInfo() throws SQLException {
        try {
            ResultSet resultSet = delegate.getTypeInfo();
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * unique and approximate flags are forwarded unchanged, and the result is wrapped.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate) throws SQLException {
        try {
            ResultSet resultSet = delegate.getIndexInfo(catalog, schema, table,
                    unique, approximate);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * type goes to the delegate unvalidated; the boolean comes back unchanged.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        try {
            return delegate.supportsResultSetType(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Both type and concurrency are passed through; no combination is rejected locally.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency)
            throws SQLException {
        try {
            return delegate.supportsResultSetConcurrency(type, concurrency);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The visibility and detection queries from here to insertsAreDetected each take a ResultSet
     * type code and forward it as is.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        try {
            return delegate.ownUpdatesAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        try {
            return delegate.ownDeletesAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        try {
            return delegate.ownInsertsAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Forwarded like ownUpdatesAreVisible, with the same error handling.
     */
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        try {
            return delegate.othersUpdatesAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        try {
            return delegate.othersDeletesAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        try {
            return delegate.othersInsertsAreVisible(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Detection flags come from the delegate; this class tracks no row changes itself.
     */
    public boolean updatesAreDetected(int type) throws SQLException {
        try {
            return delegate.updatesAreDetected(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        try {
            return delegate.deletesAreDetected(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        try {
            return delegate.insertsAreDetected(type);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Batch update support is a relayed flag.
     */
    public boolean supportsBatchUpdates() throws SQLException {
        try {
            return delegate.supportsBatchUpdates();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The int array of type codes is forwarded by reference, and the result is wrapped like the
     * other catalog queries.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern,
            String typeNamePattern, int[] types) throws SQLException {
        try {
            ResultSet resultSet = delegate.getUDTs(catalog, schemaPattern,
                    typeNamePattern, types);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * No delegate method is called here, so the closed state cannot surface as a
     * NullPointerException. The explicit check below therefore reproduces the closed-object error.
     */
    public Connection getConnection() throws SQLException {
        // Without this test, a closed instance would still return the connection, because
        // connection is not cleared by doClose.
        if (delegate == null) {
            throw createSqlException();
        }

        // Returns the wrapper, not the delegate's own connection, so callers stay inside the
        // wrapping layer.
        return connection;
    }

    // Error for calls made after the metadata object has been closed.
    SQLException createSqlException() {
        // Builds a fresh exception on every call through the connection's exceptions factory,
        // passing the code unchanged. It needs connection to be set, which doClose preserves.
        return connection.exceptions.createException(6009);
    }

    /**
     * Savepoint support is forwarded with the standard closed-object and connection-error
     * handling.
     */
    public boolean supportsSavepoints() throws SQLException {
        try {
            return delegate.supportsSavepoints();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Named-parameter and multiple-open-result support, below, are separate delegate calls.
     */
    public boolean supportsNamedParameters() throws SQLException {
        try {
            return delegate.supportsNamedParameters();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        try {
            return delegate.supportsMultipleOpenResults();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Generated-key support comes from the delegate.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException {
        try {
            return delegate.supportsGetGeneratedKeys();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Super-type and super-table rows are wrapped like the other catalog queries.
     */
    public ResultSet getSuperTypes(String catalog, String schema,
            String table) throws SQLException {
        try {
            ResultSet resultSet = delegate.getSuperTypes(catalog, schema, table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public ResultSet getSuperTables(String catalog, String schema,
            String table) throws SQLException {
        try {
            ResultSet resultSet = delegate.getSuperTables(catalog, schema,
                    table);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Attribute rows are wrapped after the four pattern arguments are forwarded unchanged.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern,
            String typeNamePattern, String attributeNamePattern)
            throws SQLException {
        try {
            ResultSet resultSet = delegate.getAttributes(catalog, schemaPattern,
                    typeNamePattern, attributeNamePattern);
            return DriverFactory.creator.wrapResultSet(resultSet, connection);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * holdability is forwarded unvalidated.
     */
    public boolean supportsResultSetHoldability(int holdability)
            throws SQLException {
        try {
            return delegate.supportsResultSetHoldability(holdability);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The delegate's default holdability int is returned as is.
     */
    public int getResultSetHoldability() throws SQLException {
        try {
            return delegate.getResultSetHoldability();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Database version ints are guarded, unlike the driver version ints, because these methods
     * declare SQLException and sit inside the usual try.
     */
    public int getDatabaseMajorVersion() throws SQLException {
        try {
            return delegate.getDatabaseMajorVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getDatabaseMinorVersion() throws SQLException {
        try {
            return delegate.getDatabaseMinorVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * JDBC version numbers are the delegate's, not a value defined by this wrapper.
     */
    public int getJDBCMajorVersion() throws SQLException {
        try {
            return delegate.getJDBCMajorVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getJDBCMinorVersion() throws SQLException {
        try {
            return delegate.getJDBCMinorVersion();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The SQLSTATE convention code is relayed unchanged.
     */
    public int getSQLStateType() throws SQLException {
        try {
            return delegate.getSQLStateType();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Locator-update semantics are reported by the delegate.
     */
    public boolean locatorsUpdateCopy() throws SQLException {
        try {
            return delegate.locatorsUpdateCopy();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Statement pooling support is a relayed flag.
     */
    public boolean supportsStatementPooling() throws SQLException {
        try {
            return delegate.supportsStatementPooling();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The getClient length getters starting here forward one int each with the standard handling;
     * 0 passes through unchanged.
     */
    public int getClientApplicationNameLength() throws SQLException {
        try {
            return delegate.getClientApplicationNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientHostNameLength() throws SQLException {
        try {
            return delegate.getClientHostNameLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientUserLength() throws SQLException {
        try {
            return delegate.getClientUserLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientActionLength() throws SQLException {
        try {
            return delegate.getClientActionLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientIDLength() throws SQLException {
        try {
            return delegate.getClientIDLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientModuleLength() throws SQLException {
        try {
            return delegate.getClientModuleLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientProgramIDLength() throws SQLException {
        try {
            return delegate.getClientProgramIDLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    public int getClientAccountingInfoLength() throws SQLException {
        try {
            return delegate.getClientAccountingInfoLength();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * The delegate's ResultSet is returned directly, without wrapResultSet, unlike getTables and
     * the other catalog queries above.
     */
    public ResultSet getClientInfoProperties() throws SQLException {
        try {
            return delegate.getClientInfoProperties();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Auto-commit failure behaviour is reported by the delegate.
     */
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        try {
            return delegate.autoCommitFailureClosesAllResultSets();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Returned straight from the delegate, without passing through
     * DriverFactory.creator.wrapResultSet.
     */
    public ResultSet getFunctions(String catalog, String schemaPattern,
            String functionNamePattern) throws SQLException {
        try {
            return delegate.getFunctions(catalog, schemaPattern,
                    functionNamePattern);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Also returned directly from the delegate, without wrapping.
     */
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
            String functionNamePattern, String columnNamePattern)
            throws SQLException {
        try {
            return delegate.getFunctionColumns(catalog, schemaPattern,
                    functionNamePattern, columnNamePattern);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Unlike the no-argument getSchemas, this overload returns the delegate's ResultSet directly.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern)
            throws SQLException {
        try {
            return delegate.getSchemas(catalog, schemaPattern);
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * Call-syntax function support is forwarded with the usual error handling.
     */
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        try {
            return delegate.supportsStoredFunctionsUsingCallSyntax();
        } catch (NullPointerException e) {
            throw createSqlException();
        } catch (SQLException e) {
            connection.handleConnectionError(e);
            throw e;
        }
    }

    /**
     * No try block: a call after doClose dereferences the null delegate, and a SQLException skips
     * handleConnectionError.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return this.delegate.getRowIdLifetime();
    }

    /**
     * The check is made against this wrapper object, not the delegate.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return SafeCast.canCast(iface, this);
    }

    /**
     * Example: if castOrNull(String.class, this) yields null, the caller gets a SQLException
     * reading "Cannot unwrap object to class java.lang.String" with SQLState HY000. The cast to T
     * is unchecked and relies on castOrNull having matched iface.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object res = SafeCast.castOrNull(iface, this);
        if(res != null){
            return (T) res;
        }
        throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
    }

    // JDBC 4.1
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Forwarded without the try block used elsewhere, so it neither translates the closed
        // state nor calls handleConnectionError, and the ResultSet is not wrapped.
        return this.delegate.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    /**
     * Direct forwarding with no error translation, like getRowIdLifetime.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return this.delegate.generatedKeyAlwaysReturned();
    }
}
