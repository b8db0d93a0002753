package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ActionRule;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractMetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPackage;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NumericTypes;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrTable;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Connection-level metadata that adds a base URI, a polling delay, connection options and action
 * rules to the XML header and extra elements. Its column queries are answered from the driver's
 * type system.
 */
public abstract class XmlConnectionMetadata extends AbstractMetaDatabase {
    protected final AbstractSqlDriver connection;
    protected final ConnectionProperties2 connectionProps;
    protected String baseUri;
    protected int delay;
    protected Map<String, String> connectionOptions = null;
    /**
     * The key is operation ordinal times 1000 plus the action code. For example, ordinal 2 with
     * code 15 gives 2015. Codes of 1000 or more would collide with the next operation.
     */
    protected Map<Integer, List<ActionRule>> actions = null; // operation ordinal * 1000 + code to rules

    public static final String DELETE_FLAG_ATTR = "deleteFlag";
    public static final String TIMESTAMP_ATTR = "timestamp";
    public static final String FORMATTING_ATTR = "formatting";
    public static final String REGEX_ATTR = "regex";
    // optional attributes:
    public static final String BASE_ATTR = "base";
    public static final String CONN_ATTR = "conn";
    public static final String DELAY_ATTR = "delay";
    public static final String ECHOED_ATTR = "echoed";
    public static final String NOT_KEY_ATTR = "notKey";
    public static final String HEADER_ATTR = "header";
    //Namespace declarations
    public static final String ZEPHYR_NAMESPACE = "http://vendor.example/cloud/native/zephyr";
    public static final String ZEPHYR_PREFIX = "z";


    /**
     * Extra attribute and value pairs
     */
    private Map<String, String> extraAttributes = null;

    /**
     * Set for saving extra attribute keyset for fast retrieval of keys while ignoring case
     */
    private Set<String> extraAttributeKeys = null;

    /**
     * Constructor
     * @param pkg
     * @param connection
     * @param connectionProps
     */
    public XmlConnectionMetadata(MetaDatabase pkg, AbstractSqlDriver connection,
            ConnectionProperties2 connectionProps) {
        super(pkg);
        this.connection = connection;
        this.connectionProps = connectionProps;
        baseUri = null;
        // A delay of -1 means unset. It is not written to the header, and getDelay then reports
        // 1000.
        delay = -1;
    }

    /**
     * Return  driver
     * @return AbstractSqlDriver
     */
    public final AbstractSqlDriver getDriver() {
        return connection;
    }

    /**
     * Return  connection properties
     * @return ConnectionProperties2
     */
    public final ConnectionProperties2 getConnectionProps() {
        return connectionProps;
    }

    /**
     * Return  base URI
     * @return String
     */
    public final String getBaseUri() {
        return baseUri;
    }

    /**
     * Set Base URI
     *
     * @param baseUri
     *            the base URI
     */
    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Set delay
     *
     * @param delta
     *            the delay
     */
    public void setDelay(int delta) {
        // Negative inputs are clamped to -1, the unset marker.
        this.delay = Math.max(-1, delta);
    }

    /**
     * Return  delay
     * @return int
     */
    public int getDelay() {
        return delay >= 0 ? delay : 1000;
    }

    @Override
    protected void writeHeader(XMLStreamWriter w) throws XMLStreamException {
        w.writeNamespace(ZEPHYR_PREFIX, ZEPHYR_NAMESPACE);

        if (!TextUtils.isEmpty(baseUri))
            w.writeAttribute(BASE_ATTR, baseUri);

        if (delay >= 0)
            w.writeAttribute(DELAY_ATTR, Integer.toString(delay));

        if (connectionOptions != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : connectionOptions.entrySet()) {
                // Options are written as conn1, conn2 and so on, each as "name:value", in the
                // map's iteration order. readHeader reads them back by counting up from conn1
                // until one is missing.
                w.writeAttribute(CONN_ATTR + ++i, entry.getKey() + ':' + entry.getValue());
            }
        }
    }

    @Override
    protected void writeExtra(XMLStreamWriter w) throws XMLStreamException {
        if (actions != null) {
            for (Map.Entry<Integer, List<ActionRule>> entry : actions.entrySet()) {
                for (ActionRule rule : entry.getValue()) {
                    rule.writeTo(w, entry.getKey());
                }
            }
        }
    }

    @Override
    public void readHeader(XMLStreamReader rdr) throws XMLStreamException {
        super.readHeader(rdr);

        String v = rdr.getAttributeValue(null, BASE_ATTR);
        baseUri = TextUtils.isEmpty(v) ? null : v;

        // A missing delay attribute restores the unset value -1.
        delay = readIntAttribute(rdr, null, DELAY_ATTR, -1);

        // load connection options
        for (int i = 1;; ++i) {
            String opt = rdr.getAttributeValue(null, CONN_ATTR + i);
            if (opt == null) {
                break;
            }
            // The split is at the first colon, so names must not contain ':' while values may. An
            // option with no colon would make indexOf return -1, and substring(0, -1) then throws.
            int eq = opt.indexOf(':');
            setOption(opt.substring(0, eq), opt.substring(eq + 1));
        }
    }

    @Override
    protected boolean readExtra(XMLStreamReader rdr) throws XMLStreamException {
        if (!rdr.getLocalName().equals("Action"))
            return false;

        int tid = readIntAttribute(rdr, null, "code", 0);
        OperationType oper = OperationType.valueOf(rdr.getAttributeValue(null, "operation"));

        if (actions == null)
            actions = new HashMap<Integer, List<ActionRule>>();
        List<ActionRule> rules = actions.get(oper.ordinal() * 1000 + tid);
        if (rules == null) {
            rules = new LinkedList<ActionRule>();
            actions.put(oper.ordinal() * 1000 + tid, rules);
        }

        rules.add(ActionRule.read(rdr));

        // Skips every event until the matching </Action>, so anything nested inside the action
        // element is not read back here.
        while (rdr.next() != XMLStreamConstants.END_ELEMENT || !rdr.getLocalName().equals("Action")) {
            // read to end element
        }
        return true;
    }

    /**
     * Set option by name and value
     * @param name  name of setting
     * @param value  value of setting
     */
    public void setOption(String name, String value) {
        // Removes the plain name and any indexed entries, so a scalar and an array under the same
        // name cannot both remain. A null value simply removes the option.
        removeOption(name);
        if (value == null)
            return;

        if (connectionOptions == null)
            connectionOptions = new HashMap<String, String>();
        connectionOptions.put(name, value);
    }

    /**
     * Set options by name and array of values
     * @param name  name of setting
     * @param value  array of values for setting
     */
    public void setOptions(String name, String[] value) {
        removeOption(name);
        if (value == null || value.length == 0)
            return;
        int i = 0;
        for (String val : value) {
            if (val != null)
                setOption(name + '[' + i++ + ']', val);
        }
    }

    /**
     * Return  setting value by name
     * @param name name of setting
     *  @return Object
     */
    public Object getOption(String name) {
        if (connectionOptions == null)
            return null;

        String value = connectionOptions.get(name);
        if (value != null)
            return value;

        // With no plain value, the option is read as an array from name[0] upward. The result is a
        // String[], not a String.
        value = connectionOptions.get(name + "[0]");
        if (value == null)
            return null;

        ArrayList<String> values = new ArrayList<String>();
        int i = 1;
        while (value != null) {
            values.add(value);
            value = connectionOptions.get(name + '[' + i++ + ']');
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Test for the existence of a named setting
     * @param name name of setting
     * @return boolean
     */
    public boolean hasOption(String name) {
        return connectionOptions != null
                && (connectionOptions.containsKey(name) || connectionOptions.containsKey(name + "[0]"));
    }

    private void removeOption(String name) {
        if (connectionOptions == null)
            return;

        connectionOptions.remove(name);
        for (String key : new HashSet<String>(connectionOptions.keySet())) {
            // Matches on the name followed by '[', so removing "a" also removes "a[0]" but leaves
            // "ab[0]" alone.
            if (key.startsWith(name + '['))
                connectionOptions.remove(key);
        }
        // An emptied map is dropped back to null, which writeHeader and getOption treat as having
        // no options.
        if (connectionOptions.size() == 0)
            connectionOptions = null;
    }
    
    /**
     * Build the metadata model
     */
    protected ObjectRegistry buildMetadata()
    {
        // #1 ObjectRegistry
        ObjectRegistry pkg = (ObjectRegistry) createPackage();
        pkg.setName(connection.getUrl().toUpperCase());

        // #2 Table, Field
        List tables = new ArrayList<>();
        // The view names are rebuilt on every call.
        extraAttributes = null;
        Map<String, String> settings = connection.getSettings();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            String key = entry.getKey();
            // A setting marks a table only if it ends in one of these suffixes. The table name is
            // the text before the first '*'.
            if (!key.endsWith("*path1") && !key.endsWith("*virtual") && !key.endsWith("*view") && !key.endsWith("*bulk"))
                continue;    
            
            String table = key.substring(0, key.indexOf('*'));
            ZephyrTable zeph = new ZephyrTable(pkg, connection.getSettings(), table);
            if(key.endsWith("*view")) {
                // For a view the setting's value is kept as an extra attribute under the table
                // name.
                addExtraAttribute(table, entry.getValue());
                zeph.setTableType(TableType.VIEW);
            }
            tables.add(zeph);
        }
        // With no matching settings, setTables is never called.
        if (!tables.isEmpty())
            pkg.addObjects(tables);
        
        return pkg;
    }

    /**
     *  @return extraAttributes Map
     */
    public final Map<String, String> getExtraAttributes() {
        if(extraAttributes == null)
            return null;

        // Returns a copy in insertion order, so callers cannot change the stored map.
        Map<String, String> ret = new LinkedHashMap<String, String>();
        ret.putAll(extraAttributes);
        return ret;
    }

    /**
     * add an item to the extraAttributes
     * @param k key
     * @param v value
     */
    public final void addExtraAttribute(String k, String v) {
        if(extraAttributes == null) {
            extraAttributes = new LinkedHashMap<String, String>();
            extraAttributeKeys = new HashSet<String>();
        }
        extraAttributes.put(k, v);
        // Keys are also stored in upper case, so hasExtraAttribute ignores case while
        // getExtraAttributes keeps the original spelling.
        extraAttributeKeys.add(k.toUpperCase());
    }

    /**
     *  Return  test to determine if the specified key exists in the extraAttributes map.
     *  @param k the key to search for
     *  @return boolean
     */
    public final boolean hasExtraAttribute(String k) {
        return extraAttributes != null && extraAttributeKeys.contains(k.toUpperCase());
    }

    /**
     * Create Package
     * @return MetaPackage
     */
    @Override
    protected MetaPackage createPackage() {
        return new ObjectRegistry(this);
    }

    /**
     *  @return the column count as an int.
     */
    @Override
    public int getColumnCount() {
        if (connection == null)
            return 0;
        return connection.getTypeSystem().getTypeCount();
    }

    /**
     * @return the column name as a String.
     * @param columnIndex  the column index
     */
    @Override
    public String getColumnName(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getColumnLabel();
    }

    /**
     * @return the column count as an int.
     */
    @Override
    public int getTableCount() {
        return getColumnCount();
    }

    /**
     * Returns the given column index unchanged
     * @return the column index as an int.
     * @param columnIndex  the column index
     */
    @Override
    public int getColumnSize(int columnIndex) {
        return columnIndex;
    }

    /**
     * Returns the column type name as a String.
     * @param columnIndex  the column index
     * @return String
     */
    @Override
    public String getColumnTypeName(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getColumnLabel();
    }

    /**
     * Returns the column type as an int.
     * @param columnIndex  the column index
     * @return int
     */
    @Override
    public int getColumnType(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getTypeCode();
    }

    /**
     * Returns the column precision as an int.
     * @param columnIndex  the column index
     * @return int
     */
    public int getPrecision(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getPrecision();
    }

    /**
     * Returns the column data type.
     * @param columnIndex  the column index
     * @return SqlType
     */
    public SqlType getColumnDataType(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getDataType();
    }

    /**
     * Returns the column precision.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getColumnPrecision(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getMaxLength();
    }

    /**
     * Returns the column scale.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getColumnScale(int columnIndex) {
        final boolean b = connection.getTypeSystem().getTypeById(columnIndex).getMaxScale() != null;
        // Returns 1 or 0 according to whether the column has a scale, not the scale itself.
        return b ? 1 : 0;
    }

    /**
     * Returns the source catalog.
     * @param columnIndex  the column index
     * @return String
     */
    @Override
    public String getSourceCatalog(int columnIndex) {
        return null;
    }

    /**
     * Returns auto increment.
     * @param columnIndex  the column index
     * @return Boolean
     */
    @Override
    public Boolean isAutoIncrement(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).isAutoUnique();
    }

    /**
     * Returns case sensitivity.
     * @param columnIndex the column index
     * @return Boolean
     */
    @Override
    public Boolean isCaseSensitive(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getCaseSensitive();
    }

    /**
     * Returns searchable.
     * @param columnIndex  the column index
     * @return Boolean
     */
    @Override
    public Boolean isSearchable(int columnIndex) {
        return false;
    }

    /**
     * Returns read-only.
     * @param columnIndex  the column index
     * @return Boolean
     */
    @Override
    public Boolean isReadOnly(int columnIndex) {
        return !connection.getTypeSystem().getTypeById(columnIndex).isWritable();
    }

    /**
     * Returns schema name.
     * @param columnIndex  the column index
     * @return String
     */
    @Override
    public String getSchemaName(int columnIndex) {
        return getColumnName(columnIndex);
    }

    /**
     * Returns the column display size.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getDisplaySize(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getDisplayWidth();
    }

    /**
     * Returns the column numeric scale.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getNumericScale(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getMaxScale();
    }

    /**
     * Returns the column numeric precision.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getNumericPrecision(int columnIndex) {
        return connection.getTypeSystem().getTypeById(columnIndex).getRadix();
    }

    /**
     * Returns nullability of the column.
     * @param columnIndex  the column index
     * @return Integer
     */
    @Override
    public Integer getNullable(int columnIndex) {
        return (connection.getTypeSystem().getTypeById(columnIndex).isNullable() ? 1 : 0);
    }

    /**
     * Returns the ordinal position of the field, falling back to its index
     * @param field the field to be ordered
     * @return Integer
     */
    @Override
    public Integer getOrdinal(AbstractField field) {
        // An ordinal position of 0 is taken to mean unset, and the field index is used instead.
        return field.getPosition() == 0 ? field.getOwner().getMembers().indexOf(field) : field.getPosition();
    }

    /**
     * Returns the type-dependent value for numeric and datetime fields, otherwise null
     * @param field the field to be ordered
     * @return Integer
     */
    @Override
    public Integer getPosition(AbstractField field) {

        switch (field.getTypeCode()) {
        case -6:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 25:
        case 92:
        case 93:
        case 94:
        case 95:
            // These JDBC type codes get a radix from NumericTypes. Every other code gets null.
            return NumericTypes.radix(field.getTypeCode());

        default:
            return null;
        }
    }

    /**
     * Returns the literal prefix for the column's type.
     * @param columnIndex  the column index
     * @return String
     */
    @Override
    public String getTableName(int columnIndex) {

        final int jdbcType = getColumnType(columnIndex);
        final SqlDataType type = SqlDataType.forJdbcType(jdbcType);

        // Date, time and timestamp codes (91 to 95) get a typed literal prefix. Binary types get
        // X'. Any other type falls back to the quote character from getCatalogName, which may be
        // null.
        switch (jdbcType) {
        case 91:
            return "DATE '";

        case 92:
        case 94:
            return "TIME '";

        case 93:
        case 95:
            return "TIMESTAMP '";

        default:
            if (type.isBinary())
                return "X'";
            else
                return getCatalogName(columnIndex);

        }
    }

    /**
     * Returns the literal quote for the column's type, or null if none applies
     * @param columnIndex  the column index
     * @return String
     */
    @Override
    public String getCatalogName(int columnIndex) {

        final int jdbcType = getColumnType(columnIndex);
        final SqlDataType type = SqlDataType.forJdbcType(jdbcType);

        // Binary, character, temporal and other quoted types use a single quote. Unquoted types
        // get null.
        if (type.isBinary() || type.isCharacter() || type.isTemporal() || type.isLiteralQuoted())
            return "'";

        return null;
    }

    @Override
    public abstract int getNativeVersion();

    @Override
    public abstract String getRowIdColumnName();

    @Override
    public abstract String getDefaultCatalog();

    @Override
    public String getDefaultSchema() {
        return connection.getJdbcUrl();
    }

    public void setActions(Map<Integer, List<ActionRule>> actions) {
        this.actions = actions;
    }

    public Map<Integer, List<ActionRule>> getActions() {
        return actions;
    }
}
