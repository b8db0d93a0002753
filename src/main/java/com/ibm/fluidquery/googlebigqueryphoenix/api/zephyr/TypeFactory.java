/*
 * Builds column types from properties whose keys start with *type.; each value is a
 * comma-separated spec of standard type name, TypeKind name, size (length, length.scale or MAX),
 * flag letters and an extra field. The constructor feeds each such entry to parseTypeSpec.
 * parseTypeSpec derives length, scale and collation, takes the next ordinal and calls the matching
 * TypeSystem factory method, and it records the first key, version and row-id specs. createType
 * turns each descriptor into a ColumnSpec, which reads the same spec string again for its own
 * flags, so both classes must agree on field positions and flag letters.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OrderedProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NullableValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlTypeMap;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeCodec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeDescriptor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeSystem;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ArrayValueType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BaseType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BitType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.BooleanType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DateHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DecimalType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DecimalType2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DoubleType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.Float64Type;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.FungibleDateType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.UuidType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.SmallIntType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.Int32Type;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.Int64Type;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.Int8Type;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ConnectionStringParser;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ListType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.MapType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ObjectType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ObjectSubtype;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ObjectValueType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.DateType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ColumnarResult;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimeType2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ScalarSubtype;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.StringType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.StringType2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.StructValueType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimeType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimestampHandler;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.TimestampType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.UnsignedByteType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.UnsignedIntType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.UnsignedShortType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlType;
import com.ibm.fluidquery.googlebigqueryutil.StringUtils;

import java.util.Map;

public class TypeFactory extends TypeSystem {
  // Reading the registry makes sure the SQL type classes are initialized.
  static {
    SqlType unused = SqlDataType.typeRegistry;
  }

  /** The first types flagged z (key), y (version) and j (row id). */
  ColumnSpec keyColumn, versionColumn, rowIdColumn;

  /** The id the next type spec gets. */
  private int ordinal;

  public TypeFactory(OrderedProperties props) {
    boolean defaultCaseSensitive = StringUtils.isTrueValue((CharSequence) props.get("*casesensitive"));
    for (Map.Entry<?, ?> e : ((Map<?, ?>) props).entrySet()) {
      // The six-character prefix is dropped and the rest upper-cased, so *type.name defines NAME.
      // Ordinals follow the order in which the map yields its entries.
      if (((String) e.getKey()).startsWith("*type."))
        parseTypeSpec(defaultCaseSensitive, ((String) e.getKey()).substring(6).toUpperCase(), (String) e.getValue());
    }
  }

  /**
   * Wraps a descriptor as a ColumnSpec; createType routes every new column type through here.
   */
  public ColumnSpec createDescriptor(TypeDescriptor c) {
    return new ColumnSpec(this, c);
  }

  /**
   * Post-increment, so the first spec gets 0, the next 1, and so on.
   */
  private int nextOrdinal() {
    return ordinal++;
  }

  private ColumnSpec parseTypeSpec(boolean defaultCaseSensitive, String colName, String typeDef) {
    ColumnSpec result;
    // Same split as ColumnSpec: tabs removed and at most 8 fields.
    String[] fields = typeDef.trim().replace("\t", "").split(",", 8);
    String stdType = fields[0].trim().toUpperCase();
    // The second field must match a TypeKind constant exactly after trimming, or valueOf throws
    // IllegalArgumentException.
    TypeKind type = TypeKind.valueOf(fields[1].trim());
    NullableValue collation;
    int length;
    Integer scale;
    boolean caseSensitive = defaultCaseSensitive;
    boolean lengthFixed;
    String flags = (fields.length > 3) ? fields[3] : "";
    if (flags.contains("i")) {
      caseSensitive = false;
    } else if (flags.contains("I")) {
      caseSensitive = true;
    }
    // l also selects MAX_LENGTH as the default size below, and ColumnSpec reports l columns as
    // writable.
    lengthFixed = flags.contains("l");
    // -2 marks a missing size field, kept distinct from the -1 that indexOf gives for a size
    // without a dot.
    int pos = (fields.length > 2) ? fields[2].indexOf('.') : -2;
    if (pos == -2 || fields[2].trim().length() == 0) {
      // No size: fixed-length specs get MAX_LENGTH, the others DEFAULT_LENGTH, and scale stays
      // null.
      length = lengthFixed ? 16777215 : 255;
      scale = null;
    } else if (pos == -1) {
      // A whole number, or MAX in any case. Datetime kinds take it as fractional digits: 6 gives
      // length 26 and scale 6, and 0 gives 19. Time kinds give 8 for 0 and 12 for 3, and other
      // kinds use the number as the length.
      int i = fields[2].trim().equalsIgnoreCase("MAX") ? 16777215 : Integer.parseInt(fields[2].trim());
      switch (type) {
      case DATETIME:
      case TIMESTAMP:
      case PHPDATETIME:
      case ELOQUADATETIME:
        length = (i == 0) ? 19 : (20 + i);
        scale = Integer.valueOf(i);
        break;
      case TIME:
      case PHPTIME:
        length = (i == 0) ? 8 : (9 + i);
        scale = Integer.valueOf(i);
        break;
      default:
        scale = null;
        length = i;
        break;
      }
    } else {
      // Dotted size: 10.2 gives length 10, and scale 2 only for BCD and DECIMAL. Other kinds drop
      // the part after the dot.
      length = Integer.parseInt(fields[2].substring(0, pos).trim());
      scale = (type == TypeKind.BCD || type == TypeKind.DECIMAL)
          ? Integer.valueOf(Integer.parseInt(fields[2].substring(pos + 1).trim())) : null;
    }
    // Case-sensitive specs get getTypeZero and the others getTypeOne; JSON below always uses
    // getTypeZero.
    collation = caseSensitive ? SqlTypeMap.getTypeZero() : SqlTypeMap.getTypeOne();
    // The ordinal is taken before the switch, so each spec that reaches this point consumes one
    // whatever its kind.
    int ordinal = nextOrdinal();
    switch (type) {
    // BCD and DECIMAL unbox scale, so their size field needs the length.scale form.
    case BCD:
      result = (ColumnSpec) newDecimalType(ordinal, stdType, colName, type.getTypeImpl(), length, scale.intValue(),
          typeDef);
      break;
    case BINARY:
      result = (ColumnSpec) newBinaryType(ordinal, stdType, colName, (TypeCodec) type.getTypeImpl(), length, typeDef);
      break;
    case BIT:
      result = (ColumnSpec) newBitType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case BOOLEAN:
      result = (ColumnSpec) newBooleanType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case CHAR:
      result = (ColumnSpec) newCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length, typeDef);
      break;
    case DATE:
      result = (ColumnSpec) newDateType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    // Timestamp and time kinds use 3 fractional digits when scale is null, that is when the size
    // field is absent, blank or dotted.
    case DATETIME:
      result = (ColumnSpec) newTimestampType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    case DECIMAL:
      result = (ColumnSpec) newDecimalType(ordinal, stdType, colName, type.getTypeImpl(), length, scale.intValue(),
          typeDef);
      break;
    case ELOQUADATETIME:
      result = (ColumnSpec) newTimestampType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    // ENUM is bound to StringType2.INSTANCE, the instance ColumnSpec compares against before it
    // reads a value list from the fifth field.
    case ENUM:
      result = (ColumnSpec) newVarCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length, typeDef);
      break;
    // Both float kinds go through newFloatType and differ only in their TypeKind implementation.
    case FLOAT32:
      result = (ColumnSpec) newFloatType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case FLOAT64:
      result = (ColumnSpec) newFloatType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case FUNGIBLEDATE:
      result = (ColumnSpec) newDateType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case GUID:
      // GUID ignores the size field and always passes 16.
      result = (ColumnSpec) newGuidType(ordinal, stdType, colName, type.getTypeImpl(), 16L, typeDef);
      break;
    case JSON:
      result = (ColumnSpec) newVarCharType(ordinal, stdType, colName, type.getTypeImpl(), SqlTypeMap.getTypeZero(),
          length, typeDef);
      break;
    case LONGSTRING:
      result = (ColumnSpec) newVarCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length, typeDef);
      break;
    case LONGVARBINARY:
      result = (ColumnSpec) newBinaryType(ordinal, stdType, colName, (TypeCodec) type.getTypeImpl(), length, typeDef);
      break;
    case LONGVARCHAR:
      result = (ColumnSpec) newLongVarCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length,
          typeDef);
      break;
    case PHPDATE:
      result = (ColumnSpec) newDateType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case PHPDATETIME:
      result = (ColumnSpec) newTimestampType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    case PHPTIME:
      result = (ColumnSpec) newTimeType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    case SIGNED8:
      result = (ColumnSpec) newTinyIntType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case SIGNED16:
      result = (ColumnSpec) newSmallIntType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case SIGNED32:
      result = (ColumnSpec) newIntegerType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case SIGNED64:
      result = (ColumnSpec) newBigIntType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case STRING:
      result = (ColumnSpec) newVarCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length, typeDef);
      break;
    case TIME:
      result = (ColumnSpec) newTimeType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    case TIMESTAMP:
      result = (ColumnSpec) newTimestampType(ordinal, stdType, colName, type.getTypeImpl(),
          (scale == null) ? 3 : scale.intValue(), typeDef);
      break;
    // Each unsigned kind uses the next wider signed factory: 8 bits maps to small int, 16 to
    // integer and 32 to big int.
    case UNSIGNED8:
      result = (ColumnSpec) newSmallIntType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case UNSIGNED16:
      result = (ColumnSpec) newIntegerType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case UNSIGNED32:
      result = (ColumnSpec) newBigIntType(ordinal, stdType, colName, type.getTypeImpl(), typeDef);
      break;
    case VARBINARY:
      result = (ColumnSpec) newVarBinaryType(ordinal, stdType, colName, type.getTypeImpl(), length, typeDef);
      break;
    case VARCHAR:
      result = (ColumnSpec) newVarCharType(ordinal, stdType, colName, type.getTypeImpl(), collation, length, typeDef);
      break;
    case VARCHAR_IGNORECASE:
      result = (ColumnSpec) newVarCharIgnoreCaseType(ordinal, stdType, colName, type.getTypeImpl(), length, typeDef);
      break;
    // Every TypeKind constant has a case, so this branch only serves the definite assignment of
    // result.
    default:
      result = null;
      break;
    }
    // Only the first spec carrying z, y or j is kept for each role, in map iteration order. The j
    // flag also makes ColumnSpec report that column as signed.
    if (this.keyColumn == null && flags.contains("z"))
      this.keyColumn = result;
    if (this.versionColumn == null && flags.contains("y"))
      this.versionColumn = result;
    if (this.rowIdColumn == null && flags.contains("j"))
      this.rowIdColumn = result;
    return result;
  }

  @Override
  public ColumnMetadata createType(TypeDescriptor columnDef) {
    return createDescriptor(columnDef);
  }

  /**
   * Maps the second field of a spec to a shared BaseType instance that is passed to the factory
   * methods. DATETIME and TIMESTAMP share TimestampHandler.INSTANCE. BINARY's ScalarSubtype is the
   * class ColumnSpec.isFileUpload tests for, and VARCHAR_IGNORECASE's StructValueType is the class
   * isMapType tests for.
   */
  private static enum TypeKind {
    BCD(DecimalType.INSTANCE), BINARY(ScalarSubtype.BINARY), BIT(BitType.BIT),
    BOOLEAN(BooleanType.BOOLEAN), CHAR(ObjectSubtype.STRING), DATE(DateHandler.INSTANCE),
    DATETIME(TimestampHandler.INSTANCE), DECIMAL(DecimalType2.INSTANCE),
    ELOQUADATETIME(TimestampType.INSTANCE), ENUM(StringType2.INSTANCE), FLOAT32(DoubleType.INSTANCE),
    FLOAT64(Float64Type.INSTANCE), FUNGIBLEDATE(FungibleDateType.INSTANCE), GUID(UuidType.INSTANCE),
    JSON(ConnectionStringParser.INSTANCE), LONGSTRING(ListType.INSTANCE2),
    LONGVARBINARY(MapType.INSTANCE), LONGVARCHAR(ObjectType.INSTANCE),
    PHPDATE(ColumnarResult.INSTANCE3), PHPDATETIME(DateType.INSTANCE4), PHPTIME(TimeType2.INSTANCE5),
    SIGNED8(Int8Type.INSTANCE), SIGNED16(SmallIntType.INSTANCE), SIGNED32(Int32Type.INSTANCE),
    SIGNED64(Int64Type.INSTANCE), STRING(StringType.INSTANCE), TIME(TimeType.INSTANCE),
    TIMESTAMP(TimestampHandler.INSTANCE), UNSIGNED8(UnsignedByteType.INSTANCE), UNSIGNED16(UnsignedShortType.INSTANCE),
    UNSIGNED32(UnsignedIntType.INSTANCE), VARBINARY(ObjectValueType.INSTANCE), VARCHAR(ArrayValueType.INSTANCE),
    VARCHAR_IGNORECASE(StructValueType.INSTANCE);

    private final BaseType<?> typeImpl;

    private TypeKind(BaseType<?> typeImpl) {
      this.typeImpl = typeImpl;
    }

    public BaseType<?> getTypeImpl() {
      return this.typeImpl;
    }
  }
}
