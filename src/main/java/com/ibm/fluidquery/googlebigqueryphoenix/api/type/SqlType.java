/*
 * Defines the column types as enum constants, each holding a type code, a java.sql.Types code, a
 * precision, a type group, a symbol character and a converter. Class initialisation then builds
 * three static lookup tables: engine type code to constant, JDBC type to type code (derived from
 * the first table), and pairs of constant ordinals to the type both combine into. fromTypeCode and
 * getCodeForJdbcType read the first two tables, and commonType resolves two column types through
 * the third, falling back to VarChar. The deprecated mapJdbcType writes into the JDBC table after
 * initialisation. The ordinal fields, isStandard and the pair keys all depend on the declaration
 * order of the constants.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import com.ibm.fluidquery.googlebigqueryphoenix.convert.BinaryConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.BooleanConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DateConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DecimalConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.DoubleConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.GuidConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.IntegerConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.LongConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.RawConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.StringConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.ZephyrTimeConverter;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.TimestampConverter;

/**
 * <p>
 * Column types. Each type has a type code, a JDBC type, a precision, a type
 * group, a symbol and a converter.
 * </p>
 *
 * <p>
 * The enum also maps type codes to types, JDBC types to type codes, and pairs
 * of types to their common type.
 * </p>
 */
public enum SqlType implements FieldKey {

	// first the non-primitive types
	Row(0, 0, 0, 8, 'R', RawConverter.getInstance()),
	/**
	 * None of the constants from Row to Hierarchy is put in typeByCode, so fromTypeCode never
	 * returns them; code 0, which Row, Tuple, Set, Map, Simple, Position and Hierarchy all carry,
	 * resolves to Null instead.
	 */
	UDT(17, 2002, 0, 8, 'U', RawConverter.getInstance()),
	/**
	 * UDT and Variant carry JDBC code 2002 (Types.STRUCT) but are not in typeByCode, so that code
	 * gets no entry in codeByJdbcType.
	 */
	Variant(-150, 2002, 0, 8, 'V', RawConverter.getInstance()),
	Tuple(0, 0, 0, 8, 'T', RawConverter.getInstance()),
	Set(0, 0, 0, 8, 'S', RawConverter.getInstance()),
	/**
	 * List uses Types.ARRAY as its JDBC type; its ordinal 5 is below Simple's 7, so isStandard
	 * returns true for it.
	 */
	List(50, Types.ARRAY, 0, 8, 'L', RawConverter.getInstance()),
	Map(0, 0, 0, 8, 'M', RawConverter.getInstance()),
	/**
	 * Simple is the boundary isStandard compares against, so inserting a constant above this line
	 * shifts which types count as standard.
	 */
	Simple(0, 0, 0, 8, '*', RawConverter.getInstance()),
	/**
	 * Position is the only constant from Row to Hierarchy with type group 3; the others use 8.
	 */
	Position(0, 0, 0, 3, 'P', RawConverter.getInstance()),
	Hierarchy(0, 0, 0, 8, 'H', RawConverter.getInstance()),
	// now the primitive types
	JSON(-1, -1, 0, 8, 'J', StringConverter.getInstance()),
	/**
	 * JSON and Raw reuse -1 and -4, which are Types.LONGVARCHAR and Types.LONGVARBINARY;
	 * typeByCode keys those codes to LongVarChar and LongVarBinary, so fromTypeCode on JSON's or
	 * Raw's code returns those constants instead.
	 */
	Raw(-4, -4, 0, 5, 'X', BinaryConverter.getInstance()),
	/**
	 * Arguments are type code, JDBC type, precision, type group, symbol, converter. BigInt's code
	 * 25 differs from its JDBC type -5 (Types.BIGINT); the static block maps both 25 and -5 to
	 * BigInt, and toInternalType(Types.BIGINT) gives 25.
	 */
	BigInt(25, -5, 19, 4, 'l', LongConverter.getInstance()),
	Binary(60, -2, 0, 5, 'x', BinaryConverter.getInstance()),
	Bit(14, Types.BIT, 0, 5, 'x', BinaryConverter.getInstance()),
	Blob(30, Types.BLOB, 0, 5, 'x', BinaryConverter.getInstance()),
	/**
	 * Precision 1 makes getDisplayWidth return 2 and getPrecisionKind return 3.
	 */
	Boolean(Types.BOOLEAN, Types.BOOLEAN, 1, 1, 'b', BooleanConverter.getInstance()),
	Char(Types.CHAR, Types.CHAR, 0, 8, 'c', RawConverter.getInstance()),
	Clob(40, Types.CLOB, 0, 8, 'c', RawConverter.getInstance()),
	Date(Types.DATE, Types.DATE, 0, 7, 'd', DateConverter.getInstance()),
	/**
	 * Integer.MIN_VALUE as precision marks a type whose precision comes from the column:
	 * getPrecisionKind returns 1 and getDisplayWidth returns 0. It is written as java.lang.Integer
	 * because inside this enum the simple name Integer is obscured by the constant Integer.
	 */
	Decimal(Types.DECIMAL, Types.DECIMAL, java.lang.Integer.MIN_VALUE, 0, 'n', DecimalConverter.getInstance()),
	Double(Types.DOUBLE, Types.DOUBLE, 15, 2, 'e', DoubleConverter.getInstance()),
	Float(Types.FLOAT, Types.FLOAT, 15, 2, 'f', DoubleConverter.getInstance()),
	/**
	 * GUID's type code 1 equals Types.CHAR, and its JDBC type is Types.CHAR as well; the static
	 * block registers GUID under -11 and Char under 1, so fromTypeCode(1) returns Char and
	 * fromTypeCode(-11) returns GUID. Precision 36 gives a display width of 37.
	 */
	GUID(1, 1, 36, 8, 'c', GuidConverter.getInstance()),
	Integer(Types.INTEGER, Types.INTEGER, 10, 3, 'i', IntegerConverter.getInstance()),
	/**
	 * The interval types use codes 101 to 113 as both type code and JDBC type and share symbol
	 * 'v'; type group 10 goes to IntervalYear, IntervalMonth and IntervalYearToMonth, and 9 to the
	 * rest.
	 */
	IntervalDay(103, 103, 0, 9, 'v', RawConverter.getInstance()),
	IntervalDayToHour(108, 108, 0, 9, 'v', RawConverter.getInstance()),
	IntervalDayToMinute(109, 109, 0, 9, 'v', RawConverter.getInstance()),
	IntervalDayToSecond(110, 110, 0, 9, 'v', RawConverter.getInstance()),
	IntervalHour(104, 104, 0, 9, 'v', RawConverter.getInstance()),
	IntervalHourToMinute(111, 111, 0, 9, 'v', RawConverter.getInstance()),
	IntervalHourToSecond(112, 112, 0, 9, 'v', RawConverter.getInstance()),
	IntervalMinute(105, 105, 0, 9, 'v', RawConverter.getInstance()),
	IntervalMinuteToSecond(113, 113, 0, 9, 'v', RawConverter.getInstance()),
	IntervalMonth(102, 102, 0, 10, 'v', RawConverter.getInstance()),
	IntervalSecond(106, 106, 0, 9, 'v', RawConverter.getInstance()),
	IntervalYear(101, 101, 0, 10, 'v', RawConverter.getInstance()),
	IntervalYearToMonth(107, 107, 0, 10, 'v', RawConverter.getInstance()),
	LongVarBinary(-4, -4, 0, 5, 'x', BinaryConverter.getInstance()),
	LongVarChar(-1, -1, 0, 8, 'c', RawConverter.getInstance()),
	/**
	 * Null's code 0 equals Types.NULL. commonType never looks Null up in the table; it returns the
	 * other argument instead.
	 */
	Null(0, 0, 0, 8, ' ', RawConverter.getInstance()),
	NVarChar(Types.NVARCHAR, Types.NVARCHAR, 0, 8, 'c', RawConverter.getInstance()),
	/**
	 * Numeric uses the same column-precision marker as Decimal but RawConverter instead of
	 * DecimalConverter.
	 */
	Numeric(Types.NUMERIC, Types.NUMERIC, java.lang.Integer.MIN_VALUE, 0, 'n', RawConverter.getInstance()),
	Real(Types.REAL, Types.REAL, 15, 2, 'f', RawConverter.getInstance()),
	SmallInt(Types.SMALLINT, 5, 5, 3, 's', RawConverter.getInstance()),
	Time(Types.TIME, Types.TIME, 0, 6, 't', ZephyrTimeConverter.getInstance()),
	/**
	 * TimeWithTimeZone and TimestampWithTimeZone have their own type codes 94 and 95 while their
	 * JDBC types are Types.TIME_WITH_TIMEZONE and Types.TIMESTAMP_WITH_TIMEZONE, so toInternalType
	 * on those JDBC codes yields 94 and 95.
	 */
	TimeWithTimeZone(94, Types.TIME_WITH_TIMEZONE, 0, 6, 't', ZephyrTimeConverter.getInstance()),
	/**
	 * Timestamp is also registered under code 9, but only after the JDBC table is built.
	 */
	Timestamp(Types.TIMESTAMP, Types.TIMESTAMP, 0, 7, 'z', TimestampConverter.getInstance()),
	TimestampWithTimeZone(95, Types.TIMESTAMP_WITH_TIMEZONE, 0, 7, 'z', TimestampConverter.getInstance()),
	TinyInt(Types.TINYINT, Types.TINYINT, 3, 3, 'a', RawConverter.getInstance()),
	VarBinary(61, Types.VARBINARY, 0, 5, 'x', BinaryConverter.getInstance()),
	VarChar(Types.VARCHAR, Types.VARCHAR, 0, 8, 'c', StringConverter.getInstance()),
	/**
	 * VarCharIgnoreCase shares Types.VARCHAR with VarChar but has type code 100, so the two
	 * compete for Types.VARCHAR in the loop of the static block.
	 */
	VarCharIgnoreCase(100, Types.VARCHAR, 0, 8, 'c', RawConverter.getInstance()),
	
	/**
	 * The constant list ends here; the static fields after it are initialised only after every
	 * constant has been constructed, so the constructor must not read them.
	 */
	;

	/**
	 * Engine type code; the keys of typeByCode do not always equal it, as GUID is registered under
	 * -11.
	 */
	private final int typeCode;
	/**
	 * java.sql.Types code, read by the static block to build codeByJdbcType.
	 */
	private final int jdbcType;
	private final int typeGroup;
	/**
	 * Digits or characters for a fixed-precision type, 0 when there is none, or Integer.MIN_VALUE
	 * when the column supplies it; getPrecisionKind and getDisplayWidth branch on these three
	 * cases.
	 */
	private final int precision;
	/**
	 * Single-character tag that is not unique: Bit, Binary, Blob, LongVarBinary and VarBinary
	 * share 'x', and Char, Clob, GUID, LongVarChar, NVarChar, VarChar and VarCharIgnoreCase share
	 * 'c', so a symbol cannot identify a type.
	 */
	private final char symbol;

	/**
	 * Obtained from the converter class's getInstance at construction; many constants use the same
	 * converter class, e.g. all interval types use RawConverter.
	 */
	private final Converter<?> converter;

	// Ordinals of the types
	public final static int rowOrdinal = Row.ordinal();
	/**
	 * Each ordinal field is computed at class initialisation, so it is not a compile-time constant
	 * and cannot serve as a switch case label; adding or moving a constant changes the values of
	 * those after it.
	 */
	public final static int udtOrdinal = UDT.ordinal();
	public final static int variantOrdinal = Variant.ordinal();
	public final static int tupleOrdinal = Tuple.ordinal();
	public final static int tupleOrdinalAlias = tupleOrdinal;
	public final static int setOrdinal = Set.ordinal();
	public final static int listOrdinal = List.ordinal();
	public final static int mapOrdinal = Map.ordinal();
	public final static int mapOrdinalAlias = mapOrdinal;
	public final static int simpleOrdinal = Simple.ordinal();
	public final static int positionOrdinal = Position.ordinal();
	public final static int hierarchyOrdinal = Hierarchy.ordinal();
	public final static int jsonOrdinal = JSON.ordinal();
	public final static int rawOrdinal = Raw.ordinal();
	public final static int bigIntOrdinal = BigInt.ordinal();
	public final static int binaryOrdinal = Binary.ordinal();
	public final static int bitOrdinal = Bit.ordinal();
	public final static int blobOrdinal = Blob.ordinal();
	public final static int booleanOrdinal = Boolean.ordinal();
	public final static int charOrdinal = Char.ordinal();
	public final static int clobOrdinal = Clob.ordinal();
	public final static int dateOrdinal = Date.ordinal();
	public final static int decimalOrdinal = Decimal.ordinal();
	public final static int doubleOrdinal = Double.ordinal();
	public final static int floatOrdinal = Float.ordinal();
	public final static int guidOrdinal = GUID.ordinal();
	public final static int integerOrdinal = Integer.ordinal();
	public final static int intervalDayOrdinal = IntervalDay.ordinal();
	public final static int intervalDayToHourOrdinal = IntervalDayToHour.ordinal();
	public final static int intervalDayToMinuteOrdinal = IntervalDayToMinute.ordinal();
	public final static int intervalDayToSecondOrdinal = IntervalDayToSecond.ordinal();
	public final static int intervalHourOrdinal = IntervalHour.ordinal();
	public final static int intervalHourToMinuteOrdinal = IntervalHourToMinute.ordinal();
	public final static int intervalHourToSecondOrdinal = IntervalHourToSecond.ordinal();
	public final static int intervalMinuteOrdinal = IntervalMinute.ordinal();
	public final static int intervalMinuteToSecondOrdinal = IntervalMinuteToSecond.ordinal();
	public final static int intervalMonthOrdinal = IntervalMonth.ordinal();
	public final static int intervalSecondOrdinal = IntervalSecond.ordinal();
	public final static int intervalYearOrdinal = IntervalYear.ordinal();
	public final static int intervalYearToMonthOrdinal = IntervalYearToMonth.ordinal();
	public final static int longVarBinaryOrdinal = LongVarBinary.ordinal();
	public final static int longVarCharOrdinal = LongVarChar.ordinal();
	public final static int nullOrdinal = Null.ordinal();
	public final static int nVarCharOrdinal = NVarChar.ordinal();
	public final static int numericOrdinal = Numeric.ordinal();
	public final static int realOrdinal = Real.ordinal();
	public final static int smallIntOrdinal = SmallInt.ordinal();
	public final static int timeOrdinal = Time.ordinal();
	public final static int timeWithTimeZoneOrdinal = TimeWithTimeZone.ordinal();
	public final static int timestampOrdinal = Timestamp.ordinal();
	public final static int timestampWithTimeZoneOrdinal = TimestampWithTimeZone.ordinal();
	public final static int tinyIntOrdinal = TinyInt.ordinal();
	public final static int varBinaryOrdinal = VarBinary.ordinal();
	public final static int varCharOrdinal = VarChar.ordinal();
	public final static int varCharIgnoreCaseOrdinal = VarCharIgnoreCase.ordinal();
	
	// Aliases of the BigInt and VarCharIgnoreCase ordinals
	public final static int bigIntOrdinalAlias = bigIntOrdinal;
	public final static int varCharIgnoreCaseOrdinalAlias = varCharIgnoreCaseOrdinal;

	/**
	 * The parameters take precision before type group, while the fields list type group first;
	 * both are int, so swapped arguments in a constant would still compile.
	 */
	private SqlType(int typeCode, int jdbcType, int precision, int typeGroup, char symbol, Converter<?> converter) {
		this.typeCode = typeCode;
		this.jdbcType = jdbcType;
		this.typeGroup = typeGroup;
		this.precision = precision;
		this.symbol = symbol;
		this.converter = converter;
	}

	public int getTypeCode() {
		return typeCode;
	}
	
	/**
	 * A JDBC code need not map back to this constant: Types.VARCHAR converts to a single type code
	 * although VarChar and VarCharIgnoreCase share it.
	 */
	public int getJdbcType() {
		return jdbcType;
	}

	/**
	 * The id of the type in the engine, its type code.
	 */
	public int getId() {
		return typeCode;
	}

	/**
	 * Characters needed to show a value: the precision for types with a fixed one (e.g. 19 for
	 * BigInt), plus one for a sign, otherwise 0, which leaves the width to the column.
	 */
	public int getDisplayWidth() {
		// Examples: BigInt 19 gives 20, Integer 10 gives 11, Boolean 1 gives 2; VarChar with 0 and
		// Decimal with Integer.MIN_VALUE both give 0.
		return precision > 0 ? precision + 1 : 0;
	}

	/**
	 * The internal type code of a java.sql.Types code.
	 */
	public static int toInternalType(int jdbcType) {
		// Delegates to getCodeForJdbcType, so an unmapped JDBC code fails the same way;
		// Types.BIGINT (-5) gives 25, BigInt's code.
		return getCodeForJdbcType(jdbcType);
	}

	public int getTypeGroup() {
		return typeGroup;
	}

	public Converter<?> getConverter() {
		return converter;
	}

	/**
	 * Returns 1 when the precision is given by the column, 3 when the type has
	 * a fixed precision and 2 when it has none.
	 */
	public int getPrecisionKind() {
		// Checked first because Integer.MIN_VALUE is not positive and would otherwise fall through
		// to 2.
		if (precision == java.lang.Integer.MIN_VALUE ) return 1;
		if (precision > 0 ) return 3;
		// Zero precision, e.g. VarChar, Date or any interval type.
		return 	2;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public char getSymbol() {
		return symbol;
	}

	public boolean isStandard() {
		// Compares declaration positions: Row through Map (ordinals 0 to 6) are standard, while
		// Simple (7) and every later constant, all primitive types included, are extended.
		return ordinal() < Simple.ordinal();
	}

	public boolean isExtended() {
		return ! isStandard();
	}

	public static SqlType fromTypeCode(int typeCode) {
		// Returns null for a code not registered in the static block, e.g. UDT's 17; code 0 gives
		// Null and code 1 gives Char.
		return typeByCode.get(typeCode);
	}

	public static int getCodeForJdbcType(int jdbcType) {
		// The Integer from the map is unboxed to int, so a JDBC code with no entry, such as 2002
		// (Types.STRUCT), throws NullPointerException instead of returning a default.
		return codeByJdbcType.get(jdbcType);
	}

	@Deprecated
	public static void mapJdbcType(int jdbcType, int typeCode) {
		// Overwrites any existing entry for jdbcType and so changes what later calls of
		// getCodeForJdbcType and toInternalType return; typeByCode is left as it is, so the given
		// code need not resolve through fromTypeCode.
		codeByJdbcType.put(jdbcType, typeCode);
	}

	/**
	 * Returns the common type of both types. Equal types give themselves and
	 * Null gives the other type. Pairs without an entry give VarChar.
	 */
	public static SqlType commonType(SqlType a, SqlType b) {
		// Both arguments must be non-null references; Null here is the enum constant. b is tested
		// first, so Null with Null returns a, which is Null.
		if ( b == Null ) { return a; }
		if ( a == Null ) { return b; }
		// Equal types never reach the table, which holds no entry pairing a type with itself.
		if ( a.ordinal() == b.ordinal() ) { return a; }
		
		// The key puts a's ordinal first, and every entry in the static block stores the lower
		// ordinal first, so commonType(BigInt, Decimal) builds (12, 20) and finds Decimal; whether
		// the reversed order (20, 12) matches depends on how TypePair compares.
		TypePair pair = new TypePair( a.ordinal(), b.ordinal() );
		SqlType result = promotionTable.get( pair );
		// Pairs with no entry fall back to VarChar, e.g. Date with Time or JSON with Integer, and
		// so does every constant from Row to Hierarchy paired with a different type other than
		// Null, since none of them appears in the table.
		if ( result == null ) { return VarChar; }

		return result;
	}

	// map from type code to SqlType value
	static final HashMap<Integer, SqlType> typeByCode = new HashMap<Integer, SqlType>();
	
	// map from jdbc type to type code
	static final HashMap<Integer, Integer> codeByJdbcType = new HashMap<Integer, Integer>();

	// map from pairs of SqlType ordinals to their common types.
	static final HashMap<TypePair, SqlType> promotionTable = new HashMap<TypePair, SqlType>();
	
	static {
		// Map type codes to types.
		
		typeByCode.put( 25, BigInt );
		// Most keys equal the constant's own type code. The maps must be declared above this
		// block, because static initialisers run in textual order.
		typeByCode.put( 60, Binary );
		typeByCode.put( 14, Bit );
		typeByCode.put( 30, Blob );
		typeByCode.put( Types.BOOLEAN, Boolean );
		typeByCode.put( Types.CHAR, Char );
		typeByCode.put( 40, Clob );
		typeByCode.put( Types.DATE, Date );
		typeByCode.put( Types.DECIMAL, Decimal );
		typeByCode.put( Types.DOUBLE, Double );
		typeByCode.put( Types.FLOAT, Float );
		// Putting GUID under 1 would replace Char, which already holds key Types.CHAR (1).
		typeByCode.put( -11, GUID );
		typeByCode.put( Types.INTEGER, Integer );
		typeByCode.put( 103, IntervalDay );
		typeByCode.put( 108, IntervalDayToHour );
		typeByCode.put( 109, IntervalDayToMinute );
		typeByCode.put( 110, IntervalDayToSecond );
		typeByCode.put( 104, IntervalHour );
		typeByCode.put( 111, IntervalHourToMinute );
		typeByCode.put( 112, IntervalHourToSecond );
		typeByCode.put( 105, IntervalMinute );
		typeByCode.put( 113, IntervalMinuteToSecond );
		typeByCode.put( 102, IntervalMonth );
		typeByCode.put( 106, IntervalSecond );
		typeByCode.put( 101, IntervalYear );
		typeByCode.put( 107, IntervalYearToMonth );
		typeByCode.put( Types.LONGVARBINARY, LongVarBinary );
		typeByCode.put( Types.LONGVARCHAR, LongVarChar );
		// Types.NULL is 0, so fromTypeCode(0) gives Null, although several constants from Row to
		// Hierarchy also carry code 0.
		typeByCode.put( Types.NULL, Null );
		typeByCode.put( Types.NVARCHAR, NVarChar );
		typeByCode.put( Types.NUMERIC, Numeric );
		typeByCode.put( Types.REAL, Real );
		typeByCode.put( Types.SMALLINT, SmallInt );
		typeByCode.put( Types.TIME, Time );
		typeByCode.put( 94, TimeWithTimeZone );
		typeByCode.put( Types.TIMESTAMP, Timestamp );
		typeByCode.put( 95, TimestampWithTimeZone);
		typeByCode.put( Types.TINYINT, TinyInt );
		typeByCode.put( 61, VarBinary );
		typeByCode.put( Types.VARCHAR, VarChar );
		typeByCode.put( 100, VarCharIgnoreCase );
		
		// Map each JDBC type to the first type code found for it.
		for ( Map.Entry<Integer, SqlType> entry : typeByCode.entrySet() )
		{
			// HashMap iteration order is unspecified, so where two entries share a JDBC type the
			// code kept is whichever comes first: Types.VARCHAR may map to 12 (VarChar) or 100
			// (VarCharIgnoreCase), and Types.CHAR to 1 (Char) or -11 (GUID). Every other JDBC type
			// has one entry and maps to its key.
			if ( !codeByJdbcType.containsKey( entry.getValue().getJdbcType() ) )
			{
				// The map key is stored, not getTypeCode, so GUID's candidate for Types.CHAR is
				// -11.
				codeByJdbcType.put( entry.getValue().getJdbcType(), entry.getKey() );
			}
		}
		
		// Further type codes, added after the JDBC types have been mapped.
		typeByCode.put( -5, BigInt );
		// Because -5 for BigInt and 9 for Timestamp are added only after the loop, they never
		// competed there; added earlier, Types.BIGINT could have mapped to -5 instead of 25, and
		// Types.TIMESTAMP to 9 instead of 93.
		typeByCode.put( 9, Timestamp );

		// Common types for pairs of types.
		
		// promote to BigInt
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Bit.ordinal() ),
			BigInt
			);
		// Each pair names the constant declared earlier first, matching ascending ordinals, e.g.
		// BigInt (12) before Boolean (16).
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Boolean.ordinal() ),
			BigInt
			);
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Integer.ordinal() ),
			BigInt
			);
		// BigInt with a narrower integer type, Bit or Boolean gives BigInt; with a decimal or
		// floating type it gives Decimal below.
		promotionTable.put(
			new TypePair( BigInt.ordinal(), SmallInt.ordinal() ),
			BigInt
			);
		promotionTable.put(
			new TypePair( BigInt.ordinal(), TinyInt.ordinal() ),
			BigInt
			);
		
		// promote to BOOLEAN
		promotionTable.put(
			new TypePair( Bit.ordinal(), Boolean.ordinal() ),
			Boolean
			);

		// promote to CHAR
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Char.ordinal() ),
			Char
			);
		
		// promote to DECIMAL
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Decimal.ordinal() ),
			Decimal
			);
		// BigInt with a floating type gives Decimal, whereas Integer with Double gives Double
		// further down.
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Double.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Float.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Numeric.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( BigInt.ordinal(), Real.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Bit.ordinal(), Decimal.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Decimal.ordinal() ),
			Decimal
			);
		// Decimal wins over each numeric type it is paired with, and over Bit and Boolean too.
		promotionTable.put(
			new TypePair( Decimal.ordinal(), Double.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), Float.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), Integer.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), Numeric.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), Real.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), SmallInt.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), TinyInt.ordinal() ),
			Decimal
			);
		// Numeric with a floating or integer type gives Decimal, not Numeric; only Bit and Boolean
		// with Numeric give Numeric, below.
		promotionTable.put(
			new TypePair( Double.ordinal(), Numeric.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), Numeric.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), Numeric.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Numeric.ordinal(), Real.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Numeric.ordinal(), SmallInt.ordinal() ),
			Decimal
			);
		promotionTable.put(
			new TypePair( Numeric.ordinal(), TinyInt.ordinal() ),
			Decimal
			);
		
		// promote to DOUBLE
		promotionTable.put(
			new TypePair( Bit.ordinal(), Double.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Double.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), Float.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), Integer.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), Real.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), SmallInt.ordinal() ),
			Double
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), TinyInt.ordinal() ),
			Double
			);
		// Float with Integer gives Double, while Float with SmallInt or TinyInt stays Float.
		promotionTable.put(
			new TypePair( Float.ordinal(), Integer.ordinal() ),
			Double
			);
		// Integer with Real gives Double, while Real with SmallInt or TinyInt stays Real.
		promotionTable.put(
			new TypePair( Integer.ordinal(), Real.ordinal() ),
			Double
			);
		
		// promote to FLOAT
		promotionTable.put(
			new TypePair( Bit.ordinal(), Float.ordinal() ),
			Float
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Float.ordinal() ),
			Float
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), Real.ordinal() ),
			Float
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), SmallInt.ordinal() ),
			Float
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), TinyInt.ordinal() ),
			Float
			);
		
		// promote to INTEGER
		promotionTable.put(
			new TypePair( Bit.ordinal(), Integer.ordinal() ),
			Integer
			);
		// Bit and Boolean with an integer type give that integer type, e.g. Boolean with Integer
		// gives Integer; Bit with Boolean gives Boolean.
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Integer.ordinal() ),
			Integer
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), SmallInt.ordinal() ),
			Integer
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), TinyInt.ordinal() ),
			Integer
			);

		// promote to LONGVARBINARY
		promotionTable.put(
			new TypePair( Bit.ordinal(), LongVarBinary.ordinal() ),
			LongVarBinary
			);
		// Binary and VarBinary with LongVarBinary give LongVarBinary, but Binary with VarBinary
		// has no entry and gives VarChar.
		promotionTable.put(
			new TypePair( Binary.ordinal(), LongVarBinary.ordinal() ),
			LongVarBinary
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), VarBinary.ordinal() ),
			LongVarBinary
			);

		// promote to LONGVARCHAR
		promotionTable.put(
			new TypePair( BigInt.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		// LongVarChar takes most primitive partners, and LongVarBinary with a type other than Bit,
		// Binary or VarBinary gives LongVarChar too; IntervalSecond, Blob, Clob, JSON and Raw have
		// no entry with LongVarChar and get VarChar.
		promotionTable.put(
			new TypePair( BigInt.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Binary.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Bit.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		// Char appears only with Boolean, LongVarBinary and LongVarChar; Char with a numeric type
		// such as Integer gives VarChar.
		promotionTable.put(
			new TypePair( Char.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Char.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Date.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Date.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( GUID.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( GUID.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDay.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDay.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToHour.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToHour.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToMinute.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToMinute.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToSecond.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToSecond.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHour.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHour.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToMinute.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToMinute.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToSecond.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToSecond.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinute.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinute.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinuteToSecond.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinuteToSecond.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMonth.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMonth.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYear.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYear.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYearToMonth.ordinal(), LongVarBinary.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYearToMonth.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), LongVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), NVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), Numeric.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), Real.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), SmallInt.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), Time.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), TimeWithTimeZone.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), Timestamp.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), TimestampWithTimeZone.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), TinyInt.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), VarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarBinary.ordinal(), VarCharIgnoreCase.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), NVarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), Numeric.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), Real.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), SmallInt.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), Time.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), TimeWithTimeZone.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), Timestamp.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), TimestampWithTimeZone.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), TinyInt.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), VarBinary.ordinal() ),
			LongVarChar
			);
		// This and LongVarBinary with VarChar are the only entries naming VarChar; every other
		// pairing with VarChar, e.g. Integer with VarChar, reaches VarChar through the fallback.
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), VarChar.ordinal() ),
			LongVarChar
			);
		promotionTable.put(
			new TypePair( LongVarChar.ordinal(), VarCharIgnoreCase.ordinal() ),
			LongVarChar
			);

		// promote to NVARCHAR
		promotionTable.put(
			new TypePair( BigInt.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		// NVarChar with Char, Binary, VarChar or VarCharIgnoreCase has no entry, so those pairs
		// give VarChar rather than NVarChar.
		promotionTable.put(
			new TypePair( Bit.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Date.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( GUID.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDay.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToHour.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToMinute.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalDayToSecond.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHour.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToMinute.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalHourToSecond.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinute.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMinuteToSecond.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalMonth.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYear.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( IntervalYearToMonth.ordinal(), NVarChar.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), Numeric.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), Real.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), SmallInt.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), Time.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), TimeWithTimeZone.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), Timestamp.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), TimestampWithTimeZone.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), TinyInt.ordinal() ),
			NVarChar
			);
		promotionTable.put(
			new TypePair( NVarChar.ordinal(), VarBinary.ordinal() ),
			NVarChar
			);

		// promote to NUMERIC
		promotionTable.put(
			new TypePair( Bit.ordinal(), Numeric.ordinal() ),
			Numeric
			);
		// Bit and Boolean are the only partners for which Numeric survives as the common type.
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Numeric.ordinal() ),
			Numeric
			);
		
		// promote to REAL
		promotionTable.put(
			new TypePair( Bit.ordinal(), Real.ordinal() ),
			Real
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), Real.ordinal() ),
			Real
			);
		promotionTable.put(
			new TypePair( Real.ordinal(), SmallInt.ordinal() ),
			Real
			);
		promotionTable.put(
			new TypePair( Real.ordinal(), TinyInt.ordinal() ),
			Real
			);
		
		// promote to SMALLINT
		promotionTable.put(
			new TypePair( Bit.ordinal(), SmallInt.ordinal() ),
			SmallInt
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), SmallInt.ordinal() ),
			SmallInt
			);
		// SmallInt with TinyInt gives SmallInt, and each of them with Bit or Boolean keeps the
		// integer type.
		promotionTable.put(
			new TypePair( SmallInt.ordinal(), TinyInt.ordinal() ),
			SmallInt
			);

		// promote to TIMESTAMP
		promotionTable.put(
			new TypePair( Date.ordinal(), Timestamp.ordinal() ),
			Timestamp
			);
		
		// promote to TIMESTAMP WITH TIMEZONE
		promotionTable.put(
			new TypePair( Date.ordinal(), TimestampWithTimeZone.ordinal() ),
			TimestampWithTimeZone
			);

		// promote to TINYINT
		promotionTable.put(
			new TypePair( Bit.ordinal(), TinyInt.ordinal() ),
			TinyInt
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), TinyInt.ordinal() ),
			TinyInt
			);

		// promote to VARCHAR IGNORE CASE
		promotionTable.put(
			new TypePair( BigInt.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		// VarCharIgnoreCase takes binary, numeric, date, time and interval partners, but Char,
		// NVarChar, VarChar, Blob and Clob with it have no entry and give VarChar.
		promotionTable.put(
			new TypePair( Binary.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Bit.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Boolean.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		// Date's other entries are with Timestamp and TimestampWithTimeZone; Date with Time, and
		// Timestamp with TimestampWithTimeZone, have none and give VarChar.
		promotionTable.put(
			new TypePair( Date.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Decimal.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Double.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Float.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( GUID.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Integer.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalDay.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalDayToHour.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalDayToMinute.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalDayToSecond.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalHour.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalHourToMinute.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalHourToSecond.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalMinute.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalMinuteToSecond.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalMonth.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		// IntervalSecond appears in no entry of this table, so commonType pairs it with any
		// different type other than Null as VarChar.
		promotionTable.put(
			new TypePair( IntervalYear.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( IntervalYearToMonth.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Numeric.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Real.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( SmallInt.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Time.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( TimeWithTimeZone.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( Timestamp.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( TimestampWithTimeZone.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		promotionTable.put(
			new TypePair( TinyInt.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
		// Any type missing from this table, when paired with a different type other than Null,
		// always comes out of commonType as VarChar.
		promotionTable.put(
			new TypePair( VarBinary.ordinal(), VarCharIgnoreCase.ordinal() ),
			VarCharIgnoreCase
			);
	}
	
}
