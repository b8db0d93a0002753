package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.MetaAttribute;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NullableValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Connection2;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SessionParams;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.error.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.map.SqlValueMapper;

import org.hsqldb.HsqlException;
import org.hsqldb.types.Type;
import org.hsqldb.types.Types;

/**
 * Data type of a column or parameter in the engine: the engine type code (the codes of
 * {@code api.type.SqlType}), the JDBC type, precision, scale and the id of the adapter type it was
 * made for (-1 for the engine's own types). Names, display sizes, Java classes and value
 * conversions are those of the HSQLDB type with the same code, to which this class hands on.
 */
public abstract class SqlDataType implements DataType
{
    /** Registry of the default type of each JDBC type code. */
    public static final SqlType typeRegistry = new SqlType();

    /** Type of the row numbers that key the indexes of scanned rows. */
    public static final SqlDataType INDEX_KEY_TYPE = new BaseSqlDataType(Types.SQL_BIGINT, 0, -1);

    public final int typeCode;
    public final int jdbcType;
    public final long precision;
    public final int scale;
    /** Display width in characters. */
    public final int sqlWidth;
    /** The precision and scale a type copied from this one takes when none is given. */
    public final long defaultPrecision;
    public final int defaultScale;

    final int userTypeId;
    final Type engineType;

    protected SqlDataType(int typeCode, long precision, int scale, int userTypeId) {
        this.typeCode = typeCode;
        this.userTypeId = userTypeId;
        // The engine type is resolved first; precision, JDBC type and width below all read it.
        this.engineType = engineTypeFor(typeCode, precision, scale);
        // Precision 0 or less takes the resolved type's: VARCHAR made with 0 resolves to 32768 and
        // so gets precision 32768.
        this.precision = precision > 0 ? precision : this.engineType.precision;
        // The scale is kept as given, even for types HSQLDB gives none.
        this.scale = scale;
        this.jdbcType = jdbcTypeFor(typeCode, this.engineType);
        this.sqlWidth = this.engineType.displaySize();
        // Defaults are the resolved precision, not the one passed in.
        this.defaultPrecision = this.precision;
        this.defaultScale = scale;
    }

    static Type engineTypeFor(int typeCode, long precision, int scale) {
        int code = typeCode;
        switch (typeCode) {
            case 0:
                return Type.SQL_ALL_TYPES;
            // These are resolved as VARCHAR; typeCode keeps the code given, and jdbcTypeFor
            // returns it unchanged.
            case Types.LONGVARCHAR:
            case Types.SQL_WLONGVARCHAR:
            case -9:
            case -15:
                code = Types.SQL_VARCHAR;
                break;
            case Types.LONGVARBINARY:
                code = Types.SQL_VARBINARY;
                break;
            // These resolve to OTHER, so isPrimitive is false for them.
            case Types.SQL_UDT:
            case Types.SQL_ARRAY:
            case -150:
                code = Types.OTHER;
                break;
            default:
                break;
        }
        // Without a length, CHAR and BINARY get 1 and VARCHAR and VARBINARY get 32768; LONGVARCHAR
        // reaches here as VARCHAR.
        if (code == Types.SQL_VARCHAR || code == Types.SQL_VARBINARY || code == Types.SQL_CHAR
                || code == Types.SQL_BINARY) {
            if (precision <= 0) {
                precision = (code == Types.SQL_CHAR || code == Types.SQL_BINARY) ? 1 : 32 * 1024;
            }
        }
        try {
            // FLOAT and REAL are held as DOUBLE whatever their precision; jdbcTypeFor still
            // reports FLOAT or REAL.
            if (code == Types.SQL_FLOAT || code == Types.SQL_REAL) {
                return Type.SQL_DOUBLE;
            }
            if (code == Types.SQL_NUMERIC || code == Types.SQL_DECIMAL) {
                // DECIMAL or NUMERIC without a precision gets 128 digits.
                return Type.getType(code, null, null, precision > 0 ? precision : 128, scale);
            }
            Type base = Type.getDefaultTypeWithSize(code);
            // Codes HSQLDB has no type for fall back to the default VARCHAR.
            if (base == null) {
                return Type.SQL_VARCHAR_DEFAULT;
            }
            // A precision is passed only when positive, and the scale only when the type takes
            // one.
            if (base.acceptsPrecision() && precision > 0) {
                return Type.getType(code, null, null, precision, base.acceptsScale() ? scale : 0);
            }
            // Types with fractional seconds keep their default precision and take the scale as the
            // fraction digits.
            if (base.acceptsFractionalPrecision()) {
                return Type.getType(code, null, null, base.precision, scale);
            }
            return base;
        } catch (HsqlException e) {
            return Type.SQL_VARCHAR_DEFAULT;
        }
    }

    private static int jdbcTypeFor(int typeCode, Type engineType) {
        // These codes report themselves as the JDBC type, though their engine type has another
        // code.
        switch (typeCode) {
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
            case -9:
            case -15:
            case Types.SQL_FLOAT:
            case Types.SQL_REAL:
                return typeCode;
            case Types.SQL_UDT:
            case -150:
                return java.sql.Types.STRUCT;
            case Types.SQL_ARRAY:
                return java.sql.Types.ARRAY;
            default:
                return engineType.getJDBCTypeCode();
        }
    }

    /** The JDBC type code of a type name such as VARCHAR. */
    public static int codeOf(String typeName) {
        // The name is trimmed and upper-cased first, so " varchar " matches VARCHAR.
        int code = Type.getTypeNr(typeName.trim().toUpperCase());
        if (code == Integer.MIN_VALUE) {
            throw ErrorFactory.create(5563, typeName);
        }
        // Returns the JDBC code of HSQLDB's default type of that name.
        return Type.getDefaultTypeWithSize(code).getJDBCTypeCode();
    }

    /** The default engine type of a JDBC type code. */
    public static SqlDataType forJdbcType(int jdbcType) {
        return typeRegistry.get(jdbcType);
    }

    /** The engine's type of the given code, precision, scale and adapter type id. */
    public static SqlDataType getDataType(int typeCode, long precision, int scale, int userTypeId) {
        // A new instance on every call, except code 0, which gives the shared NULL type.
        switch (typeCode) {
            case Types.SQL_CHAR:
            case Types.SQL_VARCHAR:
            case Types.SQL_CLOB:
            case Types.LONGVARCHAR:
            case -9:
            case -15:
                return new CharSqlDataType(SqlTypes.SQL_TEXT, typeCode, precision, userTypeId);
            case Types.VARCHAR_IGNORECASE:
                // Only VARCHAR_IGNORECASE gets the ignore-case set; the other character codes get
                // SQL_TEXT.
                return new CharSqlDataType(SqlTypes.SQL_TEXT_IGNORE_CASE, typeCode, precision, userTypeId);
            case Types.SQL_BOOLEAN:
                return new BooleanSqlDataType(userTypeId);
            case Types.SQL_NUMERIC:
            case Types.SQL_DECIMAL:
            case Types.SQL_FLOAT:
            case Types.SQL_REAL:
            case Types.SQL_DOUBLE:
                // FLOAT, REAL and DOUBLE have a scale here but no decimal settings.
                return new ScaledSqlDataType(typeCode, precision, scale, userTypeId);
            case Types.TINYINT:
            case Types.SQL_SMALLINT:
            case Types.SQL_INTEGER:
            case Types.SQL_BIGINT:
                // For these codes create returns a plain PrecisionSqlDataType.
                return PrecisionSqlDataType.create(typeCode, precision, scale, userTypeId);
            case Types.SQL_DATE:
            case Types.SQL_TIMESTAMP:
            case Types.SQL_TIMESTAMP_WITH_TIME_ZONE:
                return new DateTimeSqlDataType(java.sql.Types.TIMESTAMP, typeCode, scale, userTypeId);
            case Types.SQL_TIME:
            case Types.SQL_TIME_WITH_TIME_ZONE:
                return new DateTimeSqlDataType(java.sql.Types.TIME, typeCode, scale, userTypeId);
            case Types.SQL_BIT:
                return new ExtendedSqlDataType(typeCode, precision, userTypeId);
            case 0:
                return NullSqlDataType.create();
            default:
                // Every other code has a length alone and scale 0.
                return new BaseSqlDataType(typeCode, precision, userTypeId);
        }
    }

    /** The engine's type for a type of HSQLDB. */
    public static SqlDataType fromEngineType(Type type) {
        // -1 marks the result as one of the engine's own types.
        return getDataType(type.typeCode, type.precision, type.scale, -1);
    }

    /**
     * Converts a value to the given type; error -3401 means the value does not fit the type.
     */
    public Object convertValue(SessionParams session, Object value, SqlDataType target) {
        // Null passes through unconverted, whatever the target.
        if (value == null) {
            return null;
        }
        // the engine reads text with a session: the given one's, or that of the running request
        Connection2 connection = session instanceof Connection2 ? (Connection2) session : Connection2.current();
        try {
            // The value goes into HSQLDB's form for the target and back to the engine's value
            // classes; with no connection the conversion runs without a session.
            return SqlValueMapper.fromEngine(SqlValueMapper.toEngine(value, target.engineType,
                    connection == null ? null : connection.getEngineSession()));
        } catch (HsqlException e) {
            // HSQLDB errors keep their message, SQL state and error code.
            throw new ProtocolException(e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
    }

    /**
     * Converts a value to this type, for a session; the value's own class tells what it is, the
     * type it was read with only names it.
     */
    public Object convert(SessionParams session, Object value, Object valueType) {
        // valueType is not used.
        return convertValue(session, value, this);
    }

    /** The type this one hands on to. */
    public Type getEngineType() {
        return engineType;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getSqlType() {
        return jdbcType;
    }

    public String getTypeName() {
        switch (typeCode) {
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.LONGVARBINARY:
                return "LONGVARBINARY";
            default:
                return engineType.getNameString();
        }
    }

    public int getPrecision() {
        // Clamped to int: a precision of 4294967296 reports 2147483647.
        return (int) Math.min(precision, Integer.MAX_VALUE);
    }

    public int getScale() {
        return scale;
    }

    public int getDisplaySize() {
        return sqlWidth;
    }

    public String getClassName() {
        return engineType.getJDBCClassName();
    }

    public boolean isSigned() {
        return engineType.isNumberType();
    }

    public int getUserTypeId() {
        return userTypeId;
    }

    /** Numeric settings of DECIMAL and NUMERIC types; only {@link ScaledSqlDataType} has them. */
    public boolean hasDecimalSettings() {
        return false;
    }

    public DecimalLimits getDecimalSettings() {
        return null;
    }

    public boolean isBinary() {
        return engineType.isBinaryType();
    }

    public boolean isCharacter() {
        return engineType.isCharacterType();
    }

    public boolean isTemporal() {
        return engineType.isDateTimeType();
    }

    /** Types whose literals are quoted although they are neither text, binary nor temporal. */
    public boolean isLiteralQuoted() {
        return engineType.isIntervalType() || engineType.isBitType() || engineType.isUUIDType();
    }

    public boolean isLarge() {
        // LONGVARCHAR and LONGVARBINARY count as large although their engine types are VARCHAR and
        // VARBINARY.
        return engineType.isLobType() || typeCode == Types.LONGVARCHAR || typeCode == Types.LONGVARBINARY;
    }

    public boolean isFixedLength() {
        // Every type that is not character, binary or bit counts as fixed; of those, only CHAR and
        // BINARY.
        return !(engineType.isCharacterType() || engineType.isBinaryType() || engineType.isBitType())
                || typeCode == Types.SQL_CHAR || typeCode == Types.SQL_BINARY;
    }

    /** The largest length of character and binary types; null for the others. */
    public Integer getMaxLength() {
        if (engineType.isCharacterType() || engineType.isBinaryType()) {
            // Clamped to int like getPrecision.
            return Integer.valueOf((int) Math.min(engineType.getMaxPrecision(), Integer.MAX_VALUE));
        }
        return null;
    }

    /** The largest scale of types that take one; null for the others. */
    public Integer getMaxScale() {
        return engineType.acceptsScale() ? Integer.valueOf(engineType.getMaxScale()) : null;
    }

    /** Whether the type has a scale: DECIMAL, NUMERIC and the other types made with one. */
    public boolean hasScale() {
        return false;
    }

    /** Whether the type has a character set: the character types. */
    public boolean hasLengthType() {
        return false;
    }

    /** The character set of a character type; null for the others. */
    public NullableValue getLengthType() {
        return null;
    }

    /** Whether the type has a length alone: binary, bit and the types made with one. */
    public boolean hasLength() {
        return false;
    }

    /** Whether the type has a precision: the numeric types. */
    public boolean hasPrecision() {
        return false;
    }

    public boolean isDateTime() {
        return false;
    }

    public boolean isBoolean() {
        return false;
    }

    /** Types whose values are single values, not rows, arrays or objects. */
    @Override
    public boolean isPrimitive() {
        return !engineType.isArrayType() && engineType.typeCode != Types.OTHER;
    }

    /** What the adapter's metadata says of a column of this type: nothing, for the engine's types. */
    public MetaAttribute getMetaAttribute() {
        return null;
    }

    public boolean isIndexed() {
        // Large types and the NULL type are never indexed.
        return !isLarge() && typeCode != 0;
    }

    public boolean isVisible() {
        // Only the NULL type is hidden.
        return typeCode != 0;
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
