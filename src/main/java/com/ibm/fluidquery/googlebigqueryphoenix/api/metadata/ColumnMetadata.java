package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.FieldRef;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.TableType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ValueFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.BinaryConverter2;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.TextConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.CharacterType;

/**
 * Preparsed metadata of a column.
 * 
 */
@SuppressWarnings({ "UnusedDeclaration", "boxing" })
public class ColumnMetadata extends FieldKey implements Column {
	/** revision number */
	static String footprint = "$Revision$";

	/** source table object */
	private final TableMetadata sourceTable;
	/** column metadata */
	private final AbstractField columnSpec;
	private final ComplexField complexField;
	/** source column index */
	private int ordinal;
	/** value type */
	private final SqlType valueType;
	/** native data type metadata object */
	private DataType nativeType;
	/** cached result set position */
	private int position;
	/** mask of boolean flags */
	private int flags;
	/** column path data object */
	MetaPath path;
	/** value converter */
	private Converter<?> converter;

	/**
	 * Creates metadata of a column backed by the given field.
	 */
	public ColumnMetadata(final String columnName, final TableMetadata table, final AbstractField spec, final int ordinal,
			final ColumnMeta authorProps) {
		this.name = columnName;
		this.sourceTable = table;
		this.columnSpec = spec;
		this.ordinal = ordinal;
		complexField = null;
		// flags must be set before resolvePath and createConverter, because both branch on its
		// raw/JSON bits.
		flags = spec.getNormalizerMask();
		this.path = this.resolvePath(spec, authorProps);

		final TypedColumn typedSpec = (TypedColumn) getColumnSpec();
		final TypeSystem<?> ts = typeFactoryOf(table);
		// The same value is passed as both of the first two copyType arguments. With author
		// properties it comes from their data type, not from the field.
		final short jdbcType = resolveSize(typedSpec, authorProps);
		final long nativeSize = resolveDisplaySize(ts, typedSpec, authorProps);
		final short nativeDigits = resolveScale(typedSpec, authorProps);
		this.nativeType = ts.copyType(jdbcType, jdbcType, Long.valueOf(nativeSize), Integer.valueOf(nativeDigits), null)
				.getSqlColumn();
		this.valueType = resolveValueType(ts, typedSpec, authorProps);
		this.converter = this.createConverter();
		// The cached result set position starts as the field's position. setPosition may replace
		// it later.
		this.position = typedSpec.getPosition();
	}

	// This matches the other constructor, except that the complex field is kept. Type and path
	// still come from rootSpec.
	public ColumnMetadata(final String columnName, final TableMetadata table, final AbstractField rootSpec,
			final ComplexField spec, final int ordinal, final ColumnMeta authorProps) {
		this.name = columnName;
		this.sourceTable = table;
		this.columnSpec = rootSpec;
		this.complexField = spec;
		this.ordinal = ordinal;
		flags = rootSpec.getNormalizerMask();
		this.path = this.resolvePath(rootSpec, authorProps);

		final TypedColumn typedSpec = (TypedColumn) getColumnSpec();
		final TypeSystem<?> ts = typeFactoryOf(table);
		final short jdbcType = resolveSize(typedSpec, authorProps);
		final long nativeSize = resolveDisplaySize(ts, typedSpec, authorProps);
		final short nativeDigits = resolveScale(typedSpec, authorProps);
		this.nativeType = ts.copyType(jdbcType, jdbcType, Long.valueOf(nativeSize), Integer.valueOf(nativeDigits), null)
				.getSqlColumn();
		this.valueType = resolveValueType(ts, typedSpec, authorProps);
		this.converter = this.createConverter();
		this.position = typedSpec.getPosition();
	}

	private TypeSystem<?> typeFactoryOf(final TableMetadata table) {
		return table.database.database.context.adapter.getTypeSystem();
	}

	private MetaPath resolvePath(final MetaItem did, final ColumnMeta uid) {
		// An author path is used only when it exists and the field is not deprecated. Otherwise
		// the field's own dataType path applies.
		final MetaPath parentPath = uid != null && uid.path != null && !did.isDeprecated() ? uid.path : did.dataType;
		// Only the raw bit alone or the JSON bit alone adds a suffix. When both bits or neither
		// are set, the path is returned unchanged.
		switch (this.flags & (ATTR_RAW_DATA | ATTR_JSONIFY)) {
		case ATTR_RAW_DATA:
			return this.endsInVariant(parentPath) ? parentPath : new MetaPath(parentPath, SqlType.Raw);
		case ATTR_JSONIFY:
			return this.endsInVariant(parentPath) ? parentPath : new MetaPath(parentPath, SqlType.JSON);
		default:
			return parentPath;
		}
	}

	// True when the last two entries are a Variant followed by a standard type, such as Variant
	// then Raw. In that case no extra suffix is appended. A path with no entries leaves next null,
	// and next.isStandard() would then throw.
	private boolean endsInVariant(final MetaPath iterator) {
		SqlType next = null;
		SqlType prev = null;
		for (final MetaPath.MetaEntry mobj : iterator) {
			prev = next;
			next = mobj.type;
		}
		return prev == SqlType.Variant && next.isStandard();
	}

	private static short resolveSize(final TypedColumn typedSpec, final ColumnMeta authorProps) {
		return authorProps != null ? (short) authorProps.getDataType() : (short) typedSpec.getTypeCode();
	}

	private static short resolveScale(final TypedColumn typedSpec, final ColumnMeta authorProps) {
		// An author scale is used only when it is positive. For flag-scale types (character types,
		// whose scale holds the collation) the scale is 1 if case-sensitive and 0 otherwise. For
		// other types it is the field's declared scale.
		return authorProps != null && authorProps.getScale() > 0 ? (short) authorProps.getScale() : typedSpec.getTypeInfo()
				.getSqlColumn().isCharacter() ? typedSpec.isCaseSensitive() ? (short) 1 : (short) 0 : (short) typedSpec.scale;
	}

	// A positive author size wins. Otherwise size source 1 uses precision, 2 uses size, and
	// anything else uses the type system's default precision for the type code.
	private static int resolveDisplaySize(final TypeSystem<?> ts, final TypedColumn typedSpec, final ColumnMeta authorProps) {
		if (authorProps != null && authorProps.getSize() > 0) {
			return authorProps.getSize();
		}
		switch (typedSpec.getTypeInfo().getDataType().getPrecisionKind()) {
		case 1: {
			return typedSpec.getPrecision();
		}
		case 2: {
			return typedSpec.getLength();
		}
		default: {
			return ts.getTypeById(typedSpec.getTypeCode()).getPrecision();
		}
		}
	}

	private Converter<?> createConverter() {
		// The raw and JSON flags override the value type's converter, just as they override the
		// path in resolvePath.
		switch (this.flags & (ATTR_RAW_DATA | ATTR_JSONIFY)) {
		case ATTR_RAW_DATA:
			return BinaryConverter2.getInstance();
		case ATTR_JSONIFY:
			return TextConverter.getInstance();
		default:
			return this.valueType.getConverter();
		}
	}

	private static SqlType resolveValueType(final TypeSystem<?> ts, final TypedColumn typedSpec, final ColumnMeta authorProps) {
		return authorProps != null ? ts.getTypeById(authorProps.getDataType()).getDataType() : typedSpec.getTypeInfo().getDataType();
	}

	/**
	 * Returns an instance of a source table.
	 * 
	 * @return source table
	 */
	public TableMetadata getTable() {
		return this.sourceTable;
	}

	/**
	 * Returns a flag indicating if the column returns JSON text.
	 * 
	 * @return {@code true} if the column is JSON text, {@code false} otherwise
	 */
	@Override
	public boolean isVarChar() {
		return (this.flags & (ATTR_RAW_DATA | ATTR_JSONIFY)) == ATTR_JSONIFY;
	}

	/**
	 * Returns a flag indicating if the column is of a binary type, i.e. returns
	 * raw data.
	 * 
	 * @return {@code true} if the column is binary, {@code false} otherwise
	 */
	@Override
	public boolean isBinary() {
		return (this.flags & (ATTR_RAW_DATA | ATTR_JSONIFY)) == ATTR_RAW_DATA;
	}

	/**
	 * Returns a flag indicating if the column is a position or hierarchy column.
	 * 
	 * @return {@code true} if the column is positional, {@code false} otherwise
	 */
	@Override
	public boolean isPositional() {
		return (this.flags & ATTR_POSITIONAL) != 0;
	}

	/**
	 * Sets the flag marking the column as inherited.
	 * 
	 * @param inPath
	 *            flag value
	 */
	public void setInherited(final boolean inherited) {
		// The flag is stored in ATTR_INHERITED. Its getter reads the same bit, so the two stay
		// consistent.
		this.flags = this.flags & ~ATTR_INHERITED | (inherited ? ATTR_INHERITED : 0);
	}

	/**
	 * Returns the flag marking the column as inherited.
	 * 
	 * @return flag value
	 */
	public boolean isInherited() {
		return (this.flags & ATTR_INHERITED) != 0;
	}

	/**
	 * Sets the flag marking the column as added.
	 * 
	 * @param agg
	 *            flag value
	 */
	public void setAdded(final boolean added) {
		// The flag is stored in ATTR_ADDED, and isAdded reads the same bit.
		this.flags = this.flags & ~ATTR_ADDED | (added ? ATTR_ADDED : 0);
	}

	/**
	 * Returns the flag marking the column as added.
	 * 
	 * @return flag value
	 */
	public boolean isAdded() {
		return (this.flags & ATTR_ADDED) != 0;
	}

	@Override
	public SqlType getType() {
		return this.valueType;
	}

	/**
	 * Returns the SQL width of the underlying field.
	 * 
	 * @return column width
	 */
	public int getSqlWidth() {
		return this.columnSpec.getSqlWidth();
	}

	/**
	 * Gets the column path.
	 * 
	 * @return column path
	 */
	public MetaPath getMetadata() {
		return this.path;
	}

	/**
	 * Returns the underlying column key field object.
	 * 
	 * @return source field
	 */
	public AbstractField getColumnSpec() {
		return this.columnSpec;
	}

	/**
	 * Returns the source column's originating table descriptor.
	 * 
	 * @return table description object
	 */
	public TableMetadata getSourceTable() {
		return this.sourceTable;
	}

	/**
	 * Returns a flag indicating whether the column is case-sensitive.
	 * 
	 * @return column case sensitivity flag
	 */
	public boolean isCaseSensitive() {
		// The cast is reached only when isCharacter() is true.
		return this.getNativeTypeInfo().isCharacter()
				&& ((CharacterType) this.getNativeTypeInfo()).getCollation().isCaseSensitive();
	}

	/**
	 * Returns column's precision.
	 * 
	 * @return column native precision
	 */
	public int getPrecision() {
		return this.getNativeTypeInfo().getPrecision();
	}

	/**
	 * Returns the complex field of the column, if any.
	 * 
	 * @return complex field or {@code null}
	 */
	public ComplexField getComplexField() {
		return this.complexField;
	}

	/**
	 * Returns column's scale.
	 * 
	 * @return column native scale
	 */
	public int getScale() {
		return this.getNativeTypeInfo().getScale();
	}

	/**
	 * Gets the column width as the column's native type defines it.
	 * 
	 * @return the native column width
	 */
	public int getNativeWidth() {
		return this.getNativeTypeInfo().getPrecision();
	}

	/**
	 * Returns the column ordinal position.
	 * 
	 * @return column position in its source table
	 */
	public int getOrdinal() {
		return this.ordinal;
	}

	/**
	 * Returns the column name.
	 * 
	 * @return column name
	 */
	public String getColumnName() {
		// This returns the field's native type string, not this column's name field.
		return this.columnSpec.getNativeType();
	}

	/**
	 * Returns the column's native type code.
	 * 
	 * @return native type code
	 */
	public short getNativeTypeCode() {
		return (short) this.getNativeTypeInfo().getTypeCode();
	}

	/**
	 * Returns the column's native type name.
	 * 
	 * @return native type name
	 */
	public String getNativeTypeName() {
		return this.typeFactoryOf(this.sourceTable).getTypeByCode(this.getNativeTypeInfo().getTypeCode()).getColumnLabel();
	}

	/**
	 * Returns the ordinal type code of a column.
	 * 
	 * @return value type code
	 */
	public int getTypeCode() {
		return this.columnSpec.getTypeCode();
	}

	/**
	 * Returns a flag indicating whether the column is read only.
	 * 
	 * @return {@code true} if read-only, {@code false} otherwise
	 */
	public boolean isReadOnly() {
		return this.columnSpec.isReadOnly();
	}

	/**
	 * Returns the external id flag of the column's field.
	 * 
	 * @return {@code true} if the field is an external id
	 */
	public boolean isExternalId() {
		return this.columnSpec.isExternalId();
	}

	/**
	 * Returns column searchable flag.
	 * 
	 * @return {@code true} if the column is searchable
	 */
	public boolean isIndexed() {
		// Indexed only if the field is indexed and either the table has exactly one key column or
		// the column's ATTR_POSITIONAL bit is set.
		return this.columnSpec.isIndexed() && (this.sourceTable.getKeyColumns().length == 1 || this.isPositional());
	}

	/**
	 * Detects whether the column supports an operator that has the given
	 * operator code.
	 * 
	 * @param code
	 *            operator code
	 * @return {@code true} if the column supports the operator
	 */
	public boolean supportsOperator(final int code) {
		return this.columnSpec.supportsOperator(code);
	}

	/**
	 * Detects whether the column has an operator with the given code.
	 * 
	 * @param code
	 *            operator code
	 * @return {@code true} if the column has the operator
	 */
	public boolean hasOperatorCode(final int code) {
		return this.columnSpec.hasOperatorCode(code);
	}

	/**
	 * Tests the current column against another column whether their source data
	 * is the same.
	 * 
	 * @param other
	 *            another column to match
	 * @return {@code true} if matches
	 */
	public boolean isSameColumn(final ColumnMetadata other) {
		return this.name.equals(other.name) && this.columnSpec.matches(other.columnSpec)? true: false;
	}

	public String getDefaultValue() {
		return this.columnSpec.getDefaultValue();
	}
	
	/**
	 * Reads the cached position in the result set.
	 * 
	 * @return cached position
	 */
	@Override
	public int getPosition() {
		return this.position;
	}

	/**
	 * Remembers the position of the column in the result set.
	 * 
	 * @param value
	 *            result set position of the column
	 */
	public void setPosition(final int value) {
		this.position = value;
	}

	public String getAlias() {
		return this.columnSpec.getAlias();
	}

	public void setOrdinal(final int ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * Detects if the column is an echoed column.
	 * 
	 * @return {@code true} if is an echoed column
	 */
	public boolean isEchoedColumn() {
		return this.columnSpec.isCached();
	}

	/**
	 * Indicates whether the column path matches the unwind path of the table
	 * the column belongs to.
	 * 
	 * @return {@code true} if the table is unwound and the path matches
	 */
	public boolean isRelatedPath() {
		// This is false for tables without an override source. For unwound tables, path must be
		// non-null here.
		return this.sourceTable.overrideSource != null && this.path.matchesPrefix(this.sourceTable.overrideSource);
	}

	public DataType getNativeTypeInfo() {
		return this.nativeType;
	}

	/**
	 * Gets printable information about the column.
	 * 
	 * @return string description including path
	 */
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder();
		s.append(this.sourceTable.name).append('.').append(this.name);
		final int pos = this.position;
		// A negative cached position is left out. The marker is '&' for an inherited column and '*'
		// otherwise.
		if (pos >= 0) {
			s.append(this.isInherited() ? '&' : '*').append(pos);
		}
		s.append("(").append(this.columnSpec.getNativeType()).append(')');
		if (this.path != null) {
			s.append(" [").append(this.path.toPlainString()).append(']');
		}
		return s.toString();
	}

	public void setConverter(final Converter<?> converter) {
		this.converter = converter;
	}

	@Override
	public Object readValue(final RequestContext context, final DataValue source) {
		// The converter may be swapped by setConverter, so reads use whichever one is current.
		return this.converter.convertValue(context, this, source, this.getPrecision(), this.getScale());
	}

	public <T> T convertValue(final RequestContext context, final Converter<T> conv, final Object source) {
		// The raw source is wrapped as a value of this column's value type before conversion.
		final DataValue value = ValueFactory.INSTANCE.forceValue(this.getName(), this.valueType, source);
		return conv.convertValue(context, this, value, this.getPrecision(), this.getScale());
	}

	@Override
	public TableType getNestedType() {
		return this.getTable();
	}

	@Override
	public FieldRef getFieldRef() {
		return this.getColumnSpec();
	}
}
