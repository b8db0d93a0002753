/*
 * Answers JDBC metadata questions for one connection, using a MetaDataCache that holds lazily
 * filled capability fields and hooks for catalog queries. Most capability getters lock the
 * connection and confirm through checkOpen that it is still open. When the wanted cache field is
 * still null they call setOptions with that field's option code, then return the field. Most
 * catalog queries build a ParameterSet of filter values and a ColumnIndexList of sort positions,
 * and take their column layout from the static getColumnDefs table through createResultColumns.
 * They then ask the cache first for a ready result, then for SQL text, and otherwise fall back to
 * an EmptyResultSet, which BaseStatement.executeWithResults turns into the returned ResultSet.
 * Instances made with the no-argument constructor need init before any other call.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.PropertiesResource;
import com.ibm.fluidquery.jdbc.extensions.ExtDatabaseMetaData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Enumeration;

public class BaseDatabaseMetaData implements ExtDatabaseMetaData, DatabaseMetaData {
    private static String footprint="$Revision$";
    /**
     * Source of every cached capability value and of the catalog row sources. setOptions(code) is
     * expected to fill the field that the calling getter reads next.
     */
    protected MetaDataCache dataSource;
    /**
     * Factory that turns numeric message codes such as 6002 or 6009 into SQLExceptions. It is
     * copied from the connection in init rather than passed in separately.
     */
    protected BaseExceptions exceptions;
    /**
     * Serves as the lock object for almost every method and supplies the driver name, properties
     * and implementation connection. checkOpen sets it to null once the implementation is found
     * gone.
     */
    protected BaseConnection connection;
    /**
     * Column layouts built on first use by getColumnDefs and then kept for the life of the class,
     * shared by every instance. Each array belongs to one or more command numbers in that method's
     * switch.
     */
    private static ColumnDef[] tableTypeColumns=null;
    private static ColumnDef[] columnColumns=null;
    private static ColumnDef[] typeInfoColumns=null;
    private static ColumnDef[] tableTypesColumns=null;
    private static ColumnDef[] procedureColumns=null;
    private static ColumnDef[] procedureColumnColumns=null;
    private static ColumnDef[] bestRowIdColumns=null;
    private static ColumnDef[] catalogColumns=null;
    private static ColumnDef[] privilegeColumns=null;
    private static ColumnDef[] foreignKeyColumns=null;
    private static ColumnDef[] indexInfoColumns=null;
    private static ColumnDef[] primaryKeyColumns=null;
    private static ColumnDef[] schemaColumns=null;
    private static ColumnDef[] tablePrivilegeColumns=null;
    private static ColumnDef[] udtColumns=null;
    private static ColumnDef[] superTypeColumns=null;
    private static ColumnDef[] superTableColumns=null;
    private static ColumnDef[] attributeColumns=null;
    private static ColumnDef[] clientInfoColumns=null;
    private static ColumnDef[] functionColumns = null;
    private static ColumnDef[] functionColumnColumns = null;

    /**
     * Leaves connection, cache and exception factory all null. init must run before any metadata
     * call, because most calls start by locking on connection.
     */
    public BaseDatabaseMetaData() {
    }

    /**
     * Construction and binding in one step; any SQLException from init leaves the constructor.
     */
    public BaseDatabaseMetaData(BaseConnection conn, MetaDataCache source) throws SQLException {
        init(conn, source);
    }

    /**
     * Reads conn.exceptions before assigning anything, so a null conn fails with a
     * NullPointerException and leaves the three fields unchanged. Being public, init can also
     * rebind an existing instance to another connection and cache.
     */
    public void init(BaseConnection conn, MetaDataCache source) throws SQLException {
        exceptions = conn.exceptions;
        connection = conn;
        dataSource = source;
    }

    // Forgets the connection once its implementation is gone or closed, then fails if none is left.
    private void checkOpen()
            throws SQLException {
        // A connection counts as gone when its implConnection is missing or that implementation's
        // isolationLevel field equals 1. Clearing the field makes the loss permanent for this
        // object, so later calls never look at the implementation again.
        if (connection != null) {
            if (connection.implConnection == null || connection.implConnection.isolationLevel == 1) {
                connection = null;
            }
        }
        // Reached right after the step above and on every later call with the field cleared;
        // raises error 6009 through the exception factory kept from init.
        if (connection == null) {
            throw exceptions.createException(6009);
        }
    }

    /**
     * The lock on connection makes the null test, the setOptions fill and the read one step, so
     * two threads on the same connection do not both fill the field. Option code 1 selects
     * allProceduresCallable.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        boolean i = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.allProceduresCallable == null) {
                this.dataSource.setOptions(1);
            }
            // booleanValue() relies on setOptions having filled the field. Getters in this early
            // group give no fallback of their own, unlike the JDBC 3 and 4 getters further down,
            // which return a fixed default when the field stays null.
            i = this.dataSource.allProceduresCallable.booleanValue();
        }
        return i;
    }

    /**
     * Option code 2. The Boolean stays in dataSource after the first call, so later calls on any
     * object sharing this cache skip setOptions entirely.
     */
    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        boolean i = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.allTablesSelectable == null) {
                this.dataSource.setOptions(2);
            }
            i = this.dataSource.allTablesSelectable.booleanValue();
        }
        return i;
    }

    @Override
    public String getURL() throws SQLException {
        String url = null;
        synchronized (connection) {
            checkOpen();
            // The driver name is lower-cased, so Demo becomes demo followed by a colon;
            // getDriverName returns the same name in its original case.
            url = "jdbc:ibm:" + connection.driverName.toLowerCase() + ":";
            String serverName = connection.connectionProperties.get("serverName");
            // The host part is added only for a present, non-empty serverName. The port is nested
            // inside that branch, so a port number without a server name never shows up in the
            // host part.
            if ((serverName != null) && (serverName.length() > 0)) {
                url = url + "//" + serverName;
                String portNumber = connection.connectionProperties.get("portNumber");
                if ((portNumber != null) && (portNumber.length() > 0)) {
                    url = url + ":" + portNumber;
                }
            }
            // The ;NAME=value pairs follow whatever order propertyNames() yields.
            Enumeration propertyNames = connection.connectionProperties.propertyNames();
            String propertyName = null;
            String propertyValue = null;
            while (propertyNames.hasMoreElements()) {
                propertyName = (String) propertyNames.nextElement();
                // Names are compared exactly with these upper-case spellings. USER, NEWPASSWORD,
                // PASSWORD, SERVERNAME, PORTNUMBER, APPLICATIONKEY, PROXYUSER and PROXYPASSWORD
                // are never appended, which keeps credentials out of the URL and keeps host and
                // port from appearing twice.
                if ((!propertyName.equals("USER")) && (!propertyName.equals("NEWPASSWORD")) && (!propertyName.equals("PASSWORD")) && (!propertyName.equals("SERVERNAME")) && (!propertyName.equals("PORTNUMBER")) && (!propertyName.equals("APPLICATIONKEY")) && (!propertyName.equals("PROXYUSER")) && (!propertyName.equals("PROXYPASSWORD"))) {
                    propertyValue = connection.connectionProperties.get(propertyName);
                    // SPYATTRIBUTES is dropped only when its value starts with (log=(generic). Any
                    // other SPYATTRIBUTES value, and every other name, is appended; a null value
                    // is written by Java string concatenation as the text null.
                    if ((!propertyName.equals("SPYATTRIBUTES")) || (propertyValue == null) || (!propertyValue.startsWith("(log=(generic)"))) {
                        url = url + ";" + propertyName + "=" + propertyValue;
                    }
                }
            }
        }
        return url;
    }

    /**
     * Asks the cache on every call; nothing is stored on this side.
     */
    @Override
    public String getUserName() throws SQLException {
        String username = null;
        synchronized (connection) {
            checkOpen();
            username = dataSource.getUserName();
        }
        return username;
    }

    /**
     * Option code 3. supportsBatchUpdates reports the negation of this value, so it also depends
     * on this cached field.
     */
    @Override
    public boolean isReadOnly() throws SQLException {
        boolean readOnly = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.readOnly == null) {
                this.dataSource.setOptions(3);
            }
            readOnly = this.dataSource.readOnly.booleanValue();
        }
        return readOnly;
    }

    /**
     * The four null-ordering getters (codes 4 to 7) each keep their own cached field. None is
     * derived from another, so the combination reported is whatever the cache supplies.
     */
    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        boolean nullsSorted = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nullsSortedHigh == null) {
                this.dataSource.setOptions(4);
            }
            nullsSorted = this.dataSource.nullsSortedHigh.booleanValue();
        }
        return nullsSorted;
    }

    /**
     * Option code 5; filled and read independently of nullsAreSortedHigh.
     */
    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        boolean nullsSorted = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nullsSortedLow == null) {
                this.dataSource.setOptions(5);
            }
            nullsSorted = this.dataSource.nullsSortedLow.booleanValue();
        }
        return nullsSorted;
    }

    /**
     * Option code 6 for the at-start ordering.
     */
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        boolean nullsSorted = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nullsSortedAtStart == null) {
                this.dataSource.setOptions(6);
            }
            nullsSorted = this.dataSource.nullsSortedAtStart.booleanValue();
        }
        return nullsSorted;
    }

    /**
     * Option code 7 for the at-end ordering.
     */
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        boolean nullsSorted = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nullsSortedAtEnd == null) {
                this.dataSource.setOptions(7);
            }
            nullsSorted = this.dataSource.nullsSortedAtEnd.booleanValue();
        }
        return nullsSorted;
    }

    /**
     * String options use the same null test, so a cached empty string counts as filled and is
     * returned without another setOptions call.
     */
    @Override
    public String getDatabaseProductName() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.productName == null) {
                this.dataSource.setOptions(8);
            }
            opt = this.dataSource.productName;
        }
        return opt;
    }

    /**
     * Option code 9; returned as the cache holds it, with no parsing into numbers. The numeric
     * forms come from getDatabaseMajorVersion and getDatabaseMinorVersion.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.productVersion == null) {
                this.dataSource.setOptions(9);
            }
            opt = this.dataSource.productVersion;
        }
        return opt;
    }

    /**
     * Read straight from the connection field under the lock; no cache involvement.
     */
    @Override
    public String getDriverName() throws SQLException {
        String i;
        synchronized (connection) {
            checkOpen();
            i = connection.driverName;
        }
        return i;
    }

    /**
     * Delegates to the connection without taking the lock or calling checkOpen.
     */
    @Override
    public String getDriverVersion() throws SQLException {
        return connection.getDriverVersion();
    }

    /**
     * Passes the connection as the lookup source, so the search starts from a properties file
     * named after its lower-cased driver name. The result is -1 whenever no integer can be read,
     * including after checkOpen has set the connection to null.
     */
    @Override
    public int getDriverMajorVersion() {
        return readDriverVersionProperty("driverMajorVersion", connection);
    }

    @Override
    public int getDriverMinorVersion() {
        // Same lookup with the key driverMinorVersion.
        return readDriverVersionProperty("driverMinorVersion", connection);
    }

    /**
     * Package-private; same lookup with the key servicePackNumber.
     */
    int getServicePackNumber() {
        return readDriverVersionProperty("servicePackNumber", connection);
    }

    // Reads a numeric property from the driver's properties file, falling back to base.properties; -1 if missing or unparsable.
    static int readDriverVersionProperty(String propertyName, Object source) {
        // Every failure on the way ends in the empty catch and the -1 below: a source of neither
        // accepted type gives a ClassCastException, a null source gives a NullPointerException,
        // and a value Integer.parseInt rejects gives a NumberFormatException.
        try {
            Object propres = null;
            String propname = null;
            // A driver object gets its file name from DriverFactory.extractDriverName and uses its
            // own class as the anchor. A connection uses its driverName and the implementation
            // connection's class, so each driver can ship its own file beside its classes.
            if ((source instanceof BaseDriver)) {
                propname = DriverFactory.extractDriverName((BaseDriver) source).toLowerCase();
                propres = new PropertiesResource(source.getClass(), propname + ".properties");
            } else {
                propname = (((BaseConnection) source).driverName).toLowerCase();
                propres = new PropertiesResource(((BaseConnection) source).implConnection.getClass(), propname + ".properties");
            }
            // A missing key yields the empty default, and only that empty string sends the lookup
            // on to the shared file.
            String version = ((PropertiesResource) propres).getAsProperties().getProperty(propertyName, "");
            // Example: demo.properties lacks driverMinorVersion and base.properties holds
            // driverMinorVersion=2, so the result is 2. If both lack it, parseInt of the empty
            // string throws and -1 is returned.
            if (version.length() == 0) {
                // Class.forName with this class's own name makes base.properties resolve beside
                // this class rather than beside the driver.
                propres = new PropertiesResource(Class.forName("com.ibm.fluidquery.jdbc.googlebigquerybase.BaseDatabaseMetaData"), "base.properties");
                version = ((PropertiesResource) propres).getAsProperties().getProperty(propertyName, "");
            }
            // Only plain integers survive; a value such as 4.1 is rejected by parseInt and also
            // gives -1.
            return Integer.parseInt(version);
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Option code 10. usesLocalFilePerTable below has its own field and code, so the two may
     * disagree.
     */
    @Override
    public boolean usesLocalFiles() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.localFiles == null) {
                this.dataSource.setOptions(10);
            }
            is = this.dataSource.localFiles.booleanValue();
        }
        return is;
    }

    /**
     * Option code 11; filled separately from usesLocalFiles.
     */
    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.localFilePerTable == null) {
                this.dataSource.setOptions(11);
            }
            is = this.dataSource.localFilePerTable.booleanValue();
        }
        return is;
    }

    /**
     * The eight identifier-case getters from here (codes 12 to 19) each keep a separate field.
     * Nothing here enforces that only one of the upper, lower and mixed storage answers is true.
     */
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.mixedCaseIdentifiersSupported == null) {
                this.dataSource.setOptions(12);
            }
            is = this.dataSource.mixedCaseIdentifiersSupported.booleanValue();
        }
        return is;
    }

    /**
     * Option code 13, for unquoted identifiers.
     */
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.upperCaseIdentifiersStored == null) {
                this.dataSource.setOptions(13);
            }
            is = this.dataSource.upperCaseIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Option code 14, for unquoted identifiers.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.lowerCaseIdentifiersStored == null) {
                this.dataSource.setOptions(14);
            }
            is = this.dataSource.lowerCaseIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Option code 15, for unquoted identifiers.
     */
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.mixedCaseIdentifiersStored == null) {
                this.dataSource.setOptions(15);
            }
            is = this.dataSource.mixedCaseIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Quoted identifiers get their own set of four fields (codes 16 to 19), independent of the
     * unquoted ones above.
     */
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.mixedCaseQuotedIdentifiersSupported == null) {
                this.dataSource.setOptions(16);
            }
            is = this.dataSource.mixedCaseQuotedIdentifiersSupported.booleanValue();
        }
        return is;
    }

    /**
     * Option code 17.
     */
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.upperCaseQuotedIdentifiersStored == null) {
                this.dataSource.setOptions(17);
            }
            is = this.dataSource.upperCaseQuotedIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Option code 18.
     */
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.lowerCaseQuotedIdentifiersStored == null) {
                this.dataSource.setOptions(18);
            }
            is = this.dataSource.lowerCaseQuotedIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Option code 19.
     */
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.mixedCaseQuotedIdentifiersStored == null) {
                this.dataSource.setOptions(19);
            }
            is = this.dataSource.mixedCaseQuotedIdentifiersStored.booleanValue();
        }
        return is;
    }

    /**
     * Option code 20. JDBC uses a single space here to mean that identifier quoting is not
     * supported; the cached string is passed on unchanged.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.identifierQuoteString == null) {
                this.dataSource.setOptions(20);
            }
            opt = this.dataSource.identifierQuoteString;
        }
        return opt;
    }

    /**
     * Option code 21. The keyword list is returned as one cached string with no splitting or
     * checking.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.sqlKeywords == null) {
                this.dataSource.setOptions(21);
            }
            opt = this.dataSource.sqlKeywords;
        }
        return opt;
    }

    /**
     * Option code 22. The function-list getters (codes 22 to 25) return comma-separated text as
     * cached.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.numericFunctions == null) {
                this.dataSource.setOptions(22);
            }
            opt = this.dataSource.numericFunctions;
        }
        return opt;
    }

    /**
     * Option code 23.
     */
    @Override
    public String getStringFunctions() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.stringFunctions == null) {
                this.dataSource.setOptions(23);
            }
            opt = this.dataSource.stringFunctions;
        }
        return opt;
    }

    /**
     * Option code 24.
     */
    @Override
    public String getSystemFunctions() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.systemFunctions == null) {
                this.dataSource.setOptions(24);
            }
            opt = this.dataSource.systemFunctions;
        }
        return opt;
    }

    /**
     * Option code 25.
     */
    @Override
    public String getTimeDateFunctions() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.timeDateFunctions == null) {
                this.dataSource.setOptions(25);
            }
            opt = this.dataSource.timeDateFunctions;
        }
        return opt;
    }

    /**
     * Option code 26. The pattern arguments of getTables and the other catalog calls reach
     * ParameterSet unchanged, so any escaping with this string must already be in the caller's
     * text.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.searchStringEscape == null) {
                this.dataSource.setOptions(26);
            }
            opt = this.dataSource.searchStringEscape;
        }
        return opt;
    }

    /**
     * Option code 27; a cached empty string means no extra characters and is not refetched.
     */
    @Override
    public String getExtraNameCharacters() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.extraNameCharacters == null) {
                this.dataSource.setOptions(27);
            }
            opt = this.dataSource.extraNameCharacters;
        }
        return opt;
    }

    /**
     * Option code 28. Add and drop column support (codes 28 and 29) are kept apart.
     */
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.alterTableWithAddColumn == null) {
                this.dataSource.setOptions(28);
            }
            is = this.dataSource.alterTableWithAddColumn.booleanValue();
        }
        return is;
    }

    /**
     * Option code 29.
     */
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.alterTableWithDropColumn == null) {
                this.dataSource.setOptions(29);
            }
            is = this.dataSource.alterTableWithDropColumn.booleanValue();
        }
        return is;
    }

    /**
     * Option code 30.
     */
    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.columnAliasing == null) {
                this.dataSource.setOptions(30);
            }
            is = this.dataSource.columnAliasing.booleanValue();
        }
        return is;
    }

    /**
     * Option code 31.
     */
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nullPlusNonNullIsNull == null) {
                this.dataSource.setOptions(31);
            }
            is = this.dataSource.nullPlusNonNullIsNull.booleanValue();
        }
        return is;
    }

    /**
     * Option code 32 gives the general answer; the two-argument form below does not consult this
     * field.
     */
    @Override
    public boolean supportsConvert() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.convertSupported == null) {
                this.dataSource.setOptions(32);
            }
            is = this.dataSource.convertSupported.booleanValue();
        }
        return is;
    }

    /**
     * Not cached on this side: every type pair goes to the cache's own supportsConvert under the
     * same lock.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            is = this.dataSource.supportsConvert(fromType, toType);
        }
        return is;
    }

    /**
     * Option code 33. The broader correlation-name answer and the different-names answer below are
     * separate fields.
     */
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.tableCorrelationNames == null) {
                this.dataSource.setOptions(33);
            }
            is = this.dataSource.tableCorrelationNames.booleanValue();
        }
        return is;
    }

    /**
     * Option code 34.
     */
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.differentTableCorrelationNames == null) {
                this.dataSource.setOptions(34);
            }
            is = this.dataSource.differentTableCorrelationNames.booleanValue();
        }
        return is;
    }

    /**
     * Option code 35.
     */
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.expressionsInOrderBy == null) {
                this.dataSource.setOptions(35);
            }
            is = this.dataSource.expressionsInOrderBy.booleanValue();
        }
        return is;
    }

    /**
     * Option code 36.
     */
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.orderByUnrelated == null) {
                this.dataSource.setOptions(36);
            }
            is = this.dataSource.orderByUnrelated.booleanValue();
        }
        return is;
    }

    /**
     * The three GROUP BY getters (codes 37 to 39) are filled independently, so a cache could
     * report related forms as supported without plain GROUP BY.
     */
    @Override
    public boolean supportsGroupBy() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.groupBySupported == null) {
                this.dataSource.setOptions(37);
            }
            is = this.dataSource.groupBySupported.booleanValue();
        }
        return is;
    }

    /**
     * Option code 38.
     */
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.groupByUnrelated == null) {
                this.dataSource.setOptions(38);
            }
            is = this.dataSource.groupByUnrelated.booleanValue();
        }
        return is;
    }

    /**
     * Option code 39.
     */
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.groupByBeyondSelect == null) {
                this.dataSource.setOptions(39);
            }
            is = this.dataSource.groupByBeyondSelect.booleanValue();
        }
        return is;
    }

    /**
     * Option code 40.
     */
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.likeEscapeClause == null) {
                this.dataSource.setOptions(40);
            }
            is = this.dataSource.likeEscapeClause.booleanValue();
        }
        return is;
    }

    /**
     * Option code 41.
     */
    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.multipleResultSets == null) {
                this.dataSource.setOptions(41);
            }
            is = this.dataSource.multipleResultSets.booleanValue();
        }
        return is;
    }

    /**
     * Option code 42.
     */
    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.multipleTransactions == null) {
                this.dataSource.setOptions(42);
            }
            is = this.dataSource.multipleTransactions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 43.
     */
    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.nonNullableColumns == null) {
                this.dataSource.setOptions(43);
            }
            is = this.dataSource.nonNullableColumns.booleanValue();
        }
        return is;
    }

    /**
     * The three ODBC grammar levels (codes 44 to 46) are filled separately; nothing here derives
     * the lower levels from the higher one.
     */
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.minimumSQLGrammar == null) {
                this.dataSource.setOptions(44);
            }
            is = this.dataSource.minimumSQLGrammar.booleanValue();
        }
        return is;
    }

    /**
     * Option code 45.
     */
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.coreSQLGrammar == null) {
                this.dataSource.setOptions(45);
            }
            is = this.dataSource.coreSQLGrammar.booleanValue();
        }
        return is;
    }

    /**
     * Option code 46.
     */
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.extendedSQLGrammar == null) {
                this.dataSource.setOptions(46);
            }
            is = this.dataSource.extendedSQLGrammar.booleanValue();
        }
        return is;
    }

    /**
     * The three ANSI92 levels (codes 47 to 49) are likewise stored one field each.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ansi92EntryLevelSQL == null) {
                this.dataSource.setOptions(47);
            }
            is = this.dataSource.ansi92EntryLevelSQL.booleanValue();
        }
        return is;
    }

    /**
     * Option code 48.
     */
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ansi92IntermediateSQL == null) {
                this.dataSource.setOptions(48);
            }
            is = this.dataSource.ansi92IntermediateSQL.booleanValue();
        }
        return is;
    }

    /**
     * Option code 49.
     */
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ansi92FullSQL == null) {
                this.dataSource.setOptions(49);
            }
            is = this.dataSource.ansi92FullSQL.booleanValue();
        }
        return is;
    }

    /**
     * Option code 50.
     */
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.integrityEnhancementFacility == null) {
                this.dataSource.setOptions(50);
            }
            is = this.dataSource.integrityEnhancementFacility.booleanValue();
        }
        return is;
    }

    /**
     * Outer join support uses codes 51 to 53, one field each.
     */
    @Override
    public boolean supportsOuterJoins() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.outerJoins == null) {
                this.dataSource.setOptions(51);
            }
            is = this.dataSource.outerJoins.booleanValue();
        }
        return is;
    }

    /**
     * Option code 52.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.fullOuterJoins == null) {
                this.dataSource.setOptions(52);
            }
            is = this.dataSource.fullOuterJoins.booleanValue();
        }
        return is;
    }

    /**
     * Option code 53.
     */
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.limitedOuterJoins == null) {
                this.dataSource.setOptions(53);
            }
            is = this.dataSource.limitedOuterJoins.booleanValue();
        }
        return is;
    }

    /**
     * Term strings (codes 54 to 56) are returned exactly as cached, including any case.
     */
    @Override
    public String getSchemaTerm() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemaTerm == null) {
                this.dataSource.setOptions(54);
            }
            opt = this.dataSource.schemaTerm;
        }
        return opt;
    }

    /**
     * Option code 55.
     */
    @Override
    public String getProcedureTerm() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.procedureTerm == null) {
                this.dataSource.setOptions(55);
            }
            opt = this.dataSource.procedureTerm;
        }
        return opt;
    }

    /**
     * Option code 56.
     */
    @Override
    public String getCatalogTerm() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogTerm == null) {
                this.dataSource.setOptions(56);
            }
            opt = this.dataSource.catalogTerm;
        }
        return opt;
    }

    /**
     * Option code 57; paired with the separator from getCatalogSeparator.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogAtStart == null) {
                this.dataSource.setOptions(57);
            }
            is = this.dataSource.catalogAtStart.booleanValue();
        }
        return is;
    }

    /**
     * Option code 58.
     */
    @Override
    public String getCatalogSeparator() throws SQLException {
        String opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogSeparator == null) {
                this.dataSource.setOptions(58);
            }
            opt = this.dataSource.catalogSeparator;
        }
        return opt;
    }

    /**
     * Schema usage in statements uses codes 59 to 63, one per statement kind.
     */
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemasInDataManipulation == null) {
                this.dataSource.setOptions(59);
            }
            is = this.dataSource.schemasInDataManipulation.booleanValue();
        }
        return is;
    }

    /**
     * Option code 60.
     */
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemasInProcedureCalls == null) {
                this.dataSource.setOptions(60);
            }
            is = this.dataSource.schemasInProcedureCalls.booleanValue();
        }
        return is;
    }

    /**
     * Option code 61.
     */
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemasInTableDefinitions == null) {
                this.dataSource.setOptions(61);
            }
            is = this.dataSource.schemasInTableDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 62.
     */
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemasInIndexDefinitions == null) {
                this.dataSource.setOptions(62);
            }
            is = this.dataSource.schemasInIndexDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 63.
     */
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.schemasInPrivilegeDefinitions == null) {
                this.dataSource.setOptions(63);
            }
            is = this.dataSource.schemasInPrivilegeDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Catalog usage in statements uses codes 64 to 68, mirroring the schema set above.
     */
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogsInDataManipulation == null) {
                this.dataSource.setOptions(64);
            }
            is = this.dataSource.catalogsInDataManipulation.booleanValue();
        }
        return is;
    }

    /**
     * Option code 65.
     */
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogsInProcedureCalls == null) {
                this.dataSource.setOptions(65);
            }
            is = this.dataSource.catalogsInProcedureCalls.booleanValue();
        }
        return is;
    }

    /**
     * Option code 66.
     */
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogsInTableDefinitions == null) {
                this.dataSource.setOptions(66);
            }
            is = this.dataSource.catalogsInTableDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 67.
     */
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogsInIndexDefinitions == null) {
                this.dataSource.setOptions(67);
            }
            is = this.dataSource.catalogsInIndexDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 68.
     */
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.catalogsInPrivilegeDefinitions == null) {
                this.dataSource.setOptions(68);
            }
            is = this.dataSource.catalogsInPrivilegeDefinitions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 69.
     */
    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.positionedDelete == null) {
                this.dataSource.setOptions(69);
            }
            is = this.dataSource.positionedDelete.booleanValue();
        }
        return is;
    }

    /**
     * Option code 70.
     */
    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.positionedUpdate == null) {
                this.dataSource.setOptions(70);
            }
            is = this.dataSource.positionedUpdate.booleanValue();
        }
        return is;
    }

    /**
     * Option code 71.
     */
    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.selectForUpdate == null) {
                this.dataSource.setOptions(71);
            }
            is = this.dataSource.selectForUpdate.booleanValue();
        }
        return is;
    }

    /**
     * Option code 72.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.storedProcedures == null) {
                this.dataSource.setOptions(72);
            }
            is = this.dataSource.storedProcedures.booleanValue();
        }
        return is;
    }

    /**
     * Subquery support uses codes 73 to 77, one field per context.
     */
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.subqueriesInComparisons == null) {
                this.dataSource.setOptions(73);
            }
            is = this.dataSource.subqueriesInComparisons.booleanValue();
        }
        return is;
    }

    /**
     * Option code 74.
     */
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.subqueriesInExists == null) {
                this.dataSource.setOptions(74);
            }
            is = this.dataSource.subqueriesInExists.booleanValue();
        }
        return is;
    }

    /**
     * Option code 75.
     */
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.subqueriesInIns == null) {
                this.dataSource.setOptions(75);
            }
            is = this.dataSource.subqueriesInIns.booleanValue();
        }
        return is;
    }

    /**
     * Option code 76.
     */
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.subqueriesInQuantifieds == null) {
                this.dataSource.setOptions(76);
            }
            is = this.dataSource.subqueriesInQuantifieds.booleanValue();
        }
        return is;
    }

    /**
     * Option code 77.
     */
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.correlatedSubqueries == null) {
                this.dataSource.setOptions(77);
            }
            is = this.dataSource.correlatedSubqueries.booleanValue();
        }
        return is;
    }

    /**
     * UNION and UNION ALL (codes 78 and 79) are cached separately.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.unionSupported == null) {
                this.dataSource.setOptions(78);
            }
            is = this.dataSource.unionSupported.booleanValue();
        }
        return is;
    }

    /**
     * Option code 79.
     */
    @Override
    public boolean supportsUnionAll() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.unionAllSupported == null) {
                this.dataSource.setOptions(79);
            }
            is = this.dataSource.unionAllSupported.booleanValue();
        }
        return is;
    }

    /**
     * Derived rather than cached: true only when the implementation's default holdability is 1,
     * ResultSet.HOLD_CURSORS_OVER_COMMIT. The lock and the open check happen inside
     * getResultSetHoldability.
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        if (getResultSetHoldability() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Option code 81, unlike the commit case above, which asks the implementation connection.
     */
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.openCursorsAcrossRollback == null) {
                this.dataSource.setOptions(81);
            }
            is = this.dataSource.openCursorsAcrossRollback.booleanValue();
        }
        return is;
    }

    /**
     * Option code 82.
     */
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.openStatementsAcrossCommit == null) {
                this.dataSource.setOptions(82);
            }
            is = this.dataSource.openStatementsAcrossCommit.booleanValue();
        }
        return is;
    }

    /**
     * Option code 83.
     */
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.openStatementsAcrossRollback == null) {
                this.dataSource.setOptions(83);
            }
            is = this.dataSource.openStatementsAcrossRollback.booleanValue();
        }
        return is;
    }

    /**
     * Integer options unbox with intValue and are returned as cached. JDBC reads 0 as no limit or
     * unknown.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxBinaryLiteralLength == null) {
                this.dataSource.setOptions(84);
            }
            opt = this.dataSource.maxBinaryLiteralLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 85.
     */
    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxCharLiteralLength == null) {
                this.dataSource.setOptions(85);
            }
            opt = this.dataSource.maxCharLiteralLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 86.
     */
    @Override
    public int getMaxColumnNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnNameLength == null) {
                this.dataSource.setOptions(86);
            }
            opt = this.dataSource.maxColumnNameLength.intValue();
        }
        return opt;
    }

    /**
     * Column-count limits use codes 87 to 91, one field each.
     */
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnsInGroupBy == null) {
                this.dataSource.setOptions(87);
            }
            opt = this.dataSource.maxColumnsInGroupBy.intValue();
        }
        return opt;
    }

    /**
     * Option code 88.
     */
    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnsInIndex == null) {
                this.dataSource.setOptions(88);
            }
            opt = this.dataSource.maxColumnsInIndex.intValue();
        }
        return opt;
    }

    /**
     * Option code 89.
     */
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnsInOrderBy == null) {
                this.dataSource.setOptions(89);
            }
            opt = this.dataSource.maxColumnsInOrderBy.intValue();
        }
        return opt;
    }

    /**
     * Option code 90.
     */
    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnsInSelect == null) {
                this.dataSource.setOptions(90);
            }
            opt = this.dataSource.maxColumnsInSelect.intValue();
        }
        return opt;
    }

    /**
     * Option code 91.
     */
    @Override
    public int getMaxColumnsInTable() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxColumnsInTable == null) {
                this.dataSource.setOptions(91);
            }
            opt = this.dataSource.maxColumnsInTable.intValue();
        }
        return opt;
    }

    /**
     * Option code 92.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxConnections == null) {
                this.dataSource.setOptions(92);
            }
            opt = this.dataSource.maxConnections.intValue();
        }
        return opt;
    }

    /**
     * Option code 93.
     */
    @Override
    public int getMaxCursorNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxCursorNameLength == null) {
                this.dataSource.setOptions(93);
            }
            opt = this.dataSource.maxCursorNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 94.
     */
    @Override
    public int getMaxIndexLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxIndexLength == null) {
                this.dataSource.setOptions(94);
            }
            opt = this.dataSource.maxIndexLength.intValue();
        }
        return opt;
    }

    /**
     * Name-length limits for schemas, procedures and catalogs use codes 95 to 97.
     */
    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxSchemaNameLength == null) {
                this.dataSource.setOptions(95);
            }
            opt = this.dataSource.maxSchemaNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 96.
     */
    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxProcedureNameLength == null) {
                this.dataSource.setOptions(96);
            }
            opt = this.dataSource.maxProcedureNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 97.
     */
    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxCatalogNameLength == null) {
                this.dataSource.setOptions(97);
            }
            opt = this.dataSource.maxCatalogNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 98; whether blobs count toward it is the separate flag below.
     */
    @Override
    public int getMaxRowSize() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxRowSize == null) {
                this.dataSource.setOptions(98);
            }
            opt = this.dataSource.maxRowSize.intValue();
        }
        return opt;
    }

    /**
     * Option code 99.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxRowSizeIncludesBlobs == null) {
                this.dataSource.setOptions(99);
            }
            is = this.dataSource.maxRowSizeIncludesBlobs.booleanValue();
        }
        return is;
    }

    /**
     * Option code 100.
     */
    @Override
    public int getMaxStatementLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxStatementLength == null) {
                this.dataSource.setOptions(100);
            }
            opt = this.dataSource.maxStatementLength.intValue();
        }
        return opt;
    }

    /**
     * The only numeric getter here that rewrites the cached value: 1 is reported as 0, the JDBC
     * value for no limit or unknown. A cached 1 yields 0, a cached 50 yields 50.
     */
    @Override
    public int getMaxStatements() throws SQLException {
        int opt = 0;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxStatements == null) {
                this.dataSource.setOptions(101);
            }
            opt = this.dataSource.maxStatements.intValue();
            if (opt == 1) {
                opt = 0;
            }
        }
        return opt;
    }

    /**
     * Option code 102.
     */
    @Override
    public int getMaxTableNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxTableNameLength == null) {
                this.dataSource.setOptions(102);
            }
            opt = this.dataSource.maxTableNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 103.
     */
    @Override
    public int getMaxTablesInSelect() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxTablesInSelect == null) {
                this.dataSource.setOptions(103);
            }
            opt = this.dataSource.maxTablesInSelect.intValue();
        }
        return opt;
    }

    /**
     * Option code 104.
     */
    @Override
    public int getMaxUserNameLength() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.maxUserNameLength == null) {
                this.dataSource.setOptions(104);
            }
            opt = this.dataSource.maxUserNameLength.intValue();
        }
        return opt;
    }

    /**
     * Option code 105. The cached number is returned as is, with no mapping to or from the levels
     * tested in supportsTransactionIsolationLevel.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        int opt;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.defaultTransactionIsolation == null) {
                this.dataSource.setOptions(105);
            }
            opt = this.dataSource.defaultTransactionIsolation.intValue();
        }
        return opt;
    }

    /**
     * Option code 106.
     */
    @Override
    public boolean supportsTransactions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.transactionsSupported == null) {
                this.dataSource.setOptions(106);
            }
            is = this.dataSource.transactionsSupported.booleanValue();
        }
        return is;
    }

    /**
     * The switch uses the Connection constants: 1 TRANSACTION_READ_UNCOMMITTED, 2 READ_COMMITTED,
     * 4 REPEATABLE_READ, 8 SERIALIZABLE and 0 NONE. An unknown level returns false instead of
     * raising an error, unlike the result-set-type methods further down.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (level) {
                case 1:
                    if (this.dataSource.isolationReadUncommitted == null) {
                        this.dataSource.setOptions(108);
                    }
                    return this.dataSource.isolationReadUncommitted.booleanValue();
                case 2:
                    if (this.dataSource.isolationReadCommitted == null) {
                        this.dataSource.setOptions(107);
                    }
                    return this.dataSource.isolationReadCommitted.booleanValue();
                case 4:
                    if (this.dataSource.isolationRepeatableRead == null) {
                        this.dataSource.setOptions(109);
                    }
                    return this.dataSource.isolationRepeatableRead.booleanValue();
                case 8:
                    if (this.dataSource.isolationSerializable == null) {
                        this.dataSource.setOptions(110);
                    }
                    return this.dataSource.isolationSerializable.booleanValue();
                // For TRANSACTION_NONE the cache may leave the field unset even after setOptions,
                // so FALSE is stored in it. That gives later calls a value without another
                // setOptions round.
                case 0:
                    if (this.dataSource.isolationNone == null) {
                        this.dataSource.setOptions(154);
                        if (this.dataSource.isolationNone == null) {
                            this.dataSource.isolationNone = Boolean.FALSE;
                        }
                    }
                    return this.dataSource.isolationNone.booleanValue();
            }
            return false;
        }
    }

    /**
     * Transaction scope for DDL and DML uses codes 111 to 114, each its own field.
     */
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ddlAndDmlTransactions == null) {
                this.dataSource.setOptions(111);
            }
            is = this.dataSource.ddlAndDmlTransactions.booleanValue();
        }
        return is;
    }

    /**
     * Option code 112.
     */
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.dmlTransactionsOnly == null) {
                this.dataSource.setOptions(112);
            }
            is = this.dataSource.dmlTransactionsOnly.booleanValue();
        }
        return is;
    }

    /**
     * Option code 113.
     */
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ddlCausesTransactionCommit == null) {
                this.dataSource.setOptions(113);
            }
            is = this.dataSource.ddlCausesTransactionCommit.booleanValue();
        }
        return is;
    }

    /**
     * Option code 114.
     */
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        boolean is = false;
        synchronized (connection) {
            checkOpen();
            if (this.dataSource.ddlIgnoredInTransactions == null) {
                this.dataSource.setOptions(114);
            }
            is = this.dataSource.ddlIgnoredInTransactions.booleanValue();
        }
        return is;
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Keys 1 to 3 line up with PROCEDURE_CAT, PROCEDURE_SCHEM and PROCEDURE_NAME, the
            // first three positions of layout 5. The pattern flags mark the schema and name as
            // search patterns and the catalog as a plain value.
            int[] keys = {1, 2, 3};
            Object[] objvals = {catalog, schemaPattern, procedureNamePattern};
            boolean[] patterns = {false, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // Sort positions count from 1 in layout 5: 1, 2, 3 and 9 are PROCEDURE_CAT,
            // PROCEDURE_SCHEM, PROCEDURE_NAME and SPECIFIC_NAME.
            int[] sortKeys = {1, 2, 3, 9};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(5);

            // The cache is asked first for a ready ImplResultSet built for this layout. SQL text
            // is requested only when it has none, so a ready result always wins.
            ImplResultSet implRS = this.dataSource.getImplResultSet(5, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(5, params, sort);
            // Each catalog call creates a new statement through the connection.
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            // When the cache offers neither rows nor SQL, an EmptyResultSet becomes the row
            // source, so the call still returns a result with the layout rather than failing.
            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            // After the fallback exactly one of sql and implRS is non-null. Command 5 ties the run
            // to the layout and the parameter keys built above.
            rs = catalogStmt.executeWithResults(sql, outParams, 5, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Same flow as getProcedures with layout 6. The column-name pattern is key 4, COLUMN_NAME, and
     * the last sort position, 20, is SPECIFIC_NAME.
     */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] keys = {1, 2, 3, 4};
            Object[] objvals = {catalog, schemaPattern, procedureNamePattern, columnNamePattern};
            boolean[] patterns = {false, true, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 20};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(6);

            ImplResultSet implRS = this.dataSource.getImplResultSet(6, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(6, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 6, params, sort, implRS);
        }
        return rs;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] keys = {1, 2, 3, 4};
            // The types array goes in whole as the value for key 4, TABLE_TYPE, with no pattern
            // flag; a null array is passed on as a null value.
            Object[] objvals = {catalog, schemaPattern, tableNamePattern, types};
            boolean[] patterns = {false, true, true, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // TABLE_TYPE sorts first, then TABLE_CAT, TABLE_SCHEM and TABLE_NAME, positions 4, 1,
            // 2 and 3 of the ten-column layout 1.
            int[] sortKeys = {4, 1, 2, 3};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(1);

            ImplResultSet implRS = this.dataSource.getImplResultSet(1, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(1, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();
            // Only getTables and getColumns give the cache to the statement as an extra column
            // provider, and they do so before executeWithResults runs.
            catalogStmt.setExtraColumnProvider(this.dataSource);

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 1, params, sort, implRS);
        }
        return rs;
    }

    /**
     * The no-argument form passes a null ParameterSet, so no filtering keys reach the cache. Sort
     * {2, 1} is TABLE_CATALOG, then TABLE_SCHEM, in layout 15.
     */
    @Override
    public ResultSet getSchemas() throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] sortKeys = {2, 1};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(15);

            ImplResultSet implRS = this.dataSource.getImplResultSet(15, null, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(15, null, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 15, null, sort, implRS);
        }
        return rs;
    }

    /**
     * Single-column layout 8, TABLE_CAT, sorted on that one column with no parameters.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] sortKeys = {1};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(8);

            ImplResultSet implRS = this.dataSource.getImplResultSet(8, null, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(8, null, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 8, null, sort, implRS);
        }
        return rs;
    }

    /**
     * Uses a different cache hook: getTypesResultSet returns a StringList of type names. There is
     * no EmptyResultSet fallback, so when the list is null the SQL from getResultSetSQL is all
     * executeWithResults receives; no filter and no sort are used.
     */
    @Override
    public ResultSet getTableTypes() throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            ColumnDescriptors outParams = createResultColumns(4);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            StringList tables = this.dataSource.getTypesResultSet();
            String sql = (tables != null) ? null : this.dataSource.getResultSetSQL(4, null, null);
            rs = catalogStmt.executeWithResults(sql, outParams, 4, null, null, tables);
        }
        return rs;
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] keys = {1, 2, 3, 4};
            Object[] objvals = {catalog, schemaPattern, tableNamePattern, columnNamePattern};
            boolean[] patterns = {false, true, true, true};
            // Three of the four arguments are patterns; the catalog is a plain value, as in the
            // other pattern-based calls.
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // Sort positions 1, 2, 3 and 17 are TABLE_CAT, TABLE_SCHEM, TABLE_NAME and
            // ORDINAL_POSITION in the 23-column layout 2.
            int[] sortKeys = {1, 2, 3, 17};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(2);
            // Legacy catalog behaviour retypes column 22 to VARCHAR (12); counted from 1, that is
            // SOURCE_DATA_TYPE, declared SMALLINT. The change applies to this call's fresh
            // ColumnInfo objects, so the shared static layout stays untouched.
            if (this.connection.legacyCatalogBehavior) {
                outParams.getColumn(22).setType(12);
            }

            ImplResultSet implRS = this.dataSource.getImplResultSet(2, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(2, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();
            catalogStmt.setExtraColumnProvider(this.dataSource);

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 2, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Catalog, schema and table are plain values and only the column name is a pattern. Sort {4,
     * 7} is COLUMN_NAME, then PRIVILEGE.
     */
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        ResultSet rs = null;

        synchronized (connection) {
            checkOpen();
            // Error 6002 with the method name is raised only when all four arguments are null, so
            // any one argument is enough to run the query.
            if ((catalog == null) && (table == null) && (schema == null) && (columnNamePattern == null)) {
                String[] arg = new String[1];
                arg[0] = "getColumnPrivileges";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            int[] keys = {1, 2, 3, 4};
            Object[] objvals = {catalog, schema, table, columnNamePattern};
            boolean[] patterns = {false, false, false, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {4, 7};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(9);

            ImplResultSet implRS = this.dataSource.getImplResultSet(9, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(9, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 9, params, sort, implRS);
        }
        return rs;
    }

    /**
     * No argument check: all three may be null. Sort {1, 2, 3, 6} is TABLE_CAT, TABLE_SCHEM,
     * TABLE_NAME and PRIVILEGE in layout 16.
     */
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            int[] keys = {1, 2, 3};
            Object[] objvals = {catalog, schemaPattern, tableNamePattern};
            boolean[] patterns = {false, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 6};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(16);

            ImplResultSet implRS = this.dataSource.getImplResultSet(16, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(16, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 16, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Accepts only scopes 0, 1 and 2, the DatabaseMetaData bestRowTemporary, bestRowTransaction
     * and bestRowSession values, together with a non-null table. Scope 3 fails even with a table,
     * and scope 1 with a null table fails too, both with error 6002.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        ResultSet rs = null;

        synchronized (connection) {
            checkOpen();

            if ((scope == 0) || (scope == 1) || (scope == 2)) {
                if (table == null) {
                    String[] arg = new String[1];
                    arg[0] = "getBestRowIdentifier";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
                }
            } else {
                String[] arg = new String[1];
                arg[0] = "getBestRowIdentifier";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            // Keys 9, 10, 11 and 12 point past the eight-column layout 7, at the TABLE_CAT,
            // TABLE_SCHEM, TABLE_NAME and NULLABLE columns appended below; key 1 is SCOPE. Scope
            // and nullable are boxed so they fit the Object array.
            int[] keys = {9, 10, 11, 1, 12};
            Object[] objvals = {catalog, schema, table, new Integer(scope), new Boolean(nullable)};
            boolean[] patterns = {false, false, false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);

            // The cache hook gets a null layout here, because the result columns are built only
            // afterwards, extended by the filter columns.
            ImplResultSet implRS = this.dataSource.getImplResultSet(7, params, sort, null);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(7, params, sort);
            ColumnDescriptors outParams = createResultColumns(7);
            // The four filter columns are added only when params.isAllNull() is false. They come
            // after the eight standard columns, so positions 1 to 8 keep the usual layout.
            if (!params.isAllNull()) {
                ColumnInfo col = new ColumnInfo(12);
                col.label = "TABLE_CAT";
                col.name = "TABLE_CAT";
                setColumnDefaults(col);
                outParams.add(col);
                col = new ColumnInfo(12);
                col.label = "TABLE_SCHEM";
                col.name = "TABLE_SCHEM";
                setColumnDefaults(col);
                outParams.add(col);
                col = new ColumnInfo(12);
                col.label = "TABLE_NAME";
                col.name = "TABLE_NAME";
                setColumnDefaults(col);
                outParams.add(col);
                // NULLABLE is typed BIT (-7), so setColumnDefaults marks it unsigned.
                col = new ColumnInfo(-7);
                col.label = "NULLABLE";
                col.name = "NULLABLE";
                setColumnDefaults(col);
                outParams.add(col);
            }
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 7, params, sort, implRS);
        }
        return rs;
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Shares layout 7 with getBestRowIdentifier through command 18. Keys 9 to 11 are the
            // three filter columns appended below; no argument is checked, so a null table is
            // passed on.
            int[] keys = {9, 10, 11};
            Object[] objvals = {catalog, schema, table};
            boolean[] patterns = {false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // An empty sort list, so no ordering is requested for version columns.
            int[] sortKeys = {};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);

            // As in getBestRowIdentifier, the cache hook sees a null layout because the filter
            // columns are added later.
            ImplResultSet implRS = this.dataSource.getImplResultSet(18, params, sort, null);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(18, params, sort);
            ColumnDescriptors outParams = createResultColumns(18);
            if (!params.isAllNull()) {
                ColumnInfo col = new ColumnInfo(12);
                col.label = "TABLE_CAT";
                col.name = "TABLE_CAT";
                setColumnDefaults(col);
                outParams.add(col);
                col = new ColumnInfo(12);
                col.label = "TABLE_SCHEM";
                col.name = "TABLE_SCHEM";
                setColumnDefaults(col);
                outParams.add(col);
                col = new ColumnInfo(12);
                col.label = "TABLE_NAME";
                col.name = "TABLE_NAME";
                setColumnDefaults(col);
                outParams.add(col);
            }
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 18, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Sort {4} is COLUMN_NAME in the six-column layout 14.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Rejected only when catalog, schema and table are all null; a schema alone is enough
            // to run the query.
            if ((catalog == null) && (table == null) && (schema == null)) {
                String[] arg = new String[1];
                arg[0] = "getPrimaryKeys";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            int[] keys = {1, 2, 3};
            Object[] objvals = {catalog, schema, table};
            boolean[] patterns = {false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {4};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(14);

            ImplResultSet implRS = this.dataSource.getImplResultSet(14, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(14, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 14, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Keys 5 to 7 are the FKTABLE columns of the shared foreign-key layout, so the filter is on
     * the referencing table. Sort {1, 2, 3, 9} is PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME and
     * KEY_SEQ.
     */
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // A null table is rejected even when catalog and schema are given.
            if (table == null) {
                String[] arg = new String[1];
                arg[0] = "getImportedKeys";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            int[] keys = {5, 6, 7};
            Object[] objvals = {catalog, schema, table};
            boolean[] patterns = {false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 9};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(12);

            ImplResultSet implRS = this.dataSource.getImplResultSet(12, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(12, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 12, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Mirrors getImportedKeys: keys 1 to 3 are the PKTABLE columns, and sort {5, 6, 7, 9} is
     * FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME and KEY_SEQ.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Unlike getImportedKeys, a null table is accepted as long as catalog or schema is
            // given.
            if ((catalog == null) && (table == null) && (schema == null)) {
                String[] arg = new String[1];
                arg[0] = "getExportedKeys";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            int[] keys = {1, 2, 3};
            Object[] objvals = {catalog, schema, table};
            boolean[] patterns = {false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {5, 6, 7, 9};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(11);

            ImplResultSet implRS = this.dataSource.getImplResultSet(11, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(11, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 11, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Keys 1 to 3 carry the parent (PKTABLE) triple and keys 5 to 7 the foreign (FKTABLE) triple.
     * Layout 10 is the same foreign-key layout used by commands 11 and 12.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Both table names are required; either one null raises 6002.
            if ((parentTable == null) || (foreignTable == null)) {
                String[] arg = new String[1];
                arg[0] = "getCrossReference";
                throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            int[] keys = {1, 2, 3, 5, 6, 7};
            Object[] objvals = {parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable};
            boolean[] patterns = {false, false, false, false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {5, 6, 7, 9};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(10);

            ImplResultSet implRS = this.dataSource.getImplResultSet(10, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(10, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 10, params, sort, implRS);
        }
        return rs;
    }

    /**
     * The row source is a ColumnInfoList from getCatalogQuery, which receives the sort order
     * itself. Sort {2} is DATA_TYPE. As in getTableTypes, there is no EmptyResultSet fallback.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            ColumnDescriptors outParams = createResultColumns(3);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();
            int[] sort = {2};
            ColumnIndexList sortOrder = new ColumnIndexList(sort);

            ColumnInfoList types = this.dataSource.getCatalogQuery(sortOrder);
            String sql = (types != null) ? null : this.dataSource.getResultSetSQL(3, null, sortOrder);
            rs = catalogStmt.executeWithResults(sql, outParams, 3, null, sortOrder, types);
        }
        return rs;
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // A null table raises 6045, not the 6002 used by the other table-based calls.
            if (table == null) {
                throw this.exceptions.createException(6045);
            }
            // unique goes in as key 4, NON_UNIQUE. approximate goes in as key 14, the APPROXIMATE
            // column appended after the 13-column layout.
            int[] keys = {1, 2, 3, 4, 14};
            Object[] objvals = {catalog, schema, table, new Boolean(unique), new Boolean(approximate)};
            boolean[] patterns = {false, false, false, false, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // Sort positions 4, 7, 6 and 8 are NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION.
            int[] sortKeys = {4, 7, 6, 8};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);

            ImplResultSet implRS = this.dataSource.getImplResultSet(13, params, sort, null);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(13, params, sort);
            ColumnDescriptors outParams = createResultColumns(13);
            // The BIT column APPROXIMATE is added at position 14 only when params.isAllNull() is
            // false.
            if (!params.isAllNull()) {
                ColumnInfo col = new ColumnInfo(-7);
                col.label = "APPROXIMATE";
                col.name = "APPROXIMATE";
                setColumnDefaults(col);
                outParams.add(col);
            }
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 13, params, sort, implRS);
        }
        return rs;
    }

    /**
     * 1003 and 1004, ResultSet.TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE, are always reported
     * as supported. 1005, TYPE_SCROLL_SENSITIVE, is supported when the cache says so or, failing
     * that, when the implementation supports row ids. Example: cache false and row ids available
     * gives true. Any other type raises 6002.
     */
    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        boolean result = false;
        synchronized (connection) {
            checkOpen();
            boolean supported = false;
            switch (type) {
                case 1003:
                    supported = true;
                    break;
                case 1004:
                    supported = true;
                    break;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    supported = this.dataSource.scrollSensitiveSupported.booleanValue();
                    if ((!supported) && (connection.implConnection.supportsRowId())) {
                        supported = true;
                    }
                    break;
                default:
                    String[] arg = new String[1];
                    arg[0] = "supportsResultSetType";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            result = supported;
        }
        return result;
    }

    /**
     * 1007 and 1008 are ResultSet.CONCUR_READ_ONLY and CONCUR_UPDATABLE. Read-only follows
     * supportsResultSetType alone. Updatable also needs the implementation's
     * supportsUpdatableResults flag, so type 1004 with that flag false gives false. An unknown
     * type or concurrency raises 6002.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        boolean result = false;
        synchronized (connection) {
            checkOpen();
            boolean supported = false;
            switch (type) {
                case 1003:
                case 1004:
                case 1005:
                    switch (concurrency) {
                        case 1007:
                            // The nested call locks the same connection again, which Java's
                            // reentrant monitors allow, and it repeats the open check.
                            supported = supportsResultSetType(type);
                            break;
                        case 1008:
                            supported = (connection.implConnection.supportsUpdatableResults) && (supportsResultSetType(type));
                            break;
                        default:
                            String[] arg = new String[1];
                            arg[0] = "supportsResultSetConcurrency";
                            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
                    }
                    break;
                default:
                    String[] arg = new String[1];
                    arg[0] = "supportsResultSetConcurrency";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            result = supported;
        }
        return result;
    }

    /**
     * Forward-only and scroll-insensitive are always false. For scroll-sensitive, the cached
     * answer is used only when the cache reports scroll-sensitive support; otherwise row-id
     * support on the implementation decides. Unknown types fall out of the switch to 6002.
     */
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        if (this.dataSource.ownUpdatesVisible == null) {
                            this.dataSource.setOptions(119);
                        }
                        return this.dataSource.ownUpdatesVisible.booleanValue();
                    }
                    return (connection.implConnection.supportsRowId()) ? true : false;
            }
            String[] arg = new String[1];
            arg[0] = "ownUpdatesAreVisible";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * Same structure as ownUpdatesAreVisible, with option code 122 for the scroll-sensitive
     * answer.
     */
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        if (this.dataSource.ownDeletesVisible == null) {
                            this.dataSource.setOptions(122);
                        }
                        return this.dataSource.ownDeletesVisible.booleanValue();
                    }
                    return (connection.implConnection.supportsRowId()) ? true : false;
            }
            String[] arg = new String[1];
            arg[0] = "ownDeletesAreVisible";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * Unlike updates and deletes, a scroll-sensitive type without cached scroll-sensitive support
     * reports false; row-id support plays no part for inserts.
     */
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        if (this.dataSource.ownInsertsVisible == null) {
                            this.dataSource.setOptions(125);
                        }
                        visible = this.dataSource.ownInsertsVisible.booleanValue();
                    }
                    return visible;
            }
            String[] arg = new String[1];
            arg[0] = "ownInsertsAreVisible";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * Forward-only has its own cached answer. Scroll-insensitive uses its cached answer when the
     * cache reports scroll-insensitive support, and otherwise repeats the forward-only answer.
     * Scroll-sensitive falls back to row-id support as in ownUpdatesAreVisible.
     */
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    if (this.dataSource.othersUpdatesVisibleForwardOnly == null) {
                        this.dataSource.setOptions(126);
                    }
                    visible = this.dataSource.othersUpdatesVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (this.dataSource.scrollInsensitiveSupported == null) {
                        this.dataSource.setOptions(115);
                    }
                    if (this.dataSource.scrollInsensitiveSupported.booleanValue()) {
                        if (this.dataSource.othersUpdatesVisibleInsensitive == null) {
                            this.dataSource.setOptions(127);
                        }
                        visible = this.dataSource.othersUpdatesVisibleInsensitive.booleanValue();
                    } else {
                        // The recursive call re-enters the same lock and returns the forward-only
                        // answer, so an insensitive result without its own support is treated like
                        // a forward-only one.
                        visible = othersUpdatesAreVisible(1003);
                    }

                    break;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        // The null test here and the value read below both use the sensitive
                        // field, so setOptions fills the field that is read.
                        if (this.dataSource.othersUpdatesVisibleSensitive == null) {
                            this.dataSource.setOptions(128);
                        }
                        visible = this.dataSource.othersUpdatesVisibleSensitive.booleanValue();
                    } else {
                        visible = (connection.implConnection.supportsRowId()) ? true : false;
                    }

                    break;
                default:
                    String[] arg = new String[1];
                    arg[0] = "othersUpdatesAreVisible";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            return visible;
        }
    }

    /**
     * Same structure as othersUpdatesAreVisible, with codes 129, 115, 130, 116 and 131.
     */
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    if (this.dataSource.othersDeletesVisibleForwardOnly == null) {
                        this.dataSource.setOptions(129);
                    }
                    visible = this.dataSource.othersDeletesVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (this.dataSource.scrollInsensitiveSupported == null) {
                        this.dataSource.setOptions(115);
                    }
                    if (this.dataSource.scrollInsensitiveSupported.booleanValue()) {
                        if (this.dataSource.othersDeletesVisibleInsensitive == null) {
                            this.dataSource.setOptions(130);
                        }
                        visible = this.dataSource.othersDeletesVisibleInsensitive.booleanValue();
                    } else {
                        // Recursion gives the forward-only answer, under the same reentrant lock.
                        visible = othersDeletesAreVisible(1003);
                    }

                    break;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        // The null test and the read below both use the sensitive field, so
                        // setOptions fills the field that is read.
                        if (this.dataSource.othersDeletesVisibleSensitive == null) {
                            this.dataSource.setOptions(131);
                        }
                        visible = this.dataSource.othersDeletesVisibleSensitive.booleanValue();
                    } else {
                        visible = (connection.implConnection.supportsRowId()) ? true : false;
                    }

                    break;
                default:
                    String[] arg = new String[1];
                    arg[0] = "othersDeletesAreVisible";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            return visible;
        }
    }

    /**
     * As for others' updates, except that a scroll-sensitive type without cached support gives
     * false rather than a row-id based answer.
     */
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean visible = false;
            switch (type) {
                case 1003:
                    if (this.dataSource.othersInsertsVisibleForwardOnly == null) {
                        this.dataSource.setOptions(132);
                    }
                    visible = this.dataSource.othersInsertsVisibleForwardOnly.booleanValue();
                    break;
                case 1004:
                    if (this.dataSource.scrollInsensitiveSupported == null) {
                        this.dataSource.setOptions(115);
                    }
                    if (this.dataSource.scrollInsensitiveSupported.booleanValue()) {
                        if (this.dataSource.othersInsertsVisibleInsensitive == null) {
                            this.dataSource.setOptions(133);
                        }
                        visible = this.dataSource.othersInsertsVisibleInsensitive.booleanValue();
                    } else {
                        // Falls back to the forward-only answer, as in the two methods above.
                        visible = othersInsertsAreVisible(1003);
                    }

                    break;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        // The guard checks the sensitive field, which is the field read below.
                        if (this.dataSource.othersInsertsVisibleSensitive == null) {
                            this.dataSource.setOptions(134);
                        }
                        visible = this.dataSource.othersInsertsVisibleSensitive.booleanValue();
                    } else {
                        visible = false;
                    }

                    break;
                default:
                    String[] arg = new String[1];
                    arg[0] = "othersInsertsAreVisible";
                    throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
            }
            return visible;
        }
    }

    /**
     * Fixed false for all three known types; only an unknown type reaches the 6002 error.
     * insertsAreDetected below works the same way.
     */
    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    return false;
            }
            String[] arg = new String[1];
            arg[0] = "updatesAreDetected";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * The one detection getter with a live answer. For scroll-sensitive results it uses the cached
     * flag when the cache reports support, and otherwise row-id support on the implementation.
     */
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            boolean detected = false;
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    if (this.dataSource.scrollSensitiveSupported == null) {
                        this.dataSource.setOptions(116);
                    }
                    if (this.dataSource.scrollSensitiveSupported.booleanValue()) {
                        if (this.dataSource.deletesDetected == null) {
                            this.dataSource.setOptions(140);
                        }
                        detected = this.dataSource.deletesDetected.booleanValue();
                    } else {
                        detected = (connection.implConnection.supportsRowId()) ? true : false;
                    }

                    return detected;
            }
            String[] arg = new String[1];
            arg[0] = "deletesAreDetected";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * Fixed false for the three known types, as in updatesAreDetected.
     */
    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        synchronized (connection) {
            checkOpen();
            switch (type) {
                case 1003:
                    return false;
                case 1004:
                    return false;
                case 1005:
                    return false;
            }
            String[] arg = new String[1];
            arg[0] = "insertsAreDetected";
            throw this.exceptions.createExceptionWithArgsOnly(6002, arg);
        }
    }

    /**
     * Batch support is inferred from read-only status: a read-only connection reports no batch
     * updates. The nested isReadOnly call re-enters the same lock and checks openness again.
     */
    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        synchronized (connection) {
            checkOpen();
            return !isReadOnly();
        }
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            Object command = null;
            String beginCatalog = null;
            String beginSchema = null;
            String beginName = null;
            int[] keys = {1, 2, 3, 4};
            // The types argument is an int array of type codes passed whole as key 4, with no
            // pattern flag.
            Object[] objvals = {catalog, schemaPattern, typeNamePattern, types};
            boolean[] patterns = {false, true, true, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            // Sort positions 5, 1, 2 and 3 are DATA_TYPE, TYPE_CAT, TYPE_SCHEM and TYPE_NAME.
            int[] sortKeys = {5, 1, 2, 3};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(17);
            // Outside legacy mode a seventh column, BASE_TYPE, typed SMALLINT and so signed, is
            // appended; in legacy mode the six-column layout stays. The append happens before
            // getImplResultSet, so the cache sees the final layout, unlike getBestRowIdentifier.
            if (!this.connection.legacyCatalogBehavior) {
                ColumnInfo col = new ColumnInfo(5);
                col.label = "BASE_TYPE";
                col.name = "BASE_TYPE";
                setColumnDefaults(col);
                outParams.add(col);
            }
            ImplResultSet implRS = this.dataSource.getImplResultSet(17, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(17, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 17, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Returns the BaseConnection bound in init, after the open check.
     */
    @Override
    public Connection getConnection() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            return this.connection;
        }
    }

    // Catalog result columns are read-only; varchar columns get length 128 and integer columns are signed.
    private void setColumnDefaults(ColumnInfo col) {
        if (col.type == 12) {
            col.precision = 128;
            col.signed = false;
        } else {
            // Any type that is neither VARCHAR nor INTEGER (4) nor SMALLINT (5), such as BIT (-7),
            // is marked unsigned; SMALLINT counts as signed here along with INTEGER.
            if ((col.type != 4) && (col.type != 5)) {
                col.signed = false;
            } else {
                col.signed = true;
            }
        }
        col.autoIncrement = false;
        col.currency = false;
        col.isReadOnly = true;
        // 1 is ResultSetMetaData.columnNullable, so every catalog column, key columns included, is
        // described as nullable.
        col.nullable = 1;
    }

    /**
     * From here on, several getters give a fixed answer when setOptions leaves the field null:
     * true here, false for savepoints, named parameters, multiple open results and generated keys.
     * The default is not stored, so each such call tries setOptions again.
     */
    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.locatorsUpdateCopy == null) {
                this.dataSource.setOptions(145);
                if (this.dataSource.locatorsUpdateCopy == null) {
                    return true;
                }
            }
            return this.dataSource.locatorsUpdateCopy.booleanValue();
        }
    }

    /**
     * Option code 146; false when the cache has no answer.
     */
    @Override
    public boolean supportsSavepoints() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.savepoints == null) {
                this.dataSource.setOptions(146);
                if (this.dataSource.savepoints == null) {
                    return false;
                }
            }
            return this.dataSource.savepoints.booleanValue();
        }
    }

    /**
     * Option code 147; false when the cache has no answer.
     */
    @Override
    public boolean supportsNamedParameters() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.namedParameters == null) {
                this.dataSource.setOptions(147);
                if (this.dataSource.namedParameters == null) {
                    return false;
                }
            }
            return this.dataSource.namedParameters.booleanValue();
        }
    }

    /**
     * Option code 148; false when the cache has no answer.
     */
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.multipleOpenResults == null) {
                this.dataSource.setOptions(148);
                if (this.dataSource.multipleOpenResults == null) {
                    return false;
                }
            }
            return this.dataSource.multipleOpenResults.booleanValue();
        }
    }

    /**
     * Option code 149; false when the cache has no answer.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.generatedKeys == null) {
                this.dataSource.setOptions(149);
                if (this.dataSource.generatedKeys == null) {
                    return false;
                }
            }
            return this.dataSource.generatedKeys.booleanValue();
        }
    }

    /**
     * Always an empty result with the six-column layout 19; the arguments are ignored, and no lock
     * on the connection is taken.
     */
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        ResultSet rs = null;
        checkOpen();
        ColumnDescriptors outParams = createResultColumns(19);
        BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

        rs = catalogStmt.executeWithResults(null, outParams, 19, null, null, new EmptyResultSet());
        return rs;
    }

    /**
     * Always an empty result with the four-column layout 20; the arguments are ignored, as in
     * getSuperTypes.
     */
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        ResultSet rs = null;
        checkOpen();
        ColumnDescriptors outParams = createResultColumns(20);
        BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

        rs = catalogStmt.executeWithResults(null, outParams, 20, null, null, new EmptyResultSet());
        return rs;
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        ResultSet rs = null;
        synchronized (connection) {
            checkOpen();
            // Three of the four arguments are patterns; the catalog is a plain value. Sort {1, 2,
            // 3, 16} is TYPE_CAT, TYPE_SCHEM, TYPE_NAME and ORDINAL_POSITION in the 21-column
            // layout 21.
            int[] keys = {1, 2, 3, 4};
            Object[] objvals = {catalog, schemaPattern, typeNamePattern, attributeNamePattern};
            boolean[] patterns = {false, true, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 16};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(21);

            ImplResultSet implRS = this.dataSource.getImplResultSet(21, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(21, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 21, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Answered by the implementation connection each time; nothing is cached.
     */
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            return this.connection.implConnection.supportsResultSetHoldability(holdability);
        }
    }

    /**
     * Read from the implementation on each call; supportsOpenCursorsAcrossCommit depends on this
     * value.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            return this.connection.implConnection.getDefaultHoldability();
        }
    }

    /**
     * Cached like the other numeric options, under code 152; the minor version uses code 153.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.databaseMajorVersion == null) {
                this.dataSource.setOptions(152);
            }
            return this.dataSource.databaseMajorVersion.intValue();
        }
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.databaseMinorVersion == null) {
                this.dataSource.setOptions(153);
            }
            return this.dataSource.databaseMinorVersion.intValue();
        }
    }

    /**
     * Fixed at JDBC 4.0, whatever the connection; no lock or open check.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    /**
     * Loads option 154 when sqlStateType is unset but returns 1, DatabaseMetaData.sqlStateXOpen,
     * whatever the cache holds.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.sqlStateType == null) {
                this.dataSource.setOptions(154);
            }
        }
        return 1;
    }

    /**
     * Constant true with no open check.
     */
    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return true;
    }

    /**
     * When the cache has no value, the action, client ID and module lengths give -1, while program
     * ID, application name, host name, user and accounting info give 0. getClientInfoProperties
     * lists a property only when its length is not -1, so the properties with 0 as default are
     * always listed.
     */
    @Override
    public int getClientActionLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientActionLength == null) {
                this.dataSource.setOptions(161);
            }
            return this.dataSource.clientActionLength == null ? -1 : this.dataSource.clientActionLength.intValue();
        }
    }

    /**
     * Option code 162; -1 when the cache has no value.
     */
    @Override
    public int getClientIDLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientIdLength == null) {
                this.dataSource.setOptions(162);
            }
            return this.dataSource.clientIdLength == null ? -1 : this.dataSource.clientIdLength.intValue();
        }
    }

    /**
     * Option code 163; -1 when the cache has no value.
     */
    @Override
    public int getClientModuleLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientModuleLength == null) {
                this.dataSource.setOptions(163);
            }
            return this.dataSource.clientModuleLength == null ? -1 : this.dataSource.clientModuleLength.intValue();
        }
    }

    /**
     * Option code 164; 0 when the cache has no value.
     */
    @Override
    public int getClientProgramIDLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientProgramIdLength == null) {
                this.dataSource.setOptions(164);
            }
            return this.dataSource.clientProgramIdLength == null ? 0 : this.dataSource.clientProgramIdLength.intValue();
        }
    }

    /**
     * Option code 155; 0 when the cache has no value.
     */
    @Override
    public int getClientApplicationNameLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientApplicationNameLength == null) {
                this.dataSource.setOptions(155);
            }
            return this.dataSource.clientApplicationNameLength == null ? 0 : this.dataSource.clientApplicationNameLength.intValue();
        }
    }

    /**
     * Option code 156; 0 when the cache has no value.
     */
    @Override
    public int getClientHostNameLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientHostNameLength == null) {
                this.dataSource.setOptions(156);
            }
            return this.dataSource.clientHostNameLength == null ? 0 : this.dataSource.clientHostNameLength.intValue();
        }
    }

    /**
     * Option code 157; 0 when the cache has no value.
     */
    @Override
    public int getClientUserLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientUserLength == null) {
                this.dataSource.setOptions(157);
            }
            return this.dataSource.clientUserLength == null ? 0 : this.dataSource.clientUserLength.intValue();
        }
    }

    /**
     * Option code 158; 0 when the cache has no value.
     */
    @Override
    public int getClientAccountingInfoLength() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.clientAccountingInfoLength == null) {
                this.dataSource.setOptions(158);
            }
            return this.dataSource.clientAccountingInfoLength == null ? 0 : this.dataSource.clientAccountingInfoLength.intValue();
        }
    }

    /**
     * Builds the rows in memory instead of using the cache's result hooks: one ColumnInfo3 per
     * client property whose length is not -1, added in alphabetical order of name. Example: with
     * clientActionLength unset the length is -1 and no Action row appears. With clientUserLength
     * unset the length is 0 and a ClientUser row with length 0 appears.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        ColumnDescriptors outParams = createResultColumns(22);
        BaseStatement catalogStmt = (BaseStatement) connection.createStatement();
        ColumnList list = new ColumnList();
        ColumnInfo3 prop;
        int len = getClientAccountingInfoLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "AccountingInfo";
            // The length goes into the type field. Taken in the order name, type, defaultValue,
            // description, these fields line up with the NAME, MAX_LEN, DEFAULT_VALUE and
            // DESCRIPTION columns of layout 22.
            prop.type = new Integer(len);
            prop.defaultValue = "";
            // Each description is looked up in the cache by the property name just set.
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientActionLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "Action";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientApplicationNameLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "ApplicationName";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientHostNameLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "ClientHostName";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientIDLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "ClientID";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientUserLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "ClientUser";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientModuleLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "Module";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        len = getClientProgramIDLength();
        if (len != -1) {
            prop = new ColumnInfo3();
            prop.name = "ProgramID";
            prop.type = new Integer(len);
            prop.defaultValue = "";
            prop.description = this.dataSource.getDescription(prop.name);
            list.add(prop);
        }
        // Passed with null parameters and null sort, and the list itself is the row source.
        return catalogStmt.executeWithResults(null, outParams, 22, null, null, list);
    }

    /**
     * Option code 160; false when the cache leaves the field null, and that default is not stored.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.autoCommitFailureClosesAllResultSets == null) {
                this.dataSource.setOptions(160);
            }
            if (this.dataSource.autoCommitFailureClosesAllResultSets == null) {
                return false;
            }
            return this.dataSource.autoCommitFailureClosesAllResultSets.booleanValue();
        }
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        ResultSet rs = null;

        synchronized (connection) {
            checkOpen();
            // Keys 1 to 3 match FUNCTION_CAT, FUNCTION_SCHEM and FUNCTION_NAME. Sort {1, 2, 3, 6}
            // ends with SPECIFIC_NAME in the six-column layout 23.
            int[] keys = {1, 2, 3};
            Object[] objvals = {catalog, schemaPattern, functionNamePattern};
            boolean[] patterns = {false, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 6};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(23);

            ImplResultSet implRS = this.dataSource.getImplResultSet(23, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(23, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 23, params, sort, implRS);
        }
        return rs;
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        ResultSet rs = null;

        synchronized (connection) {
            checkOpen();
            // Keys 1 to 4 match the first four columns of layout 24. Sort position 17 is
            // SPECIFIC_NAME, the last of its 17 columns.
            int[] keys = {1, 2, 3, 4};
            Object[] objvals = {catalog, schemaPattern, functionNamePattern, columnNamePattern};
            boolean[] patterns = {false, true, true, true};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {1, 2, 3, 17};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(24);

            ImplResultSet implRS = this.dataSource.getImplResultSet(24, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(24, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 24, params, sort, implRS);
        }
        return rs;
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        ResultSet rs = null;

        synchronized (connection) {
            checkOpen();
            // Values follow the column order of layout 15 rather than the argument order. Key 1,
            // TABLE_SCHEM, takes schemaPattern as a pattern, and key 2, TABLE_CATALOG, takes
            // catalog as a plain value.
            int[] keys = {1, 2};
            Object[] objvals = {schemaPattern, catalog};
            boolean[] patterns = {true, false};
            ParameterSet params = new ParameterSet(keys, objvals, patterns, this.dataSource.isCatalogSupported());
            int[] sortKeys = {2, 1};
            ColumnIndexList sort = new ColumnIndexList(sortKeys);
            ColumnDescriptors outParams = createResultColumns(15);

            ImplResultSet implRS = this.dataSource.getImplResultSet(15, params, sort, outParams);
            String sql = (implRS != null) ? null : this.dataSource.getResultSetSQL(15, params, sort);
            BaseStatement catalogStmt = (BaseStatement) connection.createStatement();

            if ((implRS == null) && (sql == null)) {
                implRS = new EmptyResultSet();
            }
            rs = catalogStmt.executeWithResults(sql, outParams, 15, params, sort, implRS);
        }
        return rs;
    }

    /**
     * Option code 159; true when the cache leaves the field null, and that default is not stored.
     */
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        synchronized (this.connection) {
            checkOpen();
            if (this.dataSource.storedFunctionsUsingCallSyntax == null) {
                this.dataSource.setOptions(159);
            }
            if (this.dataSource.storedFunctionsUsingCallSyntax == null) {
                return true;
            }
            return this.dataSource.storedFunctionsUsingCallSyntax.booleanValue();
        }
    }

    /**
     * Always raises error 6137 with the method's qualified name as its argument; nothing is looked
     * up.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        String[] arg = {"DatabaseMetaData.getRowIdLifetime()"};
        throw this.exceptions.createExceptionWithArgsOnly(6137, arg);
    }

    /**
     * Delegates entirely to WrapperSupport.canCast with this object as the candidate.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return WrapperSupport.canCast(iface, this);
    }

    /**
     * Casts through WrapperSupport.castOrNull. A null outcome becomes an SQLException with
     * SQLState HY000 that names the requested class.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object unwrapped = WrapperSupport.castOrNull(iface, this);
        if (unwrapped == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        return (T) unwrapped;
    }


    // Column layouts of the catalog result sets, by metadata command.
    public static ColumnDef[] getColumnDefs(int command) {
        // Commands 7 and 18 share the best-row layout, and 10, 11 and 12 share the foreign-key
        // layout. Any other number yields an empty array, so createResultColumns would build a
        // result with no columns.
        switch (command) {
            case 1:
                // Built on first request and then returned as the same array to every caller, so
                // callers must not change its entries; createResultColumns copies each entry into
                // a fresh ColumnInfo.
                if (tableTypeColumns == null) {
                    // Type codes are java.sql.Types values: 12 VARCHAR, 4 INTEGER, 5 SMALLINT, -7
                    // BIT. The ten columns here serve getTables.
                    tableTypeColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "TABLE_TYPE"), new ColumnDef(12, "REMARKS"), new ColumnDef(12, "TYPE_CAT"), new ColumnDef(12, "TYPE_SCHEM"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(12, "SELF_REFERENCING_COL_NAME"), new ColumnDef(12, "REF_GENERATION")};
                }

                return tableTypeColumns;
            case 2:
                if (columnColumns == null) {
                    // 23 columns for getColumns. ORDINAL_POSITION sits at position 17, and
                    // position 22 is the one legacy mode retypes.
                    columnColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(4, "COLUMN_SIZE"), new ColumnDef(4, "BUFFER_LENGTH"), new ColumnDef(4, "DECIMAL_DIGITS"), new ColumnDef(4, "NUM_PREC_RADIX"), new ColumnDef(4, "NULLABLE"), new ColumnDef(12, "REMARKS"), new ColumnDef(12, "COLUMN_DEF"), new ColumnDef(4, "SQL_DATA_TYPE"), new ColumnDef(4, "SQL_DATETIME_SUB"), new ColumnDef(4, "CHAR_OCTET_LENGTH"), new ColumnDef(4, "ORDINAL_POSITION"), new ColumnDef(12, "IS_NULLABLE"), new ColumnDef(12, "SCOPE_CATLOG"), new ColumnDef(12, "SCOPE_SCHEMA"), new ColumnDef(12, "SCOPE_TABLE"), new ColumnDef(5, "SOURCE_DATA_TYPE"), new ColumnDef(12, "IS_AUTOINCREMENT")};
                }


                return columnColumns;
            case 3:
                if (typeInfoColumns == null) {
                    // 18 columns for getTypeInfo, sorted by DATA_TYPE at position 2.
                    typeInfoColumns = new ColumnDef[]{new ColumnDef(12, "TYPE_NAME"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(4, "PRECISION"), new ColumnDef(12, "LITERAL_PREFIX"), new ColumnDef(12, "LITERAL_SUFFIX"), new ColumnDef(12, "CREATE_PARAMS"), new ColumnDef(5, "NULLABLE"), new ColumnDef(-7, "CASE_SENSITIVE"), new ColumnDef(5, "SEARCHABLE"), new ColumnDef(-7, "UNSIGNED_ATTRIBUTE"), new ColumnDef(-7, "FIXED_PREC_SCALE"), new ColumnDef(-7, "AUTO_INCREMENT"), new ColumnDef(12, "LOCAL_TYPE_NAME"), new ColumnDef(5, "MINIMUM_SCALE"), new ColumnDef(5, "MAXIMUM_SCALE"), new ColumnDef(4, "SQL_DATA_TYPE"), new ColumnDef(4, "SQL_DATETIME_SUB"), new ColumnDef(4, "NUM_PREC_RADIX")};
                }


                return typeInfoColumns;
            case 4:
                if (tableTypesColumns == null) {
                    // One column for getTableTypes.
                    tableTypesColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_TYPE")};
                }


                return tableTypesColumns;
            case 5:
                if (procedureColumns == null) {
                    // Nine columns for getProcedures, including three INTEGER RESERVED columns at
                    // positions 4 to 6.
                    procedureColumns = new ColumnDef[]{new ColumnDef(12, "PROCEDURE_CAT"), new ColumnDef(12, "PROCEDURE_SCHEM"), new ColumnDef(12, "PROCEDURE_NAME"), new ColumnDef(4, "RESERVED_1"), new ColumnDef(4, "RESERVED_2"), new ColumnDef(4, "RESERVED_3"), new ColumnDef(12, "REMARKS"), new ColumnDef(5, "PROCEDURE_TYPE"), new ColumnDef(12, "SPECIFIC_NAME")};
                }


                return procedureColumns;
            case 6:
                if (procedureColumnColumns == null) {
                    // 20 columns for getProcedureColumns, ending with SPECIFIC_NAME at position
                    // 20.
                    procedureColumnColumns = new ColumnDef[]{new ColumnDef(12, "PROCEDURE_CAT"), new ColumnDef(12, "PROCEDURE_SCHEM"), new ColumnDef(12, "PROCEDURE_NAME"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(5, "COLUMN_TYPE"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(4, "PRECISION"), new ColumnDef(4, "LENGTH"), new ColumnDef(5, "SCALE"), new ColumnDef(5, "RADIX"), new ColumnDef(5, "NULLABLE"), new ColumnDef(12, "REMARKS"), new ColumnDef(12, "COLUMN_DEF"), new ColumnDef(4, "SQL_DATA_TYPE"), new ColumnDef(4, "SQL_DATETIME_SUB"), new ColumnDef(4, "CHAR_OCTET_LENGTH"), new ColumnDef(4, "ORDINAL_POSITION"), new ColumnDef(12, "IS_NULLABLE"), new ColumnDef(12, "SPECIFIC_NAME")};
                }


                return procedureColumnColumns;
            case 7:
            case 18:
                if (bestRowIdColumns == null) {
                    // Eight columns; getBestRowIdentifier and getVersionColumns append their
                    // filter columns from position 9 onward.
                    bestRowIdColumns = new ColumnDef[]{new ColumnDef(5, "SCOPE"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(4, "COLUMN_SIZE"), new ColumnDef(4, "BUFFER_LENGTH"), new ColumnDef(5, "DECIMAL_DIGITS"), new ColumnDef(5, "PSEUDO_COLUMN")};
                }


                return bestRowIdColumns;
            case 8:
                if (catalogColumns == null) {
                    // One column for getCatalogs.
                    catalogColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT")};
                }


                return catalogColumns;
            case 9:
                if (privilegeColumns == null) {
                    // Eight columns for getColumnPrivileges, sorted on COLUMN_NAME (4) and
                    // PRIVILEGE (7).
                    privilegeColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(12, "GRANTOR"), new ColumnDef(12, "GRANTEE"), new ColumnDef(12, "PRIVILEGE"), new ColumnDef(12, "IS_GRANTABLE")};
                }


                return privilegeColumns;
            case 10:
            case 11:
            case 12:
                if (foreignKeyColumns == null) {
                    // 14 columns shared by cross-reference, exported and imported keys. The
                    // PKTABLE triple is at 1 to 3, the FKTABLE triple at 5 to 7 and KEY_SEQ at 9.
                    foreignKeyColumns = new ColumnDef[]{new ColumnDef(12, "PKTABLE_CAT"), new ColumnDef(12, "PKTABLE_SCHEM"), new ColumnDef(12, "PKTABLE_NAME"), new ColumnDef(12, "PKCOLUMN_NAME"), new ColumnDef(12, "FKTABLE_CAT"), new ColumnDef(12, "FKTABLE_SCHEM"), new ColumnDef(12, "FKTABLE_NAME"), new ColumnDef(12, "FKCOLUMN_NAME"), new ColumnDef(5, "KEY_SEQ"), new ColumnDef(5, "UPDATE_RULE"), new ColumnDef(5, "DELETE_RULE"), new ColumnDef(12, "FK_NAME"), new ColumnDef(12, "PK_NAME"), new ColumnDef(5, "DEFERRABILITY")};
                }


                return foreignKeyColumns;
            case 13:
                if (indexInfoColumns == null) {
                    // 13 columns for getIndexInfo; APPROXIMATE may be appended as position 14.
                    indexInfoColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(-7, "NON_UNIQUE"), new ColumnDef(12, "INDEX_QUALIFIER"), new ColumnDef(12, "INDEX_NAME"), new ColumnDef(5, "TYPE"), new ColumnDef(5, "ORDINAL_POSITION"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(12, "ASC_OR_DESC"), new ColumnDef(4, "CARDINALITY"), new ColumnDef(4, "PAGES"), new ColumnDef(12, "FILTER_CONDITION")};
                }


                return indexInfoColumns;
            case 14:
                if (primaryKeyColumns == null) {
                    // Six columns for getPrimaryKeys.
                    primaryKeyColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(5, "KEY_SEQ"), new ColumnDef(12, "PK_NAME")};
                }


                return primaryKeyColumns;
            case 15:
                if (schemaColumns == null) {
                    // TABLE_SCHEM comes before TABLE_CATALOG, which is why getSchemas(catalog,
                    // schemaPattern) lists its values in that order.
                    schemaColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_CATALOG")};
                }


                return schemaColumns;
            case 16:
                if (tablePrivilegeColumns == null) {
                    // Seven columns for getTablePrivileges, with PRIVILEGE at 6.
                    tablePrivilegeColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "GRANTOR"), new ColumnDef(12, "GRANTEE"), new ColumnDef(12, "PRIVILEGE"), new ColumnDef(12, "IS_GRANTABLE")};
                }


                return tablePrivilegeColumns;
            case 17:
                if (udtColumns == null) {
                    // Six columns for getUDTs; BASE_TYPE is appended as the seventh outside legacy
                    // mode.
                    udtColumns = new ColumnDef[]{new ColumnDef(12, "TYPE_CAT"), new ColumnDef(12, "TYPE_SCHEM"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(12, "CLASS_NAME"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "REMARKS")};
                }


                return udtColumns;
            case 19:
                if (superTypeColumns == null) {
                    // Six columns, used only for the always-empty getSuperTypes result.
                    superTypeColumns = new ColumnDef[]{new ColumnDef(12, "TYPE_CAT"), new ColumnDef(12, "TYPE_SCHEM"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(12, "SUPERTYPE_CAT"), new ColumnDef(12, "SUPERTYPE_SCHEM"), new ColumnDef(12, "SUPERTYPE_NAME")};
                }


                return superTypeColumns;
            case 20:
                if (superTableColumns == null) {
                    // Four columns, used only for the always-empty getSuperTables result.
                    superTableColumns = new ColumnDef[]{new ColumnDef(12, "TABLE_CAT"), new ColumnDef(12, "TABLE_SCHEM"), new ColumnDef(12, "TABLE_NAME"), new ColumnDef(12, "SUPERTABLE_NAME")};
                }


                return superTableColumns;
            case 21:
                if (attributeColumns == null) {
                    // 21 columns for getAttributes, with ORDINAL_POSITION at 16.
                    attributeColumns = new ColumnDef[]{new ColumnDef(12, "TYPE_CAT"), new ColumnDef(12, "TYPE_SCHEM"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(12, "ATTR_NAME"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "ATTR_TYPE_NAME"), new ColumnDef(4, "ATTR_SIZE"), new ColumnDef(4, "DECIMAL_DIGITS"), new ColumnDef(4, "NUM_PREC_RADIX"), new ColumnDef(4, "NULLABLE"), new ColumnDef(12, "REMARKS"), new ColumnDef(12, "ATTR_DEF"), new ColumnDef(4, "SQL_DATA_TYPE"), new ColumnDef(4, "SQL_DATETIME_SUB"), new ColumnDef(4, "CHAR_OCTET_LENGTH"), new ColumnDef(4, "ORDINAL_POSITION"), new ColumnDef(12, "IS_NULLABLE"), new ColumnDef(12, "SCOPE_CATALOG"), new ColumnDef(12, "SCOPE_SCHEMA"), new ColumnDef(12, "SCOPE_TABLE"), new ColumnDef(5, "SOURCE_DATA_TYPE")};
                }


                return attributeColumns;
            case 22:
                if (clientInfoColumns == null) {
                    // Four columns for the client info rows built in getClientInfoProperties.
                    clientInfoColumns = new ColumnDef[]{new ColumnDef(12, "NAME"), new ColumnDef(4, "MAX_LEN"), new ColumnDef(12, "DEFAULT_VALUE"), new ColumnDef(12, "DESCRIPTION")};
                }


                return clientInfoColumns;
            case 23:
                if (functionColumns == null) {
                    // Six columns for getFunctions, with SPECIFIC_NAME at 6.
                    functionColumns = new ColumnDef[]{new ColumnDef(12, "FUNCTION_CAT"), new ColumnDef(12, "FUNCTION_SCHEM"), new ColumnDef(12, "FUNCTION_NAME"), new ColumnDef(12, "REMARKS"), new ColumnDef(5, "FUNCTION_TYPE"), new ColumnDef(12, "SPECIFIC_NAME")};
                }


                return functionColumns;
            case 24:
                if (functionColumnColumns == null) {
                    // 17 columns for getFunctionColumns, with SPECIFIC_NAME at 17.
                    functionColumnColumns = new ColumnDef[]{new ColumnDef(12, "FUNCTION_CAT"), new ColumnDef(12, "FUNCTION_SCHEM"), new ColumnDef(12, "FUNCTION_NAME"), new ColumnDef(12, "COLUMN_NAME"), new ColumnDef(5, "COLUMN_TYPE"), new ColumnDef(4, "DATA_TYPE"), new ColumnDef(12, "TYPE_NAME"), new ColumnDef(4, "PRECISION"), new ColumnDef(4, "LENGTH"), new ColumnDef(5, "SCALE"), new ColumnDef(5, "RADIX"), new ColumnDef(5, "NULLABLE"), new ColumnDef(12, "REMARKS"), new ColumnDef(4, "CHAR_OCTET_LENGTH"), new ColumnDef(4, "ORDINAL_POSITION"), new ColumnDef(12, "IS_NULLABLE"), new ColumnDef(12, "SPECIFIC_NAME")};
                }


                return functionColumnColumns;
        }
        // A new empty array on each call for an unknown command, so nothing is cached for such
        // numbers.
        return new ColumnDef[0];
    }
    /**
     * Turns a layout into a new ColumnDescriptors for one call. Each ColumnDef becomes a
     * ColumnInfo with label and name both set to the column name, then gets the catalog defaults.
     * Because the objects are new, callers may retype or append columns without touching the
     * shared static layout.
     */
    private ColumnDescriptors createResultColumns(int meta)
    {
        ColumnDescriptors colDesc = new ColumnDescriptors();
        ColumnInfo col;
        ColumnDef[] cds = getColumnDefs(meta);
        for(int ii=0; ii<cds.length; ii++) {
            col = new ColumnInfo(cds[ii].getType());
            col.label = col.name = cds[ii].getName();
            setColumnDefaults(col);
            colDesc.add(col);
        }
        return colDesc;
    }
    /**
     * Pairs a java.sql.Types code with a column name. The constructor is package-private, so
     * layouts can be built only inside this package, while the getters are public.
     */
    public static class ColumnDef
    {
        int type;
        String name;

        ColumnDef(int type, String name)
        {
            this.type = type;
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }

        public int getType()
        {
            return this.type;
        }
    }

    // JDBC 4.1
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Always raises error 6003 naming the method; the search arguments are not looked at.
        throw this.exceptions.createExceptionWithArgsOnly(6003, new String[] { "DatabaseMetaData.getPseudoColumns" });
    }

    /**
     * Constant false, with no lock or open check.
     */
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }
}
