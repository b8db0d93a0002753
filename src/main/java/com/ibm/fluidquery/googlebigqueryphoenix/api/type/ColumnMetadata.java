package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Static placeholder for meta data.
 *
 */
public class ColumnMetadata {

	/**
	 * Mode constants are typed Object but hold Strings; the casts in the static block rely on
	 * that.
	 */
	public static final Object ISO_MODE = "ISO";
	public static final Object EPOCH_MODE = "EPOCH";
	public static final Object WWW_MODE = "WWW";
	public static final Object ODATA2_MODE = "ODATA2";
	public static final Object ODATA4_MODE = "ODATA4";
	public static final Object ELOQUA_MODE = "ELOQUA";

	private static final Map<String, String> KNOWN_MODES = new HashMap<>();

	static {
		KNOWN_MODES.put((String) ISO_MODE, (String) ISO_MODE);
		KNOWN_MODES.put((String) EPOCH_MODE, (String) EPOCH_MODE);
		KNOWN_MODES.put((String) WWW_MODE, (String) WWW_MODE);
		KNOWN_MODES.put((String) ODATA2_MODE, (String) ODATA2_MODE);
		KNOWN_MODES.put((String) ODATA4_MODE, (String) ODATA4_MODE);
		KNOWN_MODES.put((String) ELOQUA_MODE, (String) ELOQUA_MODE);
	}

	/**
	 * Returns the interned constant for a known mode so callers can compare by identity; unknown
	 * or null modes come back unchanged.
	 */
	public static final String normalizeMode(final String mode) {
		final String known = KNOWN_MODES.get(mode);
		return known == null ? mode : known;
	}

	// Fields
	final SqlDataType sqlColumn;
	final SqlType dataType;
	private final int columnIndex;
	private final TypeCodec<?, ?, ?> converter;
	private final String tableName;
	private final String columnLabel;
	private final int ordinal;
	private String protocolVersion;
	private String[] protocolParts;

	protected boolean nullable = true;
	protected boolean signed = false;
	// Values depend on data type
	protected Boolean caseSensitive;
	protected Boolean fixedPrecisionScale = false;

	protected ColumnMetadata(final TypeSystem<?> info, final TypeDescriptor col) {
		this.columnIndex = col.typeId;
		this.tableName = col.name;
		this.columnLabel = col.label;
		this.converter = col.baseType;
		this.dataType = col.kind;
		// The per-type counter map is shared across every column built from the same info, so
		// creation order sets the ordinals: the first column of a type gets 1, the next 2, and so
		// on.
		this.sqlColumn = col.typeInfo;

		// Count columns per data type
		Integer ordinal = info.getTypeCodeMap()
				.get(dataType.getId());
		// Prefix increment writes the new count back before it is stored, so the map always holds
		// the last ordinal given out.
		ordinal = ordinal == null ? 1
				: ++ordinal;
		info.getTypeCodeMap()
				.put(dataType.getId(), ordinal);
		this.ordinal = ordinal;

		// Only numeric types get a definite false; all others leave case sensitivity undefined
		// (null).
		switch (dataType) {
		case BigInt:
		case Decimal:
		case Double:
		case Float:
		case Integer:
		case Numeric:
		case Real:
		case SmallInt:
		case TinyInt:
			// Numeric types
			caseSensitive = false;
			break;

		default:
			caseSensitive = null;
			break;
		}
	}

	public final int getColumnIndex() {
		return columnIndex;
	}

	public final int getOrdinal() {
		return ordinal;
	}

	public final TypeCodec<?, ?, ?> getConverter() {
		return converter;
	}

	/**
	 * Get table name this column is from.
	 */
	public final String getTableName() {
		return tableName;
	}

	/**
	 * Get label of column.
	 */
	public final String getColumnLabel() {
		return columnLabel;
	}

	/**
	 * Get SQL data type of column.
	 */
	public final SqlType getDataType() {
		return dataType;
	}

	/**
	 * Get type code of column.
	 */
	public final int getTypeCode() {
		return dataType.getTypeCode();
	}

	public final int getDataTypeOrdinal() {
		return dataType.ordinal();
	}

	/**
	 * Get data handler for this column.
	 */
	public final Converter<?> getValueConverter() {
		return dataType.getConverter();
	}

	public final int getDataTypeId() {
		return dataType.getId();
	}

	/**
	 * Get type group for this column.
	 */
	public final int getTypeGroup() {
		return dataType.getTypeGroup();
	}

	/**
	 * Get parsed SQL definition of column.
	 */
	public final DataType getSqlColumn() {
		return sqlColumn;
	}

	/**
	 * Get precision. For decimals this is the number of digits including the
	 * scale part. Decimal scale is the number of digits after decimal point. So
	 * for example DECIMAL(12,4) has precision 12 and scale 4 and it can hold
	 * numbers from -99999999.9999 to 99999999.9999
	 */
	public int getPrecision() {
		return sqlColumn.getPrecision();
	}

	/**
	 * Value scale. For decimals this is the number of digits after the decimal
	 * point.
	 */
	public int getScale() {
		return sqlColumn.getScale();
	}

	/**
	 * Return SQL prefix of column. Not supported, always null.
	 */
	public String getSqlPrefix() {
		return null;
	}

	/**
	 * Check if the column is visible.
	 */
	public boolean isVisible() {
		return sqlColumn.isVisible();
	}

	/**
	 * Return meta data attribute on column.
	 *
	 * @return meta data value for column
	 */
	public MetaAttribute getMetaData() {
		return sqlColumn.getMetaAttribute();
	}

	/**
	 * Return flag of the meta data attribute on column.
	 *
	 * @return flag of meta data; false if column has none
	 */
	public Boolean getMetaFlag() {
		final MetaAttribute meta = sqlColumn.getMetaAttribute();
		// With no meta attribute this gives false rather than null; otherwise the attribute's own
		// flag, which may still be null.
		return meta == null ? Boolean.FALSE
				: meta.getFlag();
	}

	/**
	 * Check if data type refers to a boolean value.
	 */
	public boolean isBoolean() {
		switch (sqlColumn.jdbcType) {
		case Types.BOOLEAN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to a date value.
	 */
	public boolean isDate() {
		switch (sqlColumn.jdbcType) {
		case Types.DATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to a time only value.
	 */
	public boolean isTimeType() {
		switch (sqlColumn.jdbcType) {
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to a timestamp value (date + time).
	 */
	public boolean isTimestampType() {
		switch (sqlColumn.jdbcType) {
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to some form of date or timestamp value.
	 */
	public boolean isDateOrTimestamp() {
		switch (sqlColumn.jdbcType) {
		case Types.DATE:
		case Types.TIMESTAMP:
		// Zone-aware timestamps count here, but zone-aware time does not.
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to time or timestamp values.
	 */
	public boolean isTimeOrTimestamp() {
		switch (sqlColumn.jdbcType) {
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to a time or timestamp type with zone offset
	 * support.
	 */
	public boolean isTimeWithZone() {
		switch (sqlColumn.jdbcType) {
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to number value with floating point.
	 */
	public boolean isFloatingPoint() {
		switch (sqlColumn.jdbcType) {
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Check if data type refers to a number.
	 */
	public boolean isNumeric() {
		switch (sqlColumn.jdbcType) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
		case Types.TINYINT:
		// Code 25 is treated as a base-10 number, both here and in getRadix.
		case 25:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Get fixed display width for values.
	 */
	public int getDisplayWidth() {
		return dataType.getDisplayWidth();
	}

	/**
	 * Check if column is of fixed length.
	 */
	public boolean isFixedLength() {
		return sqlColumn.isFixedLength();
	}

	/**
	 * Return maximum length for column, limited by precision.
	 *
	 * @return maximum size of data or null if undefined or not applicable
	 */
	public Integer getMaxLength() {
		Integer maxLength = sqlColumn.getMaxLength();
		// A stored max length is capped by precision; a null max length stays null.
		return maxLength == null ? null : Integer.valueOf(
				Math.min(maxLength, sqlColumn.getPrecision()));
	}

	/**
	 * Return default value decimal digits for column. This is identical to
	 * getScale.
	 *
	 * @return number of digits after decimal point
	 */
	public int getDecimalDigits() {
		return getScale(); // Same as scale
	}

	/**
	 * Return maximum scale for column type or null if type does not have fixed
	 * max scale. Note that scale is always limited by precision.
	 *
	 * @return maximum number of digits after decimal point; null if not
	 *         applicable
	 */
	public Integer getMaxScale() {
		Integer maxScale = sqlColumn.getMaxScale();
		return maxScale == null ? null : Integer.valueOf(
				Math.min(maxScale, sqlColumn.getPrecision()));
	}

	/**
	 * Return numeric radix for column type.
	 *
	 * @return number radix (2, 10) or null if not a number or other radix is
	 *         used
	 */
	public Integer getRadix() {
		switch (sqlColumn.jdbcType) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.SMALLINT:
		case Types.TINYINT:
		case 25:
			return Integer.valueOf(10);
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return Integer.valueOf(2);
		default:
			return null;
		}
	}

	/**
	 * Check if column accepts null values.
	 */
	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Return true if column must be treated case sensitive.
	 *
	 * @return case sensitive status of column (might not be defined)
	 */
	public Boolean getCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Return true if value is guaranteed to use specified precision and scale.
	 *
	 * @return fixed precision and scale status of column (might not be defined)
	 */
	public Boolean getFixedPrecisionScale() {
		return fixedPrecisionScale;
	}

	/**
	 * Return true if column is an unsigned numeric type. Always false.
	 */
	public boolean isUnsigned() {
		return false;
	}

	/**
	 * Return true if column contains automatically generated unique values.
	 * Always false.
	 */
	public boolean isAutoUnique() {
		return false;
	}

	/**
	 * Return true if column is generated and can be read, but not updated.
	 * Always false.
	 */
	public boolean isIdentity() {
		return false;
	}

	/**
	 * Check if column is indexed.
	 */
	public boolean isIndexed() {
		return sqlColumn.isIndexed();
	}

	/**
	 * Return true if column can be modified. Always false.
	 */
	public boolean isWritable() {
		return false;
	}

	/**
	 * Get protocol/parser mode version.
	 */
	public String getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Set protocol version.
	 *
	 * @param version
	 *            - some output protocol/JSON parser mode
	 */
	public void setProtocolVersion(final String version) {
		// Normalized, so known modes share the constant instances that splitProtocolVersion
		// compares against.
		this.protocolVersion = normalizeMode(version);
	}

	/**
	 * Get protocol prefix.
	 */
	public String getProtocolPrefix() {
		splitProtocolVersion();
		// Index 0 is the text before the first '/', trimmed.
		return protocolParts[0];
	}

	/**
	 * Get protocol version suffix.
	 */
	public String getProtocolSuffix() {
		splitProtocolVersion();
		return protocolParts[1];
	}

	private void splitProtocolVersion() {
		// The split is computed once and cached; protocolParts is not cleared by
		// setProtocolVersion, so a later version change is not seen by the prefix or suffix
		// getters.
		if (protocolParts != null) {
			return;
		}
		int idx = protocolVersion == null ? -1
				: protocolVersion.indexOf('/');
		// With no '/', a null version, or an OData mode, the parts fall back to "true" and "false"
		// instead of split text.
		if (idx == -1 || ODATA2_MODE.equals(protocolVersion)
				|| ODATA4_MODE.equals(protocolVersion)) {
			protocolParts = new String[] { "true", "false" };
		} else {
			// Only the first '/' splits: "a/b/c" gives "a" and "b/c".
			protocolParts = new String[] {
					protocolVersion.substring(0, idx).trim(),
					protocolVersion.substring(idx + 1).trim() };
		}
	}

	public void setSigned(boolean value) {
		signed = value;
	}

	/**
	 * Determine if the type of this column is signed (positive and negative) or
	 * not.
	 */
	public boolean isSigned() {
		return signed;
	}

}
