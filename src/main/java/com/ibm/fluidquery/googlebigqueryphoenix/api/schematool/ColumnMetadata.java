/*
 * Describes a column in a schema tree: its SQL type mapping, display size, length, key and
 * foreign-key settings, array flags, and child columns for nested fields. It keeps one
 * TypeDescriptor slot per field, created lazily by subclass hooks. recordValue counts values into
 * those slots and passes them to applyValue, while getMaxLength and getMaxPrecision fold the slots
 * into cached maxima. readAttributes and writeXml move the same attributes to and from a Column
 * XML element, with the extra-XML methods as subclass hooks. findChild searches the child tree by
 * native or mapped name, going down only into children whose name is a prefix of the target.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.XmlWriter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

// ColumnMetadata

abstract public class ColumnMetadata
        extends SchemaItem {

    static String footprint = "$Revision$";

    /**
     * SQL type name; VARCHAR until set, and may become null through setMappedSqlType or
     * readAttributes.
     */
    protected String mappedSqlType;
    /**
     * Kept in step with mappedSqlType by the constructor, setMappedSqlType, readAttributes and
     * copyFrom; a null type name maps to Types.VARCHAR.
     */
    protected int sqlTypeCode;
    protected int displaySize;
    /**
     * Length of columnInfos as allocated by the constructor; mergeCounts loops up to this value.
     */
    protected int columnCount;
    /**
     * Per-field descriptors; a slot stays null until created. shareColumnInfos and copyFrom can
     * make two columns hold the same array, so counts recorded through either column appear in
     * both.
     */
    protected TypeDescriptor[] columnInfos;

    // cached for performance
    private Long maxLengthCache;

    // cached for performance but computed upon request
    protected Long maxPrecisionCache;
    protected int scale;
    /**
     * Null until setPrecision or copyFrom supplies a value.
     */
    protected Integer precision = null;
    protected int nullableFlag = 0;
    protected int ordinal = 0;

    protected Integer mappedLength;
    protected String mappedNativeTypeName;

    public static final String ATTR_PRIMARY_KEY_COL = "primaryKeyCol";
    protected boolean isPrimaryKeyCol;
    protected boolean isRowId;

    protected String fkTable;
    protected String fkColumn;

    /**
     * Null until the first child is added; hasChildren and findChild treat null like an empty
     * list.
     */
    protected ArrayList<ColumnMetadata> childColumns;
    private String simpleName;

    protected MetaPath metaPath;
    protected String fullName;

    /**
     * Starts as the native name. For array members that have a parent field, getParentFieldName
     * replaces it with the full name.
     */
    private String parentFieldName;

    public static final String ATTR_IS_NORMALIZED_ARRAY = "isNormalizedArray";
    protected boolean isNormalizedArray;

    public static final String ATTR_IS_ARRAY_MEMBER = "isArrayMember";
    protected boolean isArrayMember;

    protected final static String DEFAULT_TYPE_NAME = "VARCHAR";
    private final static String ATTR_PARENT_FIELD = "parentField";

    /**
     * The parentField attribute exactly as read from XML, written back by writeXml when no parent
     * field object is set.
     */
    private String parentFieldRaw;

    // -----------------------------------------------------------------------------------

    public String getFullName () {

        return (getFullName((MappedTable) null));

    } // getFullName

    // -----------------------------------------------------------------------------------

    public String getFullName (
        MappedTable root) {

        // The name is computed once and cached, so a later call with a different root returns the
        // name built for the first root.
        if (null == fullName)
            computeFullName(root);
        return (fullName);

    } // getFullName

    protected abstract void computeFullName (
        MappedTable root);

    // -----------------------------------------------------------------------------------

    public String getParentFieldName () {

        // for arrays: get the full name
        if (isArrayMember && (this.getParentField() != null)) {
            // Overwrites the stored value on each call, so a name set earlier through
            // setParentFieldName is lost for array members with a parent.
            parentFieldName = this.getFullName();
        }

        return parentFieldName;
    }

    // -----------------------------------------------------------------------------------

    public void setParentFieldName (
        String parentFieldName) {

        this.parentFieldName = parentFieldName;
    }

    // -----------------------------------------------------------------------------------

    public Integer getPrecision () {

        return this.precision;
    }

    // -----------------------------------------------------------------------------------

    public void setPrecision (
        int precision) {

        this.precision = precision;
    }

    // -----------------------------------------------------------------------------------

    public int getNullableFlag () {

        return nullableFlag;
    }

    // -----------------------------------------------------------------------------------

    public void setNullableFlag (
        int nullableFlag) {

        this.nullableFlag = nullableFlag;
    }

    // -----------------------------------------------------------------------------------

    public int getOrdinal () {

        return this.ordinal;
    }

    // -----------------------------------------------------------------------------------

    public void setOrdinal (
        int ordinal) {

        this.ordinal = ordinal;
    }

    // -----------------------------------------------------------------------------------

    public ColumnMetadata (
        String nativeName,
        String simpleName,
        int columnCount,
        boolean caseSensitive)
        throws PhoenixException {

        super(nativeName, caseSensitive);
        this.columnCount = columnCount;

        // The array is allocated before initColumnInfos runs, because that hook works on it. It
        // runs inside this constructor, before any subclass field initialisers.
        columnInfos = new TypeDescriptor[columnCount];
        initColumnInfos();

        mappedSqlType = DEFAULT_TYPE_NAME;

        // displaySizeFor is also a subclass hook called during construction; it sees the VARCHAR
        // code, since the type name is fixed to DEFAULT_TYPE_NAME just above.
        sqlTypeCode = SqlDataType.codeOf(mappedSqlType);

        displaySize = displaySizeFor(sqlTypeCode);

        this.simpleName = StringPool.intern(simpleName);
        // Uses nativeName as set by the SchemaItem constructor called above.
        this.parentFieldName = this.nativeName;

    } // ColumnMetadata

    // -----------------------------------------------------------------------------------

    public String getSimpleName () {

        return this.simpleName;
    }

    // -----------------------------------------------------------------------------------

    public boolean isNormalizedArrayFlag () {

        return this.isNormalizedArray;
    }

    // -----------------------------------------------------------------------------------

    public void setNormalizedArray (
        boolean isNormalizedArray) {

        this.isNormalizedArray = isNormalizedArray;
    }

    // -----------------------------------------------------------------------------------

    public void setArrayMember (
        boolean isArrayMember) {

        this.isArrayMember = isArrayMember;
    }

    // -----------------------------------------------------------------------------------

    public boolean isArrayMemberFlag () {

        return this.isArrayMember;
    }

    // -----------------------------------------------------------------------------------

    public void setScale (
        int scale) {

        this.scale = new Integer(scale);
    }

    // -----------------------------------------------------------------------------------

    public int getScale () {

        return scale;
    }

    // -----------------------------------------------------------------------------------

    public long getMaxLength () {

        if (null == maxLengthCache) {
            long maxLen = 0L;
            // Largest descriptor precision over all slots, skipping null ones; 0 when none exist.
            // Example: precisions 10, none and 25 give 25.
            for (TypeDescriptor ci : columnInfos) {
                if (null == ci)
                    continue;
                long probe = ci.getPrecision();
                if (probe > maxLen)
                    maxLen = probe;
            }
            maxLengthCache = new Long(maxLen);
        }

        return (maxLengthCache);

    } // getMaxLength

    // -----------------------------------------------------------------------------------

    public long getMaxPrecision () {

        if (null == maxPrecisionCache) {
            long maxPrec = 0L;
            // Same fold over the descriptors' scale values. Example: scales 2 and 6 give 6, and no
            // descriptors give 0.
            for (TypeDescriptor ci : columnInfos) {
                if (null == ci)
                    continue;
                long probe = ci.getScale();
                if (probe > maxPrec)
                    maxPrec = probe;
            }
            maxPrecisionCache = new Long(maxPrec);
        }

        return (maxPrecisionCache);

    } // getMaxPrecision

    // -----------------------------------------------------------------------------------

    public String getMappedNativeTypeName () {

        return (this.mappedNativeTypeName);

    } // getMappedNativeTypeName

    public MetaPath getMetaPath () {

        return this.metaPath;
    }

    // -----------------------------------------------------------------------------------

    public Integer getMappedLength () {

        return (this.mappedLength);

    } // getMappedLength

    // -----------------------------------------------------------------------------------

    public void setMappedLength (
        int length) {

        this.mappedLength = ValueFactory.cachedInteger(length);

    } // setMappedLength

    // -----------------------------------------------------------------------------------

    public int getColumnCount () {

        return (this.columnCount);

    } // getColumnCount

    // -----------------------------------------------------------------------------------

    public String getParentFieldRaw () {

        return this.parentFieldRaw;
    }

    // -----------------------------------------------------------------------------------

    public TypeDescriptor getColumnInfo (
        int fieldIndex) {

        // May return null for a slot not yet created; fieldIndex must be below the array length or
        // an ArrayIndexOutOfBoundsException is thrown.
        return (columnInfos[fieldIndex]);

    } // getColumnInfo

    // -----------------------------------------------------------------------------------

    public TypeDescriptor getOrCreateColumnInfo (
        int fieldIndex) {

        if (null != columnInfos[fieldIndex])
            return (columnInfos[fieldIndex]);

        // Returns whatever createColumnInfo returns; whether the array slot is filled depends on
        // that hook.
        return (createColumnInfo(fieldIndex));

    } // getOrCreateColumnInfo

    // -----------------------------------------------------------------------------------

    public void mergeCounts (
        ColumnMetadata other) {

        // Adds the other column's per-field value counts into this one. other must have at least
        // this.columnCount slots. Example: a count of 3 here and 4 in other leaves 7. Fields that
        // are missing or have zero counts are skipped, so no empty descriptors get created.
        for (int c = 0; c < this.columnCount; c++) {
            TypeDescriptor ci = other.getColumnInfo(c);
            if (null == ci)
                continue;
            int count = ci.getSize();
            if (0 == count)
                continue;
            ci = this.getOrCreateColumnInfo(c);
            ci.setSize(ci.getSize() + count);
        }

    } // mergeCounts

    // -----------------------------------------------------------------------------------

    public void setMappedSqlType (
        String sqlTypeName)
        throws PhoenixException {

        mappedSqlType = sqlTypeName;
        // Only the type code is updated; displaySize keeps its earlier value.
        sqlTypeCode = (null == mappedSqlType) ? Types.VARCHAR : SqlDataType
            .codeOf(mappedSqlType);

    } // setMappedSqlType

    // -----------------------------------------------------------------------------------

    public String getMappedSqlType () {

        return (this.mappedSqlType);

    } // getMappedSqlType

    // -----------------------------------------------------------------------------------

    public int getSqlTypeCode () {

        return (this.sqlTypeCode);

    } // getSqlTypeCode

    // -----------------------------------------------------------------------------------

    public void setDisplaySize (
        int size) {

        this.displaySize = size;

    } // setDisplaySize

    // -----------------------------------------------------------------------------------

    public int getDisplaySize () {

        return (this.displaySize);

    } // getDisplaySize

    // -----------------------------------------------------------------------------------

    public boolean isPrimaryKeyCol () {

        return (this.isPrimaryKeyCol);

    } // isPrimaryKeyCol

    // -----------------------------------------------------------------------------------

    public void setPrimaryKeyCol (
        boolean primaryKeyCol) {

        this.isPrimaryKeyCol = primaryKeyCol;

    } // setPrimaryKeyCol

    // -----------------------------------------------------------------------------------

    public boolean isRowId () {

        return (this.isRowId);

    } // isRowId

    // -----------------------------------------------------------------------------------

    public void setRowId (
        boolean rowId) {

        this.isRowId = rowId;

    } // setRowId

    public boolean hasForeignKey () {

        if ((null != fkTable) && (0 != fkTable.length()) &&
                (null != fkColumn) && (0 != fkColumn.length())) {
            return (true);
        }

        return (false);

    } // hasForeignKey

    public String getFkTable () {

        return (this.fkTable);

    } // getFkTable

    public String getFkColumn () {

        return (this.fkColumn);

    } // getFkColumn

    public void setForeignKey (
        String table,
        String column) {

        this.fkTable = table;
        this.fkColumn = column;

    } // setForeignKey

    public void copyFrom (
        SchemaItem b,
        boolean copyPartial) {

        // b must be a ColumnMetadata or the cast throws ClassCastException.
        ColumnMetadata b1 = (ColumnMetadata) b;

        this.mappedSqlType = b1.mappedSqlType;
        this.sqlTypeCode = b1.sqlTypeCode;

        if (copyPartial) {
            // The descriptor array is shared, not copied. Later recordValue or mergeCounts calls
            // on either column change both, while each column's max caches stay as they were.
            shareColumnInfos(b1);
            this.nullableFlag = b1.nullableFlag;
            this.precision = b1.precision;
            this.displaySize = b1.displaySize;
        }

        this.scale = b1.scale;

        this.mappedLength = b1.mappedLength;

        this.mappedNativeTypeName = b1.mappedNativeTypeName;

        this.simpleName = b1.simpleName;
        this.isRowId = b1.isRowId;
        this.isPrimaryKeyCol = b1.isPrimaryKeyCol;
        this.fkTable = b1.fkTable;
        this.fkColumn = b1.fkColumn;
        this.isArrayMember = b1.isArrayMember;
        this.isNormalizedArray = b1.isNormalizedArray;
        this.metaPath = b1.metaPath;

        // The parent field is copied only when the source has one; otherwise this column keeps its
        // own.
        if (b1.getParentField() != null) {
            this.setParentField(b1.getParentField());
        }

        // SchemaItem's fields are copied last, after this class's fields.
        super.copyFrom(b);

    } // copyFrom

    public void shareColumnInfos (
        ColumnMetadata b) {

        this.columnInfos = b.columnInfos;

    } // shareColumnInfos

    // Initialize column info objects. ColumnInfos may be shared.

    protected abstract void initColumnInfos ();

    // Create a new column info object for the given field index

    protected abstract TypeDescriptor createColumnInfo (
        int fieldIndex);

    // Return the position of the column info for the given index

    protected abstract int columnIndexFor (
        int index);

    // Return an appropriate display size for the given SQL type code

    protected abstract int displaySizeFor (
        int sqlTypeCode);

    public abstract void bindRow (
        BaseAdapter rsMeta)
        ;

    // Count a value for the given field index and apply it to its column info

    public void recordValue (
        int fieldIndex,
        int value) {

        // columnIndexFor maps the field index to a descriptor slot, so several fields may count
        // into one slot.
        int colNdx = columnIndexFor(fieldIndex);

        if (null == columnInfos[colNdx])
            createColumnInfo(colNdx);

        TypeDescriptor ci = columnInfos[colNdx];

        // These per-slot counts are what mergeCounts adds together.
        ci.size++; // # values inspected for this column

        applyValue(
            fieldIndex,
            ci,
            value);

    } // recordValue

    // Apply the given value to the column info

    protected abstract void applyValue (
        int fieldIndex,
        TypeDescriptor ci,
        int value);

    public abstract ColumnMetadata getParentField ();

    public abstract void setParentField (
        ColumnMetadata fieldMeta);

    // -----------------------------------------------------------------------------------

    public void readAttributes (
        XMLStreamReader reader)
        throws XMLStreamException,
        PhoenixException {

        // Attributes absent from the element take the defaults given here: visible true, the other
        // flags false.
        this.visible = readBooleanAttribute(
            reader,
            (String) null,
            "visible",
            true);

        this.internal = readBooleanAttribute(
            reader,
            (String) null,
            "internal",
            false);

        this.mappedSqlType =
                StringPool.intern(reader.getAttributeValue(
                    null,
                    "mappedSqlType"));

        this.sqlTypeCode =
                (null == mappedSqlType) ? Types.VARCHAR : SqlDataType
                    .codeOf(mappedSqlType);

        String strLen = reader.getAttributeValue(
            null,
            "mappedLength");
        // Integer.parseInt throws NumberFormatException both for a missing attribute (null) and
        // for non-numeric text; either way mappedLength keeps its previous value.
        try {
            this.mappedLength = Integer.parseInt(strLen);

        } catch (NumberFormatException e) {
        }

        this.mappedNativeTypeName = StringPool.intern(reader.getAttributeValue(
            null,
            "mappedNativeTypeName"));

        this.parentFieldRaw = StringPool.intern(reader.getAttributeValue(
            null,
            ATTR_PARENT_FIELD));

        this.isRowId = readBooleanAttribute(
            reader,
            (String) null,
            "rowid",
            false);

        this.isPrimaryKeyCol = readBooleanAttribute(
            reader,
            (String) null,
            ATTR_PRIMARY_KEY_COL,
            false);

        this.fkTable =
                StringPool.intern(reader.getAttributeValue(
                    null,
                    "fkTable"));

        this.fkColumn =
                StringPool.intern(reader.getAttributeValue(
                    null,
                    "fkColumn"));

        this.isNormalizedArray = readBooleanAttribute(
            reader,
            (String) null,
            ATTR_IS_NORMALIZED_ARRAY,
            false);

        this.isArrayMember = readBooleanAttribute(
            reader,
            (String) null,
            ATTR_IS_ARRAY_MEMBER,
            false);

        this.metaPath = MetaPath.fromString(reader.getAttributeValue(
            null,
            "metaPath"));

        // Called while the reader is still on the Column start element, so the hook can read
        // further attributes before the nested content is skipped.
        readExtraXml(reader);

        // skip any nested elements up to the end of this element
        int event = reader.next();
        // Skips all nested content up to this element's own END_ELEMENT. Each nested START_ELEMENT
        // starts a depth count that drops back to 0 at its matching end. Example: for Column
        // containing A, which contains an empty B, the events are A start (1), B start (2), B end
        // (1) and A end (0). The next event, Column's end, ends the loop.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                boolean done = false;
                int nesting = 1;
                while (!done) {
                    event = reader.next();
                    if (event == XMLStreamReader.START_ELEMENT)
                        nesting++;
                    else if (event == XMLStreamReader.END_ELEMENT)
                        if (0 == --nesting)
                            done = true;
                }
            }
            event = reader.next();
        }

    } // readAttributes

    // -----------------------------------------------------------------------------------

    public void writeXml (
        XmlWriter writer)
        throws XMLStreamException {

        // An empty element cannot hold children, so the choice here must agree with the closing
        // call at the end that writes the end tag only when hasChildElements is true.
        if (hasChildElements())
            writer.writeStartElement("Column");
        else
            writer.writeEmptyElement("Column");

        // These are *not* always assigned
        if (null != mappedName)
            writer.writeAttribute(
                "mappedName",
                mappedName);

        // Always written
        writer.writeAttribute(
            "nativeName",
            nativeName);

        if (null != simpleName)
            writer.writeAttribute(
                "simpleName",
                simpleName);

        // Always written
        writer.writeBooleanAttribute(
            "visible",
            visible);

        if (internal)
            writer.writeBooleanAttribute(
                "internal",
                internal);

        if (null != mappedNativeTypeName)
            writer.writeAttribute(
                "mappedNativeTypeName",
                mappedNativeTypeName);

        if (null != mappedSqlType)
            writer.writeAttribute(
                "mappedSqlType",
                mappedSqlType);

        if (null != mappedLength)
            writer.writeIntAttribute(
                "mappedLength",
                mappedLength.intValue());

        if (isRowId)
            writer.writeBooleanAttribute(
                "rowid",
                isRowId);

        if (isPrimaryKeyCol)
            writer.writeBooleanAttribute(
                ATTR_PRIMARY_KEY_COL,
                isPrimaryKeyCol);

        // Both foreign-key attributes are written only when both values are non-null; empty
        // strings are still written, though hasForeignKey treats them as absent.
        if ((null != fkTable) && (null != fkColumn)) {
            writer.writeAttribute(
                "fkTable",
                fkTable);
            writer.writeAttribute(
                "fkColumn",
                fkColumn);
        }

        if (isNormalizedArray) {
            writer.writeBooleanAttribute(
                ATTR_IS_NORMALIZED_ARRAY,
                true);
        }

        if (isArrayMember) {
            writer.writeBooleanAttribute(
                ATTR_IS_ARRAY_MEMBER,
                true);
        }

        if (metaPath != null) {
            writer.writeAttribute(
                "metaPath",
                metaPath.toPlainString());
        }

        ColumnMetadata parentField = this.getParentField();

        // A resolved parent field's native name takes precedence over the raw attribute value read
        // earlier.
        if (parentField != null) {
            writer.writeAttribute(
                ATTR_PARENT_FIELD,
                parentField.getNativeName());
        }
        else if (parentFieldRaw != null) {
            writer.writeAttribute(
                ATTR_PARENT_FIELD,
                parentFieldRaw);
        }

        writeExtraXml(writer);

        if (hasChildElements()) // '<' '/' 'Column' '>'
            writer.writeEndElement();

    } // writeXml

    // -----------------------------------------------------------------------------------

    public void writeExtraXml (
        XmlWriter writer)
        throws XMLStreamException {
    } // writeExtraXml

    // -----------------------------------------------------------------------------------

    public void readExtraXml (
        XMLStreamReader reader)
        throws XMLStreamException {
    } // readExtraXml

    // -----------------------------------------------------------------------------------

    public void writeNestedXml (
        XmlWriter writer)
        throws XMLStreamException {
    } // writeNestedXml

    // -----------------------------------------------------------------------------------

    public boolean hasChildElements () {

        return (false);

    } // hasChildElements

    // -----------------------------------------------------------------------------------

    public boolean hasChildren () {

        if (childColumns != null) {
            if (childColumns.isEmpty()) {
                return (false);
            }
            else {
                return (true);
            }

        }
        else {
            return (false);
        }
    } // hasChildren

    // -----------------------------------------------------------------------------------

    public ArrayList<ColumnMetadata> ensureChildColumns () {

        if (null == this.childColumns) {
            this.childColumns = new ArrayList<ColumnMetadata>();
        }

        return (this.childColumns);

    } // ensureChildColumns

    // -----------------------------------------------------------------------------------

    public void onRead (
        BaseAdapter adapter) {
    } // onRead

    // -----------------------------------------------------------------------------------

    public void addChildColumn (
        ColumnMetadata childColumn) {

        if (null == childColumns) {
            childColumns = new ArrayList<ColumnMetadata>();
        }

        childColumns.add(childColumn);
    }

    // -----------------------------------------------------------------------------------

    public ColumnMetadata findNativeChild (
        String name) {

        return (findChild(
            name,
            true));
    }

    // -----------------------------------------------------------------------------------

    public ColumnMetadata findChild (
        String ifn,
        boolean useNativeName) {

        ColumnMetadata ret;

        if (childColumns == null)
            return (null);

        for (ColumnMetadata cmd : childColumns) {

            // Always match exact name
            if (useNativeName) {

                // An exact name match at this level is returned before any descent into the
                // child's own children.
                if (cmd.getNativeName().equals(
                    ifn))
                    return (cmd);

                // If there's more to match, check for a prefix match
                if (cmd.hasChildren()) {
                    // The prefix test is on plain text, so a child named addr is also searched for
                    // addresses. Example: target addr.city and child addr with children: there is
                    // no exact match, addr.city starts with addr, so addr's children are searched
                    // for addr.city. The first hit in depth-first order wins.
                    if (cmd.startsWithNativeName(ifn)) {
                        ret = cmd.findChild(
                            ifn,
                            useNativeName);
                        if (null != ret)
                            return (ret);
                    }
                }

            }
            else {

                // Same for the mapped name

                if (cmd.getMappedName().equals(
                    ifn))
                    return (cmd);

                if (cmd.hasChildren()) {
                    if (cmd.startsWithMappedName(ifn)) {
                        ret = cmd.findChild(
                            ifn,
                            useNativeName);
                        if (null != ret)
                            return (ret);
                    }
                }
            }
        }

        return (null);

    } // findChild

    boolean startsWithNativeName (
        String ifn) {

        String myName = getNativeName();

        return (ifn.startsWith(myName));
    }

    boolean startsWithMappedName (
        String ifn) {

        String myName = getMappedName();

        return (ifn.startsWith(myName));
    }

    /**
     * Hides every level below this column; the column's own visibility is left unchanged.
     */
    public void hideDescendants () {

        if (null == childColumns)
            return;

        for (ColumnMetadata cmd : childColumns) {
            cmd.setVisible(false);
            cmd.hideDescendants();
        }

    } // hideDescendants

    public abstract ArrayList<MappedTable> collectMappedTables (
        BaseAdapter adapter,
        SchemaViewItem tableCmd,
        MappedTable parentTable,
        List<ColumnMetadata> parentFields,
        int fieldIndex,
        HashSet<String> requestedElements
        )
        throws PhoenixException;

    public abstract void attachChild (
        ColumnMetadata child)
        throws PhoenixException;

    public void onChildAttached (
        ColumnMetadata child) {
    }

    public void appendMappedTables (
        BaseAdapter adapter,
        SchemaViewItem tableCmd,
        MappedTable parentTable,
        int index,
        ArrayList<MappedTable> tables,
        HashSet<String> requestedElements) {
    }

} // ColumnMetadata
